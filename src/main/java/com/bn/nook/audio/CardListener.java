package com.bn.nook.audio;

/**
 * Told by AddCardDialog once a card is saved and cached: cardAdded when there was no card before,
 * cardUpdated when one was replaced.
 */
public interface CardListener {

    void cardAdded();
    void cardUpdated();
}

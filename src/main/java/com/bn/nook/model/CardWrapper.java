/*
 * Holds a single Stripe card object in one public field.
 */
package com.bn.nook.model;

import com.stripe.android.model.Card;

public class CardWrapper {
    public Card card;
}

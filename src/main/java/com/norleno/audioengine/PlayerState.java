package com.norleno.audioengine;

/**
 * The state FindawayMediaPlayer records for its MediaPlayer.
 */
public enum PlayerState {
	IDLE, INITIALIZED, PREPARING, PREPARED, PLAYING, PAUSED, STOPPED, COMPLETED, ERROR, RELEASED
}

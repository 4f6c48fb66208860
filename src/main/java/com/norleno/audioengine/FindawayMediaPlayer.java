/*
 * Extends the platform MediaPlayer so the current PlayerState can be read through getState. Each
 * overridden call runs the platform method first and records the new state only after it returns.
 * If that call throws, the exception passes through unchanged and the previous state stays.
 * prepare is not overridden, and no override records a prepared state, so callers use setState for
 * any transition the overrides do not record.
 */
package com.norleno.audioengine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * <p>
 * Wrapper class for the android {@link MediaPlayer}. Adds extra information
 * from the PlayerState.
 * </p>
 * <p>
 * Every state-changing call is overridden so that the current
 * {@link PlayerState} can be queried. Exceptions of the underlying
 * {@link MediaPlayer} are passed on unchanged.
 * </p>
 */
public class FindawayMediaPlayer extends MediaPlayer {

	/**
	 * Set to IDLE by the constructor, matching a newly created player.
	 */
	private PlayerState state;

	public FindawayMediaPlayer() {
		super();
		state = PlayerState.IDLE;
	}

	public PlayerState getState() {
		return this.state;
	}

	@Override
	public void pause() {

		try {
			// The state is set after super.pause() returns, so an IllegalStateException leaves it
			// unchanged.
			super.pause();
			state = PlayerState.PAUSED;

			return;
		} catch (IllegalStateException e) {
			throw e;
		}
	}

	@Override
	public void prepareAsync() {
		// prepareAsync returns before preparation finishes, so PREPARING stays until setState or
		// another override changes it.
		super.prepareAsync();
		state = PlayerState.PREPARING;
	}

	@Override
	public void release() {
		// RELEASED is recorded only once the platform release has returned.
		super.release();
		state = PlayerState.RELEASED;
	}

	@Override
	public void reset() {
		// Back to IDLE, matching the platform state after reset.
		super.reset();
		state = PlayerState.IDLE;
	}

	@Override
	public void setDataSource(Context context, Uri uri)
			throws IllegalStateException, IllegalArgumentException,
			SecurityException, IOException {
		// Each setDataSource overload records INITIALIZED only when the platform call succeeds;
		// the catch clauses rethrow unchanged, so a failure skips the state update.
		try {
			super.setDataSource(context, uri);
			state = PlayerState.INITIALIZED;
			return;
		} catch (IllegalStateException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (SecurityException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers) throws IllegalStateException,
			IllegalArgumentException, SecurityException, IOException {
		try {
			super.setDataSource(context, uri, headers);
			state = PlayerState.INITIALIZED;
			return;
		} catch (IllegalStateException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (SecurityException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws IllegalStateException,
			IllegalArgumentException, IOException {
		try {
			super.setDataSource(fd);
			state = PlayerState.INITIALIZED;
			return;
		} catch (IllegalStateException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length)
			throws IllegalStateException, IllegalArgumentException, IOException {
		try {
			super.setDataSource(fd, offset, length);
			state = PlayerState.INITIALIZED;
			return;
		} catch (IllegalStateException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public void setDataSource(String path) throws IllegalStateException,
			IllegalArgumentException, SecurityException, IOException {
		try {
			super.setDataSource(path);
			state = PlayerState.INITIALIZED;
			return;
		} catch (IllegalStateException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (SecurityException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Overwrites the recorded state with no check, even if the player is not in that state.
	 */
	public void setState(PlayerState state) {
		this.state = state;
	}

	@Override
	public void start() {
		try {
			// PLAYING is recorded only if the platform start succeeds.
			super.start();
			state = PlayerState.PLAYING;

			return;
		} catch (IllegalStateException e) {
			throw e;
		}
	}

	@Override
	public void stop() {
		try {
			// STOPPED is recorded only if the platform stop succeeds.
			super.stop();
			state = PlayerState.STOPPED;

			return;
		} catch (IllegalStateException e) {
			throw e;
		}
	}
}

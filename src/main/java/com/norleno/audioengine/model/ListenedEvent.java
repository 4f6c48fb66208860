/*
 * Records one stretch of listening within a single part and chapter, which callers grow as
 * playback advances and then stamp with context when it ends. The constructor reads a checkout or
 * account identifier from default shared preferences; canExtendWith decides whether a new position
 * continues this stretch; end adds a UTC timestamp, the screen state and the audio route. Both the
 * constructor and end need AudioEngine.getContext() to return a context.
 */
package com.norleno.audioengine.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.norleno.audioengine.AudioEngine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ListenedEvent implements Cloneable {
	private static final long serialVersionUID = 1L;
	public String audiobook_id;
	public String checkout_id;
	public String account_id;
	public int part_number;
	public int chapter_number;
	public int start_position;
	public int end_position;
	public String background_state;
	public String screen_state;
	public String path_to_ear;
	public String timestamp;

	public ListenedEvent(String audiobook_id, int part_number,
			int chapter_number, int start_position) {
		this.audiobook_id = audiobook_id;
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(AudioEngine.getContext());
		// Only one identifier is kept: when the checkout id stored under audiobook_id +
		// "DownloadIdentifier" is empty, the account id under the "R" key is used and checkout_id
		// is null; otherwise account_id is null.
		this.checkout_id = mPrefs.getString(audiobook_id + "DownloadIdentifier",
				"");
		if (checkout_id.equals("")) {
			this.account_id = mPrefs.getString(audiobook_id
					+ "DownloadIdentifierR", "");
			checkout_id = null;
		} else
			account_id = null;
		this.part_number = part_number;
		this.chapter_number = chapter_number;
		this.start_position = start_position;
		// A new stretch starts with zero length.
		this.end_position = start_position;
	}

	public boolean canExtendWith(String audiobook_id, int part_number,
			int chapter_number, int current_position) {
		// Accepts the same book, part and chapter with a position equal to end_position or at most
		// two ahead; with end 100, positions 100, 101 and 102 pass, while 99 and 103 do not. It
		// does not update end_position itself.
		return (this.audiobook_id.equals(audiobook_id)
				&& this.part_number == part_number
				&& this.chapter_number == chapter_number && (this.end_position == current_position - 1
				|| this.end_position == current_position - 2 || this.end_position == current_position));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void end() {
		SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The pattern has no zone suffix, so UTC is set on the formatter explicitly.
		timestamp = sdfUtc.format(new Date());

		PowerManager pm = (PowerManager) AudioEngine.getContext()
				.getSystemService(Context.POWER_SERVICE);
		screen_state = pm.isScreenOn() ? "On" : "Off";

		// Any exception in the route lookup is ignored, leaving path_to_ear as it was, null if
		// never set.
		try {
			AudioManager audio = (AudioManager) AudioEngine.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			if (audio.isBluetoothA2dpOn()) {
				path_to_ear = "Bluetooth";
			} else if (audio.isWiredHeadsetOn()) {
				path_to_ear = "Wired";
			} else {
				path_to_ear = "Speaker";
			}
		} catch (Exception e) {
		}
	}
}

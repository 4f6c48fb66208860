/*
 * Holds an audio key string and its date string, read and written by Gson under audio_key and
 * audio_date and exposed through plain getters and setters.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class AudioKey {
	@SerializedName("audio_date") private String audioDate;
	@SerializedName("audio_key") private String audioKey;
	
	public AudioKey() { }

	public String getAudioDate() { return audioDate; }
	
	public String getAudioKey() { return audioKey; }
	
	public void setAudioDate(String audioDate_) { this.audioDate = audioDate_; }
	
	public void setAudioKey(String audioKey_) { this.audioKey = audioKey_; }
}

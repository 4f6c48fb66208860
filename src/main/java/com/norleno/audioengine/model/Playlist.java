/*
 * Gson target whose "playlist" array becomes the chapters; getChapters returns that same list,
 * null if absent.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Playlist {
	@SerializedName("playlist")
	private ArrayList<Chapter> chapters;

	public ArrayList<Chapter> getChapters() {
		return this.chapters;
	}
}

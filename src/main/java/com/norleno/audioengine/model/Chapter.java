package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

/**
 * One audio file of a Content, as the playlist and the chapters array send it. duration is in
 * milliseconds, as text. localFile and fileSize (bytes on disk) come from the download.
 */
public class Chapter {
	public String contentId;
	@SerializedName("part_number") public Integer partNumber;
	@SerializedName("chapter_number") public Integer chapterNumber;
	public String path;
	public String key;
	public String duration;
	public String localFile;
	public Integer fileSize;
	public DownloadStatus downloadStatus;

	public Chapter() {
	}

	public String getFriendlyName() {
		return (partNumber != null && partNumber > 1 ? "Part " + partNumber + ", " : "") + "Chapter " + chapterNumber;
	}
}

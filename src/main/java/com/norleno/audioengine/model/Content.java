package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * An audiobook. ContentAdapter reads it by hand from the keys named below; a subclass such as the
 * store's NookContent is read by plain Gson through the same names. _id mirrors contentId.
 */
public class Content {
	public String _id;
	@SerializedName("id") public String contentId;
	public String title;
	@SerializedName("sub_title") public String subTitle;
	public List<String> series;
	public String publisher;
	public String description;
	public List<String> author;
	public List<String> narrator;
	public List<Chapter> chapters;
	public boolean chapterized;
	public String runtime;
	@SerializedName("isbn_retail") public String retailIsbn;
	@SerializedName("isbn_library") public String libraryIsbn;
	@SerializedName("listprice_retail") public Float retailListPrice;
	@SerializedName("listprice_library") public Float libraryListPrice;
	public String genre;
	@SerializedName("cover_url") public String coverUrl;
	@SerializedName("sample_url") public String sampleUrl;
	@SerializedName("street_date") public Date streetDate;
	public String language;
	@SerializedName("grade_level") public String gradeLevel;
	public String abridgment;
	@SerializedName("actual_size") public Long size;
	public String copyright;
	public List<String> awards;
	public DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
	public PlaybackState playbackState;

	public Content() {
	}

	public Content(String id) {
		this._id = id;
		this.contentId = id;
	}

	/**
	 * Returns the element of chapters itself (callers look it up with indexOf), or null.
	 */
	public Chapter getChapter(Integer part, Integer chapter) {
		if (chapters != null) {
			for (Chapter c : chapters) {
				if (c.partNumber != null && c.partNumber.equals(part)
						&& c.chapterNumber != null && c.chapterNumber.equals(chapter)) {
					return c;
				}
			}
		}
		return null;
	}
}

/*
 * Gson-mapped record of license counts and a metadata signature for one piece of content; the
 * constants hold the JSON key names for reuse elsewhere. Both counts default to 0 when their keys
 * are absent, and accountId and _id map by field name.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class ContentInfo {
	public static final String CONTENT_ID_ATTR = "audiobook_id";
	public static final String IN_USE_LICENSES_ATTR = "in_use_licenses";
	public static final String TOTAL_LICENSES_ATTR = "total_licenses";
	public static final String METADATA_SIG_ATTR = "metadata_sig";

	public String accountId;
	public Integer _id;

	@SerializedName(CONTENT_ID_ATTR)
	public String contentId;

	@SerializedName(IN_USE_LICENSES_ATTR)
	public Integer licensesInUse = new Integer(0);

	@SerializedName(TOTAL_LICENSES_ATTR)
	public Integer totalLicenses = new Integer(0);

	@SerializedName(METADATA_SIG_ATTR)
	public String contentSignature;
}

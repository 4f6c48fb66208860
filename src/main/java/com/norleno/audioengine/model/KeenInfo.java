/*
 * Holds the timestamps and id nested under KeenEvent's "keen" key.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class KeenInfo {

	public String timestamp;

	@SerializedName("created_at")
	public String createdTimestamp;

	public String id;
}

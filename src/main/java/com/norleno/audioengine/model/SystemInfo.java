/*
 * Device and OS details serialised under KeenEvent's "system" key, filled in by KeenEvent's
 * constructor.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class SystemInfo {

	@SerializedName("device")
	public String deviceName;

	@SerializedName("os_version")
	public String osVersion;

	@SerializedName("name")
	public String osName;
}

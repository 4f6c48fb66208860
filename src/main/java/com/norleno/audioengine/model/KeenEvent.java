/*
 * Analytics event payload for Gson, with its nested app, system and event-metadata objects created
 * eagerly so they are never null after construction. The constructor fills in fixed API and SDK
 * version strings and the device model and OS details read from android.os.Build.
 */
package com.norleno.audioengine.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class KeenEvent {
	@SerializedName("event_term_id")
	public UUID eventSessionId;

	@SerializedName("partner_name")
	public String partnerName;

	@SerializedName("account_id")
	public String accountId;

	@SerializedName("account_name")
	public String accountName;

	@SerializedName("audiobook_id")
	public String contentId;

	@SerializedName("checkout_id")
	public String checkoutId;

	@SerializedName("audioengine")
	public AppInfo appInfo = new AppInfo();

	@SerializedName("system")
	public SystemInfo systemInfo = new SystemInfo();

	@SerializedName("keen")
	public KeenInfo keenInfo = new KeenInfo();

	public String event;

	public Integer duration;

	public KeenEvent() {
		super();

		this.appInfo.apiVersion = "v2";
		this.appInfo.sdkVersion = "4.2.4";

		this.systemInfo.deviceName = Build.MODEL;
		this.systemInfo.osName = "Android";
		// Combines the release name and SDK level, for example "13 (33)".
		this.systemInfo.osVersion = Build.VERSION.RELEASE + " ("
				+ Integer.toString(Build.VERSION.SDK_INT) + ")";
	}
}

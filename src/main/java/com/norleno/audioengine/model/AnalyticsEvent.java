/*
 * Builds an analytics event payload whose fields Gson writes under the snake-case keys in the
 * annotations. The constructor fills in fixed API and SDK version strings and reads the device
 * model and OS version from the Android Build class. The account, content and event fields are
 * left for the caller to set.
 */
package com.norleno.audioengine.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * {@link AnalyticsEvent} encapsulates the data of an analytics event.
 */

public class AnalyticsEvent {
    public @SerializedName("account_id") String accountId;
    public @SerializedName("account_name") String accountName;
    public @SerializedName("partner_name") String partnerName;
    public @SerializedName("audiobook_id") String contentId;
    public @SerializedName("checkout_id") String checkoutId;
    public @SerializedName("event") String type;
    public @SerializedName("event_term_id") UUID eventSessionId;
    public @SerializedName("audioengine") AppInfo appInfo;
    public @SerializedName("system") SystemInfo systemInfo;
    /**
     * Unannotated, so it is written under the key "duration".
     */
    public Integer duration;
    public @SerializedName("keen") KeenInfo keenInfo;

    public AnalyticsEvent() {
        this.appInfo = new AppInfo();
        this.systemInfo = new SystemInfo();
        this.keenInfo = new KeenInfo();

        this.appInfo.apiVersion = "v2";
        this.appInfo.sdkVersion = "4.2.4";

        // populate systemInfo
        this.systemInfo.deviceName = android.os.Build.MODEL;
        this.systemInfo.osName = "Android";
        // Joins release and API level, for example "13 (33)".
        this.systemInfo.osVersion = android.os.Build.VERSION.RELEASE + " ("+android.os.Build.VERSION.SDK_INT + ")";
    }
}

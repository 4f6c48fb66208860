/*
 * Holds the API and SDK version strings, serialized as api_version and sdk_version.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class AppInfo {
    public @SerializedName("api_version") String apiVersion;
    public @SerializedName("sdk_version") String sdkVersion;
}

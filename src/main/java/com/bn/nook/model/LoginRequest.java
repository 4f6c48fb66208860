/*
 * Login request: callers set email and password, while the serial and OS release come from
 * android.os.Build and the version fields from fixed values at construction.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    public String email;
    public String password;
    public String serial = android.os.Build.SERIAL;
    @SerializedName(value="version_name")
    public String versionName="v1.0.12182";
    @SerializedName(value="version_code")
    public String versionCode=Integer.toString(5);
    @SerializedName(value="os_version")
    public String osVersion=android.os.Build.VERSION.RELEASE;

}

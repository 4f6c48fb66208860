/*
 * Account creation body holding email, password, first and last names, and a chosen security
 * question id with its answer. The serial, OS release and app version fields are filled in at
 * construction from android.os.Build and fixed values.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

public class NookAccount {
    public String email;
    @SerializedName(value="security_question_id")
    public Integer securityQuestionId;
    @SerializedName(value="security_question_answer")
    public String securityQuestionAnswer;
    public String password;
    @SerializedName(value="first_name")
    public String firstName;
    @SerializedName(value="last_name")
    public String lastName;
    public String serial = android.os.Build.SERIAL;
    @SerializedName(value="os_version")
    public String osVersion=android.os.Build.VERSION.RELEASE;
    @SerializedName(value="version_name")
    public String versionName="v1.0.12182";
    @SerializedName(value="version_code")
    public String versionCode=Integer.toString(5);

}

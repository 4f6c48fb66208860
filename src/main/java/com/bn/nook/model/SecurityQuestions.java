/*
 * Wraps the security_questions JSON array as SecurityQuestion objects.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

public class SecurityQuestions {
    @SerializedName(value="security_questions")
    public SecurityQuestion[] securityQuestions;
}

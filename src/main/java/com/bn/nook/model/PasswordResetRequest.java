/*
 * Password reset body built from an email, the security answer and a new password, with the serial
 * taken from Build.SERIAL.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

public class PasswordResetRequest {
    public PasswordResetRequest(String email, String challengeCode, String newPassword){
        this.email = email;
        // The challengeCode parameter is sent as security_question_answer, and newPassword is sent
        // as new_password.
        challengeAnswer = challengeCode;
        password = newPassword;
    }

    public String email;
    public String serial = android.os.Build.SERIAL;
    @SerializedName(value="security_question_answer")
    public String challengeAnswer;
    @SerializedName(value="new_password")
    public String password;


}

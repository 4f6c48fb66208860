/*
 * Request body made of an email and the device serial, which the constructor reads from
 * Build.SERIAL.
 */
package com.bn.nook.model;

public class SecurityQuestionRequest {
  public String email;
  public String serial;

  public SecurityQuestionRequest(String email) {
    this.email = email;
    this.serial = android.os.Build.SERIAL;
  }
}

package com.bn.nook.audio;

/**
 * Receives the result of ConfirmPasswordDialog's password check.
 */
public interface AuthenticateListener {

    void authenticationSuccess();
    void authenticationFailed();
}

/*
 * Callback pair for a yes/no confirmation answer.
 */
package com.bn.nook.audio;

public interface ConfirmationListener {
    void onConfirm();
    void onDeny();
}

/*
 * Status code and success flag, final and set once through the constructor; Store extends it.
 */
package com.bn.nook.model;

public class NookServiceResponse {
    public final int status;
    public final boolean success;

    public NookServiceResponse(int status, boolean success) {
        this.status = status;
        this.success = success;
    }
}

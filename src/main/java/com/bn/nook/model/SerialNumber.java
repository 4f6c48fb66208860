/*
 * Body carrying only the device serial, read from Build.SERIAL.
 */
package com.bn.nook.model;

public class SerialNumber {
    public String serial = android.os.Build.SERIAL;
}

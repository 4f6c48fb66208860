/*
 * Holds one device's identifiers, keys, radio and build details, and its product locale.
 */
package com.bn.nook.model;

public class Device {
    public Integer deviceId;
    public String serialNumber;
    public String hashPrivateKey;
    public String publicKey;
    public String ean;
    public String imei;
    public String imsi;
    public String iccid;
    public String modemFirmware;
    public String buildNumber;
    public String softwareVersion;
    public String model;
    public String endpointType;
    /**
     * This is the package's own Locale, not java.util.Locale.
     */
    public Locale productLocale;
}

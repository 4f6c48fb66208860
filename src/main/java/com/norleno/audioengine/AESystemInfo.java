package com.norleno.audioengine;

/**
 * The device part of a tracking upload.
 */
public class AESystemInfo {
	public String device;
	public String os_version;

	public AESystemInfo(String device, String os_version) {
		this.device = device;
		this.os_version = os_version;
	}
}

package com.norleno.audioengine;

/**
 * The engine part of a tracking upload.
 */
public class AEDescriptor {
	public String sdk_version;
	public String api_version;

	public AEDescriptor(String sdk_version, String api_version) {
		this.sdk_version = sdk_version;
		this.api_version = api_version;
	}
}

package com.norleno.audioengine;

/**
 * Reply of the tracking server's keys call.
 */
public class AEKeyResponse {
	public String partner_name;
	public String key;
}

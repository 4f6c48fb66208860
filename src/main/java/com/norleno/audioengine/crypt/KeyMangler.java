/*
 * Converts between byte arrays and lowercase hex strings, two digits per byte, so keys can be
 * passed as text.
 */
package com.norleno.audioengine.crypt;

import java.util.Formatter;

public class KeyMangler {
	public static String bytesToKeyString (byte[] key) {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		for (int i=0; i < key.length; i++) {
			// Masking with 0xff stops a negative byte from sign-extending, so 0xAB prints as ab.
			formatter.format("%02x", key[i] & 0xff);
		}	
		formatter.flush();
		formatter.close();
		return sb.toString();
	}
	public static byte[] keyStringToBytes (String key) {
		byte[] out = new byte[key.length() / 2];
		int idx = 0;
		for (int i=0; i < key.length(); i += 2) {
			byte b = (byte) Integer.parseInt(key.substring(i, i + 2), 16);
			out[idx++] = b;	
		}
		return out;
	}
	
}

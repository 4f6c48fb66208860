/*
 * Gson-mapped holder of a purchase id read from the "_id" key.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class Purchase {
	public static final String ID_ATTR = "_id";

	@SerializedName(ID_ATTR)
	private String id;
}

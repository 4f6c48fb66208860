/*
 * Holds an account's id, name, content licenses and purchases as public fields that Gson fills or
 * writes, with JSON key constants that AccountAdapter matches while reading.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

public class Account {

    public static final String ID_ATTR = "id";
    public static final String NAME_ATTR = "name";
    public static final String CONTENT_INFO_ATTR = "licenses";
    public static final String PURCHASES_ATTR = "purchases";

    /**
     * Serialized under "id", matching ID_ATTR; a Long, so an unset id stays null.
     */
    public @SerializedName(ID_ATTR) Long _id;
    public String name;
    /**
     * Stored in JSON under "licenses" rather than under the field name.
     */
    public @SerializedName(CONTENT_INFO_ATTR) Collection<ContentInfo> contentInfo;
    public Collection<Purchase> purchases;

    public Account() {
        this._id = null;
        this.name = null;
        this.contentInfo = null;
        this.purchases = null;
    }

    public Account(Long _id) {
        this._id = _id;
        this.name = null;
        this.contentInfo = null;
        this.purchases = null;
    }

    public Account(Long _id, String name) {
        this._id = _id;
        this.name = name;
        this.contentInfo = null;
        this.purchases = null;
    }

    public Account(Long _id, String name, List<ContentInfo> contentInfo) {
        this._id = _id;
        this.name = name;
        this.contentInfo = contentInfo;
        this.purchases = null;
    }

    public Account(Long _id, String name, List<ContentInfo> contentInfo, List<Purchase> purchases) {
        this._id = _id;
        this.name = name;
        this.contentInfo = contentInfo;
        this.purchases = purchases;
    }

    @Override
    public String toString() {
        // Returns only the name, which is null for accounts built without one.
        return this.name;
    }
}

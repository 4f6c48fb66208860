/*
 * Category reply from JSON giving an id, a name, and its content both as id strings and as full
 * objects.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryResponse {
    public String id;
    public String name;
    @SerializedName(value="audiobook_ids")
    public ArrayList<String> contentIds;
    @SerializedName(value="audiobooks")
    public ArrayList<NookContent> content;
}

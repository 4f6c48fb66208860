/*
 * Store category decoded from JSON by Gson, with snake_case keys mapped to fields through
 * SerializedName. It carries promo usage counts, shop and category banner text, and its content
 * both as id strings and as full content objects.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public String id;
    public String name;
    public String type = "DEFAULT";
    public List<Promo> promos;
    @SerializedName(value="promo_used")
    public int promoUsed;
    @SerializedName(value="promo_limit")
    public int promoLimit;
    @SerializedName(value="shop_banner_title")
    public String shopBannerTitle;
    @SerializedName(value="shop_banner_text")
    public String shopBannerText;
    @SerializedName(value="shop_banner_url")
    public String shopBannerURL;
    @SerializedName(value="category_banner_title")
    public String categoryBannerTitle;
    @SerializedName(value="category_banner_text")
    public String categoryBannerText;
    @SerializedName(value="category_banner_url")
    public String categoryBannerURL;
    /**
     * The JSON keys say audiobooks, while the fields use the generic content names.
     */
    @SerializedName(value="audiobook_ids")
    public ArrayList<String> contentIds;
    @SerializedName(value="audiobooks")
    public ArrayList<NookContent> content;
        
    /**
     * A null type falls back to "DEFAULT", so the type is never null after this constructor. For
     * example, new Category("7", "Fiction", null) gets the type "DEFAULT".
     */
    public Category(String id, String name, String type){
        this.id = id;
        this.name = name;
        if(type != null) {
        	this.type = type;
        }else {
        	this.type = "DEFAULT";
        }
    }
}

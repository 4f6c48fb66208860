/*
 * Store payload that extends the status and success response with a store id, categories and
 * promos.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Store extends NookServiceResponse {
    @SerializedName(value="store_id")
    public String storeId;
    @SerializedName(value="categories")
    public List<Category> categories;
    public List<Promo> promos;

    /**
     * Only the categories are set here, so storeId and promos start null.
     */
    public Store(int status, boolean success, List<Category> categories) {
        super(status, success);
        this.categories = categories;
    }
}

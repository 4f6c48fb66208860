/*
 * Purchase body holding the content id, the card's last four digits, the sale price and promos.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Purchase {
    /**
     * Serialized under the JSON key audioBookId.
     */
    @SerializedName(value="audioBookId")
    public String contentId;
    public String last4;
    public Float salePrice;
    public List<Promo> promos;

    /**
     * Arguments come in the order last4, amount, id, and promos stays null.
     */
    public Purchase(String last4, Float amount, String id) {
        this.last4 = last4;
        this.salePrice = amount;
        this.contentId = id;
    }
}

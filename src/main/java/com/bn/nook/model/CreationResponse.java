/*
 * Reads the customer id from the cust_id JSON key after creation.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

public class CreationResponse {
    @SerializedName(value="cust_id")
    public String customerId;
}

/*
 * Login reply decoded from JSON: whether auth succeeded, a message, promos, and the lasso,
 * account, customer and session keys.
 */
package com.bn.nook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResponse {
    public Boolean authed;
    public String message;
    public List<Promo> promos;
    @SerializedName(value="lasso_key")
    public String lassoKey;
    @SerializedName(value="account_id")
    public String accountId;
    @SerializedName(value="cust_id")
    public String customerId;
    /**
     * Stored as session but read from the JSON key session_key.
     */
    @SerializedName(value="session_key")
    public String session;
}

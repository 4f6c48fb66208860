/*
 * Describes one checkout of content by an account. Its key constants are used by CheckoutAdapter,
 * and the annotations name the same keys for reflective Gson.
 */
package com.norleno.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Checkout {
    /**
     * The id field has no annotation, so its default JSON key, "id", already matches this
     * constant.
     */
    public static final String ID_ATTR = "id";
    public static final String ACCOUNT_ID_ATTR = "account_id";
    public static final String CONSUMER_ID_ATTR = "consumer_key";
    public static final String CONTENT_ID_ATTR = "audiobook_id";
    public static final String LOAN_PERIOD_ATTR = "loan_period_minutes";
    public static final String CHECKOUT_DATE_ATTR = "checkout_date";
    public static final String CHECKIN_DATE_ATTR = "checkin_date";

    public String id;
    public @SerializedName("account_id") String accountId;
    public @SerializedName("consumer_key") String consumerId;
    public @SerializedName("audiobook_id") String contentId;
    /**
     * The no-argument constructor sets this to 0, while the three-argument one leaves it null.
     */
    public @SerializedName("loan_period_minutes") Integer loanPeriod;
    /**
     * Read from and written as strings by CheckoutAdapter; null when the JSON has none.
     */
    public @SerializedName("checkout_date") Date checkoutDate;
    public @SerializedName("checkin_date") Date checkinDate;

    public Checkout() {
        this.loanPeriod = 0;
    }

    public Checkout(String accountId, String consumerId, String contentId) {
        this.accountId = accountId;
        this.consumerId = consumerId;
        this.contentId = contentId;
    }

    public Checkout(String accountId, String consumerId, String contentId, Integer loanPeriod) {
        this.accountId = accountId;
        this.consumerId = consumerId;
        this.contentId = contentId;
        this.loanPeriod = loanPeriod;
    }
}

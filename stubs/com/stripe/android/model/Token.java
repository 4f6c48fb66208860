// Stand-in for Stripe's Android SDK token model (com.stripe.android.model.Token): a token made locally from a card
// by the stand-in com.stripe.android.Stripe; the app sends it as the body of POST /customer/{email}/card.
package com.stripe.android.model;

import java.util.Date;

public class Token {
    public String id;
    public Date created;
    public boolean livemode;
    public boolean used;
    public Card card;

    public Token(String id, Date created, boolean livemode, boolean used, Card card) {
        this.id = id;
        this.created = created;
        this.livemode = livemode;
        this.used = used;
        this.card = card;
    }
}

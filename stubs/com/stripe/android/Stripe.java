// Stand-in for Stripe's Android SDK client (com.stripe.android.Stripe): createToken checks the card and makes the
// token locally, with no call to Stripe; an invalid card goes to onError.
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.UUID;

public class Stripe {
    private final String publishableKey;

    public Stripe(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createToken(Card card, TokenCallback callback) {
        if (card == null || !card.validateCard()) {
            callback.onError(new Exception("Your card's details are invalid."));
            return;
        }
        String id = "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        callback.onSuccess(new Token(id, new Date(), publishableKey != null && publishableKey.startsWith("pk_live"), false, card));
    }
}

/*
 * Callback that receives a Stripe card token on success or an exception on failure.
 */
package com.bn.nook.audio;

import com.stripe.android.model.Token;

public interface CreditCardTokenCallback extends com.stripe.android.TokenCallback {

    void onSuccess(Token token);
    void onError(Exception error);
}

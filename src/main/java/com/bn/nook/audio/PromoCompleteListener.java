/*
 * Called by NookPromoManager.completePromo with the completed promo's type.
 */
package com.bn.nook.audio;

public interface PromoCompleteListener {
    public void PromoComplete(String type);
}

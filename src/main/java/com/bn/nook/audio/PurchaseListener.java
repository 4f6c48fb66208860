/*
 * Purchase callbacks. NookPurchaser reports success with the first promo type or null, and failure
 * with an error message.
 */
package com.bn.nook.audio;

public interface PurchaseListener {
    public void purchaseStarted(String contentId, String title);
    public void purchaseSuccess(String contentId,String title, String promoType);
    public void purchaseFailed(String contentId, String message);
}

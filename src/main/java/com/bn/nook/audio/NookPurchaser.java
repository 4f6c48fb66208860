/*
 * Carries out one purchase of a content item and reports how it ends. The constructor stores the
 * price, card digits, content id and title, and asks NookAudio to inject nookService. purchase()
 * sets "<contentId>.purchasing" in the default shared preferences, broadcasts PURCHASE_STARTED
 * locally and subscribes this object to the service call. A reply reaches onNext, which broadcasts
 * PURCHASE_SUCCESS, replaces the purchasing flag with "<contentId>.purchased", stores any returned
 * promos and informs the listener. A failure reaches onError, which broadcasts PURCHASE_FAILED,
 * clears the flag and gives the listener a message.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bn.nook.api.NookService;
import com.bn.nook.model.NookError;
import com.bn.nook.model.Purchase;
import com.bn.nook.model.PurchaseResponse;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.fiksu.asotracking.FiksuTrackingManager.PurchaseEvent;

import javax.inject.Inject;

import retrofit.RetrofitError;

import rx.Observer;

public class NookPurchaser implements Observer<PurchaseResponse> {

    private static final String TAG = "NookPurchaser";
    private static final String PREFIX = "com.bn.nook.audio";

    public static final String PURCHASE_STARTED = PREFIX + ".PURCHASE_STARTED";
    public static final String PURCHASE_SUCCESS = PREFIX + ".PURCHASE_SUCCESS";
    public static final String PURCHASE_FAILED = PREFIX + ".PURCHASE_FAILED";
    /**
     * Extra key that carries mContentId on all three local broadcasts.
     */
    public static final String EXTRA_CONTENT_ID = PREFIX + ".EXTRA_CONTENT_ID";

    /**
     * Package-private so NookPurchaser$$InjectAdapter can assign it during the constructor's
     * inject call.
     */
    @Inject
    NookService nookService;

    private SharedPreferences appSharedPrefs;
    /**
     * One editor is reused for every flag change, and each change is written with apply().
     */
    private SharedPreferences.Editor prefsEditor;
    private Context context;
    private PurchaseListener purchaseListener;

    //Purchase values.
    private String mContentId;
    private String mLast4;
    private float mPrice;
    private String mTitle;

    public NookPurchaser(Context context, PurchaseListener purchaseListener, float price, String last4, String contentId, String title) {
        this.context = context;
        this.purchaseListener = purchaseListener;
        mPrice = price;
        mLast4 = last4;
        mContentId = contentId;
        mTitle=title;
        // Must run before purchase(), which calls nookService.
        NookAudio.get(context).inject(this);

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = appSharedPrefs.edit();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        Log.e(TAG, "Error making purchase onError(): " + throwable.getMessage());
        Intent intent = new Intent(PURCHASE_FAILED);
        intent.putExtra(EXTRA_CONTENT_ID, mContentId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The purchasing flag is cleared for every kind of error, not only network ones.
        prefsEditor.remove(mContentId + ".purchasing").apply();
        String errorMessage;

        if (throwable instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) throwable;
            if (error.isNetworkError()) {
				// Network failures get a fixed message. Server errors pass on the message from the
				// parsed error body, or the error's own message when the body is not a NookError.
				errorMessage = "Purchase Failed. Please check network connection.";
				purchaseListener.purchaseFailed(mContentId, errorMessage);
            } else {

                NookError nookError = null;
                try {
                    nookError = (NookError) error.getBodyAs(NookError.class);
                } catch (RuntimeException e) {
                    // A body that does not convert is handled as one without a NookError.
                }
                if (nookError != null) {
					purchaseListener.purchaseFailed(mContentId, nookError.message);
                    
                } else {
                    purchaseListener.purchaseFailed(mContentId, error.getMessage());
                }
            }
        } else {
            Log.e(TAG, "OTHER ERROR! " + throwable.getLocalizedMessage());
            throwable.printStackTrace();
            purchaseListener.purchaseFailed(mContentId, throwable.getMessage());
        }
    }

    @Override
    public void onNext(PurchaseResponse response) {
        Intent intent = new Intent(PURCHASE_SUCCESS);
        intent.putExtra(EXTRA_CONTENT_ID, mContentId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        prefsEditor.remove(mContentId + ".purchasing").apply();
        prefsEditor.putBoolean(mContentId + ".purchased", true).apply();
        // The shared promo manager replaces promos with matching types and saves the list. A null
        // or empty list is ignored there.
        NookPromoManager.getShared().addPromos(response.promos);
        
        // Only the first returned promo's type reaches the listener. It stays null when the
        // response has no promos.
        String promoType=null;
        if(response.promos != null && response.promos.size()>0)
        {
        	promoType=response.promos.get(0).type;
        }
        
        //Call FIKSU to report the purchase
        if(mPrice>0)
        {
        	// A positive price is reported as EVENT1 and any other price as EVENT2, both in USD.
        	// For example, a free title priced 0 is reported as EVENT2.
        	FiksuTrackingManager.uploadPurchase( context, PurchaseEvent.EVENT1 , mPrice, "USD");
        }
        else
        {
        	FiksuTrackingManager.uploadPurchase( context, PurchaseEvent.EVENT2 , mPrice, "USD");
        }
        purchaseListener.purchaseSuccess(mContentId,mTitle,promoType);
    }

    public void purchase() {
        Purchase purchase = new Purchase(mLast4, mPrice, mContentId);
        try {
            // The flag and the started broadcast come first, so a quick reply clears and follows
            // them.
            prefsEditor.putBoolean(mContentId + ".purchasing", true).apply();
            Intent intent = new Intent(PURCHASE_STARTED);
            intent.putExtra(EXTRA_CONTENT_ID, mContentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // The LASSO_KEY preference is passed as stored, or null if it is absent.
            // subscribe(this) sends the outcome to onNext or onError.
            nookService.purchase(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null), purchase).subscribe(this);
        } catch (RetrofitError error) {
            prefsEditor.remove(mContentId + ".purchasing").apply();
            Log.e(TAG, "Error making purchase(): " + error.getMessage());
            if (error.isNetworkError()) {
                String errorMessage = "Purchase failed. Please check network connection.";
                purchaseListener.purchaseFailed(mContentId, errorMessage);
            }
        }

    }
}

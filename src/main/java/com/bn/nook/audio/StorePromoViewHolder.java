/*
 * Holds the views of a store promo banner and keeps its text box positioned over the promo image
 * in proportion to the image's size.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class StorePromoViewHolder {

    ImageView promoImage;
    TextView promoTitle;
    TextView promoText;
    RelativeLayout textContainer;

    Context context;
    public StorePromoViewHolder(final Context context, View convertView) {
        ButterKnife.inject(this, convertView);
        this.context = context;
        // place the text container relative to the promo image size
        promoImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams innerContainerParams = (FrameLayout.LayoutParams)textContainer.getLayoutParams();
                float scale = context.getResources().getDisplayMetrics().density;
                // The text container's top and left margins are fixed fractions of the image,
                // about 43% of its width and 47% of its height; a 600x400px image gives margins of
                // roughly 260 and 188.
                int leftShift = (int)(promoImage.getWidth() * 0.43333333333333335);
                int topShift = (int)(promoImage.getHeight() * 0.4721311475409836);
                // Changes the existing layout params object in place instead of setting a new one.
                innerContainerParams.setMargins(leftShift, topShift, 0, 0);
            }
        });
    }
}

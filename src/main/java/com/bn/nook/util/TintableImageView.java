/*
 * Reacts to press-state changes by adding or clearing a colour filter over the image.
 */
package com.bn.nook.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that darkens its image while pressed, so a tapped cover shows the touch.
 */
public class TintableImageView extends ImageView
{
    /**
     * Applied with SRC_ATOP, so it only covers pixels the image draws; transparent areas stay
     * clear.
     */
    private static final int PRESSED_TINT = 0x66000000;

    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Runs on every state change, so releasing the press also removes the filter.
        if (isPressed())
        {
            setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            // Removes any colour filter, including one set on this view from elsewhere.
            clearColorFilter();
        }
    }
}

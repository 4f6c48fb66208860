/*
 * A ScrollView that, when pulled past its top, stretches a header container and moves, scales and
 * fades the header images. Callers must hand in the container and both images through the setters,
 * and ideally the screen size; until then height 1000 and width 500 are used. overScrollBy allows
 * extra pull only at or above the top, and onOverScrolled turns the negative scrollY into header
 * changes.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class OverScrollView extends ScrollView
{
    private static final String TAG = "OverScrollView";

    public RelativeLayout blurredContainer;
    public ImageView blurredImage;
    public ImageView fullImage;
    /**
     * Used only to derive offsets and thresholds; the quarter height is the resting image offset
     * and the fade distance.
     */
    private int screenHeight = 1000;
    private int screenWidth = 500;

    private Context context;

    public OverScrollView(Context context)
    {
        super(context);
        this.context = context;
    }

    public OverScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void setAlphas(float alpha)
    {
        blurredContainer.setAlpha(alpha);
        blurredImage.setAlpha(alpha);
    }

    public RelativeLayout getBlurredContainer()
    {
        return blurredContainer;
    }

    public ImageView getFullImage()
    {
        return fullImage;
    }

    /**
     * Example, screenHeight 1000, density 2 (tempHeight 400), scrollY -100: container height 500,
     * both images translated 50 - 250 = -200, alpha 1 - 100/250 = 0.6.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        if(fullImage != null && blurredContainer != null)
        {
            if(scrollY < 0)
            {
                // The header's base height: 200 dp in pixels.
                int tempHeight = (int) (200 * getResources().getDisplayMetrics().density);

                ViewGroup.LayoutParams params = blurredContainer.getLayoutParams();

                int newHeight = tempHeight - scrollY;

                params.height = newHeight;

                blurredContainer.setLayoutParams(params);

                // scrollY / -2 is integer division, so the images move half as far as the pull,
                // truncated toward zero, e.g. -101 gives 50.
                blurredImage.setTranslationY(scrollY / -2 + (screenHeight * -1 / 4));
                fullImage.setTranslationY(scrollY / -2 + (screenHeight * -1 / 4));

                // Zooming starts once the pull reaches a quarter of screenHeight, 250 px by
                // default.
                if(scrollY * -1 >= (screenHeight / 4))
                {
                    fullImage.setPivotX(screenWidth / 2);
                    fullImage.setPivotY(screenHeight / 2);

                    float scaleMax = 0.1f;

                    // With tempHeight 400, a pull of 450 gives (450 - 250) / 2000 = 0.1, so the
                    // image reaches the cap of 1.1x scale.
                    float scale = (float) ((scrollY * -1 - (screenHeight / 4))) / (tempHeight * 5);

                    float normalizedScale = scale > scaleMax ? scaleMax : scale;

                    fullImage.setScaleX(1.0f + normalizedScale);
                    fullImage.setScaleY(1.0f + normalizedScale);
                }

                // screenHeight / 4 is integer division but the quotient is float; the alpha
                // reaches 0 at a pull of a quarter height and is clamped there.
                float testAlpha = 1.0f + ((float) scrollY / (screenHeight / 4));

                float normalizedAlpha = testAlpha < 0.0f ? 0.0f : testAlpha;

                setAlphas(normalizedAlpha);
            }
            else
            {
                // At or below the top, both images return to the resting offset and full opacity,
                // with no scaling change.
                fullImage.setTranslationY((screenHeight * -1 / 4));
                blurredImage.setTranslationY((screenHeight * -1 / 4));

                setAlphas(1.0f);
            }
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Example: screenHeight 1000 and density 2 give 600 px of extra top over-scroll; away from the
     * top, over-scroll is turned off.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        int tempHeight = (int) (200 * getResources().getDisplayMetrics().density);

        if(scrollY <= 0)
        {
            // Only extends the existing limit; the stretch starts at tempHeight, so the sum lets
            // the header grow to about screenHeight.
            maxOverScrollY = maxOverScrollY + (screenHeight - tempHeight);
        }
        else
        {
            maxOverScrollY = 0;
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

    }

    public void setBlurredContainer(RelativeLayout blurredContainer)
    {
        this.blurredContainer = blurredContainer;
    }

    public void setBlurredImage(ImageView blurredImage)
    {
        this.blurredImage = blurredImage;
    }

    public void setFullImage(ImageView fullImage)
    {
        this.fullImage = fullImage;
    }

    public void setScreenHeight(int screenHeight)
    {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth)
    {
        this.screenWidth = screenWidth;
    }
}

/*
 * A RelativeLayout that calls an UnregisterListener when detached from its window, so the owner
 * can undo registrations tied to the view. The listener is supplied from outside and fires at most
 * once before being cleared.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bn.nook.audio.UnregisterListener;

/**
 * Gives the class an onDetachedFromWindow() call
 */
public class UnregisterRelativeLayout extends RelativeLayout
{
    public UnregisterListener unregisterListener;

    public UnregisterRelativeLayout(Context context)
    {
        super(context);
    }

    public UnregisterRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UnregisterRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public UnregisterListener getUnregisterListener()
    {
        return unregisterListener;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Framework detach handling happens first, then the listener is told.
        super.onDetachedFromWindow();

        if (unregisterListener != null)
        {
            unregisterListener.shouldUnregister();
            // Dropping the reference stops repeat calls on later detaches; call the setter again
            // after re-attaching.
            unregisterListener = null;
        }
    }

    /**
     * Overwrites any previous listener, which is then never notified.
     */
    public void setUnregisterListener(UnregisterListener unregisterListener)
    {
        this.unregisterListener = unregisterListener;
    }
}

/*
 * A LinearLayout that tells an UnregisterListener when it leaves the window, so the owner can
 * release registrations tied to the view. The listener is set from outside, fires at most once,
 * and is then cleared.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bn.nook.audio.UnregisterListener;

/**
 * Gives the class an onDetachedFromWindow() call
 */
public class UnregisterLinearLayout extends LinearLayout
{
    public UnregisterListener unregisterListener;

    public UnregisterLinearLayout(Context context)
    {
        super(context);
    }

    public UnregisterLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public UnregisterLinearLayout(Context context, AttributeSet attrs, int defStyle)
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
        // The framework detach runs first, before the listener is notified.
        super.onDetachedFromWindow();

        if (unregisterListener != null)
        {
            unregisterListener.shouldUnregister();
            // Cleared so a later detach does not call it again; a re-attached view needs the
            // listener set anew.
            unregisterListener = null;
        }
    }

    /**
     * Replaces any earlier listener without notifying it.
     */
    public void setUnregisterListener(UnregisterListener unregisterListener)
    {
        this.unregisterListener = unregisterListener;
    }
}

/*
 * Turns vertical flings into expand or collapse calls on the fragment's activity. Flings that are
 * short, slow or mostly sideways return false, so the detector treats them as unhandled.
 */
package com.bn.nook.audio;

import android.view.GestureDetector;
import android.view.MotionEvent;

class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 150;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    final PlayerFragment fragment;

    MyGestureListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Both the Y travel in pixels and the vertical speed must pass their limits; e.g. Y going
        // from 600 to 400 at speed 300 counts as an upward fling and expands the player.
        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
            fragment.parent.expandPlayer();
        else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
            fragment.parent.collapsePlayer();
        else
            return false;

        return true;
    }
}

/*
 * Holds the paint, colors and progress for a swipe-to-refresh indicator drawn onto a host view's
 * canvas. setProgress stores a fraction, clears startTime and asks the view to redraw on its next
 * animation frame. drawCircle then draws one filled circle whose radius grows with that fraction.
 * drawScaledCircle scales a circle about a point through a shared Bezier interpolator.
 */
package es.evdania.swiperefreshlayoutoverlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public final class SwipeProgressBar {
    public int colorFour;
    public int colorOne;
    public int colorThree;
    public int colorTwo;
    private final Paint paint;
    boolean running;
    long runDuration;
    final RectF rect = new RectF();
    /**
     * Progress as a fraction, not pixels.
     */
    float        progress;
    long         startTime;
    Rect bounds;

    int colorIndex;
    View         view;

    static final Interpolator interpolator = BakedBezierInterpolator.getInstance();

    public SwipeProgressBar(View parent) {
        paint = new Paint();
        bounds = new Rect();
        view = parent;
        // The four colors are black at falling alpha: 0xB3 is about 70% opaque, 0x80 about 50%,
        // 0x4D about 30% and 0x1A about 10%.
        colorOne = 0xB3000000;
        colorTwo = 0x80000000;
        colorThree = 0x4D000000;
        colorFour = 0x1A000000;
    }

    final void setProgress(float progress) {
        this.progress = progress;
        startTime = 0;
        ViewCompat.postInvalidateOnAnimation(view);
    }

    final void drawScaledCircle(Canvas canvas,
            float centerX,
            float centerY,
            int color,
            float scale)
    {
        float interpolatedProgress = interpolator.getInterpolation(scale);
        paint.setColor(color);
        // Saving and restoring the canvas keeps the translate and scale from leaking into later
        // drawing on the same canvas.
        canvas.save();
        // Scale the circle around the given point
        canvas.translate(centerX, centerY);
        canvas.scale(interpolatedProgress, interpolatedProgress);
        canvas.drawCircle(0, 0, centerX, paint);
        canvas.restore();
    }

    final void drawCircle(Canvas canvas, int width, int height) {
        // Don't run an animation, just draw one circle
        paint.setColor(colorOne);
        // Radius is a share of the width: width 400 with progress 0.25 gives 100, centered on the
        // point (width, height).
        float radius = width * progress;
        canvas.drawCircle(width, height, radius, paint);
    }

}

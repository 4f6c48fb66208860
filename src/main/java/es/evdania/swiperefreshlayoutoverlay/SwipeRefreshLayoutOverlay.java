/*
 * Touch handling decides when a downward drag belongs to this layout rather than to its first
 * child: onInterceptTouchEvent claims the gesture once the child cannot scroll up and the finger
 * has passed the touch slop, and onTouchEvent then turns the pulled distance into the bar's
 * progress. setRefreshing is the single switch into and out of the refreshing mode; it resets
 * progress and stamps the start time that dispatchDraw measures the color cycle from. The bar is
 * drawn after the children and clipped to a strip barHeight tall, so it lies over the list.
 */
package es.evdania.swiperefreshlayoutoverlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * Pull to refresh around a list that scrolls under an overlaid action bar: pulling down while the
 * list is at its top grows a progress bar drawn topMargin below the top, and a pull past the
 * trigger distance calls onRefresh. The bar keeps cycling through the color scheme until
 * setRefreshing(false).
 */
public class SwipeRefreshLayoutOverlay extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Both sizes are turned into pixels with the screen density in the constructor: at density 2
     * the bar is 8 px tall and the trigger is 240 px.
     */
    private static final float BAR_HEIGHT_DP = 4;
    private static final float TRIGGER_DISTANCE_DP = 120;
    // One full cycle through the four colors.
    private static final long CYCLE_DURATION_MS = 2000;

    /**
     * Holds the four colors, the pull progress and the timing fields that dispatchDraw reads and
     * writes.
     */
    private final SwipeProgressBar progressBar;
    private final int touchSlop;
    private final int barHeight;
    private final float triggerDistance;
    private int topMargin;
    private OnRefreshListener listener;
    private boolean refreshing;
    /**
     * True once the current gesture has been claimed from the child; cleared on every down, up and
     * cancel.
     */
    private boolean pulling;
    /**
     * Y of the last ACTION_DOWN, the origin that the pull distance is measured from.
     */
    private float downY;

    public SwipeRefreshLayoutOverlay(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new SwipeProgressBar(this);
        float density = getResources().getDisplayMetrics().density;
        barHeight = (int) (BAR_HEIGHT_DP * density);
        triggerDistance = TRIGGER_DISTANCE_DP * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The bar is drawn this many pixels below the top, under the action bar.
     */
    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
        invalidate();
    }

    /**
     * Takes four color resource ids.
     */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        Resources res = getResources();
        progressBar.colorOne = res.getColor(colorRes1);
        progressBar.colorTwo = res.getColor(colorRes2);
        progressBar.colorThree = res.getColor(colorRes3);
        progressBar.colorFour = res.getColor(colorRes4);
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        // The guard keeps repeated calls with the same value from restarting the color cycle.
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            progressBar.setProgress(0);
            progressBar.running = refreshing;
            progressBar.startTime = AnimationUtils.currentAnimationTimeMillis();
            progressBar.runDuration = CYCLE_DURATION_MS;
            // Schedules the first frame; dispatchDraw then keeps posting frames for as long as
            // refreshing is true.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private boolean canChildScrollUp() {
        View child = getChildAt(0);
        // A direction of -1 asks whether the child can still scroll toward its top; if it can, a
        // downward drag is the list's own scroll.
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, every touch goes straight to the child, so no new pull can start until
        // setRefreshing(false).
        if (refreshing || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a touch slop of 16 px and a finger down at y=100, the gesture is
                // claimed on the first move below y=116, and only if the list is already at its
                // top.
                if (!pulling && !canChildScrollUp() && ev.getY() - downY > touchSlop) {
                    pulling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child, which receives
        // ACTION_CANCEL, and later events come to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Accepting the down only when the child is at its top lets later moves of the
                // gesture arrive here; otherwise this view gets none of them.
                return !canChildScrollUp();
            case MotionEvent.ACTION_MOVE:
                float pulled = ev.getY() - downY;
                // Once past the trigger, refreshing becomes true, so the remaining events of the
                // gesture return early at the top of this method.
                if (pulled > triggerDistance) {
                    pulling = false;
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    // Example: at density 2 the trigger is 240 px, so a 60 px pull sets progress
                    // 0.25; an upward drag is held at 0.
                    progressBar.setProgress(Math.max(0, pulled) / triggerDistance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // Letting go short of the trigger hides the bar, since dispatchDraw skips drawing
                // at progress 0.
                progressBar.setProgress(0);
                return true;
        }
        return true;
    }

    /**
     * While pulling, one circle grows with the pull; while refreshing, each color in turn grows
     * over the one before it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing && progressBar.progress <= 0) {
            return;
        }
        int width = getWidth();
        int cx = width / 2;
        // The circle is centered in the strip that starts topMargin below the top.
        int cy = topMargin + barHeight / 2;
        int saveCount = canvas.save();
        canvas.clipRect(0, topMargin, width, topMargin + barHeight);
        if (refreshing) {
            int[] colors = {progressBar.colorOne, progressBar.colorTwo, progressBar.colorThree, progressBar.colorFour};
            // Example: with a 2000 ms run and four colors, 1300 ms after the start gives cycle
            // 2.6, so the third color grows at scale 0.6 over a background of the second.
            long elapsed = (AnimationUtils.currentAnimationTimeMillis() - progressBar.startTime) % progressBar.runDuration;
            float cycle = elapsed * colors.length / (float) progressBar.runDuration;
            progressBar.colorIndex = (int) cycle;
            // Adding length - 1 before the modulo keeps the previous index non-negative, so while
            // index 0 grows the fourth color is the background.
            canvas.drawColor(colors[(progressBar.colorIndex + colors.length - 1) % colors.length]);
            progressBar.drawScaledCircle(canvas, cx, cy, colors[progressBar.colorIndex], cycle - progressBar.colorIndex);
            // Asking for another frame on each draw keeps the animation running until refreshing
            // ends.
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            progressBar.drawCircle(canvas, cx, cy);
        }
        // Restores the canvas to the state saved before clipping to the strip.
        canvas.restoreToCount(saveCount);
    }
}

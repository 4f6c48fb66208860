package es.evdania.swiperefreshlayoutoverlay;

import android.view.animation.Interpolator;

/**
 * The ease-in-out curve SwipeProgressBar scales its circles by: slow at both ends, fastest in the
 * middle.
 */
public final class BakedBezierInterpolator implements Interpolator {
    private static final BakedBezierInterpolator INSTANCE = new BakedBezierInterpolator();

    public static BakedBezierInterpolator getInstance() {
        return INSTANCE;
    }

    private BakedBezierInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0) + 0.5f;
    }
}

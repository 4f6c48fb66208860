package rx;

import java.util.concurrent.TimeUnit;

import rx.functions.Action0;
import rx.subscriptions.MultipleAssignmentSubscription;

public abstract class Scheduler$Worker
implements Subscription {
    public static long a() {
        return System.currentTimeMillis();
    }

    public abstract Subscription a(Action0 action);

    public abstract Subscription a(Action0 action, long delayTime, TimeUnit unit);

    /**
     * Runs action0 every 67 units of timeUnit, first after one period. Start and period are kept
     * in nanoseconds, so 67 ms becomes 67,000,000 ns.
     */
    public final Subscription a(Action0 action0, TimeUnit timeUnit) {
        long period = timeUnit.toNanos(67);
        long now = System.currentTimeMillis();
        // The first tick is now plus one period, matching the initial delay passed below.
        long firstTick = TimeUnit.MILLISECONDS.toNanos(now) + timeUnit.toNanos(67);
        MultipleAssignmentSubscription multipleAssignmentSubscription = new MultipleAssignmentSubscription();
        Scheduler$Worker$1 periodicAction = new Scheduler$Worker$1(this, multipleAssignmentSubscription, action0, firstTick, period);
        multipleAssignmentSubscription.a(a(periodicAction, 67, timeUnit));
        return multipleAssignmentSubscription;
    }
}

package rx;

import java.util.concurrent.TimeUnit;

import rx.functions.Action0;
import rx.subscriptions.MultipleAssignmentSubscription;

class Scheduler$Worker$1
implements Action0 {
    final /* synthetic */ Action0 c;
    long a;
    final /* synthetic */ MultipleAssignmentSubscription b;
    final /* synthetic */ long e;
    final /* synthetic */ long d;
    final /* synthetic */ Scheduler$Worker f;

    Scheduler$Worker$1(Scheduler$Worker scheduler$Worker, MultipleAssignmentSubscription multipleAssignmentSubscription, Action0 action0, long startTime, long period) {
        this.f = scheduler$Worker;
        this.b = multipleAssignmentSubscription;
        this.c = action0;
        this.d = startTime;
        this.e = period;
        this.a = 0;
    }

    @Override
    public final void a() {
        if (this.b.b.a) {
            return;
        }
        this.c.a();
        ++this.a;
        // Ticks are counted from the fixed start, not from the last run, so lateness does not
        // accumulate, e.g. with a 67 ms period the second tick is start + 134,000,000 ns.
        long nextTick = this.d + this.a * this.e;
        // A late tick gives a zero or negative delay.
        long delay = nextTick - TimeUnit.MILLISECONDS.toNanos(Scheduler$Worker.a());
        Subscription subscription = this.f.a(this, delay, TimeUnit.NANOSECONDS);
        // The newest scheduled run is handed to b, so b always holds the pending one.
        this.b.a(subscription);
    }
}

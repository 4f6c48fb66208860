package rx;

import java.util.LinkedList;

import rx.internal.util.SubscriptionList;

public abstract class Subscriber<T>
implements Observer<T>,
Subscription {
    private final Subscriber<?> a;
    private Producer b;
    /**
     * Long.MIN_VALUE marks that no request has been recorded yet.
     */
    private long d = Long.MIN_VALUE;
    public final SubscriptionList c;

    public Subscriber() {
        this.a = null;
        this.c = new SubscriptionList();
    }

    public Subscriber(Subscriber<?> subscriber) {
        this.a = subscriber;
        // A child shares its parent's subscription list, so unsubscribing either one affects both.
        this.c = subscriber.c;
    }

    /**
     * Forwards n to the producer if one is set, otherwise stores it for a(Producer). The producer
     * is called outside the lock.
     */
    public final void a(long n) {
        Producer producer = null;
        synchronized (this) {
            if (this.b != null) {
                producer = this.b;
            } else {
                this.d = n;
            }
        }
        if (producer == null) return;
        producer.a(n);
    }

    public void a(Producer producer) {
        long requested;
        boolean passToParent = false;
        synchronized (this) {
            requested = this.d;
            this.b = producer;
            // With no recorded request and a parent present, the producer goes to the parent to
            // decide the amount.
            if (this.a != null && requested == Long.MIN_VALUE) {
                passToParent = true;
            }
        }
        if (passToParent) {
            this.a.a(this.b);
            return;
        }
        // No request recorded anywhere means unbounded demand, so Long.MAX_VALUE is requested.
        if (requested == Long.MIN_VALUE) {
            this.b.a(Long.MAX_VALUE);
            return;
        }
        this.b.a(requested);
    }

    public final void a(Subscription subscription) {
        SubscriptionList subscriptionList = this.c;
        boolean added = false;
        synchronized (subscriptionList) {
            // Nothing is added once the list's b flag is set. The backing list is created lazily
            // on the first add.
            if (!subscriptionList.b) {
                if (subscriptionList.a == null) {
                    subscriptionList.a = new LinkedList();
                }
                subscriptionList.a.add(subscription);
                added = true;
            }
        }
        // a subscription that could not be added is released right away
        if (added || subscription == null) return;
        subscription.c_();
    }

    @Override
    public final boolean b() {
        return this.c.b();
    }

    /**
     * Empty hook for subclasses. Observable$2 calls it before subscribing the wrapper to the
     * source.
     */
    public void c() {
    }

    @Override
    public final void c_() {
        this.c.c_();
    }
}

package rx;

import rx.exceptions.OnErrorNotImplementedException;
import rx.plugins.RxJavaObservableExecutionHook;

class Observable$2
implements Observable$OnSubscribe {
    final /* synthetic */ Observable b;
    final /* synthetic */ Observable$Operator a;


    Observable$2(Observable observable, Observable$Operator observable$Operator) {
        this.b = observable;
        this.a = observable$Operator;
    }

    @Override
    public void call(Object object) {
        Subscriber subscriber = (Subscriber) object;
        try {
            RxJavaObservableExecutionHook rxJavaObservableExecutionHook = Observable.b;
            // The operator wraps the incoming subscriber. The wrapper's c() hook runs before the
            // source's a is called with it.
            Subscriber subscriber2 = (Subscriber)RxJavaObservableExecutionHook.a(this.a).call(subscriber);
            subscriber2.c();
            this.b.a.call(subscriber2);
            return;
        }
        catch (Throwable throwable) {
            // OnErrorNotImplementedException is rethrown to the caller. Any other failure goes to
            // the original subscriber, not the wrapper.
            if (throwable instanceof OnErrorNotImplementedException) {
                throw (OnErrorNotImplementedException)throwable;
            }
            subscriber.onError(throwable);
            return;
        }
    }
}

package com.bn.nook.marketing.inbox;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.urbanairship.richpush.RichPushMessage;

/**
 * An inbox of rich-push messages. The activity it is attached to is its Listener, told when a
 * message is to be opened.
 */
public abstract class AbstractInboxFragment extends Fragment {

    public interface Listener {
        void onMessageOpen(RichPushMessage message);
    }

    private Listener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    protected void openMessage(RichPushMessage message) {
        if (listener != null) {
            listener.onMessageOpen(message);
        }
    }
}

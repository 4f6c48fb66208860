/*
 * Dialog that shows an error title and message with an OK button that dismisses it. newInstance
 * stores both strings in the arguments. onCreate reads them back, onCreateView fills the message,
 * and onStart sets the title.
 */
package com.bn.nook.audio;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

public class ErrorDialog extends DialogFragment
{
    private static final String TAG = "ErrorDialog";

    String mTitle;
    String mMessage;

    @InjectView(R.id.reason) TextView message;

    /**
     * Use this factory rather than the constructor, because the arguments bundle is what carries
     * the strings when the fragment is recreated.
     */
    public static ErrorDialog newInstance( String title, String message )
    {
        final ErrorDialog frag = new ErrorDialog();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @OnClick(R.id.ok) public void buttonPushed( Button theButton ) {
        // Allowing state loss lets OK close the dialog even after the host has saved its state,
        // instead of throwing.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.error_dialog, container);
        ButterKnife.inject(this, view);
        message.setText(mMessage);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The title goes on the dialog window itself, not into the inflated layout.
        getDialog().setTitle(mTitle);
    }

}

/*
 * Dialog titled "Purchase Failed" whose single button, bound by ButterKnife to reviewButton, opens
 * AddCardDialog and then dismisses this dialog.
 */
package com.bn.nook.audio;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class PurchaseFailedDialog extends DialogFragment
{
    @InjectView(R.id.purchase_failed_Dialog_cancelButton)
    Button reviewButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_purchase_failed_dialog, container);
        // Must run before the listener is set below, because reviewButton stays null until
        // injection fills it.
        ButterKnife.inject(this, view);

        getDialog().setTitle("Purchase Failed");

        reviewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //open the add card dialog
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogFragment dlg = AddCardDialog.newInstance();
                            dlg.show(getActivity().getSupportFragmentManager(), AddCardDialog.class.getSimpleName());
                            // Allowing state loss lets the dismissal go through even after the
                            // activity has saved its state.
                            dismissAllowingStateLoss();
                        }
                    });
                }


            }
        });

        return view;
    }
}

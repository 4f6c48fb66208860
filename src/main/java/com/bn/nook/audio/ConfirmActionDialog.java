/*
 * Shows a confirmation as a support DialogFragment and reports the answer to a
 * ConfirmationListener. newInstance stores title, question and confirm label as arguments, and
 * onCreate reads them back. onCreateView injects and fills the views, and onStart sets the title.
 * Either button records the choice and dismisses. The listener hears the answer only on detach, so
 * closing without the confirm button reports a denial.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ConfirmActionDialog extends DialogFragment {

	private static final String TAG = "ConfirmActionDialog";

	TextView summary;

	Button confirm;

	Button cancel;

	private String summaryText;
	private String confirmButtonText;
	private String dialogTitle;
	private Boolean confirmed = false;
	private Boolean hideCancel = false;
	public ConfirmationListener confirmationListener;

	/**
	 * Only the three strings go into the arguments; the listener is kept in a plain field.
	 */
	public static ConfirmActionDialog newInstance(String title, String question, String confirmAction, ConfirmationListener listener) {
		ConfirmActionDialog f = new ConfirmActionDialog();

		// Supply values as an argument.
		Bundle args = new Bundle();
		args.putString("summary", question);
		args.putString("confirm", confirmAction);
		args.putString("title", title);
		f.setConfirmationListener(listener);
		f.setArguments(args);
		return f;
	}

	public void buttonPushed(Button button) {
		if (button.getId() == R.id.confirm) {
			confirmed = true;
			// dismissAllowingStateLoss lets the dismiss proceed even after the host has saved its
			// state.
			dismissAllowingStateLoss();
		} else if (button.getId() == R.id.cancel) {
			confirmed = false;
			dismissAllowingStateLoss();
		}
	}

	/**
	 * This may be called before the views exist. In that case it sets a flag, and onCreateView
	 * applies it by calling back in.
	 */
	public void hideCancel() {
		if (cancel != null) {
			cancel.setVisibility(View.GONE);
		} else {
			hideCancel = true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		summaryText = getArguments().getString("summary");
		confirmButtonText = getArguments().getString("confirm");
		dialogTitle = getArguments().getString("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_confirm_action, container);
		ButterKnife.inject(this, v);
		summary.setText(summaryText);
		confirm.setText(confirmButtonText);
		if (hideCancel) {
			hideCancel();
		}
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (confirmationListener != null) {
			if (confirmed) {
				confirmationListener.onConfirm();
			} else {
				confirmationListener.onDeny();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when the fragment is shown as an embedded view, so the title is only
		// set in the dialog case.
		if (getDialog() != null) {
			getDialog().setTitle(dialogTitle);
		}
	}

	public void setConfirmationListener(ConfirmationListener confirmationListener) {
		this.confirmationListener = confirmationListener;
	}
}

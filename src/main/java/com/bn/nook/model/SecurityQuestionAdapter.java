/*
 * Spinner adapter over a fixed SecurityQuestion array, whose count, items and ids all come
 * straight from that array. Both the closed view and each drop-down row show the question text in
 * a freshly inflated row layout.
 */
package com.bn.nook.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.audio.R;

public class SecurityQuestionAdapter extends ArrayAdapter<SecurityQuestion> {
	private Context context;
	/**
	 * The overrides below read this array rather than the parent's list, so the count and items
	 * follow it.
	 */
	private SecurityQuestion[] values;
	
	public SecurityQuestionAdapter(Context context, int id, int dropDownViewId, SecurityQuestion[] values) {
		super(context, id, dropDownViewId, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public int getCount() {
	   return values.length;
	}

	@Override
	public SecurityQuestion getItem(int position){
	   return values[position];
	}

	@Override
	public long getItemId(int position){
	   // Unboxes the Integer id, so a question whose id is null throws a NullPointerException
	   // here.
	   return values[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);   
		// Inflates a new row on every call, ignores convertView, and passes no parent to inflate.
		LinearLayout securityQuestionLayout = (LinearLayout)li.inflate(R.layout.security_question_spinner_item,null);
		TextView securityQuestionText = (TextView)securityQuestionLayout.findViewById(R.id.security_question_text);
		securityQuestionText.setText(values[position].question);
		return securityQuestionLayout;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);   
		LinearLayout securityQuestionLayout = (LinearLayout)li.inflate(R.layout.security_question_spinner_item,null);
		TextView securityQuestionText = (TextView)securityQuestionLayout.findViewById(R.id.security_question_text);
		securityQuestionText.setText(values[position].question);
		return securityQuestionLayout;
	}
}

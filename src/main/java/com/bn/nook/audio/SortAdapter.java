/*
 * Spinner adapter over a fixed array of sort option labels, where both the closed spinner view and
 * each dropdown row inflate the same genre layout. The closed view gets a dropdown background and
 * a visible down arrow; dropdown rows get a white background with the arrow removed.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SortAdapter extends ArrayAdapter<String> {

    private String[] options;
    private Context context;

    public SortAdapter(Context context, String[] options) {
        // Passing 0 for both resource ids has no effect on what is shown, because getView and
        // getDropDownView build their own views.
        super(context, 0, 0, options);
        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public String getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh view is inflated on every call and convertView is ignored, so nothing from a
        // reused row carries over.
        RelativeLayout view = (RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.genreview, null);
        view.setBackgroundResource(R.drawable.t3dropdown);

        TextView genre = (TextView) view.findViewById(R.id.genre_title);
        ImageView downArrow = (ImageView) view.findViewById(R.id.down_arrow);

        downArrow.setVisibility(View.VISIBLE);

        genre.setText(options[position]);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view = (RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.genreview, null);
        view.setBackgroundColor(Color.WHITE);

        TextView genre = (TextView) view.findViewById(R.id.genre_title);
        ImageView downArrow = (ImageView) view.findViewById(R.id.down_arrow);

        downArrow.setVisibility(View.GONE);

        genre.setText(options[position]);

        return view;
    }
}

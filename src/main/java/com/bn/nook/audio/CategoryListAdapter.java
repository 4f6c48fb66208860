/*
 * List adapter for the category screen. Categories are held in a LinkedHashMap keyed by id, so
 * rows keep first-insertion order and a repeated id replaces the stored category in place. getView
 * binds each row through CategoryListViewHolder, attaches the shared click listener and tags the
 * name view with the category's id, name and type for the click handler to read.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bn.nook.model.Category;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CategoryListAdapter extends BaseAdapter {
	private static final String TAG = "CategoryAdapter";
	private Context mContext;
	private View.OnClickListener mClickListener;
	private Map<String, Category> mData;
	private LayoutInflater mInflater;
	
	public CategoryListAdapter(Context context, View.OnClickListener listener) {
		mContext = context;
		mClickListener = listener;
		mData = new LinkedHashMap<String, Category>();
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Nothing changes on screen until the caller invokes notifyDataSetChanged.
	 */
	public void addCategory(Category cat) {
		mData.put(cat.id, cat);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Category getItem(int position) {
		// Walks the keys from the start and stops after the key at position: for position 2 the
		// loop reads three keys. Cost grows with position, and getView calls this four times per
		// row.
		Iterator<String> keys = mData.keySet().iterator();
		String returnKey = null;
		for (int counter = 0; keys.hasNext() && counter <= position; counter++) {
			returnKey = keys.next();
		}
		return mData.get(returnKey);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a new view gets a holder; a recycled view already carries one as its tag, so text,
		// listener and tags must be set again on every call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_list_item, null);
            CategoryListViewHolder holder = new CategoryListViewHolder(convertView);
            convertView.setTag(holder);
		}
		CategoryListViewHolder holder = (CategoryListViewHolder) convertView.getTag();
		holder.categoryName.setText(getItem(position).name);
		holder.categoryName.setOnClickListener(mClickListener);
		// Keys R.id.TAG_CATEGORY_ID, R.id.catName and R.id.catType_tag are read back in
		// CategoryListActivity.onClick.
		holder.categoryName.setTag(R.id.action_tag, "categoryDetails");
		holder.categoryName.setTag(R.id.TAG_CATEGORY_ID, getItem(position).id);
		holder.categoryName.setTag(R.id.catName, getItem(position).name);
		holder.categoryName.setTag(R.id.catType_tag, getItem(position).type);
		
		return convertView;
	}

}

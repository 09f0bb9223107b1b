/*
 * Adapter that shows each UserLocation in a list as a one-line row holding its name.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists saved locations by name, one row each, in the given order.
 */
public class SimpleLocationsAdapter extends ArrayAdapter<UserLocation> {

	public SimpleLocationsAdapter(Context context, List<UserLocation> locations) {
		super(context, android.R.layout.simple_list_item_1, locations);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent inflates or reuses a simple_list_item_1 row, whose root is a TextView, so the
		// cast holds; the location's name then replaces the text the parent set.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).name);
		return row;
	}
}

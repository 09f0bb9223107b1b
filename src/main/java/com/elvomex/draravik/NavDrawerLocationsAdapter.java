/*
 * Backs a list of saved locations with one fixed link row at the top: position 0 is the
 * add-location entry, and each later position p shows locations.get(p - 1). The count, item, id
 * and view type methods all apply this same one-row shift, and the two view types keep recycled
 * link and location rows apart.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NavDrawerLocationsAdapter extends BaseAdapter {

	public static final long ID_ADD_LOCATION = -1;
	private static final int TYPE_LINK = 0;
	private static final int TYPE_LOCATION = 1;
	private static final int NUM_LINKS = 1;
	private static final int ADD_LOCATION_POS = 0;

	List<UserLocation> locations;
	Context context;

	public NavDrawerLocationsAdapter(Context context,
			List<UserLocation> locations) {
		super();
		this.locations = locations;
		this.context = context;
	}

	@Override
	public int getCount() {
		// An empty list still gives a count of 1, the link row alone.
		return this.locations.size() + NUM_LINKS;
	}

	@Override
	public Object getItem(int position) {
		return position > 0 ? locations.get(position - 1): null;
	}

	@Override
	public long getItemId(int position) {
		// The link row reports ID_ADD_LOCATION (-1) so click handlers can tell it apart from a
		// location; other rows report that location's id, e.g. position 2 gives
		// locations.get(1).id.
		return position > 0 ? locations.get(position - 1).id : ID_ADD_LOCATION;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_LINK : TYPE_LOCATION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == TYPE_LINK ? getLinkView(position,
				convertView) : getLocationView(position, convertView);
	}

	private View getLinkView(int position, View convertView) {
		View v = convertView;
		// A recycled view is reused as it is; only its title is reset below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.nav_drawer_item, null);
		}
		TextView titleView = (TextView) v
				.findViewById(R.id.nav_drawer_item_title);
		if (position == 0) {
			titleView.setText(R.string.add_location);
		} else {
			titleView.setText(R.string.ok);
		}

		return v;
	}

	/**
	 * Reached only for positions 1 and up, so position - 1 is a valid index into locations.
	 */
	private View getLocationView(int position, View convertView) {
		View v = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.nav_drawer_item, null);
		}
		TextView titleView = (TextView) v
				.findViewById(R.id.nav_drawer_item_title);
		// the location object being displayed
		UserLocation location = this.locations.get(position - 1);
		titleView.setText(location.name);
		return v;
	}

}

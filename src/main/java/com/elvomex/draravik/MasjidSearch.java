/*
 * Runs the search off the UI thread with the query extra, then lists each mosque as its name over
 * its address; on a failure or no match it shows a toast and closes.
 */
package com.elvomex.draravik;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.draravik.apiv2.DraraVikApiV2;
import com.draravik.apiv2.Masjid;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mosques whose name matches the extra "query" that MyMosque passes. The mosque picked
 * becomes the user's mosque, and the activity returns result code 1.
 */
public class MasjidSearch extends ListActivity {

	public static final String EXTRA_QUERY = "query";
	public static final int RESULT_MASJID_SET = 1;

	List<Masjid> masjids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.find_your_mosque);

		// The search blocks on the network, so it runs in doInBackground, and onPostExecute hands
		// the list back on the UI thread.
		new AsyncTask<String, Void, List<Masjid>>() {
			@Override
			protected List<Masjid> doInBackground(String... params) {
				return new DraraVikApiV2(MasjidSearch.this).searchMasjids(params[0]);
			}

			@Override
			protected void onPostExecute(List<Masjid> result) {
				showMasjids(result);
			}
		}.execute(getIntent().getStringExtra(EXTRA_QUERY));
	}

	private void showMasjids(List<Masjid> result) {
		// A null list means the request or its parsing failed, and an empty one means nothing
		// matched; both close the activity without setting a result.
		if (result == null || result.isEmpty()) {
			Toast.makeText(this, result == null ? R.string.not_connected : R.string.no_mosques_found,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		masjids = result;
		List<String> rows = new ArrayList<String>(masjids.size());
		for (Masjid masjid : masjids) {
			rows.add(masjid.name + "\n" + masjid.address);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows were built in the list's order, so the clicked position picks the same mosque from
		// masjids.
		PrefHelper.setIqamahMasjidId(this, masjids.get(position).id);
		setResult(RESULT_MASJID_SET);
		finish();
	}
}

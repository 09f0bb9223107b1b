/*
 * Edits or deletes one saved location whose row id arrives as a long intent extra under
 * KEY_LOCATION_ID. onCreate sets up the toolbar, finds the views, fills them from DBLocations and
 * then attaches the button handlers, and the handlers that touch the database reuse locationId.
 * Saving runs checkFields first, which parses the coordinate text into the latitude and longitude
 * fields, and then saveFields, which reads those fields back, so the two must keep that order.
 * Cancel just closes the screen, while delete asks for confirmation first.
 */
package com.elvomex.draravik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class EditLocations extends AppCompatActivity {

	private static final String TAG = "EditLocations";

	public static final String KEY_LOCATION_ID = "favoriteId";

	/**
	 * -1 means no id was supplied, and the intent extra defaults to the same value so that a
	 * missing extra is detected.
	 */
	private long locationId = -1;

	private Button saveButton;
	private Button cancelButton;
	private Button deleteButton;
	private double latitude;
	private double longitude;

	private EditText locationNameEdit;
	private EditText latitudeEdit;
	private EditText longitudeEdit;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_locations);

		setupActionBar();

		locationId = getIntent().getLongExtra(KEY_LOCATION_ID, -1);
		if (locationId == -1) {
			finish();
		}

		hookElements();
		populateElements();

		setButtonListeners();
	}

	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.edit_locations_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves like the back key, and every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}


	protected void hookElements() {
		locationNameEdit = (EditText) findViewById(R.id.edit_locations_locationNameEdit);
		latitudeEdit = (EditText) findViewById(R.id.edit_locations_latitudeEdit);
		longitudeEdit = (EditText) findViewById(R.id.edit_locations_longitudeEdit);

		saveButton = (Button) findViewById(R.id.edit_locations_saveButton);
		cancelButton = (Button) findViewById(R.id.edit_locations_cancelButton);
		deleteButton = (Button) findViewById(R.id.edit_locations_deleteButton);
	}

	protected void populateElements() {
		// A null result means there is no stored row for this id, so the screen closes instead of
		// showing empty fields.
		UserLocation loc = DBLocations.getLocation(this, locationId);

		if (loc == null) {
			Log.e(TAG, "Location returned is null!");
			finish();
		} else {
			locationNameEdit.setText(loc.name);
			latitudeEdit.setText(loc.lat + "");
			longitudeEdit.setText(loc.lon + "");
		}
	}

	protected void setButtonListeners() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If a field fails to parse, the screen stays open with a toast so the user can
				// correct it.
				if (checkFields()) {
					saveFields();
					finish();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(EditLocations.this)
						.setMessage(R.string.confirm_location_delete)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row is removed only after the positive button is pressed,
								// and the activity then closes since nothing is left to edit.
								DBLocations.deleteLocation(EditLocations.this, locationId);
								dialog.dismiss();
								finish();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		});
	}

	protected boolean checkFields() {
		boolean good = true;
		// No need to check location name for correctness; it can be anything.

		try {
			// Any parse failure, including empty text, marks the form invalid. Both fields are
			// always checked, so each bad one gets its own toast.
			latitude = Double.parseDouble(latitudeEdit.getText().toString());
		} catch (Exception e) {
			good = false;
			Toast.makeText(this, getString(R.string.latitude) + " - " + getString(R.string.must_be_integer), Toast.LENGTH_SHORT).show();
		}
		try {
			longitude = Double.parseDouble(longitudeEdit.getText().toString());
		} catch (Exception e) {
			good = false;
			Toast.makeText(this, getString(R.string.longitude) + " - " + getString(R.string.must_be_integer), Toast.LENGTH_SHORT).show();
		}

		return good;
	}

	protected void saveFields() {
		// Leading and trailing spaces are trimmed, and an empty name is still accepted.
		String name = locationNameEdit.getText().toString().trim();

		// Coordinates are stored as whole millionths of a degree, truncated toward zero:
		// 43.6532199 becomes 43653219 and -79.3831843 becomes -79383184.
		DBLocations.updateLocation(this, locationId, name,
				(int) (latitude * 1e6),
				(int) (longitude * 1e6));
	}
}

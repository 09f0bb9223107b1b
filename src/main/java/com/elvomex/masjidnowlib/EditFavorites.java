/*
 * Edits or deletes one saved location favorite, identified by the long extra "Favorite Id".
 * onCreate loads the row into three text fields. Save parses latitude and longitude as integers
 * and writes them back with the trimmed name, and delete asks for confirmation first. Each
 * database use opens its own FavoritesDBAdapter and closes it when done.
 */
package com.elvomex.masjidnowlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import com.elvomex.draravik.R;

public class EditFavorites extends Activity {
	private EditText favoriteNameEdit;
	private EditText latitudeEdit;
	private EditText longitudeEdit;
	private Button saveButton;
	private Button cancelButton;
	private Button deleteButton;

	private long favId;
	private int latitude;
	private int longitude;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_favorites);
		
		// -1 is the default when the intent carries no id, and it closes the screen.
		favId = this.getIntent().getLongExtra("Favorite Id", -1);
		if (favId == -1) {
			finish();
		}

		hookElements();
		populateElements();
		setButtonListeners();
	}

	protected void hookElements() {
		favoriteNameEdit = (EditText) findViewById(R.id.edit_favorites_favoriteNameEdit);
		latitudeEdit = (EditText) findViewById(R.id.edit_favorites_latitudeEdit);
		longitudeEdit = (EditText) findViewById(R.id.edit_favorites_longitudeEdit);

		saveButton = (Button) findViewById(R.id.edit_favorites_saveButton);
		cancelButton = (Button) findViewById(R.id.edit_favorites_cancelButton);
		deleteButton = (Button) findViewById(R.id.edit_favorites_deleteButton);
	}

	protected void populateElements() {
		FavoritesDBAdapter db = new FavoritesDBAdapter(this);
		db.open();

		// The cursor is read directly for the row's latitude, longitude and name, then closed
		// before the adapter.
		Cursor c = db.getLocationFavorite(favId);

		int lat = c.getInt(c.getColumnIndex("latitude"));
		int lon = c.getInt(c.getColumnIndex("longitude"));
		String name = c.getString(c.getColumnIndex("name"));

		favoriteNameEdit.setText(name);
		// Coordinates are stored as ints, so appending an empty string turns them into editable
		// text.
		latitudeEdit.setText(lat + "");
		longitudeEdit.setText(lon + "");

		c.close();
		db.close();
	}

	protected void setButtonListeners() {
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On invalid input the screen stays open; the only feedback is the toasts
				// checkFields shows.
				if (checkFields()) {
					saveFields();
					EditFavorites.this.finish();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditFavorites.this.finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EditFavorites.this);
				builder.setMessage(R.string.confirm_favorite_delete)
						.setPositiveButton(R.string.delete,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										FavoritesDBAdapter db = new FavoritesDBAdapter(
												EditFavorites.this);
										db.open();
										// The row is deleted only from the dialog's positive
										// button, and then the screen closes.
										db.deleteLocationFavorite(favId);
										db.close();
										dialog.dismiss();
										EditFavorites.this.finish();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});
	}

	/**
	 * Both fields are always parsed, so each bad one gets its own toast. The parsed values go into
	 * the latitude and longitude fields that saveFields reads. Integer.parseInt rejects empty
	 * text, decimals such as 40.5 and values outside the int range.
	 */
	protected boolean checkFields() {
		boolean good = true;
		try {
			latitude = Integer.parseInt(latitudeEdit.getText().toString());
		} catch (Exception e) {
			good = false;
			Toast.makeText(
					this,
					this.getString(R.string.latitude)
							+ " - " + this.getString(R.string.must_be_integer),
					Toast.LENGTH_SHORT).show();
		}

		try {
			longitude = Integer.parseInt(longitudeEdit.getText().toString());
		} catch (Exception e) {
			good = false;
			Toast.makeText(
					this,
					this.getString(R.string.longitude)
							+ " - " + this.getString(R.string.must_be_integer),
					Toast.LENGTH_SHORT).show();
		}
		return good;
	}

	protected void saveFields() {
		FavoritesDBAdapter db = new FavoritesDBAdapter(this);
		db.open();
		db.getLocationFavorite(favId);

		String name = favoriteNameEdit.getText().toString().trim();
		// This runs only after checkFields has succeeded, so latitude and longitude hold the
		// values just parsed.
		db.updateLocationFavorite(
				favId,
				name,
				latitude,
				longitude);

		db.close();
	}
}

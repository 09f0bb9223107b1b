/*
 * Shows one mosque's details from the launching Intent and lets the user open directions, open its
 * edit web page, and vote it up or flag it down. onCreate reads the extras first, then fills the
 * views and wires the buttons. Every handler reads the shared masjid field, and the vote handlers
 * also use api and the two flag maps, so all of these are set before any click can happen. A
 * successful vote runs on a background AsyncTask, updates the local counts and sets RESULT_CHANGE
 * for the caller; hasVoted then makes back navigation finish directly.
 */
package com.elvomex.draravik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draravik.apiv2.Masjid;
import com.draravik.apiv2.DraraVikApiV2;

import java.util.LinkedHashMap;
import java.util.Map;

public class MasjidInfo extends AppCompatActivity {
	/**
	 * USER_LAT and USER_LON are read with the package name and a dot in front, while
	 * SERIALIZED_MASJID is read exactly as written.
	 */
	public static String USER_LAT = "userLat";
	public static String USER_LON = "userLon";
	public static String SERIALIZED_MASJID = "serializedMasjid";

	DraraVikApiV2 api;
	Masjid masjid;
	double userLat;
	double userLon;
	/**
	 * Set by updateVoteInfo once any vote attempt completes, whether it succeeded or not;
	 * onBackPressed checks it.
	 */
	boolean hasVoted = false;

	/**
	 * loadFlagChoices fills both maps with the same keys in the same order. The bad-vote dialog
	 * relies on that shared LinkedHashMap order to turn a row index back into a flag key.
	 */
	Map<String, String> flagTitleMap = new LinkedHashMap<String, String>();
	Map<String, String> flagDescMap = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.masjidinfo);
		
		getBundleValues();

		// If the masjid extra is missing, a toast is shown and the activity finishes. The else
		// branch is skipped so that no view touches the null field.
		if (masjid == null) {
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			setupActionBar();
			setTitle(this.masjid.name);
			  
			TextView nameTV = (TextView) findViewById(R.id.masjidinfo_name);
			TextView phoneTV = (TextView) findViewById(R.id.masjidinfo_phone);
			TextView websiteTV = (TextView) findViewById(R.id.masjidinfo_website);
			TextView addressTV = (TextView) findViewById(R.id.masjidinfo_address);
			TextView view = (TextView) findViewById(R.id.masjidinfo_denomination);
			
			nameTV.setText(this.masjid.name);
			phoneTV.setText(this.masjid.phone);
			websiteTV.setText(this.masjid.website);
			addressTV.setText(this.masjid.address);
			
			ImageButton directionsButton = (ImageButton) findViewById(R.id.masjidinfo_directions);
			directionsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The coordinates form the map query, and the name in parentheses after them
					// serves as the label.
					Uri mapUri = Uri
							.parse("http://maps.google.com/maps?q=loc:" + masjid.latitude + "," + masjid.longitude
									+ " (" + masjid.name + ")");

					startActivity(new Intent(Intent.ACTION_VIEW, mapUri));			
				}
			});

            ImageButton editButton = (ImageButton) findViewById(R.id.masjidinfo_edit);
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The edit page is addressed by the masjid id and opened by whatever app
                    // handles ACTION_VIEW for that URI.
                    Uri webpage = Uri.parse("http://www.mosquedirectory.example/masjids/"+masjid.id+"/edit");

                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(webIntent);
                }
            });

			
			// Created before hookVoteButtons because the vote tasks it starts call voteMasjid on
			// it.
			api = new DraraVikApiV2(this);

			loadFlagChoices();

			hookVoteButtons();
		}
	}

	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.masjidinfo_toolbar);
		toolbar.setTitle(masjid.name);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up arrow is acted on. It goes through onBackPressed so the hasVoted check
		// applies, and true is returned for every item.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// After voting, finish directly so the result set by the vote is kept.
		if (this.hasVoted) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	
	protected void getBundleValues() {
		Bundle bundle = getIntent().getExtras();
		String prefix = this.getPackageName() + ".";
		// The launching Intent must carry extras, since bundle is used without a null check.
		this.masjid = (Masjid)bundle.getSerializable(SERIALIZED_MASJID);
		// getDouble yields 0.0 when the key is absent.
		this.userLat = bundle.getDouble(prefix + USER_LAT);
		this.userLon = bundle.getDouble(prefix + USER_LON);
	}
	
	/**
	 * Reads a string extra with the package prefix and turns a missing one into an empty string.
	 */
	private String getBundleString(Bundle bundle, String name) {
		String str = bundle.getString(this.getPackageName() + "." + name);
		if (str == null)
			str = "";
		return str;
	}
	
	/**
	 * Load the titles and descriptions into a map to use on flag listener.
	 */
	private void loadFlagChoices() {
		this.flagTitleMap.put(DraraVikApiV2.Flags.DUPLICATE.toString(), "Duplicate");
		this.flagTitleMap.put(DraraVikApiV2.Flags.DOES_NOT_EXIST.toString(), "Does not exist");
		this.flagTitleMap.put(DraraVikApiV2.Flags.INCORRECT_LOCATION.toString(), "Wrong Location");
		this.flagTitleMap.put(DraraVikApiV2.Flags.INCORRECT_INFORMATION.toString(), "Incorrect Information");

		this.flagDescMap.put(DraraVikApiV2.Flags.DUPLICATE.toString(), 
				"This mosque is a duplicate entry of another mosque in the DraraVik database.");
		this.flagDescMap.put(DraraVikApiV2.Flags.DOES_NOT_EXIST.toString(), 
				"This mosque does not exist, and is likely a mistake or a fake entry.");
		this.flagDescMap.put(DraraVikApiV2.Flags.INCORRECT_LOCATION.toString(),
				"This mosque exists but the location information is incorrect.");
		this.flagDescMap.put(DraraVikApiV2.Flags.INCORRECT_INFORMATION.toString(), 
				"This mosque exists at the given location but the extra information (like website, phone number, etc.) is incorrect.");
	}

	/**
	 * Marks the activity as voted and rewrites the tally as positive votes over total votes. For
	 * example, 3 positive and 1 negative give "3/4 confirmed this mosque."
	 */
	private void updateVoteInfo() {
		this.hasVoted = true;
		TextView voteInfo = (TextView) findViewById(R.id.masjidinfo_vote_info);
		voteInfo.setText(this.masjid.votePositive + "/" + (this.masjid.votePositive + this.masjid.voteNegative) + " confirmed this mosque.");
	}



	/*
	 * Called upon creating the view to add onclick listeners to the voting buttons.
	 */
	private void hookVoteButtons() {
		final TextView voteInfo = (TextView) findViewById(R.id.masjidinfo_vote_info);
		final Button voteGood = (Button) findViewById(R.id.masjidinfo_vote_good);
		final Button voteBad = (Button) findViewById(R.id.masjidinfo_vote_bad);
		// Shows the starting tally from the counts that came with the masjid.
		voteInfo.setText(this.masjid.votePositive + "/" + (this.masjid.votePositive + this.masjid.voteNegative) + " confirmed this mosque.");

		voteGood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// voteMasjid runs off the UI thread in doInBackground. onPostExecute then runs on
				// the UI thread, where the toasts, the view changes and setResult happen.
				AsyncTask<Integer, Integer, Boolean> voteTask = new AsyncTask<Integer, Integer, Boolean>() {
					protected void onPreExecute() {
					}

					@Override
					protected Boolean doInBackground(Integer... params) {
						// A positive vote sends 1 and no reason.
						boolean success = api.voteMasjid(masjid.id, 1, null);
						return success;
					}

					@Override
					protected void onPostExecute(Boolean success) {
						if (success) {
							Toast.makeText(MasjidInfo.this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();

							// Disable the button
							v.setEnabled(false);
							// Raising the local count by one makes the shown tally include this
							// vote without reloading.
							masjid.votePositive++;

							// Store the fact that we need to reload the masjid list to pick up the changes.
							setResult(MasjidMap.RESULT_CHANGE);
						} else {
							Toast.makeText(MasjidInfo.this, getString(R.string.try_again_later),
									Toast.LENGTH_SHORT).show();
						}

						// Runs in both outcomes, so hasVoted becomes true even after a failed
						// request.
						updateVoteInfo();
					}
				};
				voteTask.execute(0);


			}
		});

		voteBad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MasjidInfo.this);
				builder.setTitle(R.string.mosque_vote_bad);
				builder.setAdapter(new FlagChoiceAdapter(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index is turned into a flag key through the title map's
						// insertion order, which matches the adapter's order. For example, which 2
						// gives the INCORRECT_LOCATION flag string.
						final String reason = (String) flagTitleMap.keySet().toArray()[which];

						AsyncTask<Integer, Integer, Boolean> voteTask = new AsyncTask<Integer, Integer, Boolean>() {
							protected void onPreExecute() {
							}

							@Override
							protected Boolean doInBackground(Integer... params) {
								// A negative vote sends -1 with the chosen flag string as the
								// reason.
								boolean success = api.voteMasjid(masjid.id, -1, reason);
								return success;
							}

							@Override
							protected void onPostExecute(Boolean success) {
								if (success) {
									Toast.makeText(MasjidInfo.this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();

									// Disable the button
									v.setEnabled(false);
									masjid.voteNegative++;

									// Store the fact that we need to reload the masjid list to pick up the changes.
									setResult(MasjidMap.RESULT_CHANGE);
								} else {
									Toast.makeText(MasjidInfo.this, getString(R.string.try_again_later),
											Toast.LENGTH_SHORT).show();
								}

								updateVoteInfo();
							}
						};
						voteTask.execute(0);




						// The dialog closes right away while the vote task carries on in the
						// background.
						dialog.dismiss();
					}

				});
				builder.show();
			}
		});
	}

	/**
	 * Lists one row per flag in flagDescMap order, each showing that flag's title and description.
	 */
	private class FlagChoiceAdapter extends BaseAdapter {

		Map<String, String> titleMap = flagTitleMap;
		Map<String, String> descMap = flagDescMap;
		String [] choices;

		public FlagChoiceAdapter() {
			// The keys are copied once into an array so that positions stay fixed for getItem and
			// getItemId.
			choices = flagDescMap.keySet().toArray(new String[flagDescMap.size()]);
		}

		@Override
		public int getCount() {
			return choices.length;
		}

		@Override
		public Object getItem(int position) {
			return choices[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its two texts are reset. A new row is inflated
			// without a parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.flag_choice_row, null);
			}

			TextView title = (TextView) convertView.findViewById(R.id.flag_choice_row_title);
			TextView desc = (TextView) convertView.findViewById(R.id.flag_choice_row_desc);

			String item = (String) getItem(position);

			title.setText(titleMap.get(item));
			desc.setText(descMap.get(item));

			return convertView;
		}
	}
}

/*
 * Lets the user choose a location in one of three ways and holds it as integer microdegrees: a
 * single fix from the best enabled provider, a geocoded address the user typed, or a row from the
 * favorites database. The GPS and address paths both end in a naming dialog, which can also insert
 * the location as a favorite. All three paths write the shared fields userName, userLat and
 * userLon before the activity finishes. onPause then persists those fields to the "User Location"
 * preferences and stops any pending location updates. Address lookups run on a worker thread and
 * hand their results back to the UI thread through mHandler.
 */
package com.elvomex.masjidnowlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import com.elvomex.draravik.R;

/**
 * Every exit path sets RESULT_CANCELED with no result data, so the choice is carried only by the
 * preferences written in onPause.
 */
public class SetLocation extends Activity {
	private static String TAG = "DraraVik - SetLocation";
	private ProgressDialog pDialog;
	private Button GPSButton;
	private Button addressButton;
	private Button favoritesButton;
	private String userName;
	/**
	 * Coordinates are in microdegrees, meaning degrees times one million truncated toward zero. A
	 * value of 0 means no location was chosen in this session.
	 */
	private int userLat;
	private int userLon;
	private LocationManager lm;
	private MyLocationListener ll;
	public static final int REQUEST_TURN_ON_LOCATION_PROVIDER = 1;
	public static final String DEFAULT_LOCATION_NAME = "Home";
	/**
	 * Created on the UI thread just before each lookup thread starts, so everything addressLookup
	 * posts runs on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Holds the address text last submitted. addressLookup reads it on the worker thread, and its
	 * not-found toast reads it too.
	 */
	private String userGuess;
	/**
	 * Kept as a field so the naming step can dismiss the address entry dialog once a match is
	 * picked.
	 */
	private Dialog addressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setlocation_favorites);

		TextView tv = (TextView) findViewById(R.id.setlocation_currentLocationText);

		SharedPreferences sp = getSharedPreferences("User Location", MODE_PRIVATE);
		// Shows the name saved by an earlier onPause, or a placeholder string if nothing has been
		// saved yet.
		String currentLocationName = sp.getString("User Location Name",
				getString(R.string.no_location_set));

		// set the current location notification
		tv.setText(new StringBuilder(getString(R.string.current_location))
				.append("\n").append(currentLocationName).toString());

		// hook up buttons
		hookElements();

		// offer GPS location lookup immediately
		useGPS();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the location settings screen offers the GPS lookup again whatever the
		// result code, so a provider that was just enabled is found by a fresh getBestProvider
		// call.
		switch (requestCode) {
		case REQUEST_TURN_ON_LOCATION_PROVIDER:
			useGPS();
			break;
		}
	}

	protected void onPause() {

		// save the current lat lng
		if ((userLat != 0) && (userLon != 0)) {
			SharedPreferences sp = getSharedPreferences("User Location", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("User Latitude", userLat);
			ed.putInt("User Longitude", userLon);
			// A fix whose naming was cancelled has no name yet and takes the default one.
			ed.putString("User Location Name", userName != null ? userName : DEFAULT_LOCATION_NAME);
			// commit writes synchronously, before onPause returns.
			ed.commit();
		}

		// close down location updates
		if ((lm != null) && (ll != null)) {
			// Removing updates stops a fix request that is still running from calling the listener
			// after the activity leaves the foreground.
			lm.removeUpdates(ll);

			if (pDialog != null)
				pDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Must run after setContentView, or the button ids would not resolve.
	 */
	private void hookElements() {
		// hook up the buttons
		GPSButton = (Button) findViewById(R.id.setlocation_GPSButton);
		addressButton = (Button) findViewById(R.id.setlocation_addressButton);
		favoritesButton = (Button) findViewById(R.id.setlocation_favoritesButton);

		GPSButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				useGPS();
			}
		});

		addressButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				useAddress();
			}
		});

		favoritesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// look up the latitude, longitude of the chosen favorite
				final FavoritesDBAdapter db = new FavoritesDBAdapter(
						SetLocation.this);
				// The adapter stays open while its cursor backs the dialog. It is closed either
				// when a row is picked or by the dismiss listener.
				db.open();

				try {
					final Cursor c = db.getAllLocationFavorites();

					if (c.getCount() > 0) {
						// create a dialog then dismiss this activity
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SetLocation.this);

						// setCursor labels each row with its "name" column and passes the clicked
						// row position as which.
						builder.setTitle(R.string.favorite).setCursor(c,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {

										// Moves the shared cursor to the clicked row before
										// reading; column indexes are looked up by column name.
										c.moveToPosition(which);
										userName = c.getString(c
												.getColumnIndex("name"));
										userLat = c.getInt(c
												.getColumnIndex("latitude"));
										userLon = c.getInt(c
												.getColumnIndex("longitude"));

										db.close();
										// Finishing triggers onPause, which saves this favorite's
										// coordinates and name as the current location.
										setResult(RESULT_CANCELED);
										finish();
									}
								}, "name");

						AlertDialog alert = builder.create();
						// Closes the cursor and the adapter however the dialog goes away,
						// including the back key.
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								c.close();
								db.close();
							}
						});
						alert.show();

					} else {
						// With no rows the dialog is never built, so both are closed here instead.
						c.close();
						db.close();
						Toast.makeText(SetLocation.this,
								R.string.no_favorites_available,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any failure while reading favorites is only logged, and the screen stays as
					// it was.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks for confirmation, then requests updates from the most accurate enabled provider. A
	 * cancelable progress dialog shows until MyLocationListener receives the first fix.
	 */
	private void useGPS() {
		// check to see if gps is enabled
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (lm != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Use GPS/Cell Towers?").setNegativeButton(
					getString(android.R.string.no), null).setPositiveButton(
					getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// find the best provider
							String provider;
							Criteria criteria = new Criteria();
							criteria.setAccuracy(Criteria.ACCURACY_FINE);
							// Passing true limits the choice to enabled providers, so when none is
							// enabled provider is null and the check below throws.
							provider = lm.getBestProvider(criteria, true);

							// Any exception in this block, a missing provider included, opens the
							// system location settings; onActivityResult then offers the lookup
							// again.
							try {
								// this statement fails if there is no
								// provider that supports location
								lm.isProviderEnabled(provider);

								// this statement gives us updates on the
								// location listener
								ll = new MyLocationListener();
								// A minimum time and distance of zero ask for updates as often as
								// possible; the listener removes itself on the first one.
								lm.requestLocationUpdates(provider, 0, 0, ll);
								// The provider name is upper-cased for display, so gps shows as
								// GPS.
								pDialog = ProgressDialog
										.show(SetLocation.this,
												"",
												"Determining Location using "
														+ provider
																.toUpperCase()
														+ "...", true);
								pDialog.setCancelable(true);
								// Cancelling the wait stops this request, so a later one is the
								// only one listening.
								pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface d) {
										lm.removeUpdates(ll);
									}
								});

							} catch (Exception e) // GPS not available
							{
								// launch location providers (GPS)
								startActivityForResult(
										new Intent(
												android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
										REQUEST_TURN_ON_LOCATION_PROVIDER);
							}
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else
			Toast.makeText(this, R.string.no_gps_available, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the address entry dialog. The Enter key in its text field and its OK button both start
	 * the same background geocode of the entered text.
	 */
	private void useAddress() {
		addressDialog = new Dialog(this, R.style.WideDialogTheme);
		addressDialog.getWindow().setLayout(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		addressDialog.setContentView(R.layout.dialog_enteraddress);
		addressDialog.setTitle(getString(R.string.enter_address));
		addressDialog.show();

		// These views are looked up on the dialog rather than the activity, because they belong to
		// the dialog's layout.
		Button okButton = (Button) addressDialog
				.findViewById(R.id.dialog_enteraddress_okButton);
		Button cancelButton = (Button) addressDialog
				.findViewById(R.id.dialog_enteraddress_cancelButton);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addressDialog.dismiss();
			}
		});

		final EditText et = (EditText) addressDialog
				.findViewById(R.id.dialog_enteraddress_editText);

		// text entry so we handle enters
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					userGuess = et.getText().toString();

					// One press sends a key down and a key up; only the down starts a lookup.
					if (userGuess.length() != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
						// send a geocode lookup
						Log.i(TAG, "Attempting to geocode " + userGuess);
						mHandler = new Handler();
						Thread addressThread = new Thread(addressLookup);
						addressThread.start();
					}

					// Enter is consumed on both key down and key up, so the text field never
					// handles it itself.
					processed = true;
				}
				return processed;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userGuess = et.getText().toString();

				// Empty text starts nothing and leaves the dialog open.
				if (userGuess.length() != 0) {
					// send a geocode lookup
					Log.i(TAG, "Attempting to geocode " + userGuess);
					// The handler must exist before the thread starts, because every result path
					// in addressLookup posts through it.
					mHandler = new Handler();
					Thread addressThread = new Thread(addressLookup);
					addressThread.start();
				}
			}
		});
	}

	/**
	 * Runs off the UI thread because getFromLocationName blocks on a network lookup. All UI work
	 * is posted back through mHandler.
	 */
	private Runnable addressLookup = new Runnable() {
		public void run() {

			final Geocoder gc = new Geocoder(SetLocation.this);
			final List<Address> addressList;

			try {
				// Asks for at most 5 matches; an empty list, or null from a geocoder with no
				// backend, shows a not-found toast, and an IOException shows a not-connected toast.
				addressList = gc.getFromLocationName(userGuess, 5);

				// grab up to 5 address listings from the geocoder

				// if no addresses were found we need to test that and display
				// an error here

				if (addressList == null || addressList.size() == 0) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(SetLocation.this,
									userGuess + getString(R.string.blank_not_found),
									Toast.LENGTH_SHORT).show();
						}
					});
				}

				else {
					// populate a list of the found addresses and let the
					// user pick one

					mHandler.post(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SetLocation.this);

							// Each label joins the first address line, the locality and the
							// country code. For example, 10 High St, Springfield and US give "10
							// High St Springfield, US". A missing part shows as the text null,
							// which is how String.valueOf and StringBuilder.append print a null
							// string.
							String[] arr = new String[addressList.size()];
							for (int i = 0; i < arr.length; i++)
								arr[i] = new StringBuilder(String.valueOf(addressList.get(i)
										.getAddressLine(0))).append(" ").append(
										addressList.get(i).getLocality())
										.append(", ").append(
												addressList.get(i)
														.getCountryCode())
										.toString();

							builder
									.setTitle(R.string.suggested_locations)
									.setNegativeButton(android.R.string.cancel,
											null)
									.setItems(
											arr,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The picked address is scaled to microdegrees the
													// same way as a GPS fix, and its locality becomes
													// the suggested name.
													userLat = (int) (addressList
															.get(which)
															.getLatitude() * 1E6);
													userLon = (int) (addressList
															.get(which)
															.getLongitude() * 1E6);
													userName = addressList.get(
															which).getLocality();

													// get user to name the
													// location

													mHandler.post(new Runnable() {
														public void run() {
															// Closes the address entry dialog before opening the
															// naming dialog. The naming dialog matches the one
															// in MyLocationListener, except that its text is
															// prefilled with the locality.
															addressDialog
																	.dismiss();

															final Dialog dialog = new Dialog(
																	SetLocation.this);
															dialog
																	.setContentView(R.layout.dialog_namelocation_favorite);
															dialog
																	.setTitle(getString(R.string.name_location));
															// The dialog is not cancelable, so only its three
															// buttons can close it.
															dialog
																	.setCancelable(false);
															dialog.show();

															final Button saveFavoriteButton = (Button) dialog
																	.findViewById(R.id.dialog_namelocation_favoriteButton);
															final Button okButton = (Button) dialog
																	.findViewById(R.id.dialog_namelocation_okButton);
															final Button cancelButton = (Button) dialog
																	.findViewById(R.id.dialog_namelocation_cancelButton);
															final EditText et = (EditText) dialog
																	.findViewById(R.id.dialog_namelocation_editText);
															et.setText(userName);

															saveFavoriteButton
																	.setOnClickListener(new View.OnClickListener() {
																		public void onClick(
																				View v) {
																			userName = et
																					.getText()
																					.toString();
																			// A blank name falls back to the default, so the
																			// favorite row always gets a name.
																			if (userName
																					.length() == 0)
																				userName = DEFAULT_LOCATION_NAME;

																			// save this as a new location
																			FavoritesDBAdapter db = new FavoritesDBAdapter(
																					SetLocation.this);
																			db
																					.open();
																			// Stores the favorite in microdegrees; finishing
																			// then lets onPause save the same values as the
																			// current location.
																			db
																					.insertLocationFavorite(
																							userName,
																							userLat,
																							userLon);
																			db
																					.close();

																			dialog
																					.dismiss();
																			setResult(Activity.RESULT_CANCELED);
																			finish();
																		}
																	});

															okButton
																	.setOnClickListener(new View.OnClickListener() {
																		public void onClick(
																				View v) {
																			// OK takes the name without adding a favorite row.
																			userName = et
																					.getText()
																					.toString();
																			if (userName
																					.length() == 0)
																				userName = DEFAULT_LOCATION_NAME;

																			dialog
																					.dismiss();
																			setResult(Activity.RESULT_CANCELED);
																			finish();
																		}
																	});

															cancelButton
																	.setOnClickListener(new View.OnClickListener() {
																		public void onClick(
																				View v) {
																			// Cancel closes only the naming dialog. The activity
																			// stays open, and the coordinates just set remain
																			// for onPause.
																			dialog
																					.dismiss();
																		}
																	});
														}
													});
												}
											});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}

			} catch (IOException e) {
				e.printStackTrace();
				// A failed network lookup is reported as not connected.
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(SetLocation.this,
								getString(R.string.not_connected), Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}
	};

	/**
	 * Handles a single fix: it unregisters itself, stores the coordinates, and asks the user to
	 * name the place.
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			// stop listening once the first fix arrives
			lm.removeUpdates(this);

			// Example: a latitude of 51.5074 becomes 51507400. Values up to 180 degrees fit in an
			// int with room to spare.
			userLat = (int) (loc.getLatitude() * 1E6);
			userLon = (int) (loc.getLongitude() * 1E6);

			// shut down the progress bar
			pDialog.dismiss();

			// let the user choose a name for this location
			// default name will be "Home"
			final Dialog dialog = new Dialog(SetLocation.this);
			dialog.setContentView(R.layout.dialog_namelocation_favorite);
			dialog.setTitle(getString(R.string.name_location));
			// As in the address path, only the three buttons can close this dialog.
			dialog.setCancelable(false);
			dialog.show();

			final Button saveFavoriteButton = (Button) dialog
					.findViewById(R.id.dialog_namelocation_favoriteButton);
			final Button okButton = (Button) dialog
					.findViewById(R.id.dialog_namelocation_okButton);
			final Button cancelButton = (Button) dialog
					.findViewById(R.id.dialog_namelocation_cancelButton);
			final EditText et = (EditText) dialog
					.findViewById(R.id.dialog_namelocation_editText);

			saveFavoriteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					userName = et.getText().toString();
					if (userName.length() == 0)
						userName = DEFAULT_LOCATION_NAME;

					// save this as a new location
					FavoritesDBAdapter db = new FavoritesDBAdapter(
							SetLocation.this);
					db.open();
					// Saves a favorite before finishing; onPause then stores the same fix and name
					// as the current location.
					db.insertLocationFavorite(userName, userLat, userLon);
					db.close();

					dialog.dismiss();
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});

			// OK keeps the fix without adding a favorite row.
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					userName = et.getText().toString();
					if (userName.length() == 0)
						userName = DEFAULT_LOCATION_NAME;

					dialog.dismiss();
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel leaves the activity open, with the fix still held in the fields.
					dialog.dismiss();
				}
			});
		}

		/**
		 * Provider state changes are ignored, so a lookup simply waits for a fix or for its
		 * progress dialog to be cancelled.
		 */
		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}

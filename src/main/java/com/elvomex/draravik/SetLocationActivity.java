/*
 * Lets the user set the current location in three ways (a device location fix, a typed city
 * search, or an entry from the recent-locations list) and stores the choice through PrefHelper.
 * The recent list writes the preference and finishes at once. A location fix or a chosen city
 * first fills userLat and userLon, then opens showSaveDialog. That dialog's save button inserts a
 * DBLocations row, writes the preference, and finishes with RESULT_OK and the previous coordinates
 * in the result intent. City search runs in SearchCityTask off the main thread, sharing
 * progressDialog and addressDialog with onDestroy, which closes them.
 */
package com.elvomex.draravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class SetLocationActivity extends Activity {

	private static final int PERMISSIONS_REQUEST_LOCATION = 1;

	private static String TAG = "DraraVik SetLocationActivity";
    Activity activity;

	public static final String DEFAULT_LOCATION_NAME = "Home";

	public static final String EXTRA_SHOW_RECENT = "showRecent";
	public static final String RESULT_EXTRA_OLD_LAT = "oldLatitude";
	public static final String RESULT_EXTRA_OLD_LON = "oldLongitude";

	/**
	 * Whether the recent-locations button is shown; onCreate sets it before hookElements reads it.
	 */
	boolean showRecent;

	/**
	 * Created by SearchCityTask.onPreExecute and dismissed by onPostExecute or onDestroy,
	 * whichever runs first.
	 */
	ProgressDialog progressDialog;
	/**
	 * Kept so a city picked in the results list can also close the search dialog it came from.
	 */
	Dialog addressDialog;
	Button useGps;
	Button searchCity;
	Button useRecent;
	AsyncTask mSearchCityTask;

	/**
	 * Written by the location listener or by a city pick before showSaveDialog runs, and read by
	 * its save button.
	 */
	public double userLat;
	public double userLon;
	/**
	 * Stays null until a name is saved (or the search fallback picks one); onPause only rewrites
	 * the preference once it is set.
	 */
	public String userLocationName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setlocation);
		setTitle(getString(R.string.set_location));

		activity = this;
		// Defaults to whether any recent location exists; an EXTRA_SHOW_RECENT extra in the intent
		// overrides it either way.
		showRecent = !DBLocations.getAllRecentLocations(this).isEmpty();
		
		if (getIntent().hasExtra(EXTRA_SHOW_RECENT)) {
			showRecent = getIntent().getExtras().getBoolean(EXTRA_SHOW_RECENT);
		}
        hookElements();
	}

	/**
	 * Initialize the buttons, add click features to them.
	 */
	private void hookElements() {
		useGps = (Button) findViewById(R.id.setlocation_GPSButton);
		useGps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onGpsClick();
			}
		});

		searchCity = (Button) findViewById(R.id.setlocation_cityButton);
		searchCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchCityClicked();
			}
		});

		useRecent = (Button) findViewById(R.id.setlocation_recentButton);
		if (!showRecent) {
			useRecent.setVisibility(View.GONE);
		}
		useRecent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onUseRecentClicked();
			}
		});
		
	}

	/**
	 * Opens a dialog showing the list of recent locations
	 */
	private void onUseRecentClicked() {
		final List<UserLocation> locs = DBLocations.getAllRecentLocations(this);

		// The list is loaded again on each click, so a stale visible button with no rows left
		// falls through to the toast.
		if (locs.size() > 0) {
		    final SimpleLocationsAdapter adapter = new SimpleLocationsAdapter(this, locs);
		    
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		    builder.setTitle(R.string.recent_locations);
		    
		    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
					// "which" indexes the same list the adapter was built from, so the row and the
					// entry match.
					final UserLocation loc = locs.get(which);
					DBLocations.setAccessedAt(activity, loc.id,
							System.currentTimeMillis());

					// The old values are read before setLocation overwrites them, so the result
					// intent carries the previous location.
					int oldLat = PrefHelper.getUserLatitude(activity);
					int oldLon = PrefHelper.getUserLongitude(activity);
					PrefHelper.setLocation(activity, loc.lat, loc.lon, loc.name);

					dialog.dismiss();

					Intent resultIntent = new Intent();
					resultIntent.setAction(MainActivity.ACTION_SET_LOCATION);
					resultIntent.putExtra(RESULT_EXTRA_OLD_LAT, oldLat);
					resultIntent.putExtra(RESULT_EXTRA_OLD_LON, oldLon);

					activity.setResult(Activity.RESULT_OK, resultIntent);

					activity.finish();
				}
		    });

		    AlertDialog alert = builder.create();
		    alert.show();
		}
		else {
			Toast.makeText(this.activity, R.string.no_favorites_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Initializes and shows a dialog with a field for entering a city name.
	 * After the user clicks the search button, a search is performed.
	 */
	private void onSearchCityClicked() {
		final Dialog addrDialog = new Dialog(activity);
		addressDialog = addrDialog;
		addrDialog.setContentView(R.layout.dialog_searchcity);
		addrDialog.setTitle(R.string.search_city);
		addrDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		final EditText addressEdit = (EditText) addrDialog
				.findViewById(R.id.dialog_searchcity_editText);
		Button cancelButton = (Button) addrDialog
				.findViewById(R.id.dialog_searchcity_cancelButton);
		final Button findButton = (Button) addrDialog
				.findViewById(R.id.dialog_searchcity_okButton);

		addressEdit.setImeActionLabel(getString(android.R.string.search_go),
				EditorInfo.IME_ACTION_NONE);
		// Any editor action is consumed by returning true, but only IME_ACTION_NONE (the action
		// given the search label above) triggers the find button.
		addressEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NONE) {
							findButton.performClick();
						}
						return true;
					}
				});
		findButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String query = addressEdit.getText().toString();
				// Queries shorter than three characters are ignored silently; for example "ab"
				// starts no task, while "Rom" does.
				if (query.length() >= 3) {
					SearchCityTask task = new SearchCityTask();
					task.execute(query);
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addrDialog.dismiss();
			}
		});

		addrDialog.show();
	}

	/**
	 * Asks for the location permission if needed, otherwise picks an enabled
	 * provider and waits for a single location fix, or opens the location
	 * settings if no provider is available.
	 */
	private void onGpsClick() {
		ProgressDialog waitingDialog;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean permitted = false;
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			permitted = true;
		}

		// When the permission is missing, this method only requests it and returns without looking
		// up a location.
		if (!permitted) {
			ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},
					PERMISSIONS_REQUEST_LOCATION);
		} else {
			// Actual code to find the device location

			final LocationManager lm = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);

			String provider = null;
			final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean connected = false;
			// connected becomes true if any network reports itself available, whether or not it is
			// the active one.
			for (final NetworkInfo netInfo : connectivityManager
					.getAllNetworkInfo()) {
				if (netInfo.isAvailable()) {
					connected = true;
				}
			}
			// The network provider is preferred only when it is enabled and a network is
			// available; otherwise GPS is used if enabled.
			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && connected) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}

			// With neither provider usable, the location source settings screen is opened with
			// request code 0.
			if (provider == null) {
				// start the settings so they can set their location source
				startActivityForResult(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				Toast.makeText(activity, R.string.enable_location_source,
						Toast.LENGTH_LONG).show();
			} else {

				waitingDialog = ProgressDialog.show(activity, "",
						"Determining Location using "
								+ provider.toUpperCase() + "...", true);

				// Cancelling the wait dialog is the way to stop waiting; its cancel listener below
				// unregisters the location listener.
				waitingDialog.setCancelable(true);
				final SingleLocationListener listener = new SingleLocationListener(
						activity, lm, waitingDialog);

				listener.setOnLocationReceivedListener(new SingleLocationListener.OnLocationReceivedListener() {
					@Override
					public void onLocationReceived(double lat, double lon) {
						userLat = lat;
						userLon = lon;

						// Pop up dialog which asks for location name.
						showSaveDialog(null);
					}
				});
				// A minimum time and distance of 0 ask for updates as soon as they arrive; the
				// listener handles the first fix.
				lm.requestLocationUpdates(provider, 0, 0, listener);

				waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							// removeUpdates can throw SecurityException, which is printed and
							// ignored here.
							lm.removeUpdates(listener);
						} catch (SecurityException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Pop up dialog which asks for location name.
	 */
	public void showSaveDialog(String defaultValue) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_namelocation);
		dialog.setTitle(getString(R.string.name_location));
		// Not cancelable, so only the save or cancel button closes this dialog.
		dialog.setCancelable(false);
		dialog.show();
		// The window size is set after show(), once the dialog window exists.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		Button saveButton = (Button) dialog
				.findViewById(R.id.dialog_namelocation_okButton);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.dialog_namelocation_cancelButton);

		final EditText et = (EditText) dialog.findViewById(R.id.dialog_namelocation_editText);
		// A null default leaves the field empty; the city search passes the picked address's
		// locality.
		et.setText(defaultValue);

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = et.getText().toString();
				// An empty name falls back to DEFAULT_LOCATION_NAME, so every saved row has a
				// name.
				if(userName.length() == 0) {
					userName = DEFAULT_LOCATION_NAME;
				}
				userLocationName = userName;

				// Stored as whole micro-degrees; for example 48.137154 becomes 48137154, and the
				// cast truncates any further digits toward zero.
				DBLocations.insertLocation(activity, userName, (int)(userLat * 1E6), (int)(userLon * 1E6), System.currentTimeMillis());
				
				dialog.dismiss();
				
				// Read before PrefHelper.setLocation so the result intent reports the location
				// that was replaced.
				int oldLat = PrefHelper.getUserLatitude(activity);
				int oldLon = PrefHelper.getUserLongitude(activity);
				
				PrefHelper.setLocation(SetLocationActivity.this, userLat, userLon, userName);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(MainActivity.ACTION_SET_LOCATION);
				resultIntent.putExtra(RESULT_EXTRA_OLD_LAT, oldLat);
				resultIntent.putExtra(RESULT_EXTRA_OLD_LON, oldLon);
				
				setResult(Activity.RESULT_OK, resultIntent);
				
				activity.finish();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only closes the dialog; the activity stays open and userLat/userLon
				// keep the fetched values.
				dialog.dismiss();
			}
		});
	}

	// AsyncTask which finds the city the user enters
	private class SearchCityTask extends AsyncTask<String, Integer, List<Address>> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(activity
					.getString(R.string.connecting_to_server));
			progressDialog.show();
		}

		@Override
		protected List<Address> doInBackground(String... params) {
			String addr = params[0];

			// try to use Geocoder to get the city info
			List<Address> addresses = null;
			boolean geocoderIsPresent = false;
			try {
				// Geocoder.isPresent is caught for NoSuchMethodError, leaving geocoderIsPresent
				// false where the method is missing.
				geocoderIsPresent = Geocoder.isPresent();
			} catch (NoSuchMethodError e) {
			}
			if (geocoderIsPresent) {
				Geocoder geocoder = new Geocoder(activity);
				try {
					// At most five candidate addresses are requested for the typed query.
					addresses = geocoder.getFromLocationName(addr, 5);
					Log.i(TAG, addresses.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// if Geocoder gave no result, look the city up through ServerUtilities
			if (addresses == null) {
				// Reached when Geocoder is absent or threw IOException, since either way addresses
				// is still null.
				addresses = ServerUtilities.getLocationInfo(addr);
			}
			return addresses;
		}

		@Override
		protected void onPostExecute(final List<Address> addresses) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A null list is reported as no connection, while an empty list is reported as address
			// not found.
			if (addresses == null) {
				Toast.makeText(
								activity,
								activity.getString(R.string.not_connected),
								Toast.LENGTH_LONG).show();
			} else if (addresses.size() == 0) {
				Toast.makeText(
								activity,
								activity.getString(R.string.address_not_found),
								Toast.LENGTH_LONG).show();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				int i = 0;

				// Each label is built by getAddressName in the same order as the list, so the
				// clicked index maps back to the same Address.
				String[] names = new String[addresses.size()];
				for (Address addr : addresses) {
					String name = getAddressName(addr);
					names[i++] = name;
				}
				builder.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								Address addr = addresses.get(which);
								userLat = addr.getLatitude();
								userLon = addr.getLongitude();
								// The preference is written when the name dialog saves, so the
								// result still carries the old coordinates.

									di.dismiss();
									if (addressDialog != null
											&& addressDialog.isShowing()) {
										addressDialog.dismiss();
									}

									// Pop up dialog which asks for location name.
									showSaveDialog(addr.getLocality());
									// This runs before the user saves the name, so the
									// recent-locations check sees the database as it was before
									// this location is inserted.
									adjustSmartPreferences(addr.getCountryCode());
								}
						});
				// show the dialog
				try {
					// If the list dialog cannot be shown, the first address is applied directly
					// instead of asking the user.
					builder.show();
				} catch (Exception e) {
					Log.e(TAG, "Error. Couldn't show dialog of searched cities.");

					// Without a locality, the fallback name comes from the R.string.home resource
					// rather than DEFAULT_LOCATION_NAME.
					Address addr = addresses.get(0);
					userLat = addr.getLatitude();
					userLon = addr.getLongitude();
					userLocationName = addr.getLocality() == null ? getString(R.string.home) : addr.getLocality();
					DBLocations.insertLocation(activity, userLocationName, (int)(userLat * 1E6), (int)(userLon * 1E6), System.currentTimeMillis());
					
					PrefHelper.setLocation(activity, addr.getLatitude(), addr.getLongitude(), userLocationName);
				}
			}
		}

		/**
		 * Builds a label from the first non-null of locality, feature name, sub-locality and admin
		 * area, then appends the country code or country name.
		 */
		private String getAddressName(Address addr) {
			String city = addr.getLocality();
			if (city == null) {
				city = addr.getFeatureName();
			}
			if (city == null) {
				city = addr.getSubLocality();
			}
			if (city == null) {
				city = addr.getAdminArea();
			}
			// For US addresses the state is appended; for example locality "Springfield", admin
			// area "Illinois" and code "US" give "Springfield, Illinois, US".
			if (addr.getAdminArea() != null && "US".equals(addr.getCountryCode())) {
					city += ", " + addr.getAdminArea();
				}
			String countryName = addr.getCountryCode();
			if (countryName == null) {
				countryName = addr.getCountryName();
			}
			return (city + ", " + countryName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writes the chosen location again on every pause once a name exists, using the same
		// fields the save button used.
		if(userLocationName != null) {
			PrefHelper.setLocation(activity, userLat, userLon, userLocationName);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialogs are closed and dropped here, not at a pause, so that a search that ends
		// after a pause still closes its progress dialog.
		if (addressDialog != null && addressDialog.isShowing()) {
			addressDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		addressDialog = null;
		progressDialog = null;
		super.onDestroy();
	}

	private void adjustSmartPreferences(String countryCode) {
		// Smart defaults are applied only while no recent locations are stored and the picked
		// address has a country code.
		if (DBLocations.getAllRecentLocations(this).isEmpty()) {
			if (countryCode != null) {
				Toast.makeText(this, R.string.adjusting_calculations, Toast.LENGTH_SHORT).show();
				SmartPrefs.setSmartDefaults(this, countryCode);
			}
		}
	}
	
}

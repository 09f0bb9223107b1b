/*
 * Lets the user pick a mosque location in one of two ways and then hands it to AddMasjid2. The GPS
 * path asks for confirmation, registers a listener for GPS updates and shows a cancelable progress
 * box; the first fix unregisters the listener and starts the next screen. The address path
 * geocodes free text on a worker thread and posts results back through a Handler made on the UI
 * thread, where the user picks one of up to five matches. Coordinates travel as integer
 * microdegrees in intent extras, and the fields lm, ll, pDialog, userGuess and mHandler link the
 * callbacks.
 */
package com.elvomex.masjidnowlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import com.elvomex.draravik.R;

public class AddMasjid extends Activity {
	private static String TAG = "DraraVik - AddMasjid";
	private LocationManager lm;
	private MyLocationListener ll;

	public static final String DEFAULT_LOCATION_NAME = "Home";
	private Button GPSButton;
	private Button addressButton;

	private ProgressDialog pDialog;

	private Dialog addressDialog;
	private String userGuess;

	private Handler mHandler;

	/**
	 * Latitude and longitude are in millionths of a degree, e.g. 40.7128 becomes 40712800; an int
	 * holds the full range because 180000000 is below Integer.MAX_VALUE.
	 */
	private int masjidLat;
	private int masjidLon;
	private String masjidAddress;
	private String masjidCity;
	private String masjidCountry;
	private String userName;

	int monkey = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addmasjid);

		hookElements();
	}

	@Override
	protected void onPause() {
		// kill the waiting box if it's still up and stop
		// listening for the GPS data
		if (lm != null && ll != null) {
			lm.removeUpdates(ll);
			if (pDialog != null) {
				pDialog.dismiss();
			}
		}
		super.onPause();
	}

	private void hookElements() {
		GPSButton = (Button) findViewById(R.id.addmasjid_GPSButton);
		addressButton = (Button) findViewById(R.id.addmasjid_addressButton);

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
	}

	private void useGPS() {
		// getSystemService can return null when the device has no location service, which sends
		// the user to the no-GPS toast instead.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Use GPS/Cell Towers?")
					.setNegativeButton(this.getString(android.R.string.no),
							null)
					.setPositiveButton(this.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A new listener is made for each confirmation and kept in ll,
									// so onPause and the cancel handler can unregister the same
									// instance.
									ll = new MyLocationListener();
									// A minimum time and distance of 0 request every update, but
									// the listener removes itself after the first one, so only one
									// fix is used.
									lm.requestLocationUpdates(
											LocationManager.GPS_PROVIDER, 0, 0,
											ll);

									pDialog = ProgressDialog.show(
											AddMasjid.this, "",
											"Determining GPS Location...", true);
									pDialog.setCancelable(true);
									// Cancelling the wait stops the GPS request too.
									pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface d) {
											lm.removeUpdates(ll);
										}
									});
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(this, R.string.no_gps_available, Toast.LENGTH_LONG).show();
		}
	}

	private void useAddress() {
		addressDialog = new Dialog(this, R.style.WideDialogTheme);
		addressDialog.getWindow().setLayout(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		addressDialog.setContentView(R.layout.dialog_enteraddress);
		addressDialog.setTitle(this.getString(R.string.enter_address));
		// The buttons and text field are looked up after setContentView, since findViewById on the
		// dialog searches that layout.
		addressDialog.show();

		Button okButton = (Button) addressDialog
				.findViewById(R.id.dialog_enteraddress_okButton);
		Button cancelButton = (Button) addressDialog
				.findViewById(R.id.dialog_enteraddress_cancelButton);
		final EditText et = (EditText) addressDialog
				.findViewById(R.id.dialog_enteraddress_editText);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addressDialog.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userGuess = et.getText().toString();

				// Empty input does nothing: the dialog stays open and no lookup starts.
				if (userGuess.length() != 0) {
					Log.i(TAG, "Attempting to geocode " + userGuess);
					// The Handler is created here on the UI thread, so addressLookup, which runs
					// on the worker, can post its toasts and dialogs back to it.
					mHandler = new Handler();
					Thread addressThread = new Thread(addressLookup);
					addressThread.start();
				}
			}
		});
	}

	/**
	 * Handles only the first location it receives. It unregisters itself, stores the fix as
	 * microdegrees and opens AddMasjid2 with only the two coordinate extras, unlike the address
	 * path, which also passes the address and city.
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			lm.removeUpdates(this);
			// The (int) cast truncates toward zero, e.g. -73.9857 * 1E6 = -73985700.0 gives
			// -73985700, and 12.3456789 gives 12345678.
			masjidLat = (int) (loc.getLatitude() * 1E6);
			masjidLon = (int) (loc.getLongitude() * 1E6);
			pDialog.dismiss();
			
			Intent i = new Intent(AddMasjid.this, AddMasjid2.class);
			i.putExtra("Masjid Latitude", masjidLat);
			i.putExtra("Masjid Longitude", masjidLon);
			
			startActivityForResult(i, 0);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Runs off the UI thread because Geocoder.getFromLocationName blocks on a lookup; every UI
	 * change it makes goes through mHandler.post.
	 */
	private Runnable addressLookup = new Runnable() {
		@Override
		public void run() {
			Geocoder gc = new Geocoder(AddMasjid.this);
			List<Address> list;
			try {
				// Asks for at most five matches for the user's text.
				list = gc.getFromLocationName(userGuess, 5);
				// A geocoder with no backend answers null, which counts as nothing found.
				if (list == null || list.size() == 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AddMasjid.this,
									userGuess
											+ AddMasjid.this
													.getString(R.string.blank_not_found),
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									AddMasjid.this);
							String[] arr = new String[list.size()];
							for (int i = 0; i < arr.length; i++) {
								arr[i] = list.get(i).getAddressLine(0)
										+ " "
										+ list.get(i).getLocality()
										+ ", "
										+ list.get(i).getCountryCode();
							}
							builder.setTitle(R.string.suggested_locations)
									.setNegativeButton(
											android.R.string.cancel, null)
									.setItems(
											arr,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														final int which) {
													// which is the index of the tapped row, and rows
													// were built in list order, so it selects the
													// matching Address.
													Address add = list
															.get(which);
													masjidLat = (int) (add
															.getLatitude() * 1E6);
													masjidLon = (int) (add
															.getLongitude() * 1E6);
													// A missing address line or locality becomes an
													// empty string, so the next screen receives text
													// rather than null.
													masjidAddress = (add
															.getAddressLine(0) == null ? ""
															: add.getAddressLine(0));
													masjidCity = (add
															.getLocality() == null ? ""
															: add.getLocality());

													// This already runs on the UI thread; posting puts
													// the dismissal and screen change after the list
													// dialog's own click handling.
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															addressDialog
																	.dismiss();

															Intent i = new Intent(
																	AddMasjid.this,
																	AddMasjid2.class);
															i.putExtra(
																	"Masjid Latitude",
																	masjidLat);
															i.putExtra(
																	"Masjid Longitude",
																	masjidLon);
															i.putExtra(
																	"Masjid Address",
																	masjidAddress);
															i.putExtra(
																	"Masjid City",
																	masjidCity);
															startActivityForResult(
																	i, 0);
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
				// An IOException from the geocoder is reported to the user as not connected.
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AddMasjid.this,
								AddMasjid.this.getString(R.string.not_connected),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};
}

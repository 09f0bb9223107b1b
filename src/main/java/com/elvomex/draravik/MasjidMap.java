/*
 * Shows a map screen that finds the user's position and plots nearby masjids as markers. onCreate
 * wires the two buttons, obtains the map, and either looks up the position or restores a saved
 * one. A position, from a recent last known fix or from a single live update, goes to
 * onLocationFound, which clears the map, zooms, draws a circle at the user and starts a background
 * download whose results become markers. The position and the last downloaded list are shared
 * fields that onSaveInstanceState keeps across recreation, and tapping a marker's info window
 * opens MasjidInfo with that masjid and the user's position. A granted permission request and a
 * return from the location settings screen both call getUserLocation again.
 */
package com.elvomex.draravik;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draravik.apiv2.Masjid;
import com.draravik.apiv2.DraraVikApiV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasjidMap extends AppCompatActivity {
	
	private final static String TAG = "MasjidMap";
	/**
	 * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_LOCATION = 1;
	
	/**
	 * NaN means no position is known yet; onSaveInstanceState and useSavedInstanceState test only
	 * userLat, so userLon must always be set together with it.
	 */
	double userLat = Double.NaN; 
	double userLon = Double.NaN;
	
	/**
	 * Stays null if the map fragment returns no map; the drawing methods below use it without a
	 * null check.
	 */
	GoogleMap map;	
	
	/**
	 * Last downloaded list; null before any download finishes and set back to null when a download
	 * fails.
	 */
	private List<Masjid> masjids;
	
	LocationManager lm;
	/**
	 * The listener currently registered for live updates, or null before the first request; it is
	 * removed in onPause and before each new lookup.
	 */
	LocationListener ll;
	
	Handler mHandler;
	
	View addMasjidButton;
	View findLocationButton;

	ProgressDialog mProgressDialog;
	
	AdHelper adHelper;
	/**
	 * Index in {@link #masjids} of the masjid whose info balloon is centered.
	 */
	private int centeredMasjid;
	/**
	 * Maps each marker's id to its masjid so an info window tap can find it; cleared each time
	 * markers are added.
	 */
	Map<String,Masjid> markerMasjidsMap = new HashMap<String,Masjid>();

	private static final String KEY_MASJIDS_LIST = "masjidsList";
	private static final String KEY_USER_LAT = "userLat";
	private static final String KEY_USER_LON = "userLon";
	
	/**
	 * Shares the value 1 with RESULT_CHANGE, but onActivityResult compares this one with the
	 * request code and RESULT_CHANGE with the result code, so they do not clash.
	 */
	public static final int REQUEST_TURN_ON_LOCATION_PROVIDER = 1;
	public static final int RESULT_CHANGE = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.masjidmap);
		
		setupActionBar();
		

		mHandler = new Handler();

		addMasjidButton = findViewById(R.id.masjidmap_addMasjidButton);
		findLocationButton = findViewById(R.id.masjidmap_findLocationButton);
		
		findLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getUserLocation(true);
			}
		});
		
		addMasjidButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToAddMasjid();
			}
		});
		
		// Generate the map if necessary
		setUpMapIfNeeded();
		
		// If this is an empty bundle, replot user's location and nearby masjids; otherwise,
		// restore the saved state.
		if (savedInstanceState == null) {
			getUserLocation(false);
		} else { 
			Log.i(TAG, "Restoring savedInstanceState.");
			// When userLat is NaN, useSavedInstanceState returns false and the position is looked
			// up here.
			boolean used = useSavedInstanceState(savedInstanceState);
			if (!used) {
				getUserLocation(false);
			}			
		}
		
		// onBackPressed calls into adHelper, so it has to be set here in onCreate.
		adHelper = new AdHelper(this);
		adHelper.onActivityLoad(AdHelper.AdTriggerEvent.MASJID_MAP_EXIT);
	}
	
	private void setupActionBar() {
	    Toolbar toolbar = (Toolbar) findViewById(R.id.masjidmap_toolbar);
	    toolbar.setTitle(R.string.find_nearby_mosques);
	    setSupportActionBar(toolbar);
	    
	    // setSupportActionBar has just been given the toolbar, so getSupportActionBar returns it
	    // here.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void setUpMapIfNeeded() {
  	   // Only the first call does work; if getMap returns null, map stays null and the UI setup is
  	   // skipped.
  	   if (map == null) {
  	      // Try to obtain the map from the SupportMapFragment.
  		  map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.masjidmap_mapfragment))
  		    .getMap();
  	      if (map != null) {
  	          //setup the map here
  	            map.getUiSettings().setZoomControlsEnabled(false);
  	      }
  	   }
  	}
	
	private boolean useSavedInstanceState(Bundle savedInstanceState) {
		boolean result = false;
		// The unchecked cast relies on onSaveInstanceState having stored an ArrayList of Masjid
		// under this key; without one the result is null.
		masjids = (List<Masjid>) savedInstanceState.getSerializable(KEY_MASJIDS_LIST);
		userLat = savedInstanceState.getDouble(KEY_USER_LAT, Double.NaN);
		userLon = savedInstanceState.getDouble(KEY_USER_LON, Double.NaN);

		// Only userLat decides: with a position, saved masjids are redrawn, or a new download
		// starts when none were saved, and either way true tells onCreate that no location lookup
		// is needed.
		if (Double.isNaN(userLat) == false) {
			if (masjids != null) {
				Log.i(TAG, "masjidsList not null in savedInstanceState");
				displayMasjidsOnMap(masjids); 
				result = true;
			} else {
				Log.i(TAG, "masjidsList is null, but userLat/userLon is not.");
				queryMasjidsNearby(userLat, userLon);
				result = true;			
			}
		} else {
			Log.i(TAG, "User lat/lon and masjids list are all null/invalid.");
		}
			
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(masjids != null) {
			// Copied into an ArrayList because putSerializable needs a Serializable, which the
			// List type alone does not promise.
			ArrayList<Masjid> masjidsArrayList = new ArrayList<Masjid>(masjids.size());
			masjidsArrayList.addAll(masjids);
			outState.putSerializable(KEY_MASJIDS_LIST, masjidsArrayList);
		}
		
		// Coordinates are saved only when known, so a restore without them reads the NaN defaults.
		if (Double.isNaN(userLat) == false) { 
			outState.putSerializable(KEY_USER_LAT, userLat);
			outState.putSerializable(KEY_USER_LON, userLon);
		}
	}


	/**
	 * With showGpsToSelectProvider false, a last known fix younger than two minutes is used
	 * directly. Otherwise, or when no such fix exists, the user is asked to turn on live updates.
	 * Without the coarse location permission it only asks for it and returns;
	 * onRequestPermissionsResult calls it again once the permission is granted.
	 */
	private void getUserLocation(boolean showGpsToSelectProvider) {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, 
					new String[] {  Manifest.permission.ACCESS_COARSE_LOCATION }, 
					PERMISSIONS_REQUEST_LOCATION);			
		} else {
			// Drops the listener from any earlier request before a new one; an exception, such as
			// for a null ll, is printed and ignored.
			try { lm.removeUpdates(ll); } catch (Exception e) { e.printStackTrace(); }
			if(lm != null) {
				boolean usedLastLocation = false;
				if (!showGpsToSelectProvider) {
					try {
						Location networkLoc = lm
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						Location gpsLoc = lm
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						// Takes the newer of the network and GPS fixes, or whichever one exists;
						// with a network fix at time 1000 and a GPS fix at 2000, the GPS fix wins.
						Location loc = networkLoc;
						if (networkLoc == null) {
							loc = gpsLoc;
						} else if (gpsLoc == null) {
							loc = networkLoc;
						} else if (gpsLoc.getTime() > networkLoc.getTime()) {
							loc = gpsLoc;
						}
						// 120000 ms is two minutes: a fix taken 60000 ms ago is used, one taken
						// 180000 ms ago is not.
						if (loc != null
								&& loc.getTime() > (System.currentTimeMillis() - 120000L)) {
							usedLastLocation = true;
							Log.i(TAG, "Found last known location: "
									+ loc.getLatitude() + ", " + loc.getLongitude());
							onLocationFound(loc.getLatitude(), loc.getLongitude());
						}

					} catch (Exception e) {
						// Any failure while reading the last fixes falls through to asking for a
						// live update.
						usedLastLocation = false;
					}
				}

				if (showGpsToSelectProvider || usedLastLocation == false) {
					getCurrentLocation();
				}
			} else {
				Toast.makeText(this, R.string.no_gps_available, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial, or an empty result from an interrupted request, does nothing, so the map stays
		// without a position.
		if (requestCode == PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			getUserLocation(false);
		}
	}

	private void getCurrentLocation() {
		
		// Nothing is requested unless the user confirms; the negative button only closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(MasjidMap.this);
				builder.setTitle(R.string.use_gps)
					.setNegativeButton(getString(android.R.string.no), null)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String bestProvider = null;
							// Network is preferred when both providers are enabled; bestProvider
							// stays null when neither is.
							if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
								bestProvider = LocationManager.NETWORK_PROVIDER;
							else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
								bestProvider = LocationManager.GPS_PROVIDER;
							try {
								// Throws when no provider is enabled, which sends the user to the location settings.
								lm.isProviderEnabled(bestProvider);
								ll = new MyLocationListener();
								// A minimum time and distance of 0 ask for updates as often as
								// possible; MyLocationListener unregisters itself after the first
								// one.
								lm.requestLocationUpdates(bestProvider, 0,
											0, ll);
								showProgressDialog (getString(R.string.determining_location_using) + " " + bestProvider.toUpperCase() + "...");
							} catch (Exception e) {
								try {									
									// The user returns through onActivityResult with this request
									// code, which retries the lookup.
									startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 
											REQUEST_TURN_ON_LOCATION_PROVIDER);
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(MasjidMap.this, "Your device does not support any location sources.", Toast.LENGTH_LONG).show();
									// Without any screen to turn a provider on, this screen is
									// closed.
									MasjidMap.this.finish();
								}
							}
						}
					});

		AlertDialog alert = builder.create();
		alert.show();
		return;
	}
	
	private void showProgressDialog(String message) {
		try {
			// A new indeterminate dialog is created only when none is showing; otherwise the
			// showing one just gets the new message, so repeated calls do not stack dialogs.
			if(mProgressDialog == null || mProgressDialog.isShowing() == false) {
				mProgressDialog = ProgressDialog.show(this, "", message, true);
			}
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void queryMasjidsNearby(double latitude, double longitude) {
		// Only doInBackground runs off the main thread; onPreExecute and onPostExecute run on it,
		// which is why the dialog, the field and the map are touched only there.
		AsyncTask<Double,Integer,List<Masjid>> downloadTask = new AsyncTask<Double,Integer,List<Masjid>>() {
			@Override
			protected void onPreExecute() {
				showProgressDialog(getString(R.string.connecting_to_server));
			}

			@Override
			protected List<Masjid> doInBackground(Double... params) {
				// This local list shadows the field, so the background thread never writes the
				// field; onPostExecute sets it.
				final List<Masjid> masjids;
				double lat = params[0];
				double lon = params[1];		
				DraraVikApiV2 api = new DraraVikApiV2(MasjidMap.this);
				masjids = api.getNearbyMasjids(lat, lon);

				return masjids;
			}
			@Override
			protected void onPostExecute(List<Masjid> newMasjids) {		
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// A failed download sets the field to null, so a later state save stores no list.
				masjids = newMasjids;
				if (newMasjids == null) {
					Toast.makeText(MasjidMap.this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
				} else {
					displayMasjidsOnMap(newMasjids);
				}
			}
		};

		downloadTask.execute(latitude, longitude);
	}
	
	private void displayMasjidsOnMap(List<Masjid> masjids) {
		// An empty list shows a toast and adds no markers.
		if (masjids.isEmpty()) {
			Toast.makeText(this, R.string.no_mosques_found, Toast.LENGTH_LONG).show();
			return;
		} else {
			addMarkers(masjids);
		}
	}
	
	private void addMarkers(List<Masjid> masjids) {
		// Only the id lookup is reset here; earlier markers stay on the map unless the caller has
		// already cleared it.
		markerMasjidsMap.clear();
		
		for(int i=0; i<masjids.size(); i++) {
			Masjid masjid = masjids.get(i);
			Marker marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(masjid.latitude, masjid.longitude))
					.title(masjid.name)
					.snippet(masjid.address));
			markerMasjidsMap.put(marker.getId(), masjid);
		}
		
		// One listener serves every marker and finds the masjid by the tapped marker's id.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				Masjid masjid = markerMasjidsMap.get(marker.getId());
				String prefix = getPackageName() + ".";
				
				Intent i = new Intent(MasjidMap.this, MasjidInfo.class);
				i.putExtra(MasjidInfo.SERIALIZED_MASJID, masjid);	
				
				// The position extras are keyed with the package name plus a dot as a prefix,
				// while the masjid extra uses its key unchanged.
				i.putExtra(prefix + MasjidInfo.USER_LAT, MasjidMap.this.userLat);
				i.putExtra(prefix + MasjidInfo.USER_LON, MasjidMap.this.userLon);

				// Request code 0 is not REQUEST_TURN_ON_LOCATION_PROVIDER, so a returned
				// RESULT_CHANGE reloads the markers in onActivityResult.
				MasjidMap.this.startActivityForResult(i, 0);
			}
		});
		
	}
	
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// The location dialog stays open here; the download started by onLocationFound reuses
			// it in onPreExecute and dismisses it when finished.
			onLocationFound(location.getLatitude(), location.getLongitude());
			// The listener removes itself after the first fix, so each live request yields a
			// single onLocationFound.
			lm.removeUpdates(this);	
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	private void goToAddMasjid() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_a_mosque);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				Uri uri = Uri.parse("http://www.prayerdirectory.example/places/new");
				// Opens the fixed page with whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity(intent);
			}
		});
		
		builder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.masjidmap_menu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		super.onOptionsItemSelected(item);
		
	    switch (item.getItemId()) {
		    case R.id.masjidmap_menu_add_masjid:
		    	goToAddMasjid();
		    	return true;
		    case android.R.id.home:
		        NavUtils.navigateUpFromSameTask(this);
		        return true;
		    // Every item, including unknown ones, is reported as handled.
		    default:
		        return true;
	    }
	  }
	
	@Override
	protected void onPause() {
		// Live updates stop while paused; a later getUserLocation registers a new listener.
		if(lm != null && ll != null)
			lm.removeUpdates(ll);
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed and dropped here, not at a pause, so that a download that ends
		// after a pause still closes it.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// adHelper is told of the exit after the superclass has handled back.
		adHelper.onActivityExit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_TURN_ON_LOCATION_PROVIDER) {
			// Retries with false, so a recent last known fix is used when one now exists.
			getUserLocation(false);
		} else if (resultCode == RESULT_CHANGE) {
			// The old markers go with the map's contents, so only the fetched ones are shown.
			map.clear();
			// Redraws the user's circle at the stored position and downloads a fresh list there.
			showLocationOnMap(userLat, userLon);
			queryMasjidsNearby(userLat, userLon);
		}
	}
	
	private void zoomToPosition(double lat, double lon) {		
		CameraUpdate posUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, lon), 
				11); // zoom = 11
		
		map.animateCamera(posUpdate);
	}
	
	private void showLocationOnMap(double lat, double lon) {
		// A 50 m filled circle marks the user; it is not a marker, so it has no entry in
		// markerMasjidsMap.
		CircleOptions circleOptions = new CircleOptions()
			.center(new LatLng(lat, lon))
			.fillColor(Color.parseColor("#396eee"))
			.radius(50)
			.strokeColor(Color.WHITE)
			.strokeWidth(10);
		
		map.addCircle(circleOptions);
	}
	
	private void onLocationFound(double lat, double lon) {
		userLat = lat;
		userLon = lon;
		
		// Clearing first removes the earlier circle and markers, so only the new position's
		// results remain.
		map.clear();
		
		zoomToPosition(lat, lon);
		showLocationOnMap(lat, lon);
		queryMasjidsNearby(lat, lon);
	}
	
	/**
	 * centeredMasjid is used as an index into masjids; taps do nothing when the list is null or
	 * the index is out of range.
	 */
	private class InfoBalloonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {	
			if(masjids != null && centeredMasjid >= 0 && centeredMasjid < masjids.size()) {
				Log.i(TAG, "Info balloon was touched for centered masjid " + centeredMasjid);
				
				String prefix = getPackageName() + ".";
				Intent intent = new Intent(MasjidMap.this, MasjidInfo.class);
			 	Masjid masjid = masjids.get(centeredMasjid);
			 			 	
			 	intent.putExtra(MasjidInfo.SERIALIZED_MASJID, masjid);

				intent.putExtra(prefix + MasjidInfo.USER_LAT, userLat);
				intent.putExtra(prefix + MasjidInfo.USER_LON, userLon);
				
				MasjidMap.this.startActivityForResult(intent, 0);
			}
	    } 
	}
}

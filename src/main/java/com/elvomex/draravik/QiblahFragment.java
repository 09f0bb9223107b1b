/*
 * Shows the direction to the Kabah against the device's compass heading. onCreate registers the
 * fragment as a listener for the first orientation sensor and records whether that worked;
 * onCreateView and onViewCreated then pick the layout and wiring from that flag. Each sensor event
 * recomputes the bearing from the stored microdegree coordinates, updates both readouts and
 * QiblahView, and toasts when the rounded heading matches. onPause unregisters the listener;
 * onResume rereads the location and registers again.
 */
package com.elvomex.draravik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

public class QiblahFragment extends Fragment implements
		SensorEventListener, LocationAwareFragment {
	private static final String TAG = "DraraVik - Qiblah";
		
	View fragmentView;
	Context context;

	SensorManager mSensorManager;
	boolean hasSensor;

	QiblahView qiblahView;
	TextView currentTV;
	TextView correctTV;
	FloatingActionButton problemsButton;

	private int userLat;
	private int userLon;
	private String userLocationName;

	public boolean facingKabah = false;
	Toast facingKabahToast;

	Handler mHandler;

	AdHelper adHelper;

	public final static int MENU_SET_LOCATION = 0;
	public final static int MENU_MASJID_MAP = 1;
	public final static int MENU_SALAH = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		try {

			// The first sensor in the orientation list is used. On a device with none, get(0)
			// throws, and the catch sets hasSensor to false. A false return from registerListener
			// has the same effect. hasSensor must be set here because onCreateView and
			// onViewCreated choose their layout and behaviour from it.
			hasSensor = mSensorManager.registerListener(this, mSensorManager
					.getSensorList(Sensor.TYPE_ORIENTATION).get(0),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			hasSensor = false;
			e.printStackTrace();
			Toast.makeText(context, "NO ORIENTATION SENSOR DETECTED",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (hasSensor) {
			return inflater.inflate(R.layout.qiblah, container, false);
		} else {
			return inflater.inflate(R.layout.qiblah_no_sensor, container, false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// This must be stored before hookElements, because the private findViewById looks up views
		// through it.
		fragmentView = view;

		setupActionBar();
		// The coordinates are loaded before setupNoSensorLayout uses them to print the bearing.
		getStoredLocation();

		hookElements();

		Log.d(TAG, "Has orientation sensor? " + hasSensor);
		if (!hasSensor) {
			setupNoSensorLayout();
		} else {
			problemsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(v
							.getContext());
					builder.setTitle(R.string.qiblah_problems);
					builder.setMessage(R.string.qiblah_fixes);

					builder.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					AlertDialog alert = builder.create();
					alert.show();

				}
			});
		}

		adHelper = new AdHelper(getActivity());
		adHelper.onActivityLoad(AdHelper.AdTriggerEvent.QIBLAH_EXIT);
	}

	private void setupActionBar() {
		// The toolbar belongs to the host activity's layout, so it is looked up there and not in
		// fragmentView.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.root_toolbar);
		toolbar.setTitle(R.string.qiblah);
		toolbar.setSubtitle(PrefHelper.getUserLocationName(context));
	}

	private View findViewById(int id) {
		return fragmentView.findViewById(id);
	}

	private void setupNoSensorLayout() {
		// Prints a fixed bearing. It changes only when this method runs again, as onResume does
		// when registration throws.
		correctTV.setText(Math.round(bearingTo(userLat, userLon)) + "");
	}

	public void getStoredLocation() {
		userLat = PrefHelper.getUserLatitude(context);

		userLon = PrefHelper.getUserLongitude(context);

	}

	protected void hookElements() {
		qiblahView = (QiblahView) findViewById(R.id.qiblahView);
		currentTV = (TextView) findViewById(R.id.qiblah_currentTV);
		correctTV = (TextView) findViewById(R.id.qiblah_correctTV);
		problemsButton = (FloatingActionButton) findViewById(R.id.qiblah_problems);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float azimuth = event.values[0];

		// The bearing is recomputed on every event, so a location reloaded by getStoredLocation
		// takes effect on the next reading.
		double bearing = bearingTo(userLat, userLon);

		// Both values are rounded to whole degrees, so a bearing of 58.4 and an azimuth of 57.6
		// both give 58 and count as facing. The flag limits the toast to once each time that state
		// is entered.
		if ((Math.round(bearing) == Math.round(azimuth)) && !facingKabah) {

			// cancel any previous toast so that it reappears
			if (facingKabahToast != null) {
				facingKabahToast.cancel();
			}

			// create and display toast
			facingKabahToast = Toast.makeText(context,
					"You are now facing the Kabah.", Toast.LENGTH_LONG);
			facingKabahToast.show();

			// update state tracking
			facingKabah = true;
		} else if (Math.round(bearing) != Math.round(azimuth)) {
			// when no longer facing Kabah, state changed back to false
			facingKabah = false;
		}

		currentTV.setText(Math.round(azimuth) + "\u00B0");
		correctTV.setText(Math.round(bearing) + "\u00B0");
		qiblahView.setCorrectDegree(bearing);
		qiblahView.setCurrentDegree(azimuth);

		// The setters only store the values; invalidate schedules onDraw to repaint with them.
		qiblahView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int arg1) {

	}

	@Override
	public void onPause() {
		super.onPause();
		try {

			// Stops sensor callbacks while the fragment is paused; onResume registers again.
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adHelper.onActivityExit();
	}

	@Override
	public void onResume() {
		super.onResume();
		getStoredLocation();

		try {
			// If the orientation sensor list is empty, get(0) throws, and the catch shows the
			// fixed bearing in correctTV instead.
			mSensorManager.registerListener(this, mSensorManager
					.getSensorList(Sensor.TYPE_ORIENTATION).get(0),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			setupNoSensorLayout();
		}
	}

	// user coordinates are stored in microdegrees
	public static double bearingTo(double latUser, double lngUser) {
		double latKabah = 21.42245;
		double lngKabah = 39.826201;

		latUser = Math.toRadians(latUser / 1E6);

		latKabah = Math.toRadians(latKabah);

		// Longitude difference from the user to the Kabah, in degrees, taken before conversion to
		// radians.
		lngKabah = lngKabah - (lngUser / 1E6);
		lngKabah = Math.toRadians(lngKabah);

		double y = Math.sin(lngKabah) * Math.cos(latKabah);
		double x = Math.cos(latUser) * Math.sin(latKabah) - Math.sin(latUser)
				* Math.cos(latKabah) * Math.cos(lngKabah);

		// This is the initial great-circle bearing. For a user at 0,0, y is about 0.596, x is
		// about 0.365, and the result is about 58.5 degrees. atan2 returns -180 to 180, so adding
		// 360 and taking the modulo maps -90 to 270, keeping results in [0, 360).
		double brng = Math.atan2(y, x);
		brng = brng * 180 / Math.PI;
		return (brng + 360) % 360.;
	}

	@Override
	public void onUserLocationUpdate(UserLocation newLocation) {
		// Ignores newLocation and rereads the stored coordinates instead.
		getStoredLocation();
	}

}

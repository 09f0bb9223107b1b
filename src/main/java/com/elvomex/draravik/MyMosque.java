package com.elvomex.draravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elvomex.draravik.push.GCMHelper;
import com.draravik.apiv2.DraraVikApiV2;
import com.draravik.apiv2.Masjid;
import com.draravik.apiv2.PushMessage;
import com.draravik.apiv2.SalahTiming;
import com.draravik.apiv2.SalahTimings;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one mosque's daily iqamah and adhan timings, its monthly info and push messages, and the
 * push-notification opt-in. A stored masjid id of -1 means no mosque has been chosen.
 */
public class MyMosque extends AppCompatActivity {

	/** This can be passed via intent extra to force a timings refresh. */
	public static final String INTENT_KEY_FORCE_REFRESH = "forceRefresh";

	/**
	 * timingStatus takes one of these three values and decides which share message
	 * startShareDialog builds.
	 */
	private static final int TIMING_STATUS_NO_MOSQUE = 0;
	private static final int TIMING_STATUS_NO_TIMINGS = 1;
	private static final int TIMING_STATUS_OK = 2;
	/**
	 * Index order is fajr, dhuhr, asr, maghrib, isha, and it must match the order of the time
	 * arrays built in setTimings.
	 */
	public static final int[] iqamahTexts = { R.id.mymosque_fajrTime,
			R.id.mymosque_dhuhrTime, R.id.mymosque_asrTime, R.id.mymosque_maghribTime,
			R.id.mymosque_ishaTime };
	public static final int[] adhanTexts = { R.id.mymosque_fajrAdhanTime,
			R.id.mymosque_dhuhrAdhanTime, R.id.mymosque_asrAdhanTime,
			R.id.mymosque_maghribAdhanTime, R.id.mymosque_ishaAdhanTime };
	private static final String TAG = "MyMosque";


	Toolbar toolbar; // The Toolbar used instead of ActionBar (supportlib)

	TextView errorTV; // for displaying errors from masjid server (api)
	View infoView; // for displaying no-mosque info
	View timingsContainer; // for timings and messages
	TextView dateTV; // shows the date of the returned set of timings.
	TextView dateInfoTV; //for info about the returned timings
	TextView monthlyInfoTV; //for displaying monthly message
	View pushMessagesContainer;

	CheckBox pushNotificationsCheck;

	
	Masjid currentMasjid;
	

	int masjidId;
	int timingStatus;
	/**
	 * Holds the triggerCallback flag so the checkbox can be set from code without starting a
	 * register or unregister task.
	 */
	SilentCheckBoxListener notificationCheckListener;


	Dialog masjidSearchDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymosque);


		// get a reference to all the views in the initial layout
		hookElements();
		// This must run before any getTimings call, because getTimings clears the cache field when
		// forcing a download and cache stays null until the queue exists.
		initRequestQueue();

		// setup the ActionBar and load appropriate action buttons and
		// titles
		masjidId = PrefHelper.getIqamahMasjidId(this);
		// The toolbar has to be installed before setupNoMosque or setupWithMosque set titles
		// through getSupportActionBar.
		setupActionBar(masjidId);

		// check if we have a selected mosque
		if (masjidId == -1) {
			setupNoMosque();
		} else {
			// a mosque is already selected
			setupWithMosque(masjidId);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mymosque_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The refresh item is hidden when no mosque is set, since getTimings would otherwise
		// request masjid_id=-1.
		if (masjidId == -1) {
			menu.findItem(R.id.mymosque_menu_refresh).setVisible(false);
		} else {
			menu.findItem(R.id.mymosque_menu_refresh).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called from onCreate when a mosque timings should not be shown.
	 */
	private void setupNoMosque() {
		infoView.setVisibility(View.VISIBLE);
		timingStatus = TIMING_STATUS_NO_MOSQUE;
		timingsContainer.setVisibility(View.GONE);
		supportInvalidateOptionsMenu(); // reload the menu without refresh
										// button
	}

	/**
	 * Called from onCreate when a mosque timings should be shown.
	 */
	private void setupWithMosque(int masjidId) {
		infoView.setVisibility(View.GONE); // display the scrollview now
											// instead of empty layout

		boolean forceRefresh = getIntent().getBooleanExtra(
				INTENT_KEY_FORCE_REFRESH, false);
		// When forceRefresh is false, a cached response from the Volley disk cache may be used.
		getTimings(masjidId, forceRefresh); // will fetch (download) the
											// timings
		if (PrefHelper.getMasjidPushNotificationsEnabled(this)) {
			// The checkbox state is restored silently, so this does not register again.
			setPushNotificationChecked(true);
			// A registration stored for a different mosque id is dropped. Unregistering unchecks
			// the box and clears the preference on success, and leaves both as they were on
			// failure.
			if(GCMHelper.getRegisteredMosqueId(this) != masjidId){
				// Registered for another mosque: unsubscribe without showing progress.
				unregisterForNotifications(false);
			}
		}
	}

	/**
	 * Called from onCreate to hook up references to views
	 */
	private void hookElements() {
		toolbar = (Toolbar) findViewById(R.id.mymosque_toolbar);
		errorTV = (TextView) findViewById(R.id.mymosque_error);
		infoView = findViewById(R.id.mymosque_desc);
		timingsContainer = findViewById(R.id.mymosque_timingsContainer);
		pushMessagesContainer = findViewById(R.id.mymosque_pushMessages);
		dateTV = (TextView) findViewById(R.id.mymosque_date);
		dateInfoTV = (TextView) findViewById(R.id.mymosque_dateInfo);
		monthlyInfoTV = (TextView) findViewById(R.id.mymosque_monthlyInfo);
		pushNotificationsCheck = (CheckBox) findViewById(R.id.mymosque_pushNotificationsCheck);
		notificationCheckListener = new SilentCheckBoxListener();
		pushNotificationsCheck.setOnCheckedChangeListener(notificationCheckListener);
	}

	private void setupActionBar(int masjidId) {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title reads "please wait" while timings load, or "mosque not set" when the id is -1.
		setToolbarTitle(R.string.mosque_not_set); // set as default, override with please wait if masjidid
										// is not -1
		if (masjidId != -1) {
			setToolbarTitle(R.string.please_wait);
		}


	}


	private void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	private void setToolbarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.mymosque_menu_share) {
			startShareDialog();

		} else if (id == R.id.mymosque_menu_refresh) {
			getTimings(masjidId, true);

		} else if (id == R.id.mymosque_menu_setMosque) {
			showMasjidSearchDialog();
		}
		// Returning true marks every item as handled, including ids not listed here.
		return true;
	}

	private void startShareDialog() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Use DraraVik!");
		String shareMessage = "";
		// In the two status branches below, currentMasjid is dereferenced, so they need a
		// successful response to have set it first; without one the general message is shared.
		if (timingStatus == TIMING_STATUS_OK && currentMasjid != null) {
			shareMessage = "I just checked " + currentMasjid.name
					+ "'s prayer timings on the #draravik app for my phone! www.prayer-app.example for more info";
		} else if (timingStatus == TIMING_STATUS_NO_TIMINGS && currentMasjid != null) {
			shareMessage = "The timings for " + currentMasjid.name
					+ " need to be updated for this month. #draravik";
		} else {
			shareMessage = "I want my masjid prayer timings on #draravik for Android, iPhone and more! Checkout http://prayer-app.example for more info.";
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		startActivity(Intent.createChooser(shareIntent, "Share DraraVik!"));

	}

	/** Sets the push notification check without firing the event. */
	private void setPushNotificationChecked(boolean checked){
		// The flag is cleared only around setChecked, because setChecked calls the listener
		// synchronously.
		notificationCheckListener.triggerCallback = false;
		pushNotificationsCheck.setChecked(checked);
		notificationCheckListener.triggerCallback = true;
	}
	
	private void registerForNotifications(int masjidId) {
		// Anonymous tasks keep a reference to the activity. This alias gives GCMHelper and
		// ProgressDialog an explicit Context.
		final MyMosque mosque = this;
		AsyncTask<Integer, Void, String> registerTask = new AsyncTask<Integer, Void, String>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				pushNotificationsCheck.setEnabled(false);
				pDialog = ProgressDialog.show(mosque,
						getString(R.string.please_wait),
						getString(R.string.connecting_to_server));
				
			}
				
			@Override
			protected String doInBackground(Integer... params) {
				int masjidId = params[0];
				GCMHelper gcmHelper = new GCMHelper(mosque);
				String regId = gcmHelper.register(mosque, masjidId);
				return regId;
			}

			// This runs on the UI thread. It persists mosque id, app version and registration id
			// only when register returned a non-null id. Otherwise it reverts the box without
			// firing a callback.
			protected void onPostExecute(String regId) {
				try{
					pDialog.dismiss();
				}catch (Exception e){
					e.printStackTrace();
				}
				if (regId != null) {
					//registration was successful
					GCMHelper.storeRegisteredMosqueId(mosque, masjidId);
					GCMHelper.storeRegistrationAppVersion(mosque, DraraVik.getVersionCode(mosque));
					GCMHelper.storeRegistrationId(mosque, regId);
					PrefHelper.setMasjidPushNotificationsEnabled(mosque, true);
					Log.i(TAG, "Successfully registered for push notifications.");
				} else {
					//there was an error while trying to register
					Toast.makeText(MyMosque.this, R.string.not_connected, Toast.LENGTH_LONG).show();
					setPushNotificationChecked(false);
				}
				// The checkbox is re-enabled on both paths, so it never stays disabled after a
				// task completes.
				pushNotificationsCheck.setEnabled(true);
			};
		};
		registerTask.execute(masjidId);
	}

	/**
	 * showProgress=false is used for background clean-ups after a mosque change. In that mode no
	 * dialog or toast is shown.
	 */
	private void unregisterForNotifications(final boolean showProgress) {
		final MyMosque mosque = this;
		AsyncTask<String, Void, Boolean> unregisterTask = new AsyncTask<String, Void, Boolean>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				pushNotificationsCheck.setEnabled(false);
				if (showProgress) {
					pDialog = ProgressDialog.show(mosque,
							getString(R.string.please_wait),
							getString(R.string.connecting_to_server));
				}
			}

			@Override
			protected Boolean doInBackground(String... params) {
				String gcmRegId = params[0];
				GCMHelper gcmHelper = new GCMHelper(mosque);

				boolean unregistered = gcmHelper.unregisterDraraVik(gcmRegId);
				return unregistered;
			}

			// pDialog exists only when showProgress is true, so every dismiss sits behind that
			// check.
			protected void onPostExecute(Boolean success) {
				if (showProgress) {
					try {
						pDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (success) {
					// -1 marks "registered for no mosque", the same sentinel used for masjid ids.
					GCMHelper.storeRegisteredMosqueId(mosque, -1);
					PrefHelper.setMasjidPushNotificationsEnabled(mosque, false);
					Log.i(TAG, "Successfully unsubscribed from push notifications.");
					setPushNotificationChecked(false);
				} else {
					if (showProgress) {
						Toast.makeText(MyMosque.this, R.string.not_connected, Toast.LENGTH_LONG)
								.show();
					}
					setPushNotificationChecked(PrefHelper.getMasjidPushNotificationsEnabled(mosque));
				}
				pushNotificationsCheck.setEnabled(true);
			};
		};
		// The stored registration id is passed to doInBackground as params[0].
		unregisterTask.execute(GCMHelper.getRegistrationId(this));
	}

	/**
	 * Android Volley framework variables
	 */
	RequestQueue mRequestQueue;
	Cache cache;

	/**
	 * Makes a REST call to get the timings in JSON format. The call may fail in
	 * which case an error message is shown. On success, the layout is changed
	 * to display the timings.
	 * 
	 * @param masjidId
	 */
	public void getTimings(int masjidId, boolean forceDownload) {
		if(forceDownload){
			// This wipes the whole disk cache, not only this URL, so the next request must go to
			// the network.
			cache.clear();
		}
		// Old timings and errors are hidden while the request runs. One of the listeners restores
		// a visible state.
		timingsContainer.setVisibility(View.GONE);
		errorTV.setVisibility(View.GONE);
		final ProgressDialog pDialog = ProgressDialog.show(MyMosque.this,
				"Downloading", "Connecting to server...");
		String url = DraraVikApiV2.getMonthlyTimingsUrl(masjidId);
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				url, (String) null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss();
						Log.d(TAG, response.toString());
						infoView.setVisibility(View.GONE);
						timingsContainer.setVisibility(View.VISIBLE);

						//Update the timings
						SalahTimings timings = SalahTimings
								.createFromJson(response);
						// currentMasjid is set before setTimings, because the share text and the
						// push-message click handler read it.
						currentMasjid = timings.masjid;
						setTimings(timings);
						disableAds(timings.masjid);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d(TAG, "Error: " + error.getMessage());
						pDialog.dismiss();

							// Any failure counts as "no timings" for the share message, even a
							// network outage.
							timingStatus = TIMING_STATUS_NO_TIMINGS;
							parseAndShowResponseError(error);
							
					}
				});
		// Adding request to request queue
		initRequestQueue().add(jsonObjReq);
	}

	/**
	 * Takes a Volley error and parses the errors provided in the response and
	 * displays it to the user. If there is no internet connection, error is
	 * caught accordingly. This method also shows the refresh button in the
	 * toolbar.
	 * 
	 * @param error
	 */
	private void parseAndShowResponseError(VolleyError error) {
		// load the refresh button
		MenuItem refreshItem = toolbar.getMenu().findItem(R.id.mymosque_menu_refresh);
		// The refresh button is forced visible here so the user can retry, even though
		// onPrepareOptionsMenu normally controls it. An error that arrives before the menu is
		// built finds no item; onPrepareOptionsMenu then shows it for the chosen mosque.
		if (refreshItem != null) {
			refreshItem.setVisible(true);
		}

		NetworkResponse response = error.networkResponse;
		// A null networkResponse means no HTTP reply was received, which is treated as having no
		// connection. Responses with codes other than 400 show a generic message with the code.
		if (response != null) {
			if (response.statusCode == 400) {
				try {
					// A 400 response carries a JSON object with an "errors" array.
					String jsonString = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers, "utf-8"));
					JSONArray jsonErrors = new JSONObject(jsonString)
							.getJSONArray("errors");
					String[] errors = new String[jsonErrors.length()];
					for (int i = 0; i < errors.length; i++) {
						errors[i] = jsonErrors.getString(i);
					}
					showErrors(errors);
				} catch (Exception e) {
					e.printStackTrace();
					// A malformed body or a missing "errors" key falls back to a generic message
					// that includes the status code.
					showUnknownError(response.statusCode);
				}
			} else {
				showUnknownError(response.statusCode);
			}
		} else {
			showNoNetworkConnection();
		}
	}

	private void showUnknownError(int statusCode) {
		showErrors(new String[] { "There was an unknown error. (" + statusCode + ")" });
	}

	private void showNoNetworkConnection() {
		Toast.makeText(MyMosque.this, R.string.not_connected, Toast.LENGTH_LONG).show();
		setToolbarTitle(R.string.error_try_again);
	}

	/**
	 * Instead of showing the timings and hiding the welcome text, this method
	 * shows only errors and does not even display info.
	 * 
	 * @param errors
	 */
	private void showErrors(String[] errors) {
		errorTV.setVisibility(View.VISIBLE);
		timingsContainer.setVisibility(View.GONE);
		infoView.setVisibility(View.GONE);
		setToolbarTitle(R.string.error_try_again);
		// Display the errors (joined together)
		String display = "";
		for (String err : errors) {
			// Each error is preceded by a blank line, so the text starts with two newlines.
			display += "\n\n" + err;
		}
		errorTV.setText(display);

	}

	private void disableAds(Masjid masjid) {

		if (masjid.adsDisabled) {
			// This stores today's date, for example "2024-03-07", when the masjid has ads turned
			// off.
			String dateStr = new DateTime().toString("yyyy-MM-dd");
			PrefHelper.setMasjidDisabledAdsDate(this, dateStr);
		}

	}

	@SuppressLint("ShowToast")
	public void setTimings(SalahTimings timings) {
		setToolbarTitle(timings.masjid.name);

		DateTime now = new DateTime();
		SalahTiming st = timings.getClosestTiming(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());
		// getClosestTiming is given today's date. A null result means none could be matched and
		// the view switches to the missing-timings state.
		if (st == null) { // there weren't timings for today
			timingStatus = TIMING_STATUS_NO_TIMINGS;
			showMissingTimings();
			return;
		}
		timingStatus = TIMING_STATUS_OK;
		
		// Only the month and day come from the timing. A later month than the current one, such
		// as a December timing read in January, belongs to the previous year.
		DateTime dt = new DateTime().withMonthOfYear(st.month).withDayOfMonth(st.day);
		if (st.month > now.getMonthOfYear()) {
			dt = dt.minusYears(1);
		}
		DateTimeFormatter dtf = DateTimeFormat.forPattern("MMMM d, yyyy");
		dateTV.setText(getString(R.string.timings_from) + " " + dtf.print(dt.getMillis()));
		

		

		String[] iqamahTimes = { st.fajr, st.dhuhr, st.asr,
				st.maghrib, st.isha };
		String[] adhanTimes = { st.fajr_adhan,
				st.dhuhr_adhan, st.asr_adhan,
				st.maghrib_adhan, st.isha_adhan };

		int i;
		for (i = 0; i < iqamahTimes.length; i++) {
			TextView tv = (TextView) findViewById(iqamahTexts[i]);
			// Null or empty times are shown as "---".
			tv.setText((iqamahTimes[i] != null && iqamahTimes[i].length() > 0) ? iqamahTimes[i] : "---");
		}
		for (i = 0; i < adhanTimes.length; i++) {
			TextView tv = (TextView) findViewById(adhanTexts[i]);
			tv.setText((adhanTimes[i] != null && adhanTimes[i].length() > 0) ? adhanTimes[i] : "---");
		}

		// Warn the user if the shown timings are more than 15 days old
		int daysOld = Days.daysBetween(dt, new DateTime()).getDays();
		if (daysOld > 15) {
			dateInfoTV
					.setText("These timings are more than "
							+ daysOld
							+ " days old. Please ask your masjid to update these timings on our website.");
			dateInfoTV.setVisibility(View.VISIBLE);
		} else {
			dateInfoTV.setVisibility(View.GONE);
		}

		setMonthlyInfo(timings);
		showPushMessages(timings);
	}

	private void setMonthlyInfo(SalahTimings timings){
		Spanned html = Html.fromHtml(timings.masjid.monthlyInfo);
		monthlyInfoTV.setText(html);
	}

	@SuppressWarnings("deprecation")
	public void showPushMessages(SalahTimings timings) {
		LinearLayout messageListContainer = (LinearLayout) findViewById(R.id.mymosque_pushMessagesList);

		// Old rows are cleared so a refresh does not duplicate messages.
		messageListContainer.removeAllViews();

		List<PushMessage> msgs = timings.getPushMessages();
		// A null list hides both the messages and the opt-in checkbox. An empty list shows the
		// container with no rows.
		if (msgs == null) {
			pushMessagesContainer.setVisibility(View.GONE);
			pushNotificationsCheck.setVisibility(View.GONE);
		} else {
			pushMessagesContainer.setVisibility(View.VISIBLE);
			pushNotificationsCheck.setVisibility(View.VISIBLE);
			for (int i = 0; i < msgs.size(); i++) {
				final PushMessage msg = msgs.get(i);

				View v = getLayoutInflater().inflate(
						R.layout.push_message_row, null);
				TextView content = (TextView) v
						.findViewById(R.id.push_message_content);
				TextView date = (TextView) v
						.findViewById(R.id.push_message_date);
				content.setText(msg.content);
				Log.i(TAG, "Message date is: " + msg.sentAt);
				Log.i(TAG, "Current date is " + new Date().getTime());
				String dateStr = DateFormat
						.format("K:mma 'on' E MMM d yyyy", msg.sentAt)
						.toString();
				date.setText(dateStr);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				v.setLayoutParams(lp);
				messageListContainer.addView(v);
				v.setOnClickListener(new PushMessageClickListener(msg));
			}
		}

	}

	public void showMissingTimings() {
		setToolbarTitle(R.string.error_try_again);
		errorTV.setVisibility(View.VISIBLE);
		errorTV.setText("No timings available.");
		dateTV.setText("No timings available.");
		int i;

		for (i = 0; i < iqamahTexts.length; i++) {
			TextView tv = (TextView) findViewById(iqamahTexts[i]);
			tv.setText("---");
		}
		for (i = 0; i < adhanTexts.length; i++) {
			TextView tv = (TextView) findViewById(adhanTexts[i]);
			tv.setText("---");
		}
		monthlyInfoTV.setText("");
		pushMessagesContainer.setVisibility(View.GONE);
		pushNotificationsCheck.setVisibility(View.GONE);
	}

	/**
	 * Shows the dialog that allows the user to search for their masjid.
	 */
	public void showMasjidSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.find_your_mosque);
		View contentView = getLayoutInflater().inflate(R.layout.dialog_searchmasjid, null);
		builder.setView(contentView);

		final EditText editText = (EditText) contentView
				.findViewById(R.id.dialog_searchmasjid_edit);
		Button searchButton = (Button) contentView
				.findViewById(R.id.dialog_searchmasjid_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String query = editText.getText().toString();
				// Queries shorter than 3 characters are ignored and the dialog stays open.
				if (query.length() >= 3) {
					Intent i = new Intent(MyMosque.this,
							MasjidSearch.class);
					i.putExtra(MasjidSearch.EXTRA_QUERY, query);
					// Request code 1 is matched in onActivityResult. MasjidSearch is expected to
					// store the chosen id and return RESULT_MASJID_SET.
					startActivityForResult(i, 1);
					masjidSearchDialog.dismiss();
				}
			}
		});
		masjidSearchDialog = builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == MasjidSearch.RESULT_MASJID_SET) {
			// Intent returned ok
			masjidId = PrefHelper.getIqamahMasjidId(this);
			supportInvalidateOptionsMenu(); // reload the menu with the refresh button
			getTimings(masjidId, true);
			// A push subscription for the previous mosque is removed quietly.
			if(masjidId != GCMHelper.getRegisteredMosqueId(this)){
				// Registered for another mosque: unsubscribe without showing progress.
				unregisterForNotifications(false);
			}
		}
	}

	
	private RequestQueue initRequestQueue(){
		if(mRequestQueue == null){
			cache = new DiskBasedCache(getCacheDir(),
					1024 * 1024);
			Network network = new BasicNetwork(new HurlStack());
			// The queue is created lazily and only once, and the cache it uses is the same object
			// that getTimings clears.
			mRequestQueue = new RequestQueue(cache, network);
			mRequestQueue.start();
		}
		return mRequestQueue;
		}

	@Override
	protected void onDestroy() {
		// The queue's dispatcher threads end with the screen.
		if (mRequestQueue != null) {
			mRequestQueue.stop();
		}
		super.onDestroy();
	}
	
	private class SilentCheckBoxListener implements CheckBox.OnCheckedChangeListener{

		public boolean triggerCallback = true;
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The flag is false only while setPushNotificationChecked changes the box from code.
			if(triggerCallback){
				if (isChecked) {
					int masjidId = PrefHelper.getIqamahMasjidId(MyMosque.this);
					// Checking the box with no mosque selected does nothing, and the box stays
					// checked.
					if (masjidId != -1) {
						registerForNotifications(masjidId);
					}
				} else {
					unregisterForNotifications(true);
				}
			}
		}
		
	}
	
	private class PushMessageClickListener implements View.OnClickListener {
		PushMessage message;

		public PushMessageClickListener(PushMessage message) {
			this.message = message;
		}

		public void onClick(View v) {
			Intent intent = new Intent(MyMosque.this,
					PushMessageActivity.class);
			intent.putExtra(PushMessageActivity.EXTRA_KEY_PUSH_MESSAGE, message);
			intent.putExtra(PushMessageActivity.EXTRA_KEY_MASJID, currentMasjid);
			startActivity(intent);
		}
	}
}

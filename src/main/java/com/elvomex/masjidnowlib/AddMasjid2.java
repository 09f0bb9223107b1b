/*
 * Collects details for a new mosque and sends them as a form POST. Coordinates arrive as intent
 * extras from AddMasjid, and the address and city extras prefill the form when present. On save,
 * checkFields requires a name, a city and both coordinates. submitFields then reads every field on
 * the UI thread and gives a form-encoded request to a worker thread, which reports the outcome
 * through a toast posted back via mHandler. The screen sets result 1 and finishes right after
 * starting the upload, without waiting for the reply.
 */
package com.elvomex.masjidnowlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import com.elvomex.draravik.R;
import com.elvomex.draravik.ServerUtilities;

public class AddMasjid2 extends Activity {
	private int masjidLat = 0;
	private int masjidLon = 0;

	private TextView masjidNameTV;
	private TextView websiteTV;
	private TextView phoneTV;
	private TextView addressTV;
	private TextView cityTV;
	private TextView stateTV;
	private Spinner countrySpinner;
	private TextView postalTV;
	private Spinner jummah1Spinner;
	private Spinner jummah2Spinner;
	private CheckBox womensCheck;
	private Button saveButton;
	private Button discardButton;

	/**
	 * The worker thread writes messageId just before posting showToastRunnable, which reads it on
	 * the UI thread to choose the string resource.
	 */
	int messageId = 0;
	Handler mHandler;
	Runnable showToastRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(AddMasjid2.this, messageId, Toast.LENGTH_SHORT)
					.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addmasjid2);
		
		hookElements();
		setDefaults();
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkFields()) {
					submitFields();
					// Result 1 is set whether or not the upload later succeeds, because the
					// request runs in the background.
					setResult(1);
					
					AddMasjid2.this.finish();
				} else {
					Toast.makeText(AddMasjid2.this, R.string.fill_required_fields,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddMasjid2.this.finish();
			}
		});
	}

	protected void hookElements() {
		masjidNameTV = (TextView) findViewById(R.id.addmasjid2_name);
		websiteTV = (TextView) findViewById(R.id.addmasjid2_websiteAddress);
		phoneTV = (TextView) findViewById(R.id.addmasjid2_phone);
		addressTV = (TextView) findViewById(R.id.addmasjid2_address);
		
		cityTV = (TextView) findViewById(R.id.addmasjid2_city);
		stateTV = (TextView) findViewById(R.id.addmasjid2_state);
		countrySpinner = (Spinner) findViewById(R.id.addmasjid2_country_spinner);
		postalTV = (TextView) findViewById(R.id.addmasjid2_postalCode);
		
		jummah1Spinner = (Spinner) findViewById(R.id.addmasjid2_jummah1);
		jummah2Spinner = (Spinner) findViewById(R.id.addmasjid2_jummah2);
		womensCheck = (CheckBox)findViewById(R.id.addmasjid2_women);
		
		saveButton = (Button) findViewById(R.id.addmasjid2_saveButton);
		discardButton = (Button) findViewById(R.id.addmasjid2_discardButton);
	}

	protected void setDefaults() {
		try {

			// getStringExtra returns null when the extra is absent, as on the GPS path; the catch
			// only logs the exception.
			String prefCity = getIntent().getStringExtra("Masjid City");
			String prefAddress = getIntent().getStringExtra("Masjid Address");

			cityTV.setText(prefCity);
			addressTV.setText(prefAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This sits outside the try block, so the default country is set even if prefilling fails.
		countrySpinner.setSelection(224);
	}

	protected boolean checkFields() {
		boolean goodToSubmit = false;

		String name = masjidNameTV.getText().toString();
		String city = cityTV.getText().toString();

		// check name and city
		if (name.length() != 0 && city.length() != 0) {

			//check lat/lon
			masjidLat = getIntent().getIntExtra("Masjid Latitude", 0);
			masjidLon = getIntent().getIntExtra("Masjid Longitude", 0);

			// A missing extra reads as 0, so 0 stands for no location; an exact 0 on either axis
			// is refused too.
			if (masjidLat != 0 && masjidLon != 0) {
				goodToSubmit = true;
			}
		}

		return goodToSubmit;
	}

	protected void submitFields() {
		// masjidLon, used below, is only set by checkFields, so submitFields must be called after
		// it.
		int latitude = getIntent().getIntExtra("Masjid Latitude", 0);
		String name = masjidNameTV.getText().toString().trim();
		String url = websiteTV.getText().toString().trim();
		String phone = phoneTV.getText().toString().trim();
		String address = addressTV.getText().toString().trim();
		String city = cityTV.getText().toString().trim();
		String state = stateTV.getText().toString().trim();
		// The selected item id is used as an index into the country_names array, so the spinner's
		// entries must line up with that array; the two jummah lookups work the same way.
		String countryLong = getResources().getStringArray(R.array.country_names)[(int)countrySpinner.getSelectedItemId()];
		String zip = postalTV.getText().toString().trim();
		String jummah1 = getResources().getStringArray(R.array.jummah_times)[(int)jummah1Spinner.getSelectedItemId()];
		String jummah2 = getResources().getStringArray(R.array.jummah_times)[(int)jummah2Spinner.getSelectedItemId()];
		// The checked state becomes the text "true" or "false".
		String womens = womensCheck.isChecked() + "";
		
		final HttpClient httpclient = new DefaultHttpClient();
		// The endpoint string passes through ServerUtilities.serverUrl before the request is
		// built.
		final HttpPost httppost = new HttpPost(ServerUtilities.serverUrl("http://www.mosque-listings.example/android/masjidadd.php"));

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("latitude",latitude + ""));
		nameValuePairs.add(new BasicNameValuePair("longitude",masjidLon + ""));
		nameValuePairs.add(new BasicNameValuePair("name", name + ""));
		nameValuePairs.add(new BasicNameValuePair("address", address + ""));
		nameValuePairs.add(new BasicNameValuePair("city", city + ""));
		nameValuePairs.add(new BasicNameValuePair("state", state + ""));
		nameValuePairs.add(new BasicNameValuePair("country", countryLong + ""));
		nameValuePairs.add(new BasicNameValuePair("zipcode", zip + ""));
		nameValuePairs.add(new BasicNameValuePair("phone", phone + ""));
		nameValuePairs.add(new BasicNameValuePair("website", url + ""));
		nameValuePairs.add(new BasicNameValuePair("jummah1", jummah1 + ""));
		nameValuePairs.add(new BasicNameValuePair("jummah2", jummah2 + ""));
		nameValuePairs.add(new BasicNameValuePair("womens", womens + ""));
		
		mHandler = new Handler();
		Thread submitThread = new Thread(new Runnable() {
			public void run() {
				try {
					// If encoding fails, the exception is only logged, the entity stays unset and
					// the post is still sent.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Execute HTTP Post Request
				try {
					httpclient.execute(httppost);

					messageId = R.string.mosque_submitted_thank_you;
					mHandler.post(showToastRunnable);
					AddMasjid2.this.finish();
				} catch (ClientProtocolException e) {
					messageId = R.string.error_try_again;
					mHandler.post(showToastRunnable);
					e.printStackTrace();
				} catch (IOException e) {
					messageId = R.string.not_connected;
					mHandler.post(showToastRunnable);
					e.printStackTrace();
				}
				// Shutdown runs after success and after either caught error, releasing the
				// client's connections.
				httpclient.getConnectionManager().shutdown();
			}
		});
		submitThread.start();
	}

}

/*
 * Shows an about screen without a window title. It fills a heading from the app name and version
 * resources, adds a fixed block of credits and contact text, and wires two image buttons that each
 * open a store listing through an ACTION_VIEW intent. onCreate sets the layout before setText and
 * setOnClickListeners run, because both look up views in it.
 */
package com.elvomex.masjidnowlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import com.elvomex.draravik.R;

public class About extends Activity {
	TextView titleText;
	ImageButton iceDashButton;
	ImageButton draraVikProButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only takes effect before the content view is set, so it has to stay
		// above setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		setText();
		setOnClickListeners();
	} // end onCreate

	private void setText() {
		titleText = (TextView) findViewById(R.id.about_title);
		// The heading is the name, a space, then v and the version, e.g. a version resource of 2.1
		// gives "Name v2.1".
		titleText.setText(this.getString(R.string.app_name) + " v"
				+ this.getString(R.string.app_version));

		TextView aboutText = (TextView) findViewById(R.id.about_text);
		aboutText
				.setText("DraraVik was designed and developed by me, Sam Rivers. If you like the program, please follow the link above to buy the Pro version.\n\n"
						+ "DraraVik was based on an idea by Alex Moreno (alexmoreno.example).\n\n"
						+ "DraraVik's prayer times are based on the Javascript code available at http://tanzil.info/ and I attemped to make the times as accurate as possible.\n\n "
						+ "If you have any comments, suggestions, or concerns, please email me directly at developer@mail.example.\n\n"
						+ " Also, please check out my other apps listed above. I appreciate your support!");
	}

	private void setOnClickListeners() {
		// iceDash
		iceDashButton = (ImageButton) findViewById(R.id.about_iceDash);
		// Each button builds an ACTION_VIEW intent on a market: URI, so the device's store app
		// opens the listing; if no app handles that scheme, startActivity throws
		// ActivityNotFoundException.
		iceDashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.elvomex.icedash2"));
				startActivity(i);
			}
		});

		// masjidnowpro
		draraVikProButton = (ImageButton) findViewById(R.id.about_draraVikPro);
		draraVikProButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse("market://details?id=com.elvomex.masjidnowpro"));
				startActivity(i);
			}
		});
	}
}

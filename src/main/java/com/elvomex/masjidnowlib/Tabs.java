/*
 * Hosts the app's three main screens as tabs, each backed by its own activity launched from an
 * Intent, and opens on the first tab.
 */
package com.elvomex.masjidnowlib;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import com.elvomex.draravik.Home;
import com.elvomex.draravik.MasjidMap;
import com.elvomex.draravik.Qiblah;
import com.elvomex.draravik.R;

public class Tabs extends TabActivity {
	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tabs);

		Resources res = getResources();
		tabHost = getTabHost();

		// add tabs here for home, qiblah and mosques; start up home
		// first

		// home tab
		Intent intent = new Intent().setClass(this, Home.class);
		// The tab tags are home, news and schedule. Code that selects a tab by tag must use these
		// strings, not the indicator labels.
		TabHost.TabSpec spec = tabHost.newTabSpec("home").setIndicator("Home",
				res.getDrawable(R.drawable.ic_salah)).setContent(intent);
		tabHost.addTab(spec);

		// qiblah tab
		intent = new Intent().setClass(this, Qiblah.class);
		spec = tabHost.newTabSpec("news").setIndicator("Qiblah",
				res.getDrawable(R.drawable.ic_qiblah)).setContent(intent);
		tabHost.addTab(spec);

		// mosques tab
		intent = new Intent().setClass(this, MasjidMap.class);
		spec = tabHost.newTabSpec("schedule").setIndicator("Mosques",
				res.getDrawable(R.drawable.ic_masjid)).setContent(intent);
		tabHost.addTab(spec);

		// Index 0 is the home tab, because it was added first.
		tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
			}
		});
	}

	/**
	 * Paints every tab black and removes its padding, then paints the current tab black as well.
	 */
	private void setTabColors() {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(
					Color.BLACK); // unselected
			tabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(Color.BLACK); // selected
	}
}

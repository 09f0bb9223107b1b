/*
 * Screen that hosts QiblahFragment in the root_content container of its layout.
 */
package com.elvomex.draravik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the qiblah on its own screen.
 */
public class Qiblah extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qiblah_activity);
		// Add the fragment only on first creation; after a recreation the fragment manager
		// restores the existing one, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.root_content, new QiblahFragment()).commit();
		}
	}
}

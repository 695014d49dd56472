/*
 * Shows the static manual layout and does nothing else.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's manual (string manual).
 */
public class ManualActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
	}
}

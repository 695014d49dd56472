/*
 * Shows the alert layout as a window that a touch outside does not close, and fills the options
 * menu from the alertdialog menu resource.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;


public class AlertdialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alertdialog);
		setFinishOnTouchOutside(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alertdialog, menu);
		return true;
	}
}

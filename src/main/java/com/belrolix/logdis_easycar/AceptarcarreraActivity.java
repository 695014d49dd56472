/*
 * Shows the accept-ride screen as a window with the launcher icon in its title bar, which a touch
 * outside does not close. It reads an optional "id" extra, which stays 0 when the intent carries
 * no extras.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;


public class AceptarcarreraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left-icon feature has to be requested before setContentView, and the drawable for it
		// can only be set after that call.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_aceptarcarrera);
		setFinishOnTouchOutside(false);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		int id = 0;
		if (extras != null) {
			id = extras.getInt("id");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.aceptarcarrera, menu);
		return true;
	}

}

/*
 * Reads the last known location from GlobalVars, prints it and hands it to a map app as a geo URI
 * with a labelled pin.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the driver's current position on the device's map app.
 */
public class MapaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);
		TextView output = (TextView) findViewById(R.id.mapa_output);

		Location location = GlobalVars.getInstance().getCurrentLocation();
		// No fix yet: the screen stays open with the wait message and no map is started.
		if (location == null) {
			output.setText("A\u00fan no se conoce su posici\u00f3n, espere la se\u00f1al del GPS");
			return;
		}
		String latLng = location.getLatitude() + "," + location.getLongitude();
		output.setText("Su posici\u00f3n: " + latLng);
		try {
			// Example: latitude -0.18 and longitude -78.46 give geo:-0.18,-78.46?q=-0.18,-78.46(Mi
			// taxi).
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng + "(Mi taxi)")));
		} catch (ActivityNotFoundException e) {
			output.setText("Su posici\u00f3n: " + latLng + "\n\nNo hay una aplicaci\u00f3n de mapas instalada");
		}
	}
}

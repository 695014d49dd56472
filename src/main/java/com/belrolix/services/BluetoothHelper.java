/*
 * Wraps BluetoothService with a plain main-looper handler, which receives the state messages and
 * does nothing with them, and offers the dialog shown when Bluetooth is off.
 */
package com.belrolix.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The printer link of the screens that only connect and stop it (no screen follows its states).
 */
public class BluetoothHelper extends BluetoothService {

	/**
	 * Request code of the enable prompt; the calling activity gets the outcome in onActivityResult
	 * under this code.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	public static boolean BLUETOOTH_ENABLED = false;

	public BluetoothHelper(Context context) {
		super(context, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Asks to switch Bluetooth on. SI asks the system to enable it; NO stops the link and closes the
	 * screen.
	 */
	public static void noBluetooth(final Activity activity, final BluetoothHelper helper) {
		// Not cancelable, so the driver must pick one of the two buttons; Back does not dismiss
		// it.
		new AlertDialog.Builder(activity)
				.setTitle("Importante!")
				.setMessage("El bluetoth se encuentra desactivado, desea activarlo para continuar?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// helper may be null, in which case only the screen is closed.
						if (helper != null) helper.stop();
						activity.finish();
					}
				})
				.show();
	}
}

/*
 * Shows a dialog offering to install the scanner app; Instalar opens its store page and Cancelar
 * only closes the dialog.
 */
package com.belrolix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The voucher scan needs the QR Droid app (package la.droid.qr).
 */
public class QRDroidService {

	public static void qrDroidRequired(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("QR Droid requerido")
				.setMessage("Para escanear el voucher necesita la aplicaci\u00f3n QR Droid. Desea instalarla?")
				.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the store page through a market URI rather than starting the
						// scanner itself.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=la.droid.qr")));
					}
				})
				.setNegativeButton("Cancelar", null)
				.show();
	}
}

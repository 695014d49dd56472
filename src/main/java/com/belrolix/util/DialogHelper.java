/*
 * Keeps one shared progress dialog at a time and shows simple alert dialogs. showNotification
 * closes any previous progress dialog first, so dialogs never stack, and closeNotification does
 * nothing when none is open.
 */
package com.belrolix.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a request runs, and plain message dialogs.
 */
@SuppressWarnings("deprecation")
public class DialogHelper {

	private static DialogHelper instance = new DialogHelper();

	private ProgressDialog notification;

	public static DialogHelper getInstance() {
		return instance;
	}

	public void showNotification(Context context, String text) {
		closeNotification();
		// Indeterminate and not cancelable, so it stays until closeNotification is called.
		notification = ProgressDialog.show(context, "", text, true, false);
	}

	public void closeNotification() {
		if (notification != null && notification.isShowing()) notification.dismiss();
		notification = null;
	}

	public void alertDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Aceptar", null)
				.show();
	}
}

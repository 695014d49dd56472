/*
 * Stand-in for Google's push client library (com.google.android.gcm), which no registry serves
 * here. The receiver the manifest names for the c2dm intents: it hands each one to the app's
 * GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Google's receiver also takes a wake lock and sets an OK result here; this stub does
		// neither.
		context.startService(intent);
	}
}

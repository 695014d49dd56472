/*
 * Base for the app tests: each test starts a fresh host and stops it afterwards, and gets helpers
 * to read CARRERAS, seed rides, press dialog buttons and follow started screens. Helpers that
 * trigger work end with host.settle or host.waitFor, so assertions see the result.
 */
package com.belrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import com.belrolix.host.AndroidHost;
import com.belrolix.logdis_easycar.DataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app on the Robolectric host with the backend stand-in; helpers to look at what it did. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected AndroidHost host;

	@Before
	public void startHost() throws Exception {
		host = AndroidHost.start();
	}

	@After
	public void stopHost() {
		host.stop();
	}

	/** The columns of the first row the query finds, joined by "|", or null. */
	protected String row(String sql, String... args) {
		// A new connection per call, closed before returning.
		DataBaseHelper db = new DataBaseHelper(host.app).open();
		Cursor c = db.rawQuery(sql, args);
		String row = null;
		if (c.moveToFirst()) {
			StringBuilder b = new StringBuilder();
			// Every column is read as a string; a NULL column is appended as the text null.
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
			row = b.toString();
		}
		c.close();
		db.close();
		return row;
	}

	protected int rideCount() {
		// COUNT(*) always yields one row, so row never returns null here.
		return Integer.parseInt(row("SELECT COUNT(*) FROM CARRERAS"));
	}

	/** A CARRERAS row as the push and poll code stores it. */
	protected void insertRide(int id, int tipo, int estado, String idcliente, int reservas) {
		ContentValues values = new ContentValues();
		values.put("ID_CARRERA", id);
		values.put("TIPO", tipo);
		values.put("ESTADO", estado);
		values.put("IDCLIENTE", idcliente);
		values.put("CLIENTERESERVAS", reservas);
		values.put("CLIENTE", "Ana Torres");
		values.put("DIRECCION", "Av. Amazonas N24-03");
		values.put("UBICACION", "-0.1807,-78.4678");
		values.put("MOVIL", "0991234567");
		DataBaseHelper db = new DataBaseHelper(host.app).open();
		db.insert("CARRERAS", values);
		db.close();
	}

	protected AlertDialog dialog() {
		// Null when no alert dialog has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		host.settle();
	}

	/** Waits for the app to start a screen and opens it as the system would. */
	protected Activity follow(Class<? extends Activity> expected) {
		// peek leaves the intent queued for getNextStartedActivity below, which consumes it.
		host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		Intent next = shadowOf(host.app).getNextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		// Opened with the app's own intent, so its extras reach the new screen.
		return host.open(expected, next).get();
	}

	protected static int drawable(ImageView view) {
		// Icons are compared by the R.drawable id the drawable was created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}

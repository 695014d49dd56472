/*
 * Sends push intents through host and checks their effects: rows in the CARRERAS table, the offer
 * and message lists in GlobalVars, notifications looked up by id, and the dashboard's sensor
 * icons. As the assertions show, each push type posts under its own id: 1 chat, 2 ride, 3 offer, 4
 * assigned offer, 5 cancellation, 6 client message. Location fixes go to taxipagoService and
 * connectivity changes go out as a broadcast. The device status set by status() decides whether
 * ride pushes and polled rides are taken, so each test sets it before the step that depends on it.
 */
package com.belrolix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageButton;

import com.belrolix.host.AndroidHost;
import com.belrolix.logdis_easycar.*;
import com.belrolix.models.Carrera;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push messages, location tracking, the network sensor and the push and poll rules they rest on. */
public class PushTrackingTest extends JobTestBase {

	/**
	 * The expected sound URI, built from the package and the raw resource id. Ride and
	 * assigned-offer notifications use it, while offers use the system default sound.
	 */
	private static final String MITAXI = "android.resource://com.belrolix.logdis_easycar/" + R.raw.mitaxi;

	private NotificationManager notes() {
		return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification note(int id) {
		// Returns null when no notification has that id; the rules tests use this to show that
		// nothing was posted.
		return shadowOf(notes()).getNotification(id);
	}

	private String text(int id) {
		return note(id).extras.getString(Notification.EXTRA_TEXT);
	}

	private void push(String type, String id, String message) {
		// Every push carries zona "Sur" and cliente "Pedro Ruiz". The offer's "sector" and the
		// ride row's CLIENTE column are checked against these values.
		host.push(new Intent().putExtra("type", type).putExtra("id", id).putExtra("zona", "Sur")
				.putExtra("cliente", "Pedro Ruiz").putExtra("message", message));
	}

	private void status(int status) {
		GlobalVars.getInstance().setDeviceStatus(host.app, status);
	}

	private int offers() {
		return GlobalVars.getInstance().getOfertas().size();
	}

	private static int icon(Activity screen, int id) {
		// The drawable resource id currently on the button, compared against R.drawable ids.
		return drawable((ImageButton) screen.findViewById(id));
	}

	/** Push messages: each push type updates rows, offers, screens and notifications; a registration id reaches the backend. */
	@Test
	public void pushesActByTypeAndRegistrationIsSent() {
		push("oferta", "203", "");
		// The offer's sector is taken from the push's zona.
		assertEquals("Sur", GlobalVars.getInstance().getOfertas().get(0).get("sector"));
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, note(3).sound);
		push("eliminar_oferta", "203", "");
		assertEquals(0, offers());
		// Status 1 is set first, because the rules test shows that a ride push is ignored
		// otherwise.
		status(1);
		push("carrera", "150", "");
		// A "carrera" push is stored as TIPO 1, ESTADO 1, with the push's client name.
		assertEquals("1|1|Pedro Ruiz", row("SELECT TIPO, ESTADO, CLIENTE FROM CARRERAS WHERE ID_CARRERA=150"));
		assertEquals(MITAXI, String.valueOf(note(2).sound));
		push("asignacion_oferta", "151", "");
		// An assigned offer is stored like a ride but with TIPO 3.
		assertEquals("3|1", row("SELECT TIPO, ESTADO FROM CARRERAS WHERE ID_CARRERA=151"));
		assertEquals(MITAXI, String.valueOf(note(4).sound));
		push("chat", "0", "Dirijase al norte");
		assertEquals("Dirijase al norte", text(1));
		assertEquals(2, GlobalVars.getInstance().getMessages().size());
		Carrera ride = new Carrera();
		// The client-message push is sent while a current ride carrying client id "7" is set.
		ride.setVal(Carrera.INDEX_IDCLIENTE, "7", 0);
		GlobalVars.getInstance().setCarreraObj(ride);
		push("mensaje_cliente", "0", "Bajo en un minuto");
		assertEquals("Bajo en un minuto", text(6));
		assertEquals(2, GlobalVars.getInstance().getClientesMessages().size());
		push("cancelar_carrera", "150", "El cliente cancelo");
		// Cancelling deletes ride 150's row, posts the message under id 5 and starts
		// CancelarcarreraActivity with the same message.
		assertNull(row("SELECT * FROM CARRERAS WHERE ID_CARRERA=150"));
		assertEquals("El cliente cancelo", text(5));
		Intent dialog = shadowOf(host.app).getNextStartedActivity();
		assertEquals(CancelarcarreraActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("El cliente cancelo", dialog.getStringExtra("message"));
		// Each type's notification keeps its own tap action.
		assertFalse(shadowOf(note(2).contentIntent).isCanceled());
		// A registration broadcast in the app's category carries the id. The backend receives it
		// in the background as the device's gcmcode, so the test waits for it.
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(host.app.getPackageName()).putExtra("registration_id", "APA91-reg"));
		host.waitFor(() -> "APA91-reg".equals(host.backend.device(AndroidHost.IMEI).optString("gcmcode")));
	}

	/** Location tracking: fixes report position and stored status; a polled ride is stored and notified once; GPS and status reach the icons. */
	@Test
	public void locationFixesReportStatusStoreThePolledRideOnceAndSetIcons() throws Exception {
		host.launch();
		// The status and GPS icons checked below belong to the dashboard reached from the launch.
		Activity dash = follow(DashboardActivity.class);
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// The first fix arrives while the status is not 1; it reports the position but stores no
		// ride.
		fix(lm, -0.18, 1000);
		host.waitFor(() -> "-0.18,-78.47".equals(host.backend.device(AndroidHost.IMEI).optString("ubicacion")));
		assertEquals(0, rideCount());
		// Once the status is 1, the next fix's report also polls the backend, which stores ride
		// 101 and notifies it under id 2.
		status(1);
		fix(lm, -0.19, 3000);
		// The first fix's task may still be running and poll the ride itself, so wait for the second fix's report too.
		host.waitFor(() -> icon(dash, R.id.status_sensor) == R.drawable.device_status_disponible && note(2) != null
				&& "-0.19,-78.47".equals(host.backend.device(AndroidHost.IMEI).optString("ubicacion")));
		assertEquals(1, host.backend.device(AndroidHost.IMEI).getInt("estado"));
		assertEquals("1|1", row("SELECT TIPO, ESTADO FROM CARRERAS WHERE ID_CARRERA=101"));
		assertEquals(MITAXI, String.valueOf(note(2).sound));
		// The notifications are cleared so that the third fix can show that the same polled ride
		// is neither stored nor notified again.
		notes().cancelAll();
		fix(lm, -0.20, 5000);
		// The latitude -0.20 reaches the backend as "-0.2", the default formatting of the double.
		host.waitFor(() -> "-0.2,-78.47".equals(host.backend.device(AndroidHost.IMEI).optString("ubicacion")));
		host.settle();
		assertEquals(1, rideCount());
		assertEquals(0, shadowOf(notes()).size());
		// Turning the GPS provider off and on swaps the gps icon between device_gps_off and
		// device_gps_on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.settle();
		assertEquals(R.drawable.device_gps_off, icon(dash, R.id.gps_sensor));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.settle();
		assertEquals(R.drawable.device_gps_on, icon(dash, R.id.gps_sensor));
		// Destroying the service must unregister its location listener.
		host.taxipagoService.onDestroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	private void fix(LocationManager lm, double lat, long dt) {
		// SEND_LOCATION is set again before every fix, so each fix is reported.
		host.taxipagoService.SEND_LOCATION = true;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-78.47);
		l.setAccuracy(5);
		// Each fix is dated dt ms ahead, so successive fixes carry increasing times; for example,
		// dt 3000 gives an elapsed time of 3 000 000 000 ns.
		l.setTime(System.currentTimeMillis() + dt);
		l.setElapsedRealtimeNanos(dt * 1000000);
		shadowOf(lm).simulateLocation(l);
		// Settling lets the service's work for this fix run before the caller asserts.
		host.settle();
	}

	/** Network sensor: a connectivity change makes the network icon follow. */
	@Test
	public void connectivityChangeSetsTheNetworkIcon() {
		Activity dash = host.open(DashboardActivity.class).get();
		// With no active network the icon turns off; with a connected Wi-Fi network it turns on.
		network(null);
		assertEquals(R.drawable.device_network_off, icon(dash, R.id.network_sensor));
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(R.drawable.device_network_on, icon(dash, R.id.network_sensor));
	}

	private void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// The broadcast is what makes the receiver read the new network state; settle lets the
		// icon update before the check.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
	}

	/** Rules: a ride push is ignored unless the device is available (MULTI_SERVICE off), and is stored and notified once. */
	@Test
	public void ridePushNeedsAvailabilityAndIsStoredOnce() {
		// The device is not yet at status 1, so this push stores no row and posts no notification.
		push("carrera", "150", "");
		assertEquals(0, rideCount());
		assertNull(note(2));
		// MULTI_SERVICE lets the ride in without status 1. It is a static flag, so the finally
		// block resets it to keep it from leaking into later tests.
		GlobalVars.MULTI_SERVICE = true;
		try {
			push("carrera", "150", "");
		} finally {
			GlobalVars.MULTI_SERVICE = false;
		}
		assertEquals(1, rideCount());
		notes().cancelAll();
		status(1);
		// A second push with the same id at status 1 adds no row and no new notification.
		push("carrera", "150", "");
		assertEquals(1, rideCount());
		assertNull(note(2));
	}

	/** Rules: a pushed offer is listed and notified once, removed by id, and ignored with two rides stored. */
	@Test
	public void offersAreDeduplicatedAndRemoved() {
		push("oferta", "203", "");
		notes().cancelAll();
		// A repeated offer id is neither listed again nor notified again.
		push("oferta", "203", "");
		assertEquals(1, offers());
		assertNull(note(3));
		// Removing an id that is not listed leaves the list unchanged.
		push("eliminar_oferta", "204", "");
		assertEquals(1, offers());
		push("eliminar_oferta", "203", "");
		assertEquals(0, offers());
		// With two rides stored, a new offer is not listed.
		insertRide(101, 1, 1, "7", 3);
		insertRide(102, 1, 1, "7", 3);
		push("oferta", "205", "");
		assertEquals(0, offers());
	}
}

/*
 * Drives the payment screen end to end against the in-process backend held by host. Each payment
 * test first seeds a metered ride through payScreen and then answers the screen's dialogs by
 * clicking. Afterwards it checks the backend ride record, the stored device status, the local ride
 * rows and the receipt text collected in GlobalVars.PRINT_OUTPUT. The receipt tests open
 * ImprimirActivity directly with a stored printer address and follow the Bluetooth-on and
 * Bluetooth-off paths. payScreen must run before any payment click, because it sets the ride to
 * charge and clears the receipt text.
 */
package com.belrolix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrolix.host.AndroidHost;
import com.belrolix.logdis_easycar.*;
import com.belrolix.models.Carrera;
import com.belrolix.services.HttpRequestHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Payment of the finished ride and the printed receipt. */
public class PaymentTest extends JobTestBase {

	/**
	 * Bluetooth address stored as the chosen printer. The typed-voucher test needs it so that the
	 * print question is asked, and the receipt tests need it so that the screen has a device to
	 * connect to.
	 */
	private static final String PRINTER = "00:11:22:33:44:55";

	/** The payment screen of a metered ride (accepted ride 101 or a ride the backend does not know). */
	private CobrosmetodosActivity payScreen(int id) {
		// This always names ride 101, whatever id is passed, so for any other id the backend holds
		// no matching ride; the refused-payment test relies on that.
		new HttpRequestHelper(host.app).respuestaCarreraAsignada(101, 1);
		Carrera c = new Carrera();
		c.setId(id);
		c.setTipo(1);
		c.setMedicion(1);
		c.setTiempoDuracion("00:12:30");
		c.setKms("3.20");
		c.setCosto("4.50");
		// The screen reads the ride to charge from the GlobalVars singleton, so it must be set
		// before the screen opens; its cost "4.50" is what the backend and the receipt later show.
		GlobalVars.getInstance().setCarreraObj(c);
		// Local row for the ride; rideCount() falls to 0 when a payment or a cancellation deletes
		// it.
		insertRide(id, 1, 4, "7", 3);
		// Status 4 is the in-ride state (CURSO DESTINO); a completed cash payment must bring it
		// back to 1.
		GlobalVars.getInstance().setDeviceStatus(host.app, 4);
		// Clearing the receipt text lets each test see only what its own payment printed, and lets
		// the refused test assert that nothing was printed.
		GlobalVars.PRINT_OUTPUT = "";
		return host.open(CobrosmetodosActivity.class).get();
	}

	private void payCash(Activity screen) {
		screen.findViewById(R.id.btn_efectivo).performClick();
		// The cash button only asks for confirmation; the payment request is sent when the
		// positive button is pressed.
		press(dialog(), BUTTON_POSITIVE);
	}

	private void waitTitle(String title) {
		// The result dialog appears after a background request, so this polls. String.valueOf
		// turns a null title into "null", so the condition fails instead of throwing.
		host.waitFor(() -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
	}

	private Intent started() {
		// Peeking waits without consuming; getNextStartedActivity then removes the intent, so a
		// later call sees the next started screen.
		host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		return shadowOf(host.app).getNextStartedActivity();
	}

	private void confirmVoucher(String number) {
		// The confirmation dialog's view is a TextView whose text starts with the number and a
		// newline; for V-555 that is "Voucher: V-555\n".
		assertTrue(((TextView) shadowOf(dialog()).getView()).getText().toString().startsWith("Voucher: " + number + "\n"));
		press(dialog(), BUTTON_POSITIVE);
	}

	/** Cash: ride finished on the backend, device available, receipt kept, row deleted, back to rides. */
	@Test
	public void cashPaymentFinishesTheRideAndGoesBackToRides() throws Exception {
		CobrosmetodosActivity screen = payScreen(101);
		payCash(screen);

		// The rides screen is started only after the finish request, so waiting for it also waits
		// for the backend update checked below.
		assertEquals(CarrerasActivity.class.getName(), started().getComponent().getClassName());
		JSONObject ride = host.backend.ride(101);
		assertEquals("terminada", ride.getString("estado"));
		// tipo_cobro is "1" for cash; the voucher test below expects "2".
		assertEquals("1", ride.getString("tipo_cobro"));
		assertEquals("4.50", ride.getString("costo"));
		assertEquals(1, GlobalVars.getInstance().getDeviceStatus(host.app));
		// The receipt carries the ride id after "Autorizacion: ", here 101.
		assertTrue(GlobalVars.PRINT_OUTPUT.contains("Autorizacion: 101"));
		assertTrue(GlobalVars.PRINT_OUTPUT.contains("Costo: $ 4.50"));
		assertEquals(0, rideCount());
		assertTrue(screen.isFinishing());
	}

	/** Typed voucher with a printer set: voucher sent and printed, the print question opens the receipt screen. */
	@Test
	public void typedVoucherIsSentAndThePrintQuestionOpensTheReceipt() throws Exception {
		// With a printer stored, the finish dialog asks whether to print, and its positive button
		// opens the receipt screen.
		GlobalVars.getInstance().setPrinterMacDevice(host.app, PRINTER);
		CobrosmetodosActivity screen = payScreen(101);
		screen.findViewById(R.id.btn_voucher).performClick();
		// Item 0 of the voucher choice is typed entry; item 1 is the QR scan used in the next
		// test.
		shadowOf(dialog()).clickOnItem(0);
		((EditText) shadowOf(dialog()).getView()).setText("V-555");
		press(dialog(), BUTTON_POSITIVE);
		confirmVoucher("V-555");

		// This title appears only after the voucher has been sent, so the backend fields are read
		// after this wait.
		waitTitle("Carrera Finalizada");
		assertEquals("V-555", host.backend.ride(101).getString("voucher"));
		assertEquals("2", host.backend.ride(101).getString("tipo_cobro"));
		assertTrue(GlobalVars.PRINT_OUTPUT.contains("Voucher: V-555"));
		press(dialog(), BUTTON_POSITIVE);
		assertEquals(ImprimirActivity.class.getName(), started().getComponent().getClassName());
	}

	/** Scanned voucher: without QR Droid an install prompt, with it the scanned number is charged. */
	@Test
	public void scannedVoucherUsesQrDroidOrAsksToInstallIt() throws Exception {
		CobrosmetodosActivity screen = payScreen(101);
		// With activity checking on, starting an intent that nothing resolves throws; this is how
		// the scan with no QR Droid installed leads to the install prompt.
		shadowOf(host.app).checkActivities(true);
		screen.findViewById(R.id.btn_voucher).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("QR Droid requerido", shadowOf(dialog()).getTitle());
		// Checking is turned off again so that the store intent from the prompt and the later scan
		// intent can start without a resolving app.
		shadowOf(host.app).checkActivities(false);
		press(dialog(), BUTTON_POSITIVE);
		assertEquals("market://details?id=la.droid.qr", started().getDataString());

		screen.findViewById(R.id.btn_voucher).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// The second scan is started for a result. Feeding back the "la.droid.qr.result" extra
		// stands in for the scanner's answer.
		IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("la.droid.qr.scan", scan.intent.getAction());
		shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "QR-77"));
		confirmVoucher("QR-77");
		// The scanned voucher is sent in the background, so the backend is polled for it.
		host.waitFor(() -> "QR-77".equals(host.backend.ride(101).optString("voucher")));
	}

	/** Status 2, no answer and status 3: their dialogs; only the cancelled ride loses its row, none frees the device. */
	@Test
	public void refusedPaymentsShowTheirDialogs() {
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		CobrosmetodosActivity screen = payScreen(999);
		// A device id other than AndroidHost.IMEI gets backend status 2, shown as "Error de
		// permisos", and the row is kept.
		shadowOf(phone).setDeviceId("000000000000000");
		payCash(screen);
		waitTitle("Error de permisos");
		assertEquals(1, rideCount());

		shadowOf(phone).setDeviceId(AndroidHost.IMEI);
		System.setProperty("http.proxyPort", "1");
		payCash(screen);
		waitTitle("Error");
		assertEquals(1, rideCount());

		System.setProperty("http.proxyPort", Integer.toString(host.backend.port()));
		payCash(screen);
		// Ride 999 is unknown to the backend, so it answers status 3. The screen shows "Carrera
		// Eliminada" and deletes the row.
		waitTitle("Carrera Eliminada");
		assertEquals(0, rideCount());
		// After the cancellation the current ride is kept, the device is not freed, nothing is
		// printed and no screen is started.
		assertEquals(999, GlobalVars.getInstance().getCarreraObj().getId());
		assertNotEquals(1, GlobalVars.getInstance().getDeviceStatus(host.app));
		assertEquals("", GlobalVars.PRINT_OUTPUT);
		assertNull(shadowOf(host.app).peekNextStartedActivity());
	}

	/** Receipt printing: the receipt screen connects to the stored printer and prints over the link. */
	@Test
	public void receiptScreenConnectsToThePrinterAndPrints() {
		// With the adapter enabled, the screen connects to the stored address instead of prompting
		// to enable Bluetooth.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GlobalVars.getInstance().setPrinterMacDevice(host.app, PRINTER);
		// The receipt screen shows PRINT_OUTPUT as the text to print, as the print_output
		// assertion confirms.
		GlobalVars.PRINT_OUTPUT = "Costo: $ 4.50";
		ImprimirActivity screen = host.open(ImprimirActivity.class).get();
		TextView status = screen.findViewById(R.id.status_output);

		// The connection is made asynchronously, so the test waits until the status text starts
		// with "Conectado a: ".
		host.waitFor(() -> status.getText().toString().startsWith("Conectado a: "));
		assertEquals("Costo: $ 4.50", ((TextView) screen.findViewById(R.id.print_output)).getText().toString());
		// Once connected, printing is enabled and connecting is disabled.
		assertTrue(screen.findViewById(R.id.btn_imprimir).isEnabled());
		assertFalse(screen.findViewById(R.id.btn_conectar).isEnabled());
		screen.findViewById(R.id.btn_imprimir).performClick();
		host.settle();
		// An empty log under BLUETOOTH_SERVICE after settling is the check that writing to the
		// printer logged no failure.
		assertTrue(ShadowLog.getLogsForTag("BLUETOOTH_SERVICE").isEmpty());
	}

	/** Receipt printing with Bluetooth off: the enable prompt, SI asks the system to enable it, no crash. */
	@Test
	public void receiptScreenWithBluetoothOffAsksToEnableIt() {
		// With Bluetooth off, opening the screen shows the "Importante!" prompt.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		GlobalVars.getInstance().setPrinterMacDevice(host.app, PRINTER);
		ActivityController<ImprimirActivity> controller = host.open(ImprimirActivity.class);

		assertEquals("Importante!", shadowOf(dialog()).getTitle());
		press(dialog(), BUTTON_POSITIVE);
		// Pressing SI starts the system's enable request for a result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
		// Running the full teardown with Bluetooth still off checks that stop and destroy complete
		// without throwing.
		controller.pause().stop().destroy();
	}
}

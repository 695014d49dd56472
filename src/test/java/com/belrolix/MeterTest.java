/*
 * Drives the meter screens through the rides screen and checks what reaches the CARRERAS row and
 * the taximetro preferences, where the running meter keeps its distance, costs and elapsed time.
 * From the expectations, setTaximetroParams takes the start fee, the waiting charge per minute,
 * the charge per kilometre and the minimum fare, in that order. Tests that read a live tick wait
 * on a stored value rather than a fixed delay.
 */
package com.belrolix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.belrolix.logdis_easycar.*;
import com.belrolix.services.CarrerasService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The taximeter, the agreed-fare ride and the meter rules: tick, minimum fare, service restart. */
public class MeterTest extends JobTestBase {

	private SharedPreferences meter() {
		return host.app.getSharedPreferences("taximetro", 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean ticked(String time) {
		// Any hh:mm:ss value other than all zeros, meaning the clock has advanced at least once.
		return time.matches("\\d\\d:\\d\\d:\\d\\d") && !time.equals("00:00:00");
	}

	private static Location at(double lat, float speed) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(-78.4678);
		l.setSpeed(speed);
		return l;
	}

	/**
	 * Opens the rides screen, taps the given meter button, confirms the dialog and opens the
	 * screen the app then starts.
	 */
	private Activity startMeter(int button, Class<? extends Activity> screen) {
		CarrerasActivity rides = host.open(CarrerasActivity.class).get();
		host.settle();
		rides.findViewById(button).performClick();
		press(dialog(), BUTTON_POSITIVE);
		return follow(screen);
	}

	/** Ends an agreed-fare ride typing the amount. */
	private void endAgreed(Activity screen, String amount) {
		screen.findViewById(R.id.action_taximetro_btn).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(amount);
		press(dialog(), BUTTON_POSITIVE);
	}

	/** Waits for a tick that read the given latitude; a consistent copy of the stored meter. */
	private Map<String, ?> tickAt(double lat) {
		// Compared as float because preferences store a float; comparing with the double -0.18
		// would never match.
		host.waitFor(() -> meter().getFloat("latitud", 0) == (float) lat);
		return meter().getAll();
	}

	@SuppressWarnings("unchecked")
	private static float f(Map<String, ?> m, String key) {
		// The raw cast lets getOrDefault accept 0f, so a key not stored yet reads as 0.
		return (Float) ((Map<String, Object>) m).getOrDefault(key, 0f);
	}

	/** Taximeter: ticks are shown; ending stops the meter, charges the stored minimum fare, row ESTADO 4, payment opens. */
	@Test
	public void taximeterShowsTicksAndEndingChargesTheMinimumFare() {
		GlobalVars.getInstance().setTaximetroParams(host.app, 0.40f, 0.13f, 0.45f, 2.50f);
		GlobalVars.getInstance().setCurrentLocation(at(-0.1807, 0));
		Activity t = startMeter(R.id.btn_taximetro_gps, TaximetroActivity.class);
		host.waitFor(() -> ticked(text(t, R.id.left_output_bar)));
		assertTrue(text(t, R.id.output).startsWith("$ 0.4"));
		assertEquals("0.0 K/h", text(t, R.id.center_output_bar));
		assertEquals("0.00 Kms", text(t, R.id.right_output_bar));

		t.findViewById(R.id.action_taximetro_btn).performClick();
		// Read while the confirmation dialog is open; the stored TIEMPO_DURACION must equal this
		// shown time.
		String shown = text(t, R.id.left_output_bar);
		press(dialog(), BUTTON_POSITIVE);
		follow(CobrosmetodosActivity.class);
		// The short run costs less than the 2.50 minimum, so 2.50 is charged; COSTO and KMS are
		// stored with two decimals.
		assertEquals("4|2.50|0.00|" + shown, row("SELECT ESTADO, COSTO, KMS, TIEMPO_DURACION FROM CARRERAS"));
		assertFalse(meter().getBoolean(CarrerasService.TAXIMETRO_ESTADO, true));
	}

	/** Agreed-fare ride: the agreed-fare screen shows the elapsed time; the typed amount is charged and payment opens. */
	@Test
	public void agreedFareShowsElapsedTimeAndChargesTheTypedAmount() {
		// Ride 101 with ESTADO 2; starting the agreed-fare meter must set ESTADO 3 and MEDICION 4,
		// as checked next.
		insertRide(101, 1, 2, "7", 3);
		Activity p = startMeter(R.id.btn_tiempo_pactado, CarrerapactadaActivity.class);
		assertEquals("101|3|4", row("SELECT ID_CARRERA, ESTADO, MEDICION FROM CARRERAS"));
		host.waitFor(() -> ticked(text(p, R.id.output)));
		endAgreed(p, "7.5");
		follow(CobrosmetodosActivity.class);
		assertEquals("4|7.50", row("SELECT ESTADO, COSTO FROM CARRERAS"));
		assertFalse(meter().getBoolean(CarrerasService.TAXIMETRO_ESTADO, true));
	}

	/** Minimum fare: a blank agreed amount counts as 1, kept when above the stored minimum. */
	@Test
	public void blankAgreedAmountCountsAsOneAgainstTheStoredMinimum() {
		GlobalVars.getInstance().setTaximetroParams(host.app, 0.40f, 0.13f, 0.45f, 0.50f);
		// The blank amount counts as 1, above the 0.50 minimum, so 1.00 is stored.
		endAgreed(startMeter(R.id.btn_tiempo_pactado, CarrerapactadaActivity.class), " ");
		assertEquals("4|1.00", row("SELECT ESTADO, COSTO FROM CARRERAS"));
	}

	/** A lone decimal point counts as 1 too, instead of crashing the accept button. */
	@Test
	public void loneDecimalPointCountsAsOne() {
		GlobalVars.getInstance().setTaximetroParams(host.app, 0.40f, 0.13f, 0.45f, 0.50f);
		endAgreed(startMeter(R.id.btn_tiempo_pactado, CarrerapactadaActivity.class), ".");
		assertEquals("4|1.00", row("SELECT ESTADO, COSTO FROM CARRERAS"));
	}

	/** Tick: waiting fare under 15 km/h even when moving, distance fare above it clamped to 200 m, start fee in the total. */
	@Test
	public void tickChargesWaitingBelow15KmhAndClampedDistanceAbove() {
		// Start fee 1.00, waiting 0.60 per minute (0.01 per second), 2.00 per kilometre, minimum
		// 3.00.
		GlobalVars.getInstance().setTaximetroParams(host.app, 1.00f, 0.60f, 2.00f, 3.00f);
		// 3.5 m/s is 12.6 km/h, below the 15 km/h limit, so moving still counts as waiting.
		GlobalVars.getInstance().setCurrentLocation(at(-0.18, 3.5f));
		host.carrerasService.gestionarMedicionCarreras(CarrerasService.MEDICION_CARRERA_GPS, 1);
		tickAt(-0.18);
		// 0.01 degrees of latitude is about 1.1 km, yet no distance is charged at this speed.
		GlobalVars.getInstance().setCurrentLocation(at(-0.17, 3.5f));
		Map<String, ?> slow = tickAt(-0.17);
		assertEquals(0f, f(slow, "distancia"), 0);
		assertEquals((Integer) slow.get("segundos") * 0.01f, f(slow, "costo_espera"), 0.0001f);
		assertEquals(1.00f + f(slow, "costo_espera"), f(slow, "costo_total"), 0.0001f);

		// 5 m/s is 18 km/h, above the limit; the 1.1 km jump is clamped to 200 m, which at 2.00
		// per km costs 0.40.
		GlobalVars.getInstance().setCurrentLocation(at(-0.16, 5f));
		Map<String, ?> fast = tickAt(-0.16);
		assertEquals(200f, f(fast, "distancia"), 0.001f);
		assertEquals(0.40f, f(fast, "costo_recorrido"), 0.0001f);
		// Total is start 1.00 plus distance 0.40 plus the waiting so far.
		assertEquals(1.40f + f(fast, "costo_espera"), f(fast, "costo_total"), 0.0001f);
	}

	/** A recreated service resumes the stored totals and time when the meter is started again. */
	@Test
	public void recreatedServiceResumesTheStoredTotalsAndTime() {
		// Stored state of a running meter at 0:05:59; commit writes it synchronously before the
		// service is rebuilt.
		meter().edit().putBoolean(CarrerasService.TAXIMETRO_ESTADO, true).putFloat("distancia", 1500)
				.putFloat("costo_espera", 0.5f).putFloat("costo_recorrido", 0.675f).putFloat("costo_total", 1.575f)
				.putInt("horas", 0).putInt("minutos", 5).putInt("segundos", 59).commit();
		host.carrerasService.onDestroy();
		host.carrerasService = Robolectric.buildService(CarrerasService.class).create().get();
		host.carrerasService.gestionarMedicionCarreras(CarrerasService.MEDICION_CARRERA_GPS, 1);
		host.waitFor(() -> meter().getInt("segundos", 59) != 59);
		Map<String, ?> m = meter().getAll();
		// One second after 5:59 the seconds roll over to 0 and the minutes to 6.
		assertEquals("6:0", m.get("minutos") + ":" + m.get("segundos"));
		assertEquals(1500f, f(m, "distancia"), 0);
		// That tick adds one second of waiting at 0.13 per minute, a rate this test expects
		// although it sets no parameters.
		assertEquals(0.5f + 0.13f / 60, f(m, "costo_espera"), 0.0001f);
		// The total is rebuilt as start fee 0.40 plus the stored distance and waiting costs: 1.575
		// was 0.40 + 0.675 + 0.5.
		assertEquals(0.40f + 0.675f + 0.5f + 0.13f / 60, f(m, "costo_total"), 0.0001f);
	}
}

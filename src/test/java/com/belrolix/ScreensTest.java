/*
 * Checks the remaining screens. The configuration screen must store a Bluetooth printer picked
 * from the paired devices. The history screen must list the rides finished through
 * HttpRequestHelper. The map screen must hand a known position to another app as a geo: intent.
 * The manual screen and two floating dialog screens complete the set. finishedRide goes through
 * the app's own requests, so the history reads back what the backend recorded. The history helper
 * waits until the list adapter is replaced, because the list is rebuilt after a date is picked.
 */
package com.belrolix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolix.logdis_easycar.*;
import com.belrolix.models.Carrera;
import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Configuration, history, map, manual and the dialog screens. */
public class ScreensTest extends JobTestBase {

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A street ride created and finished on the backend through the app's requests. */
	private void finishedRide(String costo) {
		HttpRequestHelper http = new HttpRequestHelper(host.app);
		Carrera c = new Carrera();
		// The new street ride's id comes from index 1 of the array that
		// getProcessCarreraCursoDestino returns.
		c.setId(http.getProcessCarreraCursoDestino(0, 2)[1]);
		c.setTipo(2);
		c.setMedicion(1);
		c.setTipoCobro(1);
		c.setKms("1.00");
		c.setCosto(costo);
		GlobalVars.getInstance().setCarreraObj(c);
		// 1 is the return value the test expects when the finish request succeeds.
		assertEquals(1, http.getProcessTerminarCarrera());
	}

	/** Picks a date in the menu's date dialog and waits for the list to be rebuilt. */
	private ListAdapter history(HistorialActivity screen, int y, int m, int d) {
		ListView list = screen.findViewById(R.id.listaItems);
		// The old adapter is kept so the wait below can detect the rebuilt list.
		ListAdapter before = list.getAdapter();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.set_date_historial));
		((DatePicker) shadowOf(dialog()).getView()).updateDate(y, m, d);
		press(dialog(), BUTTON_POSITIVE);
		host.waitFor(() -> list.getAdapter() != before);
		return list.getAdapter();
	}

	@SuppressWarnings("unchecked")
	private static String cell(ListAdapter rows, int row, String key) {
		// Each history row is a map keyed by column name, such as "id", "hora", "costo" and
		// "sector".
		return ((Map<String, String>) rows.getItem(row)).get(key);
	}

	/** Configuration: "No asignado", the picker lists paired devices; the printer pick is stored and shown, the taximeter pick is not. */
	@Test
	public void configurationStoresThePrinterPickedFromPairedDevices() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("MPT-II");
		shadowOf(bt).setBondedDevices(Set.of(printer));
		ConfiguracionActivity config = host.open(ConfiguracionActivity.class).get();
		assertEquals("No asignado", text(config, R.id.value_impresora));

		ArrayList<View> taximeter = new java.util.ArrayList<>();
		// The taximeter button is found by its text.
		config.getWindow().getDecorView().findViewsWithText(taximeter, "Taximetro Bluetooth", View.FIND_VIEWS_WITH_TEXT);
		// Both buttons open the same picker. Only the printer pick, made second, may change the
		// printer label.
		for (View button : new View[] {taximeter.get(0), config.findViewById(R.id.select_impresora_btn)}) {
			button.performClick();
			IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();
			// The picker is built from the intent the configuration screen started, and its result
			// is passed back by hand.
			DeviceBluetoothActivity picker = Robolectric.buildActivity(DeviceBluetoothActivity.class, pick.intent).setup().get();
			ListView list = picker.findViewById(R.id.paired_devices);
			// Each paired device is listed as its name and address on two lines.
			assertEquals("MPT-II\n00:11:22:33:44:55", list.getAdapter().getItem(0));
			list.performItemClick(null, 0, 0);
			assertTrue(picker.isFinishing());
			shadowOf(config).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			if (button == taximeter.get(0)) assertEquals("No asignado", text(config, R.id.value_impresora));
		}
		assertEquals("00:11:22:33:44:55", text(config, R.id.value_impresora));
		// Reopening the screen still shows the address, so the printer pick was stored and not
		// just displayed.
		assertEquals("00:11:22:33:44:55", text(host.open(ConfiguracionActivity.class).get(), R.id.value_impresora));
	}

	/** History: the day's finished rides under a header with their TOTAL; a day without rides shows the placeholder. */
	@Test
	public void historyShowsTheDaysRidesWithHeaderAndTotal() {
		finishedRide("4.50");
		finishedRide("3.25");
		HistorialActivity screen = host.open(HistorialActivity.class).get();
		LocalDate today = LocalDate.now();

		ListAdapter rows = history(screen, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
		// The list has four rows: a header row with id "AUT", the two rides, and a TOTAL row; 4.50
		// + 3.25 gives "$7.75".
		assertEquals(4, rows.getCount());
		assertEquals("AUT", cell(rows, 0, "id"));
		assertEquals("4.50", cell(rows, 1, "costo"));
		assertTrue(cell(rows, 2, "hora").matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("TOTAL", cell(rows, 3, "hora"));
		assertEquals("$7.75", cell(rows, 3, "costo"));

		// A past day with no finished rides gives a single placeholder row.
		rows = history(screen, 2020, 0, 1);
		assertEquals(1, rows.getCount());
		assertEquals("No existe historial", cell(rows, 0, "sector"));
	}

	/** History rule: costs are shown with two decimals and one the backend cannot read counts as 0 in the TOTAL. */
	@Test
	public void historyCountsUnreadableCostsAsZero() {
		finishedRide("3");
		finishedRide("n/a");
		LocalDate today = LocalDate.now();
		ListAdapter rows = history(host.open(HistorialActivity.class).get(), today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
		// The cost "n/a" is shown as "0.00", so the total is 3 + 0 = "$3.00".
		assertEquals("0.00", cell(rows, 2, "costo"));
		assertEquals("$3.00", cell(rows, 3, "costo"));
	}

	/** Map: no position yet: a message; after a GPS fix: the position goes to a map app as a geo: intent. */
	@Test
	public void mapHandsTheCurrentPositionToAMapApp() {
		// Before any fix the screen shows a message and starts nothing.
		assertTrue(text(host.open(MapaActivity.class).get(), R.id.mapa_output).startsWith("A\u00fan no se conoce"));
		assertNull(shadowOf(host.app).peekNextStartedActivity());

		// The service must be running to receive the simulated fix that the map screen then reads.
		host.app.startService(new Intent(host.app, TaxipagoService.class));
		host.settle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-0.1807);
		fix.setLongitude(-78.4678);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.settle();

		MapaActivity map = host.open(MapaActivity.class).get();
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The position goes to the geo: URI both as the coordinates and as a query labelled "Mi
		// taxi".
		assertEquals("geo:-0.1807,-78.4678?q=-0.1807,-78.4678(Mi taxi)", view.getDataString());
		assertEquals("Su posici\u00f3n: -0.1807,-78.4678", text(map, R.id.mapa_output));
	}

	/** Help: the manual screen shows the app's manual. */
	@Test
	public void manualShowsTheManual() {
		ManualActivity manual = host.open(ManualActivity.class).get();
		// The text must equal the R.string.manual resource.
		assertEquals(manual.getString(R.string.manual), text(manual, R.id.manual_text));
	}

	/** Dialog screens: the accept-ride and alert screens open as floating dialog windows. */
	@Test
	public void acceptRideAndAlertScreensOpenAsDialogs() {
		Intent accept = new Intent(host.app, AceptarcarreraActivity.class).putExtra("id", 101);
		// The accept-ride screen is built with a ride id extra, and both screens must report
		// floating windows.
		assertTrue(Robolectric.buildActivity(AceptarcarreraActivity.class, accept).setup().get().getWindow().isFloating());
		assertTrue(host.open(AlertdialogActivity.class).get().getWindow().isFloating());
	}
}

/*
 * Covers device status changes, the assigned-ride dialog, the start of the GPS taximeter, the ride
 * queue and the cancellation screen. Each test checks the local CARRERAS table, the stored status,
 * the backend's device and ride records, and the meter state. Status values read as
 * EstadosActivity shows them: 1 DISPONIBLE, 2 NO DISPONIBLE, 3 CURSO CLIENTE, 4 CURSO DESTINO. The
 * meter state combines the flag in the "taximetro" preferences with CarrerasService's timer read
 * by reflection, and the tests expect both on or both off together.
 */
package com.belrolix;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolix.host.AndroidHost;
import com.belrolix.logdis_easycar.*;
import com.belrolix.services.CarrerasService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Device status, assigned ride, start of metering, ride queue, cancelled ride. */
public class RidesTest extends JobTestBase {

	private int status() {
		return GlobalVars.getInstance().getDeviceStatus(host.app);
	}

	private int backendStatus() {
		// optInt returns 0 when the backend record has no estado.
		return host.backend.device(AndroidHost.IMEI).optInt("estado");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Stored meter flag and whether the service's timer exists, as "flag/timer". */
	private String meter() {
		try {
			// The timer field is private, so it is read by reflection. A renamed field becomes a
			// test failure through the AssertionError.
			Field timer = CarrerasService.class.getDeclaredField("timerTaximetroGps");
			timer.setAccessible(true);
			// Yields, for example, "true/true" after the GPS meter starts and "false/false" after
			// a delete or cancellation resets it.
			return host.app.getSharedPreferences("taximetro", 0).getBoolean(CarrerasService.TAXIMETRO_ESTADO, false)
					+ "/" + (timer.get(host.carrerasService) != null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private CarrerasActivity rides() {
		CarrerasActivity a = host.open(CarrerasActivity.class).get();
		// Settling lets the screen's startup work, such as showing the assigned-ride dialog,
		// finish before the test looks for dialogs.
		host.settle();
		return a;
	}

	/** Device status: the status is shown, and each button stores the status and sends it to the backend. */
	@Test
	public void statusButtonsStoreSendAndShowTheStatus() {
		EstadosActivity a = host.open(EstadosActivity.class).get();
		// The default status shows as NO DISPONIBLE.
		assertEquals("NO DISPONIBLE", text(a, R.id.output_status));
		a.findViewById(R.id.btn_disponible).performClick();
		// The status is stored at once on the click, but the backend and the label change only
		// after the request, hence the wait.
		assertEquals(1, status());
		host.waitFor(() -> backendStatus() == 1 && "DISPONIBLE".equals(text(a, R.id.output_status)));
		a.findViewById(R.id.btn_nodisponible).performClick();
		host.waitFor(() -> backendStatus() == 2 && "NO DISPONIBLE".equals(text(a, R.id.output_status)));
		assertEquals(2, status());
	}

	/** Device status during a ride (3, 4): neither button changes the status; a toast refuses it. */
	@Test
	public void statusCannotBeChangedByHandDuringARide() {
		for (int ride : new int[] {3, 4}) {
			GlobalVars.getInstance().setDeviceStatus(host.app, ride);
			EstadosActivity a = host.open(EstadosActivity.class).get();
			assertEquals(ride == 3 ? "CURSO CLIENTE" : "CURSO DESTINO", text(a, R.id.output_status));
			// For each in-ride status, the test clicks the button that would change it: DISPONIBLE
			// while at 3, NO DISPONIBLE while at 4.
			a.findViewById(ride == 3 ? R.id.btn_disponible : R.id.btn_nodisponible).performClick();
			host.settle();
			assertEquals("No es posible cambiar de estado mientras se encuentra realizando un servicio",
					ShadowToast.getTextOfLatestToast());
			assertEquals(ride, status());
		}
		// The backend stays at status 2, so neither refused click reached it.
		assertEquals(2, backendStatus());
	}

	/** Assigned ride: accepting stores the backend's ride data and the service moves the ride to curso cliente. */
	@Test
	public void acceptingAnAssignedRideMovesItToCursoCliente() {
		// The row starts with ESTADO 1 and no client, which makes the screen ask about the new
		// assigned ride.
		insertRide(101, 1, 1, "0", 0);
		CarrerasActivity a = rides();
		assertEquals("Nueva carrera asignada", shadowOf(dialog()).getTitle());
		press(dialog(), BUTTON_POSITIVE);
		// Accepting fills ESTADO 2, IDCLIENTE 7 and CLIENTERESERVAS 3 from the backend's ride, and
		// the device moves to status 3, shown as curso_cliente on the backend.
		host.waitFor(() -> "2|7|3".equals(row("SELECT ESTADO, IDCLIENTE, CLIENTERESERVAS FROM CARRERAS WHERE ID_CARRERA=101"))
				&& backendStatus() == 3);
		assertEquals(3, status());
		assertEquals("curso_cliente", host.backend.ride(101).optString("estado"));
		assertEquals("Ana Torres\nAv. Amazonas N24-03", text(a, R.id.carreras_ouput));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tool_bar).getVisibility());
		assertTrue(a.findViewById(R.id.btn_llamarcliente).isEnabled());
		assertTrue(a.findViewById(R.id.btn_mensajecliente).isEnabled());
	}

	/** Assigned ride: rejecting deletes the row; a ride stored in ESTADO 2 resumes when the screen reopens. */
	@Test
	public void rejectingDeletesTheRideAndCursoClienteResumes() {
		insertRide(101, 1, 1, "7", 3);
		CarrerasActivity first = rides();
		// Rejecting deletes the row, closes the screen and returns the device to status 1.
		press(dialog(), BUTTON_NEGATIVE);
		assertEquals(0, rideCount());
		assertTrue(first.isFinishing());
		assertEquals(1, status());

		// A row already in ESTADO 2 skips the question, and reopening the screen resumes curso
		// cliente with status 3.
		insertRide(101, 1, 2, "7", 3);
		CarrerasActivity a = rides();
		host.waitFor(() -> backendStatus() == 3);
		assertEquals("Ana Torres\nAv. Amazonas N24-03", text(a, R.id.carreras_ouput));
		assertEquals(3, status());
	}

	/** Start of metering: GPS taximeter on a street ride gets a new id, stores the row, starts the meter, opens it. */
	@Test
	public void gpsTaximeterOnAStreetRideRegistersItAndStartsTheMeter() {
		rides().findViewById(R.id.btn_taximetro_gps).performClick();
		assertEquals("Activar Taximetro GPS", shadowOf(dialog()).getTitle());
		press(dialog(), BUTTON_POSITIVE);
		follow(TaximetroActivity.class);
		// The backend gives the street ride id 203. The row is stored as TIPO 2, ESTADO 3,
		// MEDICION 2 and the device goes to status 4.
		assertEquals("203|2|3|2", row("SELECT ID_CARRERA, TIPO, ESTADO, MEDICION FROM CARRERAS"));
		assertEquals("curso_destino", host.backend.ride(203).optString("estado"));
		assertEquals(4, status());
		assertEquals("true/true", meter());
	}

	/** Ride queue: rows with state labels (placeholder when empty); long press deletes one and resets the meter. */
	@Test
	public void queueListsRidesAndLongPressDeletesOneAndResetsTheMeter() {
		ActivityController<ColaActivity> cola = host.open(ColaActivity.class);
		ListView list = cola.get().findViewById(R.id.listaItems);
		// populateItems builds the list's child views, so the rows can be read by text and index.
		shadowOf(list).populateItems();
		// With no rides stored, the only row is the placeholder.
		assertEquals(0, shadowOf(list).findIndexOfItemContainingText("No existen carreras en cola"));

		insertRide(101, 1, 1, "7", 3);
		insertRide(102, 1, 3, "7", 3);
		GlobalVars.getInstance().setDeviceStatus(host.app, 4);
		host.carrerasService.gestionarMedicionCarreras(CarrerasService.MEDICION_CARRERA_GPS, 1);
		// Pausing and resuming reloads the list from the table.
		cola.pause().resume();
		host.settle();
		shadowOf(list).populateItems();
		// A waiting ride shows "---" instead of a client name; a ride in ESTADO 3 shows the
		// client's name and "Curso Destino".
		assertEquals("101 --- En espera", shadowOf(list.getChildAt(0)).innerText());
		assertEquals("102 Ana Torres Curso Destino", shadowOf(list.getChildAt(1)).innerText());

		// Deleting ride 102 through a long press and confirmation stops the meter and returns the
		// device to status 1.
		list.getChildAt(1).performLongClick();
		press(dialog(), BUTTON_POSITIVE);
		assertEquals("101", row("SELECT GROUP_CONCAT(ID_CARRERA) FROM CARRERAS"));
		assertEquals("false/false", meter());
		assertEquals(1, status());
		// The list reloads after a delete; a long press on the placeholder asks nothing.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		// Deleting the last ride leaves only the placeholder.
		list.getChildAt(0).performLongClick();
		press(dialog(), BUTTON_POSITIVE);
		shadowOf(list).populateItems();
		// A long press on the placeholder opens no new dialog, so dialog() still returns the
		// earlier one.
		Object asked = dialog();
		list.getChildAt(0).performLongClick();
		assertSame(asked, dialog());
	}

	/** Ride cancelled: a cancelar_carrera push opens the screen with its message, stops the meter; only the button closes it. */
	@Test
	public void cancelPushShowsTheMessageStopsTheMeterAndClosesByItsButton() {
		insertRide(101, 1, 3, "7", 3);
		GlobalVars.getInstance().setDeviceStatus(host.app, 4);
		host.carrerasService.gestionarMedicionCarreras(CarrerasService.MEDICION_CARRERA_GPS, 1);
		// The push's cancellation stops the meter started above and sets the status to 1.
		host.push(new Intent().putExtra("type", "cancelar_carrera").putExtra("message", "El cliente cancelo")
				.putExtra("id", "101"));
		Activity a = follow(CancelarcarreraActivity.class);
		host.settle();
		assertEquals("El cliente cancelo", text(a, R.id.textMessage));
		assertEquals("false/false", meter());
		assertEquals(1, status());
		// Back does not close the screen; only btnAceptar finishes it.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btnAceptar).performClick();
		assertTrue(a.isFinishing());
		// Started with the ride id but no message, the screen still opens.
		host.open(CancelarcarreraActivity.class, new Intent(host.app, CancelarcarreraActivity.class).putExtra("id", 101));
	}
}

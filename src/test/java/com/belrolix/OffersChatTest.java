/*
 * Drives the offers, dispatch chat and client message screens against host.backend, feeding push
 * notifications through host.push and checking lists, dialogs, stored rows and what the backend
 * received. Row text is read from the shown views and offers from the adapter's maps under the key
 * sector, so the checks follow what the driver sees.
 */
package com.belrolix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolix.host.AndroidHost;
import com.belrolix.logdis_easycar.*;

import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Offers, chat with dispatch, messages with the ride's client. */
public class OffersChatTest extends JobTestBase {

	private static String text(ViewGroup rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.message_text)).getText().toString();
	}

	private static String item(ListView list, int i) {
		// Each offer item is a map whose sector key holds the zone name, or the placeholder text
		// when no offer is left.
		return ((Map<?, ?>) list.getAdapter().getItem(i)).get("sector").toString();
	}

	private void awaitDialog(String title) {
		// Polls, because the outcome dialog appears only after the request completes.
		host.waitFor(() -> title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
	}

	private void take(ListView list, String title) {
		// Taps the first row, confirms, then waits for the dialog with the expected title.
		list.performItemClick(null, 0, 0);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitDialog(title);
	}

	private ListView offers(ActivityController<OfertasActivity> c) {
		ListView list = c.get().findViewById(R.id.listaItems);
		// The offer list loads asynchronously; host.backend provides two offers.
		host.waitFor(() -> list.getAdapter().getCount() == 2);
		return list;
	}

	private static Intent push(String type, String id, String message) {
		return new Intent().putExtra("type", type).putExtra("id", id).putExtra("zona", "Sur").putExtra("message", message);
	}

	/** Offers: the offer list, taking offers one by one, the placeholder, a pushed offer refreshing the list. */
	@Test
	public void offersAreListedTakenRemovedAndRefreshedByPush() throws Exception {
		ActivityController<OfertasActivity> c = host.open(OfertasActivity.class);
		ListView list = offers(c);
		assertEquals("Norte", item(list, 0));
		// Taking the first offer sends the device IMEI for ride 201 and removes that row, leaving
		// Centro.
		take(list, "Solicitud enviada");
		assertEquals(AndroidHost.IMEI, host.backend.ride(201).getString("imei"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Centro", item(list, 0));
		take(list, "Solicitud enviada");
		// With both offers taken the list holds only the placeholder row.
		assertEquals("No existen ofertas disponibles", item(list, 0));
		// A pushed offer 203 in zone Sur shows up without reopening the screen; taking it yields
		// Carrera Eliminada and empties the offers in GlobalVars.
		host.push(push("oferta", "203", ""));
		assertEquals("Sur", item(list, 0));
		take(list, "Carrera Eliminada");
		assertTrue(GlobalVars.getInstance().getOfertas().isEmpty());
	}

	/** Offers: offers removed by push leave the placeholder, and tapping it asks nothing. */
	@Test
	public void placeholderAfterRemovedOffersIgnoresTaps() {
		ActivityController<OfertasActivity> c = host.open(OfertasActivity.class);
		ListView list = offers(c);
		// Removal pushes for both loaded offers leave only the placeholder.
		host.push(push("eliminar_oferta", "201", ""));
		host.push(push("eliminar_oferta", "202", ""));
		assertEquals("No existen ofertas disponibles", item(list, 0));
		list.performItemClick(null, 0, 0);
		assertNull(dialog());
	}

	/** Offers: an assigned offer row opens the rides screen when alone, else asks: accept queues it, cancel deletes it, no answer shows the error. */
	@Test
	public void assignedOfferRowOpensRidesOrAsksToAccept() {
		// An assigned offer (TIPO 3, ESTADO 1) with no other ride: the screen finishes at once and
		// opens the rides screen.
		insertRide(101, 3, 1, "0", 0);
		assertTrue(host.open(OfertasActivity.class).get().isFinishing());
		assertEquals(CarrerasActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// A second ride in course (ESTADO 2) makes the screen ask instead.
		insertRide(300, 1, 2, "0", 0);
		host.open(OfertasActivity.class);
		assertEquals("Desea aceptar la carrera de oferta asignada?", shadowOf(dialog()).getMessage().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitDialog("Carrera en cola");
		// Accepting queues ride 101: TIPO becomes 1, IDCLIENTE 7 and CLIENTERESERVAS 3.
		assertEquals("1|7|3", row("SELECT TIPO, IDCLIENTE, CLIENTERESERVAS FROM CARRERAS WHERE ID_CARRERA=101"));
		insertRide(202, 3, 1, "0", 0);
		host.open(OfertasActivity.class);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Cancelling deletes the offered row.
		assertNull(row("SELECT * FROM CARRERAS WHERE ID_CARRERA=202"));
		insertRide(203, 3, 1, "0", 0);
		host.open(OfertasActivity.class);
		// With host.backend stopped, accepting ends in the Error dialog.
		host.backend.stop();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitDialog("Error");
	}

	/** Chat with dispatch: stored messages refreshed from dispatch, a quick message on long press sent, a pushed message shown. */
	@Test
	public void chatShowsRefreshesSendsAndReceives() throws Exception {
		ActivityController<ChatActivity> c = host.open(ChatActivity.class);
		ViewGroup rows = c.get().findViewById(R.id.messagesContainer);
		EditText input = c.get().findViewById(R.id.messageEdit);
		// The two stored messages are shown after the refresh from dispatch.
		host.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("Buenos dias, recuerde revisar el taximetro.", text(rows, 0));
		input.performLongClick();
		// Long press opens a list of quick messages; picking item 1 and sending shows that message
		// as row 2.
		shadowOf(dialog()).clickOnItem(1);
		c.get().findViewById(R.id.sendButton).performClick();
		assertEquals("Llego en 10 minutos", text(rows, 2));
		// The send reaches host.backend asynchronously, so the test waits for its third message.
		host.waitFor(() -> host.backend.device(AndroidHost.IMEI).optJSONArray("mensajes").length() == 3);
		assertEquals("Llego en 10 minutos", host.backend.device(AndroidHost.IMEI).getJSONArray("mensajes").getJSONObject(2).getString("mensaje"));
		host.push(push("chat", "0", "Dirijase al norte"));
		assertEquals("Dirijase al norte", text(rows, 3));
	}

	/** Client messages: from the ride in course, the client's messages, a sent message and a pushed one. */
	@Test
	public void clientMessagesOfTheCurrentRide() {
		// A ride in course with client 7 must make the tool bar with the client message button
		// visible.
		insertRide(101, 1, 2, "7", 3);
		ActivityController<CarrerasActivity> rides = host.open(CarrerasActivity.class);
		host.waitFor(() -> rides.get().findViewById(R.id.tool_bar).getVisibility() == View.VISIBLE);
		rides.get().findViewById(R.id.btn_mensajecliente).performClick();
		Activity c = follow(MensajesclientesActivity.class);
		ViewGroup rows = c.findViewById(R.id.messagesContainer);
		host.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("Hola, estoy en la puerta del edificio.", text(rows, 0));
		EditText input = c.findViewById(R.id.input_message);
		input.setText("Ya llegue");
		((ViewGroup) input.getParent()).getChildAt(1).performClick();
		// The sent text must become the third stored client message and appear as row 2.
		host.waitFor(() -> GlobalVars.getInstance().getClientesMessages().size() == 3);
		assertEquals("Ya llegue", GlobalVars.getInstance().getClientesMessages().get(2).get("mensaje"));
		assertEquals("Ya llegue", text(rows, 2));
		host.push(push("mensaje_cliente", "0", "Bajo en un minuto"));
		assertEquals("Bajo en un minuto", text(rows, 3));
		// The pushed client message is laid out to the right.
		assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) rows.getChildAt(3).getLayoutParams()).gravity);
	}
}

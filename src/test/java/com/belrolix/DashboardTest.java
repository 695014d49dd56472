/*
 * Opens the dashboard with device status 1 and checks the grid menu: nine cells, each click
 * starting the screen at the same index, and cell 3 showing its label and icon. The sensor icons
 * start as status available and GPS off, and a sensor broadcast saying GPS is enabled must switch
 * the GPS icon on.
 */
package com.belrolix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrolix.logdis_easycar.ChatActivity;
import com.belrolix.logdis_easycar.CarrerasActivity;
import com.belrolix.logdis_easycar.ColaActivity;
import com.belrolix.logdis_easycar.ConfiguracionActivity;
import com.belrolix.logdis_easycar.DashboardActivity;
import com.belrolix.logdis_easycar.EstadosActivity;
import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.logdis_easycar.HistorialActivity;
import com.belrolix.logdis_easycar.ManualActivity;
import com.belrolix.logdis_easycar.MapaActivity;
import com.belrolix.logdis_easycar.OfertasActivity;
import com.belrolix.logdis_easycar.R;

import org.junit.Test;

/** The Dashboard. */
public class DashboardTest extends JobTestBase {

	@Test
	public void nineCellsOpenTheirScreensAndSensorIconsFollowTheState() {
		// Set before opening, so the status icon is chosen when the screen is built; 1 maps to the
		// available drawable asserted below.
		GlobalVars.getInstance().setDeviceStatus(host.app, 1);
		DashboardActivity dashboard = host.open(DashboardActivity.class).get();
		GridView grid = dashboard.findViewById(R.id.gridMenu);
		Class<?>[] screens = {EstadosActivity.class, CarrerasActivity.class, OfertasActivity.class, ColaActivity.class,
				HistorialActivity.class, MapaActivity.class, ChatActivity.class, ConfiguracionActivity.class, ManualActivity.class};

		assertEquals(9, grid.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// A fresh cell is built for each index, and the position is passed as id too, matching
			// the adapter where id equals position.
			View cell = grid.getAdapter().getView(i, null, grid);
			grid.performItemClick(cell, i, i);
			// getNextStartedActivity consumes the intent, so each iteration sees only the screen
			// started by its own click.
			assertEquals(screens[i].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}

		View cola = grid.getAdapter().getView(3, null, grid);
		assertEquals("Servicios", ((TextView) cola.findViewById(R.id.cell_label)).getText().toString());
		assertEquals(R.drawable.ic_dash_cola, drawable(cola.findViewById(R.id.cell_image)));

		ImageButton status = dashboard.findViewById(R.id.status_sensor);
		ImageButton gps = dashboard.findViewById(R.id.gps_sensor);
		assertEquals(R.drawable.device_status_disponible, drawable(status));
		assertEquals(R.drawable.device_gps_off, drawable(gps));
		host.app.sendBroadcast(new Intent("apanbla.com.admin.sensor").putExtra("sensor", "gps_enabled"));
		// settle lets the receiver run before the icon is checked.
		host.settle();
		assertEquals(R.drawable.device_gps_on, drawable(gps));
	}
}

/*
 * Launches MainActivity through the JobTestBase host, whose backend answers from the seed over a
 * loopback proxy. It checks each start-up path: a registered device, an unknown IMEI, a higher
 * server version, the three-hour recheck window and an activity extra.
 */
package com.belrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.belrolix.host.AndroidHost;
import com.belrolix.logdis_easycar.ChatActivity;
import com.belrolix.logdis_easycar.DashboardActivity;
import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.logdis_easycar.MainActivity;
import com.belrolix.logdis_easycar.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** The start-up device check. */
public class StartupTest extends JobTestBase {

	@Test
	public void freshInstallChecksTheDeviceStoresItsDataAndOpensTheDashboard() {
		MainActivity main = host.launch().get();
		follow(DashboardActivity.class);

		SharedPreferences params = GlobalVars.getInstance().getParams(host.app);
		assertEquals(2, GlobalVars.getInstance().getDeviceStatus(host.app));
		assertEquals("27", params.getString(GlobalVars.PREF_UNIDAD_NUMERO, ""));
		assertEquals(0.45f, params.getFloat(GlobalVars.PREF_COSTO_KILOMETRO, 0), 0.0001f);
		// inicio sends only the device's messages whose owner is "1", so this counts those seeded
		// messages.
		assertEquals(2, GlobalVars.getInstance().getMessages().size());
		assertTrue(main.isFinishing());
		assertNotNull("TaxipagoService started", host.taxipagoService);
		// The GCM registration intent names only a package, not a class, so the host records it in
		// toOtherApps instead of starting a service.
		assertEquals("com.google.android.c2dm.intent.REGISTER", host.toOtherApps.get(0).getAction());
	}

	@Test
	public void unknownDeviceIsShownWithItsImei() {
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// This IMEI is not among the seeded devices, so every backend call gets status 2 and the
		// launch must start no screen.
		shadowOf(phone).setDeviceId("990000862471854");
		MainActivity main = host.launch().get();
		TextView output = main.findViewById(R.id.output);

		host.waitFor(() -> output.getText().toString().contains("no tiene permisos"));
		assertTrue(output.getText().toString().contains("990000862471854"));
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());
	}

	@Test
	public void newerServerVersionAsksForTheUpdate() throws Exception {
		// The backend reads its seed only when it starts, so another version needs a new host; its
		// start also points the proxy properties at the new port.
		host.stop();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()), "UTF-8"));
		File newer = File.createTempFile("seed", ".json");
		Files.write(newer.toPath(), seed.put("version", 2.05).toString().getBytes("UTF-8"));
		host = AndroidHost.start(newer.getPath());

		host.launch();
		host.waitFor(() -> dialog() != null);
		assertEquals("Desea actualizar ahora?", shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(GlobalVars.URL_UPDATEAPP, shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void checkRunsOnlyWhenTheLastOneIsOverThreeHoursOld() {
		long now = System.currentTimeMillis() / 1000;
		// 10700 s is under the 10800 s of three hours, so the first launch skips the check and
		// reaches the dashboard with the backend stopped. At 10900 s the check runs against the
		// stopped backend and ends on the refusal text.
		host.backend.stop();
		GlobalVars.getInstance().setLastUpdate(host.app, now - 10700);
		host.launch();
		follow(DashboardActivity.class);

		GlobalVars.getInstance().setLastUpdate(host.app, now - 10900);
		MainActivity main = host.launch().get();
		TextView output = main.findViewById(R.id.output);
		host.waitFor(() -> output.getText().toString().contains("no tiene permisos"));
	}

	@Test
	public void activityExtraOpensTheNamedScreen() {
		// A last update of now keeps the check from running, so the activity extra alone decides
		// that 1 opens ChatActivity.
		GlobalVars.getInstance().setLastUpdate(host.app, System.currentTimeMillis() / 1000);
		Intent fromNotification = new Intent(host.app, MainActivity.class).putExtra("activity", 1);
		host.open(MainActivity.class, fromNotification);
		follow(ChatActivity.class);
	}
}

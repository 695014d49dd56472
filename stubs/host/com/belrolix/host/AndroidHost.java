/*
 * Stand-in for the parts of the Android host that Robolectric leaves to its caller: the installer's
 * permission grants, the device's IMEI, the system creating the services the app starts and binding
 * CarrerasService, and the backend server (BackendStandIn on loopback, reached through the JVM's
 * http.proxyHost/http.proxyPort settings). Used by AppLauncher (the README's start) and by the tests.
 */
package com.belrolix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belrolix.backend.BackendStandIn;
import com.belrolix.logdis_easycar.GCMIntentService;
import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.logdis_easycar.MainActivity;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.TaxipagoService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public class AndroidHost {

	/** The IMEI of the device registered in stubs/backend/seed.json. */
	public static final String IMEI = "356938035643809";

	public final Application app;
	public final BackendStandIn backend;
	public CarrerasService carrerasService;
	public TaxipagoService taxipagoService;
	/** Service intents addressed to other apps (Google's registration service); nothing answers them. */
	public final List<Intent> toOtherApps = new ArrayList<Intent>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private AndroidHost(BackendStandIn backend) throws Exception {
		this.backend = backend;
		app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// Android grants dangerous permissions only when the user allows them at run time; here
		// every permission the manifest requests is granted at once.
		shadowApp.grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// The app keeps its state in a process-wide singleton: a new process starts with a new one.
		Field instance = GlobalVars.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new GlobalVars());
		// bindService(BIND_AUTO_CREATE) creates the service when nothing started it yet.
		startService(new Intent(app, CarrerasService.class));
	}

	/** A fresh install on a device whose backend answers from stubs/backend/seed.json. */
	public static AndroidHost start() throws Exception {
		return start("stubs/backend/seed.json");
	}

	public static AndroidHost start(String seed) throws Exception {
		BackendStandIn backend = BackendStandIn.start(0, seed);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(backend.port()));
		return new AndroidHost(backend);
	}

	/** Ends the process: its services are destroyed and the backend stops. */
	public void stop() {
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		if (carrerasService != null) carrerasService.onDestroy();
		if (taxipagoService != null) taxipagoService.onDestroy();
		backend.stop();
	}

	/** Starts the app from its launcher icon. */
	public ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		return open(MainActivity.class, intent);
	}

	/** Opens a screen as a started intent would. */
	public <T extends Activity> ActivityController<T> open(Class<T> screen) {
		settle();
		return open(screen, new Intent(app, screen));
	}

	public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/**
	 * Runs the work that is due: the main looper's messages (AsyncTask results included) and the
	 * services the app asked to start.
	 */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			startService(started);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Settles until the condition holds (background requests run on their own threads). */
	public void waitFor(BooleanSupplier condition) {
		if (!await(condition, 15000)) throw new AssertionError("Condition not reached in time");
	}

	/** Settles until the condition holds or the time is up; whether it holds. */
	public boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			settle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A push as Google's servers deliver it: a c2dm RECEIVE broadcast to the app's receiver. */
	public void push(Intent extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		intent.putExtras(extras);
		app.sendBroadcast(intent);
		settle();
	}

	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			toOtherApps.add(intent);
			return;
		}
		String name = component.getClassName();
		if (name.equals(TaxipagoService.class.getName()) && taxipagoService == null) {
			// Android calls onStartCommand on every startService, even for a running service; here
			// TaxipagoService gets it only on its first start, and later starts are dropped.
			taxipagoService = Robolectric.buildService(TaxipagoService.class, intent).create().startCommand(0, 1).get();
		} else if (name.equals(CarrerasService.class.getName())) {
			if (carrerasService == null) {
				// CarrerasService is created but never gets onStartCommand, which Android would
				// deliver for each start.
				carrerasService = Robolectric.buildService(CarrerasService.class, intent).create().get();
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarrerasService.class),
						carrerasService.onBind(intent));
			}
		} else if (name.equals(GCMIntentService.class.getName())) {
			// Android queues intents to one GCMIntentService and runs them on its worker thread;
			// here each intent gets a new instance, handled at once on the calling thread.
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
	}
}

package com.draritia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.draritia.android.entity.FlightEntity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.draritia.stubs.TrackerServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The one shared test helper: tracker server, app start and sign-in, looper, map and field access. */
public class TestSupport {
	private static TrackerServer server;

	/** Starts the tracker server once per JVM and points the JVM's HTTP proxy at it. */
	public static void startServer() {
		if (server == null) {
			try {
				server = TrackerServer.start(0);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	/** Starts MainActivity as the launcher does, against the tracker server, with a new process's filter and link. */
	public static ActivityController<MainActivity> launch() {
		startServer();
		MainActivity.FILTERS = "";
		MainActivity.DEEP_LINK = false;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Starts the app as another flavour: the package name's suffix ("free", "pro") decides it. */
	public static ActivityController<MainActivity> launch(String flavour) {
		RuntimeEnvironment.getApplication().getApplicationInfo().packageName = "com.draritia.android." + flavour;
		return launch();
	}

	/** Signs in at the Elite logon of a started MainActivity as a user would. */
	public static MainActivity signIn(MainActivity a) {
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.logonEmail)).setText("elite@mail.example");
		((EditText) d.findViewById(R.id.logonPassword)).setText("elite123");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !d.isShowing());
		return a;
	}

	public static BasicMapActivity map(MainActivity a) {
		return field(a, "mapFragment");
	}

	public static GoogleMap googleMap(BasicMapActivity m) {
		return field(m, "map");
	}

	/** A copy of the map's flights, taken under the lock that the map's background updates hold. */
	public static TreeMap<Integer, FlightEntity> flights(BasicMapActivity m) {
		TreeMap<Integer, FlightEntity> flights = field(m, "flights");
		synchronized (flights) {
			return new TreeMap<>(flights);
		}
	}

	/** Marker positions of the flights shown, after waiting for at least one. */
	public static Map<Integer, LatLng> shown(BasicMapActivity m) {
		Map<Integer, LatLng> shown = new HashMap<>();
		waitFor(() -> {
			shown.clear();
			for (FlightEntity f : flights(m).values())
				if (f.getMarker() != null)
					shown.put(f.getUniqueId(), f.getMarker().getPosition());
			return !shown.isEmpty();
		});
		return shown;
	}

	/** One touch event on the map view, as the finger gives it. */
	public static void touch(GoogleMap g, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		((View) ((View) field(g, "mView")).getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		idle();
	}

	/** A flights reply entry. */
	public static String flight(int uid, double lat, double lon, double fhd, int fch) {
		return String.format(Locale.US, "\"%d\":{\"uid\":%d,\"fla\":%f,\"flo\":%f,\"fal\":30000,\"fgs\":400,\"fhd\":%f,"
				+ "\"fch\":%d,\"fat\":\"A320\",\"far\":\"G-T%d\",\"fn\":\"T%d\",\"fsource\":\"ADSB\",\"gnd\":0}", uid, uid, lat, lon, fhd, fch, uid, uid);
	}

	public static void feed(BasicMapActivity m, String... flights) throws Exception {
		m.processNewFlights(new JSONObject("{" + String.join(",", flights) + "}"));
	}

	private static long fixTime;

	/** The device's last known fix (or, fix = true, a new fix from the provider). */
	public static void locate(Context a, double lat, double lon, boolean fix) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(++fixTime);
		if (fix)
			shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		else
			shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds (background requests finish in real time). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T) f.get(owner instanceof Class ? null : owner);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
					if (c == null)
						throw e;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

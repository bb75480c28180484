package com.draritia.android;

import android.app.AlertDialog;
import android.widget.EditText;

import com.draritia.android.entity.FlightEntity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the app's host. Starts MainActivity under Robolectric against the tracker server,
 * runs its main looper in real time and prints what the screen shows whenever it changes:
 *   mvn -q test -Dtest=AppHost -Dapp.seconds=60 -Dapp.email=elite@mail.example -Dapp.password=elite123
 * The e-mail and password, when given, are typed into the Elite logon dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		MainActivity activity = TestSupport.launch().get();
		long end = System.currentTimeMillis() + Long.getLong("app.seconds", 60) * 1000;
		String shown = "";
		while (System.currentTimeMillis() < end && !activity.isFinishing()) {
			TestSupport.idleFor(100);
			Thread.sleep(100);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.logonEmail) != null && System.getProperty("app.email") != null) {
				((EditText) dialog.findViewById(R.id.logonEmail)).setText(System.getProperty("app.email"));
				((EditText) dialog.findViewById(R.id.logonPassword)).setText(System.getProperty("app.password"));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				System.clearProperty("app.email");
			}
			BasicMapActivity map = TestSupport.field(activity, "mapFragment");
			Map<Integer, FlightEntity> flights = TestSupport.flights(map);
			int markers = 0;
			for (FlightEntity flight : flights.values())
				markers += flight.getMarker() == null ? 0 : 1;
			String now = "screen: " + activity.getActionBar().getTitle() + (activity.getActionBar().isShowing() ? "" : " (splash)")
				+ ", dialog: " + (dialog != null && dialog.isShowing() ? Shadows.shadowOf(dialog).getTitle() : "none")
				+ ", flights: " + flights.size() + ", markers: " + markers;
			if (!now.equals(shown))
				System.out.println(now);
			shown = now;
		}
	}
}

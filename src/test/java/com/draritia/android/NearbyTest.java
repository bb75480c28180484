/*
 * The device location is the static LocationHelper.myLocation, cleared before each test so every
 * test starts without a fix; locate sets one. The location button toasts without a fix and
 * otherwise centres the map on the device at zoom 7.5. The brightness button shows a bar that sets
 * the map layer's alpha. Drawer item 2 shows the nearby list, refreshed for each new position
 * until another item is selected. rows checks that every row is a distance in km, sorted nearest
 * first and within NEARBY_RADIUS.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.LocationHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My location, brightness and the nearby list (drawer 2). */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	/**
	 * The toast shown when drawer item 2 is picked without a fix.
	 */
	static final String NO_LOCATION = "Can't find current location, please try later";

	@Before
	public void noFix() {
		LocationHelper.myLocation = null;
	}

	@Test
	public void locationButtonMovesMapToDevice() {
		MainActivity a = signIn(TestSupport.launch().get());
		View button = a.findViewById(R.id.customLocationId);
		button.performClick();
		assertEquals(a.getString(R.string.unable_to_locate), ShadowToast.getTextOfLatestToast());
		locate(a, 48.85, 2.35, false);
		button.performClick();
		CameraPosition c = ((GoogleMap) field(field(a, "mapFragment"), "map")).getCameraPosition();
		assertEquals(48.85, c.target.latitude, 1e-9);
		assertEquals(2.35, c.target.longitude, 1e-9);
		assertEquals(7.5f, c.zoom, 0);
	}

	@Test
	public void brightnessBarDimsMap() {
		MainActivity a = signIn(TestSupport.launch().get());
		View bar = a.findViewById(R.id.layoutBar);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		a.findViewById(R.id.customBrightnessId).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		((SeekBar) a.findViewById(R.id.seekBarBrightness)).setProgress(10);
		// Progress 10 gives the map layer an alpha of 0.45.
		assertEquals(0.45f, a.findViewById(R.id.mapLayer).getAlpha(), 1e-6);
	}

	/** Rows nearest first, all within the radius; returns the first row. */
	static String rows(ListView list) {
		double prev = 0;
		for (int i = 0; i < list.getCount(); i++) {
			// Columns are split on two spaces, and the third must be the distance, such as "0.4
			// km" in "BAW12  A320  0.4 km".
			String[] row = list.getItemAtPosition(i).toString().split("  ");
			assertTrue(row[2], row[2].endsWith(" km"));
			double km = Double.parseDouble(row[2].replace(" km", ""));
			// prev starts at 0, so each distance must be at least the one before and no more than
			// NEARBY_RADIUS.
			assertTrue(km >= prev && km <= AppConstants.NEARBY_RADIUS);
			prev = km;
		}
		return list.getItemAtPosition(0).toString();
	}

	@Test
	public void drawerTwoListsAircraftNearDeviceWhileShown() throws Exception {
		MainActivity a = signIn(TestSupport.launch().get());
		a.onItemSelected(2);
		TestSupport.idle();
		assertEquals(NO_LOCATION, ShadowToast.getTextOfLatestToast());
		// Item 12 leaves the nearby screen before a fix is set, so item 2 is opened fresh below.
		a.onItemSelected(12);
		locate(a, 51.47, -0.45, false);
		a.onItemSelected(2);
		TestSupport.idle();
		ListView list = (ListView) ((Fragment) field(a, "currentFragment")).getView();
		TestSupport.waitFor(() -> list.getCount() > 0);
		// LHR: the aircraft standing there come first.
		assertTrue(rows(list), rows(list).matches("BAW\\d+  \\w+  0\\.\\d km"));
		// Refreshed every period for the device's new place, until the list is left.
		locate(a, 40.64, -73.78, false);
		// Moving the device to a new place and waiting one period brings a list whose first row is
		// not a BAW flight.
		TestSupport.idleFor(AppConstants.NEARBY_REQUEST_TIMEOUT);
		TestSupport.waitFor(() -> list.getCount() > 0 && !rows(list).startsWith("BAW"));
		String ny = rows(list);
		// Item 12 leaves the list, and after two periods and a real second the rows must not have
		// changed, so refreshing stops once the list is left.
		a.onItemSelected(12);
		locate(a, 51.47, -0.45, false);
		TestSupport.idleFor(AppConstants.NEARBY_REQUEST_TIMEOUT * 2);
		Thread.sleep(1000);
		TestSupport.idle();
		assertEquals(ny, rows(list));
	}
}

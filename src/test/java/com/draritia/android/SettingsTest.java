/*
 * Robolectric tests of the list screen at drawer item 7. start() launches MainActivity in a given
 * flavour, waits for the map's markers and then opens that item; tap() and choose() click its rows
 * and the dialog entries those rows open. Results are read by reflection from the map, the map
 * fragment and the window flags, or straight from the static AppConstants fields. defaults()
 * resets those fields before and after each test because statics outlive an activity.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.draritia.android.utils.AppConstants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityController<MainActivity> c;
	private MainActivity a;
	private Object mf;
	private GoogleMap map;

	// Settings as a new process has them; other tests must not see this test's changes.
	@Before
	@After
	public void defaults() {
		AppConstants.MAP_TYPE_INDEX = 1;
		AppConstants.ALLOW_FLIGHT_TITLE = true;
		AppConstants.ALLOW_DETAILED_ICONS = true;
		AppConstants.UNITS_METRIC = false;
		AppConstants.ALLOW_PREVENT_SLEEP = false;
		AppConstants.DATA_REQUEST_TIMEOUT = 10000;
		AppConstants.FLIGHT_LABEL_DETAILS = new HashSet<String>(Arrays.asList("FN"));
	}

	/**
	 * Waits for the splash to go and for more than three marker icons before opening item 7, so
	 * icons() has markers to compare.
	 */
	private void start(String flavour) {
		c = launch(flavour);
		a = c.get();
		mf = field(a, "mapFragment");
		View splash = field(mf, "splashImage");
		waitFor(() -> splash.getVisibility() == View.GONE);
		map = field(mf, "map");
		idleFor(2500);
		waitFor(() -> icons().size() > 3);
		a.onItemSelected(7);
		idle();
	}

	/**
	 * The screen's list is the first child of content_frame; a null view still reaches the list's
	 * item click listener with the row position.
	 */
	private void tap(int row) {
		((ListView) ((ViewGroup) a.findViewById(R.id.content_frame)).getChildAt(0)).performItemClick(null, row, 0);
	}

	private AlertDialog choose(int which) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getListView().performItemClick(null, which, 0);
		return d;
	}

	/**
	 * Icons of the map's internal mMarkers list; two such lists differ when a setting redrew the
	 * markers with other icons.
	 */
	private List<Object> icons() {
		List<Object> icons = new ArrayList<Object>();
		for (Marker m : TestSupport.<List<Marker>>field(map, "mMarkers"))
			icons.add(field(m, "mIcon"));
		return icons;
	}

	private boolean keepsScreenOn() {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void changesReachTheMap() {
		start("free");
		tap(0);
		choose(1);
		assertEquals(2, (int) field(map, "mType"));
		// Each icon list is taken right after the previous tap, so each inequality points at one
		// tap: row 4 first, then row 1.
		List<Object> before = icons();
		tap(4);
		List<Object> metric = icons();
		assertNotEquals(before, metric);
		tap(1);
		assertNotEquals(metric, icons());
		tap(8);
		choose(3);
		assertEquals(30000, (int) field(field(mf, "dataRequestHelper"), "period"));
		tap(6);
		assertTrue(keepsScreenOn());
	}

	@Test
	public void storedValuesAreLoadedAtStart() {
		start("pro");
		tap(0);
		choose(3);
		tap(3);
		tap(6);
		// The first activity is destroyed and the statics are reset before the second start, so
		// the map type, icon flag and screen flag seen afterwards can only come from stored
		// values.
		c.pause().stop().destroy();
		defaults();
		start("pro");
		assertEquals(4, (int) field(map, "mType"));
		assertFalse(AppConstants.ALLOW_DETAILED_ICONS);
		assertTrue(keepsScreenOn());
	}

	@Test
	public void freeFlavourRefusesProOptionsAndSpentQuotas() {
		// A use count of 5 is stored under DETAILED_ICONS before launch; row 3 is then expected to
		// show a dialog and leave ALLOW_DETAILED_ICONS false.
		RuntimeEnvironment.getApplication().getSharedPreferences("free_uses", 0).edit().putInt("DETAILED_ICONS", 5).commit();
		start("free");
		tap(2);
		choose(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.popupImageId));
		assertEquals("[FN]", AppConstants.FLIGHT_LABEL_DETAILS.toString());
		ShadowDialog.getLatestDialog().dismiss();
		// Already false before row 3 is tapped, although defaults() set it true; the tap must not
		// turn it on.
		assertFalse(AppConstants.ALLOW_DETAILED_ICONS);
		tap(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AppConstants.ALLOW_DETAILED_ICONS);
	}

	@Test
	public void optionsCanBeChangedRightAfterTheLogon() {
		a = signIn(launch().get());
		a.onItemSelected(7);
		idle();
		tap(1);
		assertFalse(AppConstants.ALLOW_FLIGHT_TITLE);
	}
}

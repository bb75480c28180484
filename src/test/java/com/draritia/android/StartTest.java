/*
 * Robolectric tests of MainActivity's first screen and its navigation, without signing in. Right
 * after launch, the map fragment, the custom map fragment, the splash and a showing logon
 * AlertDialog are expected, with the action bar hidden. The second test opens the drawer from the
 * home button, picks item 9, goes back twice and answers the quit dialog.
 */
package com.draritia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.draritia.android.customap.CustomMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsMapSplashAndEliteLogon() {
		MainActivity activity = TestSupport.launch().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame_map) instanceof BasicMapActivity);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.mapX) instanceof CustomMapFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.customSplashId).getVisibility());
		assertFalse(activity.getActionBar().isShowing());
		AlertDialog logon = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(logon);
		assertTrue(logon.isShowing());
	}

	@Test
	public void drawerAndBackKeyNavigate() {
		MainActivity activity = TestSupport.launch().get();
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		String[] titles = activity.getResources().getStringArray(R.array.action_array);
		// Drawer rows match action_array one to one, so titles[i] below is the title of row i.
		assertEquals(titles.length, drawer.getCount());
		assertFalse(drawer.isShown());
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(drawer.isShown());

		drawer.performItemClick(null, 9, 9);
		TestSupport.idle();
		assertFalse(drawer.isShown());
		assertEquals(titles[9], activity.getActionBar().getTitle());
		assertTrue(drawer.isItemChecked(9));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.content_frame_map).getVisibility());

		// Back from item 9 is expected to return to the map, titled titles[12], the same item that
		// SkyViewTest selects to leave its screen.
		activity.onBackPressed();
		TestSupport.idle();
		assertEquals(titles[12], activity.getActionBar().getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame_map).getVisibility());

		// A false onUserInitialized must turn row 0 into the login entry.
		activity.onUserInitialized(false);
		assertEquals(activity.getString(R.string.login), drawer.getItemAtPosition(0));

		// A second back, now from the map, must ask to quit rather than leave at once.
		activity.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to quit the app?", org.robolectric.Shadows.shadowOf(quit).getMessage());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(activity.isFinishing());
	}
}

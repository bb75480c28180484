/*
 * Adds two map favourites by long-pressing the map, then opens the favourites list from drawer
 * item 10 and taps a row to go back to a saved place. longPress holds a finger on the map view for
 * one second, names the place in the dialog that follows and returns the coordinates under the
 * pressed point. The camera is moved between the presses and again before the list opens, so the
 * final camera position can only come from the saved favourite.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * Set by the test before the first longPress, which reads the map view and projection from it.
	 */
	private GoogleMap map;

	private LatLng longPress(int x, int y, String name) {
		View v = field(map, "mView");
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock 1000 ms between down and up lets the view's long-press detection
		// fire before the finger lifts.
		idleFor(1000);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Computed with the camera unchanged since the press, so it is the point that was stored
		// under the name.
		return map.getProjection().fromScreenLocation(new Point(x, y));
	}

	@Test
	public void longPressAddsFavouriteAndTapReturnsThere() {
		MainActivity a = launch("free").get();
		Object mapFragment = field(a, "mapFragment");
		View splash = field(mapFragment, "splashImage");
		waitFor(() -> splash.getVisibility() == View.GONE);
		map = field(mapFragment, "map");
		longPress(50, 60, "Home");
		// Zoom 9 is in place when Work is saved, and the later check expects zoom 9 back, so a
		// favourite keeps the zoom it was saved at.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 9));
		LatLng work = longPress(120, 200, "Work");
		// Moving far away at zoom 3 means the camera assertions below pass only if the row tap
		// moves the camera.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));

		a.onItemSelected(10);
		idle();
		// The list sits two levels down, as the first child of the first child of content_frame;
		// this breaks if that layout changes.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.content_frame)).getChildAt(0)).getChildAt(0);
		assertEquals(2, list.getCount());
		// Column 1 of the cursor holds the name. Home was added first and also sorts first by
		// name, so this does not show which of the two orders the list uses.
		assertEquals("Home", ((Cursor) list.getItemAtPosition(0)).getString(1));
		// Position 1 is Work, the second row.
		list.performItemClick(null, 1, 0);
		idle();
		assertEquals(work.latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(work.longitude, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(9, map.getCameraPosition().zoom, 1e-6);
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_frame_map).getVisibility());
	}
}

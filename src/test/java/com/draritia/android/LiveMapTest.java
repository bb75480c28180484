/*
 * Tests of the live flight layer on the map: which flights are fetched, how markers move, and when
 * they expire, cluster or change icon. Two tests run against the app's data feed after sign-in:
 * flights follow the camera, airports appear by zoom, and flights are fetched again after the
 * activity comes back from the background. The other tests use idleMap, a map with no feed, and
 * push records through feed, then call refreshVisibleFlights to turn the stored FlightEntity
 * objects into markers. flights(m) maps each unique id to its current entity, so tests compare
 * entities by identity to see whether a record was taken.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.utils.AppConstants;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {
	/**
	 * Centre used by idleMap and by the airport zoom checks.
	 */
	static final LatLng LONDON = new LatLng(51.5, -0.12);

	static Bitmap icon(Marker marker) {
		// Reads the Bitmap held in the marker's private mIcon field, so tests can measure the
		// drawn icon.
		return field(marker, "mIcon");
	}

	@Test
	public void flightsOfTheVisibleAreaAppearMoveAndFollowTheCamera() throws Exception {
		MainActivity a = signIn(TestSupport.launch().get());
		BasicMapActivity m = map(a);
		GoogleMap g = googleMap(m);
		// After sign-in, the custom splash is gone and the action bar is showing.
		assertEquals(View.GONE, a.findViewById(R.id.customSplashId).getVisibility());
		assertTrue(a.getActionBar().isShowing());

		TestSupport.idleFor(2100);
		Map<Integer, LatLng> first = shown(m);
		LatLngBounds bounds = g.getProjection().getVisibleRegion().latLngBounds;
		for (LatLng p : first.values())
			assertTrue(bounds.contains(p));
		// True when at least one airport entity has a marker on the map.
		BooleanSupplier airports = () -> ((TreeMap<String, AirportEntity>) field(m, "airports")).values().stream().anyMatch(ap -> ap.getMarker() != null);
		assertTrue(airports.getAsBoolean());

		// The 1 s tick moves the markers on from their last fix (by wall-clock time since it).
		Thread.sleep(50);
		TestSupport.idleFor(1000);
		boolean moved = false;
		for (Map.Entry<Integer, LatLng> e : first.entrySet()) {
			FlightEntity f = flights(m).get(e.getKey());
			// A single flight with a changed latitude is enough to count as moved.
			moved |= f != null && f.getMarker() != null && f.getMarker().getPosition().latitude != e.getValue().latitude;
		}
		assertTrue(moved);

		// A drag to the east: the map reports it while the finger moves, then the new area is fetched.
		touch(g, MotionEvent.ACTION_DOWN, 160, 200);
		touch(g, MotionEvent.ACTION_MOVE, 60, 200);
		assertTrue(m.isMapDragging());
		touch(g, MotionEvent.ACTION_MOVE, -140, 200);
		touch(g, MotionEvent.ACTION_UP, -140, 200);
		assertFalse(m.isMapDragging());
		// Gives the app time to fetch flights for the new area after the drag ends.
		TestSupport.idleFor(2600);
		LatLngBounds there = g.getProjection().getVisibleRegion().latLngBounds;
		// The new view's western edge lies more than one degree east of the old one.
		assertTrue(there.southwest.longitude > bounds.southwest.longitude + 1);
		// Waits until at least one marked flight lies outside the old bounds, which shows that
		// data for the new area arrived.
		TestSupport.waitFor(() -> {
			for (FlightEntity f : flights(m).values())
				if (f.getMarker() != null && !bounds.contains(f.getLocation()))
					return true;
			return false;
		});
		for (FlightEntity f : flights(m).values())
			assertTrue(f.getMarker() == null || there.contains(f.getMarker().getPosition()));

		// Airports show only above zoom 4.
		g.moveCamera(CameraUpdateFactory.newLatLngZoom(LONDON, 4));
		TestSupport.idleFor(600);
		assertFalse(airports.getAsBoolean());
		g.moveCamera(CameraUpdateFactory.newLatLngZoom(LONDON, 4.5f));
		TestSupport.idleFor(600);
		assertTrue(airports.getAsBoolean());
	}

	@Test
	public void flightsAreFetchedAgainAfterTheAppComesBack() throws Exception {
		ActivityController<MainActivity> c = TestSupport.launch();
		BasicMapActivity m = map(signIn(c.get()));
		TestSupport.idleFor(2100);
		int uid = shown(m).keySet().iterator().next();
		FlightEntity before = flights(m).get(uid);
		// Takes the activity through the full background round trip, from pause to resume.
		c.pause().stop().restart().start().resume();
		// The server's position count steps every 2 s, so a new fetch gives a new record.
		Thread.sleep(2100);
		TestSupport.idleFor(AppConstants.DATA_REQUEST_TIMEOUT);
		// Compares by identity: a new fetch stores a new entity for the same id.
		TestSupport.waitFor(() -> flights(m).get(uid) != before);
	}

	/** A started map with no data feed (still at the logon), centred on London at the zoom given. */
	static BasicMapActivity idleMap(float zoom) {
		// No sign-in, so nothing feeds flights in and the tests control every record.
		BasicMapActivity m = map(TestSupport.launch().get());
		googleMap(m).moveCamera(CameraUpdateFactory.newLatLngZoom(LONDON, zoom));
		TestSupport.idle();
		return m;
	}

	@Test
	public void recordsAreTakenOnlyWhenTheirPositionCountChanges() throws Exception {
		BasicMapActivity m = idleMap(7);
		// Record 2 is written by hand with only uid, fla, flo and fch, and the next asserts show
		// it is not stored.
		feed(m, flight(1, 51.5, -0.1, -90, 1), "\"2\":{\"uid\":2,\"fla\":51,\"flo\":0,\"fch\":1}");
		FlightEntity first = flights(m).get(1);
		// A heading of -90 is stored as 270.
		assertEquals(270, first.getFHD(), 0);
		assertNull(flights(m).get(2));
		m.refreshVisibleFlights(7);
		Marker marker = first.getMarker();

		// The position count is unchanged (1), so the new latitude is ignored and the old entity
		// is kept.
		feed(m, flight(1, 51.6, -0.1, 270, 1));
		assertSame(first, flights(m).get(1));

		// Count 2 makes a new entity, which takes over the marker of the old one.
		feed(m, flight(1, 51.6, -0.1, 274, 2));
		FlightEntity second = flights(m).get(1);
		assertNotSame(first, second);
		assertSame(marker, second.getMarker());
		// 270 and 274 fall in the same 15-degree bucket (18 and 18.3 give 18): flags 8 and 32 are
		// set, 2 and 16 are not.
		assertTrue(second.checkFlag(8) && second.checkFlag(32));
		assertFalse(second.checkFlag(2) || second.checkFlag(16));
		m.refreshVisibleFlights(7);
		// The marker moves to the new position only on refresh.
		assertEquals(51.6, marker.getPosition().latitude, 1e-9);

		// 274 and 300 lie in different 15-degree heading buckets.
		feed(m, flight(1, 51.6, -0.1, 300, 3));
		assertTrue(flights(m).get(1).checkFlag(2));
		assertFalse(flights(m).get(1).checkFlag(8));
	}

	@Test
	public void flightsExpireAndClusterBelowZoomFive() throws Exception {
		BasicMapActivity m = idleMap(4);
		List<Marker> markers = field(googleMap(m), "mMarkers");
		// The two flights are 0.001 degrees apart, so at zoom 4 they share one marker, and at zoom
		// 9 each gets its own.
		feed(m, flight(1, 51.5, -0.1, 0, 1), flight(2, 51.501, -0.101, 0, 1));
		m.refreshVisibleFlights(4);
		assertEquals(1, markers.size());

		googleMap(m).moveCamera(CameraUpdateFactory.newLatLngZoom(LONDON, 9));
		m.refreshVisibleFlights(9);
		assertEquals(2, markers.size());

		Marker marker = flights(m).get(1).getMarker();
		// Moving lastSeen back by the full timeout makes the next refresh drop the flight and take
		// its marker off the map.
		flights(m).get(1).setLastSeen(System.currentTimeMillis() - AppConstants.TIMEOUT_TO_REMOVE_MARKER);
		m.refreshVisibleFlights(9);
		assertNull(flights(m).get(1));
		assertFalse(markers.contains(marker));
		assertEquals(1, markers.size());
	}

	@Test
	public void iconTierFollowsTheNumberOfVisibleFlights() throws Exception {
		BasicMapActivity m = idleMap(7);
		// Sixty flights on a diagonal 0.01 degrees apart, all at heading 90.
		String[] many = new String[60];
		for (int i = 0; i < 60; i++)
			many[i] = flight(i + 1, 51 + i * 0.01, -0.5 + i * 0.01, 90, 1);
		// With 10 visible flights, the labelled icon is used.
		feed(m, java.util.Arrays.copyOf(many, 10));
		m.refreshVisibleFlights(7);
		Marker first = flights(m).get(1).getMarker();
		// Labelled: upright, the heading and the title drawn into a taller bitmap.
		assertEquals(0, field(first, "mRotation"), 0);
		assertTrue(icon(first).getHeight() > icon(first).getWidth());

		feed(m, many);
		m.refreshVisibleFlights(7);
		// With all 60 visible, the same marker gets an icon 8 px wide.
		assertEquals(8, icon(first).getWidth());

		// A lastSeen of 0 expires flights 2 to 36, so 35 of the 60 are dropped and 25 remain for
		// the next refresh.
		for (int i = 1; i <= 35; i++)
			flights(m).get(i + 1).setLastSeen(0);
		m.refreshVisibleFlights(7);
		// Cached: the plain icon, turned by the marker.
		assertEquals(24, icon(first).getWidth());
		assertEquals(24, icon(first).getHeight());
		assertEquals(90, field(first, "mRotation"), 0);
	}
}

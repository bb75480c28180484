/*
 * Tests what happens when a flight is selected on the live map. Tapping a flight's marker draws
 * its track in the map's mLines and fills the info panel. Tapping away clears the selection, and
 * the airline logo sets an airline filter that the next data cycle applies. The second test feeds
 * one synthetic flight and calls onInfoReceived directly to check which panel fields are shown,
 * with times and colours. tap and empty are the touch helpers: empty finds a screen point clear of
 * every marker, so a tap there selects nothing.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draritia.android.entity.FlightEntity;
import com.draritia.android.utils.AppConstants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlightDetailsTest {

	/** A finger tap on the map view at the given screen point. */
	static void tap(GoogleMap g, Point p) {
		// Down and up at the same point with no clock advance between them make a tap, not a long
		// press.
		touch(g, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(g, MotionEvent.ACTION_UP, p.x, p.y);
	}

	/** A point of the map view with no marker within 40 px. */
	static Point empty(GoogleMap g) {
		List<Marker> markers = field(g, "mMarkers");
		// Scans a 40 px grid row by row from (20,20), with x below 300, and moves down rows until
		// a point is found. For example, with one marker at (25,22), (20,20) is 5.4 px away and
		// (60,20) is 35.1 px away, so (100,20), at 75 px, is returned.
		for (int y = 20;; y += 40)
			for (int x = 20; x < 300; x += 40) {
				boolean free = true;
				for (Marker mk : markers) {
					Point p = g.getProjection().toScreenLocation(mk.getPosition());
					// Once any marker is within 40 px, the &= keeps free false for that point.
					free &= Math.hypot(p.x - x, p.y - y) > 40;
				}
				if (free)
					return new Point(x, y);
			}
	}

	@Test
	public void tappingAFlightDrawsItsTrackAndFillsThePanel() throws Exception {
		MainActivity a = signIn(TestSupport.launch().get());
		BasicMapActivity m = map(a);
		GoogleMap g = googleMap(m);
		// Advancing 2100 ms lets the first data cycle put flights on the map before one is picked.
		TestSupport.idleFor(2100);
		Integer id = shown(m).keySet().iterator().next();
		FlightEntity f = flights(m).get(id);
		tap(g, g.getProjection().toScreenLocation(f.getMarker().getPosition()));
		assertEquals(id, m.getSelectedFlight().getUniqueId());

		List<?> lines = field(g, "mLines");
		TextView fn = (TextView) a.findViewById(R.id.idBallonFN);
		// The track and the flight number arrive asynchronously, so the test polls until both are
		// present.
		TestSupport.waitFor(() -> !lines.isEmpty() && fn.getText().length() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.flightInfoSlideId).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.flightInfoSlideId2).getVisibility());
		assertEquals(f.formatFN(), fn.getText().toString());
		// The airline logo comes with the first tick, on the first selection too.
		TestSupport.waitFor(() -> TestSupport.<Map<String, ?>>field(a, "images").keySet().toString().contains("airline_logos"));
		// Hidden by a map move, the panel comes back on a second tap from the info it has.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Settled means no AsyncTask is running and the main looper has nothing queued, so both
		// background fetches and the UI work they post are done.
		BooleanSupplier settled = () -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
		// Kept so the test can check that the second tap reuses this info object instead of
		// fetching a new one.
		Object info = field(field(m, "ballonHelper"), "infoObject");
		a.navigateMap(f.getLocation(), null, false);
		// The marker is looked up again through flights(m), since the entry for id may have been
		// replaced since the first tap.
		tap(g, g.getProjection().toScreenLocation(flights(m).get(id).getMarker().getPosition()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.flightInfoSlideId).getVisibility());
		TestSupport.waitFor(settled);
		assertSame(info, field(field(m, "ballonHelper"), "infoObject"));
		a.findViewById(R.id.idBallonAircraftImage).performClick();
		// filterEquals compares action, data, type, class and categories, not extras, so this
		// checks the photo page built from getFAR.
		assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photos.example/" + f.getFAR() + ".html")).filterEquals(shadowOf(a).getNextStartedActivity()));

		tap(g, empty(g));
		assertNull(m.getSelectedFlight());
		assertTrue(lines.isEmpty());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.flightInfoSlideId).getVisibility());

		// The logo filters the map to the airline: after the next data cycle only its flights, the badge shown.
		tap(g, g.getProjection().toScreenLocation(flights(m).get(id).getMarker().getPosition()));
		TestSupport.waitFor(() -> a.findViewById(R.id.flightInfoSlideId).getVisibility() == View.VISIBLE);
		// The airline code is the flight number with its digits removed; for example, "BAW123"
		// gives "BAW".
		String co1 = f.formatFN().replaceAll("\\d", "");
		a.findViewById(R.id.idBallonLogo).performClick();
		assertEquals("airline=" + co1, MainActivity.FILTERS);
		// Polls until the map fragment's Boolean searchRes field is true.
		TestSupport.waitFor(() -> field(m, "searchRes"));
		TestSupport.idleFor(2600);
		TestSupport.waitFor(settled);
		// Alpha 1 means the filter badge is fully shown.
		assertEquals(1, a.findViewById(R.id.searchFilter).getAlpha(), 0);
		for (FlightEntity e : flights(m).values())
			assertTrue(e.formatFN(), e.formatFN().startsWith(co1));
		a.findViewById(R.id.searchFilterImage).performClick();
		// The badge image clears the filter back to an empty string.
		assertEquals("", MainActivity.FILTERS);
	}

	@Test
	public void panelShowsOnlyWhatTheInfoHasWithTimesAndProgress() throws Exception {
		MainActivity a = TestSupport.launch().get();
		BasicMapActivity m = map(a);
		// Id 999999 is picked so that it does not clash with the other flights; its heading is 0
		// and its position count 1, as flight is used in LiveMapTest.
		feed(m, flight(999999, 51.5, -0.1, 0, 1));
		// The refresh gives the flight a marker before it is selected.
		m.refreshVisibleFlights(7.5f);
		m.selectFlightById(999999);
		// The server does not know this flight.
		TestSupport.waitFor(() -> "No flight information found, please try again".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject info = new JSONObject().put("fn1", "XY1").put("fpg", "40").put("org4", "12:00").put("org5", "11:50")
				.put("dst4", "11:50").put("dst5", "12:10").put("org6", "Asia/Tokyo").put("dst6", "Asia/Tokyo");
		// With index 1, the panel times are converted from the Asia/Tokyo zone (UTC+9): 11:50
		// shows as 02:50 and 12:10 as 03:10. The finally block restores the static index even if
		// the call throws.
		AppConstants.TIME_ZONE_INDEX = 1;
		try {
			m.onInfoReceived(999999, new JSONObject().put("999999", info));
		} finally {
			AppConstants.TIME_ZONE_INDEX = 0;
		}
		SeekBar progress = (SeekBar) a.findViewById(R.id.idBallonProgress);
		assertEquals(43, progress.getProgress());
		assertEquals(106, progress.getMax());
		TextView org = (TextView) a.findViewById(R.id.idBallonTimeOrg), dst = (TextView) a.findViewById(R.id.idBallonTimeDst);
		assertEquals("02:50", org.getText().toString());
		assertEquals("03:10", dst.getText().toString());
		// org5 (11:50) is earlier than org4 (12:00) and is shown in green; dst5 (12:10) is later
		// than dst4 (11:50) and is shown in red.
		assertEquals(Color.parseColor("#3d9400"), org.getCurrentTextColor());
		assertEquals(a.getResources().getColor(android.R.color.holo_red_light), dst.getCurrentTextColor());
		// With no airport codes in the info, both from/to containers are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.idBallonContainerFromToShort).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.idBallonContainerFromToFull).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.idBallonSquawk).getVisibility());

		// An empty fpg hides the progress bar, org2 brings up the short from/to row and fsq the
		// squawk; with the index back at 0, the time shows as received, 11:50.
		m.onInfoReceived(999999, new JSONObject().put("999999", info.put("fpg", "").put("org2", "LHR").put("fsq", "7000")));
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.idBallonContainerFromToShort).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.idBallonSquawk).getVisibility());
		assertEquals("11:50", org.getText().toString());
	}
}

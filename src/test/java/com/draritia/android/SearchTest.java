/*
 * Tests of the search screen: typing lists results of each kind under headers, and tapping a row
 * leads the map to its target. type opens search from drawer position 11, enters the text and
 * returns the result list. rows turns each row into "type name", and pick taps the first row
 * matching one of those strings. Each SearchResultEntity type is a number: -1 for headers, then 0
 * airport, 1 airline, 2 aircraft, 3 country and 4 flight, as the assertions show. The controller
 * is kept so that one test can recreate the activity.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;

import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.draritia.android.entity.SearchResultEntity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private ActivityController<MainActivity> app;
	private MainActivity a;

	@Before
	public void start() {
		app = launch();
		a = signIn(app.get());
	}

	/** Opens the search screen from the drawer and types the text; returns the result list. */
	private ListView type(String text) {
		((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 11, 11);
		idle();
		((SearchView) a.findViewById(R.id.searchSearchId)).setQuery(text, false);
		// Advances the clock 2000 ms after the query is set.
		idleFor(2000);
		return (ListView) a.findViewById(R.id.searchListId);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			SearchResultEntity e = (SearchResultEntity) list.getItemAtPosition(i);
			rows.add(e.getEntityType() + " " + e.getName());
		}
		return rows;
	}

	/** Types the text and taps the row of that type and name. */
	private void pick(String text, String row) {
		ListView list = type(text);
		// indexOf takes the first match, which is the row tapped.
		waitFor(() -> rows(list).contains(row));
		int i = rows(list).indexOf(row);
		list.performItemClick(null, i, i);
		idle();
	}

	private GoogleMap map() {
		return field(field(a, "mapFragment"), "map");
	}

	@Test
	public void typingListsEachKindUnderHeadersAndAFlightRowSelectsIt() {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		idle();
		assertEquals("Search", a.getActionBar().getTitle());
		ListView list = type("ja");
		// The 20 rows include the five header rows.
		waitFor(() -> list.getCount() == 20);
		List<String> rows = rows(list);
		for (String header : new String[] { "Airports", "Airlines", "Aircrafts", "Countries", "Flights" })
			assertTrue(header, rows.contains("-1 " + header));
		assertTrue(rows.containsAll(List.of("0 Haneda", "1 Japan Airlines", "2 JA305J", "3 Japan", "4 JAL2077")));
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < list.getCount(); i++)
			assertEquals(rows.get(i).startsWith("-1"), !adapter.getView(i, null, list).isEnabled());
		// The logo of an airline row is fetched into the activity's images.
		waitFor(() -> a.hasImage("http://logos.example/public/img/map/airline_logos/JAL.png"));

		int i = rows.indexOf("4 JAL2077");
		list.performItemClick(null, i, i);
		BasicMapActivity m = field(a, "mapFragment");
		waitFor(() -> m.getSelectedFlight() != null);
		assertEquals(1337, (int) m.getSelectedFlight().getUniqueId());
		// A flight row sets the flightid filter, selects the flight and switches the title back to
		// Map.
		assertEquals("flightid=1337", MainActivity.FILTERS);
		assertEquals("Map", a.getActionBar().getTitle());
	}

	@Test
	public void eachKindOfRowLeadsTheMapToItsTargetAndNoMatchListsNothing() throws Exception {
		pick("hare", "0 O'Hare");
		// An airport row centres the map on the airport at zoom 8.
		assertEquals(8, map().getCameraPosition().zoom, 0);
		assertEquals(41.9786, map().getCameraPosition().target.latitude, 1e-6);

		pick("jal", "1 Japan Airlines");
		// An airline row sets the airline filter and the map fragment's searchRes flag.
		waitFor(() -> MainActivity.FILTERS.equals("airline=JAL") && (Boolean) field(field(a, "mapFragment"), "searchRes"));

		pick("japan", "3 Japan");
		// A country row fits the view to the country, checked here with two points inside it.
		waitFor(() -> {
			LatLngBounds seen = map().getProjection().getVisibleRegion().latLngBounds;
			return seen.contains(new LatLng(45.5, 145.9)) && seen.contains(new LatLng(24.3, 123.0));
		});

		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = pool.getCompletedTaskCount();
		ListView list = type("zzq");
		// Waits until the pool has finished at least five more tasks than before typing and none
		// is running, then runs what they posted; a text with no match leaves the list empty.
		waitFor(() -> pool.getCompletedTaskCount() >= done + 5 && pool.getActiveCount() == 0);
		idle();
		assertEquals(0, list.getCount());
	}

	@Test
	public void aLookupThatFindsNothingOrFailsToastsAndTheNextTapGoesThrough() {
		pick("virgin", "1 Virgin Atlantic");
		// The first lookup, from the Virgin Atlantic row, ends in a toast.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		ListView list = (ListView) a.findViewById(R.id.searchListId);
		String port = System.getProperty("http.proxyPort");
		// The second tap runs with http.proxyPort set to 1 and ends in the second toast; the saved
		// value is put back before the third tap.
		System.setProperty("http.proxyPort", "1");
		list.performItemClick(null, 1, 1);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		System.setProperty("http.proxyPort", port);
		list.performItemClick(null, 1, 1);
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		// The third tap goes through and shows the location toast.
		assertEquals("Unable to locate your position", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAppIsRestoredWithTheSearchScreenOpen() {
		type("jal");
		// After recreate, the controller holds a new activity, so a is taken again before
		// searching.
		app.recreate();
		a = app.get();
		ListView list = type("jal");
		waitFor(() -> rows(list).contains("1 Japan Airlines"));
	}
}

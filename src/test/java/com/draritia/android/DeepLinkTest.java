/*
 * Starts MainActivity from a VIEW intent on a shared-link URL, signs in, and checks what each link
 * path does to the map. A flight link selects the matching flight and sets FILTERS. An airline
 * link sets an airline filter and a search result. An airport link moves the camera to zoom 8. An
 * unknown flight leaves FILTERS empty and shows a toast.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	@Before
	public void reset() {
		// FILTERS and DEEP_LINK are static, so they are cleared before each test and again between
		// links within one test.
		MainActivity.FILTERS = "";
		MainActivity.DEEP_LINK = false;
	}

	/** Starts the app from a VIEW intent on the link and signs in. */
	static BasicMapActivity open(String path) {
		startServer();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.flightshare.example/" + path));
		MainActivity a = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		idle();
		return field(signIn(a), "mapFragment");
	}

	@Test
	public void flightLinkSelectsTheFlight() {
		BasicMapActivity m = open("flight/BA2408");
		idleFor(2000);
		waitFor(() -> m.getSelectedFlight() != null);
		assertEquals(1012, (int) m.getSelectedFlight().getUniqueId());
		assertEquals("flightid=1012", MainActivity.FILTERS);
		// DEEP_LINK reads false once the link has been handled.
		assertFalse(MainActivity.DEEP_LINK);
	}

	@Test
	public void airlineAndAirportLinksShowTheirTargetAndUnknownOrEmptyOnesToast() {
		BasicMapActivity m = open("airline/KLM");
		idleFor(2000);
		waitFor(() -> !MainActivity.DEEP_LINK && (Boolean) field(m, "searchRes"));
		assertEquals("airline=KLM", MainActivity.FILTERS);

		reset();
		GoogleMap g = field(open("airport/ORD"), "map");
		idleFor(2000);
		waitFor(() -> g.getCameraPosition().zoom == 8);
		assertEquals(-87.9048, g.getCameraPosition().target.longitude, 1e-6);

		reset();
		open("flight/ZZ999");
		idleFor(2000);
		waitFor(() -> "This link is not available".equals(ShadowToast.getTextOfLatestToast()));
		// An unmatched flight link must leave no filter behind.
		assertEquals("", MainActivity.FILTERS);

		reset();
		open("airline/VIR");
		idleFor(2000);
		waitFor(() -> "Unable to locate your position".equals(ShadowToast.getTextOfLatestToast()));
	}
}

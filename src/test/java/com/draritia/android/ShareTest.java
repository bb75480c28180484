/*
 * Robolectric tests of sharing after sign-in. A share is expected to start a chooser for result
 * that wraps an ACTION_SEND; its text carries a link, and for a selected flight it also carries a
 * screenshot stream. sent() takes the next started activity and checks both actions. start()
 * clears the static FILTERS and DEEP_LINK first, because statics outlive earlier tests.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private MainActivity a;

	@Before
	public void start() {
		MainActivity.FILTERS = "";
		MainActivity.DEEP_LINK = false;
		a = signIn(launch().get());
	}

	/** The ACTION_SEND inside the chooser that the share started. */
	private Intent sent() {
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareSendsTheScreenshotAndTheLinkOfTheSelectedFlightAndReturnsToTheMap() {
		BasicMapActivity m = field(a, "mapFragment");
		idleFor(2100);
		// Both the flight and a screenshot must exist before drawer row 4 triggers the share.
		waitFor(() -> flights(m).containsKey(1012) && BasicMapActivity.takeScreenShot(a) != null);
		m.selectFlightById(1012);
		((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
		idle();
		Intent send = sent();
		assertEquals("Draritia http://www.flightshare.example/flight/BA2408", send.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		idle();
		// Answers the second chooser with RESULT_OK, as if sharing had finished; the title check
		// then expects the map screen again.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("Map", a.getActionBar().getTitle());
	}

	@Test
	public void theLinkFollowsTheFilter() {
		waitFor(() -> BasicMapActivity.takeScreenShot(a) != null);
		String[][] cases = { { "flightid=1012", "flight/1012" }, { "airline=KLM", "airline/KLM" } };
		for (String[] c : cases) {
			MainActivity.FILTERS = c[0];
			// Called directly on each pass; sent() consumes that pass's chooser, so the next pass
			// reads its own.
			a.ShareDialog();
			assertEquals("Draritia http://www.flightshare.example/" + c[1], sent().getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}

/*
 * Tests of what the free and pro builds do differently, with launch given the flavour name. The
 * free build shows the ad banner and counts each use of a function through FreeHelper; once the
 * quota is spent, the store popup appears. The pro build shows a licence dialog whose buttons open
 * the store or quit. The app rater reads launch count and first-launch time from the "apprater"
 * preferences, and the about and shop screens come from drawer items 9 and 13. market reads the
 * action and data of the next activity the app started.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.FreeHelper;
import com.draritia.android.utils.FreeHelper.FunctionEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlavourTest {

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees the next one; if
	 * nothing was started, next is null and this throws.
	 */
	private static String market(MainActivity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next.getAction() + " " + next.getDataString();
	}

	@Test
	public void freeFlavourShowsTheBannerAndEndsAQuotaWithTheStorePopup() {
		MainActivity a = launch("free").get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		// The first three uses of item 1 show no dialog; the fourth goes over the quota and brings
		// up the popup.
		for (int i = 0; i < 3; i++)
			a.onItemSelected(1);
		assertEquals(null, ShadowDialog.getLatestDialog());
		a.onItemSelected(1);
		idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.popupImageId).performClick();
		// The popup image opens the store page of the pro package and closes the popup.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.draritia.android.pro", market(a));
		assertFalse(popup.isShowing());
	}

	@Test
	public void quotasCountEachFunctionApartAndBindOnlyTheFreeFlavour() {
		Context context = RuntimeEnvironment.getApplication();
		// init is called again below to show that the counts outlive a new init.
		FreeHelper.init(context);
		AppConstants.isFREE = true;
		for (int i = 0; i < 3; i++)
			assertTrue(FreeHelper.canUse(FunctionEnum.SKY_VIEW) && FreeHelper.doUse(FunctionEnum.SKY_VIEW));
		// A fourth doUse of the same function fails, so the quota is three per function.
		assertFalse(FreeHelper.doUse(FunctionEnum.SKY_VIEW));
		// EVENTS still succeeds because each function has its own count.
		assertTrue(FreeHelper.doUse(FunctionEnum.EVENTS));
		FreeHelper.init(context);
		// After a second init, SKY_VIEW is still spent, so the count persists past init.
		assertFalse(FreeHelper.canUse(FunctionEnum.SKY_VIEW));
		AppConstants.isFREE = false;
		// With isFREE false, doUse succeeds even though the SKY_VIEW count is spent.
		assertTrue(FreeHelper.doUse(FunctionEnum.SKY_VIEW));
	}

	@Test
	public void proFlavourWithoutLicenceOffersTheStoreOrQuits() {
		MainActivity a = launch("pro").get();
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The licence check fails under the test runner, so the pro build opens this dialog on
		// launch.
		assertEquals("This application is not licensed. Please buy it from the store.", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.draritia.android.pro", market(a));
		assertTrue(a.isFinishing());

		// A second launch tests the negative button, which quits without opening the store.
		MainActivity b = launch("pro").get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void raterAsksOnlyAfterEnoughLaunchesAndDays() {
		// Six launches and a first launch four days ago are enough for the rater to ask on this
		// launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
			.putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600000L).apply();
		MainActivity a = launch("free").get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// After the neutral answer, the next check shows no dialog, so that answer changed the
		// stored values.
		ShadowAlertDialog.reset();
		a.onUserInitialized(true);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Setting six launches again, with the first launch at 1 ms after the epoch, makes the
		// rater ask once more.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
			.putLong("launch_count", 6).putLong("date_firstlaunch", 1).apply();
		a.onUserInitialized(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive answer opens the store page of the app's own package.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=" + a.getPackageName(), market(a));
		ShadowAlertDialog.reset();
		// Nothing is restored this time, and no dialog appears after the positive answer.
		a.onUserInitialized(true);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutShowsNameAndVersionAndShopOpensTheShop() {
		MainActivity a = launch().get();
		a.onItemSelected(9);
		idle();
		View about = a.getFragmentManager().findFragmentById(R.id.content_frame).getView();
		// The about screen is a single TextView with the name and version on two lines.
		assertEquals("Draritia\nVersion 1.0", ((TextView) about).getText().toString());
		a.onItemSelected(13);
		idle();
		WebView shop = (WebView) a.getFragmentManager().findFragmentById(R.id.content_frame).getView();
		// Item 13 loads AppConstants.SHOP_URL into a WebView.
		assertEquals(AppConstants.SHOP_URL, shadowOf(shop).getLastLoadedUrl());
	}
}

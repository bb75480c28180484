/*
 * Robolectric tests of the dialogs that drawer items open in the free build: the coverage dialog
 * for a guest and for a linked account, and the feedback dialog. The account type lives in the
 * static AppConstants.USER_ACCOUNT_TYPE, which is shared by every test in the JVM, so it is reset
 * to the guest value before each launch and again after each test. open selects a drawer item and
 * takes the newest dialog, and message reads the standard message view of that dialog.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private MainActivity a;

	/**
	 * Without this reset, a test that links the account would leave later tests in this JVM
	 * starting as a linked user.
	 */
	@After
	public void guest() {
		AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
	}

	@Before
	public void start() {
		// Runs before the launch as well, so the activity is created as a guest whatever earlier
		// classes left behind.
		guest();
		a = launch("free").get();
	}

	private AlertDialog open(int item) {
		a.onItemSelected(item);
		// Assumes the selection has just shown an AlertDialog; any other dialog type fails the
		// cast.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void coverageAsksGuestToLoginFirst() {
		AlertDialog d = open(8);
		assertEquals("To use this option you have to login first", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// For a guest, the positive button leads to the sign-up dialog, which is recognised by its
		// email field.
		assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.signupEmail));
	}

	@Test
	public void coverageListsStationsWithCounts() {
		View splash = field(field(a, "mapFragment"), "splashImage");
		// The test waits until the map fragment has hidden its splash before it links the account
		// and opens the coverage dialog.
		waitFor(() -> splash.getVisibility() == View.GONE);
		AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_LINKED;
		AlertDialog d = open(8);
		// The message reads "Loading..." until the counts arrive, so this polls until it changes.
		waitFor(() -> !message(d).equals("Loading..."));
		// One "NAME: n flights" line per station, with n positive and no leading zero, and LON1
		// somewhere among them. For example, "PAR2: 3 flights\nLON1: 12 flights" matches, but
		// "LON1: 0 flights" does not.
		assertTrue(message(d), message(d).matches("(\\w+: [1-9]\\d* flights\n)*LON1: [1-9]\\d* flights(\n\\w+: [1-9]\\d* flights)*"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_frame_map).getVisibility());
	}

	@Test
	public void feedbackSendsMailAndRefusesEmptyMessage() {
		AlertDialog d = open(5);
		// With an empty text the button only toasts; the dialog stays open, as the next assert
		// checks.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Please write a message first", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) shadowOf(d).getView()).setText("Nice map");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The started intent carries the mail intent in its EXTRA_INTENT extra, the way a chooser
		// intent does; getNextStartedActivity consumes it.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals("Nice map", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(d.isShowing());
	}
}

/*
 * Robolectric tests of the logon dialog that MainActivity shows at launch: logon() waits for it,
 * enter() fills and submits its e-mail and password, and message() reads its message view.
 * Outcomes are read from the static AppConstants.USER_ACCOUNT_TYPE, the login kept by AppSettings,
 * the dialog and the action bar. The last test drives UserInitController on its own and records
 * each onUserInitialized result through a proxy listener. reset() restores the statics first
 * because they outlive earlier tests.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.server.UserInitController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.HttpManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void reset() {
		AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
		MainActivity.FILTERS = "";
		MainActivity.DEEP_LINK = false;
	}

	static AlertDialog logon() {
		// Takes whichever dialog came last and casts it, so this works only while the logon is the
		// newest dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void enter(AlertDialog d, String email, String password) {
		((EditText) d.findViewById(R.id.logonEmail)).setText(email);
		((EditText) d.findViewById(R.id.logonPassword)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(R.id.logonMessage)).getText().toString();
	}

	@Test
	public void eliteLogonAcceptsTheAccountAndTheMapLoadsData() {
		MainActivity a = signIn(launch().get());
		assertFalse(logon().isShowing());
		assertEquals(AccountTypeEnum.AT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("elite123", new AppSettings(a).getLoginPassword());
		assertEquals(View.GONE, a.findViewById(R.id.customSplashId).getVisibility());
		BasicMapActivity m = field(a, "mapFragment");
		idleFor(2100);
		waitFor(() -> !flights(m).isEmpty());
	}

	@Test
	public void eliteLogonRefusesAWrongPasswordAndAnEmptyField() {
		// Stored before launch so the dialog opens prefilled, which the password field check
		// confirms; OK then sends it unchanged.
		AppSettings saved = new AppSettings(RuntimeEnvironment.getApplication());
		saved.setLoginEmail("elite@mail.example");
		saved.setLoginPassword("wrong");
		MainActivity a = launch().get();
		AlertDialog d = logon();
		assertEquals("wrong", ((EditText) d.findViewById(R.id.logonPassword)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The refusal arrives after a request, so this polls; the empty-field message is then
		// checked at once, with no wait.
		waitFor(() -> message(d).equals("Wrong e-mail or password"));
		enter(d, "elite@mail.example", "");
		assertEquals("Please enter your e-mail and password", message(d));
		assertTrue(d.isShowing());
		assertFalse(a.getActionBar().isShowing());
	}

	@Test
	public void eliteLogonCancelFinishesTheActivity() {
		MainActivity a = launch().get();
		logon().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void nonEliteStartRegistersAGuest() {
		// Set to AT_LINKED first, so AT_NOT_LINKED afterwards shows that the free start changed
		// it.
		AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_LINKED;
		MainActivity a = launch("free").get();
		waitFor(() -> (Boolean) field(a, "userConnected"));
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		waitFor(() -> a.getActionBar().isShowing());
	}

	@Test
	public void savedLoginSignsInARefusedOneFallsBackToGuestAndNoServerFails() {
		// No activity is launched here, so the server and HttpManager are started directly.
		startServer();
		HttpManager.initialize();
		List<Boolean> results = new ArrayList<>();
		// A dynamic proxy listener records only onUserInitialized's boolean argument; every other
		// call returns null.
		UserInitController c = new UserInitController((IServerCallbackListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IServerCallbackListener.class }, (p, m, args) -> {
					if (m.getName().equals("onUserInitialized"))
						results.add((Boolean) args[0]);
					return null;
				}));
		c.initializeConnection("elite@mail.example", "elite123");
		waitFor(() -> results.size() == 1);
		assertEquals(AccountTypeEnum.AT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		c.initializeConnection("elite@mail.example", "wrong");
		waitFor(() -> results.size() == 2);
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		// With HTTP shut down, the third call is expected to report false, while the refused
		// password still reported true; initialize() afterwards restores HTTP for later tests.
		HttpManager.shutdown();
		c.initializeConnection(null, null);
		waitFor(() -> results.size() == 3);
		HttpManager.initialize();
		assertEquals(List.of(true, true, false), results);
	}
}

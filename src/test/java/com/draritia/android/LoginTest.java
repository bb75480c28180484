/*
 * Tests of the login dialog that drawer item 0 opens for a guest: sign-up, a refused and then
 * accepted login, logout, and the two social sign-in buttons. The account type is the static
 * AppConstants.USER_ACCOUNT_TYPE, reset to the guest value before each launch and after each test.
 * send fills the email and password fields and clicks the button given. caption reads the first
 * drawer entry, which reads "Login" or "Logout" by account state.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppSettings;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private MainActivity a;
	private AlertDialog d;

	@After
	public void guest() {
		AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
	}

	@Before
	public void start() {
		guest();
		a = launch("free").get();
		// As a guest, item 0 opens the login dialog; start fails the test if no dialog is showing.
		a.onItemSelected(0);
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
	}

	private String caption() {
		return (String) ((ListView) a.findViewById(R.id.drawer_list)).getAdapter().getItem(0);
	}

	private void send(String email, String password, int button) {
		((TextView) d.findViewById(R.id.signupEmail)).setText(email);
		((TextView) d.findViewById(R.id.signupPassword)).setText(password);
		// The button id chooses the action: signupCreate signs up and signupLogin logs in.
		d.findViewById(button).performClick();
	}

	@Test
	public void signUpSignsInAndLogoutSignsOut() {
		send("new@mail.example", "pw1", R.id.signupCreate);
		// The answer comes back asynchronously, and a successful sign-up closes the dialog.
		waitFor(() -> !d.isShowing());
		assertEquals(AccountTypeEnum.AT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("Logout", caption());
		// The password is stored in AppSettings; logout clears it to null.
		assertEquals("pw1", new AppSettings(a).getLoginPassword());

		// For a linked account, item 0 asks for confirmation before logging out.
		a.onItemSelected(0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(new AppSettings(a).getLoginPassword());
		assertEquals("Login", caption());
	}

	@Test
	public void refusedLoginKeepsDialogWithMessage() {
		TextView message = (TextView) d.findViewById(R.id.signupMessage);
		send("elite@mail.example", "wrong", R.id.signupLogin);
		// A refused login puts a message starting with "Wrong" in the dialog and keeps it open,
		// and the account stays a guest.
		waitFor(() -> message.getText().toString().startsWith("Wrong"));
		assertTrue(d.isShowing());
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		send("elite@mail.example", "elite123", R.id.signupLogin);
		waitFor(() -> !d.isShowing());
		assertEquals(AccountTypeEnum.AT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
	}

	@Test
	public void socialButtonsGoThroughStandInsWithoutSigningIn() {
		// A session is set as active before the button is clicked, and afterwards it is found
		// closed.
		Session.setActiveSession(new Session(a));
		d.findViewById(R.id.signupFacebook).performClick();
		d.findViewById(R.id.sign_in_button).performClick();
		// The other sign-in button sets mSignInClicked straight away, before the looper runs.
		assertTrue((Boolean) field(a, "mSignInClicked"));
		idle();
		assertTrue(Session.getActiveSession().getState().isClosed());
		assertTrue(d.isShowing());
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("Login", caption());
	}
}

/*
 * Offers e-mail and password login or account creation, plus Facebook and Google sign-in, and
 * registers itself with the activity through setDialog. The Facebook button calls the activity's
 * onClickLogin, and Google button clicks go straight to the activity. Every request passes through
 * send, which remembers the credentials it sent. onComplete saves those only on success and then
 * dismisses. The dismiss listener calls onDialogClosed on every close, Cancel included.
 */
package com.draritia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.server.UserInitController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.Logger;
import com.draritia.android.web.IRequestCallbackSimple;

import org.json.JSONObject;

/**
 * Login and sign-up for non-elite builds: e-mail and password, or Facebook and Google, whose
 * accounts sign in with SOCIAL_PASSWORD. A refused request keeps the dialog open with the server's
 * message; success saves the login and closes it. Every close reports onDialogClosed.
 */
public class LogonSignupDialog implements IRequestCallbackSimple, View.OnClickListener {
	private MainActivity activity;
	private AlertDialog dialog;
	private EditText email, password;
	private TextView message;
	/**
	 * The credentials of the most recent request; a second request sent before the first reply
	 * overwrites them.
	 */
	private String sentEmail, sentPassword;

	public LogonSignupDialog(MainActivity activity, final IOnDialogClosed closed) {
		this.activity = activity;
		activity.setDialog(this);
		View view = activity.getLayoutInflater().inflate(R.layout.logon_signup_dialog, null);
		email = (EditText) view.findViewById(R.id.signupEmail);
		password = (EditText) view.findViewById(R.id.signupPassword);
		message = (TextView) view.findViewById(R.id.signupMessage);
		view.findViewById(R.id.signupLogin).setOnClickListener(this);
		view.findViewById(R.id.signupCreate).setOnClickListener(this);
		view.findViewById(R.id.signupFacebook).setOnClickListener(this);
		// The Google button's clicks go to the activity, not to this dialog's onClick.
		view.findViewById(R.id.sign_in_button).setOnClickListener(activity);
		dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.login)
				.setView(view)
				.setNegativeButton(R.string.btn_cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						closed.onDialogClosed();
					}
				})
				.create();
	}

	public void showLoginDialog() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Facebook login goes through the activity, so the e-mail and password check is skipped.
		if (v.getId() == R.id.signupFacebook) {
			activity.onClickLogin();
			return;
		}
		String e = email.getText().toString().trim();
		String p = password.getText().toString();
		// Any other button here is login or create: signupLogin sends key 512, and any other id
		// sends 2304.
		if (e.isEmpty() || p.isEmpty())
			message.setText("Please enter your e-mail and password");
		else
			send(v.getId() == R.id.signupLogin ? 512 : 2304, e, p);
	}

	public void FacebookLogin(String email) {
		// Social logins skip the empty-field check and always use key 512 with the shared
		// SOCIAL_PASSWORD.
		send(512, email, MainActivity.SOCIAL_PASSWORD);
	}

	public void GoogleLogin(String accountName) {
		send(512, accountName, MainActivity.SOCIAL_PASSWORD);
	}

	/**
	 * 512 logs in, 2304 signs up.
	 */
	private void send(int key, String e, String p) {
		// Stored before the request so that onComplete saves the credentials actually sent, not
		// whatever the fields hold by then.
		sentEmail = e;
		sentPassword = p;
		message.setText("Please wait...");
		UserInitController.sendAccount(this, key, e, p);
	}

	@Override
	public void onStart(int key) {
	}

	@Override
	public void onComplete(int key, String result) {
		try {
			JSONObject reply = new JSONObject(result);
			if (reply.has("error")) {
				message.setText(reply.getString("error"));
				return;
			}
			// A missing "account" or an unknown account name goes to onError, so nothing is saved
			// and the dialog stays open.
			AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.valueOf(reply.getString("account"));
		} catch (Exception ex) {
			onError(key, ex.toString());
			return;
		}
		// Credentials are saved only after the account type has parsed.
		AppSettings appSettings = new AppSettings(activity);
		appSettings.setLoginEmail(sentEmail);
		appSettings.setLoginPassword(sentPassword);
		// Dismissing fires the dismiss listener, which reports onDialogClosed.
		dialog.dismiss();
	}

	@Override
	public void onError(int key, String error) {
		Logger.debug("LOGIN", "Request " + key + " failed: " + error);
		message.setText("Unable to reach the server, please try again");
	}
}

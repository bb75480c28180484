/*
 * Builds a non-cancelable logon dialog pre-filled from AppSettings. Its Login button checks the
 * fields and sends them through UserInitController, with this object as the callback. onComplete
 * parses the JSON reply: an "error" member is shown in the dialog; otherwise the credentials are
 * saved, the global account type is set and the dialog closes. A failed request or a reply that
 * cannot be parsed goes to onError, which leaves the dialog open with a generic message.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.interfaces.ILogonDialogResponse;
import com.draritia.android.server.UserInitController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.Logger;
import com.draritia.android.web.IRequestCallbackSimple;

import org.json.JSONObject;

/**
 * Elite logon: e-mail and password, signed in against the server. The dialog stays open with a
 * message until a login succeeds (dialogClosed(true)) or the user cancels (dialogClosed(false)).
 */
public class LogonDialogFrame implements IRequestCallbackSimple {
	/**
	 * Told false when Cancel is pressed and true after a successful reply.
	 */
	private ILogonDialogResponse response;
	private AppSettings appSettings;
	private AlertDialog dialog;
	private EditText email, password;
	private TextView message;

	public LogonDialogFrame(Activity activity, ILogonDialogResponse response) {
		this.response = response;
		appSettings = new AppSettings(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.logon_dialog_frame, null);
		email = (EditText) view.findViewById(R.id.logonEmail);
		password = (EditText) view.findViewById(R.id.logonPassword);
		message = (TextView) view.findViewById(R.id.logonMessage);
		email.setText(appSettings.getLoginEmail());
		password.setText(appSettings.getLoginPassword());
		// With setCancelable(false), Back and touches outside do not dismiss it; only Cancel or a
		// successful login close it.
		dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton("Login", null)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						LogonDialogFrame.this.response.dialogClosed(false);
					}
				})
				.create();
		// Set here rather than in the builder, so a tap does not close the dialog by itself.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// getButton is usable only once the dialog is shown, which is why the listener is
				// attached inside onShow.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login();
					}
				});
			}
		});
	}

	public void showLoginDialog() {
		dialog.show();
	}

	/**
	 * Replaces only the e-mail field; the password field is left as it is.
	 */
	public void setNewAccountName(String name) {
		email.setText(name);
	}

	private void login() {
		// The e-mail is trimmed but the password is not, so spaces in a password are sent exactly
		// as typed.
		String e = email.getText().toString().trim();
		String p = password.getText().toString();
		if (e.isEmpty() || p.isEmpty()) {
			message.setText("Please enter your e-mail and password");
			return;
		}
		message.setText("Signing in...");
		UserInitController.sendAccount(this, 512, e, p);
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
			// The fields are read again here at reply time, not kept from when the request was
			// sent.
			appSettings.setLoginEmail(email.getText().toString().trim());
			appSettings.setLoginPassword(password.getText().toString());
			// getString throws if "account" is missing, and valueOf throws for a name that is not
			// in AccountTypeEnum. Both cases end in onError and keep the dialog open, but the
			// credentials saved just above stay saved.
			AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.valueOf(reply.getString("account"));
		} catch (Exception ex) {
			onError(key, ex.toString());
			return;
		}
		// Reached only when the reply parsed without error and had no "error" member.
		dialog.dismiss();
		response.dialogClosed(true);
	}

	@Override
	public void onError(int key, String error) {
		Logger.debug("LOGON", "Login failed: " + error);
		message.setText("Unable to reach the server, please try again");
	}
}

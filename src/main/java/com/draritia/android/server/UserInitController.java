/*
 * Starts the server session for this device, and the request key steers how each reply is handled.
 * Key 512 is a sign-in and 256 a guest registration; sendAccount uses 2304 for sign-up. When a
 * sign-in is refused, onComplete falls back to guest registration. Any other refusal, failure or
 * unreadable reply reports false. A successful reply sets AppConstants.USER_ACCOUNT_TYPE before
 * onUserInitialized(true) is called.
 */
package com.draritia.android.server;

import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskBase;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Connects this device to the server: with a saved login it signs in, otherwise (or when the saved
 * login is refused) it registers the device as a guest. The result goes to onUserInitialized.
 */
public class UserInitController implements IRequestCallbackSimple {
	private IServerCallbackListener listener;

	public UserInitController(IServerCallbackListener listener) {
		this.listener = listener;
	}

	public void initializeConnection(String email, String password) {
		// If either credential is empty, no sign-in is tried and the device goes straight to guest
		// registration.
		if (StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
			registerGuest();
			return;
		}
		sendAccount(this, 512, email, password);
	}

	/**
	 * Signs in (key 512) or signs up (key 2304) with e-mail and password; the login dialogs use it too.
	 */
	public static void sendAccount(IRequestCallbackSimple callback, int key, final String email, final String password) {
		// Any key other than 2304 goes to the login URL.
		final String url = "http://api.tracker.example/user/" + (key == 2304 ? "signup" : "login");
		TaskManager.execute(new RequestTaskBase(key, callback) {
			public String doBackgroundWork(String... params) throws Exception {
				// Email and password are URL-encoded as UTF-8, so characters such as & or = cannot
				// split the form fields; deviceId is sent as it is.
				return doPostSimple(url, "email=" + URLEncoder.encode(email, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&device=" + AppConstants.deviceId);
			}
		});
	}

	private void registerGuest() {
		TaskManager.execute(new RequestTaskBase(256, this) {
			public String doBackgroundWork(String... params) throws Exception {
				return doPostSimple("http://api.tracker.example/user/init", "device=" + AppConstants.deviceId);
			}
		});
	}

	@Override
	public void onStart(int key) {
	}

	@Override
	public void onComplete(int key, String result) {
		try {
			JSONObject reply = new JSONObject(result);
			if (reply.has("error")) {
				Logger.debug("USER", "User init refused: " + reply.getString("error"));
				// Only a refused sign-in falls back. A refused guest registration (256) reports
				// false, so the fallback cannot loop.
				if (key == 512)
					registerGuest();
				else
					listener.onUserInitialized(false);
				return;
			}
			// valueOf throws for any name other than AT_NOT_LINKED or AT_LINKED, and getString
			// throws when "account" is missing; both end in the catch, which reports false.
			AppConstants.USER_ACCOUNT_TYPE = AccountTypeEnum.valueOf(reply.getString("account"));
			listener.onUserInitialized(true);
		} catch (Exception e) {
			Logger.debug("USER", "User init reply unreadable: " + e.getMessage());
			listener.onUserInitialized(false);
		}
	}

	@Override
	public void onError(int key, String error) {
		Logger.debug("USER", "User init failed: " + error);
		listener.onUserInitialized(false);
	}
}

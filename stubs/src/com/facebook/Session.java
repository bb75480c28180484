// Stand-in for the Facebook SDK 3.x: a session that never opens (opening ends in CLOSED_LOGIN_FAILED).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	private static Session sActive;
	// UiLifecycleHelper's callback: hears the active session's state changes.
	static StatusCallback sHelperCallback;
	private SessionState mState = SessionState.CREATED;

	public Session(Context context) {}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	/**
	 * allowLoginUI and the permissions are ignored in this stub.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		mState = SessionState.OPENING;
		final StatusCallback callback = request.mCallback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Every open fails one main-loop turn later in this stub, unlike the SDK, which
				// shows a login and can reach OPENED.
				mState = SessionState.CLOSED_LOGIN_FAILED;
				Exception e = new Exception("Log in is not available");
				if (callback != null)
					callback.call(Session.this, mState, e);
				if (sHelperCallback != null && sActive == Session.this)
					sHelperCallback.call(Session.this, mState, e);
			}
		});
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public SessionState getState() {
		return mState;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
	}
}

/*
 * Posts a flight id to the track endpoint and passes the parsed JSON object, together with that
 * id, to the listener's onTrackReceived.
 */
package com.draritia.android.server;

import com.draritia.android.interfaces.ITrackInfoCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the positions a flight has passed through. A failed request is only logged, so the
 * track drawn before stays.
 */
public class TrackRequestController {
	private ITrackInfoCallbackListener listener;

	public TrackRequestController(ITrackInfoCallbackListener listener) {
		this.listener = listener;
	}

	public void run(final Integer flightId) {
		// 1280 is the key passed back to the callbacks; they ignore it and identify the flight by
		// the captured flightId.
		TaskManager.execute(new RequestTaskBase(1280, new IRequestCallbackSimple() {
			public void onStart(int key) {
			}

			public void onComplete(int key, String result) {
				// An unparseable reply is treated like a failed request: it is logged, and
				// onTrackReceived is not called.
				try {
					listener.onTrackReceived(flightId, new JSONObject(result));
				} catch (JSONException e) {
					Logger.debug("TRACK", "Track reply unreadable for " + flightId);
				}
			}

			// No callback reaches the listener here, so the listener cannot tell a failed request
			// from a slow one.
			public void onError(int key, String error) {
				Logger.debug("TRACK", "Track request failed for " + flightId + ": " + error);
			}
		}) {
			public String doBackgroundWork(String... params) throws Exception {
				return doPostSimple("http://api.tracker.example/track", "flightid=" + flightId);
			}
		});
	}
}

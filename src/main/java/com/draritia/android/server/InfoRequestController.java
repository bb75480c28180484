/*
 * Posts a flight id to the info endpoint as a TaskManager task and hands the parsed JSON object,
 * together with that id, to the listener's onInfoReceived.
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
 * Fetches a flight's details. A failed request or an unreadable reply is passed on as null.
 */
public class InfoRequestController {
	private ITrackInfoCallbackListener listener;

	public InfoRequestController(ITrackInfoCallbackListener listener) {
		this.listener = listener;
	}

	public void run(final Integer flightId) {
		// 1024 is the key passed back to the callbacks; they ignore it and identify the flight by
		// the captured flightId.
		TaskManager.execute(new RequestTaskBase(1024, new IRequestCallbackSimple() {
			public void onStart(int key) {
			}

			public void onComplete(int key, String result) {
				// Left null when parsing fails, so an unreadable reply reaches the listener the
				// same way a failed request does.
				JSONObject info = null;
				try {
					info = new JSONObject(result);
				} catch (JSONException e) {
					Logger.debug("INFO", "Info reply unreadable for " + flightId);
				}
				listener.onInfoReceived(flightId, info);
			}

			public void onError(int key, String error) {
				Logger.debug("INFO", "Info request failed for " + flightId + ": " + error);
				listener.onInfoReceived(flightId, null);
			}
		}) {
			public String doBackgroundWork(String... params) throws Exception {
				// The id is sent as a single form field in the POST body.
				return doPostSimple("http://api.tracker.example/info", "flightid=" + flightId);
			}
		});
	}
}

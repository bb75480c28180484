/*
 * Posts a location's latitude and longitude, together with the radius from AppConstants, to the
 * nearby endpoint. It then reports either the parsed JSON object or an error message to the
 * listener. A network failure and an unparseable reply both end in onNearbyGetError.
 */
package com.draritia.android.server;

import android.location.Location;

import com.draritia.android.interfaces.INearbyCallbackListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the aircraft within NEARBY_RADIUS km of a location.
 */
public class NearbyRequestController implements IRequestCallbackSimple {
	private INearbyCallbackListener listener;

	public NearbyRequestController(INearbyCallbackListener listener) {
		this.listener = listener;
	}

	public void run(final Location location) {
		// 2048 is the request key; this controller's callbacks ignore it.
		TaskManager.execute(new RequestTaskBase(2048, this) {
			public String doBackgroundWork(String... params) throws Exception {
				// Coordinates use Double's default text form, for example
				// lat=51.5&lon=-0.12&radius=100.
				return doPostSimple("http://api.tracker.example/nearby", "lat=" + location.getLatitude()
						+ "&lon=" + location.getLongitude() + "&radius=" + AppConstants.NEARBY_RADIUS);
			}
		});
	}

	@Override
	public void onStart(int key) {
	}

	/**
	 * A reply that is not a JSON object is reported as an error carrying the parser's message.
	 */
	@Override
	public void onComplete(int key, String result) {
		try {
			listener.onNearbyReceived(new JSONObject(result));
		} catch (JSONException e) {
			listener.onNearbyGetError(e.getMessage());
		}
	}

	@Override
	public void onError(int key, String error) {
		listener.onNearbyGetError(error);
	}
}

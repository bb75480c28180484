/*
 * The info controller may pass null; the track controller passes only parsed replies.
 */
package com.draritia.android.interfaces;

import org.json.JSONObject;

public interface ITrackInfoCallbackListener {

	public void onTrackReceived(Integer flightId, JSONObject trackObject);

	public void onInfoReceived(Integer flightId, JSONObject infoObject);
}

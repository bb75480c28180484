/*
 * Gets either the parsed nearby reply or an error message, never both.
 */
package com.draritia.android.interfaces;

import org.json.JSONObject;

public interface INearbyCallbackListener {

	public void onNearbyReceived(JSONObject nearbyArray);

	public void onNearbyGetError(String error);
}

// Stand-in for Play services base: a connection failure with no resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}

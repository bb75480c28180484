package com.draritia.android;

import android.app.Fragment;
import android.content.Intent;

/**
 * The in-app market screen. Nothing creates it yet (MainActivity keeps inAppFrame null), so only
 * the two members MainActivity calls are here.
 */
public class InAppDialog extends Fragment {

	public void handleInAppActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void dispose() {
	}
}

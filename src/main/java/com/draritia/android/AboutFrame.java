/*
 * Shows the app name and the installed package's version name, centred in a single text view that
 * is built fresh on each onCreateView.
 */
package com.draritia.android;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFrame extends Fragment {

	public AboutFrame() {
	}

	public AboutFrame(MainActivity activity) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays empty when the package lookup throws NameNotFoundException, so the label then ends
		// in "Version " with nothing after it.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setText(getString(R.string.app_name) + "\nVersion " + version);
		return text;
	}
}

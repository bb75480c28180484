package com.draritia.android.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

	/**
	 * Detaches the view from its parent, if it has one.
	 */
	public static void removeView(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null)
			parent.removeView(view);
	}
}

package com.draritia.android.utils;

import android.view.View;

public class ViewHolder
{
	/**
	 * Shows or hides the two flight info panels; on showing, the top one slides down from above
	 * and the bottom one up from below.
	 */
	public static void slideView(View top, View bottom, boolean show)
	{
		slide(top, show, -1);
		slide(bottom, show, 1);
	}

	private static void slide(View panel, boolean show, int direction)
	{
		if (show && panel.getVisibility() != View.VISIBLE)
		{
			panel.setTranslationY(direction * panel.getHeight());
			panel.animate().translationY(0).setDuration(250);
		}
		panel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}

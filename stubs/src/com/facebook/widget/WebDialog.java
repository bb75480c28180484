// Stand-in for the Facebook SDK 3.x: the feed dialog, an empty dialog.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class WebDialog extends Dialog {
	private WebDialog(Context context) {
		super(context);
	}

	public static class FeedDialogBuilder {
		private final Context mContext;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
		}

		public WebDialog build() {
			return new WebDialog(mContext);
		}
	}
}

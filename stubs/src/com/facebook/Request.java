// Stand-in for the Facebook SDK 3.x: the "me" request; it fails, as no session is ever open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static Request executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(null, new Response());
			}
		});
		return new Request();
	}
}

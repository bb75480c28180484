/*
 * Shows an AlertDialog reading "Loading..." at once, then posts the current map boundary to the
 * coverage endpoint. The boundary comes from casting the context to IServerCallbackListener. A
 * reply holding "error" shows that text. Any other reply maps station names to flight counts and
 * is listed alphabetically. A missing boundary, a context that does not implement the interface, a
 * network error or an unreadable reply all show the same retry hint.
 */
package com.draritia.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draritia.android.R;
import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskBase;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The receiving stations of the flights in the visible map area, with how many of them each one
 * receives, as the server counts them. OK closes and reports onDialogClosed.
 */
public class CoverageDialog implements IRequestCallbackSimple {
	private Context context;
	private IOnDialogClosed closed;
	private AlertDialog dialog;

	public CoverageDialog(Context context, IOnDialogClosed closed) {
		this.context = context;
		this.closed = closed;
	}

	public void showDialog() {
		// Shown and assigned before the request starts, so onComplete and onError find a dialog to
		// update.
		dialog = new AlertDialog.Builder(context)
				.setTitle("Coverage")
				.setMessage("Loading...")
				.setPositiveButton(R.string.btn_ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Runs for any dismissal; a positive button with a null listener still
						// closes the dialog.
						closed.onDialogClosed();
					}
				})
				.show();
		final String boundary;
		try {
			boundary = ((IServerCallbackListener) context).getMapBoundary();
		} catch (Exception e) {
			// Uses the request's own key, so a missing boundary ends like a failed request.
			onError(2560, e.toString());
			return;
		}
		TaskManager.execute(new RequestTaskBase(2560, this) {
			public String doBackgroundWork(String... params) throws Exception {
				// The whole boundary string is URL-encoded into a single form field.
				return doPostSimple("http://api.tracker.example/coverage", "params=" + URLEncoder.encode(boundary, "UTF-8"));
			}
		});
	}

	@Override
	public void onStart(int key) {
	}

	@Override
	public void onComplete(int key, String result) {
		try {
			JSONObject reply = new JSONObject(result);
			if (reply.has("error")) {
				dialog.setMessage(reply.getString("error"));
				return;
			}
			// Sorted by station name
			TreeMap<String, Integer> stations = new TreeMap<String, Integer>();
			// getInt throws for a non-numeric value, which ends in the catch and shows the retry
			// hint.
			for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
				String station = keys.next();
				stations.put(station, reply.getInt(station));
			}
			StringBuilder text = new StringBuilder();
			// For example, {"B":3,"A":1} gives "A: 1 flights" and then "B: 3 flights"; trim drops
			// the final newline.
			for (String station : stations.keySet())
				text.append(station).append(": ").append(stations.get(station)).append(" flights\n");
			dialog.setMessage(stations.isEmpty() ? "No station receives flights in this area." : text.toString().trim());
		} catch (Exception e) {
			onError(key, e.toString());
		}
	}

	@Override
	public void onError(int key, String error) {
		Logger.debug("COVERAGE", "Coverage failed: " + error);
		// The detailed error is only logged; the user always sees the same hint.
		dialog.setMessage("Unable to reach the server, please try again");
	}
}

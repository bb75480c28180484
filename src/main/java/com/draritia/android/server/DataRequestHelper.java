/*
 * Drives the periodic airport and flight fetch for the visible map area on a Handler bound to the
 * main looper. A run reads the boundary from the listener, shows the progress bar and starts two
 * filter requests. Each reply goes to the listener together with processComplete, whose callback
 * hides the bar and queues the next run after period ms. stop cancels the queued run, and
 * setPeriod only affects runs scheduled after it.
 */
package com.draritia.android.server;

import android.os.Handler;
import android.os.Looper;

import com.draritia.android.interfaces.IProcessComplete;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskSetDataFilter;

/**
 * Fetches airports and flights for the visible area. At most one run is pending: each
 * requestDataDelay replaces it. When the map has taken in a reply, or a request failed, the next
 * run follows one period later.
 */
public class DataRequestHelper implements IRequestCallbackSimple {
	private IServerCallbackListener listener;
	private int period;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Posted and removed as one instance, so removeCallbacks can find the pending run.
	 */
	private final Runnable requestData = new Runnable() {
		@Override
		public void run() {
			String boundary;
			try {
				// Without a boundary no request is sent; the run is retried one period later, so
				// the schedule keeps going.
				boundary = listener.getMapBoundary();
			} catch (Exception e) {
				Logger.debug("DATA", "No map boundary: " + e.getMessage());
				requestDataDelay(period);
				return;
			}
			listener.setProgressBar(true);
			// The two requests differ only in the boolean flag, and onComplete tells their replies
			// apart by the leading character.
			TaskManager.execute(new RequestTaskSetDataFilter(DataRequestHelper.this, boundary, true));
			TaskManager.execute(new RequestTaskSetDataFilter(DataRequestHelper.this, boundary, false));
		}
	};

	private final IProcessComplete processComplete = new IProcessComplete() {
		@Override
		public void onProcessComplete() {
			listener.setProgressBar(false);
			requestDataDelay(period);
		}
	};

	public DataRequestHelper(IServerCallbackListener listener, int period) {
		this.listener = listener;
		this.period = period;
	}

	/**
	 * Removing first leaves a single pending run: calling with 0 and then 5000 keeps only the 5000
	 * ms run.
	 */
	public void requestDataDelay(int delay) {
		handler.removeCallbacks(requestData);
		handler.postDelayed(requestData, delay);
	}

	public void stop() {
		handler.removeCallbacks(requestData);
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	@Override
	public void onStart(int key) {
	}

	/**
	 * The first character is dropped before the rest is passed on; an empty result makes charAt
	 * throw.
	 */
	@Override
	public void onComplete(int key, String result) {
		// "a" marks airports, "b" flights
		listener.onDataReceived(result.substring(1), processComplete, result.charAt(0) == 'a');
	}

	/**
	 * If both requests fail, the second call replaces the run queued by the first.
	 */
	@Override
	public void onError(int key, String error) {
		Logger.debug("DATA", "Data request failed: " + error);
		listener.setProgressBar(false);
		requestDataDelay(period);
	}
}

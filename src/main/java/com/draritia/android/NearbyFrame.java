/*
 * Keeps a list of nearby aircraft up to date by polling NearbyRequestController with the
 * listener's current location. onResume sends the first request. Each reply or error schedules the
 * next request after NEARBY_REQUEST_TIMEOUT, but only while the fragment is resumed, and onPause
 * removes any pending run, so at most one polling chain runs per resume. Replies are parsed into
 * OverlayObjects, sorted by distance and swapped into the adapter.
 */
package com.draritia.android;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.draritia.android.entity.OverlayObject;
import com.draritia.android.interfaces.INearbyCallbackListener;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.server.NearbyRequestController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The aircraft around the device location, nearest first, polled while the list is shown.
 */
public class NearbyFrame extends Fragment implements INearbyCallbackListener {

	private IServerCallbackListener listener;
	private ArrayAdapter<OverlayObject> adapter;
	/**
	 * Created on the thread that builds the fragment, so posted polls run on that thread's looper.
	 */
	final private Handler customHandler = new Handler();
	final private NearbyRequestController nearbyRequestController = new NearbyRequestController(this);

	private Runnable updateTimerThread = new Runnable() {
		@Override
		public void run() {
			requestNearby();
		}
	};

	public NearbyFrame() { }

	public NearbyFrame(MainActivity activity) {
		// With the no-argument constructor this stays null.
		listener = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adapter = new ArrayAdapter<OverlayObject>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		requestNearby();
	}

	@Override
	public void onPause() {
		// Removed before pausing so no queued poll fires afterwards; a request already in flight
		// can still reply, and repost handles that.
		customHandler.removeCallbacks(updateTimerThread);
		super.onPause();
	}

	/**
	 * As in SkyView, without a location nothing is sent and polling waits for the next onResume.
	 */
	private void requestNearby() {
		Location location = listener.getCurrentLocation();
		// Without a location a toast appears and nothing is sent. Neither callback then runs, so
		// nothing reposts and polling stops.
		if (location != null)
			nearbyRequestController.run(location);
		else
			Toast.makeText(getActivity(), "Can't find current location, please try later", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNearbyReceived(JSONObject nearbyArray) {
		ArrayList<OverlayObject> list = new ArrayList<OverlayObject>();
		try {
			// Each top-level key holds one aircraft object; the key names themselves are not used.
			Iterator<String> iter = nearbyArray.keys();
			while (iter.hasNext())
				list.add(new OverlayObject(nearbyArray.getJSONObject(iter.next()), true));
		} catch (Exception e) {
			Logger.debug("LOG", "Nearby list: " + e.getMessage());
		}
		Collections.sort(list, new Comparator<OverlayObject>() {
			@Override
			public int compare(OverlayObject a, OverlayObject b) {
				// Every entry needs a numeric "distance": a null distance would make compareTo
				// throw here.
				return a.getDistanceFromMeKm().compareTo(b.getDistanceFromMeKm());
			}
		});
		// Clearing before adding replaces the whole list on each poll rather than merging.
		adapter.clear();
		adapter.addAll(list);
		repost();
	}

	@Override
	public void onNearbyGetError(String error) {
		repost();
	}

	/**
	 * A reply that arrives after onPause does not restart polling.
	 */
	private void repost() {
		if (isResumed())
			customHandler.postDelayed(updateTimerThread, AppConstants.NEARBY_REQUEST_TIMEOUT);
	}
}

/*
 * Lists the favourites from Database.getProfiles in a ListView, layered over a text that shows
 * when the list is empty. A tap reads the row's coordinates and zoom from the cursor and hands
 * them to the listener's navigateMap. The cursor and database opened in onCreateView are closed in
 * onDestroyView, so each view lifetime owns exactly one pair.
 */
package com.draritia.android;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Database;
import com.google.android.gms.maps.model.LatLng;

/**
 * The saved favourites; a tap moves the map to one at its saved zoom.
 */
public class FavouritesFrame extends Fragment {
	/**
	 * Set only by the MainActivity constructor; with the no-argument constructor it stays null.
	 */
	private IServerCallbackListener listener;
	private Database db;
	private Cursor cursor;

	public FavouritesFrame() { }

	public FavouritesFrame(MainActivity activity) {
		listener = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		ListView list = new ListView(getActivity());
		TextView empty = new TextView(getActivity());
		empty.setText("No favourites yet. Long-press a place on the map to add one.");
		empty.setPadding(32, 32, 32, 32);
		layout.addView(list);
		layout.addView(empty);
		// The list shows this text only while the adapter has no rows, and hides it otherwise.
		list.setEmptyView(empty);

		db = new Database(getActivity());
		cursor = db.getProfiles();
		// The "caption" column fills each row's text; a CursorAdapter needs the cursor to include
		// an _id column.
		list.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, cursor,
				new String[] { "caption" }, new int[] { android.R.id.text1 }, 0));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				// Columns 2, 3 and 4 are read by position as latitude, longitude and zoom, so this
				// depends on the column order that getProfiles returns.
				listener.navigateMap(new LatLng(c.getDouble(2), c.getDouble(3)), c.getFloat(4), false);
			}
		});
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cursor is closed first, then the database it was read from.
		cursor.close();
		db.close();
	}
}

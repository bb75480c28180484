package com.draritia.android.utils;

import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.draritia.android.interfaces.IDrawerItemSelect;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The navigation drawer: a list of the action titles over the content. Every item, picked from
 * the list or through selectDrawer, goes to the activity's onItemSelected.
 */
public class DrawerHelper {
	private MainActivity activity;
	private IDrawerItemSelect listener;
	private ListView drawerList;
	private ArrayList<String> titles;
	private ArrayAdapter<String> adapter;

	public DrawerHelper(MainActivity activity) {
		this.activity = activity;
		this.listener = activity;
		titles = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.action_array)));
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, titles);
		drawerList = (ListView) activity.findViewById(R.id.drawer_list);
		drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDrawer(position);
			}
		});
	}

	public void selectDrawer(int position) {
		closeDrawer();
		listener.onItemSelected(position);
	}

	/** Only highlights the item; it does not select it. */
	public void setChecked(int position) {
		drawerList.setItemChecked(position, true);
	}

	public void setItemText(int position, String text) {
		titles.set(position, text);
		adapter.notifyDataSetChanged();
	}

	public boolean isDrawerOpen() {
		return drawerList.getVisibility() == View.VISIBLE;
	}

	public void openDrawer() {
		drawerList.setVisibility(View.VISIBLE);
		drawerList.bringToFront();
	}

	public void closeDrawer() {
		drawerList.setVisibility(View.GONE);
	}

	/** The home icon toggles the drawer, so it shows the up indicator. */
	public void syncState() {
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}
}

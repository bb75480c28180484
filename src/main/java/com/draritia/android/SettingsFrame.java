/*
 * Builds the settings screen from arrays indexed by list position: TITLES and KEYS for every row,
 * and NAMES and VALUES for multi-value options. getValue reads each row's current value from
 * AppConstants, and its type picks the behaviour: a Boolean toggles, position 2 opens a
 * multi-choice of LABELS, and other integers open a single choice. change applies the free-build
 * gates, stores the value with AppSettings.setOption under KEYS[position], redraws the rows and
 * calls the listener method for that position. The arrays and the getValue switch must stay
 * aligned by position.
 */
package com.draritia.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draritia.android.interfaces.IPreferenceListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.FreeHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The settings list. A tap toggles an on/off option or opens the choices of the others. Each
 * change is stored and applied by AppSettings, then reported to the listener, except those the map
 * reads on every refresh (hide ground flights, FAA data, animation).
 */
public class SettingsFrame extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Twelve rows. The index is shared with KEYS, NAMES, VALUES, getValue and change, so inserting
	 * a row means shifting all of them.
	 */
	private static final String[] TITLES = { "Map type", "Flight titles", "Label fields", "Detailed icons", "Metric units (m, km/h)",
			"Time zone", "Keep screen on", "My location", "Data refresh period", "Hide ground flights", "FAA data", "Animation" };
	private static final String[] KEYS = { "MAP_TYPE_INDEX", "ALLOW_FLIGHT_TITLE", "FLIGHT_LABEL_DETAILS", "ALLOW_DETAILED_ICONS",
			"UNITS_METRIC", "TIME_ZONE_INDEX", "ALLOW_PREVENT_SLEEP", "ALLOW_LOCATION", "DATA_REQUEST_TIMEOUT", "ALLOW_HIDE_GROUND",
			"ALLOW_SHOW_FAA_DATA", "ALLOW_ANIMATION" };
	// Choices of the options that are not on/off, by position: names and the values stored.
	private static final String[][] NAMES = { { "Normal", "Satellite", "Terrain", "Hybrid" }, null,
			{ "Flight number", "Registration", "Aircraft type", "Altitude", "Speed", "Origin - destination" }, null, null,
			{ "Airport local time", "UTC", "Device time zone" }, null, null, { "5 s", "10 s", "20 s", "30 s", "60 s" } };
	/**
	 * VALUES[i][k] is what gets stored when NAMES[i][k] is chosen; picking "20 s" at position 8,
	 * for example, stores 20000. NAMES and VALUES have only nine entries; positions 9 to 11 are
	 * on/off and never index them.
	 */
	private static final int[][] VALUES = { { 1, 2, 3, 4 }, null, null, null, null, { 0, 1, 2 }, null, null,
			{ 5000, 10000, 20000, 30000, 60000 } };
	/**
	 * LABELS[i] is the code kept in FLIGHT_LABEL_DETAILS for the choice NAMES[2][i]; for example,
	 * "ALT" stands for "Altitude".
	 */
	private static final String[] LABELS = { "FN", "AR", "AT", "ALT", "SPD", "ORGDST" };

	private IPreferenceListener listener;
	private ArrayAdapter<String> adapter;

	public SettingsFrame() { }

	public SettingsFrame(MainActivity activity) {
		listener = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		showValues();
		return list;
	}

	/**
	 * Rebuilds every row from current values; change calls it after each stored change.
	 */
	private void showValues() {
		adapter.clear();
		for (int i = 0; i < TITLES.length; i++)
			adapter.add(TITLES[i] + ": " + describe(i));
	}

	private String describe(int position) {
		Object value = getValue(position);
		if (value instanceof Boolean)
			return (Boolean) value ? "On" : "Off";
		// An integer is mapped back to its position in VALUES to find its name; a
		// DATA_REQUEST_TIMEOUT of 30000, for example, shows "30 s".
		if (position != 2)
			return NAMES[position][indexOf(VALUES[position], (Integer) value)];
		// Names are listed in LABELS order, not set order: {"SPD", "FN"} shows "Flight number,
		// Speed".
		String text = "";
		for (int i = 0; i < LABELS.length; i++)
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains(LABELS[i]))
				text += (text.isEmpty() ? "" : ", ") + NAMES[2][i];
		return text.isEmpty() ? "None" : text;
	}

	/**
	 * Returns 0 for a value not in the list, so an unknown stored value shows, and preselects, the
	 * first choice.
	 */
	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return 0;
	}

	private Object getValue(int position) {
		switch (position) {
		case 0: return AppConstants.MAP_TYPE_INDEX;
		case 1: return AppConstants.ALLOW_FLIGHT_TITLE;
		case 2: return AppConstants.FLIGHT_LABEL_DETAILS;
		case 3: return AppConstants.ALLOW_DETAILED_ICONS;
		case 4: return AppConstants.UNITS_METRIC;
		case 5: return AppConstants.TIME_ZONE_INDEX;
		case 6: return AppConstants.ALLOW_PREVENT_SLEEP;
		case 7: return AppConstants.ALLOW_LOCATION;
		case 8: return AppConstants.DATA_REQUEST_TIMEOUT;
		case 9: return AppConstants.ALLOW_HIDE_GROUND;
		case 10: return AppConstants.ALLOW_SHOW_FAA_DATA;
		// The default case covers position 11.
		default: return AppConstants.ALLOW_ANIMATION;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		Object value = getValue(position);
		if (value instanceof Boolean) {
			change(position, !(Boolean) value);
		} else if (position == 2) {
			// Starts from the current set and is edited in place by the dialog. It is read only
			// when OK is pressed, so Cancel discards the edits.
			final boolean[] checked = new boolean[LABELS.length];
			for (int i = 0; i < LABELS.length; i++)
				checked[i] = AppConstants.FLIGHT_LABEL_DETAILS.contains(LABELS[i]);
			new AlertDialog.Builder(getActivity())
			.setTitle(TITLES[position])
			.setMultiChoiceItems(NAMES[position], checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Set<String> labels = new HashSet<String>();
					for (int i = 0; i < LABELS.length; i++)
						if (checked[i])
							labels.add(LABELS[i]);
					change(position, labels);
				}
			})
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle(TITLES[position])
			.setSingleChoiceItems(NAMES[position], indexOf(VALUES[position], (Integer) value), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					change(position, VALUES[position][which]);
				}
			})
			.show();
		}
	}

	private void change(int position, Object value) {
		// Label fields other than the flight number are PRO-only: the free build labels only that.
		// Detailed icons can be turned on only while their free quota lasts.
		if (AppConstants.isFREE && position == 2 && !Arrays.asList("FN").containsAll((Set<?>) value)
				|| position == 3 && (Boolean) value && !FreeHelper.canUse(FreeHelper.FunctionEnum.DETAILED_ICONS)) {
			// A refused change stores nothing and leaves the rows as they were.
			listener.onOptionChangedFree();
			return;
		}
		// Stored under the key at the same position: position 8, for example, uses
		// "DATA_REQUEST_TIMEOUT".
		new AppSettings(getActivity()).setOption(KEYS[position], value);
		showValues();
		switch (position) {
		case 0: listener.onMapTypeChange(); break;
		// Title, label and icon changes share one callback.
		case 1: case 2: case 3: listener.onTitleImageChange(); break;
		case 4: listener.onUnitsMeasureChange(); break;
		case 5: listener.onTimeZoneChange(); break;
		case 6: listener.onDeviceSleepOptionChange(); break;
		case 7: listener.onLocationRequestChange(); break;
		case 8: listener.onDataRequestPeriodChange(); break;
		}
	}
}

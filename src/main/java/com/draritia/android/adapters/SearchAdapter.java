/*
 * Fills a list view with search results from a list it shares with its creator. It picks a row
 * layout for each entity type code and sets the name and a label specific to that type. Airline
 * rows also get a logo. Rows whose type code is -1 are disabled. A logo comes from the activity's
 * bitmap cache, or a download task is started and handed the row's ImageView.
 */
package com.draritia.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.draritia.android.entity.SearchResultEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.web.DownloadImageLogoTask;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class SearchAdapter extends BaseAdapter {

	/**
	 * Used only to get the layout inflater. The constructor fills it by casting the callback, so
	 * that callback must be a Context or construction throws ClassCastException.
	 */
	Context context = null;
	MainActivity mActivity;
	private ArrayList<SearchResultEntity> mData = new ArrayList<SearchResultEntity>();

	public SearchAdapter(ArrayList<SearchResultEntity> data, IServerCallbackListener cb, MainActivity activity) {
		this.context = (Context) cb;
		this.mActivity = activity;
		// Stores the caller's list reference itself, so entries the caller appends appear once
		// notifyDataSetChanged runs.
		this.mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public SearchResultEntity getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Type code -1 marks a row that cannot be clicked; getView also disables such rows.
		return getItem(position).getEntityType() != -1;
	}

	public String getType(int position) {
		SearchResultEntity f = getItem(position);
		// Checks the flags in a fixed order and returns the first match, or an empty string when
		// none is set.
		return (f.isAircraft() ? "Aircraft" : (f.isAirline() ? "Airline" : (f.isAirport() ? "Airport" : (f.isFlight() ? "Flight"
				: (f.isCountry() ? "Country" : "")))));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultEntity sr = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row layout is chosen by getLayout from this item's type code.
		View row = inflater.inflate(getLayout(sr), parent, false);
		TextView type = null;
		ImageView image = null;
		
		int x = sr.getEntityType();
		// Only codes 0, 1, 2 and 4 get a label view; code 3 and any other code show just the name.
		switch (x) {
			case 0: {
				type = (TextView) row.findViewById(R.id.coicao);
			}
			break;
			case 1: {
				type = (TextView) row.findViewById(R.id.coicao);
				image = (ImageView) row.findViewById(R.id.imageLogo);
			}
			break;
			case 4: {
				type = (TextView) row.findViewById(R.id.coicao);
			}
			break;
			case 2: {
				type = (TextView) row.findViewById(R.id.coicao);
			}
			break;
		}

		TextView name = (TextView) row.findViewById(R.id.textName);
		name.setText(getItem(position).getName());
		
		if (type != null) {
			if (x == 0) {
				type.setText(sr.getCoicao());
			} else if (x == 1) {
				String text = "";
				// Empty values and the literal text "null" count as absent. With coicao "ABC" and
				// flt_by 12 the label reads "ABC  (12)"; with coicao "null" it reads "  (12)".
				if (!sr.getCoicao().isEmpty() && !sr.getCoicao().equals("null")) {
					text += sr.getCoicao();
				}
				type.setText(String.format("%s  (%s)", text, sr.getFlt_by()));
			} else if (x == 2) {
				String text = "";
				if (!sr.getFat().isEmpty() && !sr.getFat().equals("null")) {
					text += sr.getFat();
				}
				type.setText(text);
			} else if (x == 4) {
				// Builds "orgi/org -> dsti/dst" and skips each absent part. For example, orgi "A",
				// org "B", dsti "C", dst "D" gives "A/B -> C/D", while an absent orgi gives "/B ->
				// C/D".
				String text = "";
				if (!sr.getOrgi().isEmpty() && !sr.getOrgi().equals("null")) {
					text += sr.getOrgi();
				}
				if (!sr.getOrg().isEmpty() && !sr.getOrg().equals("null")) {
					text += "/" + sr.getOrg();
				}
				if (!sr.getDsti().isEmpty() && !sr.getDsti().equals("null")) {
					text += " -> " +  sr.getDsti();
				}
				if (!sr.getDst().isEmpty() && !sr.getDst().equals("null")) {
					text += "/" + sr.getDst();
				}
				type.setText(text);
			}
		}
			
		if (image != null) {
			// Uses the activity's cached bitmap for this URL when it has one; otherwise it starts
			// a DownloadImageLogoTask that is given this view.
			Bitmap b = mActivity.getImage(sr.getUrl());
			if (b == null) {
				new DownloadImageLogoTask(mActivity, image).execute(sr.getUrl());
			} else {
				image.setImageBitmap(b);
			}
		}
		
		row.setEnabled(sr.getEntityType() != -1);
		return row;
	}
	
	/**
	 * Makes the list view reread the count and rows from the shared list it was built with.
	 */
	public void Invalidate(ArrayList<SearchResultEntity> aux){
		this.notifyDataSetChanged();
	}

	/**
	 * Codes 0, 2 and 4 share the airport layout, 1 uses the airline layout, 3 the flight layout,
	 * and any other code, including -1, the plain row.
	 */
	public int getLayout(SearchResultEntity sr) {
		int search_row;
		int x = sr.getEntityType();
		switch (x) {
			case 0:
			case 2:
			case 4:
				search_row = R.layout.search_airport;
			break;
			case 1:
				search_row = R.layout.search_airline;
			break;
			case 3:
				search_row = R.layout.search_flight;
			break;
			default:
				search_row = R.layout.search_row;
			break;
		}
		return search_row;
	}
}

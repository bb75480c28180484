/*
 * Decodes the marker bitmaps once in initialize and hands them out as rotated copies, cached map
 * descriptors or captioned icons. Each icon array holds three entries indexed by state(): 0
 * normal, 1 selected, 2 FAA. ALLOW_DETAILED_ICONS chooses between the full and tiny arrays. Every
 * getter relies on initialize having run first; until then the bitmaps are null.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.draritia.android.R;
import com.draritia.android.entity.IconData;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Marker icons and image placeholders. Plane icons come in three states (normal, selected, FAA),
 * pointing north; one shape serves every aircraft type. Without detailed icons the tiny ones are
 * used everywhere.
 */
public class ImageManager
{
	private static Bitmap[] planes, tiny;
	private static Bitmap airport, noImage, loading, noAircraft;
	/**
	 * Keys are "p" or "t" plus the state digit, and "a" for the airport. Tiny planes use the same
	 * "t" keys in getCachedImage and getTinyImage, so they share descriptors.
	 */
	private static final HashMap<String, BitmapDescriptor> cache = new HashMap<String, BitmapDescriptor>();

	public static void initialize(Activity activity)
	{
		Resources res = activity.getResources();
		planes = new Bitmap[] { decode(res, R.drawable.plane), decode(res, R.drawable.plane_selected), decode(res, R.drawable.plane_faa) };
		tiny = new Bitmap[] { decode(res, R.drawable.tiny), decode(res, R.drawable.tiny_selected), decode(res, R.drawable.tiny_faa) };
		airport = decode(res, R.drawable.airport);
		noImage = decode(res, R.drawable.no_image);
		loading = decode(res, R.drawable.loading);
		noAircraft = decode(res, R.drawable.no_aircraft);
		// Clearing drops descriptors built from earlier bitmaps, so later lookups convert the
		// newly decoded ones.
		cache.clear();
	}

	private static Bitmap decode(Resources res, int id)
	{
		return BitmapFactory.decodeResource(res, id);
	}

	// Selected wins over FAA.
	private static int state(boolean selected, boolean faa)
	{
		return selected ? 1 : faa ? 2 : 0;
	}

	private static Bitmap plane(boolean selected, boolean faa)
	{
		return (AppConstants.ALLOW_DETAILED_ICONS ? planes : tiny)[state(selected, faa)];
	}

	private static BitmapDescriptor cached(String key, Bitmap bitmap)
	{
		BitmapDescriptor descriptor = cache.get(key);
		// A miss converts the bitmap and stores it. A hit returns the stored descriptor and
		// ignores the bitmap argument.
		if (descriptor == null)
		{
			descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
			cache.put(key, descriptor);
		}
		return descriptor;
	}

	/**
	 * The plane turned by the heading into a new bitmap, anchored at its centre.
	 */
	public static IconData getImage(String type, Double heading, boolean selected, boolean faa)
	{
		Bitmap icon = plane(selected, faa);
		Matrix matrix = new Matrix();
		// Positive degrees turn clockwise on screen, so heading 90 points the north-facing plane
		// east. A null heading fails when it is unboxed.
		matrix.setRotate(heading.floatValue());
		// Rotating through createBitmap enlarges the bitmap to fit the turned corners, so the
		// 0.5,0.5 anchor stays on the plane's middle.
		return new IconData(Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true), 0.5f, 0.5f);
	}

	/**
	 * The unturned plane; the marker turns it.
	 */
	public static BitmapDescriptor getCachedImage(String type, boolean selected, boolean faa)
	{
		return cached((AppConstants.ALLOW_DETAILED_ICONS ? "p" : "t") + state(selected, faa), plane(selected, faa));
	}

	public static BitmapDescriptor getTinyImage(boolean selected, boolean faa)
	{
		return cached("t" + state(selected, faa), tiny[state(selected, faa)]);
	}

	public static BitmapDescriptor getTinyAirport()
	{
		return cached("a", airport);
	}

	public static float getAnchorX()
	{
		return 0.5f;
	}

	public static float getAnchorY()
	{
		return 0.5f;
	}

	/**
	 * The icon with the non-blank rows written under it, white on a dark box, anchored at the
	 * icon's centre.
	 */
	public static IconData getImageWithTitle(Bitmap icon, String[] rows)
	{
		float density = AppConstants.DENSITY, pad = 2 * density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(11 * density);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		ArrayList<String> lines = new ArrayList<String>();
		float width = icon.getWidth();
		for (String row : rows)
		{
			if (row != null && row.trim().length() > 0)
			{
				lines.add(row);
				// Blank and null rows are dropped before measuring. The width is the widest of the
				// icon and each row plus padding on both sides.
				width = Math.max(width, paint.measureText(row) + 2 * pad);
			}
		}
		float lineHeight = paint.getFontSpacing();
		int w = (int) Math.ceil(width);
		// Extra height is added only when a row exists: one font spacing per row plus top and
		// bottom padding. For example, two rows at 15 px spacing with 4 px padding add ceil(30 +
		// 8) = 38 px.
		int h = icon.getHeight() + (lines.isEmpty() ? 0 : (int) Math.ceil(lines.size() * lineHeight + 2 * pad));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The icon is centred horizontally at the top, while the box below spans the full width.
		canvas.drawBitmap(icon, (w - icon.getWidth()) / 2f, 0, null);
		if (!lines.isEmpty())
		{
			// Black at alpha 0xb0, so the map shows through the box.
			paint.setColor(0xb0000000);
			canvas.drawRoundRect(new RectF(0, icon.getHeight(), w, h), pad, pad, paint);
			paint.setColor(Color.WHITE);
			// ascent() is negative, so subtracting it puts the first baseline one ascent below the
			// box's top padding.
			float y = icon.getHeight() + pad - paint.ascent();
			for (String line : lines)
			{
				canvas.drawText(line, w / 2f, y, paint);
				y += lineHeight;
			}
		}
		// The y anchor is the icon's centre as a fraction of the whole height. For example, a 40
		// px icon in a 78 px bitmap gives 20/78 ≈ 0.256.
		return new IconData(bitmap, 0.5f, icon.getHeight() / 2f / h);
	}

	public static Bitmap getNoImageBitmap()
	{
		return noImage;
	}

	public static Bitmap getLoadingBitmap()
	{
		return loading;
	}

	public static Bitmap getNoAircraftImage()
	{
		return noAircraft;
	}
}

package com.draritia.android.entity;

import android.graphics.Bitmap;

/**
 * A marker image and the point of it (fractions of its size) that sits on the flight's position.
 */
public class IconData
{
	private Bitmap bitmap;
	private float anchorX, anchorY;

	public IconData(Bitmap bitmap, float anchorX, float anchorY)
	{
		this.bitmap = bitmap;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public float getAnchorX()
	{
		return anchorX;
	}

	public float getAnchorY()
	{
		return anchorY;
	}
}

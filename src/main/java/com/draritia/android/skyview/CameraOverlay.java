package com.draritia.android.skyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.draritia.android.entity.OverlayObject;

import java.util.ArrayList;

/**
 * Draws the labels of the aircraft in view. The centre of the view is where the device points;
 * the edges are 45 degrees off it, across and up or down.
 */
public class CameraOverlay extends View {

	private static final float HALF_VIEW = (float) Math.toRadians(45);

	private final ArrayList<OverlayObject> objects = new ArrayList<OverlayObject>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float roll;

	public CameraOverlay(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	/**
	 * Starts a new frame. The facing angle is already in each object's signed angle.
	 */
	public void clear(float roll, float facing) {
		this.roll = roll;
		objects.clear();
	}

	public void add(OverlayObject object) {
		objects.add(object);
	}

	/**
	 * A positive signed angle lies to the right, a positive pitch (device tilted up) moves the
	 * labels down; the whole frame turns against the roll.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.rotate((float) -Math.toDegrees(roll), cx, cy);
		for (OverlayObject object : objects) {
			if (object.visible)
				canvas.drawText(object.toString(), cx + cx * object.signedAngle / HALF_VIEW, cy + cy * object.pitch / HALF_VIEW, paint);
		}
	}
}

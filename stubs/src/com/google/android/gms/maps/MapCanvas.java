// Stand-in for the Google Maps Android API: the map's view; draws the map and turns touches into taps, long presses and drags.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class MapCanvas extends View
{
	private final GoogleMap mMap;
	private final int mSlop;
	private final int mTimeout = ViewConfiguration.getLongPressTimeout();
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDrag, mLong, mLaidOut;
	private final Runnable mLongPress = this::longPress;

	MapCanvas(Context context, GoogleMap map)
	{
		super(context);
		mMap = map;
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private void longPress()
	{
		mLong = true;
		mMap.longClick(mDownX, mDownY);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (!mLaidOut)
		{
			mLaidOut = true;
			mMap.mHandler.post(mMap::loaded);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mMap.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		float x = e.getX(), y = e.getY();
		// Only single-pointer taps, long presses and drags are handled; pinch, double-tap and
		// fling, which zoom or scroll the Maps API map, do nothing here.
		switch (e.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDrag = mLong = false;
			mMap.mHandler.removeCallbacks(mLongPress);
			mMap.mHandler.postDelayed(mLongPress, mTimeout);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDrag && !mLong && Math.hypot(x - mDownX, y - mDownY) > mSlop)
			{
				mDrag = true;
				mMap.mHandler.removeCallbacks(mLongPress);
			}
			if (mDrag)
				mMap.pan(x - mLastX, y - mLastY);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMap.mHandler.removeCallbacks(mLongPress);
			if (mDrag)
				mMap.cameraChanged(0, null);
			// A press held past the timeout counts as a long press even if the handler has not run yet.
			else if (!mLong && e.getActionMasked() == MotionEvent.ACTION_UP)
			{
				if (e.getEventTime() - e.getDownTime() < mTimeout)
					mMap.tap(x, y);
				else
					mMap.longClick(mDownX, mDownY);
			}
			mDrag = false;
			break;
		}
		return true;
	}
}

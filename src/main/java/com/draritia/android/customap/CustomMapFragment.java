/*
 * Wraps the MapFragment's view in a FrameLayout that watches touches without consuming them. The
 * wrapper reports drag start and end to the listener given through
 * setUpdateMapAfterUserInteraction, and calls it directly, so the listener must be set before the
 * first drag. Drag state lives in the wrapper and is reset on each ACTION_DOWN.
 */
package com.draritia.android.customap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draritia.android.interfaces.IMapController;
import com.google.android.gms.maps.MapFragment;

/**
 * The map fragment, with its view wrapped so that drags on the map are reported: onStartMapDrag
 * once the finger moves past the touch slop, onUpdateMapAfterUserInteraction when it lifts.
 */
public class CustomMapFragment extends MapFragment
{
	private UpdateMapAfterUserInteraction listener;

	public CustomMapFragment()
	{
	}

	public CustomMapFragment(IMapController controller)
	{
	}

	public void setUpdateMapAfterUserInteraction(UpdateMapAfterUserInteraction listener)
	{
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
		wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
		return wrapper;
	}

	private class TouchableWrapper extends FrameLayout
	{
		/**
		 * The device's touch slop in pixels: how far a finger may move before the gesture counts
		 * as a drag.
		 */
		private final int slop;
		private float downX, downY;
		/**
		 * Makes start and end fire once each per drag; a tap never passes the slop, so it reports
		 * neither.
		 */
		private boolean dragging;

		TouchableWrapper(Context context)
		{
			super(context);
			slop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			switch (ev.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Distance is measured from the down point. With a slop of 24, a move of (15, 20)
				// gives 25 and starts a drag.
				if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > slop)
				{
					dragging = true;
					listener.onStartMapDrag();
				}
				break;
			case MotionEvent.ACTION_UP:
			// A cancel also ends a drag, so a gesture taken over by a parent still reports its
			// end.
			case MotionEvent.ACTION_CANCEL:
				if (dragging)
				{
					dragging = false;
					listener.onUpdateMapAfterUserInteraction();
				}
				break;
			}
			// Always passes the event on, so the map itself still pans and zooms.
			return super.dispatchTouchEvent(ev);
		}
	}
}

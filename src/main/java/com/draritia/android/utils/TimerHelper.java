package com.draritia.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.draritia.android.interfaces.IProcessComplete;

/**
 * Calls back on the main thread after delay ms, then every period ms, until stopped.
 */
public class TimerHelper
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final IProcessComplete mCallback;
	private final int mDelay, mPeriod;

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			// The next tick is posted first, so a stop from inside the callback holds.
			mHandler.postDelayed(this, mPeriod);
			mCallback.onProcessComplete();
		}
	};

	public TimerHelper(IProcessComplete callback, int delay, int period)
	{
		mCallback = callback;
		mDelay = delay;
		mPeriod = period;
	}

	// A second start restarts the timer rather than adding ticks.
	public void startMoveTimer()
	{
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, mDelay);
	}

	public void stopMoveTimer()
	{
		mHandler.removeCallbacks(mTick);
	}
}

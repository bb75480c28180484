// Stand-in for Play services base: a client that never connects; connect() reports a failure.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting;
	private final Runnable mFail = new Runnable() {
		@Override
		public void run() {
			mConnecting = false;
			if (mFailedListener != null)
				mFailedListener.onConnectionFailed(new ConnectionResult());
		}
	};

	private GoogleApiClient(OnConnectionFailedListener failedListener) {
		mFailedListener = failedListener;
	}

	public void connect() {
		if (mConnecting)
			return;
		mConnecting = true;
		// Every connect ends in a failure with no resolution, one main-loop turn later, unlike
		// Play services, where the client can connect.
		mHandler.post(mFail);
	}

	// Drops a failure report not yet delivered.
	public void disconnect() {
		mHandler.removeCallbacks(mFail);
		mConnecting = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public static final class Builder {
		private OnConnectionFailedListener mFailedListener;

		public Builder(Context context) {}

		/**
		 * The callbacks are dropped in this stub, so onConnected is never called.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListener = listener;
			return this;
		}

		public Builder addApi(Api<?> api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mFailedListener);
		}
	}
}

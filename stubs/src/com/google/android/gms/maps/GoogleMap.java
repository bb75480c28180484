// Stand-in for the Google Maps Android API: the map behind MapFragment's view (camera, markers, polylines, listeners); no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap
{
	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener
	{
		void onMapLongClick(LatLng point);
	}

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface SnapshotReadyCallback
	{
		void onSnapshotReady(Bitmap snapshot);
	}

	public interface CancelableCallback
	{
		void onFinish();
	}

	final Handler mHandler = new Handler(Looper.getMainLooper());
	final List<MapMarker> mMarkers = new CopyOnWriteArrayList<MapMarker>();
	final List<MapLine> mLines = new CopyOnWriteArrayList<MapLine>();
	final UiSettings mUiSettings = new UiSettings();
	View mView;
	int mType = 1;
	boolean mIndoor = true;
	private boolean mMyLocation;
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2;
	private OnCameraChangeListener mCameraListener;
	private OnMapClickListener mClickListener;
	private OnMapLongClickListener mLongClickListener;
	private OnMapLoadedCallback mLoadedCallback;
	private OnMarkerClickListener mMarkerListener;

	GoogleMap()
	{
	}

	public CameraPosition getCameraPosition()
	{
		return new CameraPosition(mTarget, mZoom);
	}

	public Projection getProjection()
	{
		return new Projection(mTarget, mZoom, mView);
	}

	public void moveCamera(CameraUpdate update)
	{
		apply(update);
		cameraChanged(0, null);
	}

	public void animateCamera(CameraUpdate update)
	{
		animateCamera(update, 300, null);
	}

	// The camera takes the end position at once; the change is reported when the animation would end.
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
	{
		apply(update);
		cameraChanged(durationMs, callback);
	}

	private void apply(CameraUpdate u)
	{
		LatLngBounds b = u.mBounds;
		// Bounds are fitted to whatever size the projection gives, where the Maps API throws
		// IllegalStateException if the map has no size yet.
		if (b != null)
		{
			Projection p = getProjection();
			double west = Projection.x(b.southwest.longitude), w = Projection.x(b.northeast.longitude) - west;
			double n = Projection.y(b.northeast.latitude), s = Projection.y(b.southwest.latitude);
			if (w < 0)
				w += 1;
			double fit = Math.min(Math.max(1, p.mW - 2 * u.mPadding) / (w * p.mUnit), Math.max(1, p.mH - 2 * u.mPadding) / ((s - n) * p.mUnit));
			mZoom = clamp(Math.log(fit) / Math.log(2));
			mTarget = Projection.latLng(west + w / 2, (n + s) / 2);
		}
		else
		{
			if (u.mTarget != null)
				mTarget = u.mTarget;
			if (!Float.isNaN(u.mZoom))
				mZoom = clamp(u.mZoom);
		}
	}

	private static float clamp(double zoom)
	{
		return (float) Math.max(2, Math.min(21, zoom));
	}

	void cameraChanged(long delayMs, CancelableCallback callback)
	{
		CameraPosition position = getCameraPosition();
		redraw();
		mHandler.postDelayed(() -> {
			if (mCameraListener != null)
				mCameraListener.onCameraChange(position);
			if (callback != null)
				callback.onFinish();
		}, delayMs);
	}

	// A drag by (dx, dy) px moves the target the other way.
	void pan(float dx, float dy)
	{
		Projection p = getProjection();
		mTarget = p.at(p.mW / 2.0 - dx, p.mH / 2.0 - dy);
		redraw();
	}

	// A tap picks the nearest marker within 24 dp of it, else it is a map click.
	void tap(float x, float y)
	{
		Projection p = getProjection();
		MapMarker hit = null;
		double best = 24 * p.mDensity;
		for (MapMarker m : mMarkers)
		{
			Point s = p.toScreenLocation(m.getPosition());
			double d = Math.hypot(s.x - x, s.y - y);
			if (d <= best)
			{
				best = d;
				hit = m;
			}
		}
		if (hit != null)
		{
			if (mMarkerListener != null)
				mMarkerListener.onMarkerClick(hit);
		}
		else if (mClickListener != null)
			mClickListener.onMapClick(p.at(x, y));
	}

	void longClick(float x, float y)
	{
		if (mLongClickListener != null)
			mLongClickListener.onMapLongClick(getProjection().at(x, y));
	}

	void loaded()
	{
		OnMapLoadedCallback callback = mLoadedCallback;
		mLoadedCallback = null;
		if (callback != null)
			callback.onMapLoaded();
	}

	void draw(Canvas c)
	{
		// Only a plain fill is drawn, dark for MAP_TYPE_SATELLITE and MAP_TYPE_HYBRID and light
		// for every other type, including MAP_TYPE_NONE; this stub draws no tiles, roads or
		// labels.
		c.drawColor(mType == 2 || mType == 4 ? 0xff1e2b33 : 0xffedeae2);
		Projection p = getProjection();
		for (MapLine l : mLines)
			l.draw(c, p);
		for (MapMarker m : mMarkers)
			m.draw(c, p);
	}

	void redraw()
	{
		View v = mView;
		if (v != null)
			v.postInvalidate();
	}

	public Marker addMarker(MarkerOptions options)
	{
		MapMarker m = new MapMarker(options);
		mMarkers.add(m);
		redraw();
		return m;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		MapLine l = new MapLine(options);
		mLines.add(l);
		redraw();
		return l;
	}

	public void setMapType(int type)
	{
		mType = type;
		redraw();
	}

	public void setIndoorEnabled(boolean enabled)
	{
		mIndoor = enabled;
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		// Only a flag in this stub: no location dot or button is drawn and no location permission
		// is checked, unlike the Maps API.
		mMyLocation = enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return mMyLocation;
	}

	// The device's last known fix (GPS, else network) while the layer is on; null before the view exists.
	public Location getMyLocation()
	{
		if (!mMyLocation || mView == null)
			return null;
		LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		mCameraListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener)
	{
		mLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mMarkerListener = listener;
	}

	// Fired once, after the view's first layout.
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
	{
		mLoadedCallback = callback;
		if (mView != null && mView.isLaidOut())
			mHandler.post(this::loaded);
	}

	public void snapshot(SnapshotReadyCallback callback)
	{
		mHandler.post(() -> {
			View v = mView;
			Bitmap b = Bitmap.createBitmap(v == null ? 1 : Math.max(1, v.getWidth()), v == null ? 1 : Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
			if (v != null)
				v.draw(new Canvas(b));
			callback.onSnapshotReady(b);
		});
	}

	final class MapMarker extends Marker
	{
		MapMarker(MarkerOptions o)
		{
			super(o);
		}

		@Override
		protected void changed()
		{
			redraw();
		}

		@Override
		public void remove()
		{
			mMarkers.remove(this);
			redraw();
		}

		// The icon's anchor point sits on the position; the icon turns about it.
		void draw(Canvas c, Projection p)
		{
			Bitmap icon = mIcon;
			if (icon == null)
				return;
			Point s = p.toScreenLocation(mPosition);
			c.save();
			c.translate(s.x, s.y);
			c.rotate(mRotation);
			c.drawBitmap(icon, -mAnchorU * icon.getWidth(), -mAnchorV * icon.getHeight(), null);
			c.restore();
		}
	}

	final class MapLine extends Polyline
	{
		MapLine(PolylineOptions o)
		{
			super(o);
		}

		@Override
		public void remove()
		{
			mLines.remove(this);
			redraw();
		}

		void draw(Canvas c, Projection p)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(mColor);
			paint.setStrokeWidth(mWidth);
			paint.setStrokeCap(Paint.Cap.ROUND);
			for (int i = 1; i < mPoints.size(); i++)
			{
				Point a = p.toScreenLocation(mPoints.get(i - 1)), b = p.toScreenLocation(mPoints.get(i));
				c.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
	}
}

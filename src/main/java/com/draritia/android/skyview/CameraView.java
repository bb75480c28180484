package com.draritia.android.skyview;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.draritia.android.utils.Logger;

/**
 * Shows the preview of the camera given to setCamera once its surface exists. The owner stops and
 * releases the camera itself.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;
	private boolean surfaceReady;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Null lets go of the current camera.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
		if (surfaceReady)
			startPreview();
	}

	private void startPreview() {
		if (camera == null)
			return;
		try {
			// SkyView runs in portrait, the camera delivers landscape.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (Exception e) {
			Logger.debug("ARD", "Camera preview failed: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}

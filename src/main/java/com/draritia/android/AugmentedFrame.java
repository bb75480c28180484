/*
 * Shows a live camera preview with an overlay that places nearby objects fetched from a server
 * according to where the device points. onResume registers accelerometer and magnetic-field
 * listeners, opens the camera and schedules a polling runnable, and each nearby response or error
 * reposts that runnable. A filtered response replaces a shared work list under its lock. Each
 * magnetic-field event copies that list, derives heading, pitch and roll from smoothed readings,
 * and gives every object a distance and a signed bearing offset before redrawing the overlay;
 * onPause undoes the listeners, polling, camera and fullscreen flags.
 */
package com.draritia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draritia.android.entity.OverlayObject;
import com.draritia.android.interfaces.INearbyCallbackListener;
import com.draritia.android.server.NearbyRequestController;
import com.draritia.android.skyview.CameraOverlay;
import com.draritia.android.skyview.CameraView;
import com.draritia.android.utils.ARUtils;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.LocationHelper;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.Smoother;
import com.draritia.android.utils.ViewGroupUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * AugmentedFrame fragment for handling the visual of the Augmented Reality feature
 */
@SuppressLint("UseSparseArrays") 
public class AugmentedFrame extends Fragment implements SensorEventListener, INearbyCallbackListener {

	private SensorManager sensorManager;
	/**
	 * Accelerometer events only feed their smoother; the rotation is computed on magnetic-field
	 * events, using the latest smoothed values of both.
	 */
	private Smoother magneticFieldValues = new Smoother(3);
	private Smoother accelerometerValues = new Smoother(3);
	/**
	 * Copy of workList made on each magnetic event, so the drawing loop runs without holding the
	 * lock that updateFragmentView uses to swap entries.
	 */
	private ArrayList<OverlayObject> sensorList = new ArrayList<OverlayObject>();
	/**
	 * Both matrices use the 16-element form that getRotationMatrix accepts, and outMatrix is
	 * cloned from rotationMatrix so remapCoordinateSystem gets input and output of equal size.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] inclinationMatrix = new float[16];
	/**
	 * Filled by getOrientation as azimuth, pitch and roll in radians.
	 */
	private float[] orientation = new float[3];
	/**
	 * Set only in onCreateView; every object offset in onSensorChanged is measured from this
	 * point.
	 */
	private LatLng currentPos;
	
	private CameraView cameraView;
	private CameraOverlay cameraOverlay;
	private RelativeLayout overlayContainer;
	/**
	 * Opened in onResume and stopped and released in onPause.
	 */
	private Camera camera = null;
	
	/**
	 * Polling loop: the first request runs 1 s after onResume, and each response or error reposts
	 * the next one while the view is resumed, replacing any run already posted.
	 */
	private Runnable updateTimerThread = new Runnable() {

		@Override
		public void run() {
	        try {
	        	// Rescheduling happens only in onNearbyReceived and onNearbyGetError, so when no
	        	// request is sent the loop waits for the next onResume.
	        	requestNearby();
			}
			catch (Exception ex)
			{
				Logger.debug("LOG", "Augmented nearby exception: " + ex.getMessage());
			}
	    }        
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        currentPos = LocationHelper.getMyLatLng();
        Log.d("ARD", "lat = " + currentPos.latitude + " lon = " + currentPos.longitude);
		View v = inflater.inflate(R.layout.fragment_camera, container, false);
		RelativeLayout cameraFrame = (RelativeLayout) v.findViewById(R.id.cameraContainerId);
		cameraView = new CameraView(getActivity());
		// Stays hidden until onResume has attached an opened camera.
		cameraView.setVisibility(View.INVISIBLE);
		cameraFrame.addView(cameraView);
		overlayContainer = (RelativeLayout) v.findViewById(R.id.overlayContainerId);
		cameraOverlay = new CameraOverlay(getActivity());
		overlayContainer.addView(cameraOverlay);
		return v;
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so updateTimerThread runs
	 * there.
	 */
	final private Handler customHandler = new Handler();
	/**
	 * Reports results back through onNearbyReceived or onNearbyGetError.
	 */
	final private NearbyRequestController nearbyRequestController = new NearbyRequestController(this);
	
	/**
	 * Shared between the response path and the sensor path and guarded by its own monitor; it is
	 * always replaced as a whole.
	 */
	final private ArrayList<OverlayObject> workList = new ArrayList<OverlayObject>();

	@Override
	public void onSensorChanged(SensorEvent event) {
		try
		{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
		{
			// Values are cloned because the system may reuse the event's array for later events.
			accelerometerValues.feed(event.values.clone());
		}
		if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
			return;
		
		sensorList.clear();
		synchronized (workList) {
			sensorList.addAll(workList);
		}
		magneticFieldValues.feed(event.values.clone());
		
		SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
				accelerometerValues.getSmoothValues(),
				magneticFieldValues.getSmoothValues());

		final WindowManager mWindowManager = this.getActivity().getWindowManager();
		// Picks axes per display rotation so the orientation describes where the camera looks; at
		// ROTATION_0 device Y is mapped to world Z, treating the phone as held upright.
		int worldAxisForDeviceAxisX = SensorManager.AXIS_X;
		int worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
		int x = mWindowManager.getDefaultDisplay().getRotation();
		if (x == Surface.ROTATION_0) {
			worldAxisForDeviceAxisX = SensorManager.AXIS_X;
			worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
		} else if (x == Surface.ROTATION_90) {
			worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
			worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
		} else if (x == Surface.ROTATION_180) {
			worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
			worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
		} else if (x == Surface.ROTATION_270) {
			worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
			worldAxisForDeviceAxisY = SensorManager.AXIS_X;
		}
		// Gives remapCoordinateSystem a separate output buffer of the same size.
		float[] outMatrix = rotationMatrix.clone();
		SensorManager.remapCoordinateSystem(rotationMatrix,
				worldAxisForDeviceAxisX, worldAxisForDeviceAxisY, outMatrix);
		
		SensorManager.getOrientation(outMatrix, orientation);

		float rollAngle = orientation[2];
		final float facingAngle = ARUtils.alignRotation(orientation[0]);
		// Pitch is negated so tilting the camera up is positive, then held within ±π/2.
		final float elevationAngle = ARUtils.clamp(-orientation[1],
				-ARUtils.halfpi, ARUtils.halfpi);
		// Turns the compass heading, clockwise from north, into a math angle, counterclockwise
		// from east, so facing north lines up with a point due north, whose atan2(1, 0) is π/2;
		// the sin/cos atan2 step wraps it into (−π, π].
		final float rotationInRad = ARUtils.halfpi
				- facingAngle;
		final double facingAngleRad = ARUtils
			.alignRotation((float) Math.atan2(
					Math.sin(rotationInRad), 
					Math.cos(rotationInRad)));
		
		// The overlay is emptied and given the new roll and heading before every object is added
		// again.
		this.cameraOverlay.clear(rollAngle, (float) facingAngleRad);
		
		// Half of a 90° horizontal view.
		double povHalfRad = Math.toRadians(45.0);
		for (OverlayObject location : sensorList) {
			// Degree offsets to km, flat-earth approximation around the current position
			location.latitudeKm = (location.getFLA() - currentPos.latitude) * 111.325;
			
			// One degree of longitude shrinks with cos(latitude): at 60° it is 111.32 × 0.5 ≈
			// 55.66 km.
			location.longitudeKm = (location.getFLO() - currentPos.longitude) * (111.32 * Math.cos(Math.PI * currentPos.latitude / 180.0));
			// An object exactly at currentPos gives distance 0, so the direction is NaN and every
			// comparison below fails, leaving it not visible.
			double distance = Math.sqrt(location.longitudeKm * location.longitudeKm + location.latitudeKm * location.latitudeKm);
			double targetDirectionRadians = ARUtils.alignRotation((float) Math.atan2(
					location.latitudeKm / distance, 
					location.longitudeKm / distance));
			// The difference is wrapped into [−π, π]: facing 2.967 rad with a target at −2.967
			// gives 5.934, which becomes −(6.283 − 5.934) ≈ −0.349 rad, about 20° to one side.
			double angleDifference = facingAngleRad - targetDirectionRadians;
			
			if (angleDifference> Math.PI)
				angleDifference = -(ARUtils.pi2 - angleDifference);
			
			if (angleDifference < -Math.PI)
				angleDifference = angleDifference + ARUtils.pi2;
			
			// Bounds are strict, so an object exactly 45° off is hidden.
			location.visible = angleDifference > -povHalfRad && angleDifference < povHalfRad;
			location.distance = (float) distance;
			location.pitch = elevationAngle;
			location.signedAngle = (float) angleDifference;
			this.cameraOverlay.add(location);
		}

		// Requests a redraw with the objects just added.
		this.cameraOverlay.invalidate();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void onPause() {
		try
		{
		// Tablets get user-chosen orientation back; onResume forces portrait on every device.
		if (getResources().getBoolean(R.bool.isTablet)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); 
		}
		sensorManager.unregisterListener(this, getSensor(sensorManager, Sensor.TYPE_ACCELEROMETER));
		sensorManager.unregisterListener(this, getSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD));
		// Stops polling; callbacks arriving after this do not repost because isResumed is false.
		customHandler.removeCallbacks(updateTimerThread);
		this.cameraView.setVisibility(View.INVISIBLE);
		// The view drops its camera reference before the camera is released.
		this.cameraView.setCamera(null);
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} catch (Exception ex) {
		}
		// Called outside the try so the superclass always runs, even if teardown throws.
		super.onPause();
	}
	
	/**
	 * Returns null when Camera.open throws or finds no back-facing camera.
	 */
	private static Camera getCameraInstance() {
		Camera locCam = null;

		try {
			locCam = Camera.open();
		} catch (Exception e) {
			Log.e("ARD", "Error open camera ", e);
		}

		return locCam;
	}
	
	@Override
	public void onResume() {
		try
		{
		// Portrait and fullscreen are set here and reversed in onPause.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Sensor senAux = getSensor(sensorManager, Sensor.TYPE_ACCELEROMETER);
		// A missing sensor shows a message and finishes the activity; the code below still runs.
		if (senAux == null)
		{
			Toast.makeText(getActivity(), "Could not get Accelerometer instance", Toast.LENGTH_LONG).show();
			getActivity().finish();
		} else
			sensorManager.registerListener(this, senAux,
				SensorManager.SENSOR_DELAY_UI);
		senAux = getSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD);
		if (senAux == null)
		{
			Toast.makeText(getActivity(), "Could not get Magnetic Field instance", Toast.LENGTH_LONG).show();
			getActivity().finish();
		} else
			sensorManager.registerListener(this, senAux,
				SensorManager.SENSOR_DELAY_UI);		
		
		setVisibleRange();
		
		// The first nearby request runs one second after resuming.
		customHandler.postDelayed(updateTimerThread, 1000);
		
		camera = getCameraInstance();
		if (camera == null)
		{
			Toast.makeText(getActivity(), "Could not get Camera instance", Toast.LENGTH_LONG).show();
			getActivity().finish();
		} 
		cameraView.setCamera(camera);
		this.cameraView.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			Toast.makeText(getActivity(), "Could not get Camera instance", Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
		super.onResume();		
	}


	/**
	 * getDefaultSensor returns null when the device has no sensor of that type.
	 */
	private static Sensor getSensor(SensorManager sensorManager, int aSensor) {
		return sensorManager.getDefaultSensor(aSensor);
	}

	/**
	 * Maps the four SensorManager status constants to labels, with "Unknown" for any other value.
	 */
	public static String getAccuracyText(int aAccuraccy) {

		switch (aAccuraccy) {
		case SensorManager.SENSOR_STATUS_UNRELIABLE:
			return "Unreliable";
		case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
			return "Low";
		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
			return "Medium";
		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
			return "High";
		default:
			return "Unknown";
		}
	}

	/**
	 * Accuracy changes are only logged, never used in the orientation math.
	 */
	@Override
	public void onAccuracyChanged(Sensor aSensor, int aAccuraccy) {
		if (aSensor.getType() == Sensor.TYPE_ACCELEROMETER)
			Log.d("ARD",
					"Accelerometer Accuracy Changed: "
							+ getAccuracyText(aAccuraccy));
		if (aSensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			Log.d("ARD",
					"Magnetic Field Accuracy Changed: "
							+ getAccuracyText(aAccuraccy));

	}
	
	@Override
	public void onDestroy() {
		// Looks the view up in the activity and detaches it through ViewGroupUtils.removeView when
		// present.
		View root = getActivity().findViewById(R.id.arMainLayout);
		Logger.debug("POI", "ARFrame onDestroy " + root);
		if (root != null) {
			ViewGroupUtils.removeView(root);
		}
		super.onDestroy();
	}

	/**
	 * Sends LocationHelper.myLocation as it is now, while overlay offsets still use currentPos
	 * from onCreateView.
	 */
	private void requestNearby()
	{
		if (LocationHelper.myLocation != null)
		{
			Logger.debug("LOG", "Augmented nearby request started: " + AppConstants.NEARBY_RADIUS);
			nearbyRequestController.run(LocationHelper.myLocation);
		} else
			Toast.makeText(getActivity(), "Can't find current location, please try later", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Plain dialog whose OK button just closes it.
	 */
	private void warnBetaDialog() {
		new AlertDialog.Builder(getActivity()).setIcon(null)
				.setTitle(R.string.app_name)
				.setMessage("SkyTracker Android Skyview feature is still in beta mode.\nReport any possible problems to support@mail.example")
				.setPositiveButton("OK", null)
				.show();
	}
	
	/**
	 * Removes any posted run before reposting so only one next request is pending, and reposts
	 * only while resumed.
	 */
	@Override
	public void onNearbyReceived(JSONObject nearbyArray)
	{
		updateFragmentView(nearbyArray);
		customHandler.removeCallbacks(updateTimerThread);
		if (isResumed())
			customHandler.postDelayed(updateTimerThread, AppConstants.NEARBY_REQUEST_TIMEOUT);
	}

	/**
	 * The work list is left unchanged, so objects from the last good response stay on screen.
	 */
	@Override
	public void onNearbyGetError(String errorMessage) {
		customHandler.removeCallbacks(updateTimerThread);
		if (isResumed())
			customHandler.postDelayed(updateTimerThread, AppConstants.NEARBY_REQUEST_TIMEOUT);
	}
	
	public void setVisibleRange()
	{
	}
	
	/**
	 * Builds a new list outside the lock and swaps it in from finally, so a null response empties
	 * workList and a parse failure keeps only the entries read before it.
	 */
	private void updateFragmentView(JSONObject nearbyArray)
	{
		ArrayList<OverlayObject> newWorkList = new ArrayList<OverlayObject>();
		try {
			if (nearbyArray != null) {
				Logger.debug("LOG", "Nearby return " + nearbyArray.length());
				Integer visibleRange = AppConstants.RADAR_NEARBY_RADIUS;
				try {
					Iterator<String> iter = nearbyArray.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						OverlayObject entity = new OverlayObject(nearbyArray.getJSONObject(key), true);
						// An entity passes when its distance is known and within
						// RADAR_NEARBY_RADIUS km after truncation (10.9 km becomes 10), getFAL,
						// getFLA and getFLO are non-null, and its source is null or "ADSB".
						if (entity.getDistanceFromMe() != null 
								&& entity.getDistanceFromMeKm().intValue() <= visibleRange
								&& entity.getFAL() != null
								&& entity.getFLA() != null
								&& entity.getFLO() != null
								&& (entity.getFSOURCE() == null || entity.getFSOURCE().equals("ADSB"))
								)
							newWorkList.add(entity);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Logger.debug("LOG", "Nearby return empty array!");
			}
		} finally {
			synchronized (workList) {
				workList.clear();
				workList.addAll(newWorkList);
			}
		}
	}
	
	/**
	 * Shows a notice naming the given feature, with an OK button that dismisses it.
	 */
	private static void showDialog(Context context, String feature) {
		new AlertDialog.Builder(context)
		        .setIcon(null)
		        .setTitle("SkyView Disabled")
		        .setMessage("To use this feaure your device should have "+feature)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
		        .show();
	}
	
	public static boolean checkCompass(Context context) {
		  boolean found  = true;
		  if (!found) {
		    showDialog(context, "compass");
		  }
		  return found;
	}
}

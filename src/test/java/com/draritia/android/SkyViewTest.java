/*
 * Robolectric tests of the camera overlay opened from drawer item 3. Before each test the activity
 * signs in, gets fake accelerometer and magnetic sensors, receives a GPS fix at LAT, LON and
 * switches to the fragment, which is kept as sky. face() feeds readings for an upright device
 * facing north or east. The tests then read workList and the overlay's objects by reflection to
 * check visibility, signed angles and label positions, and check that sensors, camera and polling
 * stop once item 12 is chosen.
 */
package com.draritia.android;

import static com.draritia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.draritia.android.entity.OverlayObject;
import com.draritia.android.skyview.CameraOverlay;
import com.draritia.android.skyview.CameraView;
import com.draritia.android.utils.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

/** SkyView (drawer 3). */
@RunWith(RobolectricTestRunner.class)
public class SkyViewTest {
	static final double LAT = 51.15, LON = -0.18;
	MainActivity a;
	SensorManager sm;
	ShadowSensorManager sensors;
	AugmentedFrame sky;

	@Before
	public void openSkyView() {
		// Cleared because it is static and would otherwise keep an earlier test's location.
		LocationHelper.myLocation = null;
		a = signIn(TestSupport.launch().get());
		sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(sm);
		// Added before the fragment opens, so getDefaultSensor finds both sensors when the
		// fragment registers its listeners.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		locate(a, LAT, LON, true);
		a.onItemSelected(3);
		TestSupport.idle();
		sky = field(a, "currentFragment");
	}

	/** Device upright, camera towards north (else east); field 20 north, 40 down. Thrice, past the smoothing. */
	void face(boolean north) {
		// Upright means y points up and the camera looks along -z. Facing north puts north on -z;
		// facing east puts north to the left, on -x. Down is -y in both cases, and gravity reads
		// +9.81 on y.
		float[] field = north ? new float[] { 0, -40, -20 } : new float[] { -20, -40, 0 };
		for (int i = 0; i < 3; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 9.81f, 0 }).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), field).build());
		}
	}

	List<OverlayObject> overlay() {
		return field(field(sky, "cameraOverlay"), "objects");
	}

	@Test
	public void drawerThreeShowsFacedAircraftOverCameraUntilLeft() {
		assertTrue(sensors.hasListener(sky, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		assertTrue(sensors.hasListener(sky, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
		Camera camera = field(sky, "camera");
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraView) field(sky, "cameraView")).getFakeSurfaceHolder();
		// Tells each registered callback that the surface exists, which the test expects to start
		// the camera preview.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		assertTrue(shadowOf(camera).isPreviewing());
		List<OverlayObject> work = field(sky, "workList");
		TestSupport.idleFor(1000);
		TestSupport.waitFor(() -> !work.isEmpty());
		face(true);
		assertEquals(work.size(), overlay().size());
		int visible = 0;
		for (OverlayObject o : overlay()) {
			// Faced: within 45 degrees of north.
			assertEquals(o.latitudeKm > Math.abs(o.longitudeKm), o.visible);
			visible += o.visible ? 1 : 0;
		}
		// Needs at least one aircraft inside and one outside the faced range, so both outcomes are
		// checked.
		assertTrue(visible > 0 && visible < work.size());
		a.onItemSelected(12);
		TestSupport.idle();
		assertFalse(sensors.hasListener(sky));
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void aNearbyReplyAfterLeavingPostsNoMorePolling() {
		TestSupport.idleFor(1000);
		a.onItemSelected(12);
		// Runs the fragment switch at once, so the fragment has left before the nearby reply
		// arrives.
		a.getFragmentManager().executePendingTransactions();
		TestSupport.waitFor(() -> !((List<?>) field(sky, "workList")).isEmpty());
		assertFalse(((Handler) field(sky, "customHandler")).hasCallbacks(field(sky, "updateTimerThread")));
	}

	/** An aircraft 20 km from the device at the given compass bearing. */
	static OverlayObject at(double bearing) throws Exception {
		// The north offset is km / 111.325 per degree of latitude, and the east offset is km /
		// (111.32 · cos LAT) per degree of longitude; bearing 90 adds about 20 / 69.8 ≈ 0.286
		// degrees of longitude.
		double b = Math.toRadians(bearing);
		return new OverlayObject(new JSONObject().put("fn", "B" + (int) bearing).put("distance", 20)
				.put("fla", LAT + 20 * Math.cos(b) / 111.325).put("flo", LON + 20 * Math.sin(b) / (111.32 * Math.cos(Math.toRadians(LAT)))), true);
	}

	@Test
	public void anglesFromFacingAcrossNorthAndTheOverlayPlacesThem() throws Exception {
		List<OverlayObject> work = field(sky, "workList");
		work.add(at(50));
		work.add(at(100));
		work.add(at(140));
		work.add(at(270));
		face(false);
		// East: 50 lies 40 degrees left, 100 ten right (wrapped), 140 and 270 out of view.
		assertEquals(-40, Math.toDegrees(work.get(0).signedAngle), 1);
		assertEquals(10, Math.toDegrees(work.get(1).signedAngle), 1);
		// Visible means within 45 degrees of the facing on either side: 140 lies 50 to the right
		// and 270 lies 180 away.
		assertEquals("[true, true, false, false]", "[" + work.get(0).visible + ", " + work.get(1).visible + ", " + work.get(2).visible + ", " + work.get(3).visible + "]");
		face(true);
		// North: 50 is just out, 270 (west) too, wrapped to 90 left rather than 270 right.
		assertFalse(work.get(0).visible);
		assertEquals(-90, Math.toDegrees(work.get(3).signedAngle), 1);
		face(false);
		CameraOverlay view = field(sky, "cameraOverlay");
		// Laid out 400 by 800, the centre is at x 200 with 200 px per 45 degrees. So -40 degrees
		// lands at 200 − 177.8 ≈ 22 and +10 at 200 + 44.4 ≈ 244, both on y 400, half the height.
		view.layout(0, 0, 400, 800);
		List<String> drawn = new ArrayList<>();
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text.split(" ")[0] + "@" + Math.round(x) + "," + Math.round(y));
			}
		});
		// Half the width per 45 degrees, level device on the middle line.
		assertEquals("[B50@22,400, B100@244,400]", drawn.toString());
	}
}

/*
 * Checks the map screen as the user sees it. The tests cover which stops load around the device,
 * how drags, the zoom controls and the zoom hint move the map and reload stops, and how the GPS
 * button recentres it. They also cover what the screen does offline or with every location
 * provider off. Several tests read pixels from a drawn frame, finding the stop marker's letters or
 * the my-location arrow by colour. Stop checks go through stopNames, which collects the names of
 * the stop overlay's items in sorted order.
 */
package com.dorlevik.londonbus.busmap;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.stopmap.BusStopItemOverlay;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.google.android.maps.GeoPoint;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * The TreeSet keeps names sorted and drops duplicates. This helper needs a stop overlay to be
	 * on the map.
	 */
	static Set<String> stopNames(CustomMapview mapView) {
		Set<String> names = new TreeSet<String>();
		for (BusStopOverlayItem item : Host.stopOverlay(mapView).getOverlayItemList()) {
			names.add(((BusStopData) item.getBusStopData()).stopName);
		}
		return names;
	}

	@Test
	public void startShowsTheStopsNearTheDeviceWithTheirLetters() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);

		assertEquals(17, mapView.getZoomLevel());
		// 51.5152 in microdegrees, so the map is centred on the device location.
		assertEquals(51515200, mapView.getMapCenter().getLatitudeE6());
		// The four stops in range at zoom 17, in sorted order.
		assertEquals("[Conduit Street, Great Portland Street, Hanover Square, Oxford Circus Station]", stopNames(mapView).toString());
		// The dim layer is gone once loading has ended.
		assertEquals(View.GONE, activity.findViewById(R.id.dimBusMap).getVisibility());

		// The letters "OC" are drawn in white on the red marker of Oxford Circus Station.
		Bitmap frame = Host.frame(activity);
		Point stop = null;
		for (BusStopOverlayItem item : Host.stopOverlay(mapView).getOverlayItemList()) {
			if (((BusStopData) item.getBusStopData()).stopName.equals("Oxford Circus Station")) {
				// The marker's anchor point in map view pixels; the marker is drawn above it.
				stop = mapView.getProjection().toPixels(item.getPoint(), null);
			}
		}
		int[] origin = new int[2];
		// Frame pixels are in window coordinates, so the map view's offset is added to each point.
		mapView.getLocationInWindow(origin);
		int white = 0;
		// A box 28 pixels wide and 32 high just above the anchor, where the marker and its letters
		// are drawn.
		for (int x = stop.x - 14; x < stop.x + 14; x++) {
			for (int y = stop.y - 32; y < stop.y; y++) {
				// Neither the red marker nor the map's background (blue part 0xD8) is this white.
				if (Color.blue(frame.getPixel(origin[0] + x, origin[1] + y)) > 240) {
					white++;
				}
			}
		}
		// A handful of white pixels is enough to show that the letters were drawn.
		assertTrue(white > 5);
	}

	@Test
	public void draggingTheMapMovesItAndLoadsTheStopsAroundItsNewCentre() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		final CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		assertFalse(stopNames(mapView).contains("Bond Street Station"));
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		// The map point under the finger at the start of the drag.
		GeoPoint grabbed = mapView.getProjection().fromPixels(x, y);

		// The map takes two touches within 200 ms as a double tap.
		Thread.sleep(250);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A drag straight east, which leaves the centre's latitude as it was.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 150, y, 0));
		// 300 pixels in total, in two moves of 150.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + 300, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + 300, y, 0));

		// The map point that was under the finger is under it still.
		Point moved = mapView.getProjection().toPixels(grabbed, null);
		// The one-pixel tolerance allows for rounding in the projection.
		assertEquals(x + 300, moved.x, 1);
		assertEquals(y, moved.y, 1);
		// Moving the content east brings the area west of the old centre into view, and stops are
		// reloaded there.
		Host.waitFor(() -> stopNames(mapView).contains("Bond Street Station"));
	}

	@Test
	public void aStopOverlayMadeWithoutTheActivityStillDraws() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		// Built from the drawable alone, with no activity, and then filled with the items of the
		// live overlay.
		BusStopItemOverlay overlay = new BusStopItemOverlay(activity.getResources().getDrawable(R.drawable.ic_stop));
		for (BusStopOverlayItem item : Host.stopOverlay(mapView).getOverlayItemList()) {
			overlay.addOverlay(item);
		}
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);

		overlay.draw(new Canvas(bitmap), mapView, false);
		// Any drawn pixel makes the bitmap differ from an empty bitmap of the same size.
		assertFalse(bitmap.sameAs(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void belowZoom17TheHintShowsAndTappingItZoomsTo17AndLoadsStops() throws Exception {
		final BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		final CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		ViewGroup zoomControls = (ViewGroup) mapView.getChildAt(0);
		// The first zoom control zooms out one level, from 17 to 16.
		zoomControls.getChildAt(0).performClick();
		Host.frame(activity);

		assertEquals(16, mapView.getZoomLevel());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomHint).getVisibility());
		// Below zoom 17 no stop overlay is kept on the map.
		assertNull(Host.stopOverlay(mapView));

		activity.findViewById(R.id.zoomHint).performClick();
		assertEquals(17, mapView.getZoomLevel());
		// Back at 17, the same four stops return.
		Host.waitFor(() -> Host.stopOverlay(mapView) != null && Host.stopOverlay(mapView).size() == 4);
		assertEquals(View.GONE, activity.findViewById(R.id.zoomHint).getVisibility());
	}

	@Test
	public void offlineStartShowsTheConnectionAlertWhoseCancelClosesTheScreen() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen shows its connection alert while starting.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		BusMapActivity activity = Robolectric.buildActivity(BusMapActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("Connection Error", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The alert's negative button finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gpsButtonRecentresOnTheDeviceAtZoom18AndLoadsItsStops() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		final CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		// A new device location to the south-east, so the button must use this fix rather than the
		// one from startup.
		Host.giveLocation(51.50775, -0.12798);
		activity.findViewById(R.id.gps).performClick();

		assertEquals(18, mapView.getZoomLevel());
		// 51.50775 in microdegrees.
		assertEquals(51507750, mapView.getMapCenter().getLatitudeE6());
		Host.waitFor(() -> stopNames(mapView).contains("Trafalgar Square"));
	}

	@Test
	public void gpsButtonWithEveryProviderOffOffersTheLocationSettings() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned off only after the map has loaded.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		activity.findViewById(R.id.gps).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The positive button starts the system location settings, as
		// CurrentLocationGetter.showSettingsAlert does.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** Width and height of the my-location arrow's pixels in the frame. */
	static int[] arrowSize(Bitmap frame) {
		// The box starts empty, with left and top at the far edges and right and bottom at -1, so
		// finding no matching pixel leaves right at -1.
		int left = frame.getWidth(), right = -1, top = frame.getHeight(), bottom = -1;
		for (int x = 0; x < frame.getWidth(); x++) {
			for (int y = 0; y < frame.getHeight(); y++) {
				// Only an exact match on the arrow's colour counts.
				if (frame.getPixel(x, y) == Color.rgb(0, 153, 204)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// right - left + 1 counts both edge pixels; for example, columns 10 to 19 give a width of
		// 10.
		return right < 0 ? new int[] { 0, 0 } : new int[] { right - left + 1, bottom - top + 1 };
	}

	@Test
	public void myLocationArrowTurnsWithTheOrientationSensorAndFallsBackWhenUnreliable() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is added before the map screen is built, and the later steps rely on the
		// screen having a listener registered for it.
		shadowOf(sensors).addSensor(orientation);
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		int[] upright = arrowSize(Host.frame(activity));
		// Pointing up, the arrow is taller than it is wide.
		assertTrue(upright[1] > upright[0]);

		// An azimuth of 90 degrees turns the arrow onto its side.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		int[] turned = arrowSize(Host.frame(activity));
		assertTrue(turned[0] > turned[1]);

		// The first registered listener is taken to be the one drawing the arrow.
		SensorEventListener overlay = shadowOf(sensors).getListeners().get(0);
		overlay.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(activity.getString(R.string.map_gps_unavailable), ShadowToast.getTextOfLatestToast());
		Bitmap frame = Host.frame(activity);
		// An unreliable sensor hides the arrow entirely.
		assertEquals(0, arrowSize(frame)[0]);
		View mapView = activity.findViewById(R.id.mapview);
		int[] origin = new int[2];
		mapView.getLocationInWindow(origin);
		// In its place, the pixel at the map's centre, where the device location is, is pure blue.
		assertEquals(Color.BLUE, frame.getPixel(origin[0] + mapView.getWidth() / 2, origin[1] + mapView.getHeight() / 2));
	}
}

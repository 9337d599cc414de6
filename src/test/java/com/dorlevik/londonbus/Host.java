package com.dorlevik.londonbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorlevik.londonbus.busmap.BusMapActivity;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.stopmap.BusStopItemOverlay;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The phone's part in the tests: location, frames, taps, and waiting for the app's tasks. */
public final class Host {
	public static final double OXFORD_CIRCUS_LAT = 51.5152, OXFORD_CIRCUS_LON = -0.1418;

	private Host() {
	}

	public static void giveLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** Runs the main looper and waits for background tasks until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Draws the activity's window, as the phone does for each frame. */
	public static Bitmap frame(Activity activity) {
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static BusStopItemOverlay stopOverlay(CustomMapview mapView) {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof BusStopItemOverlay) {
				return (BusStopItemOverlay) overlay;
			}
		}
		return null;
	}

	/** Starts the stand-in server and the map screen at the device location, until its stops show. */
	public static BusMapActivity startMap(double latitude, double longitude) throws Exception {
		StandInServer.start();
		giveLocation(latitude, longitude);
		final BusMapActivity activity = Robolectric.buildActivity(BusMapActivity.class).setup().get();
		final CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		waitFor(() -> {
			frame(activity);
			return stopOverlay(mapView) != null && !stopOverlay(mapView).getOverlayItemList().isEmpty();
		});
		return activity;
	}

	/** The map point of a shown stop. */
	public static GeoPoint stopPoint(CustomMapview mapView, String stopName) {
		for (BusStopOverlayItem item : stopOverlay(mapView).getOverlayItemList()) {
			if (((BusStopData) item.getBusStopData()).stopName.equals(stopName)) {
				return item.getPoint();
			}
		}
		throw new AssertionError(stopName + " is not shown");
	}

	/** Taps a stop's marker, then the stop panel, and waits for the timetable dialog's answer. */
	public static Dialog openTimetable(BusMapActivity activity, String stopName) throws Exception {
		CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		tapMap(mapView, stopPoint(mapView, stopName));
		activity.findViewById(R.id.stopDlgBody).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> dialog.findViewById(R.id.timetableProgressBar).getVisibility() == View.GONE);
		return dialog;
	}

	/** A finger tap at a map point. */
	public static void tapMap(CustomMapview mapView, GeoPoint point) throws InterruptedException {
		// The map takes two touches within 200 ms as a double tap.
		Thread.sleep(250);
		android.graphics.Point pixel = mapView.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - 5, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y - 5, 0));
		ShadowLooper.idleMainLooper();
	}
}

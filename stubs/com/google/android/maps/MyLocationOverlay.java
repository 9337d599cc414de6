// Stand-in for Google Maps for Android v1 (com.google.android.maps): only the members the app calls.
// Listens to the LocationManager's enabled providers and draws the last fix.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private Location mLastFix = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : mLocationManager.getProviders(true)) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			Location fix = mLocationManager.getLastKnownLocation(provider);
			if (fix != null && (mLastFix == null || fix.getTime() > mLastFix.getTime())) {
				mLastFix = fix;
			}
			enabled = true;
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mLastFix != null) {
			GeoPoint myLocation = new GeoPoint((int) (mLastFix.getLatitude() * 1E6), (int) (mLastFix.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, mLastFix, myLocation, mLastFix.getTime());
		}
	}

	/** The default marker: a blue dot on the fix. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point point = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		// Only a fixed 8-pixel dot is drawn here, unlike the library's overlay, which also draws a
		// circle showing the fix's accuracy.
		canvas.drawCircle(point.x, point.y, 8, paint);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastFix = location;
		mMapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

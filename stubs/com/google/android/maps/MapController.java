// Stand-in for Google Maps for Android v1 (com.google.android.maps): only the members the app calls.
// There is no animation: the centre moves at once, then the given Runnable runs.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		animateTo(point, null);
	}

	public void animateTo(GeoPoint point, Runnable runnable) {
		mMapView.setCenter(point);
		if (runnable != null) {
			runnable.run();
		}
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		return mMapView.getZoomLevel() != setZoom(mMapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return mMapView.getZoomLevel() != setZoom(mMapView.getZoomLevel() - 1);
	}
}

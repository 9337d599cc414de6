// Stand-in for Google Maps for Android v1 (com.google.android.maps): only the members the app calls.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}

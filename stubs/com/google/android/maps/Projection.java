// Stand-in for Google Maps for Android v1 (com.google.android.maps): only the members the app calls.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Screen pixels of the point; fills out, or a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}

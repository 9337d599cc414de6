// Stand-in for Google Maps for Android v1 (com.google.android.maps): only the members the app calls.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

package com.dorlevik.londonbus.busmap;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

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
		assertEquals(51515200, mapView.getMapCenter().getLatitudeE6());
		assertEquals("[Conduit Street, Great Portland Street, Hanover Square, Oxford Circus Station]", stopNames(mapView).toString());
		assertEquals(View.GONE, activity.findViewById(R.id.dimBusMap).getVisibility());

		// The letters "OC" are drawn in white on the red marker of Oxford Circus Station.
		Bitmap frame = Host.frame(activity);
		Point stop = null;
		for (BusStopOverlayItem item : Host.stopOverlay(mapView).getOverlayItemList()) {
			if (((BusStopData) item.getBusStopData()).stopName.equals("Oxford Circus Station")) {
				stop = mapView.getProjection().toPixels(item.getPoint(), null);
			}
		}
		int[] origin = new int[2];
		mapView.getLocationInWindow(origin);
		int white = 0;
		for (int x = stop.x - 14; x < stop.x + 14; x++) {
			for (int y = stop.y - 32; y < stop.y; y++) {
				// Neither the red marker nor the map's background (blue part 0xD8) is this white.
				if (Color.blue(frame.getPixel(origin[0] + x, origin[1] + y)) > 240) {
					white++;
				}
			}
		}
		assertTrue(white > 5);
	}
}

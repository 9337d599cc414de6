/*
 * Extends the map view so that map changes are reported to a MapClickListener: a redraw or touch
 * can close the stop detail dialog, reset journey planning and refresh overlay items. A touch that
 * moves the map centre triggers an overlay refresh, and a touch that leaves it unchanged is passed
 * on as a tapped map point. Two touch events less than 200 ms apart animate to the touched point
 * and zoom in. The listener is optional; without it only the base drawing and touch handling run.
 */
package com.dorlevik.londonbus.busmap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dorlevik.londonbus.busmap.BusMapActivity;
import com.dorlevik.londonbus.busmap.listener.MapClickListener;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class CustomMapview extends MapView {
	/**
	 * Map centre in microdegrees, recorded at touch-down and compared at touch-up to tell a drag
	 * from a tap.
	 */
	private int oldLat = 0;
	private int oldLon = 0;
	/**
	 * Zoom level seen at the previous draw; it starts at 0, so the first draw at any other level
	 * counts as a zoom change.
	 */
	private int previousZoom = 0;
	private MapClickListener mMapClickListener = null;
	/**
	 * Time of the last touch-down or touch-up, starting at construction time, so a touch-down
	 * within 200 ms of creation also counts as a double click.
	 */
	private long mSystemTime = System.currentTimeMillis();

	public CustomMapview(Context context, String apiKey) {
		super(context, apiKey);
	}

	public CustomMapview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMapview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMapClickListener(MapClickListener clickListener) {
		this.mMapClickListener = clickListener;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Overlays refresh on every draw while the zoom is below ZOOM_OUT_LIMIT, and also on the
		// first draw after it rises past the limit, because previousZoom still holds the old level
		// then.
		if (getZoomLevel() < BusMapActivity.ZOOM_OUT_LIMIT) {
			updateOverlayItem();
		} else if (previousZoom < BusMapActivity.ZOOM_OUT_LIMIT) {
			updateOverlayItem();
		}

		// A zoom change closes the detail dialog and resets planning, just as a touch does.
		if (getZoomLevel() != previousZoom && mMapClickListener != null) {
			mMapClickListener.setStopDetailDialog(false, null, null, null, null);
			mMapClickListener.planJourney(null, true);
		}

		// This must run last, so that both checks above compare against the level from the
		// previous draw.
		previousZoom = getZoomLevel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMapClickListener != null) {
			mMapClickListener.setStopDetailDialog(false, null, null, null, null);
			mMapClickListener.planJourney(null, true);

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				oldLat = getMapCenter().getLatitudeE6();
				oldLon = getMapCenter().getLongitudeE6();

				// check for double click
				if ((System.currentTimeMillis() - mSystemTime) < 200) {
					// The 200 ms gap is measured from the last up or down event, since mSystemTime
					// is set on both; for example, an up at 1000 ms followed by a down at 1150 ms
					// converts the touched pixel to a map point, animates there, and zooms in once
					// the animation ends.
					GeoPoint gp = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());

					getController().animateTo(gp, new Runnable() {
						public void run() {
							getController().zoomIn();
						}
					});
				}

				mSystemTime = System.currentTimeMillis();
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				mSystemTime = System.currentTimeMillis();

				// A touch that moved the map centre in either direction is a drag. One that left it
				// unchanged is treated as a single click and passes the touched map point to
				// planJourney.
				if ((oldLat != getMapCenter().getLatitudeE6()) || (oldLon != getMapCenter().getLongitudeE6())) {
					updateOverlayItem();
				} else {
					// Single Click Event
					Projection projection = getProjection();
					GeoPoint geoPoint = projection.fromPixels((int) ev.getX(), (int) ev.getY());
					mMapClickListener.planJourney(geoPoint, false);
				}
			}
		}

		Log.d("touch", "map touchevent" + ev.toString());

		// Every event is passed to the base map view afterwards, so its own panning and gesture
		// handling still run.
		return super.onTouchEvent(ev);
	}

	private void updateOverlayItem() {
		if (mMapClickListener != null) {
			mMapClickListener.updateMapOverlayItem();
		}
	}
}

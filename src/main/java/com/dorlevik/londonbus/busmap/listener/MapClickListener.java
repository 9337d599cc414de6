/*
 * Contract that map overlays use to reach their host: get the MapView, refresh or cancel overlay
 * updates, start journey planning from a point, and show a stop-detail dialog.
 */
package com.dorlevik.londonbus.busmap.listener;

import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public interface MapClickListener
{
	public MapView getMapView();
	
	public void updateMapOverlayItem();
	
	public void cancelUpdateMap();
	
	public void planJourney(GeoPoint curGeoPoint, boolean isFrom);
	
	public void setStopDetailDialog(boolean stayOnVisible, final String stopNo, final String stopName,final String stopRoutes, final View.OnClickListener onTimeTableButtonClickListener);
}

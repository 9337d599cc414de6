/*
 * Loads nearby bus stops onto the map in the background, once the stop parser has finished.
 * onPreExecute turns the loading indicator on, and doInBackground finds or creates the map's
 * BusStopItemOverlay. It then adds every parsed stop that lies inside a square window around the
 * current map center. onPostExecute redraws the map, asks BusMapActivity to add its my-location
 * overlay and turns the loading indicator off. If the parser has not finished when doInBackground
 * runs, nothing is attached, but the post-execute steps still run.
 */
package com.dorlevik.londonbus.busmap.stopmap;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.BusMapActivity;
import com.dorlevik.londonbus.busmap.parser.BusStopParser;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * Async Task for BusStop List
 *@Description This class is for AsyncTask.
 *             The class attach bus stops into map.
 *             
 */
public class BusStopAttacher extends AsyncTask<Void, Void, Void>{
    private CustomMapview   mMapView = null;
    private Activity        mActivity = null;
    private BusStopParser   mBusStopParser = null;
    /**
     * Half-width of the square window in degrees, compared in E6 units, so 0.005 becomes 5000
     * microdegrees on each axis.
     */
    private double          geoRange = 0.005;
    
    public BusStopAttacher(CustomMapview mapView, Activity activity, BusStopParser busStopParser) {
        mMapView = mapView;
        mActivity = activity;
        mBusStopParser = busStopParser;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(mActivity instanceof BusMapActivity) {
            // In map activity, show progress bar during loading.
            ((BusMapActivity)mActivity).showLoading(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Drawable marker = mActivity.getResources().getDrawable(R.drawable.ic_stop);
        boolean isRead = false;
        
        // Attach stops only once, and only if the parser has already finished.
        while(mBusStopParser.isFinished() && !isRead) {
        
            List<Overlay> mapOverlays = mMapView.getOverlays();
            BusStopItemOverlay busStopOverlay = null;
            
            // Reuses an existing stop overlay so repeated runs don't stack overlays; if several
            // exist, the last one in the list is used.
            if(mapOverlays.size() > 0) {
                
                for(int i = 0, j = mapOverlays.size(); i < j; i++) {
                    if(mapOverlays.get(i) instanceof BusStopItemOverlay) {
                        busStopOverlay = (BusStopItemOverlay) mapOverlays.get(i);
                    }
                }
                
                if(busStopOverlay == null) {
                    busStopOverlay = new BusStopItemOverlay(marker, mActivity);
                    mapOverlays.add(busStopOverlay);
                }
            }
            else {
                busStopOverlay = new BusStopItemOverlay(marker, mActivity);
                mapOverlays.add(busStopOverlay);
            }

            List<BusStopData> busStopList = mBusStopParser.getStopList();
            for(BusStopData busStopData : busStopList) {
                
                // Cancelling only stops adding further stops; the ones already added stay in the
                // overlay.
                if(isCancelled()) {
                    break;
                }
                
                // A stop is kept when both coordinate differences are within 5000 E6. Example:
                // center latitude 51500000 and stop "51.5043" gives 51504300, a difference of
                // 4300, so it is kept; "51.506" gives a difference of 6000, so it is skipped.
                // Non-numeric text throws NumberFormatException.
                if((Math.abs((Double.valueOf(busStopData.stopLat).doubleValue() * 1E6)
                        - mMapView.getMapCenter().getLatitudeE6()) <= (geoRange * 1E6) &&
                     (Math.abs((Double.valueOf(busStopData.stopLon).doubleValue() * 1E6)
                        - mMapView.getMapCenter().getLongitudeE6()) <= (geoRange * 1E6)))) {
                    
                    // The int cast truncates toward zero, matching the E6 integers GeoPoint
                    // stores.
                    GeoPoint point = new GeoPoint((int)(Double.valueOf(busStopData.stopLat) * 1E6),
                                                  (int)(Double.valueOf(busStopData.stopLon) * 1E6));
                    BusStopOverlayItem overlayitem = new BusStopOverlayItem(point, "Stop: ", busStopData.stopName, busStopData);
                    
                    // addOverlay ignores stops already present at the same coordinates, so a rerun
                    // over the same area adds only new stops.
                    busStopOverlay.addOverlay(overlayitem);
                }
            }
            
            isRead = true;
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Redraws the map so the newly added items appear.
        mMapView.invalidate();

        if(mActivity instanceof BusMapActivity) {
            // Add the my-location overlay
            ((BusMapActivity)mActivity).createMyLocationOverlay();
            // Clear progress bar.
            ((BusMapActivity)mActivity).showLoading(false);
        }
    }

}

/*
 * Keeps search-result pins in a list that backs ItemizedOverlay through size() and createItem().
 * addOverlay ignores a pin at identical E6 coordinates and calls populate() after each accepted
 * add, so the base class sees the new count.
 */
package com.dorlevik.londonbus.busmap.stopmap;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

public class SearchItemOverlay extends ItemizedOverlay<BusStopOverlayItem> {
    private ArrayList<BusStopOverlayItem> mSearchPinList = new ArrayList<BusStopOverlayItem>();

    public SearchItemOverlay(Drawable defaultMarker) {
        super(boundCenterBottom(defaultMarker));
        populate();
    }
    
    /**
     * The activity argument is not stored or used.
     */
    public SearchItemOverlay(Drawable defaultMarker, Activity activity) {
        super(boundCenterBottom(defaultMarker));
        populate();
    }

    @Override
    protected synchronized BusStopOverlayItem createItem(int i) {
        return mSearchPinList.get(i);
    }

    @Override
    public synchronized int size() {
        return mSearchPinList.size();
    }

    @Override
    protected synchronized boolean onTap(int index) {

        // Returning true consumes the tap without opening anything.
        return true;
    }
    
    public synchronized void addOverlay(BusStopOverlayItem overlay) {
        
        boolean isDuplicate = false;
        
        // Scans every stored pin, so adding n pins costs O(n²) comparisons.
        for(BusStopOverlayItem item : mSearchPinList) {
            if(item.getPoint().getLatitudeE6() == overlay.getPoint().getLatitudeE6() &&
               item.getPoint().getLongitudeE6() == overlay.getPoint().getLongitudeE6()) {
                isDuplicate = true;
            }
        }
        
        if(!isDuplicate) {
            mSearchPinList.add(overlay);
            populate();
        }
    }
    
    
    public synchronized ArrayList<BusStopOverlayItem> getOverlayItemList() {
        // Returns the live list; changes made through it skip populate() and the lock.
        return mSearchPinList;
    }
}

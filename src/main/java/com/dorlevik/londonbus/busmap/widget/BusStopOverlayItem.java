/*
 * Holds a map marker point together with one of two kinds of stop record, a database StopData or a
 * parsed BusStopParser.BusStopData, and returns it untyped through getBusStopData.
 */
package com.dorlevik.londonbus.busmap.widget;

import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.parser.BusStopParser;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class BusStopOverlayItem extends OverlayItem {
    private BusStopParser.BusStopData mBusStopData = null;
    private StopData mStopData = null;

    public BusStopOverlayItem(GeoPoint point, String title, String snippet, StopData stopData) {
        super(point, title, snippet);

        this.mStopData = stopData;
    }
    public BusStopOverlayItem(GeoPoint point, String title, String snippet, BusStopParser.BusStopData busStopData) {
        super(point, title, snippet);

        this.mBusStopData = busStopData;
    }

    /**
     * Returns the parsed record when one was given, otherwise the database record; callers must
     * check the runtime type before casting, and the result is null if the constructor received
     * null.
     */
    public Object getBusStopData() {
        return (mBusStopData == null ? mStopData : mBusStopData);
    }
}

/*
 * Holds bus stop markers for the map in a list that backs ItemizedOverlay through size() and
 * createItem(). addOverlay rejects a stop at identical E6 coordinates and calls populate() so the
 * base class re-reads the list. A tap pans the map so the stop sits below the center, then opens a
 * stop dialog through MapClickListener. The dialog's click listener starts BusArrivalPaser for the
 * last tapped stop. draw() paints each stop's letter above its marker. Members are synchronized on
 * the overlay because BusStopAttacher adds items from a background thread while drawing and taps
 * happen on the UI thread.
 */
package com.dorlevik.londonbus.busmap.stopmap;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.BusMapActivity;
import com.dorlevik.londonbus.busmap.listener.MapClickListener;
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * BusStopItemOverlay
 * @Description This class draws bus stop item into overlay and array list.
 * 
 */
public class BusStopItemOverlay extends ItemizedOverlay<BusStopOverlayItem>{
    private ArrayList<BusStopOverlayItem> mBusStopList = new ArrayList<BusStopOverlayItem>();
    /**
     * The code and item of the most recently tapped stop, shared with mOnClickListener, so the
     * dialog button always acts on the latest tap.
     */
    private String mStopCode = null;
    private BusStopOverlayItem mItem = null;
    private Activity mActivity = null;
    /**
     * Set only when the activity is a BusMapActivity, which is cast to MapClickListener; when it
     * is null, taps select the item but open no dialog.
     */
    private MapClickListener mMapClickListener = null;

    
    public BusStopItemOverlay(Drawable defaultMarker) {
        super(boundCenterBottom(defaultMarker));
        // Calls populate() on the empty list so the base class starts with zero items.
        populate();
    }
    
    public BusStopItemOverlay(Drawable defaultMarker, Activity activity) {
        super(boundCenterBottom(defaultMarker));
        mActivity = activity;
        if(mActivity instanceof BusMapActivity) {
            mMapClickListener = (MapClickListener) activity;
        }
        populate();
    }
    
    //TODO: 단순한 리스트 리턴이다.
    @Override
    protected synchronized BusStopOverlayItem createItem(int i) {
        // Called by populate() for each index from 0 to size() - 1.
        return mBusStopList.get(i);
    }

    //TODO: 단순한 리스트 리턴이다.
    @Override
    public synchronized int size() {
        return mBusStopList.size();
    }

    /**
     * @Override
     * @Description getOverlayPoint from display screen of User
     *              and user can see Dialog using listener click event
     *              
     */
    @Override
    protected synchronized boolean onTap(int index) {
        mItem = mBusStopList.get(index);
        
        populate();
        
        if(mMapClickListener != null) {
            mMapClickListener.cancelUpdateMap();
            MapView mapView = mMapClickListener.getMapView();
            Point ptScreenCoord = new Point();
            mapView.getProjection().toPixels(mItem.getPoint(), ptScreenCoord);
            
            BitmapDrawable drawable = (BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.ic_car);
            // The height of the ic_car bitmap sets how far the map center is shifted upward.
            int stopDrawableHeight = drawable.getBitmap().getHeight();
            
            // The target point lies 1.7 bitmap heights above the stop. Example: a 40 px bitmap and
            // a stop at y=300 give a target at y=232, so once the map is centered there the stop
            // sits 68 px below the center.
            GeoPoint stopOffsetPoint = mapView.getProjection().fromPixels(ptScreenCoord.x,
                                                     (int) (ptScreenCoord.y - (1.7 * stopDrawableHeight)));
            
            // The Runnable runs when the pan animation finishes, so the dialog appears only after
            // the map has moved.
            mapView.getController().animateTo(stopOffsetPoint, new Runnable() {

                @Override
                public void run() {
                    if(mItem.getBusStopData() instanceof BusStopData) {
                        BusStopData busStopData = (BusStopData)mItem.getBusStopData();
                        mStopCode = busStopData.stopCode;
                        
                        String routes = "";
                        // Splits the route list on the separator from the string resources and
                        // joins the parts with spaces; if the separator were ",", "N1,12" would
                        // become "N1 12 " with a trailing space.
                        String[] routeArray = busStopData.stopRoutes.split(mActivity.getString(R.string.route_split));
                        if(routeArray != null && routeArray.length > 0) {
                            for(int i = 0, j = routeArray.length; i < j; i++) {
                                routes += routeArray[i] + " "; 
                            }
                        }
                        
                        mMapClickListener.setStopDetailDialog(true,
                                busStopData.stopName,
                                String.format(mActivity.getString(R.string.map_dlg_via), busStopData.stopToward),
                                routes,
                                mOnClickListener);
                    }
                }
                
            });
        }
        
        return true;
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new arrival task is created on each click, because an AsyncTask can be executed
            // only once.
            new BusArrivalPaser(mStopCode, mItem, mActivity).execute();
        }

    };
    
    public synchronized void addOverlay(BusStopOverlayItem overlay) {
        
        boolean isDuplicate = false;
        
        // Compares against every stored item, so adding n stops costs O(n²) comparisons.
        for(BusStopOverlayItem item : mBusStopList) {
            if(item.getPoint().getLatitudeE6() == overlay.getPoint().getLatitudeE6() &&
               item.getPoint().getLongitudeE6() == overlay.getPoint().getLongitudeE6()) {
                isDuplicate = true;
            }
        }
        
        if(!isDuplicate) {
            mBusStopList.add(overlay);
            // populate() must follow each change, or the base class keeps using its old item
            // count.
            populate();
        }
    }
    
    // TODO: 파서로부터 받은 mBusStopList를 리턴하는 메서드인데, 이런 메서드가 서비스단에 있을 이유가 있을까
    public synchronized ArrayList<BusStopOverlayItem> getOverlayItemList() {
        // Returns the live list, not a copy; changes made through it skip both populate() and the
        // lock.
        return mBusStopList;
    }
    
    /**
     * @Override
     * @Description Draws active bus stop on canvas
     * 
     */
    @Override
    public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
        
        super.draw(canvas, mapView, shadow);
        
        // Letters are drawn only in the non-shadow pass, so each appears once per frame, on top of
        // the markers drawn by super.draw.
        if(!shadow) {   // false shadow 
            for(int i = 0; i < mBusStopList.size(); i++) {
                
                BusStopOverlayItem item = mBusStopList.get(i);
                
                GeoPoint point = item.getPoint();
                Point ptScreenCoord = new Point();
                mapView.getProjection().toPixels(point, ptScreenCoord);
                
                // Draw bubble text
                Paint paint = new Paint();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(mapView.getResources().getDimension(R.dimen.map_letter_text));
                paint.setColor(mapView.getResources().getColor(R.color.busmap_letter_text));
                
                String busLetter = "";
                if(item.getBusStopData() instanceof BusStopData) {
                    busLetter = ((BusStopData)item.getBusStopData()).stopLetter;
                    // A stop letter stored as the text "null" is drawn as an empty string.
                    if(busLetter.equals("null")) {
                        busLetter = "";
                    }
                }
                
                canvas.drawText(busLetter, ptScreenCoord.x,
                         ptScreenCoord.y - mapView.getResources().getDimension(R.dimen.map_busletter_offset), paint);
            }
        }
    }
    
    public synchronized void clear() {
        // populate() after clearing resets the base class to zero items.
        mBusStopList.clear();
        populate();
    }

}

/*
 * Draws the user's position as an arrow bitmap rotated to the heading taken from sensor callbacks.
 * When a sensor reports unreliable accuracy, it falls back to MyLocationOverlay's default marker
 * and shows a toast. Heading and reliability come only from onSensorChanged and onAccuracyChanged;
 * nothing in the class registers it with a SensorManager.
 */
package com.dorlevik.londonbus.busmap.stopmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.widget.Toast;

import com.dorlevik.londonbus.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class MyCustomLocationOverlay extends MyLocationOverlay implements SensorEventListener{
    
    private Context mContext = null;
    private Bitmap mArrowBitmap = null;
    /**
     * Rotation in degrees, taken from the first sensor value; it stays 0 until the first event
     * arrives.
     */
    private float mOrientation;
    /**
     * Starts true, so the arrow is drawn before any accuracy report arrives.
     */
    private boolean mIsReliable = true;
        
    public MyCustomLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        mContext = context;
        mArrowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_direction_arrow);
    }
    
    /**
     * @Override
     * @Description: Draws the my current location of user into current point.
     * 
     */
    @Override
    protected void drawMyLocation(Canvas canvas,
            MapView mapView, Location lastFix, GeoPoint myLocation,
            long when) {
        
        if(!mIsReliable) {
            super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
        } else {
            // Create a scratch var to hold our point in pixel space.
            Point screenPts = mapView.getProjection().toPixels(myLocation, null);
            
            // Rotate bitmap according to orientation. 
            Matrix matrix = new Matrix();
            matrix.postRotate(mOrientation);
            // A rotated copy of the arrow is created on every draw call.
            Bitmap rotatedBmp = Bitmap.createBitmap(mArrowBitmap, 0, 0, mArrowBitmap.getWidth(),
                                                    mArrowBitmap.getHeight(), matrix, true);
            // Centers the rotated bitmap on the location; a 40 px wide result is drawn starting 20
            // px left of the point.
            canvas.drawBitmap(rotatedBmp, screenPts.x -(rotatedBmp.getWidth() / 2),
                              screenPts.y - (rotatedBmp.getHeight() / 2), null);
            
            // Schedules another redraw, so the arrow keeps following heading changes while it is
            // shown.
            mapView.postInvalidate();
        }
    }
    

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only SENSOR_STATUS_UNRELIABLE turns the arrow off; any other accuracy turns it back on.
        mIsReliable = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
        if(!mIsReliable) {
            Toast.makeText(mContext, mContext.getString(R.string.map_gps_unavailable), Toast.LENGTH_LONG).show();
        }
    }
    

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For an orientation or compass reading, values[0] is the azimuth around the vertical
        // axis, in degrees.
        mOrientation = event.values[0];
    }
}

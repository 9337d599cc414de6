/*
 * Shows London bus stops on a map and lets the user plan a journey from the device location to a
 * tapped point. On the first online resume, a BusStopParser reads the stop CSV and a
 * BusStopAttacher is handed that parser to draw stops onto the map. updateMapOverlayItem then
 * clears overlays below ZOOM_OUT_LIMIT and restarts the attacher at or above it. Results from
 * SearchActivity either drop a search pin or show one route's stops, which sets route mode so the
 * attacher is no longer restarted. The map pin button toggles planner mode, in which a map tap
 * reaches planJourney, marks the target and opens the planner panel. The map view's overlay list,
 * the mode flags and mZoomForSearch are state shared by these paths.
 */
package com.dorlevik.londonbus.busmap;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.enums.JourneyOptions;
import com.dorlevik.londonbus.busmap.fragment.FavoriteFragment;
import com.dorlevik.londonbus.busmap.fragment.MapFragment;
import com.dorlevik.londonbus.busmap.listener.ActionBarListener;
import com.dorlevik.londonbus.busmap.listener.CsvReadListener;
import com.dorlevik.londonbus.busmap.listener.MapClickListener;
import com.dorlevik.londonbus.busmap.parser.BusStopParser;
import com.dorlevik.londonbus.busmap.stopmap.BusStopAttacher;
import com.dorlevik.londonbus.busmap.stopmap.BusStopItemOverlay;
import com.dorlevik.londonbus.busmap.stopmap.MyCustomLocationOverlay;
import com.dorlevik.londonbus.busmap.stopmap.SearchItemOverlay;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.CurrentLocationGetter;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.dorlevik.londonbus.oystercard.OysterCardDialog;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class BusMapActivity extends MapActivity implements CsvReadListener, MapClickListener {
	/**
	 * Zoom level that splits the two branches of updateMapOverlayItem, and the base zoom that
	 * setCurrentLoc adds mZoomForSearch to.
	 */
	public static final int ZOOM_OUT_LIMIT = 17;
	/**
	 * Fragment added to mJourneyOptionTotal once per checked transport option, with the option's
	 * JourneyOptions text filling the placeholder.
	 */
	public static final String JOURNEY_OPTION_HTML = "&inclMOT_%s=on";
	/**
	 * Request code for SearchActivity; onActivityResult matches on it to read the search result.
	 */
	public static final int FLAG_SEARCH_PAGE = 1;
	/**
	 * Filled in at the start of onCreate and stays 0 until then; every action bar and tab use is
	 * guarded by comparing it with ICE_CREAM_SANDWICH.
	 */
	public static int sCurrentapiVersion = 0;
	
	private Activity mActivity = null;
	
	private BusStopParser mBusStopParser = null;
	private BusStopAttacher mBusStopAttacher = null;
	
	private ImageView mMapPin = null;
	private TextView mZoomHint = null;
	private ProgressBar mLoading = null;
	private View mDimView = null;
	
	private View mStopDlgBody = null;
	private TextView mStopDlgName = null;
	private TextView mStopDlgTowards = null;
	private TextView mStopDlgRoutes = null;
	
	private CustomMapview mMapView = null;
	
	private CurrentLocationGetter mCurrentLocationGetter = null;
    private MyCustomLocationOverlay mMyLocationOverlay = null;
    private SensorManager mSensorManager = null;
    
    private Tab mTabMap = null;
    private TextView mExitRouteMode = null;
    /**
     * Extra zoom steps that setCurrentLoc adds to ZOOM_OUT_LIMIT: the gps button sets 1 (zoom 18)
     * and a search result sets 2 (zoom 19). It is reset to 0 after each centring that succeeds.
     */
    private int mZoomForSearch = 0;
    private View mJourneyPlannerBody = null;
    private Button mJourneyPlan = null;
    private Button mJourneyCancel = null;
    /**
     * Journey destination, set only in planJourney; the plan button reads it together with
     * mCurrentPoint.
     */
    private GeoPoint mTargetPoint = null;
    /**
     * Last device position in microdegrees, recorded only when setCurrentLoc is asked for the
     * device location.
     */
    private GeoPoint mCurrentPoint = null;
    private View mJourneyOptionContainer = null;
    private CheckBox mJourneyOptionTube = null;
    private CheckBox mJourneyOptionDLR = null;
    private CheckBox mJourneyOptionBus = null;
    private CheckBox mJourneyOptionRail = null;
    private CheckBox mJourneyOptionOverground = null;
    /**
     * Concatenation of the fragments for every checked transport option, sent to
     * JourneyPlanActivity as KEY_JOURNEY_OPTIONS.
     */
    private String mJourneyOptionTotal = "";
    private OnClickListener mOnClickListener = null;
    
    /**
     * True while a route's stops from a search are shown; it keeps their overlay when zoomed out
     * and stops updateMapOverlayItem from starting a new attacher.
     */
    private boolean mIsShowRouteStops = false;
    
    /**
     * True from onCreate until an onResume finds the device online and starts loading, so an
     * offline start retries loading on the next resume.
     */
    private boolean mIsFromCreate = false;
    
    /**
     * Toggled only by setTravelPlanner; while true, map taps plan a journey and setCurrentLoc
     * leaves the zoom alone.
     */
    private boolean mIsPlannerMode = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The version must be known before setTheme, and setTheme must run before super.onCreate
    	// and setContentView for the Holo theme to apply.
    	sCurrentapiVersion = Build.VERSION.SDK_INT;
    	if (sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
    	}
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.page_busmap);
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mActivity = this;
        mIsFromCreate = true;
        
        mMapView = (CustomMapview) findViewById(R.id.mapview);
        mMapView.setMapClickListener(this);
        mMapView.setBuiltInZoomControls(true);
        
        mLoading = (ProgressBar)findViewById(R.id.stopLoading);
        
        mZoomHint = (TextView)findViewById(R.id.zoomHint);
        mZoomHint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Jumps straight to the threshold zoom and redraws, which takes the branch of
					// updateMapOverlayItem that attaches stops.
					mMapView.getController().setZoom(BusMapActivity.ZOOM_OUT_LIMIT);
					updateMapOverlayItem();
				} });
        
        mStopDlgBody = findViewById(R.id.stopDlgBody);
        mStopDlgName = (TextView)findViewById(R.id.stopName);
        mStopDlgTowards = (TextView)findViewById(R.id.stopTowards);
        mStopDlgRoutes = (TextView)findViewById(R.id.stopRoutes);
                
        mJourneyPlannerBody = findViewById(R.id.journeyPlanBody);
        mJourneyPlan = (Button)findViewById(R.id.journeyPlan);
        mJourneyCancel = (Button)findViewById(R.id.journeyCancel);
        
        // Starts JourneyPlanActivity with the options string and both end points as decimal degree
        // strings.
        mJourneyPlan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// mCurrentPoint is set only by setCurrentLoc when the device location is used, so
				// without one the journey has no start and the location settings are offered.
				if (mCurrentPoint == null) {
					mCurrentLocationGetter.showSettingsAlert();
					return;
				}
				Intent intent = new Intent(mActivity, JourneyPlanActivity.class);
				intent.putExtra(JourneyPlanActivity.KEY_JOURNEY_OPTIONS, mJourneyOptionTotal);
				// Converts microdegrees to decimal degrees as text, e.g. 51507351 / 1E6 gives
				// "51.507351". mTargetPoint is set only by planJourney.
				intent.putExtra(JourneyPlanActivity.KEY_CURRENT_LAT, String.valueOf(mCurrentPoint.getLatitudeE6()/1E6));
				intent.putExtra(JourneyPlanActivity.KEY_CURRENT_LON, String.valueOf(mCurrentPoint.getLongitudeE6()/1E6));
				intent.putExtra(JourneyPlanActivity.KEY_TARGET_LAT, String.valueOf(mTargetPoint.getLatitudeE6()/1E6));
				intent.putExtra(JourneyPlanActivity.KEY_TARGET_LON, String.valueOf(mTargetPoint.getLongitudeE6()/1E6));
				startActivity(intent);
			}
        	
        });
        
        // Hides the planner panel; the options container is made INVISIBLE rather than GONE here
        // and everywhere else, so it keeps its layout space.
        mJourneyCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mJourneyPlannerBody.setVisibility(View.GONE);
				mJourneyOptionContainer.setVisibility(View.INVISIBLE);
				
			}
        	
        });
        
        mDimView = findViewById(R.id.dimBusMap);
        mCurrentLocationGetter = new CurrentLocationGetter(this);
        
        // Tabs exist only on API 14 and above; below that mTabMap stays null, which is why
        // onResume and onBackPressed repeat the same version check.
        if(sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {       
            ActionBar actionbar = getActionBar();
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayShowTitleEnabled(false);
            
            mTabMap = actionbar.newTab()
            		.setText(getString(R.string.action_tab_map))
            		.setTabListener(new ActionBarListener(new MapFragment()));

            Tab tabFav = actionbar.newTab()
            		.setText(getString(R.string.action_tab_fav))
            		.setTabListener(new ActionBarListener(new FavoriteFragment()));
            
            actionbar.addTab(mTabMap);
            actionbar.addTab(tabFav);
        }
       
       
        ImageView gps = (ImageView) findViewById(R.id.gps);
        // Fields such as mJourneyOptionContainer are assigned further down, but they are only read
        // when the button is clicked, after onCreate has finished.
        gps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Leaves planner mode first, so the following setCurrentLoc is allowed to change
				// the zoom.
				if (mIsPlannerMode) {
					setTravelPlanner();
				}
				
				mZoomForSearch = 1;
				mStopDlgBody.setVisibility(View.GONE);
				mJourneyPlannerBody.setVisibility(View.GONE);
				mJourneyOptionContainer.setVisibility(View.INVISIBLE);
				
				setCurrentLoc();
				updateMapOverlayItem();
			}
        	
        });
        
        mJourneyOptionContainer = findViewById(R.id.journeyOptionContainer);
        mJourneyOptionTube = (CheckBox)findViewById(R.id.journeyOptionTube);
        mJourneyOptionBus = (CheckBox)findViewById(R.id.journeyOptionBus);
        mJourneyOptionDLR = (CheckBox)findViewById(R.id.journeyOptionDLR);
        mJourneyOptionRail = (CheckBox)findViewById(R.id.journeyOptionRail);
        mJourneyOptionOverground = (CheckBox)findViewById(R.id.journeyOptionOverground);
        
        // One listener serves all five option boxes. The clicked box's id picks its option text,
        // and the box's new checked state decides whether that fragment is appended or removed.
        mOnClickListener = new OnClickListener() {
	
	        @Override
	        public void onClick(View v) {
	        	
	        	CheckBox optionCheckBox = (CheckBox)v;
	        	String optionNumber = "";
	        	switch(optionCheckBox.getId()) {
	        	case R.id.journeyOptionTube:
	        		optionNumber = JourneyOptions.TUBE.toString();
	        		break;
	        	case R.id.journeyOptionDLR:
	        		optionNumber = JourneyOptions.DLR.toString();
	        		break;
	        	case R.id.journeyOptionBus:
	        		optionNumber = JourneyOptions.BUS.toString();
	        		break;
	        	case R.id.journeyOptionRail:
	        		optionNumber = JourneyOptions.RAIL.toString();
	        		break;
	        	case R.id.journeyOptionOverground:
	        		optionNumber = JourneyOptions.OVERGROUND.toString();
	        		break;
	        	}
	        	
	        	
	        	// Example: checking Bus and then Tube leaves the Bus fragment followed by the Tube
	        	// fragment. Unchecking Bus then removes the Bus fragment wherever it sits and
	        	// leaves the Tube one.
	        	if (optionCheckBox.isChecked()) {
	        		mJourneyOptionTotal = mJourneyOptionTotal + String.format(JOURNEY_OPTION_HTML, optionNumber);
	        	} else {
	        		mJourneyOptionTotal = mJourneyOptionTotal.replace(String.format(JOURNEY_OPTION_HTML, optionNumber), "");
	        	}
	        }
        };
        
        mJourneyOptionTube.setOnClickListener(mOnClickListener);
        mJourneyOptionDLR.setOnClickListener(mOnClickListener);
        mJourneyOptionBus.setOnClickListener(mOnClickListener);
        mJourneyOptionRail.setOnClickListener(mOnClickListener);
        mJourneyOptionOverground.setOnClickListener(mOnClickListener);
        
        mMapPin = (ImageView)findViewById(R.id.mapPin);
        mMapPin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips planner mode on or off.
				setTravelPlanner();
				
			}
        	
        });
        
        mExitRouteMode = (TextView)findViewById(R.id.exitRouteMode);
        mExitRouteMode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Leaves route mode, so the redraw below rebuilds the overlays and starts a fresh
				// attacher instead of keeping the route stops.
				mIsShowRouteStops = false;
				
				mStopDlgBody.setVisibility(View.GONE);
				mExitRouteMode.setVisibility(View.GONE);
				mJourneyPlannerBody.setVisibility(View.GONE);
				mJourneyOptionContainer.setVisibility(View.INVISIBLE);
				setCurrentLoc();
				updateMapOverlayItem();

			}
        	
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	// Reselects the map tab on every resume, so the app returns showing the map even if
        	// the favourites tab was open.
        	mTabMap.select();
    	}
        
        // first resume after onCreate: load the stop list if online
        if (mIsFromCreate) {
	        // The parser is created and started before the attacher because the attacher is built
	        // from it. Any attacher still running is cancelled so only the new one adds stops.
	        if (isOnline()) {
		        setCurrentLoc();
		        mBusStopParser = new BusStopParser(this, getString(R.string.csv_name), this);
		        mBusStopParser.execute();
		        
		        if (mBusStopAttacher != null && !mBusStopAttacher.isCancelled()) {
					mBusStopAttacher.cancel(true);
				}
		        mBusStopAttacher = new BusStopAttacher(mMapView, mActivity, mBusStopParser);
		        mBusStopAttacher.execute();
		        
		        // Cleared only on this online path; when offline the flag stays set and loading is
		        // attempted again on a later resume.
		        mIsFromCreate = false;
	        } else {
	        	// when Internet connection is unavailable.
	        	showSettingsAlert();
	        }
        } else {
        	// Later resumes only restore the location overlay that onPause switched off.
        	createMyLocationOverlay();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Stops location updates and the orientation listener while paused;
        // createMyLocationOverlay turns both on again.
        if (mMyLocationOverlay != null) {
        	mMyLocationOverlay.disableMyLocation();
            mSensorManager.unregisterListener(mMyLocationOverlay);
        } 
        
        // Any open stop or planner panel is closed on pause.
        mStopDlgBody.setVisibility(View.GONE);
        mJourneyPlannerBody.setVisibility(View.GONE);
        mJourneyOptionContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
	public void onBackPressed() {
    	if (sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	// Back from the favourites tab returns to the map tab; only back on the map tab leaves
	    	// the activity.
	    	if (getActionBar().getSelectedTab() == mTabMap) {
				super.onBackPressed();		
			} else {
				mTabMap.select();
			}
    	} else {
    		super.onBackPressed();		
    	}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Don't open options menu if CSV reading is not completed
        if( (keyCode == KeyEvent.KEYCODE_MENU) && (!mBusStopParser.isFinished()) ) {
        	return true;
        }
        return super.onKeyDown( keyCode, event );
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Below API 14 a separate menu resource is used because there is no action bar.
		if (sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.actionbar_item, menu);
		} else {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.nonactionbar_item, menu);
		}
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// Search returns through onActivityResult with FLAG_SEARCH_PAGE; the Oyster item shows a
		// dialog and the favourites item opens FavStopsActivity.
		switch (item.getItemId()) 
		{
			case R.id.actionSearch: 
				Intent searchIntent = new Intent(this, SearchActivity.class);
				startActivityForResult(searchIntent, FLAG_SEARCH_PAGE);		
				break;
			case R.id.actionOyster:
				OysterCardDialog oysterdialog = new OysterCardDialog(this);
				Dialog choiceDialog = oysterdialog.getOysterDialog();
				choiceDialog.show();
				break;
			case R.id.actionFav:
				startActivity(new Intent(this, FavStopsActivity.class));
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
	     super.onActivityResult(requestCode, resultCode, data); 
	     
	     switch(requestCode) 
	     { 
	     	case FLAG_SEARCH_PAGE:
	     	{	
	     		// Index of an earlier search pin overlay; -1 means none was found.
	     		int i = -1;
	     		// Set before the result is read, so the search result is centred at zoom 19.
	     		mZoomForSearch = 2;
	     		if (resultCode == Activity.RESULT_OK){
	     			// Nearby search: centres on the returned microdegree point and redraws. Since
	     			// setCurrentLoc treats 0,0 as a request for the device location, a missing
	     			// coordinate extra (default 0) recentres on the device instead.
	     			if (data.getStringExtra(SearchActivity.SEARCH_TYPE).equals(SearchActivity.SearchType.NEARBY.toString())) {
	     				setCurrentLoc(data.getIntExtra(SearchActivity.GEO_LATITUDE,0), data.getIntExtra(SearchActivity.GEO_LONGITUDE,0));
						updateMapOverlayItem();
						
						Drawable drawable = getResources().getDrawable(R.drawable.ic_pin);
		     			SearchItemOverlay itemizedoverlay = new SearchItemOverlay(drawable, this);
		     			
		    			// 중심좌표가 사용자로부터의 검색좌표
		     			GeoPoint point = new GeoPoint(data.getIntExtra(SearchActivity.GEO_LATITUDE,0), data.getIntExtra(SearchActivity.GEO_LONGITUDE,0));
						// The pin item carries only its point; its title, snippet and stop data
						// are empty or null.
						BusStopOverlayItem overlayitem = new BusStopOverlayItem(point, "", "", new BusStopParser.BusStopData(null, null, null, null, null, null, null));
						itemizedoverlay.addOverlay(overlayitem);
		         	
		     			// If several search overlays exist, the index of the last one is kept, and
		     			// only that one is removed before the new pin is added.
		     			for (Object o: mMapView.getOverlays()){
		                    if (o instanceof SearchItemOverlay){
		                       i = mMapView.getOverlays().indexOf(o);
		                    }
		                }
		     		      
		                if (i >= 0) {
		                	mMapView.getOverlays().remove(i);
		                }
		    			mMapView.getOverlays().add(itemizedoverlay);
		    			mMapView.postInvalidate();
					} else if (data.getStringExtra(SearchActivity.SEARCH_TYPE).equals(SearchActivity.SearchType.ALL_STOPS.toString())) {
						mIsShowRouteStops = true;
						mExitRouteMode.setVisibility(View.VISIBLE);
						Drawable drawable = mActivity.getResources().getDrawable(R.drawable.ic_car);
						
						GeoPoint targetPoint = null;
						String targetStop = data.getStringExtra(SearchActivity.TARGET_STOP);
		     			String routeSplitMark = getString(R.string.route_split);
						// Wrapping the route in the separator on both sides makes contains match
						// only a whole route entry. A stop listing route 11 but not 1 is then not
						// picked for route 1, provided stopRoutes bounds each entry the same way.
						String targetRoute = routeSplitMark + data.getStringExtra(SearchActivity.TARGET_ROUTE) + routeSplitMark;
						
						ArrayList<String> stopList = data.getStringArrayListExtra(SearchActivity.ROUTE_STOP_LIST);
				        List<Overlay> mapOverlays = mMapView.getOverlays();
				        
				     // 이 라인의 Overlay가 지도에 추가되어있는지 검사
				        BusStopItemOverlay busStopOverlay = null;
				        // Reuses the last BusStopItemOverlay on the map after clearing it, or adds
				        // a new one when there is none.
				        if(mapOverlays.size() > 0) {
				            for (i = 0; i < mapOverlays.size(); i++) {
				                if (mapOverlays.get(i) instanceof BusStopItemOverlay) {
				                	busStopOverlay = (BusStopItemOverlay) mapOverlays.get(i);
				                }
				            }
				            
				            if (busStopOverlay == null) {
				            	busStopOverlay = new BusStopItemOverlay(drawable, mActivity);
				            	mapOverlays.add(busStopOverlay);
				            } else {
				            	busStopOverlay.clear();
				            }
				        } else {
				        	busStopOverlay = new BusStopItemOverlay(drawable, mActivity);
				        	mapOverlays.add(busStopOverlay);
				        }

				        // Each stop name in the route is checked against every parsed stop. All
				        // same-named stops that serve the route are added, so a name used by stops
				        // in both directions gives several items. If the target name matches more
				        // than one, the last match becomes targetPoint.
				        List<BusStopParser.BusStopData> busStopList = mBusStopParser.getStopList();
				        for (String stopName : stopList) {
				        	for (BusStopParser.BusStopData busStopData : busStopList) {
				        		if (stopName.equals(busStopData.stopName) && busStopData.stopRoutes.contains(targetRoute)) {
				        			// Decimal degree strings become microdegrees, e.g. "51.5"
				        			// times 1E6 gives 51500000.
				        			GeoPoint point = new GeoPoint((int)(Double.valueOf(busStopData.stopLat)*1E6), (int)(Double.valueOf(busStopData.stopLon)*1E6));
				        			BusStopOverlayItem overlayitem = new BusStopOverlayItem(point, "Stop: ", busStopData.stopName, busStopData);
						         	busStopOverlay.addOverlay(overlayitem);
						         	if (busStopData.stopName.equals(targetStop)) {
						         		targetPoint = point;
						         	}
						        }
				        	}
				        }
				        
				        mMapView.postInvalidate();
				        // Centres the map on the stop whose name matches TARGET_STOP, when one was
				        // shown.
				        if (targetPoint != null) {
				        	// Uses mZoomForSearch set above, so the target stop is shown at zoom
				        	// 19 unless planner mode is on.
				        	setCurrentLoc(targetPoint.getLatitudeE6(), targetPoint.getLongitudeE6());
				        }
					}
	     		}
	     		
	     		break;
	     	}
	     	default:
	     		break;
	    }
	}
	   
	/**
	 * True only when there is an active network that is connected or connecting.
	 */
	public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Offline start dialog: Settings opens the wireless settings, and the next resume tries
	 * loading again. Cancel closes the dialog and finishes the activity.
	 */
	public void showSettingsAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  
		// Setting Dialog Title
		alertDialog.setTitle("Connection Error");
		
		// Setting Dialog Message
		alertDialog.setMessage("Internet is not available.");
	  
		// On pressing Settings button
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
				}
		});
	  
		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			finish();
			}
		});
		
		// Showing Alert Message
		alertDialog.show();
	}
	
	@Override
	public void updateMapOverlayItem() {
		// Below the threshold no stops are drawn: the spinner is hidden and the zoom hint shown,
		// except in route mode.
		if (mMapView.getZoomLevel() < ZOOM_OUT_LIMIT) {
			mLoading.setVisibility(View.GONE);
			if (!mIsShowRouteStops) {
				mZoomHint.setVisibility(View.VISIBLE);
			}
			
			int i = 0;
			SearchItemOverlay keepSearchItem = null;
			// Zooming out in planner mode leaves planner mode, and the search pin is then not
			// kept. Otherwise the last search overlay found is kept.
			if (mIsPlannerMode) {
				setTravelPlanner();
			} else {
				for (i = 0; i < mMapView.getOverlays().size(); i++){	
					if (mMapView.getOverlays().get(i) instanceof SearchItemOverlay){
						keepSearchItem = (SearchItemOverlay)mMapView.getOverlays().get(i);
	                } 
	            }
			}
			
			BusStopItemOverlay keepRouteStopItem = null;
			if (mIsShowRouteStops) {
				for (i = 0; i < mMapView.getOverlays().size(); i++){	
					if (mMapView.getOverlays().get(i) instanceof BusStopItemOverlay){
						keepRouteStopItem = (BusStopItemOverlay)mMapView.getOverlays().get(i);
	                } 
	            }
			}
			// Clearing also drops the location overlay and all stop overlays. Only the kept search
			// pin and, in route mode, the route stops are put back.
			mMapView.getOverlays().clear();
			if(keepSearchItem != null) {
				mMapView.getOverlays().add(keepSearchItem);
				mMapView.postInvalidate();
			}
			if(keepRouteStopItem != null) {
				mMapView.getOverlays().add(keepRouteStopItem);
				mMapView.postInvalidate();
			}
			mMapView.invalidate();
        } else {
        	mZoomHint.setVisibility(View.GONE);
        	
			// At or above the threshold, the running attacher is cancelled before a new one is
			// started, so the newer task takes over drawing.
			if (mBusStopAttacher != null && !mBusStopAttacher.isCancelled()) {
				mBusStopAttacher.cancel(true);
			}
			
			if (!mIsShowRouteStops) {
				mBusStopAttacher = new BusStopAttacher(mMapView, mActivity, mBusStopParser); 
				mBusStopAttacher.execute();
			} else {
				// In route mode the route stops stay as they are, and only the location overlay is
				// put back.
				createMyLocationOverlay();
			}
        }
	}
	
	/**
	 * Removes the last MyLocationOverlay found in the list, then adds the single stored instance
	 * at the end of the list. Calling it again therefore does not stack copies of that overlay. It
	 * then enables location updates and registers the orientation sensor.
	 */
	public void createMyLocationOverlay() {
		int mylocationIndex = -1;
		
		for (int i = 0, j = mMapView.getOverlays().size(); i < j; i++) {
			if (mMapView.getOverlays().get(i) instanceof MyLocationOverlay) {
				mylocationIndex  = i;
			} 
		}
		
		if (mylocationIndex >= 0) {
			mMapView.getOverlays().remove(mylocationIndex);
		}
		
		if (mMyLocationOverlay == null) {
	        mMyLocationOverlay = new MyCustomLocationOverlay(this, mMapView);
	        mMapView.getOverlays().add(mMyLocationOverlay);
	        mMapView.postInvalidate();
	        mMyLocationOverlay.enableMyLocation();
        } else {
        	mMapView.getOverlays().add(mMyLocationOverlay);
	        mMapView.postInvalidate();
	        mMyLocationOverlay.enableMyLocation();
        }
        
        // Registered on every call; onPause unregisters it.
        mSensorManager.registerListener(mMyLocationOverlay, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
                , SensorManager.SENSOR_DELAY_UI);
	}
	
	public MapController getMapController() {
		return mMapView.getController();
	}
	
	@Override
	public MapView getMapView() {
		return mMapView;
	}
	private void setCurrentLoc()
	{
		// The 0,0 pair is the signal for "use the device location".
		setCurrentLoc(0, 0);
	}
	/**
	 * Centres the map when the location getter reports it can get a location, otherwise shows its
	 * settings alert. Only 0,0 reads the device position and records mCurrentPoint; any other pair
	 * is only centred on. Outside planner mode the zoom becomes 17 plus mZoomForSearch.
	 * mZoomForSearch is reset only on success, so after a failed call the extra zoom is still
	 * pending.
	 */
	private void setCurrentLoc(int latitude, int longitude)
	{
		if(mCurrentLocationGetter.canGetLocation()) {
			GeoPoint gp = null;
			if (latitude == 0 && longitude == 0) {
				// Degrees are scaled and truncated to microdegrees, e.g. 51.5073519 becomes
				// 51507351.
				gp = new GeoPoint((int)(mCurrentLocationGetter.getLatitude()*1E6), (int)(mCurrentLocationGetter.getLongitude()*1E6));
				mCurrentPoint = gp;
			} else {
				gp = new GeoPoint(latitude, longitude);
			}
			MapController myMapController = this.getMapView().getController();
			myMapController.animateTo(gp);
			if (!mIsPlannerMode) {
				myMapController.setZoom(ZOOM_OUT_LIMIT + mZoomForSearch);
			}
			mZoomForSearch = 0;
	        
        } else {
            mCurrentLocationGetter.showSettingsAlert();
        }
	}
	
	@Override
	public void cancelUpdateMap() {
		// Stops a running attacher without starting a new one.
		if (mBusStopAttacher != null && !mBusStopAttacher.isCancelled()) {
			mBusStopAttacher.cancel(true);
		}
	}

	public void showLoading(boolean show) {
		mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showDimView(boolean show) {
		mDimView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setStopDetailDialog(boolean show, String name, String towards, String routes, OnClickListener clickListener) {
		// Shows the stop panel with the given texts and click handler, or hides it when show is
		// false.
		if (show) {
			mStopDlgBody.setVisibility(View.VISIBLE);
			mStopDlgBody.setOnClickListener(clickListener);

			mStopDlgName.setText(name);
			mStopDlgTowards.setText(towards);
			mStopDlgRoutes.setText(routes);
		} else {
			mStopDlgBody.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns mIsFromCreate: true from onCreate until an online onResume starts loading.
	 */
	public boolean isReadCsv() {
		return mIsFromCreate;
	}

	@Override
	public void ReadingCsv() {
		// Dims the map while the stop list is read.
		showDimView(true);
		// The map ignores input while the stop list is being read. FinishReadCsv enables it again.
		mMapView.setEnabled(false);
	}

	@Override
	public void FinishReadCsv() {
		mMapView.setEnabled(true);
		showDimView(false);
	}

	@Override
	public void planJourney(GeoPoint targetPlace, boolean isMovingMap)
	{
		mJourneyPlannerBody.setVisibility(View.GONE);
		mJourneyOptionContainer.setVisibility(View.INVISIBLE);
		
		// Acts only in planner mode on a tap that is not part of moving the map; in every other
		// case the panel stays hidden.
		if (mIsPlannerMode && !isMovingMap) {
			mTargetPoint = targetPlace;
			// Centres on the tapped point; in planner mode setCurrentLoc keeps the current zoom.
			setCurrentLoc(targetPlace.getLatitudeE6(), targetPlace.getLongitudeE6());
			
			BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_mappin);
			SearchItemOverlay itemizedoverlay = new SearchItemOverlay(drawable, this);
			
			// Finds a point 2.5 pin heights above the target on screen. With a 40 px pin and the
			// target at y 500, the offset point is at y 400. Animating there leaves room for the
			// planner panel.
			Point ptScreenCoord = new Point();
			mMapView.getProjection().toPixels(targetPlace, ptScreenCoord);
			
			int stopDrawableHeight = drawable.getBitmap().getHeight();
			GeoPoint stopOffsetPoint= mMapView.getProjection().fromPixels(ptScreenCoord.x, (int)(ptScreenCoord.y-2.5*stopDrawableHeight));
			
			BusStopOverlayItem overlayitem = new BusStopOverlayItem(targetPlace, "", "", new BusStopParser.BusStopData(null, null, null, null, null, null, null));
	     	itemizedoverlay.addOverlay(overlayitem);
	  
			// Index of the last existing search pin overlay, removed so the new pin takes its
			// place.
			int i = -1;
			for (Object o: mMapView.getOverlays()){
	            if (o instanceof SearchItemOverlay){
	               i = mMapView.getOverlays().indexOf(o);
	            }
	        }
		      
			// Removes the earlier pin only when there is one.
			if(i >= 0)
	        {
				mMapView.getOverlays().remove(i);
			}
			
			mMapView.getOverlays().add(itemizedoverlay);
			mMapView.postInvalidate();
			
			// The planner panel and options are shown only after the animation to the offset point
			// completes.
			mMapView.getController().animateTo(stopOffsetPoint, new Runnable() {
				@Override
				public void run() {
					mJourneyPlannerBody.setVisibility(View.VISIBLE);
					
					mJourneyOptionContainer.setVisibility(View.VISIBLE);
				}
				
			});
		} else {
			mJourneyPlannerBody.setVisibility(View.GONE);
			mJourneyOptionContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setTravelPlanner() {
		// API 14 and above show the mode with the view's activated state; older versions swap the
		// background drawable. Leaving the mode hides the planner panel.
		mIsPlannerMode = !mIsPlannerMode;
		if (sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mMapPin.setActivated(mIsPlannerMode);
		} else {
			mMapPin.setBackgroundDrawable(mIsPlannerMode ? 
					getResources().getDrawable(R.drawable.map_hint_background_support) : 
					getResources().getDrawable(R.drawable.map_hint_background));
		}
		if (!mIsPlannerMode) {
			mJourneyPlannerBody.setVisibility(View.GONE);
			mJourneyOptionContainer.setVisibility(View.INVISIBLE);
		}
	}
}

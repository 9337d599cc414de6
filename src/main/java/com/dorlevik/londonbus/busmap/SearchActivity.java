/*
 * Lets the user search either for a place or for a bus route's stops, and returns the chosen
 * result to the calling activity through setResult and an Intent. Place searches go through the
 * Geocoder and fill the result list with addresses; picking one sends back its coordinates. Route
 * searches start a RouteStopsPaser task, and its results come back through setRouteStopsList or
 * displayNoAvailableRouteData. Fetched stop lists are cached per search text and direction in
 * mRouteStopsMap, so switching direction or repeating a search reuses them. The direction buttons
 * show their on or off state with setActivated on Ice Cream Sandwich and later, and with a text
 * marker and colour on older versions.
 */
package com.dorlevik.londonbus.busmap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.parser.RouteStopsPaser;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchActivity extends Activity {
	/**
	 * Intent extra keys used in the result Intent; the receiving activity must read them with the
	 * same strings.
	 */
	public static final String GEO_LATITUDE = "GEO_LATITUDE";
	public static final String GEO_LONGITUDE = "GEO_LONGITUDE";
	public static final String SEARCH_TYPE = "SEARCH_TYPE";
	public static final String TARGET_STOP = "TARGET_STOP";
	public static final String TARGET_ROUTE = "TARGET_ROUTE";
	public static final String ROUTE_STOP_LIST = "ROUTE_STOP_LIST";
	public static final String KEY_STOP_NAME_ARRAY = "KEY_STOP_NAME_ARRAY";
	
	/**
	 * Appended to every place query, so "Oxford St" is sent to the geocoder as "Oxford St
	 * ,London".
	 */
	private static final String DEFAULT_NEARBY = " ,London";
	/**
	 * Upper bound on the number of addresses requested from the geocoder per query.
	 */
	private static final int MAX_RESULT = 10;

	private AutoCompleteTextView mSearchText = null;
	private Button mSearchButton = null;
	private ListView mResultList = null;

	private RadioGroup mRadioGroup = null;
	private ProgressBar mProgressBar = null;
	private TextView mTowardTextView = null;
	private View mDirectionContainer = null;
	private TextView mDirectionOne = null;
	private TextView mDirectionTwo = null;

	private Geocoder mGeocoder = null;
	/**
	 * Chooses which search searchAndHideKeyboard runs; the radio listener sets it and it is also
	 * sent back as SEARCH_TYPE.
	 */
	private SearchType mSearchType = SearchType.NEARBY;
	/**
	 * Current route direction, "1" or "2"; it is the inner key of mRouteStopsMap and is passed to
	 * RouteStopsPaser.
	 */
	private String mDirection = "1";

	private Activity mActivity = null;
	/**
	 * Set when a dropdown suggestion is picked so the input filter lets that one setText through
	 * unchanged.
	 */
	private boolean mIsAutoComplete = false;
	
	/**
	 * Cache of fetched stops: outer key is the search text, inner key is the direction string, so
	 * each route can hold up to two entries.
	 */
	private Map<String /* {route Name} */, HashMap<String, RouteStopsData> /* {Direction, Stops and Directions} */> mRouteStopsMap = null;
	/**
	 * The stop list currently shown; mRouteStopsClickListener indexes it by list position, so it
	 * must match the adapter applyMapToStopsList set.
	 */
	private List<String> mRouteStopsList = null;
	
	public static enum SearchType {
		NEARBY, ALL_STOPS
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_search);
		mSearchText = (AutoCompleteTextView) findViewById(R.id.searchText);
		mSearchText.setHint(Html.fromHtml("<small><small>"
				+ getString(R.string.search_nearby_hint)
				+ "</small></small>"));
		
		String[] stopNameArray = getResources().getStringArray(
				R.array.string_array_stops);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, stopNameArray);
		
		mSearchText.setAdapter(adapter);
		// Picking a suggestion writes its text into the field, moves the cursor to the end and
		// collapses the dropdown by setting its height to 0.
		mSearchText.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				if (view instanceof TextView) {
					// Must be set before setText, because setText runs the input filter, which
					// would otherwise reject the whole suggestion as multi-character input.
					mIsAutoComplete = true;
					mSearchText.setText(((TextView)view).getText());
					mSearchText.setSelection(mSearchText.getText().toString().length());
					mSearchText.setDropDownHeight(0);
					
				}
			}
		});
		
		mSearchButton = (Button) findViewById(R.id.searchButton);
		mProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		mResultList = (ListView) findViewById(R.id.addressList);

		mRadioGroup = (RadioGroup) findViewById(R.id.searchRadioGroup);
		mRadioGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Show the soft keyboard when switching radio button
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mSearchText,
								InputMethodManager.SHOW_IMPLICIT);
						
						switch (checkedId) {

						case R.id.searchNearBy:
							mSearchText.setHint(Html.fromHtml("<small><small>"
									+ getString(R.string.search_nearby_hint)
									+ "</small></small>"));
							mSearchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
							mSearchText.selectAll();
							mSearchType = SearchType.NEARBY;
							// The direction controls belong only to route results, so they are
							// hidden in nearby mode; in all-stops mode they stay hidden until
							// stops are shown.
							mTowardTextView.setVisibility(View.GONE);
							mDirectionContainer.setVisibility(View.GONE);
							mResultList.setVisibility(View.GONE);
							
							break;
						case R.id.searchAllStops:
							mSearchText.setHint(Html.fromHtml("<small><small>"
									+ getString(R.string.search_allstops_hint)
									+ "</small></small>"));
							mSearchText
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
							mSearchText.selectAll();
							mSearchType = SearchType.ALL_STOPS;
							mResultList.setVisibility(View.GONE);
							break;

						}
						
						
						
					}
				});

		mSearchButton.setOnClickListener(searchButtonOnClickListener);
		mResultList.setOnItemClickListener(mNearbyResultItemClickListener);
		mSearchText.setOnKeyListener(mSearchTextListener);
		// Runs on each edit: it restores the dropdown height cleared after a pick, then passes the
		// text through once if mIsAutoComplete is set, otherwise checks it.
		mSearchText.setFilters(new InputFilter[] {new InputFilter(){
			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {
				
				mSearchText.setDropDownHeight(ViewGroup.LayoutParams.MATCH_PARENT);
				if(mIsAutoComplete) {
					mIsAutoComplete = false;
				}else{
					
					// Each pattern matches exactly one character, so a typed letter, digit, space,
					// comma, dot, hyphen or apostrophe passes, while anything else, including a
					// chunk of several characters at once, is dropped.
					if(!src.equals("")&&
							!src.toString().matches("[a-zA-Z ]") && // English alphabet and whitespace
							!src.toString().matches("[0-9,.-]") && // numerics, comma, dot and -
							!src.toString().matches("\\'")){
						
						src = "";
					}
				}
				
				return src;
			}
			
		}});
		mActivity = this;
		// Locale.UK sets the language of the geocoder results; if no geocoder service is present
		// the user is only warned, and searches then fail through the IOException path.
		mGeocoder = new Geocoder(this, Locale.UK);
		if (!Geocoder.isPresent()) {
			Toast.makeText(this,
					getString(R.string.search_address_search_unavailable),
					Toast.LENGTH_LONG).show();
		}
		
		// Time table
		mDirectionContainer = findViewById(R.id.directionsContainer);
		
		mDirectionOne = (TextView) findViewById(R.id.directionOne); // 1
		// Direction one starts active, which matches the initial mDirection of "1".
		setTextViewActivated(mDirectionOne, true);
		mDirectionOne.setOnClickListener(directionButtonClickListener); 
		
		mDirectionTwo = (TextView) findViewById(R.id.directionTwo); // 2
		mDirectionTwo.setOnClickListener(directionButtonClickListener); 
		mTowardTextView = (TextView) findViewById(R.id.towardTextView);
		
		if(BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionbar = getActionBar();
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Keeps the soft keyboard open when the screen appears so the user can type straight away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Created here, after all views are set up; searchAllStops and setRouteStopsList assume it
		// is non-null.
		mRouteStopsMap = new HashMap<String, HashMap<String,RouteStopsData>>();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Handles a tap on a direction button only when that button is not already active, so a second
	 * tap on the active side does nothing.
	 */
	OnClickListener directionButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v instanceof TextView && !isButtonActivated((TextView)v)) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The new direction is set before the lookup so the cache read and any fetch use
				// the side just tapped.
				mDirection = v.getId() == R.id.directionOne ? "1" : "2";
				
				// Check map exists
				if(mRouteStopsMap != null && mRouteStopsMap.containsKey(mSearchText.getText().toString())) {
					
					// Looking for data of other than a current one
					RouteStopsData routeStopsData
							= mRouteStopsMap.get(mSearchText.getText().toString()).get(mDirection);
					
					if(routeStopsData != null) { // there's data
						applyMapToStopsList(routeStopsData);
					}else{ // no data -> fetch route stops
						// On a cache miss for this direction, fetching is left to the task, which
						// is given the current text and direction.
						new RouteStopsPaser(
								mActivity,
								mSearchText.getText().toString(),
								mDirection
								).execute();
					}
				} else { // no route searched under this text, so nothing is fetched
					mProgressBar.setVisibility(View.GONE);
				}
				
				// The two buttons are swapped after the lookup, so exactly one stays active; the
				// new state is read from button one.
				if(isButtonActivated(mDirectionOne)) { // 1
					setTextViewActivated(mDirectionOne, false);
					setTextViewActivated(mDirectionTwo, true);
				}else{ // 2 to be deactivated
					setTextViewActivated(mDirectionOne, true);
					setTextViewActivated(mDirectionTwo, false);
				}
				
			}
		}
	};

	OnClickListener searchButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mProgressBar.setVisibility(View.VISIBLE);
			searchAndHideKeyboard();
		}
	};

	OnItemClickListener mNearbyResultItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The row's tag holds the GeoPoint that NearbyStopsAdapter.getView stored, so this
			// listener only fits rows built by that adapter.
			GeoPoint gp = (GeoPoint) view.getTag();
			Intent intent = new Intent();
			intent.putExtra(SEARCH_TYPE, mSearchType.toString());
			// Coordinates go back as integer microdegrees, as GeoPoint stores them.
			intent.putExtra(GEO_LATITUDE, gp.getLatitudeE6());
			intent.putExtra(GEO_LONGITUDE, gp.getLongitudeE6());

			setResult(Activity.RESULT_OK, intent);
			SearchActivity.this.finish();
		}
	};

	OnItemClickListener mRouteStopsClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			Intent intent = new Intent();
			intent.putExtra(SEARCH_TYPE, mSearchType.toString());

			// The cached stop list is sent back as an ArrayList extra, so the list handed to
			// setRouteStopsList needs to be an ArrayList.
			intent.putStringArrayListExtra(ROUTE_STOP_LIST,
					(ArrayList<String>) mRouteStopsList);
			intent.putExtra(TARGET_STOP, mRouteStopsList.get(position));
			// The route is identified by the current search text, the same key used in
			// mRouteStopsMap.
			intent.putExtra(TARGET_ROUTE, mSearchText.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			SearchActivity.this.finish();
		}
	};

	OnKeyListener mSearchTextListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Enter starts the same search as the button; returning false lets the key event go on
			// to the view's default handling.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				mProgressBar.setVisibility(View.VISIBLE);
				searchAndHideKeyboard();
			}
			return false;
		}
	};

	/**
	 * Hides the keyboard first so the results list is not covered, then dispatches on mSearchType;
	 * callers show the progress bar and each search path hides it again.
	 */
	private void searchAndHideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

		if (mSearchType.equals(SearchType.NEARBY)) {
			searchNearby();
		} else if (mSearchType.equals(SearchType.ALL_STOPS)) {
			searchAllStops();
		}
	}

	private void searchNearby() {
		String searchString = mSearchText.getText().toString();
		if (searchString == null || searchString.length() == 0) {
			// An empty query is replaced with a fixed place name, so the geocoder always gets a
			// non-empty query.
			searchString = "Formosa";
		}
		searchFromLocationName(searchString + DEFAULT_NEARBY);
	}

	private void searchAllStops() {

		String searchString = mSearchText.getText().toString();
		// With empty text nothing is fetched, and the progress bar shown by the caller is hidden
		// here.
		if(searchString != null && searchString.length() > 0) {
			
			// Check if map contains current search string
			if(mRouteStopsMap.containsKey(searchString)) {
				HashMap<String, RouteStopsData> routeMap = mRouteStopsMap.get(searchString);
				
				// Apply map if there are valid map of the chosen direction, else fetch it
				if(routeMap.get(mDirection) != null) {
					applyMapToStopsList(routeMap.get(mDirection));
				} else {
					new RouteStopsPaser(this, searchString, mDirection).execute();
				}
				
			}else{ // no list -> fetch route stops of the chosen direction, under which they are kept
				new RouteStopsPaser(this, mSearchText.getText().toString(), mDirection).execute();
			}
			
		} else{ 
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the query to the geocoder and shows up to MAX_RESULT addresses; on no result or an
	 * IOException it shows a toast and leaves the list as it was.
	 */
	private void searchFromLocationName(String locationName) {
		try {
			List<Address> result = mGeocoder.getFromLocationName(
					locationName, MAX_RESULT);
			if (result != null && !result.isEmpty()) {
				NearbyStopsAdapter adapter = new NearbyStopsAdapter(
						this,
						android.R.layout.simple_list_item_1, result);
				mResultList.setAdapter(adapter);
				mResultList.setVisibility(View.VISIBLE);
				// A route search before this one left its own handler on the list.
				mResultList.setOnItemClickListener(mNearbyResultItemClickListener);
			} else {
				Toast.makeText(
						this,
						getString(R.string.search_result_unavailable),
						Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this,
					getString(R.string.search_network_unavailable),
					Toast.LENGTH_LONG).show();
		}

		// Reached on success, on empty results and after an IOException, so the spinner is always
		// hidden when this method returns.
		mProgressBar.setVisibility(View.GONE);

	}

	/**
	 * Stores the stops under the current search text and mDirection, not under the values the
	 * fetch began with, so it relies on neither having changed since the request started.
	 */
	public void setRouteStopsList(List<String> stopsList, String directionOne, String directionTwo) {
		// Make map
		HashMap<String, RouteStopsData> routeDirectionMap = mRouteStopsMap.containsKey(mSearchText.getText().toString())
				? mRouteStopsMap.get(mSearchText.getText().toString()) : new HashMap<String,  SearchActivity.RouteStopsData>();
		RouteStopsData routeStopsData = new RouteStopsData(directionOne, directionTwo, stopsList);
		routeDirectionMap.put(mDirection, routeStopsData);
		
		mRouteStopsMap.put(mSearchText.getText().toString(), routeDirectionMap);
		
		// Change to use stops list
		applyMapToStopsList(routeStopsData);
	}

	/**
	 * Shows a cached or freshly stored route: it fills the list, swaps in the route click handler,
	 * shows the direction controls and labels them.
	 */
	private void applyMapToStopsList(RouteStopsData routeStopsData) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_1, 
				android.R.id.text1,
				routeStopsData.stopsList.toArray(new String[0]));
		
		// Set together with the adapter so positions clicked in the list index the same stops.
		mRouteStopsList = routeStopsData.stopsList;
		
		mResultList.setAdapter(adapter);
		mResultList.setVisibility(View.VISIBLE);
		mResultList.setOnItemClickListener(mRouteStopsClickListener);
		mTowardTextView.setVisibility(View.VISIBLE);
		mDirectionContainer.setVisibility(View.VISIBLE);
		
		// On older versions the label must keep the on marker the activated button carries, so
		// setButtonText is used instead of plain setText.
		if(BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mDirectionOne.setText(routeStopsData.directionOne);
			mDirectionTwo.setText(routeStopsData.directionTwo);
		}else{
			setButtonText(mDirectionOne, routeStopsData.directionOne);
			setButtonText(mDirectionTwo, routeStopsData.directionTwo);
		}
		
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Reports that no stops were found for the current text and hides the list, direction controls
	 * and spinner.
	 */
	public void displayNoAvailableRouteData() {
		Toast.makeText(mActivity, getString(R.string.search_route_unavailable) + mSearchText.getText().toString(),
				Toast.LENGTH_LONG).show();

		mResultList.setVisibility(View.GONE);
		mTowardTextView.setVisibility(View.GONE);
		mDirectionContainer.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Before Ice Cream Sandwich the state lives in the label: on appends the marker string and
	 * turns the text red, off removes every copy of the marker and turns it black.
	 */
	private void setTextViewActivated(TextView tvButton, boolean isActivated) {
		if(BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			tvButton.setActivated(isActivated);
		}else{
			
			if(isActivated) {
				tvButton.setText(tvButton.getText().toString() + mActivity.getString(R.string.time_table_button_on));
				tvButton.setTextColor(getResources().getColor(R.color.red));
			}else{
				tvButton.setText(tvButton.getText().toString().replace(mActivity.getString(R.string.time_table_button_on), ""));
				tvButton.setTextColor(getResources().getColor(android.R.color.black));
			}
		}
	}
	
	/**
	 * Must read state the same way setTextViewActivated writes it; on older versions a label
	 * containing the marker counts as active.
	 */
	private boolean isButtonActivated(TextView tvButton) {
		return BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? tvButton.isActivated() 
				: (tvButton.getText().toString().contains(mActivity.getString(R.string.time_table_button_on))); // text marker used before Ice Cream Sandwich
	}
	
	/**
	 * Keeps the marker when relabelling an active button, so on older versions changing the label
	 * does not also switch the button off.
	 */
	private void setButtonText(TextView tvButton, String string) {
		if(tvButton.getText().toString().contains(mActivity.getString(R.string.time_table_button_on))) {
			tvButton.setText(string + mActivity.getString(R.string.time_table_button_on));
		}else{
			tvButton.setText(string);
		}
	}
	//====================================================================================================
	// Adapters
	private class NearbyStopsAdapter extends ArrayAdapter<Address> {
		
		/**
		 * Context used to build each row view and read its text size and padding.
		 */
		Context mContext = null;

		public NearbyStopsAdapter(Context context, int textViewResourceId,
				List<Address> addressList) {
			super(context, textViewResourceId, addressList);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Address address = getItem(position);
			String addressString = "";
			int maxAddressLineIndex = address.getMaxAddressLineIndex();
			// Joins all address lines with commas and none after the last, so the lines "10 High
			// St" and "London" become "10 High St,London".
			for (int j = 0; j <= maxAddressLineIndex; j++) {
				addressString += address.getAddressLine(j)
						+ (j == maxAddressLineIndex ? "" : ",");
			}

			// Degrees are scaled to microdegrees and truncated to int, so a latitude of 51.5074
			// becomes 51507400.
			GeoPoint gp = new GeoPoint(
					(int) (address.getLatitude() * 1E6),
					(int) (address.getLongitude() * 1E6));

			// Simple List - textviewes (2 line)
			TextView rowAddress = new TextView(mContext);
			// A fixed height of two lines keeps long addresses from making rows of different
			// heights.
			rowAddress.setLines(2);
			rowAddress.setText(addressString);
			rowAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.nearby_list_text));
			int padding = (int) mContext.getResources().getDimension(R.dimen.fav_list_margin);
			rowAddress.setPadding(padding, padding, padding, padding);
			rowAddress.setTag(gp);
			return rowAddress;
		}
	}
	
	//====================================================================================================
	// POJO
	public static class RouteStopsData {
		public String directionOne = null; 
		public String directionTwo = null;
		public List<String> stopsList = null;
		
		public RouteStopsData(String one, String two, List<String> list) {
			directionOne = one;
			directionTwo = two;
			stopsList = list;
		}
	}
}

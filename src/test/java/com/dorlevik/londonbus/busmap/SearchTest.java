/*
 * Drives the search screen as a user would, from the map's search menu item through to the result
 * the map receives. Before each test, the map is started at Oxford Circus and the start-for-result
 * request that the search action sends is captured. A SearchActivity is built on that request, and
 * its result intent is later handed back to the map with receiveResult. Place searches get their
 * addresses from HostGeocoder.sAddresses, which each test fills itself. Route searches list a
 * route's stops, which the direction buttons reorder.
 */
package com.dorlevik.londonbus.busmap;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.HostGeocoder;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.stopmap.SearchItemOverlay;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class SearchTest {
	/**
	 * The map that receives every search result; it is started fresh before each test.
	 */
	BusMapActivity mMap;
	/**
	 * Both builds SearchActivity and identifies the request when the result is delivered back to
	 * the map.
	 */
	IntentForResult mSearchIntent;
	/**
	 * Replaced when a test needs a second search screen on the same map.
	 */
	SearchActivity mSearch;

	@Before
	public void openSearchFromTheMap() throws Exception {
		// sAddresses is static, so without clearing it the geocoder shadow would still return
		// addresses added by an earlier test.
		HostGeocoder.sAddresses.clear();
		mMap = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		shadowOf(mMap).clickMenuItem(R.id.actionSearch);
		// The search action must have started an activity for a result; this takes that request so
		// it can be replayed below.
		mSearchIntent = shadowOf(mMap).getNextStartedActivityForResult();
		// setup runs create, start and resume, so the views exist before any typing.
		mSearch = Robolectric.buildActivity(SearchActivity.class, mSearchIntent.intent).setup().get();
	}

	/** Types key by key, each through the input filter. */
	void type(String text) {
		EditText searchText = (EditText) mSearch.findViewById(R.id.searchText);
		for (char c : text.toCharArray()) {
			// Appending to the Editable runs the field's input filters, so a rejected character is
			// never inserted.
			searchText.getText().append(c);
		}
	}

	void search(String text) {
		type(text);
		// The text is appended to whatever the field already holds, so tests that search twice
		// clear the field first with setText.
		mSearch.findViewById(R.id.searchButton).performClick();
	}

	/** An "All stops" search for a route, until its stops are listed. */
	void searchRoute(String route) throws Exception {
		// The mode is picked before typing, so the button click searches for a route rather than a
		// place.
		mSearch.findViewById(R.id.searchAllStops).performClick();
		search(route);
		// The list turning visible is the sign that the route lookup has finished.
		Host.waitFor(() -> mSearch.findViewById(R.id.addressList).getVisibility() == View.VISIBLE);
	}

	/** Taps a row of the result list and hands the result back to the map. */
	void tapResult(final int position) throws Exception {
		final ListView results = (ListView) mSearch.findViewById(R.id.addressList);
		// Rows are laid out later; waiting for more children than position keeps getChildAt below
		// from returning null.
		Host.waitFor(() -> results.getChildCount() > position);
		results.performItemClick(results.getChildAt(position), position, position);
		// The tap must have finished the search with RESULT_OK before the result is forwarded.
		assertEquals(Activity.RESULT_OK, shadowOf(mSearch).getResultCode());
		// The map gets the original request intent with the search's result intent, as the system
		// would deliver it.
		shadowOf(mMap).receiveResult(mSearchIntent.intent, Activity.RESULT_OK, shadowOf(mSearch).getResultIntent());
	}

	/**
	 * Builds a geocoder result with a single address line and position.
	 */
	static Address address(String line, double latitude, double longitude) {
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, line);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

	/**
	 * Joins every adapter item's text with a trailing ';'. Six stops give six separators, and an
	 * empty list gives "".
	 */
	String list(int id) {
		ListView list = (ListView) mSearch.findViewById(id);
		String items = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items += list.getAdapter().getItem(i) + ";";
		}
		return items;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aPlaceCentresTheMapOnItWithOneSearchPinAndTheStopsAround() throws Exception {
		// This is the only address the geocoder shadow holds, so it becomes result row 0.
		HostGeocoder.sAddresses.add(address("Piccadilly Circus, London", 51.5099, -0.1342));
		final CustomMapview mapView = (CustomMapview) mMap.findViewById(R.id.mapview);
		search("Piccadilly");
		// The typed word reaches the geocoder with " ,London" appended.
		assertEquals("Piccadilly ,London", HostGeocoder.sLastQuery);
		// The rows' text takes the size the dimension gives, once, on this screen of 2 pixels a dp.
		TextView row = (TextView) ((ListView) mSearch.findViewById(R.id.addressList)).getAdapter().getView(0, null, null);
		assertEquals(mSearch.getResources().getDimension(R.dimen.nearby_list_text), row.getTextSize(), 0.01);
		tapResult(0);

		// Tapping a place zooms to level 19 and centres on it: 51.5099 degrees is 51509900 in
		// GeoPoint microdegrees.
		assertEquals(19, mapView.getZoomLevel());
		assertEquals(51509900, mapView.getMapCenter().getLatitudeE6());
		// Stops around the place load after the centring, so the test waits for one by name.
		Host.waitFor(() -> MapScreenTest.stopNames(mapView).contains("Piccadilly Circus"));

		// A second search puts its pin in place of the first.
		mSearch = Robolectric.buildActivity(SearchActivity.class, mSearchIntent.intent).setup().get();
		search("Piccadilly");
		tapResult(0);
		// Counts every SearchItemOverlay on the map; exactly one shows that the second pin
		// replaced the first instead of being added to it.
		int pins = 0;
		for (Overlay overlay : mapView.getOverlays()) {
			pins += overlay instanceof SearchItemOverlay ? 1 : 0;
		}
		assertEquals(1, pins);
	}

	@Test
	public void anEmptyQuerySearchesFormosaAndNoAddressIsToasted() {
		// Nothing is typed before the click.
		mSearch.findViewById(R.id.searchButton).performClick();

		// The empty field is sent as the word Formosa with " ,London" appended.
		assertEquals("Formosa ,London", HostGeocoder.sLastQuery);
		// With sAddresses empty, the geocoder finds nothing, and the search_result_unavailable
		// text is toasted.
		assertEquals(mSearch.getString(R.string.search_result_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theInputFilterDropsCharactersOutsideItsSets() {
		type("St. John's Wood!2@");

		// '!' and '@' are dropped, while the letters, the digit, the space, '.' and the apostrophe
		// are kept.
		assertEquals("St. John's Wood2", ((EditText) mSearch.findViewById(R.id.searchText)).getText().toString());
	}

	@Test
	public void aRoutesStopsShowOnTheMapUntilRouteModeIsLeft() throws Exception {
		searchRoute("88");

		// Route 88 lists six stops in the first direction's order.
		assertEquals("Great Portland Street;Oxford Circus Station;Hanover Square;Conduit Street;Piccadilly Circus;Trafalgar Square;", list(R.id.addressList));
		// The direction labels name the two ends of the list: towards its last stop, then towards
		// its first.
		assertEquals("towards Trafalgar Square", ((TextView) mSearch.findViewById(R.id.directionOne)).getText().toString());
		assertEquals("towards Great Portland Street", ((TextView) mSearch.findViewById(R.id.directionTwo)).getText().toString());
		// Row 3 is Conduit Street, the stop the map should centre on.
		tapResult(3);

		CustomMapview mapView = (CustomMapview) mMap.findViewById(R.id.mapview);
		// After the tap, the map shows exactly the route's six stops.
		assertEquals("[Conduit Street, Great Portland Street, Hanover Square, Oxford Circus Station, Piccadilly Circus, Trafalgar Square]",
				MapScreenTest.stopNames(mapView).toString());
		// 51512070 is the chosen stop's latitude in microdegrees.
		assertEquals(51512070, mapView.getMapCenter().getLatitudeE6());
		// Route mode shows the exit button on the map.
		assertEquals(View.VISIBLE, mMap.findViewById(R.id.exitRouteMode).getVisibility());

		mMap.findViewById(R.id.exitRouteMode).performClick();
		assertEquals(View.GONE, mMap.findViewById(R.id.exitRouteMode).getVisibility());
		// Leaving route mode hides the button and moves the centre back to 51515200, the same
		// latitude the map keeps when a route result cannot be placed.
		assertEquals(51515200, mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void aPlaceSearchAfterARouteSearchReturnsThePlace() throws Exception {
		HostGeocoder.sAddresses.add(address("Piccadilly Circus, London", 51.5099, -0.1342));
		searchRoute("88");
		// Switching back to the near-by mode makes the next query a place search.
		mSearch.findViewById(R.id.searchNearBy).performClick();
		((EditText) mSearch.findViewById(R.id.searchText)).setText("");
		// The route number was cleared just above, so only Piccadilly is in the field.
		search("Piccadilly");
		tapResult(0);

		// The map centres on the place, so nothing from the earlier route search overrides a place
		// result.
		assertEquals(51509900, ((CustomMapview) mMap.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
	}

	@Test
	public void aRouteStopNotAmongTheParsedStopsLeavesTheMapWhereItWas() {
		// The result is built by hand with the same extras SearchActivity returns for an All stops
		// search.
		Intent result = new Intent();
		result.putExtra(SearchActivity.SEARCH_TYPE, SearchActivity.SearchType.ALL_STOPS.toString());
		// Mayfair Place is both listed and targeted, but only Hanover Square is placed on the map,
		// so an unknown stop name is skipped.
		result.putStringArrayListExtra(SearchActivity.ROUTE_STOP_LIST, new ArrayList<String>(Arrays.asList("Hanover Square", "Mayfair Place")));
		result.putExtra(SearchActivity.TARGET_STOP, "Mayfair Place");
		result.putExtra(SearchActivity.TARGET_ROUTE, "88");
		shadowOf(mMap).receiveResult(mSearchIntent.intent, Activity.RESULT_OK, result);

		CustomMapview mapView = (CustomMapview) mMap.findViewById(R.id.mapview);
		assertEquals("[Hanover Square]", MapScreenTest.stopNames(mapView).toString());
		// With the target stop not placed, the centre stays at 51515200.
		assertEquals(51515200, mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void aNewRouteSearchShowsTheChosenDirection() throws Exception {
		searchRoute("88");
		// Direction two lists the stops in reverse, starting from Trafalgar Square.
		mSearch.findViewById(R.id.directionTwo).performClick();
		Host.waitFor(() -> list(R.id.addressList).startsWith("Trafalgar Square;"));
		((EditText) mSearch.findViewById(R.id.searchText)).setText("");
		// Route 12 is searched after direction two was chosen, and its list also starts from
		// Trafalgar Square.
		search("12");

		Host.waitFor(() -> list(R.id.addressList).equals("Trafalgar Square;Piccadilly Circus;Conduit Street;Hanover Square;Oxford Circus Station;"));
		// Switching back to direction one lists route 12 from Oxford Circus Station.
		mSearch.findViewById(R.id.directionOne).performClick();
		Host.waitFor(() -> list(R.id.addressList).equals("Oxford Circus Station;Hanover Square;Conduit Street;Piccadilly Circus;Trafalgar Square;"));
	}

	@Test
	public void eachDirectionIsFetchedOnceThenTakenFromTheCache() throws Exception {
		searchRoute("88");
		mSearch.findViewById(R.id.directionTwo).performClick();
		// This first visit to direction two is fetched, so the test waits for the list to change.
		Host.waitFor(() -> list(R.id.addressList).startsWith("Trafalgar Square;"));

		mSearch.findViewById(R.id.directionOne).performClick();
		// Returning to direction one fills the list at once with no wait, and the progress bar
		// stays hidden, so no fetch was made.
		assertTrue(list(R.id.addressList).startsWith("Great Portland Street;"));
		assertEquals(View.GONE, mSearch.findViewById(R.id.searchProgressBar).getVisibility());
	}

	@Test
	public void anUnknownRouteIsToasted() throws Exception {
		mSearch.findViewById(R.id.searchAllStops).performClick();
		search("999");
		// The progress bar hiding marks the end of the failed lookup.
		Host.waitFor(() -> mSearch.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE);

		// The toast is the search_route_unavailable text followed directly by the route number.
		assertEquals(mSearch.getString(R.string.search_route_unavailable) + "999", ShadowToast.getTextOfLatestToast());
	}
}

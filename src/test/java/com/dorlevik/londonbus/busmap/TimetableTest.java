/*
 * Checks the stop panel and the live-arrivals dialog that open when a map stop is tapped, along
 * with the favourite and route-filter choices that the dialog stores. Each test starts its own map
 * at Oxford Circus and uses Host.openTimetable to reach the dialog. The stored helper reads back
 * the row FavDataSource keeps under a stop code. The favourite flag is stored as "YES" or "NO".
 * The route filter is stored as text such as "88-", with StopData.NULL_FILTERED_STOP meaning no
 * filter.
 */
package com.dorlevik.londonbus.busmap;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.database.FavDataSource;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser;
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser.BusArrivalData;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

	/**
	 * Joins each item's busRoute with spaces; the heading row contributes "Route", so a filter
	 * keeping only 88 gives "Route 88 88".
	 */
	static String routes(ListAdapter adapter) {
		String routes = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			routes += ((BusArrivalData) adapter.getItem(i)).busRoute + " ";
		}
		return routes.trim();
	}

	/**
	 * Opens and closes its own FavDataSource on each call, so every read sees what the activity
	 * had written by then. aFilterWithNoRouteChosenIsStoredAsNoFilter expects null for a code with
	 * no row.
	 */
	static StopData stored(BusMapActivity activity, String code) {
		FavDataSource dataSource = new FavDataSource(activity);
		dataSource.open();
		StopData stopData = dataSource.getStopData(code);
		dataSource.close();
		return stopData;
	}

	@Test
	public void tappingAStopShowsItsPanelThenItsLiveArrivals() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		Dialog dialog = Host.openTimetable(activity, "Hanover Square");

		assertEquals("Hanover Square", ((TextView) activity.findViewById(R.id.stopName)).getText().toString());
		assertEquals("towards Piccadilly Circus", ((TextView) activity.findViewById(R.id.stopTowards)).getText().toString());
		// The dialog title puts "R" before the stop name that the panel shows.
		assertEquals("R Hanover Square", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		ListView list = (ListView) dialog.findViewById(R.id.timetableList);
		// Row 0 is a heading held as a BusArrivalData, with the column titles in its fields.
		BusArrivalData heading = (BusArrivalData) list.getAdapter().getItem(0);
		assertEquals("Route Destination Due", heading.busRoute + " " + heading.busDirection + " " + heading.busTime);
		// Two buses of each route that serves the stop, after the heading row.
		assertEquals(7, list.getAdapter().getCount());
		// The pattern accepts the three routes in any order and mix, as long as six rows follow
		// the heading.
		assertTrue(routes(list.getAdapter()).matches("Route( (12|88|453)){6}"));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonContainer).getVisibility());
	}

	@Test
	public void aClearedStopOverlayTakesNoTapOnItsFormerMarkers() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		// The stop's point is taken before the overlay is cleared, then tapped; the panel body
		// staying GONE shows no marker remains there.
		GeoPoint stop = Host.stopPoint(mapView, "Hanover Square");
		Host.stopOverlay(mapView).clear();
		Host.tapMap(mapView, stop);

		assertEquals(View.GONE, activity.findViewById(R.id.stopDlgBody).getVisibility());
	}

	@Test
	public void aStopWithoutArrivalsShowsTheEmptyView() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		// The arrivals page knows no stop under this code.
		BusStopData unknown = new BusStopData("10000", "Nowhere", "null", "Nowhere", "51.5", "-0.1", "-12-");
		// The task is run directly with an item built from that data, so no map tap is needed; the
		// dialog it opens is then the latest one.
		new BusArrivalPaser("10000", new BusStopOverlayItem(null, "", "", unknown), activity).execute();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress bar hides when the fetch ends, and only then is the empty view shown in
		// place of the list.
		Host.waitFor(() -> dialog.findViewById(R.id.timetableProgressBar).getVisibility() == View.GONE);

		assertEquals(View.VISIBLE, dialog.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.timetableList).getVisibility());
	}

	@Test
	public void favouriteIsAddedAtOnceAndRemovedOnlyAfterTheConfirmation() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		Dialog dialog = Host.openTimetable(activity, "Oxford Circus Station");
		View favButton = dialog.findViewById(R.id.favButton);

		// The first tap stores the stop as a favourite at once, with no dialog, and activates the
		// button.
		favButton.performClick();
		assertTrue(favButton.isActivated());
		StopData stopData = stored(activity, "47524");
		assertEquals("YES", stopData.getIsFav());
		// The stored name keeps the "OC" before the stop name, and no route filter is set.
		assertEquals("OC Oxford Circus Station", stopData.getName());
		assertEquals(StopData.NULL_FILTERED_STOP, stopData.getFilteredRoutes());

		favButton.performClick();
		// A second tap only opens a confirmation, so the row is still "YES" until the positive
		// button is pressed.
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("YES", stored(activity, "47524").getIsFav());
		confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the row is read again.
		ShadowLooper.idleMainLooper();
		assertEquals("NO", stored(activity, "47524").getIsFav());
		assertFalse(favButton.isActivated());
	}

	/** Opens the route filter of the timetable dialog of Hanover Square: its list of the three routes. */
	static ListView openFilter(Dialog dialog) throws Exception {
		dialog.findViewById(R.id.filterButton).performClick();
		// The route list is the alert dialog's custom view; the wait below is needed because its
		// three rows are not there at once.
		final ListView routes = (ListView) ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).getView();
		Host.waitFor(() -> routes.getChildCount() == 3);
		return routes;
	}

	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted main-thread work, so the stored filter and the dialog are updated before
		// the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void routeFilterShowsOnlyTheChosenRoutesUnderTheHeadingAndIsStored() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		final Dialog dialog = Host.openTimetable(activity, "Hanover Square");
		ListView routes = openFilter(dialog);
		assertEquals("12", ((TextView) routes.getChildAt(0).findViewById(R.id.route)).getText().toString());
		// The routes are sorted as text: 12, 453, 88.
		routes.getChildAt(2).findViewById(R.id.timetableCellContainer).performClick();
		pressOk();

		final ListView list = (ListView) dialog.findViewById(R.id.timetableList);
		// The heading plus two buses of route 88 leave three rows.
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Route 88 88", routes(list.getAdapter()));
		// The filter is stored with a dash after each route, and storing it does not make the stop
		// a favourite.
		assertEquals("88-", stored(activity, "47526").getFilteredRoutes());
		assertEquals("NO", stored(activity, "47526").getIsFav());
		// An active filter marks the filter button activated.
		assertTrue(dialog.findViewById(R.id.filterButton).isActivated());
	}

	@Test
	public void aCheckedRouteStaysCheckedWhenTheRowsAreBoundAgainAndReopensChecked() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		Dialog dialog = Host.openTimetable(activity, "Hanover Square");
		ListView routes = openFilter(dialog);
		routes.getChildAt(2).findViewById(R.id.timetableCellContainer).performClick();
		// The rows are bound again, as when the list scrolls.
		((BaseAdapter) routes.getAdapter()).notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		// The check survives rebinding, so it is kept outside the row views themselves.
		assertTrue(((CheckBox) routes.getChildAt(2).findViewById(R.id.filterCheck)).isChecked());
		pressOk();
		assertEquals("88-", stored(activity, "47526").getFilteredRoutes());

		routes = openFilter(dialog);
		// Reopening the filter checks route 88 again from what was stored, and OK without changes
		// keeps "88-".
		assertTrue(((CheckBox) routes.getChildAt(2).findViewById(R.id.filterCheck)).isChecked());
		pressOk();
		assertEquals("88-", stored(activity, "47526").getFilteredRoutes());
	}

	@Test
	public void aFilterWithNoRouteChosenIsStoredAsNoFilter() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		Dialog dialog = Host.openTimetable(activity, "Hanover Square");
		openFilter(dialog);
		// OK is pressed with no route checked.
		pressOk();

		// No chosen route is stored as NULL_FILTERED_STOP, and the button is not activated.
		assertEquals(StopData.NULL_FILTERED_STOP, stored(activity, "47526").getFilteredRoutes());
		assertFalse(dialog.findViewById(R.id.filterButton).isActivated());
		// Only the filtered stop got a row; Oxford Circus Station, code 47524, has none.
		assertNull(stored(activity, "47524"));
	}
}

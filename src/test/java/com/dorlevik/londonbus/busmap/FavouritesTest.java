/*
 * Drives the favourites features through the running map screen. Stops are made favourite from a
 * timetable dialog or written straight into the database, then the favourites tab or the separate
 * favourites screen is checked row by row. Helpers turn a row into one "name | towards | routes"
 * string, hold a touch long enough to become a long press, and press dialog buttons. The main
 * looper is idled after each step so that posted work has run before the next assertion. Each test
 * starts the map at the Oxford Circus location through Host.startMap.
 */
package com.dorlevik.londonbus.busmap;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.adapter.FavoriteListAdapter;
import com.dorlevik.londonbus.busmap.database.FavDataSource;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.enums.IsFavorite;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * Writes one stop with a fixed direction and routes; the routes string "-12-88-453-" appears
	 * in a row as "Routes:  12 88 453 ". The data source is returned open, so the caller can read
	 * back from it or close it.
	 */
	static FavDataSource store(Activity activity, String code, String name, IsFavorite favourite) {
		FavDataSource dataSource = new FavDataSource(activity);
		dataSource.open();
		dataSource.createStopData(code, name, "Piccadilly Circus", "-12-88-453-", StopData.NULL_FILTERED_STOP, favourite);
		return dataSource;
	}

	/** The map screen on its favourites tab, once its list shows the given number of rows. */
	static ListView favouritesTab(final BusMapActivity activity, final int rows) throws Exception {
		// Tab 1 is the favourites tab. Selecting it swaps in the tab's fragment, and the list then
		// fills asynchronously.
		activity.getActionBar().getTabAt(1).select();
		Host.waitFor(() -> {
			ListView list = (ListView) activity.findViewById(R.id.favBusList);
			// Both counts are checked because the adapter can hold the rows before the list has
			// laid out its child views, and row() reads those child views.
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows;
		});
		return (ListView) activity.findViewById(R.id.favBusList);
	}

	static String row(ListView list, int position) {
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.stopName)).getText() + " | " + ((TextView) row.findViewById(R.id.towards)).getText()
				+ " | " + ((TextView) row.findViewById(R.id.routes)).getText();
	}

	/** A finger held on a row until it is a long press, then lifted: the edit dialog, and no timetable after it. */
	static AlertDialog longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		// The middle of the row, in the list's own coordinates.
		int x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the looper clock by one second, past the long-press timeout, while the finger
		// is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog of any kind must be the edit alert, so a timetable dialog opened by
		// lifting the finger would fail this check.
		assertSame(edit, ShadowDialog.getLatestDialog());
		return edit;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aStopMadeFavouriteIsListedOnTheTabAndOpensItsTimetable() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		// The favourite button sits in the timetable dialog. That dialog is cancelled next so the
		// tab can be reached.
		Host.openTimetable(activity, "Oxford Circus Station").findViewById(R.id.favButton).performClick();
		ShadowDialog.getLatestDialog().cancel();
		ListView list = favouritesTab(activity, 1);

		// The stored name carries the stop's letters in front of the name.
		assertEquals("OC Oxford Circus Station | Towards Tottenham Court Road | Routes:  7 12 73 88 98 390 453 ", row(list, 0));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> dialog.findViewById(R.id.timetableProgressBar).getVisibility() == View.GONE);
		assertEquals("OC Oxford Circus Station", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		// The dim layer covers the list while the timetable dialog is open and goes once the
		// dialog is cancelled.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dimFavorite).getVisibility());
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.dimFavorite).getVisibility());
	}

	@Test
	public void onlyFavouritesAreListedAndBackReturnsToTheMapTab() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		store(activity, "47526", "R Hanover Square", IsFavorite.YES).close();
		// A stored stop that is not a favourite must not appear, so the tab waits for exactly one
		// row.
		store(activity, "47527", "RB Conduit Street", IsFavorite.NO).close();
		ListView list = favouritesTab(activity, 1);
		assertEquals("R Hanover Square | Towards Piccadilly Circus | Routes:  12 88 453 ", row(list, 0));

		// Back on the favourites tab returns to the map tab instead of closing the activity.
		activity.onBackPressed();
		assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void eachFilterOfTheListStartsFromEveryStop() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		store(activity, "47526", "R Hanover Square", IsFavorite.YES).close();
		FavDataSource dataSource = store(activity, "47527", "RB Conduit Street", IsFavorite.NO);
		// A fresh adapter over both stored stops, filtered by the string form of the favourite
		// flag.
		final FavoriteListAdapter adapter = new FavoriteListAdapter(activity, R.layout.cell_favourite, dataSource.getAllStops());
		adapter.getFilter().filter(IsFavorite.YES.toString());
		Host.waitFor(() -> adapter.getCount() == 1);

		// Filtering on NO after YES still finds the non-favourite, so each filter runs over the
		// full list rather than the previous result. An empty filter then gives back both stops.
		adapter.getFilter().filter(IsFavorite.NO.toString());
		Host.waitFor(() -> adapter.getCount() == 1 && adapter.getItem(0).getIsFav().equals("NO"));
		adapter.getFilter().filter("");
		Host.waitFor(() -> adapter.getCount() == 2);
	}

	@Test
	public void removingKeepsTheStopAsNotFavouriteAndDropsItFromTheList() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		FavDataSource dataSource = store(activity, "47526", "R Hanover Square", IsFavorite.YES);
		final ListView list = favouritesTab(activity, 1);
		// The edit dialog's negative button asks for removal, and the positive button of the
		// dialog that follows confirms it.
		press(longPress(list, 0), DialogInterface.BUTTON_NEGATIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		// The row stays in the database, with its flag set to NO.
		assertEquals("NO", dataSource.getStopData("47526").getIsFav());
		Host.waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void renamingKeepsTheBaseNameAndAnEmptyNameRestoresIt() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		FavDataSource dataSource = store(activity, "47526", "R Hanover Square", IsFavorite.YES);
		final ListView list = favouritesTab(activity, 1);
		press(longPress(list, 0), DialogInterface.BUTTON_POSITIVE);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ShadowAlertDialog) Shadow.extract(rename)).getView()).setText("Work");
		press(rename, DialogInterface.BUTTON_POSITIVE);

		// The custom name is stored after the base name and a hyphen, while the list row shows
		// only the part after the hyphen.
		assertEquals("R Hanover Square-Work", dataSource.getStopData("47526").getName());
		Host.waitFor(() -> list.getChildCount() == 1 && row(list, 0).startsWith("Work |"));

		press(longPress(list, 0), DialogInterface.BUTTON_POSITIVE);
		// Confirms the rename dialog with no text typed, which restores the base name.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("R Hanover Square", dataSource.getStopData("47526").getName());
	}

	@Test
	public void theFavouritesScreenWithoutActionBarListsTheStoredFavourite() throws Exception {
		BusMapActivity map = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		store(map, "47526", "R Hanover Square-Work", IsFavorite.YES).close();
		// The favourites menu item starts a separate activity, whose recorded intent is used to
		// build it here.
		shadowOf(map).clickMenuItem(R.id.actionFav);
		Intent intent = shadowOf(map).getNextStartedActivity();
		FavStopsActivity activity = Robolectric.buildActivity(FavStopsActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.favBusList);
		Host.waitFor(() -> list.getChildCount() == 1);

		assertEquals("Work | Towards Piccadilly Circus | Routes:  12 88 453 ", row(list, 0));
		// A long press opens the same edit dialog on this screen.
		assertEquals(activity.getString(R.string.edit_title), shadowOf(longPress(list, 0)).getTitle().toString());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> dialog.findViewById(R.id.timetableProgressBar).getVisibility() == View.GONE);
		// The timetable title uses the whole stored name, while the row shows only "Work".
		assertEquals("R Hanover Square-Work", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
	}
}

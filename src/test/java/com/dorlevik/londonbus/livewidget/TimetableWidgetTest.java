/*
 * Drives the home-screen timetable widget through UpdateTimetableWidgetService, which the widget
 * starts to fill its views. Before each test, the service's static position and stop are reset and
 * StandInServer is started. A test stores favourite stops and places the widget, which starts the
 * service. It then runs each started service until the service stops itself. Taps are update
 * broadcasts whose data names the click type, and the resulting views are read back through the
 * AppWidgetManager shadow.
 */
package com.dorlevik.londonbus.livewidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.database.FavDataSource;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.enums.IsFavorite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TimetableWidgetTest {
	Application mApp;
	AppWidgetManager mManager;
	/**
	 * Set by place, so a test must call place before tap, widget or title.
	 */
	int mWidget;

	@Before
	public void placeWidget() throws Exception {
		StandInServer.start();
		// The service keeps its position and stop in static fields for the life of the process.
		ReflectionHelpers.setStaticField(UpdateTimetableWidgetService.class, "sFavPos", 0);
		ReflectionHelpers.setStaticField(UpdateTimetableWidgetService.class, "sStopCode", null);
		mApp = RuntimeEnvironment.getApplication();
		mManager = AppWidgetManager.getInstance(mApp);
	}

	/**
	 * Every stored stop is a favourite with the same direction text; routes are passed
	 * dash-joined, as in "-12-88-453-".
	 */
	void store(String code, String name, String routes, String filter) {
		FavDataSource dataSource = new FavDataSource(mApp);
		dataSource.open();
		dataSource.createStopData(code, name, "Somewhere", routes, filter, IsFavorite.YES);
		dataSource.close();
	}

	/** Runs the service the widget started, as the phone does, until it stops itself. */
	void runService() throws Exception {
		Intent intent = shadowOf(mApp).getNextStartedService();
		final UpdateTimetableWidgetService service = Robolectric.buildService(UpdateTimetableWidgetService.class, intent).create()
				.startCommand(0, 1).get();
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** Waits for the widget's views to show the given number of arrival rows and nothing else. */
	void waitForRows(final int rows) throws Exception {
		// All three conditions must hold, so a hint or loading row is never counted as an arrival
		// row.
		Host.waitFor(() -> items().getChildCount() == rows && items().findViewById(R.id.widgetProgressBar) == null
				&& items().getChildAt(0).findViewById(R.id.widgetRoute) != null);
	}

	View widget() {
		// Reads the views the manager shadow last applied for mWidget.
		return shadowOf(mManager).getViewFor(mWidget);
	}

	String title() {
		return ((TextView) widget().findViewById(R.id.widgetStopName)).getText().toString();
	}

	ViewGroup items() {
		return (ViewGroup) widget().findViewById(R.id.widgetItemContainer);
	}

	/**
	 * The broadcast that a tap on the widget sends, built as the service builds its click intents.
	 * (Robolectric keeps the one Intent object the service reuses for its three PendingIntents, so
	 * they all end up with the last data; a phone keeps a copy of each.)
	 */
	void tap(String clickType) throws Exception {
		Intent click = new Intent(mApp, TimetableWidget.class);
		click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mWidget });
		click.setData(Uri.withAppendedPath(Uri.parse(""), clickType));
		click.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		mApp.sendBroadcast(click);
		// The widget's receiver starts the service, and the test waits for that start before
		// running it.
		Host.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
		runService();
	}

	void place() throws Exception {
		// Creating the widget makes the widget start the service, so the first views need one
		// service run.
		mWidget = shadowOf(mManager).createWidget(TimetableWidget.class, R.layout.livewidget_timetable);
		runService();
	}

	@Test
	public void theFavouriteStopsArrivalsShowAfterATapOnTheItems() throws Exception {
		store("47526", "R Hanover Square", "-12-88-453-", StopData.NULL_FILTERED_STOP);
		place();
		assertEquals("R Hanover Square", title());
		// Before any tap, the widget shows the first favourite's name and the tap hint instead of
		// arrivals.
		assertEquals(mApp.getString(R.string.widget_tap_hint), ((TextView) items().findViewById(R.id.widgetHint)).getText().toString());

		tap(UpdateTimetableWidgetService.CLICK_TYPE_REFRESH);
		waitForRows(4);
		String route = ((TextView) items().getChildAt(0).findViewById(R.id.widgetRoute)).getText().toString();
		// Any of the stop's three routes may come first.
		assertEquals(true, route.matches("12|88|453"));
		// The phone builds the widget again from its latest views, as on a rotation.
		shadowOf(mManager).reconstructWidgetViewAsIfPhoneWasRotated(mWidget);
		assertEquals("R Hanover Square", title());
	}

	@Test
	public void forwardAndBackwardWrapAroundAndKeepThePosition() throws Exception {
		store("47526", "R Hanover Square-Home", "-12-88-453-", StopData.NULL_FILTERED_STOP);
		store("47527", "RB Conduit Street", "-12-88-453-", StopData.NULL_FILTERED_STOP);
		place();
		// The stored name "R Hanover Square-Home" is shown as just "Home", the part after the
		// dash.
		assertEquals("Home", title());

		// Backward from position 0 wraps to the last of the two stops.
		tap(UpdateTimetableWidgetService.CLICK_TYPE_BACKWARD);
		Host.waitFor(() -> title().equals("RB Conduit Street"));
		// The new position, 1, is kept in the default preferences under PREVIOUS_STOP.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("PREVIOUS_STOP", -1));
		tap(UpdateTimetableWidgetService.CLICK_TYPE_FORWARD);
		// Forward from position 1 wraps back to 0.
		Host.waitFor(() -> title().equals("Home"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("PREVIOUS_STOP", -1));
	}

	@Test
	public void twoTapsBeforeTheServiceHandlesTheFirstEachTakeTheirOwnStep() throws Exception {
		store("47526", "R Hanover Square", "-12-88-453-", StopData.NULL_FILTERED_STOP);
		store("47527", "RB Conduit Street", "-12-88-453-", StopData.NULL_FILTERED_STOP);
		store("47528", "RH Piccadilly Circus", "-12-88-453-", StopData.NULL_FILTERED_STOP);
		place();
		// This intent goes to the service directly, without the broadcast.
		Intent click = new Intent(mApp, UpdateTimetableWidgetService.class);
		click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mWidget });
		final ServiceController<UpdateTimetableWidgetService> service = Robolectric.buildService(UpdateTimetableWidgetService.class,
				new Intent(click).putExtra(UpdateTimetableWidgetService.CLICK_TYPE, UpdateTimetableWidgetService.CLICK_TYPE_FORWARD)).create();
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		// Commands are handled on mServiceLooper; pausing it queues both commands before either
		// one runs.
		shadowOf(worker).pause();
		service.startCommand(0, 1);
		service.withIntent(click.putExtra(UpdateTimetableWidgetService.CLICK_TYPE, UpdateTimetableWidgetService.CLICK_TYPE_BACKWARD)).startCommand(0, 2);
		shadowOf(worker).unPause();

		// Waiting for stop id 2 ensures the second command was handled. Forward then backward from
		// position 0 ends on the first stop, so each tap took its own step.
		Host.waitFor(() -> shadowOf(service.get()).getStopSelfId() == 2);
		assertEquals("R Hanover Square", title());
	}

	@Test
	public void theStopsSavedFilterKeepsOnlyItsRoutes() throws Exception {
		// The saved filter "88-" keeps only route 88.
		store("47526", "R Hanover Square", "-12-88-453-", "88-");
		place();
		tap(UpdateTimetableWidgetService.CLICK_TYPE_REFRESH);

		waitForRows(2);
		// Row 1 shows the only route the filter keeps.
		assertEquals("88", ((TextView) items().getChildAt(1).findViewById(R.id.widgetRoute)).getText().toString());
	}

	@Test
	public void aStopWithoutArrivalsAsksToRetry() throws Exception {
		// Code 10000 has no arrivals.
		store("10000", "Nowhere", "-12-", StopData.NULL_FILTERED_STOP);
		place();
		tap(UpdateTimetableWidgetService.CLICK_TYPE_REFRESH);

		// After the refresh, the items hold a single hint with the widget_retrieve_fail text.
		Host.waitFor(() -> items().getChildCount() == 1 && items().findViewById(R.id.widgetHint) != null
				&& ((TextView) items().findViewById(R.id.widgetHint)).getText().toString().equals(mApp.getString(R.string.widget_retrieve_fail)));
	}
}

/*
 * Covers the journey planner from the map screen through to its results. Pin mode is switched on,
 * a map tap sets the target, means of transport are ticked, and Plan starts JourneyPlanActivity.
 * That activity's intent carries the device and target coordinates and the chosen options. The
 * planner screen is then built from the intent and its expandable list is checked. Each group in
 * the list is a journey option, and its children are the legs, fetched on the first tap. Other
 * tests cover a missing device location, Cancel, a timeout and an empty result.
 */
package com.dorlevik.londonbus.busmap;

import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LAT;
import static com.dorlevik.londonbus.Host.OXFORD_CIRCUS_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.parser.TravelDetailsPaser;
import com.dorlevik.londonbus.busmap.parser.TravelDetailsPaser.JourneyDetailsData;
import com.dorlevik.londonbus.busmap.parser.TravelPlannerPaser.JourneyData;
import com.dorlevik.londonbus.busmap.widget.CustomMapview;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {

	/** Pin mode on, a tap on the map, the given means ticked, then Plan: the planner's intent. */
	static Intent plan(int... means) throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		activity.findViewById(R.id.mapPin).performClick();
		assertTrue(activity.findViewById(R.id.mapPin).isActivated());
		CustomMapview mapView = (CustomMapview) activity.findViewById(R.id.mapview);
		// GeoPoint takes microdegrees, so this is 51.5145, -0.144, a short way from the device at
		// 51.5152, -0.1418.
		Host.tapMap(mapView, new GeoPoint(51514500, -144000));
		// The pin joins the stops on the map.
		assertEquals(4, Host.stopOverlay(mapView).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.journeyPlanBody).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.journeyOptionContainer).getVisibility());
		// Each id is clicked in turn, so passing the same id twice ticks it and then unticks it.
		for (int id : means) {
			activity.findViewById(id).performClick();
		}
		activity.findViewById(R.id.journeyPlan).performClick();
		// Null if Plan did not start an activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	static JourneyPlanActivity planner(Intent intent) throws Exception {
		final JourneyPlanActivity planner = Robolectric.buildActivity(JourneyPlanActivity.class, intent).setup().get();
		// The dim layer hides once the options have loaded.
		Host.waitFor(() -> planner.findViewById(R.id.dimJourneyPlanner).getVisibility() == View.GONE);
		return planner;
	}

	/** Taps an option's row under the heading row. */
	static void tapOption(JourneyPlanActivity planner, int option) {
		ExpandableListView list = (ExpandableListView) planner.findViewById(R.id.journeyPlanList);
		// Position option + 1 skips the heading row at position 0, and the id passed is the
		// option's group index.
		list.performItemClick(list.getChildAt(option + 1), option + 1, option);
	}

	@Test
	public void aTapInPlannerModePlansTheJourneyAndAnOptionShowsItsLegs() throws Exception {
		Intent intent = plan(R.id.journeyOptionBus);
		// The current latitude is the device's, written to four decimals; the target only needs to
		// match the tapped point to three.
		assertEquals("51.5152", intent.getStringExtra(JourneyPlanActivity.KEY_CURRENT_LAT));
		assertTrue(intent.getStringExtra(JourneyPlanActivity.KEY_TARGET_LAT).startsWith("51.514"));
		final JourneyPlanActivity planner = planner(intent);
		final ExpandableListView list = (ExpandableListView) planner.findViewById(R.id.journeyPlanList);
		final ExpandableListAdapter options = list.getExpandableListAdapter();

		assertEquals(1, options.getGroupCount());
		// The modes of an option are joined, each followed by a hyphen.
		assertEquals("Walk-Bus-Walk-", ((JourneyData) options.getGroup(0)).interchanges);
		tapOption(planner, 0);
		// Three legs (walk, bus, walk) with the bus as child 1.
		Host.waitFor(() -> options.getChildrenCount(0) == 3 && list.isGroupExpanded(0));
		assertEquals("Bus", ((JourneyDetailsData) options.getChild(0, 1)).transportType);
		assertTrue(((JourneyDetailsData) options.getChild(0, 1)).routeDetail.startsWith("Bus from <b>Oxford Circus Station</b>"));
	}

	@Test
	public void planWithoutADeviceLocationOffersTheLocationSettings() throws Exception {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off, so no fix is available when Plan is pressed.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		BusMapActivity activity = Robolectric.buildActivity(BusMapActivity.class).setup().get();
		Host.frame(activity);
		activity.findViewById(R.id.mapPin).performClick();
		Host.tapMap((CustomMapview) activity.findViewById(R.id.mapview), new GeoPoint(51514500, -144000));
		activity.findViewById(R.id.journeyPlan).performClick();

		assertNull(shadowOf(activity).getNextStartedActivity());
		// No planner is started, and the alert title matches the dialog that
		// CurrentLocationGetter.showSettingsAlert builds.
		assertEquals("Location Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aRowShowsOnlyItsOwnOptionsAlert() throws Exception {
		JourneyPlanActivity planner = planner(plan(R.id.journeyOptionTube, R.id.journeyOptionBus));
		ExpandableListView list = (ExpandableListView) planner.findViewById(R.id.journeyPlanList);
		// With no convertView passed, the adapter inflates a new row for group 0, the tube option.
		View tubeRow = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals(View.VISIBLE, tubeRow.findViewById(R.id.journeyAlert).getVisibility());

		// The bus option, bound to the tube option's row as a list recycles it.
		View busRow = list.getExpandableListAdapter().getGroupView(1, false, tubeRow, list);
		// An alert visibility left over from the recycled row would fail this check.
		assertEquals(View.GONE, busRow.findViewById(R.id.journeyAlert).getVisibility());
	}

	@Test
	public void cancelHidesThePlanPanel() throws Exception {
		BusMapActivity activity = Host.startMap(OXFORD_CIRCUS_LAT, OXFORD_CIRCUS_LON);
		activity.findViewById(R.id.mapPin).performClick();
		Host.tapMap((CustomMapview) activity.findViewById(R.id.mapview), new GeoPoint(51514500, -144000));
		activity.findViewById(R.id.journeyCancel).performClick();

		assertEquals(View.GONE, activity.findViewById(R.id.journeyPlanBody).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.journeyOptionContainer).getVisibility());
	}

	@Test
	public void theCheckboxesAddAndRemoveTheirMeans() throws Exception {
		Intent intent = plan(R.id.journeyOptionBus, R.id.journeyOptionTube, R.id.journeyOptionBus);
		// Bus is ticked, then tube, then bus again, which leaves a single means parameter.
		assertEquals("&inclMOT_2=on", intent.getStringExtra(JourneyPlanActivity.KEY_JOURNEY_OPTIONS));

		ExpandableListAdapter options = ((ExpandableListView) planner(intent).findViewById(R.id.journeyPlanList)).getExpandableListAdapter();
		assertEquals(1, options.getGroupCount());
		assertEquals("Walk-Tube-Walk-", ((JourneyData) options.getGroup(0)).interchanges);
		// The tube option carries an alert text.
		assertTrue(((JourneyData) options.getGroup(0)).routealert.length() > 0);
	}

	@Test
	public void anOptionsLegsAreFetchedOnceThenOnlyExpanded() throws Exception {
		final JourneyPlanActivity planner = planner(plan(R.id.journeyOptionRail, R.id.journeyOptionDLR));
		final ExpandableListView list = (ExpandableListView) planner.findViewById(R.id.journeyPlanList);
		// The first tap fetches the legs for option 1 and expands it once they arrive.
		tapOption(planner, 1);
		Host.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 3 && list.isGroupExpanded(1));
		tapOption(planner, 1);
		// A second tap on the expanded option collapses it.
		assertTrue(!list.isGroupExpanded(1));

		tapOption(planner, 1);
		// Checked straight after the tap: the dim layer shown while legs are fetched stays hidden,
		// and the group expands at once from the legs already held.
		assertEquals(View.GONE, planner.findViewById(R.id.dimJourneyPlanner).getVisibility());
		assertTrue(list.isGroupExpanded(1));
	}

	@Test
	public void noLegsShowTheTimeoutAndCloseThePlanner() throws Exception {
		final JourneyPlanActivity planner = planner(plan(R.id.journeyOptionBus));
		JourneyData option = (JourneyData) ((ExpandableListView) planner.findViewById(R.id.journeyPlanList)).getExpandableListAdapter().getGroup(0);
		// Without the planner's session cookie the details page has no legs.
		new TravelDetailsPaser(0, option.detailsLink, planner, null).execute();
		// The planner closes itself after the empty answer.
		Host.waitFor(() -> planner.isFinishing());

		assertEquals(planner.getString(R.string.journey_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noOptionsShowTheEmptyText() throws Exception {
		Intent intent = plan(R.id.journeyOptionBus);
		// Without the target latitude the planner gets no options.
		intent.removeExtra(JourneyPlanActivity.KEY_TARGET_LAT);
		JourneyPlanActivity planner = planner(intent);

		assertEquals(View.VISIBLE, planner.findViewById(R.id.emptyString).getVisibility());
	}
}

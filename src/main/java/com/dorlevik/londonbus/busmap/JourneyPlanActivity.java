/*
 * Plans a journey between two points and lists the options in an expandable list, loading each
 * option's details only when it is tapped. onCreate builds a header row of column titles, starts a
 * TravelPlannerPaser with the route settings and coordinates taken from the launching intent, and
 * dims the screen; the activity is handed in as the listener. updateJourneyPlanList stores the
 * options and cookie and installs the adapter. Tapping an option that has no stored details starts
 * a TravelDetailsPaser with that cookie. updateJourneyDetailsList stores the result under the
 * option index, or closes the screen if nothing came back.
 */
package com.dorlevik.londonbus.busmap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.adapter.JourneyPlannerAdapter;
import com.dorlevik.londonbus.busmap.listener.JourneyPlanUpdateListener;
import com.dorlevik.londonbus.busmap.parser.TravelDetailsPaser;
import com.dorlevik.londonbus.busmap.parser.TravelDetailsPaser.JourneyDetailsData;
import com.dorlevik.londonbus.busmap.parser.TravelPlannerPaser;
import com.dorlevik.londonbus.busmap.parser.TravelPlannerPaser.JourneyData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class JourneyPlanActivity extends Activity implements JourneyPlanUpdateListener {

	/**
	 * Intent extra names. All five are read with getStringExtra, so callers must put them as
	 * strings, including the coordinates.
	 */
	public static final String KEY_JOURNEY_OPTIONS = "KEY_JOURNEY_OPTIONS";
	public static final String KEY_CURRENT_LAT = "KEY_CURRENT_LAT";
	public static final String KEY_CURRENT_LON = "KEY_CURRENT_LON";
	public static final String KEY_TARGET_LAT = "KEY_TARGET_LAT";
	public static final String KEY_TARGET_LON = "KEY_TARGET_LON";

	private ExpandableListView mJourneyPlanList = null;
	private View mDimView = null;
	private TextView mEmptyString = null;

	/**
	 * Options from the planner, null until updateJourneyPlanList runs; group positions index into
	 * it.
	 */
	private List<JourneyData> mJourneyOptionList = null;
	private JourneyPlanActivity mActivity = null;
	/**
	 * Cookie returned with the planner result and passed to every details request.
	 */
	private Cookie mCookie = null;
	/**
	 * Details per option index, filled by updateJourneyDetailsList and given to the adapter, so an
	 * option whose details are stored is not fetched again.
	 */
	private Map<Integer, List<JourneyDetailsData>> mJourneyDetailsMap = new HashMap<Integer, List<JourneyDetailsData>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_journey_planner);
		mActivity = this;

		mDimView = findViewById(R.id.dimJourneyPlanner);
		mJourneyPlanList = (ExpandableListView) findViewById(R.id.journeyPlanList);
		mEmptyString = (TextView) findViewById(R.id.emptyString);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A row of the option cell layout is reused as a header whose cells hold column titles
		// instead of journey values.
		View convertView = inflater.inflate(R.layout.cell_journey_option, null);

		TextView option = (TextView) convertView.findViewById(R.id.journeyOption);
		TextView depart = (TextView) convertView.findViewById(R.id.journeyDepart);
		TextView arrive = (TextView) convertView.findViewById(R.id.journeyArrive);
		TextView duration = (TextView) convertView.findViewById(R.id.journeyDuration);
		LinearLayout interchangesContainer = (LinearLayout) convertView.findViewById(R.id.journeyInterchanges);

		option.setText(getString(R.string.journey_option_route));
		depart.setText(getString(R.string.journey_option_depart));
		arrive.setText(getString(R.string.journey_option_arrive));
		duration.setText(getString(R.string.journey_option_duration));

		// The interchanges cell is a container, so its title is added as a separate TextView, with
		// black text set explicitly.
		TextView interchanges = new TextView(getApplicationContext());
		interchanges.setText(getString(R.string.journey_option_interchanges));
		interchanges.setTextColor(getResources().getColor(android.R.color.black));
		interchangesContainer.addView(interchanges);
		mJourneyPlanList.addHeaderView(convertView);
		mJourneyPlanList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Only fetch when this option has no stored details; a tap on a stored option just
				// expands it. Returning false lets the list do its default expand or collapse.
				if (mJourneyDetailsMap == null || mJourneyDetailsMap.get(groupPosition) == null) {
					TravelDetailsPaser travelDetailsPaser = new TravelDetailsPaser(groupPosition, mJourneyOptionList.get(groupPosition).detailsLink, mActivity, mCookie);
					travelDetailsPaser.execute();
					mDimView.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		// All inputs come from the intent; a missing extra arrives as null.
		TravelPlannerPaser travelPlannerPaser = new TravelPlannerPaser(getIntent().getStringExtra(KEY_JOURNEY_OPTIONS),
				getIntent().getStringExtra(KEY_CURRENT_LAT), getIntent().getStringExtra(KEY_CURRENT_LON), getIntent().getStringExtra(KEY_TARGET_LAT),
				getIntent().getStringExtra(KEY_TARGET_LON), this, getApplicationContext());
		travelPlannerPaser.execute();
		// The dim view covers the list while a request is pending and is hidden again in both
		// update callbacks.
		mDimView.setVisibility(View.VISIBLE);

		// The action bar up button is only set up from Ice Cream Sandwich onward.
		if (BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionbar = getActionBar();
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void updateJourneyPlanList(List<JourneyData> journeyDataList, Cookie cookie) {
		mJourneyOptionList = journeyDataList;
		mCookie = cookie;
		JourneyPlannerAdapter journeyAdapter = new JourneyPlannerAdapter(getApplicationContext(), journeyDataList, mJourneyDetailsMap);
		mJourneyPlanList.setAdapter(journeyAdapter);
		mDimView.setVisibility(View.GONE);
		// With no options the empty message is shown, and nothing hides it again.
		if (journeyDataList.size() == 0) {
			mEmptyString.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateJourneyDetailsList(int option, List<JourneyDetailsData> journeyDetailsDataList) {
		mDimView.setVisibility(View.GONE);
		if (journeyDetailsDataList != null && journeyDetailsDataList.size() > 0) {
			// Collapse before storing and expand after, so the list redraws this group's children
			// from the map, which now holds the new details.
			mJourneyPlanList.collapseGroup(option);
			mJourneyDetailsMap.put(option, journeyDetailsDataList);
			mJourneyPlanList.expandGroup(option);
		} else {
			// A null or empty details result is treated as a timeout and closes the whole screen,
			// not just the group.
			Toast.makeText(this, getString(R.string.journey_timeout), Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar up arrow simply closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

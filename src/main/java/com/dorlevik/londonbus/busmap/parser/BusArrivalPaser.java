/*
 * Shows a bus stop's live arrivals in a dialog. onPreExecute builds and shows the dialog with the
 * stop name, towards line, routes, and favourite and filter buttons, which write to the local
 * FavDataSource store. doInBackground fetches the arrivals page for the stop code and scrapes the
 * route, direction and due-time cells into BusArrivalData rows. onPostExecute hides the progress
 * bar, then either fills the list, applying any saved route filter, or shows the empty view. The
 * store is opened in the constructor and closed in onPostExecute, and the button handlers share
 * mBusList, mFilterList and mTimeTableAdapter with the later steps.
 */
package com.dorlevik.londonbus.busmap.parser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.BusMapActivity;
import com.dorlevik.londonbus.busmap.adapter.FilterListAdapter;
import com.dorlevik.londonbus.busmap.adapter.TimeTableAdapter;
import com.dorlevik.londonbus.busmap.database.FavDataSource;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.enums.IsFavorite;
import com.dorlevik.londonbus.busmap.fragment.FavoriteFragment;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.FavListUpdater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BusArrivalPaser extends AsyncTask<Void, Void, Void>
{
	/**
	 * The stop code is appended directly to this URL to form the request.
	 */
	public static final String SEARCH_LINK = "http://m.countdown.tfl.gov.uk/arrivals/";
	/**
	 * CSS classes marking the route, direction and due-time cells of the arrivals page; rows are
	 * paired by index across these lists.
	 */
	public static final String CLASS_ROUTE = "resRoute", CLASS_DIRECTION = "resDir", CLASS_TIME = "resDue", CLASS_NAME = "stopInfo";
	/**
	 * Milliseconds, so the connect and read timeouts are 10 seconds each.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 10000, HTTP_SOCKET_TIMEOUT = 10000;

	private String mBusStopCode = null;
	private BusStopOverlayItem mBusStopOverlayItem = null;
	private Activity mActivity = null;
	/**
	 * Null until doInBackground parses a page; it stays null on IOException, and onPostExecute
	 * treats that the same as an empty list.
	 */
	private List<BusArrivalData> mBusArrivalList = null;
	/**
	 * mBusList holds the non-empty routes served by the stop and supplies the filter dialog's
	 * choices; mFilterList holds the routes last confirmed in that dialog.
	 */
	private List<String> mBusList = null, mFilterList = null;
	/**
	 * Created only in onPostExecute when arrivals exist, so the filter dialog can be confirmed
	 * while this is still null.
	 */
	private TimeTableAdapter mTimeTableAdapter = null;
	private Dialog mTimeTableDlg = null;
	/**
	 * Root of the inflated dialog layout; the later progress bar, list, empty-view and
	 * button-container lookups go through it.
	 */
	View mTimeTableDlgContainer = null;
	private TextView mFavButton = null, mFilterButton = null, mDialogTitle = null, mTimetableTowards = null, mTimetableRoutes = null;
	/**
	 * Display name built in onPreExecute and saved with every createStopData call.
	 */
	private String mFullStopName = null;
	private FavDataSource mBusStopDataSource = null;
	/**
	 * Set through setFavList; when non-null, each favourite toggle reloads it from the store.
	 */
	private ListView mFavList = null;

	/**
	 * Creates the untitled, transparent dialog and opens the store here, so onPreExecute can query
	 * it before anything is shown.
	 */
	public BusArrivalPaser(String busStopCode, BusStopOverlayItem busStopOverlayItem, Activity activity)
	{
		mBusStopCode = busStopCode;
		mBusStopOverlayItem = busStopOverlayItem;
		mActivity = activity;
		mTimeTableDlg = new Dialog(mActivity);
		mTimeTableDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTimeTableDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mTimeTableDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Undoes the dimming done in onPreExecute: a FavoriteFragment filling the content
				// area dims itself, otherwise the activity does; this applies only on Ice Cream
				// Sandwich and later with a BusMapActivity host.
				if (BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
						&& mActivity instanceof BusMapActivity)
				{
					Fragment f = mActivity.getFragmentManager().findFragmentById(android.R.id.content);
					if (f != null && f instanceof FavoriteFragment)
						((FavoriteFragment) f).showDimView(false);
					else
						((BusMapActivity) mActivity).showDimView(false);
				}
			}
		});
		mBusStopDataSource = new FavDataSource(mActivity);
		mBusStopDataSource.open();
	}

	/**
	 * Runs on the UI thread before the download: builds the dialog, wires both buttons to the
	 * store, fills the header, dims the host and shows the dialog with its progress bar.
	 */
	protected void onPreExecute()
	{
		super.onPreExecute();
		Log.d("Arrival", "Bus Arrival onPreExecute start ");
		String stopRoutes = "";
		String name = mActivity.getString(R.string.bus_name_format);
		// The overlay carries either a BusStopData parsed from the stop feed or a StopData from
		// the store, and every branch of this kind casts to one or the other, so it must be one of
		// these two.
		if(mBusStopOverlayItem.getBusStopData() instanceof BusStopData){
			BusStopData b = (BusStopData) mBusStopOverlayItem.getBusStopData();
			// A stop letter equal to the text "null" is treated as no letter, and an empty string
			// is passed to the format instead.
			mFullStopName = String.format(name,
					(b.stopLetter.equals("null")) ? "" : b.stopLetter,
					b.stopName);
			stopRoutes = b.stopRoutes;
		}else{
			StopData s = (StopData)mBusStopOverlayItem.getBusStopData();
			mFullStopName = s.getName();
			stopRoutes = s.getRoutes();
		}
		
		mBusList = new ArrayList<String>();
		// A leading or doubled separator in the route string leaves "" entries, which the loop
		// below removes.
		mBusList.addAll(Arrays.asList(stopRoutes.split(mActivity
				.getString(R.string.route_split))));

		// drop empty entries left over by the split
		while (true)
		{
			// Repeats indexOf and remove until no "" is left, removing every empty entry rather
			// than just the first.
			int index = mBusList.indexOf("");
			if (index == -1)
				break;
			else
				mBusList.remove(index);
		}

		LayoutInflater li = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTimeTableDlgContainer = li.inflate(R.layout.list_bus_timetable, null, false);
		
		mTimeTableDlg.setContentView(mTimeTableDlgContainer);

		mFavButton = (TextView) mTimeTableDlg.findViewById(R.id.favButton);
		mFilterButton = (TextView) mTimeTableDlg.findViewById(R.id.filterButton);

		// The saved record is read once here to set the initial button states; with no record both
		// buttons start inactive.
		StopData sd = mBusStopDataSource.getStopData(mBusStopCode);
		if (sd != null && !sd.getFilteredRoutes().equals(StopData.NULL_FILTERED_STOP))
		{
			setTextViewButton(mFilterButton, true);
		}
		// Builds a checklist of mBusList and preselects the saved filter from the store when a
		// record exists, otherwise the in-memory mFilterList.
		mFilterButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ListView busList = new ListView(mActivity);
				

				final FilterListAdapter filterAdapter = new FilterListAdapter(mActivity, R.layout.cell_timetable, mBusList);
				filterAdapter.setFilteredList(mFilterList);

				busList.setAdapter(filterAdapter);
				if (mBusStopDataSource.getStopData(mBusStopCode) != null)
				{
					String[] filterArr = mBusStopDataSource.getStopData(mBusStopCode).getFilteredRoutes()
							.split(mActivity.getString(R.string.route_split));
					ArrayList<String> filter = new ArrayList<String>(Arrays.asList(filterArr));
					filterAdapter.setFilteredList(filter);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(R.string.filter_title))
						.setNegativeButton(mActivity.getString(R.string.button_negative), null)
						.setPositiveButton(mActivity.getString(R.string.button_postive),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										// Joins the chosen routes with the separator after each;
										// for example, routes 25 and 73 give "25", separator,
										// "73", separator. An empty result means no filter.
										mFilterList = filterAdapter.getFilterList();
										String totalFilterRoute = "";

										if (mFilterList != null && mFilterList.size() > 0)
											for (String filterRoute : mFilterList)
												totalFilterRoute += filterRoute.concat(mActivity
														.getString(R.string.route_split));

										// Filters the visible rows only if arrivals have loaded;
										// otherwise the saved value below is applied by
										// onPostExecute.
										if (mTimeTableAdapter != null)
											mTimeTableAdapter.getFilter().filter(totalFilterRoute);

										StopData sd = mBusStopDataSource.getStopData(mBusStopCode);
										// Keeps the existing favourite flag; a missing record or a
										// null flag counts as NO.
										String isFav = (sd!=null)? ((sd.getIsFav() != null)? sd.getIsFav() : IsFavorite.NO.toString()) : IsFavorite.NO.toString();
										setTextViewButton(mFilterButton, totalFilterRoute.length() != 0);
										
										String towards = "";
										String routes = "";
										if(mBusStopOverlayItem.getBusStopData() instanceof BusStopData){
											BusStopData b = (BusStopData) mBusStopOverlayItem.getBusStopData();
											towards = b.stopToward;
											routes = b.stopRoutes;
										}
										else
										{
											StopData s = (StopData) mBusStopOverlayItem.getBusStopData();
											towards = s.getTowards();
											routes = s.getRoutes();
										}
										// Stores NULL_FILTERED_STOP when nothing is selected,
										// which is the value the button setup and onPostExecute
										// read as no filter.
										mBusStopDataSource.createStopData(mBusStopCode, mFullStopName,  towards, routes,
												(totalFilterRoute.length() == 0 ? StopData.NULL_FILTERED_STOP : totalFilterRoute),
												(isFav.equals(IsFavorite.YES.toString())? IsFavorite.YES : IsFavorite.NO));
									}
								}).setView(busList).show();

			}
		});

		// The favourite button starts active only when the saved flag is YES.
		if (sd != null && sd.getIsFav().equals(IsFavorite.YES.toString()))
			setTextViewButton(mFavButton, true);
		mFavButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An inactive button marks the stop as YES at once and keeps any saved filter; an
				// active button asks for confirmation before writing NO.
				if (!isButtonActivated(mFavButton))
				{
					StopData sd = mBusStopDataSource.getStopData(mBusStopCode);
					String filter = (sd!=null)? ((sd.getFilteredRoutes() != null)? sd.getFilteredRoutes() : StopData.NULL_FILTERED_STOP) : StopData.NULL_FILTERED_STOP;
					String towards = "";
					String routes = "";
					if(mBusStopOverlayItem.getBusStopData() instanceof BusStopData){
						BusStopData b = (BusStopData) mBusStopOverlayItem.getBusStopData();
						towards = b.stopToward;
						routes = b.stopRoutes;
					}
					else
					{
						StopData s = (StopData) mBusStopOverlayItem.getBusStopData();
						towards = s.getTowards();
						routes = s.getRoutes();
					}
					
					mBusStopDataSource.createStopData(mBusStopCode, mFullStopName, towards,routes, filter, IsFavorite.YES);
					setTextViewButton(mFavButton, true);
					
					// Reloads the favourites list from the store's current contents after the
					// write above.
					if (mFavList != null)
						new FavListUpdater(mFavList, mBusStopDataSource.getAllStops(), mActivity)
						.execute();
					
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getString(R.string.edit_remove_favourite))
							.setNegativeButton(mActivity.getString(R.string.button_negative), null)
							.setPositiveButton(mActivity.getString(R.string.button_postive),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											StopData sd = mBusStopDataSource.getStopData(mBusStopCode);
											String filter = (sd!=null)? ((sd.getFilteredRoutes() != null)? sd.getFilteredRoutes() : StopData.NULL_FILTERED_STOP) : StopData.NULL_FILTERED_STOP;
											String towards = "";
											String routes = "";
											if(mBusStopOverlayItem.getBusStopData() instanceof BusStopData){
												BusStopData b = (BusStopData) mBusStopOverlayItem.getBusStopData();
												towards = b.stopToward;
												routes = b.stopRoutes;
											}
											else
											{
												StopData s = (StopData) mBusStopOverlayItem.getBusStopData();
												towards = s.getTowards();
												routes = s.getRoutes();
											}
											
											mBusStopDataSource.createStopData(mBusStopCode, mFullStopName,towards,routes,
													filter, IsFavorite.NO);
											setTextViewButton(mFavButton, false);

											if (mFavList != null)
												new FavListUpdater(mFavList, mBusStopDataSource.getAllStops(), mActivity)
												.execute();
										}
									}).show();
				}
			}
		});

		// Towards and routes are read again here for the dialog header.
		String towards = "";
		String routes = "";
		if(mBusStopOverlayItem.getBusStopData() instanceof BusStopData){
			BusStopData b = (BusStopData) mBusStopOverlayItem.getBusStopData();
			towards = b.stopToward;
			routes = b.stopRoutes;
		}
		else
		{
			StopData s = (StopData) mBusStopOverlayItem.getBusStopData();
			towards = s.getTowards();
			routes = s.getRoutes();
		}
		
		mDialogTitle = (TextView) mTimeTableDlgContainer.findViewById(R.id.dialogTitle);
		mDialogTitle.setText(mFullStopName);
		
		mTimetableTowards = (TextView) mTimeTableDlgContainer.findViewById(R.id.timetableTowards);
		mTimetableTowards.setText(String.format(mActivity.getString(R.string.time_table_towards), towards));
		
		String[] routeArr = routes.split(mActivity.getString(R.string.route_split));
		if(routeArr.length>0)
		{
			String routeAll = "";
			for (String route : routeArr) 
			{
				// Routes are shown separated by spaces, with a trailing space; for example, "25"
				// and "73" give "25 73 ".
				routeAll = routeAll + route + " ";			
			}
			mTimetableRoutes = (TextView) mTimeTableDlgContainer.findViewById(R.id.timetableRoutes);
			mTimetableRoutes.setText(String.format(mActivity.getString(R.string.time_table_routes), routeAll));
		}
		
		// Dims the host view behind the dialog; this is reversed by the cancel listener set in the
		// constructor.
		if (BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& mActivity instanceof BusMapActivity)
		{
			Fragment f = mActivity.getFragmentManager().findFragmentById(android.R.id.content);
			if (f != null && f instanceof FavoriteFragment)
				((FavoriteFragment) f).showDimView(true);
			else
				((BusMapActivity) mActivity).showDimView(true);
		}
		LayoutParams lpt = mTimeTableDlg.getWindow().getAttributes();
		// The dialog's own dimming is turned off because the host's dim view does the dimming
		// instead.
		lpt.dimAmount = 0F;
		mTimeTableDlg.getWindow().setAttributes(lpt);
		mTimeTableDlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		// Shown with only the progress bar visible; onPostExecute reveals the list or the empty
		// view.
		mTimeTableDlg.show();

		Log.d("Arrival", "Bus Arrival onPreExecute end ");
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			Log.d("Arrival", "Bus Arrival: Start to download");
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpContext localContext = new BasicHttpContext();
			HttpGet httpGet = new HttpGet(SEARCH_LINK + mBusStopCode);
			HttpResponse response = httpClient.execute(httpGet, localContext);
			// Reads the whole response body as a string before parsing it.
			String webString = EntityUtils.toString(response.getEntity());
			Log.d("Arrival", "Bus Arrival: " + webString);

			Document doc = Jsoup.parse(webString);
			if (doc != null)
			{
				mBusArrivalList = new ArrayList<BusArrivalData>();
				Elements route = doc.getElementsByClass(CLASS_ROUTE);
				Elements direction = doc.getElementsByClass(CLASS_DIRECTION);
				Elements time = doc.getElementsByClass(CLASS_TIME);
				// The row count follows the number of route cells, and the i-th direction and due
				// time are paired with the i-th route.
				for (int i = 0, routeListSize = route.size(); i < routeListSize; i++)
					mBusArrivalList.add(new BusArrivalData(route.get(i).text(), direction.get(i).text(),
							time.get(i).text()));
			}
		}
		catch (IOException e)
		{
			// An IOException can only come from the request or the body read, both before the list
			// is created, so mBusArrivalList stays null.
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		ProgressBar pb = (ProgressBar) mTimeTableDlgContainer.findViewById(R.id.timetableProgressBar);
		pb.setVisibility(View.GONE);

		if (mBusArrivalList != null && mBusArrivalList.size() != 0)
		{
			ListView timeTableList = (ListView) mTimeTableDlgContainer.findViewById(R.id.timetableList);
			mTimeTableAdapter = new TimeTableAdapter(mActivity, R.layout.cell_timetable, mBusArrivalList);
			timeTableList.setAdapter(mTimeTableAdapter);
			timeTableList.setVisibility(View.VISIBLE);

			// Reapplies a saved route filter in the same separator-joined form the filter dialog
			// writes.
			if (mBusStopDataSource.getStopData(mBusStopCode) != null
					&& !mBusStopDataSource.getStopData(mBusStopCode).getFilteredRoutes()
							.equals(StopData.NULL_FILTERED_STOP))
			{
				mTimeTableAdapter.getFilter().filter(
						mBusStopDataSource.getStopData(mBusStopCode).getFilteredRoutes());
			}

			// The favourite and filter buttons are shown only when there are arrivals.
			mTimeTableDlgContainer.findViewById(R.id.buttonContainer).setVisibility(View.VISIBLE);
		}
		else
		{
			mTimeTableDlgContainer.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}

		// Closes the store opened in the constructor.
		mBusStopDataSource.close();

	}

	/**
	 * Optional; the list is read only when the favourite button is clicked.
	 */
	public void setFavList(ListView favoriteList)
	{
		mFavList = favoriteList;
	}

	/**
	 * On Ice Cream Sandwich and later this uses the view's activated state; older versions append
	 * the "on" marker text and turn the text red, and deactivating removes the marker and sets it
	 * to black. isButtonActivated reads the state back the same way, so the two must stay in step.
	 */
	private void setTextViewButton(TextView tv, boolean isActive)
	{
		if (BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			tv.setActivated(isActive);
		else
		{
			if (isActive)
			{
				tv.setText(tv.getText().toString() + mActivity.getString(R.string.time_table_button_on));
				tv.setTextColor(mActivity.getResources().getColor(R.color.red));
			}
			else
			{
				tv.setText(tv.getText().toString().replace(
						mActivity.getString(R.string.time_table_button_on), ""));
				tv.setTextColor(mActivity.getResources().getColor(android.R.color.black));
			}
		}
	}

	private boolean isButtonActivated(TextView tv)
	{
		return BusMapActivity.sCurrentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? tv
				.isActivated() : (tv.getText().toString()
				.contains(mActivity.getString(R.string.time_table_button_on)));
	}

	/**
	 * One arrival row holding the route, direction and due time exactly as the page's text shows
	 * them.
	 */
	public static class BusArrivalData
	{
		public String busRoute;
		public String busDirection;
		public String busTime;

		public BusArrivalData(String r, String d, String t)
		{
			busRoute = r;
			busDirection = d;
			busTime = t;
		}
	}
}

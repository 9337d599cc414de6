/*
 * Refreshes the timetable home-screen widget. It picks one favourite stop and shows its name; on
 * refresh it also downloads that stop's arrivals page, scrapes the route, direction and time,
 * filters by the stop's saved routes and shows up to four rows. onStart runs first and sets up the
 * refresh, forward and backward click broadcasts, plus a progress bar on refresh; onHandleIntent
 * then does the database and network work on the worker thread. The position and stop code are
 * static fields shared across service instances in the process, and the position is also saved to
 * shared preferences. A single RemoteViews object is built up by both phases and pushed to the
 * widgets after each.
 */
package com.dorlevik.londonbus.livewidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.database.FavDataSource;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser;
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser.BusArrivalData;

import java.io.IOException;
import java.util.ArrayList;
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

public class UpdateTimetableWidgetService extends IntentService {
    /**
     * Maximum number of arrival rows shown; further rows from the page are dropped.
     */
    private static final int TIMETABLE_LIST_NUMBER = 4;
    public static final String CLICK_TYPE = "CLICK_TYPE";

    /**
     * Click types are sent as intent data paths and come back as the CLICK_TYPE extra through
     * TimetableWidget.
     */
    public static final String CLICK_TYPE_REFRESH = "CLICK_TYPE_REFRESH";
    public static final String CLICK_TYPE_FORWARD = "CLICK_TYPE_FORWARD";
    public static final String CLICK_TYPE_BACKWARD = "CLICK_TYPE_BACKWARD";

    private SharedPreferences mPreferences;
    private static final String PREVIOUS_FAV_POS = "PREVIOUS_STOP";

    private List<BusArrivalData> mBusArrivalList = null;
    private List<StopData> mFavStopList = null;
    /**
     * Index into the favourites list. It is static, so it lasts between service starts while the
     * process lives, and forward or backward can push it out of range until setTimetableTitle
     * wraps it.
     */
    private static int sFavPos = 0;
    private String mClickType = null;
    private AppWidgetManager mAppWidgetManager = null;
    private int[] mAllWidgetIds = null;
    /**
     * Code of the stop being shown; null means no stop has been chosen yet in this process, which
     * makes onCreate and a refresh in onStart restore the saved position.
     */
    private static String sStopCode = null;
    /**
     * Layout for the whole widget, built once per service instance and changed by both onStart and
     * onHandleIntent; each update pushes its full current state.
     */
    private RemoteViews mRemoteViews = null;

    public UpdateTimetableWidgetService(String name) {
        super(name);
    }

    /**
     * The system needs a no-argument constructor to create the service; this one passes a null
     * worker thread name.
     */
    public UpdateTimetableWidgetService() {
        this(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mRemoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.livewidget_timetable);

        mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // No stop has been chosen in this process yet, so the stored position is restored.
        if (sStopCode == null) {
            sFavPos = getPreviousFavPos();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The click type sets up the progress bar below; onHandleIntent reads its own intent's
        // click type, since a later click may arrive before the worker thread handles this one.
        // The widget ids are read later by onHandleIntent, which super.onStart starts at the end.
        mClickType = intent.getStringExtra(UpdateTimetableWidgetService.CLICK_TYPE);
        mAllWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // Each click is broadcast to the widget provider as an update action that carries the
        // widget ids, so a tap comes back through onUpdate with its click type.
        Intent clickIntent = new Intent(getApplicationContext(), TimetableWidget.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mAllWidgetIds);

        // Create refresh intent
        Uri data = Uri.withAppendedPath(Uri.parse(""), UpdateTimetableWidgetService.CLICK_TYPE_REFRESH);
        clickIntent.setData(data);
        clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // All three PendingIntents use request code 0, but they differ in data, so Android keeps
        // them distinct; FLAG_UPDATE_CURRENT refreshes their extras with the current widget ids.
        PendingIntent refreshIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.widgetItemContainer, refreshIntent);

        // Create forward intent
        data = Uri.withAppendedPath(Uri.parse(""), UpdateTimetableWidgetService.CLICK_TYPE_FORWARD);
        clickIntent.setData(data);

        PendingIntent forwardIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.widgetForward, forwardIntent);

        // Create backward intent
        data = Uri.withAppendedPath(Uri.parse(""), UpdateTimetableWidgetService.CLICK_TYPE_BACKWARD);
        clickIntent.setData(data);

        PendingIntent backwardIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.widgetBackward, backwardIntent);

        // Only a refresh shows the progress bar straight away, before the worker thread fetches
        // arrivals; the platform level chooses between two progress bar layouts.
        if ((mClickType != null) && (mClickType.equals(UpdateTimetableWidgetService.CLICK_TYPE_REFRESH))) {
            mRemoteViews.removeAllViews(R.id.widgetItemContainer);

            RemoteViews itemView;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                itemView = new RemoteViews(getPackageName(), R.layout.livewidget_progressbar);
            } else {
                itemView = new RemoteViews(getPackageName(), R.layout.livewidget_progressbar_support);
            }

            mRemoteViews.addView(R.id.widgetItemContainer, itemView);

            // Only for refresh event else previous set stop metadata will be retained
            if (sStopCode == null) {
                sFavPos = getPreviousFavPos();

                FavDataSource busStopDataSource = new FavDataSource(getApplicationContext());
                busStopDataSource.open();

                // An empty or null result leaves mFavStopList unchanged, so a list loaded earlier
                // by this instance stays in use.
                if ((busStopDataSource.getAllFavStops() != null) && busStopDataSource.getAllFavStops().size() > 0) {
                    mFavStopList = busStopDataSource.getAllFavStops();
                }

                busStopDataSource.close();

                // Populate stop metadata
                if (mFavStopList != null) {
                    // Stored position may be stale after favourites were removed
                    if (sFavPos < 0 || sFavPos >= mFavStopList.size()) {
                        // For example, a saved position of 5 with three favourites resets to 0,
                        // whereas setTimetableTitle would wrap a negative position to the end
                        // instead.
                        sFavPos = 0;
                    }

                    sStopCode = mFavStopList.get(sFavPos).getCode();
                }
            }
        }

        // Pushes the click wiring, and on refresh the progress bar, before the slow work begins.
        mAppWidgetManager.updateAppWidget(mAllWidgetIds, mRemoteViews);

        // Called last, so the main-thread view changes are made before the intent is queued for
        // onHandleIntent on the worker thread.
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String clickType = intent.getStringExtra(UpdateTimetableWidgetService.CLICK_TYPE);

        // An update with no click type only shows the current stop's name and the hint, without
        // fetching arrivals.
        if (clickType == null) {
            setTimetableTitle();
        } else if (clickType.equals(UpdateTimetableWidgetService.CLICK_TYPE_REFRESH)) {
            // The title is set again, since the whole widget is replaced by these views.
            setTimetableTitle();
            getTimetable();
        } else if (clickType.equals(UpdateTimetableWidgetService.CLICK_TYPE_FORWARD)) {
            // The position can step past either end here; setTimetableTitle wraps it and saves it.
            sFavPos++;

            setTimetableTitle();
        } else if (clickType.equals(UpdateTimetableWidgetService.CLICK_TYPE_BACKWARD)) {
            sFavPos--;

            setTimetableTitle();
        }

        // Every branch ends by pushing the full views to the widget ids most recently read in
        // onStart.
        mAppWidgetManager.updateAppWidget(mAllWidgetIds, mRemoteViews);
    }

    /**
     * Loads the favourites, wraps and saves the position, shows the stop name and resets the
     * content area to the tap hint; if no favourites have ever been loaded, the views are left
     * unchanged.
     */
    private void setTimetableTitle() {
        // Retrieve data from database
        FavDataSource busStopDataSource = new FavDataSource(getApplicationContext());
        busStopDataSource.open();

        if ((busStopDataSource.getAllFavStops() != null) && busStopDataSource.getAllFavStops().size() > 0) {
            mFavStopList = busStopDataSource.getAllFavStops();
        }

        busStopDataSource.close();

        if (mFavStopList != null) {
            // Wrap around the favourites list
            if (sFavPos < 0) {
                // With four favourites, for example, going backward from 0 gives -1, which wraps
                // to 3, and going forward from 3 gives 4, which wraps to 0.
                sFavPos = mFavStopList.size() - 1;
            } else if (sFavPos >= mFavStopList.size()) {
                sFavPos = 0;
            }

            // Saved on every title change so that onCreate can restore the position in a new
            // process.
            setPreviousFavPos(sFavPos);
            StopData stopData = mFavStopList.get(sFavPos);

            String stopName;

            // String.split treats the route split string as a regular expression, and only the
            // second part is shown; for a name with parts A and B around the separator, B is
            // displayed and any later parts are dropped.
            if (stopData.getName().contains(getString(R.string.route_split))) {
                stopName = stopData.getName().split(getString(R.string.route_split))[1];
            } else {
                stopName = stopData.getName();
            }

            mRemoteViews.setTextViewText(R.id.widgetStopName, stopName);

            // Reset the selected stop and show the tap hint
            sStopCode = mFavStopList.get(sFavPos).getCode();

            mRemoteViews.removeAllViews(R.id.widgetItemContainer);

            RemoteViews itemView = new RemoteViews(getPackageName(), R.layout.livewidget_hint);
            itemView.setTextViewText(R.id.widgetHint, getString(R.string.widget_tap_hint));
            mRemoteViews.addView(R.id.widgetItemContainer, itemView);
        }
    }

    /**
     * Downloads the arrivals page for sStopCode with connection and socket timeouts, scrapes rows
     * by CSS class and applies the stop's saved route filter. It then fills the content area with
     * up to TIMETABLE_LIST_NUMBER rows, or with the retrieve-fail hint when no rows remain or an
     * IOException occurs.
     */
    private void getTimetable() {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, BusArrivalPaser.HTTP_CONNECTION_TIMEOUT);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, BusArrivalPaser.HTTP_SOCKET_TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpContext localContext = new BasicHttpContext();

            // On refresh, setTimetableTitle runs just before this and sets sStopCode whenever
            // favourites exist.
            HttpGet httpGet = new HttpGet(BusArrivalPaser.SEARCH_LINK + sStopCode);

            HttpResponse response = httpClient.execute(httpGet, localContext);

            String htmlString = EntityUtils.toString(response.getEntity());
            Log.d("Arrival", "Bus Arrival: " + htmlString);

            Document document = Jsoup.parse(htmlString);

            if (document != null) {
                mBusArrivalList = new ArrayList<BusArrivalData>();

                Elements routeClass = document.getElementsByClass(BusArrivalPaser.CLASS_ROUTE);
                Elements directionClass = document.getElementsByClass(BusArrivalPaser.CLASS_DIRECTION);
                Elements timeClass = document.getElementsByClass(BusArrivalPaser.CLASS_TIME);

                // Index 0 of each class list is skipped as the column heading, so a page with one
                // heading and three rows yields three arrivals.
                int positionOfColumnName = 1;

                for (int i = positionOfColumnName, j = routeClass.size(); i < j; i++) {
                    // Rows are paired by index across the three class lists, and the route list
                    // sets how many rows are read.
                    mBusArrivalList.add(new BusArrivalData(routeClass.get(i).text(), directionClass.get(i).text(),
                            timeClass.get(i).text()));
                }

                // Failed to retrieve data, prompt user to retry
                if (mBusArrivalList.size() == 0) {
                    // When nothing was scraped, the fail hint replaces the progress bar and the
                    // method returns before any database access.
                    mRemoteViews.removeAllViews(R.id.widgetItemContainer);

                    RemoteViews itemView = new RemoteViews(getPackageName(), R.layout.livewidget_hint);
                    itemView.setTextViewText(R.id.widgetHint, getString(R.string.widget_retrieve_fail));
                    mRemoteViews.addView(R.id.widgetItemContainer, itemView);

                    return;
                }

                // Retrieve filtered routes from database
                FavDataSource busStopDataSource = new FavDataSource(getApplicationContext());
                busStopDataSource.open();

                // The saved filters are one string joined by the route split separator; the
                // NULL_FILTERED_STOP sentinel as its first entry means no filter is set.
                if (busStopDataSource.getStopData(sStopCode) != null) {
                    String[] filters =
                            busStopDataSource.getStopData(sStopCode).getFilteredRoutes().split(getString(R.string.route_split));

                    if (!filters[0].equals(StopData.NULL_FILTERED_STOP)) {
                        mBusArrivalList = filterTimetable(filters);
                    }
                }

                busStopDataSource.close();

                // Cleared after filtering, so both outcomes below start from an empty container.
                mRemoteViews.removeAllViews(R.id.widgetItemContainer);

                // Failed to retrieve data, prompt user to retry
                if (mBusArrivalList.size() == 0) {
                    RemoteViews itemView = new RemoteViews(getPackageName(), R.layout.livewidget_hint);
                    itemView.setTextViewText(R.id.widgetHint, getString(R.string.widget_retrieve_fail));
                    mRemoteViews.addView(R.id.widgetItemContainer, itemView);

                    return;
                }

                // Rows past TIMETABLE_LIST_NUMBER are skipped; for example, seven arrivals show
                // only the first four.
                for (int i = 0, j = mBusArrivalList.size(); i < j; i++) {
                    if (i < TIMETABLE_LIST_NUMBER) {
                        RemoteViews itemView = new RemoteViews(getPackageName(), R.layout.cell_widget);
                        itemView.setTextViewText(R.id.widgetRoute, mBusArrivalList.get(i).busRoute);
                        itemView.setTextViewText(R.id.widgetToward, mBusArrivalList.get(i).busDirection);
                        itemView.setTextViewText(R.id.widgetTime, mBusArrivalList.get(i).busTime);
                        mRemoteViews.addView(R.id.widgetItemContainer, itemView);
                    }
                }
            }
        } catch (IOException e) {
            // Network failures, timeouts included, show the fail hint; onHandleIntent pushes the
            // views afterwards.
            mRemoteViews.removeAllViews(R.id.widgetItemContainer);

            RemoteViews itemView = new RemoteViews(getPackageName(), R.layout.livewidget_hint);
            itemView.setTextViewText(R.id.widgetHint, getString(R.string.widget_retrieve_fail));
            mRemoteViews.addView(R.id.widgetItemContainer, itemView);
        }
    }

    /**
     * Returns the arrivals whose route exactly matches a filter entry, in page order; for example,
     * filters for routes 25 and 73 keep only the rows for those two routes.
     */
    private ArrayList<BusArrivalData> filterTimetable(String[] filters) {
        ArrayList<BusArrivalData> filteredList = new ArrayList<BusArrivalData>();

        for (BusArrivalData busData : mBusArrivalList) {
            for (String filter : filters) {
                if (busData.busRoute.equals(filter)) {
                    filteredList.add(busData);
                }
            }
        }

        return filteredList;
    }

    private int getPreviousFavPos() {
        // Returns position 0 when nothing has been saved yet.
        return mPreferences.getInt(PREVIOUS_FAV_POS, 0);
    }

    /**
     * Stores the favourites position under the PREVIOUS_FAV_POS key. commit() writes
     * synchronously on the worker thread.
     */
    private void setPreviousFavPos(int favPos) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREVIOUS_FAV_POS, favPos);
        editor.commit();
    }
}

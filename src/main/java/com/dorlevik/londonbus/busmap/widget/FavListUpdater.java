/*
 * Runs as an AsyncTask with no background work, then on the UI thread builds a FavoriteListAdapter
 * over the given stops, filters it by the IsFavorite.YES text and sets it on the list view. The
 * list, the stops and the context are supplied at construction, and nothing happens until
 * execute() is called.
 */
package com.dorlevik.londonbus.busmap.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.adapter.FavoriteListAdapter;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.enums.IsFavorite;

import java.util.List;

public class FavListUpdater extends AsyncTask<Void, Void, Void> {
    private ListView mFavList = null;
    private List<StopData> mStopList = null;
    private Context mContext = null;

    public FavListUpdater(ListView favList, List<StopData> stopList, Context context) {
        super();

        mStopList = stopList;
        mFavList = favList;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        FavoriteListAdapter favoriteListAdapter = new FavoriteListAdapter(mContext, R.layout.cell_favourite, mStopList);
        // Android's Filter.filter works asynchronously, so the adapter is set on the list before
        // the filtered rows are published.
        favoriteListAdapter.getFilter().filter(IsFavorite.YES.toString());

        mFavList.setAdapter(favoriteListAdapter);
    }
}

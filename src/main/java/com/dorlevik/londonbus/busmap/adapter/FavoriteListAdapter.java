/*
 * Shows saved bus stops as rows of name, direction and routes, and narrows them with a filter on
 * each stop's favourite value. The constructor hands the given list to ArrayAdapter as its backing
 * list and keeps a copy in mBusStopsList. getFilter returns a single StopDataFilter:
 * performFiltering picks stops from the copy, and publishResults rewrites the backing list.
 * getView and getItemId then read rows from the backing list by position.
 */
package com.dorlevik.londonbus.busmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.database.StopData;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for saved stops. The list given to the constructor is the ArrayAdapter's backing list,
 * which rows are read from and which clear() and add() rewrite. mBusStopsList is a copy of it that
 * the filter reads, so later filters still see every stop.
 */
public class FavoriteListAdapter extends ArrayAdapter<StopData> {

    private Context mContext = null;
    private List<StopData> mBusStopsList = null;
    private int mLayoutId = 0;

    private StopDataFilter mFilter = null;
    /**
     * Holds the last published filter result and is read only inside publishResults.
     */
    private List<StopData> mFilteredStopDataList = null;


    public FavoriteListAdapter(Context context, int layoutId, List<StopData> stopsList) {
        super(context, layoutId, stopsList);
        this.mLayoutId = layoutId;
        this.mContext = context;
        this.mBusStopsList = new ArrayList<StopData>(stopsList);
    }


    @Override
    public Filter getFilter() {
        // Created on the first call and reused, so every filter request runs on the same instance.
        if (mFilter == null)
            mFilter = new StopDataFilter();
        return mFilter;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row already carries its ViewHolder tag, so inflation and view lookup happen
        // only for new rows.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(mLayoutId, null, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView)rowView.findViewById(R.id.stopName);
            viewHolder.towards = (TextView)rowView.findViewById(R.id.towards);
            viewHolder.routes = (TextView)rowView.findViewById(R.id.routes);

            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder)rowView.getTag();
        StopData stopData = getItem(position);

        String stopName;
        // A name containing the route_split string shows only the second piece, between the first
        // occurrence and any next one. split treats that string as a regular expression.
        if(stopData.getName().contains(mContext.getString(R.string.route_split)))
            stopName = stopData.getName().split(mContext.getString(R.string.route_split))[1];
        else
            stopName = stopData.getName();

        holder.name.setText(stopName);
        holder.towards.setText(String.format(mContext.getString(R.string.time_table_towards), stopData.getTowards()));

        // Each route piece is followed by one space, so three routes show as "r1 r2 r3 " with a
        // trailing space. A value without the separator gives a single piece, which is the whole
        // string.
        String[] routes = stopData.getRoutes().split(mContext.getString(R.string.route_split));
        String routeAll = "";
        if(routes.length > 0) {
            for(String route : routes)
                routeAll += route + " ";
        }

        holder.routes.setText(String.format(mContext.getString(R.string.time_table_routes), routeAll));

        return rowView;
    }



    @Override
    public long getItemId(int position) {
        // The stop code, parsed as a decimal integer, is the row id. A code that isn't one throws
        // NumberFormatException.
        return Integer.valueOf(getItem(position).getCode());
    }



    static class ViewHolder {
        public TextView name;
        public TextView towards;
        public TextView routes;
    }



    private class StopDataFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            CharSequence filterString = constraint.toString();
            FilterResults filterResult = new FilterResults();


            // A non-empty constraint keeps only stops whose getIsFav() value equals the constraint
            // text exactly, in their original order. An empty constraint returns every stop.
            if(filterString.length() > 0) {
                ArrayList<StopData> filteredList = new ArrayList<StopData>();

                for(StopData stopData: mBusStopsList) {
                    if(stopData.getIsFav().equals(filterString))
                        filteredList.add(stopData);
                }

                filterResult.count = filteredList.size();
                filterResult.values = filteredList;
                return filterResult;

            } else {
                synchronized (this) {
                    // The unfiltered result is the copy of every stop, not the backing list.
                    filterResult.values = mBusStopsList;
                    filterResult.count = mBusStopsList.size();
                }

                return filterResult;
            }
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is a new list in the filtered case and mBusStopsList otherwise.
            // Either way it is separate from the backing list that clear() empties below, so the
            // loop can add from it safely.
            mFilteredStopDataList = (ArrayList<StopData>) results.values;

            // ArrayAdapter's clear() and add() also notify observers while notify-on-change is on,
            // which is its default.
            notifyDataSetChanged();
            // clear() and add() change the list passed to the constructor, which getView also
            // reads, not mBusStopsList.
            clear();

            for(StopData stopData: mFilteredStopDataList)
                add(stopData);

            notifyDataSetInvalidated();

        }

    }

}

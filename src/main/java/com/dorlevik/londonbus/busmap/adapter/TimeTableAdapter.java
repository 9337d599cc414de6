/*
 * Shows bus arrivals as route, direction and time rows, and narrows them to chosen routes through
 * a filter. The constructor keeps two copies of the given list: mBusArrivalDataList is the full
 * set the filter reads, and mFilteredArrivalDataList holds the rows getView shows.
 * ArrivalDataFilter builds a result from the full set. publishResults makes that result the shown
 * rows and rewrites ArrayAdapter's backing list to match, so the row count stays in step with what
 * getView reads.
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
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser;

import java.util.ArrayList;
import java.util.List;

public class TimeTableAdapter extends ArrayAdapter<BusArrivalPaser.BusArrivalData> {

    private Context mContext = null;
    /**
     * Full arrival list, never changed after construction; every filter run starts from it.
     */
    private List<BusArrivalPaser.BusArrivalData> mBusArrivalDataList = null;
    private int mLayoutId = 0;

    private ArrivalDataFilter mFilter = null;
    /**
     * Rows that getView reads by position, replaced on each publishResults.
     */
    private List<BusArrivalPaser.BusArrivalData> mFilteredArrivalDataList = null;


    public TimeTableAdapter(Context context, int layoutId, List<BusArrivalPaser.BusArrivalData> arrivalList) {
        super(context, layoutId, arrivalList);
        this.mLayoutId = layoutId;
        this.mContext = context;

        this.mBusArrivalDataList = new ArrayList<BusArrivalPaser.BusArrivalData>();
        this.mBusArrivalDataList.addAll(arrivalList);

        this.mFilteredArrivalDataList = new ArrayList<BusArrivalPaser.BusArrivalData>();
        this.mFilteredArrivalDataList.addAll(mBusArrivalDataList);

        // Builds the filter up front; getFilter would otherwise create it on first use.
        getFilter();
    }


    @Override
    public Filter getFilter() {
        if (mFilter == null)
            mFilter = new ArrivalDataFilter();
        return mFilter;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(mLayoutId, null, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.route = (TextView)rowView.findViewById(R.id.route);
            viewHolder.direction = (TextView)rowView.findViewById(R.id.direction);
            viewHolder.time = (TextView)rowView.findViewById(R.id.time);

            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder)rowView.getTag();
        // The row count comes from ArrayAdapter's backing list, while the row data comes from this
        // list. The constructor and publishResults keep both with the same contents.
        BusArrivalPaser.BusArrivalData arrivalData = mFilteredArrivalDataList.get(position);

        holder.route.setText(arrivalData.busRoute);
        holder.direction.setText(arrivalData.busDirection);
        holder.time.setText(arrivalData.busTime);


        return rowView;
    }




    static class ViewHolder {
        public TextView route;
        public TextView direction;
        public TextView time;
    }



    private class ArrivalDataFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            CharSequence filterString = constraint.toString();
            FilterResults filterResult = new FilterResults();

            // The constraint is route names joined by route_split. An arrival is kept when its
            // busRoute equals one of them exactly. For example, with routes 12 and 38 chosen and
            // arrivals on 12, 25 and 38 after the first, the result is the first arrival, then 12,
            // then 38.
            if(filterString.length() > 0) {
                String[] filterArray = filterString.toString().split(mContext.getString(R.string.route_split));

                ArrayList<BusArrivalPaser.BusArrivalData> filteredList = new ArrayList<BusArrivalPaser.BusArrivalData>();

                for(BusArrivalPaser.BusArrivalData arrivalData: mBusArrivalDataList) {
                    for(String route: filterArray) {
                        if(route.equals(arrivalData.busRoute))
                            filteredList.add(arrivalData);
                    }
                }

                // the first entry always stays at the top
                filteredList.add(0, mBusArrivalDataList.get(0));

                filterResult.count = filteredList.size();
                filterResult.values = filteredList;
                return filterResult;
            }

            else {
                // An empty constraint restores the full copy of every arrival.
                synchronized (this) {
                    filterResult.values = mBusArrivalDataList;
                    filterResult.count = mBusArrivalDataList.size();
                }

                return filterResult;
            }
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is either a new filtered list or the full copy, never the backing
            // list, so clear() below leaves the list being iterated intact.
            mFilteredArrivalDataList = (ArrayList<BusArrivalPaser.BusArrivalData>) results.values;

            notifyDataSetChanged();
            clear();

            for(BusArrivalPaser.BusArrivalData busArrivalData: mFilteredArrivalDataList)
                add(busArrivalData);

            // clear() and add() already notify while notify-on-change is on; this also tells
            // observers the old data is invalid.
            notifyDataSetInvalidated();
        }

    }
}

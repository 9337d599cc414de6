package com.dorlevik.londonbus.busmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorlevik.londonbus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Route list with a checkbox per row. The routes given to setFilteredList start in mFilterList,
 * and mFilterList collects the routes checked by the user. Each row shows whether its route is in
 * mFilterList.
 */
public class FilterListAdapter extends ArrayAdapter<String> {

    private Context mContext = null;
    private List<String> mBusList = null;
    private int mLayoutId = 0;

    private List<String> mFilterList = null;

    public FilterListAdapter(Context context, int layoutId, List<String> busList) {
        super(context, layoutId, busList);
        this.mLayoutId = layoutId;
        this.mContext = context;
        // removeDuplicate rewrites busList in place, so the list the ArrayAdapter holds is
        // deduplicated and sorted too. A null or empty list leaves mBusList null.
        this.mBusList = removeDuplicate(busList);
        this.mFilterList = new ArrayList<String>();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(mLayoutId, null, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.cellContainer = rowView.findViewById(R.id.timetableCellContainer);
            viewHolder.route = (TextView)rowView.findViewById(R.id.route);
            viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.filterCheck);

            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder)rowView.getTag();
        // Tapping anywhere on the cell toggles the box, which then fires the checked-change
        // listener below.
        holder.cellContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            }

        });

        holder.route.setText(mBusList.get(position));
        holder.checkBox.setVisibility(CheckBox.VISIBLE);
        // A recycled row still has the listener from its previous bind, which reads this holder's
        // route text. It is taken off first, so showing the route's state leaves mFilterList as
        // it is.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mFilterList.contains(mBusList.get(position)));
        
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mFilterList.add((String) holder.route.getText());
                    // Returns the same list object deduplicated and sorted. It cannot be null here
                    // because the list was just added to.
                    mFilterList = removeDuplicate(mFilterList);
                }
                
                else
                    mFilterList.remove((String) holder.route.getText());
            }
            
        });


        return rowView;
    }

    /**
     * Returns null when no route is checked. Otherwise it returns mFilterList itself, deduplicated
     * in place.
     */
    public List<String> getFilterList() {
        return removeDuplicate(mFilterList);
    }

    
    /**
     * A null or empty list leaves no row checked. Otherwise its routes that the list shows start
     * checked.
     */
    public void setFilteredList(List<String> list) {
        List<String> filteredList = removeDuplicate(list);
        mFilterList.clear();

        if(filteredList != null && mBusList != null) {
            for(String filteredRoute: filteredList) {
                if(mBusList.contains(filteredRoute))
                    mFilterList.add(filteredRoute);
            }
        }
    }


    /**
     * Deduplicates and sorts case-insensitively in place, then returns the same object, which must
     * be an ArrayList. Null or empty input returns null.
     */
    private ArrayList<String> removeDuplicate(List<String> duplicateList) {
        if(duplicateList != null && duplicateList.size() > 0) {
            HashSet<String> busSet = new HashSet<String>();
            busSet.addAll(duplicateList);
            duplicateList.clear();
            duplicateList.addAll(busSet);
            // sort alphabetically.
            Collections.sort(duplicateList, String.CASE_INSENSITIVE_ORDER);
            return (ArrayList<String>) duplicateList;
        }

        else
            return null;
    }


    static class ViewHolder {
        public View cellContainer;
        public TextView route;
        public CheckBox checkBox;
    }

}

/*
 * Fills an expandable list in which each group is one journey option and its children are that
 * option's legs. Group views read mJourneyDataList by group position and show times, an optional
 * alert, and a row of transport icons built from the interchanges string. Child views look up the
 * leg list in mJourneyDetailsMap by group position and read it by child position. Both views turn
 * transport type names into icons by the same case-insensitive match against the TYPE_ constants.
 */
package com.dorlevik.londonbus.busmap.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.parser.TravelDetailsPaser;
import com.dorlevik.londonbus.busmap.parser.TravelPlannerPaser;

import java.util.List;
import java.util.Map;

public class JourneyPlannerAdapter extends BaseExpandableListAdapter{
	/**
	 * Transport type names compared case-insensitively with leg types and interchange entries to
	 * choose an icon. Any other value gets no icon.
	 */
	public final static String TYPE_RAIL = "rail";
	public final static String TYPE_TUBE = "tube";
	public final static String TYPE_DLR = "dlr";
	public final static String TYPE_BUS = "bus";
	public final static String TYPE_OVERGROUND = "london overground";
	public final static String TYPE_WALK = "walk";


	private Context mContext = null;
	/**
	 * One entry per group, read by group position.
	 */
	private List<TravelPlannerPaser.JourneyData> mJourneyDataList = null;
	/**
	 * Leg lists keyed by group position. When the map or a group's key is absent, getChildrenCount
	 * reports no children for that group.
	 */
	private Map<Integer, List<TravelDetailsPaser.JourneyDetailsData>> mJourneyDetailsMap = null;

	public JourneyPlannerAdapter(Context context, List<TravelPlannerPaser.JourneyData> journeyDataList, Map<Integer, List<TravelDetailsPaser.JourneyDetailsData>> journeyDetailsMap) {
		this.mContext = context;
		this.mJourneyDataList = journeyDataList;
		this.mJourneyDetailsMap = journeyDetailsMap;
	}

	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mJourneyDetailsMap.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row keeps its DetailViewHolder tag, so only new rows are inflated and looked
		// up.
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.cell_journey_detail, null);
			
			DetailViewHolder viewHolder = new DetailViewHolder();
			viewHolder.start = (TextView) rowView.findViewById(R.id.jourDetailStart);
			viewHolder.type = (ImageView) rowView.findViewById(R.id.jourDetailType);
			viewHolder.end = (TextView) rowView.findViewById(R.id.jourDetailEnd);
			viewHolder.route = (TextView) rowView.findViewById(R.id.jourDetailRoute);
			viewHolder.info = (TextView) rowView.findViewById(R.id.jourDetailInfo);

			rowView.setTag(viewHolder);
		}
		
		DetailViewHolder holder = (DetailViewHolder) rowView.getTag();

		holder.start.setText(mJourneyDetailsMap.get(groupPosition).get(childPosition).timeStart);
		holder.end.setText(mJourneyDetailsMap.get(groupPosition).get(childPosition).timeEnd);
		// routeDetail is rendered as HTML, so its tags become styling rather than visible text.
		holder.route.setText(Html.fromHtml(mJourneyDetailsMap.get(groupPosition).get(childPosition).routeDetail));
		holder.info.setText(mJourneyDetailsMap.get(groupPosition).get(childPosition).information);

		
		// Zero means no match, because every drawable resource id is nonzero.
		int typeIconId = 0;

		String typeString = mJourneyDetailsMap.get(groupPosition).get(childPosition).transportType;
		// The comparison ignores case, so "Bus" and "BUS" both get the bus icon.
		if(typeString.equalsIgnoreCase(TYPE_WALK))
			typeIconId = R.drawable.ic_walk;
		else if(typeString.equalsIgnoreCase(TYPE_BUS))
			typeIconId = R.drawable.ic_bus;
		else if(typeString.equalsIgnoreCase(TYPE_DLR))
			typeIconId = R.drawable.ic_dlr;
		else if(typeString.equalsIgnoreCase(TYPE_TUBE))
			typeIconId = R.drawable.ic_tube;
		else if(typeString.equalsIgnoreCase(TYPE_RAIL))
			typeIconId = R.drawable.ic_rail;
		else if(typeString.equalsIgnoreCase(TYPE_OVERGROUND))
			typeIconId = R.drawable.ic_overground;

		// An unknown transport type shows no image, not a recycled row's previous icon.
		if(typeIconId != 0)
			holder.type.setImageResource(typeIconId);
		else
			holder.type.setImageDrawable(null);
		

		return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The null checks make a group without an entry in the map count as having no legs, rather
		// than failing.
		if(mJourneyDetailsMap != null && mJourneyDetailsMap.get(groupPosition) != null)
			return mJourneyDetailsMap.get(groupPosition).size(); 

		else
			return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mJourneyDataList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// One group per journey option.
		return mJourneyDataList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.cell_journey_option, null);

			OptionViewHolder viewHolder = new OptionViewHolder();
			viewHolder.container = rowView.findViewById(R.id.optionOutContainer);
			viewHolder.option  = (TextView) rowView.findViewById(R.id.journeyOption);
			viewHolder.depart = (TextView) rowView.findViewById(R.id.journeyDepart);
			viewHolder.arrive = (TextView) rowView.findViewById(R.id.journeyArrive);
			viewHolder.duration = (TextView) rowView.findViewById(R.id.journeyDuration);
			viewHolder.interchangesContainer = (LinearLayout) rowView.findViewById(R.id.journeyInterchanges);
			viewHolder.alert = (TextView) rowView.findViewById(R.id.journeyAlert);

			rowView.setTag(viewHolder);
		}

		OptionViewHolder holder = (OptionViewHolder) rowView.getTag();
		String optionNumber = mJourneyDataList.get(groupPosition).option;
		
		
		// The option number must parse as an integer. Even options get dark blue and odd ones dark
		// green, for example "2" blue and "3" green, so options numbered in sequence alternate
		// colours.
		if(Integer.valueOf(optionNumber) % 2 == 0)
			holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.holo_blue_dark));
		else
			holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.holo_green_dark));
		
		holder.option.setText(optionNumber);
		holder.depart.setText(mJourneyDataList.get(groupPosition).depart);
		holder.arrive.setText(mJourneyDataList.get(groupPosition).arrive);
		holder.duration.setText(mJourneyDataList.get(groupPosition).duration);
		
		
		// An empty routealert hides the alert a recycled row may still show.
		if(mJourneyDataList.get(groupPosition).routealert.length() > 0) {
			holder.alert.setText(mJourneyDataList.get(groupPosition).routealert);
			holder.alert.setVisibility(TextView.VISIBLE);
		} else {
			holder.alert.setVisibility(TextView.GONE);
		}

		
		// A recycled row still holds the icons of the journey it showed before. They are removed
		// here so icons don't pile up across binds.
		if(holder.interchangesContainer.getChildCount() > 0)
			holder.interchangesContainer.removeAllViews();
		
		// The interchanges text is split on the route_split string, treated as a regular
		// expression, into one transport type per entry.
		String[] interchanges = mJourneyDataList.get(groupPosition).interchanges.split(mContext.getString(R.string.route_split));

		// Every icon gets weight 1 on a match-parent size, so the icons share the container's
		// space equally. The one params object is shared by all of them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		for(String icon : interchanges) {
			int typeIconId = 0;

			if(icon.equalsIgnoreCase(TYPE_WALK))
				typeIconId = R.drawable.ic_walk;
			else if(icon.equalsIgnoreCase(TYPE_BUS))
				typeIconId = R.drawable.ic_bus;
			else if(icon.equalsIgnoreCase(TYPE_DLR))
				typeIconId = R.drawable.ic_dlr;
			else if(icon.equalsIgnoreCase(TYPE_TUBE))
				typeIconId = R.drawable.ic_tube;
			else if(icon.equalsIgnoreCase(TYPE_RAIL))
				typeIconId = R.drawable.ic_rail;
			else if(icon.equalsIgnoreCase(TYPE_OVERGROUND))
				typeIconId = R.drawable.ic_overground;

			// Unknown types add nothing, so entries of bus, an unrecognised type and walk give two
			// icons: bus, then walk.
			if(typeIconId != 0) {
				ImageView iconView = new ImageView(mContext);
				iconView.setImageResource(typeIconId);
				iconView.setLayoutParams(params);
				
				holder.interchangesContainer.addView(iconView);
			}
		}

		
		return rowView;
	}

	
	@Override
	public boolean hasStableIds() {
		// Ids are positions, which shift when the lists change, so they are declared unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Leg rows only show details; tapping one selects nothing.
		return false;
	}

	/**
	 * Caches a leg row's views so a recycled row skips findViewById.
	 */
	static class DetailViewHolder {
		TextView start;
		ImageView type;
		TextView end;
		TextView route;
		TextView info;
	}

	/**
	 * Caches an option row's views, including the container that receives the interchange icons.
	 */
	static class OptionViewHolder {
		View container;
		TextView option;
		TextView depart;
		TextView arrive;
		TextView duration;
		LinearLayout interchangesContainer;
		TextView alert;
	}
}

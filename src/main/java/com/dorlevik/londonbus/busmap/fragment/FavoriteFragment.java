/*
 * Fragment on the framework Fragment class that shows saved favourite stops and handles opening,
 * removing and renaming them. Each onResume opens a FavDataSource, fills an adapter with all stop
 * rows and filters it to those flagged "YES". Tapping a row starts a BusArrivalPaser for that
 * stop; long-pressing opens dialogs that rewrite the stop's row and then rebuild the list with
 * FavListUpdater. onPause closes the data source, so database access is valid only while the
 * fragment is resumed.
 */
package com.dorlevik.londonbus.busmap.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.adapter.FavoriteListAdapter;
import com.dorlevik.londonbus.busmap.database.FavDataSource;
import com.dorlevik.londonbus.busmap.database.StopData;
import com.dorlevik.londonbus.busmap.enums.IsFavorite;
import com.dorlevik.londonbus.busmap.parser.BusArrivalPaser;
import com.dorlevik.londonbus.busmap.widget.BusStopOverlayItem;
import com.dorlevik.londonbus.busmap.widget.FavListUpdater;

public class FavoriteFragment extends Fragment {

	/**
	 * Replaced on every resume and closed on every pause.
	 */
	private FavDataSource mBusStopDataSource = null;
	private ListView mFavList = null;
	/**
	 * Dim overlay toggled from outside through showDimView.
	 */
	private View mDimView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager places it in the container.
		View rootView = inflater.inflate(R.layout.page_favorite, container, false);
		mFavList = (ListView) rootView.findViewById(R.id.favBusList);
		mDimView = rootView.findViewById(R.id.dimFavorite);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The previous instance was closed in onPause, so a fresh one is opened here.
		mBusStopDataSource = new FavDataSource(getActivity());
		mBusStopDataSource.open();

		// set up favourite list
		if (mBusStopDataSource.getAllStops() != null && mBusStopDataSource.getAllStops().size() > 0) {

			// Only runs if at least one stop row exists, flagged or not; an empty table leaves the
			// list without adapter or listeners.
			FavoriteListAdapter favoriteListAdapter = new FavoriteListAdapter(getActivity(),
					R.layout.cell_favourite, mBusStopDataSource.getAllStops());
			// Narrows the full row list down to favourites; the filtering happens asynchronously
			// after this call returns.
			favoriteListAdapter.getFilter().filter(IsFavorite.YES.toString());

			mFavList.setAdapter(favoriteListAdapter);
			mFavList.setVisibility(View.VISIBLE);

			mFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

					// Casts assume each cell is a LinearLayout with the stop name TextView as its
					// first child.
					final String stopName = (String) ((TextView) ((LinearLayout) view).getChildAt(0)).getText();
					// Passes the item id as the stop code; the stop data may be null if no row
					// matches.
					final BusArrivalPaser parser = new BusArrivalPaser(String.valueOf(id), new BusStopOverlayItem(null,
							stopName,
							stopName,
							mBusStopDataSource.getStopData(String.valueOf(id))), getActivity());
					parser.setFavList(mFavList);
					parser.execute();
				}
			});

			mFavList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The long-pressed item's id is treated as the bus stop code from here on.
					final long busStopCode = id;

					// Shared by the edit and remove dialogs, which keep reconfiguring and
					// reshowing it.
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					setEditStopDialog(builder, busStopCode);

					// The long press is consumed, so no item click follows it.
					return true;
				}
			});

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mBusStopDataSource.close();
	}

	public void showDimView(boolean show) {
		mDimView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Entry dialog: the negative button moves to removal, the positive to renaming, each reusing
	 * the same builder.
	 */
	private void setEditStopDialog(final AlertDialog.Builder builder, final long busStopCode) {
		// edit dialog
		builder.setTitle(R.string.edit_title).setNegativeButton(getString(R.string.edit_remove_favourite), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				setRemoveStopDialog(builder, busStopCode);
			}
		}).setPositiveButton(getString(R.string.edit_rename_favourite), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				setRenameStopDialog(builder, busStopCode);
			}
		}).show();

	}

	/**
	 * The negative button goes back to the edit dialog; the positive one rewrites the stop with
	 * flag NO instead of deleting its row.
	 */
	private void setRemoveStopDialog(final AlertDialog.Builder builder, final long busStopCode) {
		// remove dialog
		builder.setTitle(R.string.edit_remove_favourite).setNegativeButton(getString(R.string.button_negative), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				setEditStopDialog(builder, busStopCode);
			}
		}).setPositiveButton(getString(R.string.button_postive), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Clear the favourite flag of the stop
				final StopData oldBusStopData = mBusStopDataSource.getStopData(String.valueOf(busStopCode));

				// A missing row skips the rewrite, yet the list refresh still runs.
				if (oldBusStopData != null) {
					mBusStopDataSource.createStopData(String.valueOf(busStopCode), oldBusStopData.getName(),
							oldBusStopData.getTowards(), oldBusStopData.getRoutes(),
							oldBusStopData.getFilteredRoutes(), IsFavorite.NO);
				}

				// Rebuilds the list from all rows, matching what onResume loads.
				new FavListUpdater(mFavList,
						mBusStopDataSource.getAllStops(), getActivity()).execute();
			}
		}).show();
	}

	/**
	 * The text field set on the builder stays with it, so any dialog later shown from this builder
	 * would include it.
	 */
	private void setRenameStopDialog(final AlertDialog.Builder builder, final long busStopCode) {
		// rename dialog
		final EditText editStopName = new EditText(getActivity());
		editStopName.setVisibility(View.VISIBLE);
		editStopName.setHint(Html.fromHtml("<small><small>" + getString(R.string.rename_favourite_hint)
				+ "</small></small>"));
		editStopName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		builder.setView(editStopName);

		builder.setTitle(R.string.edit_rename_favourite)
		.setNegativeButton(getString(R.string.button_negative), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				builder.create().dismiss();

				// A new builder keeps the rename field out of the edit dialog.
				final AlertDialog.Builder newBuilder = new AlertDialog.Builder(getActivity());
				setEditStopDialog(newBuilder, busStopCode);
			}
		}).setPositiveButton(getString(R.string.button_postive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final String newStopName = editStopName.getText().toString();

				final StopData oldBusStopData = mBusStopDataSource.getStopData(String.valueOf(busStopCode));
				if (oldBusStopData != null) {
					final String baseStopName;
					String newName;


					// Strips any earlier custom suffix: the base is everything before the first
					// route_split match, with split reading it as a regular expression. Example:
					// "Base" + sep + "Old" renamed to "New" gives "Base" + sep + "New"; blank
					// input restores "Base".
					if (oldBusStopData.getName().contains(getString(R.string.route_split)))
						baseStopName = oldBusStopData.getName().split(getString(R.string.route_split))[0];
					else
						baseStopName = oldBusStopData.getName();

					if (newStopName.isEmpty())
						newName = baseStopName;
					else
						newName = baseStopName + getString(R.string.route_split) + newStopName;

					// Saving a rename always marks the stop as a favourite, and it is stored under
					// a new row id.
					mBusStopDataSource.createStopData(String.valueOf(busStopCode), newName,
							oldBusStopData.getTowards(), oldBusStopData.getRoutes(),
							oldBusStopData.getFilteredRoutes(), IsFavorite.YES);
				}

				new FavListUpdater(mFavList,
						mBusStopDataSource.getAllStops(), getActivity()).execute();
			}
		}).show();
	}

}

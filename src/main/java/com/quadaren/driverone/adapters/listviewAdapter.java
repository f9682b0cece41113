/*
 * Binds each row's HashMap to TextViews. The entry under keys[i] goes into the view with id
 * ids[i], in a layout chosen at construction. The public constructor sets the history row;
 * subclasses pass their own layout and key/id arrays through the protected one.
 */
package com.quadaren.driverone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadaren.driverone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the booking history: address (First), pickup date (Second), cost (Third), payment
 * method (Fourth) and how the driver was paid (Paymetmethod). A key left unset shows nothing.
 * Each key of a row's map is shown in the view of the same position in ids.
 */
public class listviewAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Public and swappable through setList. getCount and getView always read whatever list is held
	 * at that moment.
	 */
	public ArrayList<HashMap<String, String>> list;
	private final int layout;
	private final String[] keys;
	/**
	 * Parallel to keys and must be at least as long. keys.length bounds the loop, so a shorter ids
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] ids;

	public listviewAdapter(Context c, ArrayList<HashMap<String, String>> l) {
		this(c, l, R.layout.listview_history_row,
				new String[] {"First", "Second", "Third", "Fourth", "Paymetmethod"},
				new int[] {R.id.historyFirst, R.id.historySecond, R.id.historyThird,
						R.id.historyFourth, R.id.historyPaymetmethod});
	}

	/**
	 * For subclasses that reuse getView with another row layout.
	 */
	protected listviewAdapter(Context c, ArrayList<HashMap<String, String>> l, int layout,
			String[] keys, int[] ids) {
		mContext = c;
		list = l;
		this.layout = layout;
		this.keys = keys;
		this.ids = ids;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	/**
	 * Replaces the list reference instead of appending to it; notifyDataSetChanged is needed
	 * afterwards for the list to redraw.
	 */
	public void setList(ArrayList<HashMap<String, String>> receivedList) {
		list = receivedList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled without a holder, so each bind repeats the findViewById calls.
			convertView = LayoutInflater.from(mContext).inflate(layout, parent, false);
		}
		HashMap<String, String> map = list.get(position);
		// Every listed view is set on each bind, so a recycled row keeps no text from the row it
		// showed before.
		for (int i = 0; i < keys.length; i++) {
			((TextView) convertView.findViewById(ids[i])).setText(map.get(keys[i]));
		}
		return convertView;
	}
}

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
 */
public class listviewAdapter extends BaseAdapter {

	Context mContext;
	public ArrayList<HashMap<String, String>> list;

	public listviewAdapter(Context c, ArrayList<HashMap<String, String>> l) {
		mContext = c;
		list = l;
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

	private class ViewHolder {
		TextView first;
		TextView second;
		TextView third;
		TextView fourth;
		TextView paymetmethod;
	}

	/**
	 * Replaces the list reference instead of appending to it; notifyDataSetChanged is needed
	 * afterwards for the list to redraw.
	 */
	public void addAll(ArrayList<HashMap<String, String>> receivedList) {
		list = receivedList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_history_row, parent, false);
			holder = new ViewHolder();
			holder.first = (TextView) convertView.findViewById(R.id.historyFirst);
			holder.second = (TextView) convertView.findViewById(R.id.historySecond);
			holder.third = (TextView) convertView.findViewById(R.id.historyThird);
			holder.fourth = (TextView) convertView.findViewById(R.id.historyFourth);
			holder.paymetmethod = (TextView) convertView.findViewById(R.id.historyPaymetmethod);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		holder.first.setText(map.get("First"));
		holder.second.setText(map.get("Second"));
		holder.third.setText(map.get("Third"));
		holder.fourth.setText(map.get("Fourth"));
		holder.paymetmethod.setText(map.get("Paymetmethod"));
		return convertView;
	}
}

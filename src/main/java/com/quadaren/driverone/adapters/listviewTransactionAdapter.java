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
 * Rows of the Taxi Card statement: description (First), date (Second) and amount (Third).
 */
public class listviewTransactionAdapter extends BaseAdapter {

	Context mContext;
	public ArrayList<HashMap<String, String>> list;

	public listviewTransactionAdapter(Context c, ArrayList<HashMap<String, String>> l) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_transaction_row, parent, false);
			holder = new ViewHolder();
			holder.first = (TextView) convertView.findViewById(R.id.transactionFirst);
			holder.second = (TextView) convertView.findViewById(R.id.transactionSecond);
			holder.third = (TextView) convertView.findViewById(R.id.transactionThird);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		holder.first.setText(map.get("First"));
		holder.second.setText(map.get("Second"));
		holder.third.setText(map.get("Third"));
		return convertView;
	}
}

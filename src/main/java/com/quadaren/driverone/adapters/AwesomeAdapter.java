/*
 * Fills chat_bubble_row for each Message in the list it holds. Rows are recycled through
 * convertView, with a ViewHolder kept in the view's tag. Side and colour depend on isMine().
 */
package com.quadaren.driverone.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.driverone.R;
import com.quadaren.driverone.util.Message;

import java.util.ArrayList;

/**
 * Chat bubbles: the driver's lines on the right, the passenger's on the left, each with its time.
 */
public class AwesomeAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, not copied, so changes the caller makes to this list show once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<Message> mMessages;

	public AwesomeAdapter(Context context, ArrayList<Message> messages) {
		mContext = context;
		mMessages = messages;
	}

	/**
	 * Replaces the list reference instead of appending to it; notifyDataSetChanged is needed
	 * afterwards for the list to redraw.
	 */
	public void setList(ArrayList<Message> messages) {
		mMessages = messages;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the three findViewById lookups, so a recycled row skips the search on each bind.
	 */
	private class ViewHolder {
		LinearLayout bubble;
		TextView message;
		TextView time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false because the ListView attaches the row itself; the parent is
			// passed only so the row's layout params apply.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_bubble_row, parent, false);
			holder = new ViewHolder();
			holder.bubble = (LinearLayout) convertView.findViewById(R.id.chatBubble);
			holder.message = (TextView) convertView.findViewById(R.id.chatMessage);
			holder.time = (TextView) convertView.findViewById(R.id.chatTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Message message = mMessages.get(position);
		holder.message.setText(message.getMessage());
		holder.time.setText(message.getTime());
		((LinearLayout) convertView).setGravity(message.isMine() ? Gravity.RIGHT : Gravity.LEFT);
		// The colour is also reset on every bind, for the same reason of recycling.
		holder.bubble.setBackgroundColor(mContext.getResources().getColor(
				message.isMine() ? R.color.chat_mine : R.color.chat_theirs));
		return convertView;
	}
}

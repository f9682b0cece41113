/*
 * Reuses listviewAdapter's binding for statement rows. Only the layout and the three key/id pairs
 * differ.
 */
package com.quadaren.driverone.adapters;

import android.content.Context;

import com.quadaren.driverone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the Taxi Card statement: description (First), date (Second) and amount (Third).
 */
public class listviewTransactionAdapter extends listviewAdapter {

	public listviewTransactionAdapter(Context c, ArrayList<HashMap<String, String>> l) {
		// The keys and ids are given in the same order, so "First" lands in transactionFirst, and
		// so on.
		super(c, l, R.layout.listview_transaction_row, new String[] {"First", "Second", "Third"},
				new int[] {R.id.transactionFirst, R.id.transactionSecond, R.id.transactionThird});
	}
}

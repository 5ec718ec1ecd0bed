package com.tm.prefs.local.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the FAQ dialog: the question, and the answer below it while the row is open.
 */
class FaqAdapter extends ArrayAdapter<FaqItem> {

	private final int layout;

	FaqAdapter(Context context, int layout) {
		super(context, layout);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		final FaqItem item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.question);
		final TextView answer = (TextView) row.findViewById(android.R.id.text2);
		answer.setText(item.answer);
		answer.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
		return row;
	}
}

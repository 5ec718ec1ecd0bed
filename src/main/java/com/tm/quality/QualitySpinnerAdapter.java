/*
 * Spinner adapter that shows some options as selectable and the rest as greyed out. A position is
 * enabled only if it appears in enabledOptions; isEnabled and the drop-down rows both check that
 * list. Enabled rows are cyan, and disabled rows are grey and not clickable. The closed spinner
 * uses the plain ArrayAdapter view built from textViewResourceId.
 */
package com.tm.quality;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.tm.view.R;

import java.util.List;

public class QualitySpinnerAdapter extends ArrayAdapter<String>implements
	SpinnerAdapter
{
	List<Integer> mEnabledOptions;
	Activity mActivity;
	String[] mObjects;
	
	public QualitySpinnerAdapter(Activity activity,
		int textViewResourceId, String[] objects,
		List<Integer> enabledOptions)
	{
		// The base adapter gets the application context, while the custom rows are inflated from
		// the activity.
		super(activity.getApplicationContext(), textViewResourceId,
			objects);
		mActivity = activity;
		mObjects = objects;
		mEnabledOptions = enabledOptions;
	}
	
	@Override
	public View getDropDownView(int position, View convertView,
		ViewGroup parent)
	{
		return getCustomView(position, convertView, parent);
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// The int position is boxed, so the list matches it by value.
		return mEnabledOptions.contains(position) ? true : false;
	}
	
	// / custom spinner
	public View getCustomView(int position, View convertView,
		ViewGroup parent)
	{
		LayoutInflater inflater = mActivity.getLayoutInflater();
		// convertView is not reused; a new row is inflated on every call.
		View row =
			inflater.inflate(
				R.layout.elem_quality_feedback_custom_spinner, parent,
				false);
		TextView label = (TextView)row.findViewById(R.id.tv_spinner);
		label.setText(mObjects[position]);
		
		if (mEnabledOptions.contains(position))
			label.setTextColor(mActivity.getResources().getColor(
				R.color.evnedex_cyan));
		else
		{
			label.setTextColor(mActivity.getResources().getColor(
				R.color.evnedex_separator_grey));
			row.setEnabled(false);
			row.setClickable(false);
		}
		return row;
	}
}

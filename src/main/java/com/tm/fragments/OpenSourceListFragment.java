/*
 * Lists the open-source licenses from LicenseList and forwards a tapped entry to the hosting
 * activity. onAttach requires the activity to implement LicenseSelectListener. onResume reloads
 * the list, installs the inner adapter over it, and wires clicks to call onLicenseSelected with
 * the entry's name and license text.
 */
package com.tm.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ui.LicenseEntry;
import com.tm.util.settings.LicenseList;

import java.util.List;

public class OpenSourceListFragment extends Fragment
{
	LicenseSelectListener     listener;
	List<LicenseEntry>        licenses;
	private       ListView         listView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_open_source_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(R.id.list);
	}

	/**
	 * Any host without the callback fails at attach time with IllegalStateException, so listener
	 * is set before any click can arrive.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// make sure that the hosting activity implements the fragment's callback
		// interfaces
		if (activity instanceof LicenseSelectListener)
		{
			this.listener = (LicenseSelectListener) activity;
		}
		else
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Loaded before the adapter is set because LicenseAdapter reads this field directly for
		// its count and rows.
		licenses = LicenseList.getLicenses();

		listView.setAdapter(new LicenseAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Name and text come from the same position the adapter rendered for the tapped
				// row.
				listener.onLicenseSelected(licenses.get(position).getName(), licenses.get(position).getLicenseText());

			}
		});
	}

	/**
	 * Works on the outer licenses field rather than its own copy, so it reflects whatever list
	 * onResume last loaded.
	 */
	class LicenseAdapter extends BaseAdapter
	{
		@Override
		public Object getItem(int position)
		{
			return getLicense(position);
		}

		@Override
		public int getCount()
		{
			return licenses.size();
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		public LicenseEntry getLicense(int position)
		{
			return licenses.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a row only when no recycled view is offered; a recycled row just gets its
			// name text replaced.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.elem_open_source_entry, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_item)).setText(licenses.get(position).getName());
			return convertView;
		}
	}
}

/*
 * Carries a title in its arguments bundle and keeps a ButterKnife binding for as long as its view
 * exists. The binding is created in onViewCreated and released in onDestroyView, so onDestroyView
 * assumes onViewCreated ran first. getTitle returns an empty string when no arguments bundle was
 * set.
 */
package com.tm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public class IncidentsTitleFragment extends Fragment
{

	private final static String TITLE_KEY = "IncidentsFragment.TITLE_KEY";

	private Unbinder unbinder;

	public static IncidentsTitleFragment newInstance(String title)
	{
		IncidentsFragment fragment = new IncidentsFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		unbinder = ButterKnife.bind(this, v);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		unbinder.unbind();
	}

	public String getTitle()
	{
		return readTitle();
	}

	private String readTitle()
	{
		String title = "";
		if(getArguments() != null)
		{
			title = getArguments().getString(TITLE_KEY);
		}
		return title;
	}

}

/*
 * Shows one open-source license. newInstance stores a title and an asset file name in the
 * arguments, and onCreate reads them back. onResume puts the title in one TextView and the file's
 * text, read from the app's assets, in the other.
 */
package com.tm.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.util.Utils2;

public class OpenSourceContentFragment extends Fragment
{
	private static final String KEY_FILENAME = "KEY_FILENAME";
	private static final String KEY_TITLE = "KEY_TITLE";
	private TextView contentView;
	private String fileName;
	private TextView titleView;

	private String title;

	public static OpenSourceContentFragment newInstance(String title, String fileName)
	{
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_FILENAME, fileName);

		OpenSourceContentFragment fragment = new OpenSourceContentFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_open_source_content, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		titleView = ButterKnife.findById(view, R.id.tv_title);
		contentView = ButterKnife.findById(view, R.id.tv_content);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, title and fileName stay null; when the bundle exists, absent keys
		// default to an empty string.
		if (getArguments() != null)
		{
			Bundle bundle = getArguments();
			title = bundle.getString(KEY_TITLE, "");
			fileName = bundle.getString(KEY_FILENAME, "");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		titleView.setText(title);
		// The file is looked up under the "licenses/" asset folder, so a fileName of "mit.txt"
		// reads "licenses/mit.txt". It is read again on every resume.
		CharSequence openSourceLicense = Utils2.readAssetFile(getActivity().getAssets(), "licenses/" + fileName);

		contentView.setText(openSourceLicense.toString());
	}
}

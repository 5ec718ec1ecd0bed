package com.tm.prefs.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.tm.view.R;

import java.util.Arrays;
import java.util.List;

/**
 * The limit assistant of the old settings: for data (1), voice (2) or SMS (3) it asks for the
 * period (0 month, 1 week, 2 day, 3 custom) and opens the limit dialog of that period.
 */
public class SetupAssistant {

	/** Title per view type. */
	public static final SparseArray<String> mTitleConfig = new SparseArray<String>();
	/** Period names per view type, indexed by period. */
	public static final SparseArray<List<String>> mContentConfigText = new SparseArray<List<String>>();

	private final Activity mActivity;

	public SetupAssistant(Activity _activity) {
		mActivity = _activity;
		final String[] periods = _activity.getResources().getStringArray(R.array.evnedex_setup_assistant_periods);
		mTitleConfig.put(1, _activity.getString(R.string.evnedex_setup_assistant_data));
		mTitleConfig.put(2, _activity.getString(R.string.evnedex_setup_assistant_voice));
		mTitleConfig.put(3, _activity.getString(R.string.evnedex_setup_assistant_sms));
		for (int type = 1; type <= 3; type++) {
			mContentConfigText.put(type, Arrays.asList(periods));
		}
	}

	public void showDataOnly() {
		show(1);
	}

	public void showVoiceOnly() {
		show(2);
	}

	public void showSMSOnly() {
		show(3);
	}

	private void show(final int _viewType) {
		final List<String> periods = mContentConfigText.get(_viewType);
		new AlertDialog.Builder(mActivity)
				.setTitle(mTitleConfig.get(_viewType))
				.setItems(periods.toArray(new String[periods.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _period) {
						new SetupAssistantConfigDialog(mActivity, LocalPreferences.getSharedPreferences())
								.showConfigDialog(_viewType, _period);
					}
				})
				.show();
	}
}

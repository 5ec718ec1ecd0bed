package com.tm.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tm.activities.AppUsageActivity;
import com.tm.activities.DeviceActivity;
import com.tm.activities.QualityActivity;
import com.tm.activities.SettingsActivity;
import com.tm.activities.SpeedTestActivity;
import com.tm.activities.UsageActivity;
import com.tm.view.R;

/**
 * The section bar at the bottom of an old screen: the program's footer bar view, whose items open
 * the program's sections.
 */
public class Footerbar implements View.OnClickListener {

	private static final int[] ITEMS = {R.id.footer_speed, R.id.footer_usage, R.id.footer_apps,
			R.id.footer_quality, R.id.footer_device, R.id.footer_settings};
	private static final Class<?>[] SECTIONS = {SpeedTestActivity.class, UsageActivity.class, AppUsageActivity.class,
			QualityActivity.class, DeviceActivity.class, SettingsActivity.class};

	private final Activity mActivity;

	private Footerbar(Activity _activity) {
		mActivity = _activity;
	}

	public static Footerbar getInstance(Activity _activity) {
		return new Footerbar(_activity);
	}

	/** Lays the bar over the bottom of the activity's content. */
	public void addFooterbar() {
		final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		final View bar = LayoutInflater.from(mActivity).inflate(R.layout.view_footerbar, content, false);
		content.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		bar.findViewById(R.id.footer_tasks).setVisibility(View.GONE);
		for (int id : ITEMS) {
			bar.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View _view) {
		for (int i = 0; i < ITEMS.length; i++) {
			if (ITEMS[i] == _view.getId()) {
				mActivity.startActivity(new Intent(mActivity, SECTIONS[i]).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				mActivity.finish();
			}
		}
	}
}

/*
 * Shows one app's mobile and Wi-Fi traffic from a UsageRecord passed as an intent extra: formatted
 * totals, download and upload byte counts, and a bar per connection for the download share. The
 * record is read and bound again on every onResume. A missing extra, or any exception while
 * reading or binding, closes the activity.
 */
package com.tm.activities;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.ui.UsageRecord;
import com.tm.util.Logger;
import com.tm.util.TrafficFormat;

public class AppUsageDetailsActivity extends TMActivity {

	@BindView(R.id.tv_usage_total_mobile)
	TextView mTvTotalMobile;

	@BindView(R.id.pb_usage_mobile)
	ProgressBar mPbUsageMobile;

	@BindView(R.id.usage_upload_mobile)
	TextView mTvUploadMobile;

	@BindView(R.id.usage_download_mobile)
	TextView mTvDownloadMobile;

	@BindView(R.id.tv_usage_total_wifi)
	TextView mTvTotalWifi;

	@BindView(R.id.pb_usage_wifi)
	ProgressBar mPbUsageWifi;

	@BindView(R.id.usage_upload_wifi)
	TextView mTvUploadWifi;

	@BindView(R.id.usage_download_wifi)
	TextView mTvDownloadWifi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_usage_details);
		ButterKnife.bind(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Exceptions are logged under logTag and end the activity, so the screen closes rather
			// than staying partly filled.
			if (getIntent().hasExtra("EXTRA_APP_DETAILS")) {
				UsageRecord usage = getIntent().getParcelableExtra("EXTRA_APP_DETAILS");
				setToolbarTitle(usage.getTitle());
				bindUsage(usage);
			} else {
				finish();
			}
		} catch (Exception e) {
			Logger.error(logTag, e.getMessage());
			finish();
		}

		enableHomeUp();
	}

	@Override
	public SectionHost.Section getSection() {
		return SectionHost.Section.APPS;
	}

	private void bindUsage(UsageRecord usageRecord) {

		// Every byte count is formatted with two decimals. The toolbar title comes from the
		// record's title and the subtitle from its name.
		mTvTotalMobile.setText(TrafficFormat.formatBytes(this, usageRecord.getTotalMobile(),
			2));
		mPbUsageMobile.setProgress(getMobilePercent(usageRecord));
		mTvDownloadMobile.setText(TrafficFormat.formatBytes(this, usageRecord.getRxMobile(), 2));
		mTvUploadMobile.setText(TrafficFormat.formatBytes(this, usageRecord.getTxMobile(), 2));

		mTvTotalWifi.setText(TrafficFormat.formatBytes(this, usageRecord.getTotalWifi(), 2));
		mPbUsageWifi.setProgress(getWifiPercent(usageRecord));
		mTvDownloadWifi.setText(TrafficFormat.formatBytes(this, usageRecord.getRxWifi(), 2));
		mTvUploadWifi.setText(TrafficFormat.formatBytes(this, usageRecord.getTxWifi(), 2));
		getToolbar().setSubtitle(usageRecord.getName());
	}

	private int getWifiPercent(UsageRecord usage) {
		// Download share of the Wi-Fi total in percent: for example, 750 received out of 1000
		// gives 75. A zero total returns 0 instead of dividing by zero.
		return usage.getTotalWifi() > 0 ?
			Math.round(usage.getRxWifi() * 100 / usage.getTotalWifi()) : 0;
	}

	private int getMobilePercent(UsageRecord usage) {
		// Same calculation for mobile traffic.
		return usage.getTotalMobile() > 0 ?
			Math.round(usage.getRxMobile() * 100 / usage.getTotalMobile()) : 0;
	}
}

/*
 * Shows the rated results of a finished speed test. onCreate inflates the layout and dims the
 * social and history icons. onResume then reads the download, upload, ping and video measurements
 * and their feedback thresholds from the launching intent's extras. It turns each measurement into
 * a rate, and getRateDrawable, getRateLabel and getVideoRateLabel map that rate to a bar image and
 * a label pattern. The views these methods fill exist only after setContentView in onCreate, so
 * onCreate must run before onResume.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.location.DeviceLocationView;
import com.tm.resources.DrawableIds;
import com.tm.resources.IdRes;
import com.tm.resources.LayoutIds;
import com.tm.resources.StringIds;

import java.util.Locale;

/**
 * This activity shows the rated results of a finished speed test.
 */
public class SpeedTestSummary extends Activity {
	/**
	 * Rates 0 to 4 select result_1 to result_5, so rate 2 gives result_3; -1 and any other
	 * out-of-range rate both fall back to result_0.
	 */
	private Drawable getRateDrawable(int rate) {
		Drawable d;
		switch (rate) {
			case -1:
				d = getResources().getDrawable(DrawableIds.result_0);
				break;
			case 0:
				d = getResources().getDrawable(DrawableIds.result_1);
				break;
			case 1:
				d = getResources().getDrawable(DrawableIds.result_2);
				break;
			case 2:
				d = getResources().getDrawable(DrawableIds.result_3);
				break;
			case 3:
				d = getResources().getDrawable(DrawableIds.result_4);
				break;
			case 4:
				d = getResources().getDrawable(DrawableIds.result_5);
				break;
			default:
				d = getResources().getDrawable(DrawableIds.result_0);
		}
		return d;
	}

	/**
	 * Rates 0 to 4 pick the rate1 to rate5 label, and any other value, including -1, falls back to
	 * the middle rate3 label. The returned string is used as a format pattern that receives the
	 * metric name, such as download or ping.
	 */
	private String getRateLabel(int rate) {
		int textId;
		switch (rate) {
			case 0:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_rate1;
				break;
			case 1:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_rate2;
				break;
			case 2:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_rate3;
				break;
			case 3:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_rate4;
				break;
			case 4:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_rate5;
				break;
			default:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_rate3;
		}
		return getResources().getString(textId);
	}

	/**
	 * Uses the same mapping as getRateLabel but over the video label set, for the load time and
	 * stall time rows.
	 */
	private String getVideoRateLabel(int rate) {
		int textId;
		switch (rate) {
			case 0:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_video_rate1;
				break;
			case 1:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_video_rate2;
				break;
			case 2:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_video_rate3;
				break;
			case 3:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_video_rate4;
				break;
			case 4:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_video_rate5;
				break;
			default:
				textId = StringIds.evnedex_gui_statstmspeedtestsummary_video_rate3;
		}
		return getResources().getString(textId);
	}

	/** Shows the archive list */
	public void onClickShowArchive(View view) {
		startActivity(new Intent(getApplicationContext(), History.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call here or in onResume, or those
		// calls find no views.
		setContentView(LayoutIds.activity_speed_test_summary);

		// From Honeycomb on, setAlpha(204) draws the icons at 204/255, about 80% opacity; older
		// versions get a similar look from a color filter whose alpha byte is CC, which is also
		// 204.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			((ImageView) findViewById(IdRes.evnedex_speedtest_social)).setAlpha(204);
			((ImageView) findViewById(IdRes.evnedex_speedtest_history)).setAlpha(204);
		} else {
			((ImageView) findViewById(IdRes.evnedex_speedtest_social)).setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
			((ImageView) findViewById(IdRes.evnedex_speedtest_history)).setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		String message = getClass().getSimpleName() + ".onDestroy() ended";
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The location view is refreshed on every resume, not only on creation.
		DeviceLocationView.getInstance(this).refresh();

		final Bundle extras = getIntent().getExtras();
		// Without extras the views keep their layout defaults.
		if (extras != null && !extras.isEmpty()) {
			// getInt returns 0 for a missing key, so an absent measurement or threshold reads as
			// zero.
			int ulmeasure = extras.getInt("com.tm.speedtest.ul.measure");
			int ulfeedback = extras.getInt("com.tm.speedtest.ul.feedback");
			int dlmeasure = extras.getInt("com.tm.speedtest.dl.measure");
			int dlfeedback = extras.getInt("com.tm.speedtest.dl.feedback");
			int pingmeasure = extras.getInt("com.tm.speedtest.ping.measure");
			int pingfeedback = extras.getInt("com.tm.speedtest.ping.feedback");

			int loadtime = extras.getInt("com.tm.speedtest.video.ts.load");
			int loadtimefeedback = extras.getInt("com.tm.speedtest.video.ts.load.feedback");
			int stalltime = extras.getInt("com.tm.speedtest.video.ts.stall");
			int stalltimefeedback = extras.getInt("com.tm.speedtest.video.ts.stall.feedback");

			try {
				// The share manager gets the whole bundle and wires the Facebook, Twitter and
				// social buttons before the bundle is cleared at the end.
				FeedbackShare shareManager = new FeedbackShare(extras);
				shareManager.setupFacebookButton(findViewById(IdRes.speedtest_summary_facebook), this);
				shareManager.setupTwitterButton(findViewById(IdRes.speedtest_summary_twitter));
				findViewById(IdRes.evnedex_speedtest_social).setOnClickListener(new ShareClickListener(shareManager));

				String mSec = " " + getResources().getString(StringIds.evnedex_speedo_history_unit_ms);

				// SpeedRating compares the measured throughput with its feedback threshold, and
				// the resulting rate picks both the bar image and the label.
				int dlRate = SpeedRating.rateThroughput(dlmeasure, dlfeedback);
				((ImageView) findViewById(IdRes.download_bar)).setImageDrawable(getRateDrawable(dlRate));
				((TextView) findViewById(IdRes.download_value)).setText(SpeedRating.formatThroughput(this, dlmeasure));
				((TextView) findViewById(IdRes.download_txt_1))
						.setText(String.format(getRateLabel(dlRate), getResources().getString(StringIds.evnedex_speedo_feedback_download)));

				int ulRate = SpeedRating.rateThroughput(ulmeasure, ulfeedback);
				((ImageView) findViewById(IdRes.upload_bar)).setImageDrawable(getRateDrawable(ulRate));
				((TextView) findViewById(IdRes.upload_value)).setText(SpeedRating.formatThroughput(this, ulmeasure));
				((TextView) findViewById(IdRes.upload_txt_1))
						.setText(String.format(getRateLabel(ulRate), getResources().getString(StringIds.evnedex_speedo_feedback_upload)));

				// Ping is shown as the raw measurement followed by the localized millisecond unit,
				// with no extra formatting.
				int pingRate = SpeedRating.ratePing(pingmeasure, pingfeedback);
				((ImageView) findViewById(IdRes.ping_bar)).setImageDrawable(getRateDrawable(pingRate));
				((TextView) findViewById(IdRes.ping_value)).setText(pingmeasure + mSec);
				((TextView) findViewById(IdRes.ping_txt_1))
						.setText(String.format(getRateLabel(pingRate), getResources().getString(StringIds.evnedex_speedo_feedback_ping)));

				// The video rows are shown only when a load time was measured and its threshold is
				// not negative; otherwise the whole video graph is hidden.
				if (loadtime > 0 && loadtimefeedback >= 0) {
					findViewById(IdRes.videosummarygraph).setVisibility(View.VISIBLE);

					int loadtimeRate;
					// A zero threshold gives rate -1, which draws result_0 with the middle label,
					// instead of rating every positive load time as 0.
					if (loadtimefeedback <= 0) {
						loadtimeRate = -1;
					} else if (loadtime <= loadtimefeedback * 1.00) {
						loadtimeRate = 4;
					} else if (loadtime <= loadtimefeedback * 1.20) {
						loadtimeRate = 3;
					} else if (loadtime <= loadtimefeedback * 1.40) {
						loadtimeRate = 2;
					} else if (loadtime <= loadtimefeedback * 1.60) {
						loadtimeRate = 1;
					} else {
						loadtimeRate = 0;
					}
					((ImageView) findViewById(IdRes.video_bar_loadtime)).setImageDrawable(getRateDrawable(loadtimeRate));
					((TextView) findViewById(IdRes.video_loadtime_value)).setText(String.format(Locale.US, "%.2f",
							(float) loadtime / 1000.0)
							+ " s");
					((TextView) findViewById(IdRes.video_txt_loadtime)).setText(String.format(
							String.format(getVideoRateLabel(loadtimeRate), getResources()
									.getString(StringIds.evnedex_speedo_feedback_video_load_time))));

					// Both times are shown in seconds with two decimals under Locale.US, so 2300
					// ms appears as "2.30 s".
					int stalltimeRate;
					// Stall time has no zero-threshold case: with a threshold of 0, a stall of 0
					// rates 4 and any positive stall rates 0. With a 500 ms threshold, a 650 ms
					// stall exceeds 600 but not 700, so it rates 2.
					if (stalltime <= stalltimefeedback * 1.00) {
						stalltimeRate = 4;
					} else if (stalltime <= stalltimefeedback * 1.20) {
						stalltimeRate = 3;
					} else if (stalltime <= stalltimefeedback * 1.40) {
						stalltimeRate = 2;
					} else if (stalltime <= stalltimefeedback * 1.60) {
						stalltimeRate = 1;
					} else {
						stalltimeRate = 0;
					}
					((ImageView) findViewById(IdRes.video_bar_stalltime)).setImageDrawable(getRateDrawable(stalltimeRate));
					((TextView) findViewById(IdRes.video_stalltime_value)).setText(String.format(Locale.US, "%.2f",
							(float) stalltime / 1000.0)
							+ " s");
					((TextView) findViewById(IdRes.video_txt_stalltime)).setText(String.format(
							String.format(getVideoRateLabel(stalltimeRate), getResources()
									.getString(StringIds.evnedex_speedo_feedback_video_stall_time))));
				} else {
					findViewById(IdRes.videosummarygraph).setVisibility(View.GONE);
				}

				// The bundle is cleared only after every view was filled; an exception anywhere in
				// the try block stops filling at that point and skips the clear.
				extras.clear();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}

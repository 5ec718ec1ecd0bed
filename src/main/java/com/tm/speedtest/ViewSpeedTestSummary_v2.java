/*
 * Shows the results of one finished speed test: download, upload and ping as bars with comparison
 * texts, plus optional video timings, and offers sharing, feedback and navigation to other
 * screens. onCreate reads the measured and average values from the launching intent's extras into
 * fields and wires the navigation buttons. onStart then copies those fields into the prepared
 * share intent, draws the result views through getViews, and builds the tweet intent. The same
 * fields feed getFacebookComment and getUrlForFeedbackMessage, which produce the share text and
 * the encoded results URL used by both the tweet and the feedback dialog.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.client.PostToWall;
import com.tm.device.TabViewDeviceInfo;
import com.tm.device.ViewDebug;
import com.tm.device.ViewDeviceBattery;
import com.tm.gui.ViewSpeedTestSummaryGraph_v2;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.ViewManageMonitorSummary;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.taskmanager.ViewTaskManager;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;
import com.tm.voice.ViewVoice;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ViewSpeedTestSummary_v2 extends Activity {

	private static final String TAG = "RO.Speedtest.Summary";

	public final static String APP_START = "StartSpeedtestSummary";

	/**
	 * Shared by the share, info and help dialogs; each opening replaces the previous reference.
	 */
	protected AlertDialog infoDialog;

	private View infoLayout;

	/**
	 * Intent for the PostToWall screen; created in onCreate, filled with the results in onStart
	 * and given the user's comment when the share dialog is confirmed.
	 */
	Intent mySpeeds;

	/**
	 * Comment field of the most recently opened share dialog, read by StartFeedback_Listener at
	 * click time.
	 */
	EditText input;

	/**
	 * Holds the last bar container filled by getViews (the ping one), which onDestroy empties.
	 */
	private ViewGroup viewgroup;

	protected ListView m_listView;

	private TextView tvResult;

	// Variables
	int nDownlinkMeasure;
	int nUplinkMeasure;
	int nPingMeasure;
	int nDownlinkAverage;
	int nUplinkAverage;
	int nPingAverage;
	int videoLoadTime;
	int videoPlayTime;
	int videoStallTime;
	int videoPlayoutTime;
	double dLatitude;
	double dLongitude;
	String videoCodec;
	Intent tweetIntent;

	@Override
	public void onStart() {
		super.onStart();

		try {
			// Relies on onCreate having created mySpeeds; if it failed earlier the resulting
			// exception is caught and logged below.
			mySpeeds.putExtra("dl_measure", nDownlinkMeasure);
			mySpeeds.putExtra("ul_measure", nUplinkMeasure);
			mySpeeds.putExtra("ping_measure", nPingMeasure);
			mySpeeds.putExtra("dl_average", nDownlinkAverage);
			mySpeeds.putExtra("ul_average", nUplinkAverage);
			mySpeeds.putExtra("ping_average", nPingAverage);
			mySpeeds.putExtra("lat", dLatitude);
			mySpeeds.putExtra("lon", dLongitude);

			getViews(nUplinkAverage, nUplinkMeasure, nDownlinkAverage,
					nDownlinkMeasure, nPingAverage, nPingMeasure);

			// The video rows stay hidden unless engineering mode is on and the manual video test
			// is enabled.
			if (LocalPreferences.getEngineeringModeState() != 0
					&& LocalPreferences.getManualVideotest_enabled()) {
				findViewById(R.id.fourthstroke).setVisibility(View.VISIBLE);

				TextView txtview = (TextView) findViewById(R.id.video_load_time);
				txtview.setVisibility(View.VISIBLE);
				txtview.setText("Video Load time " + videoLoadTime + " [ms]");

				TextView txtview1 = (TextView) findViewById(R.id.video_playout_time);
				txtview1.setVisibility(View.VISIBLE);
				txtview1.setText("Video Play time (w/o stalls)" + videoPlayoutTime
						+ " [ms]");

				TextView txtview2 = (TextView) findViewById(R.id.video_play_time);
				txtview2.setVisibility(View.VISIBLE);
				int delta = videoPlayTime-videoPlayoutTime;
				// The play time including stalls is shown only when it exceeds the stall-free time
				// by more than a second and that time is positive; for example 5400 and 4000 show
				// 5400, while 4500 and 4000 show 4000.
				if (delta > 1000 && videoPlayoutTime > 0) {
					txtview2.setText("Video Play time (incl. stalls)" + videoPlayTime
							+ " [ms]");
				} else{
					txtview2.setText("Video Play time (incl. stalls)" + videoPlayoutTime
							+ " [ms]");}

				TextView txtview3 = (TextView) findViewById(R.id.video_stall_time);
				txtview3.setVisibility(View.VISIBLE);
				// Stalls of one second or less are shown as 0; for example 800 ms displays "0
				// [ms]".
				if (videoStallTime > 1000)
					txtview3.setText("Video Stall time " + videoStallTime + " [ms]");
				else
					txtview3.setText("Video Stall time 0 [ms]");

				TextView txtview4 = (TextView) findViewById(R.id.video_codec);
				txtview4.setVisibility(View.VISIBLE);
				txtview4.setText("Video: " + videoCodec);
			}

			// Runs on every start, so the tweet intent and its button are rebuilt each time the
			// screen becomes visible.
			addTwitterFeed();
		} catch (Exception ex) {
			LOG.stackTrace(TAG, ex);
		}
	}

	/**
	 * Builds a plain-text send intent holding the share comment followed by the index.php results
	 * URL, and shows the tweet icon only if an installed activity from a package starting with
	 * com.twitter.android can take it. The first such match becomes the explicit target, so the
	 * chooser is skipped. If none matches, the icon keeps its layout visibility and only a log
	 * line is written.
	 */
	private void addTwitterFeed() {
		try {
			tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
			tweetIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			String strMsg = getFacebookComment() + " "
					+ getUrlForFeedbackMessage("index.php");
			tweetIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMsg);
			tweetIntent.setType("text/plain");

			PackageManager packManager = getPackageManager();
			List<ResolveInfo> resolvedInfoList = packManager
					.queryIntentActivities(tweetIntent,
							PackageManager.MATCH_DEFAULT_ONLY);

			boolean resolved = false;
			for (ResolveInfo resolveInfo : resolvedInfoList) {
				if (resolveInfo.activityInfo.packageName
						.startsWith("com.twitter.android")) {
					tweetIntent.setClassName(
							resolveInfo.activityInfo.packageName,
							resolveInfo.activityInfo.name);
					resolved = true;
					break;
				}
			}
			if (resolved) {
				ImageView ivTweet = (ImageView) findViewById(R.id.evnedex_speedtest_twitterR);
				ivTweet.setVisibility(View.VISIBLE);
				ivTweet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Reads the field at click time, so it always sends the intent built by
						// the latest addTwitterFeed call.
						startActivityForResult(tweetIntent, 0);
					}
				});
			} else {
				LOG.dd(TAG, "No TwitterClient found");
			}
		} catch (Exception ex) {
			LOG.stackTrace(TAG, ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which is why it sits outside the try block.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			setContentView(R.layout.speedtest_summary_v2);

			View startSpeedtest = findViewById(R.id.start_speedtest);
			startSpeedtest.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(),
							SpeedTest.class);
					startActivity(startIntent);
					// Each navigation button finishes this screen after starting the target, so
					// the summary does not stay below it.
					finish();
				}
			});

			View startStats = findViewById(R.id.start_tasks);
			startStats.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(), ViewTaskManager.class);
					startActivity(startIntent);
					finish();
				}
			});

			View startHistory = findViewById(R.id.logfile);
			startHistory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(), HistoryMapView.class);
					startActivity(startIntent);
					finish();
				}
			});

			View startTraffic = findViewById(R.id.start_traffic);
			startTraffic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(), ViewManageMonitorSummary.class);
					startActivity(startIntent);
					finish();
				}
			});

			View startVoice = findViewById(R.id.start_voice);
			startVoice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(), ViewVoice.class);
					startActivity(startIntent);
					finish();
				}
			});

			View feedbackstartR = findViewById(R.id.evnedex_speedtest_feedbackR);
			feedbackstartR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendFeedback();
				}
			});

			// Created before the extras are read, so it exists even if reading them fails.
			mySpeeds = new Intent(getApplicationContext(), PostToWall.class);
			mySpeeds.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			// If the launching intent has no extras, getExtras yields null and the next line
			// throws; the catch logs it and every result field keeps its default of zero. Missing
			// keys likewise give 0, 0.0 or a null codec.
			final Bundle bundle = getIntent().getExtras();
			nUplinkMeasure = bundle.getInt("ul.speed");
			nUplinkAverage = bundle.getInt("ul.fb");
			nDownlinkMeasure = bundle.getInt("dl.speed");
			nDownlinkAverage = bundle.getInt("dl.fb");
			nPingMeasure = bundle.getInt("ping.min");
			nPingAverage = bundle.getInt("ping.fb");
			dLatitude = bundle.getDouble("lat");
			dLongitude = bundle.getDouble("lon");
			videoLoadTime = bundle.getInt("video.load");
			videoPlayTime = bundle.getInt("video.play");
			videoStallTime = bundle.getInt("video.stall");
			videoPlayoutTime = bundle.getInt("video.playout");
			videoCodec = bundle.getString("video.codec");
		} catch (Exception ex) {
			LOG.stackTrace(TAG, ex);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		finish();
	}

	/**
	 * Opens the share dialog, prefilled with the same text as the tweet. The preview image is
	 * loaded from picture.php with the same encoded results on a background thread, as the UI
	 * thread may not open network connections, and set once read. A malformed URL or I/O failure
	 * is logged and leaves the image unset.
	 */
	private void sendFeedback() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		infoLayout = inflater.inflate(R.layout.share_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(infoLayout);
		infoDialog = builder.create();
		infoDialog.show();

		Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
		ok_button.setOnClickListener(new StartFeedback_Listener(infoDialog, mySpeeds));

		Button cancel_button = (Button) infoLayout
				.findViewById(R.id.info_cancel);
		cancel_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

		// The preview image is loaded after the dialog is shown; if the bytes cannot be decoded,
		// decodeStream gives null and the view is set to no image.
		final ImageView ivScreen = (ImageView) infoLayout.findViewById(R.id.speedtest_result_min);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String img_url = getUrlForFeedbackMessage("picture.php");
					LOG.dd(TAG, img_url);
					URL url = new URL(img_url);
					final Bitmap bmp = BitmapFactory.decodeStream(url.openConnection()
							.getInputStream());

					// Hands the bitmap back to the UI thread, since views may only be changed
					// there.
					ivScreen.post(new Runnable() {
						@Override
						public void run() {
							ivScreen.setImageBitmap(bmp);
						}
					});
				} catch (MalformedURLException e) {
					LOG.stackTrace(TAG, e);
				} catch (IOException e) {
					LOG.stackTrace(TAG, e);
				}
			}
		}).start();

		// Prefilled with the same comment the tweet uses; an empty string when any ranking is
		// unavailable.
		input = (EditText) infoLayout.findViewById(R.id.editComment);
		input.setText(getFacebookComment());

	}

	@SuppressWarnings("deprecation")
	private String getUrlForFeedbackMessage(String strScript) {
		String strHandsetModel = "";
		try {
			// HTC devices send only the model; others send the uppercased manufacturer and the
			// model, such as "SAMSUNG GT-I9300".
			if (Build.MANUFACTURER.equals("HTC")) {
				strHandsetModel = Build.MODEL;
			} else {
				strHandsetModel = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;
			}
		} catch (Exception ex) {
			LOG.stackTrace(TAG, ex);
		}

		String strTMPlus = "";
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		if (config.isTMPlus()) {
			strTMPlus = "Plus";
		}

		String strBaseurl = config.getFacebookFeedbackURL();
		String strResources = "dlm=" + nDownlinkMeasure + "&ulm="
				+ nUplinkMeasure + "&pm=" + nPingMeasure + "&dla="
				+ nDownlinkAverage + "&ula=" + nUplinkAverage + "&pa="
				+ nPingAverage + "&tm=" + strTMPlus + "&hm=" + strHandsetModel
				+ "&op=" + SpeedTestUtils.getNetworkOperator() + "&lon=" + dLongitude
				+ "&lat=" + dLatitude;

		// The replacements add only percent signs, digits and letters, none of which a later
		// replace touches, so their order is harmless.
		String strResourcesEncoded = "?res=" + Base64.encodeToString(strResources.getBytes(), Base64.NO_WRAP).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");

		String img_url = strBaseurl + strScript + strResourcesEncoded;

		return img_url;
	}

	/**
	 * Cancels the dialog it was built with; used by the OK buttons of the info and help dialogs
	 * and the cancel button of the share dialog.
	 */
	class CancelDialog_Listener implements View.OnClickListener {

		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			mDialog = dialog;
		}

		public void onClick(View v) {
			mDialog.cancel();
		}
	}

	/**
	 * Sums the three rankings from SpeedTestUtils, with ping ranked the inverted way, and picks a
	 * verdict text: a sum of 2 or less is worse, 3 to 6 good, above 6 better. For example rankings
	 * 1, 2 and 1 sum to 4 and give the good text. The verdict is followed by the network operator
	 * and the closing phrase. If any ranking is -1, an empty string is returned, so the tweet
	 * starts with a space before the URL.
	 */
	private String getFacebookComment() {
		int nDownloadRanking = SpeedTestUtils.getRanking(nDownlinkMeasure,
				nDownlinkAverage, false);
		int nUploadRanking = SpeedTestUtils.getRanking(nUplinkMeasure,
				nUplinkAverage, false);
		int nPingRanking = SpeedTestUtils.getRanking(nPingMeasure,
				nPingAverage, true);
		int nSum = nDownloadRanking + nUploadRanking + nPingRanking;
		String sRes = "";
		if (nDownloadRanking == -1 || nUploadRanking == -1 || nPingRanking == -1) {
			sRes = "";
		} else {
			if (nSum <= 2) {
				sRes += (getString(R.string.evnedex_facebook_share_worse));
			} else if (nSum > 2 && nSum <= 6) {
				sRes += (getString(R.string.evnedex_facebook_share_good));
			} else if (nSum > 6) {
				sRes += (getString(R.string.evnedex_facebook_share_better));
			}
			sRes += " " + SpeedTestUtils.getNetworkOperator() + " "
					+ getString(R.string.evnedex_facebook_share_with_tm);
		}
		return sRes;
	}

	/**
	 * Closes the info dialog and then opens the e-mail flow for the given activity.
	 */
	class MailTo_Listener implements View.OnClickListener {
		private final AlertDialog mDialog;
		private final ViewSpeedTestSummary_v2 mVms;

		public MailTo_Listener(AlertDialog dialog, ViewSpeedTestSummary_v2 vms) {
			mDialog = dialog;
			mVms = vms;
		}

		public void onClick(View v) {
			mDialog.cancel();
			Tools.sendEmail(mVms);
		}
	}

	private final class StartFeedback implements View.OnClickListener {
		public StartFeedback() {
		}

		public void onClick(View view) {
			sendFeedback();
		}
	}

	// Start ShareActivity
	class StartFeedback_Listener implements View.OnClickListener {

		View.OnClickListener startFeedback = new StartFeedback();

		private final AlertDialog mDialog;
		private final Intent mIntent;

		public StartFeedback_Listener(AlertDialog dialog, Intent mySpeeds) {
			mDialog = dialog;
			mIntent = mySpeeds;
		}

		/**
		 * Stores the trimmed comment on the outer mySpeeds field; sendFeedback passes that same
		 * intent as mIntent, so the comment travels with the intent that is started.
		 */
		public void onClick(View v) {
			LOG.dd(TAG, "Start FeedbackService");
			final String value = input.getText().toString().trim();
			mySpeeds.putExtra("Comment", value);
			mDialog.cancel();
			startActivityForResult(mIntent, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LOG.dd(TAG, getClass().getSimpleName() + ".onResume() ended");
	}

	@Override
	public void onBackPressed() {

		// Back always goes to a new speed test screen rather than to whatever lay below, and this
		// screen is finished.
		Intent startIntent = new Intent(getApplicationContext(),
				SpeedTest.class);
		startActivity(startIntent);
		finish();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If getViews never ran, viewgroup is null; the resulting exception is logged and
			// shutdown continues.
			viewgroup.removeAllViews();
		} catch (Exception ex) {
			LOG.stackTrace(TAG, ex);
		}

		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");
	}

	/**
	 * Formats a rate given in kbps: below 1000 the float is printed as is, so 850 becomes
	 * "850.0kbps"; from 1000 it is divided by 1000 and rounded to two places, so 2500 becomes
	 * "2.5Mbps".
	 */
	private static String getmeasurevalue(float nmeasurevaluedisplay) {

		String nmeasurevalue = "";

		if (nmeasurevaluedisplay < 1000) {

			nmeasurevalue = (nmeasurevaluedisplay) + "kbps";

		} else if (nmeasurevaluedisplay >= 1000) {

			nmeasurevalue = roundScale2((nmeasurevaluedisplay / 1000))
					+ "Mbps";
		}

		return nmeasurevalue;
	}

	/**
	 * Rounds to two decimals with Math.rint, which sends exact halves to the even neighbour; for
	 * example 0.125 gives 12.5, rounded to 12, and so returns 0.12.
	 */
	public static double roundScale2(double d) {
		return (Math.rint(d * 100) / 100);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu);

		// Returning true makes the inflated menu visible.
		return true;
	}

	/**
	 * Each known item opens an activity or a dialog, and then the superclass decides the return
	 * value; an unknown id only reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final int id = item.getItemId();

		if (R.id.menu_debug == id) {
			Intent myIntent = new Intent(getApplicationContext(),
					ViewDebug.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			result = super.onOptionsItemSelected(item);

		} else if (R.id.menu_software_info == id) {
			Intent myIntent = new Intent(getApplicationContext(),
					TabViewDeviceInfo.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// The content selector picks which tab TabViewDeviceInfo opens; the network stats item
			// passes a different value below.
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			result = super.onOptionsItemSelected(item);

		} else if (R.id.device_device_stats == id) {
			Intent myIntent = new Intent(getApplicationContext(),
					ViewDeviceBattery.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(myIntent);
			result = super.onOptionsItemSelected(item);

		} else if (R.id.device_network_stats == id) {
			Intent myIntent = new Intent(getApplicationContext(),
					TabViewDeviceInfo.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			result = super.onOptionsItemSelected(item);

		} else if (R.id.preferences == id) {
			Intent myIntent = new Intent(getApplicationContext(),
					PreferenceSettings.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(myIntent);
			result = super.onOptionsItemSelected(item);

		} else if (R.id.info == id) {

			infoLayout = inflater.inflate(R.layout.info_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			// If the package lookup fails, the dialog shows the name "unknown" with version code
			// 0.
			int iVersionCode = 0;
			String sVersionName;
			try {
				PackageInfo packageInfo = TMCoreMediator.getAppContext().getPackageManager().getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);
				sVersionName = packageInfo.versionName;
				iVersionCode = packageInfo.versionCode;
			} catch (Exception e) {
				sVersionName = "unknown";
			}
			infoDialog = builder.create();
			TextView tv = (TextView) infoLayout.findViewById(R.id.app_version_long);
			// The version line is only filled if the inflated layout contains that text view.
			if (tv != null) {
				tv.setText("version "+sVersionName+" (vc "+iVersionCode+")");
			}
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			RelativeLayout lMailTo = (RelativeLayout) infoLayout.findViewById(R.id.email);
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog,
					ViewSpeedTestSummary_v2.this));

			result = super.onOptionsItemSelected(item);

		} else if (R.id.help == id) {

			infoLayout = inflater.inflate(R.layout.help_dialog_speedtestsummary,
					(ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);
			infoDialog = builder.create();
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			result = super.onOptionsItemSelected(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Fills the download, upload and ping blocks, each with a bar, its value, a colour and a
	 * comparison text. Each bar container is emptied first, as onStart runs again on a return.
	 * Only ping passes true so that lower values count as better. The parameters hide the fields of
	 * the same names.
	 */
	private void getViews(int nUplinkAverage, int nUplinkMeasure,
			int nDownlinkAverage, int nDownlinkMeasure, int nPingAverage,
			int nPingMeasure) {

		viewgroup = (ViewGroup) findViewById(R.id.trafficsummaryR);
		viewgroup.removeAllViews();
		viewgroup.addView(ViewSpeedTestSummaryGraph_v2.getBarView(
				getApplicationContext(), nDownlinkMeasure, nDownlinkAverage,
				false));

		// tvResult is reused for each text view in turn; each metric gets its value, two labels
		// coloured by SpeedTestUtils, and the two comparison texts.
		tvResult = (TextView) findViewById(R.id.download_value);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nDownlinkMeasure, nDownlinkAverage, false));
		tvResult.setText(getmeasurevalue(nDownlinkMeasure));
		tvResult = (TextView) findViewById(R.id.download_txt_2);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nDownlinkMeasure, nDownlinkAverage, false));
		tvResult = (TextView) findViewById(R.id.download_result);
		tvResult.setText(getTextValue(nDownlinkMeasure, nDownlinkAverage, false)[0]);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nDownlinkMeasure, nDownlinkAverage, false));
		tvResult = (TextView) findViewById(R.id.download_users_txt);
		tvResult.setText(getTextValue(nDownlinkMeasure, nDownlinkAverage, false)[1]);

		viewgroup = (ViewGroup) findViewById(R.id.uploadsummaryR);
		viewgroup.removeAllViews();
		viewgroup.addView(ViewSpeedTestSummaryGraph_v2.getBarView(
				getApplicationContext(), nUplinkMeasure, nUplinkAverage, false));

		tvResult = (TextView) findViewById(R.id.upload_value);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nUplinkMeasure, nUplinkAverage, false));
		tvResult.setText(getmeasurevalue(nUplinkMeasure));
		tvResult = (TextView) findViewById(R.id.upload_txt_2);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nUplinkMeasure, nUplinkAverage, false));
		tvResult = (TextView) findViewById(R.id.upload_result);
		tvResult.setText(getTextValue(nUplinkMeasure, nUplinkAverage, false)[0]);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nUplinkMeasure, nUplinkAverage, false));
		tvResult = (TextView) findViewById(R.id.upload_users_txt);
		tvResult.setText(getTextValue(nUplinkMeasure, nUplinkAverage, false)[1]);

		viewgroup = (ViewGroup) findViewById(R.id.pingsummaryR);
		viewgroup.removeAllViews();
		viewgroup.addView(ViewSpeedTestSummaryGraph_v2.getBarView(
				getApplicationContext(), nPingMeasure, nPingAverage, true));

		tvResult = (TextView) findViewById(R.id.ping_value);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nPingMeasure, nPingAverage, true));
		// Ping is shown as raw milliseconds, not passed through getmeasurevalue.
		tvResult.setText(nPingMeasure + "ms");
		tvResult = (TextView) findViewById(R.id.ping_txt_2);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nPingMeasure, nPingAverage, true));
		tvResult = (TextView) findViewById(R.id.ping_result);
		tvResult.setText(getTextValue(nPingMeasure, nPingAverage, true)[0]);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nPingMeasure, nPingAverage, true));
		tvResult = (TextView) findViewById(R.id.ping_users_txt);
		tvResult.setText(getTextValue(nPingMeasure, nPingAverage, true)[1]);

	}

	@SuppressWarnings("deprecation")
	private String[] getTextValue(int measure, int average, boolean isPing) {
		String[] strValue = new String[2];

		if (isPing) {
			// a higher ping time means a slower connection
			if (measure >= average * 1.2) {
				strValue[0] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_slower);
				strValue[1] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_otherusers);
			} else if (measure < average * 0.8) {
				strValue[0] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_faster);
				strValue[1] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_otherusers);
			} else {
				strValue[0] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_comparable);
				strValue[1] = getApplicationContext()
						.getString(
								R.string.evnedex_gui_statstmspeedtestsummary_otherusers_compare);
			}
		} else {
			if (measure >= average * 1.2) { // better than actual group
				strValue[0] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_faster);
				strValue[1] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_otherusers);
			} else if (measure < average * 0.8) {
				strValue[0] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_slower);
				strValue[1] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_otherusers);
			} else {
				strValue[0] = getApplicationContext().getString(
						R.string.evnedex_gui_statstmspeedtestsummary_comparable);
				strValue[1] = getApplicationContext()
						.getString(
								R.string.evnedex_gui_statstmspeedtestsummary_otherusers_compare);
			}
		}

		return strValue;
	}

}

/*
 * Runs an interactive network speed test and shows its progress on a rotating-needle gauge, a
 * six-slot digit display and a result bar. The activity builds the test engine in onCreate and
 * receives its progress through onTestMessage. It answers each message by moving the gauge,
 * filling result fields, setting the engine's next state or posting the next code to the engine's
 * handler. A run passes through download, upload, ping and website phases, can go on to a video
 * playback test, and ends in finishTest or finishTestQuick. lastSpeedValue is shared by every
 * gauge update, so each needle animation starts where the previous one ended.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tm.location.DeviceLocationView;
import com.tm.monitoring.ConnectionMonitor;
import com.tm.monitoring.Monitor;
import com.tm.prefs.local.LocalPrefs;
import com.tm.res.AnimIds;
import com.tm.res.Colors;
import com.tm.res.DrawableIds;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.util.ActivityLauncher;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;
import com.tm.util.NetworkUtils;
import com.tm.util.ThumbnailTask;

/**
 * Displays the speed gauge and runs the speed test.
 */
public class SpeedTestActivity extends Activity implements Handler.Callback, TestMessageListener {

	// upper end of the gauge scale
	private static int MAX_SCALE_BYTES = 150000;

	// UI elements
	Button startButton, historyButton;

	/**
	 * Speedometer face image that doubles as a start control: startTest removes its click listener
	 * for the length of a run, and resetToStart puts startClicker back.
	 */
	ImageView startView;

	/**
	 * Rotated by updateSpeedDisplay around its centre, taken from its current width and height;
	 * before layout those are 0, which puts the pivot at its top-left corner.
	 */
	ImageView needleImage;

	// layout for the number images
	LinearLayout numberContainer;

	// number views
	ImageView[] numberViews;

	// animation for rotating the needle
	Animation needleAnimation;

	// handler for uihandler messages
	Handler uiHandler;

	/**
	 * Labels under the test video, looked up in the 701 branch of onTestMessage; they stay null
	 * until the first video test, which is why resetUi checks each one.
	 */
	TextView videoText, loadTimeText,
	playTimeText, stallTimeText;
	
	/**
	 * Looked up again on every 704 tick and set to the playback position as a share of one minute.
	 */
	ProgressBar videoProgress;

	// speed test engine
	SpeedTestEngine engine;
	/**
	 * Test settings taken from Monitor in onCreate; they decide whether the video selector is
	 * offered and supply its video ids.
	 */
	TestConfig testConfig;

	// wakelock for preventing the phone from going to sleep when
	// testing
	PowerManager.WakeLock wakeLock;

	// webview for testing the website test
	WebView webView;

	// dialog for showing a wait screen when submitting speed test results
	AlertDialog waitDialog;

	// a temp value for storing the current status
	String statusText;

	// started again on every resume
	DeviceLocationView mapView;

	// view playing the test video
	CustomVideoView videoView;

	// video timestamps for computing the playback duration
	long lastVideoTimestamp, playDuration;

	// identifiers for the video sequence
	String[] videoIds; 

	/**
	 * Counts code-200 messages reaching handleMessage; when it reaches the number of video ids,
	 * the selector is scrolled and the count starts again at zero.
	 */
	int scrollIndex = 0;

	// true while the video test allows rotating the screen
	boolean landscape = false;

	// tracks the last displayed speed value, used for rotating the speed gauge
	int lastSpeedValue;

	// used for limiting the speed updates.
	long lastUpdateTime;

	// onclick listener for starting the test.
	View.OnClickListener startClicker = new StartClickListener(this);

	/**
	 * Updates a progress bar by the specified value
	 */
	private void setProgressBar(int id, int progress) {
		// The bar is made visible before its value is set, so a hidden bar still shows the new
		// progress.
		ProgressBar bar = (ProgressBar)findViewById(id);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(progress);
	}

	/**
	 * Sets the text that is shown above the speed gauge.
	 */
	private void setSpeedoText(String txt) {
		TextView vw = (TextView)findViewById(IdRes.textview_speedo);
		vw.setText(txt);
	}

	/**
	 * Changes the landscape state of the activity. Without landscape the
	 * activity is locked to portrait.
	 */
	private void setLandscape(boolean isLandscape) {
		landscape = isLandscape;
		if (!landscape) {
			// A retained non-configuration object, if there is one, must be a Configuration or the
			// cast fails; it is forced to portrait and passed through the base class's
			// onConfigurationChanged before the orientation request.
			Object data = getLastNonConfigurationInstance();
			if (data != null) {
				Configuration config = (Configuration)data;

				config.orientation = Configuration.ORIENTATION_PORTRAIT;
				super.onConfigurationChanged(config);
			}
			// Portrait lock applies in every phase except video playback.
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Sensor orientation lets the device rotate, which reaches onConfigurationChanged and
			// its landscape layout while landscape is true.
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Maps a speed value to the needle angle. The scale is split into six
	 * sections of 45 degrees each.
	 */
	private static float speedToAngle(int speed) {
		// Six sections of 45 degrees each cover -45 to 225 degrees, and sectionWidths holds each
		// section's span in speed units, so one degree stands for a larger speed step higher up
		// the scale. For example, 1000 gives -45 + 1000 × 45/2000 = -22.5, and 7500 gives 45 +
		// 2501 × 45/5000 ≈ 67.5.
		float[] limits = {2000.0f, 5000.0f, 10000.0f, 25000.0f, 50000.0f, MAX_SCALE_BYTES};
		float[] startAngles = {-45.0f, 0.0f, 45.0f, 90.0f, 135.0f, 180.0f};
		float[] sectionAngles = {45.0f, 45.0f, 45.0f, 45.0f, 45.0f, 45.0f};
		float[] sectionWidths = {2000.0f, 3000.0f, 5000.0f, 15000.0f, 25000.0f, 100000.0f};

		float angle = 0.0f;

		// Zero lands at -45 here, and a negative speed gives an angle below -45.
		if (speed <= limits[0]) {
			angle = startAngles[0] + speed * (sectionAngles[0] / sectionWidths[0]);
		} else if (speed > limits[0] && speed <= limits[1]) {
			// Each later section adds one to the offset, so a speed just past a limit, such as
			// 2001, maps to 0 + 2 × 45/3000 = 0.03 degrees.
			angle = startAngles[1] + (speed - limits[0] + 1.0f) * (sectionAngles[1] / sectionWidths[1]);
		} else if (speed > limits[1] && speed <= limits[2]) {
			angle = startAngles[2] + (speed - limits[1] + 1.0f) * (sectionAngles[2] / sectionWidths[2]);
		} else if (speed > limits[2] && speed <= limits[3]) {
			angle = startAngles[3] + (speed - limits[2] + 1.0f) * (sectionAngles[3] / sectionWidths[3]);
		} else if (speed > limits[3] && speed <= limits[4]) {
			angle = startAngles[4] + (speed - limits[3] + 1.0f) * (sectionAngles[4] / sectionWidths[4]);
		} else if (speed > limits[4] && speed <= limits[5]) {
			angle = startAngles[5] + (speed - limits[4] + 1.0f) * (sectionAngles[5] / sectionWidths[5]);
		} else {
			angle = startAngles[5] + sectionAngles[5];
		}
		// Speeds above MAX_SCALE_BYTES keep the needle at the scale end, 225 degrees.
		return angle;
	}

	/**
	 * Reset the UI.  Hides the video views and shows the gauge again.
	 */
	final void resetUi() {

		// Each flag records whether one video-test or selector view was visible before being
		// hidden; together they decide below whether the gauge has to be brought back.
		boolean vvis = false;
		boolean vtxt = false;
		boolean vloa = false;
		boolean vpla = false;
		boolean vsta = false;
		boolean res_bar = false;
		boolean loadingContainer = false;
		boolean videoselector = false;
		boolean txtVideoHint = false;

		// The video fields are null until a video test has run, hence the checks.
		if (videoView != null) {
			if (videoView.getVisibility() == View.VISIBLE) {
				vvis = true;
			}
			videoView.setVisibility(View.GONE);
		}

		if (videoText != null) {
			if (videoText.getVisibility() == View.VISIBLE) {
				vtxt = true;
			}
			videoText.setVisibility(View.GONE);		
		}

		if (loadTimeText != null) {
			if (loadTimeText.getVisibility() == View.VISIBLE) {
				vloa = true;
			}
			loadTimeText.setVisibility(View.GONE);
		}

		if (playTimeText != null) {	
			if (playTimeText.getVisibility() == View.VISIBLE) {
				vpla = true;
			}
			playTimeText.setVisibility(View.GONE);
		}

		if (stallTimeText != null) {
			if (stallTimeText.getVisibility() == View.VISIBLE) {
				vsta = true;
			}
			stallTimeText.setVisibility(View.GONE);
		}

		// The remaining views are looked up fresh without null checks, so the layout must contain
		// them.
		View view = findViewById(IdRes.elem_speedtest_sec_button_bar);		
		if (view.getVisibility() == View.VISIBLE) {
			res_bar = true;
		}

		View view2 = findViewById(IdRes.progressBar);		
		if (view2.getVisibility() == View.VISIBLE) {
			loadingContainer = true;
		}

		View view3 = findViewById(IdRes.videoselectorR);		
		if (view3.getVisibility() == View.VISIBLE) {
			videoselector = true;
		}

		View view4 = findViewById(IdRes.videoHintTxt);		
		if (view4.getVisibility() == View.VISIBLE) {
			txtVideoHint = true;
		}

		// The gauge and start/history bar are restored only when one of these views was showing;
		// after a plain test only the result fields, bars and digits below are reset.
		if (vvis || vtxt || vloa || vpla || vsta || res_bar || 
				loadingContainer || videoselector || txtVideoHint) {
			/* reset gauge */
			findViewById(IdRes.speedo).setVisibility(View.VISIBLE);
			findViewById(IdRes.needle).setVisibility(View.VISIBLE);
			findViewById(IdRes.numbercontainer).setVisibility(View.VISIBLE);
			findViewById(IdRes.textview_speedo).setVisibility(View.VISIBLE);

			((RelativeLayout)findViewById(IdRes.elem_speedtest_result_bar)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(IdRes.elem_speedtest_start_history_button_bar)).setVisibility(View.VISIBLE);
			((RelativeLayout)findViewById(IdRes.elem_speedtest_sec_button_bar)).setVisibility(View.GONE);
			((ProgressBar)findViewById(IdRes.progressBar)).setVisibility(View.GONE);
			((HorizontalScrollView)findViewById(IdRes.videoselectorR)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(IdRes.testVideoRlt)).setVisibility(View.GONE);

			// The selection prompt text is restored before the hint is hidden, so the next
			// selector starts with it.
			TextView txt = (TextView)findViewById(IdRes.videoHintTxt);
			txt.setText(getString(StringIds.evnedex_speedo_video_selection));
			txt.setVisibility(View.GONE);
		}	

		// Every result field shows a dash until its phase reports.
		String dash = "-";
		((TextView)findViewById(IdRes.speedtest_download_txt)).setText(dash);
		((TextView)findViewById(IdRes.speedtest_upload_txt)).setText(dash);
		((TextView)findViewById(IdRes.speedtest_ping_txt)).setText(dash);
		((TextView)findViewById(IdRes.speedtest_website_txt)).setText(dash);

		ProgressBar bar;
		// All four phase bars go back to visible and empty, whatever state the last run left them
		// in.
		bar = (ProgressBar)findViewById(IdRes.ProgressBarDownload);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		bar = (ProgressBar)findViewById(IdRes.ProgressBarUpload);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		bar = (ProgressBar)findViewById(IdRes.ProgressBarPing);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		bar = (ProgressBar)findViewById(IdRes.ProgressBarWebsite);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		// numberContainer is null until initSpeedometer has created it. Slots are written right to
		// left, so i = 3 puts the separator in slot 2 and the display reads 00,000, the layout
		// used for speeds under 100000.
		if (numberContainer != null) {
			for (int i = 0; i < 6; i++) {
				if (i == 3) {
					((ImageView)numberContainer.getChildAt(5-i)).setImageResource(DrawableIds.speedometer_comma);
				} else {
					((ImageView)numberContainer.getChildAt(5-i)).setImageResource(DrawableIds.speedometer_number_00);
				}
			}
		}
	}

	/**
	 * Throttles speed display updates. Limits updates to 10 per second.
	 *
	 * @param from the old value
	 * @param to the new value
	 */
	private void throttleUpdate(int from, int to) {
		long now = SystemClock.elapsedRealtime();
		// Calls closer than 100 ms to the last accepted one are dropped: after an accepted call,
		// calls 50 ms and 120 ms later draw only the second. elapsedRealtime keeps the gap
		// unaffected by wall-clock changes.
		if (now - lastUpdateTime < 100) {
			return;
		}
		lastUpdateTime = now;
		updateSpeedDisplay(from, to);
	}

	/**
	 * Shows the warning hint dialog for the speed test.
	 */
	static void showSpeedTestHint(SpeedTestActivity activity) {
		// Static and given the activity explicitly; both listeners receive the same activity, so
		// confirming or dismissing the dialog acts on that instance.
		HintDismissListener dismissListener = new HintDismissListener(activity);
		HintConfirmListener confirmListener = new HintConfirmListener(activity);
		String title = activity.getString(StringIds.evnedex_general_warning_hint);
		String text = activity.getString(StringIds.evnedex_speedo_hint);

		DialogBuilder builder = new DialogBuilder();
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setListener(confirmListener);
		builder.setButtonText(activity.getString(StringIds.evnedex_general_ok_do_not_ask));
		builder.setMode(DialogHelper.getDefaultMode());
		builder.setDismissListener(dismissListener);

		DialogHelper.show(activity, builder);
	}

	/**
	 * Starts the video feedback test
	 *
	 * @param currentVideoUri the video url
	 */
	void startVideoTest(String currentVideoUri) {
		// The gauge is hidden and the spinner shown at once, while the engine's handler only
		// receives code 705 one second later.
		hideSpeedoViews();
		ProgressBar progress = (ProgressBar) findViewById(IdRes.progressBar);
		progress.setVisibility(View.VISIBLE);

		// With a URL, the message carries it in a Bundle under KEY_CUSTOM_VIDEO_URL; with null,
		// the same code is sent with no data.
		if (currentVideoUri != null) {
			Bundle data = new Bundle();
			data.putString("KEY_CUSTOM_VIDEO_URL", currentVideoUri);

			Message msg = new Message();
			msg.what = 705;
			msg.setData(data);

			engine.handler.sendMessageDelayed(msg, 1000);

		} else {
			engine.handler.sendEmptyMessageDelayed(705, 1000);
		}
	}

	/**
	 * updates the ping field in the result bar
	 * on skipped ping or error
	 */
	private void showPingSkipped() {
		TextView ping = (TextView)findViewById(IdRes.speedtest_ping_txt);
		ping.setText("skipped");
	}

	/**
	 * Sets the text that is shown above the speed gauge, but with a resource
	 * id from StringIds
	 */
	private void setSpeedoValue(int resId) {
		// Takes a string resource id, unlike setSpeedoText, which takes literal text.
		TextView vw = (TextView)findViewById(IdRes.textview_speedo);
		vw.setText(resId);
	}

	/**
	 * Updates the speed display with the provided values
	 *
	 * Animates the gauge and the numbers below it.
	 *
	 * @param from the old speed value
	 * @param to the new speed value
	 */
	private void updateSpeedDisplay(int from, int to) {
		float angle, start;

		boolean thousands;

		// At 100000 and above the display shows one decimal place less: the last digit is dropped
		// and the separator moves one slot to the right.
		if (to >= 100000) thousands = true; else thousands = false;

		// The six slots are rebuilt on every call so that the separator can sit in slot 2 or slot
		// 3.
		numberContainer.removeAllViews();

		numberViews = new NumberView[6];

		// the value whose digits are shown
		int shownValue = to;

		// view type 1 shows a digit, type 2 the decimal separator
		try {
			// Slots 0, 1, 4 and 5 always hold digits; only slots 2 and 3 swap between digit and
			// separator.
			numberViews[0] = new NumberView(this, 1);
			numberViews[0].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[1] = new NumberView(this, 1);
			numberViews[1].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[4] = new NumberView(this, 1);
			numberViews[4].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[5] = new NumberView(this, 1);
			numberViews[5].setImageResource(DrawableIds.speedometer_number_00);

			if (thousands) {
				// drop the last digit and move the separator one place to the right
				shownValue = to / 10;
				numberViews[2] = new NumberView(this, 1);
				numberViews[2].setImageResource(DrawableIds.speedometer_number_00);
				numberViews[3] = new NumberView(this, 2);
				numberViews[3].setImageResource(DrawableIds.speedometer_comma);

			}else {
				numberViews[3] = new NumberView(this, 1);
				numberViews[3].setImageResource(DrawableIds.speedometer_number_00);
				numberViews[2] = new NumberView(this, 2);
				numberViews[2].setImageResource(DrawableIds.speedometer_comma);

			}

			numberContainer.addView(numberViews[0]);
			numberContainer.addView(numberViews[1]);
			numberContainer.addView(numberViews[2]);
			numberContainer.addView(numberViews[3]);
			numberContainer.addView(numberViews[4]);
			numberContainer.addView(numberViews[5]);

		} catch (Exception exception) {
			// the digits are still written below
		}

		int num, tmp_n, numberImageId;

		// The five lowest decimal digits of shownValue are written from the right, skipping the
		// separator slot. Under 100000, 12345 fills slots 5, 4 and 3 with 5, 4 and 3 and slots 1
		// and 0 with 2 and 1, reading 12,345; 123456 becomes 12345 and reads 123,45. Digits above
		// the fifth are not shown.
		tmp_n = shownValue;

		for (int i = 0; i < 5; i++) {
			num = tmp_n % 10;
			// For non-negative values num is 0 to 9; the default case is reached only for negative
			// input, where % gives a negative remainder.
			switch (num) {
			case 0: 
				numberImageId = DrawableIds.speedometer_number_00;
				break;
			case 1: 
				numberImageId = DrawableIds.speedometer_number_01; 
				break;
			case 2: 
				numberImageId = DrawableIds.speedometer_number_02;
				break;
			case 3: 
				numberImageId = DrawableIds.speedometer_number_03;
				break;
			case 4: 
				numberImageId = DrawableIds.speedometer_number_04;
				break;
			case 5: 
				numberImageId = DrawableIds.speedometer_number_05;
				break;
			case 6: 
				numberImageId = DrawableIds.speedometer_number_06;
				break;
			case 7: 
				numberImageId = DrawableIds.speedometer_number_07;
				break;
			case 8: 
				numberImageId = DrawableIds.speedometer_number_08;
				break;
			case 9: 
				numberImageId = DrawableIds.speedometer_number_09;
				break;
			default:
				numberImageId = DrawableIds.speedometer_number_00;
				break;
			}
			// In the high layout the separator is slot 3, so after two digits the rest shift one
			// slot further left; in the normal layout that shift happens after three digits,
			// around slot 2.
			if (thousands) {
				if (i < 2) {
					((ImageView)numberContainer.getChildAt(5-i)).setImageResource(numberImageId);
				} else {
					((ImageView)numberContainer.getChildAt(4-i)).setImageResource(numberImageId);
				}
			} else {
				if (i < 3) {
					((ImageView)numberContainer.getChildAt(5-i)).setImageResource(numberImageId);
				} else {
					((ImageView)numberContainer.getChildAt(4-i)).setImageResource(numberImageId);
				}
			}
			tmp_n /= 10;
		}

		// Both ends of the rotation come from speedToAngle, so the needle starts from the previous
		// value's angle instead of from zero.
		start = speedToAngle(from);
		angle = speedToAngle(to);

		// create a new animation for rotating views

		needleAnimation = new RotateAnimation(start, angle,
				needleImage.getWidth() / 2.0f,
				needleImage.getHeight() / 2.0f);
		needleAnimation.setStartOffset(0);
		// fillAfter keeps the needle at the end angle once the 20 ms rotation is over, so it stays
		// there until the next update.
		needleAnimation.setDuration(20);
		needleAnimation.setFillAfter(true);
		needleAnimation.setInterpolator(
				AnimationUtils.loadInterpolator(
						getApplicationContext(),
						android.R.anim.accelerate_decelerate_interpolator));

		needleImage.startAnimation(needleAnimation);
	}

	/**
	 * Marks the website is skipped in the result bar
	 */
	private void showWebsiteSkipped() {
		TextView website = (TextView)findViewById(IdRes.speedtest_website_txt);
		website.setText("skipped");
	}

	/**
	 * Animates the speed value and sends the value messages to the ui
	 */
	private void sendResultMessages(int fromValue, int lastMessage) {
		int delay;
		// Walks SpeedSteps.VALUES in array order and queues, as code 20, each value smaller than
		// the last one queued (starting from fromValue), 100 ms apart. If three values qualify
		// they go out at 0, 100 and 200 ms, and lastMessage follows at 1300 ms.
		int last = fromValue;
		delay = 0;

		// let the speedometer count down

		for (int i = 0; i < SpeedSteps.VALUES.length; i++) {
			if (SpeedSteps.VALUES[i] < last) {

				Message msg = engine.handler.obtainMessage(
						20,
						Integer.valueOf(SpeedSteps.VALUES[i]));

				engine.handler.sendMessageDelayed(msg, delay);

				delay += 100;
				last = SpeedSteps.VALUES[i];
			}
		}

		// A lastMessage of zero or less, as the error paths pass with -1, queues nothing further,
		// so no next phase is triggered.
		if (lastMessage > 0) {
			engine.handler.sendEmptyMessageDelayed(lastMessage, delay + 1000);
		}

	}

	/**
	 * Finishes the speed test and optionally shows the wait dialog while the
	 * feedback is submitted, based on the user's settings.
	 *
	 * Without feedback, returns to the start screen.
	 */
	final void finishTest() {
		// The result bar hides at once and the start/history bar slides back up;
		// HistoryHideListener receives that bar.
		final View view = findViewById(IdRes.elem_speedtest_start_history_button_bar);
		findViewById(IdRes.elem_speedtest_result_bar).setVisibility(View.GONE);

		// bring the start and history buttons back
		Animation slide_up = AnimationUtils.loadAnimation(
				getApplicationContext(), AnimIds.slide_up);

		slide_up.setAnimationListener(new HistoryHideListener(this, view));

		view.startAnimation(slide_up);

		// show feedback dialog
		boolean need_wait = false;

		// Feedback counts as enabled when the preference has never been written.
		SharedPreferences settings = LocalPrefs.getPrefs();

		boolean show_feedback = settings.getBoolean(
				"KEY_FEEDBACK_ENABLED", true);

		// With feedback on and a network, a wait dialog is shown and code 600 is sent; the 601
		// branch of onTestMessage closes the dialog later. Otherwise code 1 is sent and, a second
		// later, 101, the code onTestMessage answers with resetToStart.
		if (show_feedback && NetworkUtils.isNetworkAvailable()) {

			need_wait = true;

			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(SpeedTestActivity.this);

			// Back and outside touches don't close the dialog; its cancel button, wired to
			// CancelWaitListener, is the user's way out.
			dialog_builder.setCancelable(false);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(LayoutIds.dialog_general_wait, (ViewGroup)findViewById(IdRes.layout_root));

			waitDialog = dialog_builder.create();
			waitDialog.setView(layout, 0, 0, 0, 0);

			Button btn_cancel = (Button)layout.findViewById(IdRes.info_cancel);

			btn_cancel.setOnClickListener(new CancelWaitListener(this));

			waitDialog.show();

			engine.handler.sendEmptyMessage(600);
		}

		if (!need_wait) {
			// resume to normal
			engine.handler.sendEmptyMessage(1);
			engine.handler.sendEmptyMessageDelayed(101, 1000 /* delay */);

		}

		// The connection monitor, when present, is paused at the end of every run, full or quick.
		ConnectionMonitor cmonitor = Monitor.getConnectionMonitor();
		if (cmonitor != null) {
			// notify the monitor
			cmonitor.pause();
		}


	}

	/**
	 * Finishes a test that did not complete.
	 */
	private void  finishTestQuick() {

		// resume to normal
		engine.handler.sendEmptyMessage(1);
		// Same reset as the no-feedback path of finishTest, but with code 21, which onTestMessage
		// answers with resetUi followed by resetToStart; there is no wait dialog and no summary.
		engine.handler.sendEmptyMessageDelayed(21, 1000 /* delay */);

		ConnectionMonitor cmonitor = Monitor.getConnectionMonitor();
		if (cmonitor != null) {
			// notify the monitor
			cmonitor.pause();
		}
	}

	/**
	 * Resets the speed test.
	 */
	private void resetToStart() {
		setSpeedoValue(StringIds.evnedex_speedo_txt_click_to_start);
		// The needle animates from the last shown speed back to zero before lastSpeedValue is
		// cleared; clearing it first would make the animation run from 0 to 0.
		updateSpeedDisplay(lastSpeedValue, 0);

		lastSpeedValue = 0;

		// Re-enables the gauge face as a start control, undoing startTest.
		startView.setOnClickListener(startClicker);
	}

	/**
	 * Hides the various views associated with the speed meter
	 */
	private void hideSpeedoViews() {
		View speedo = findViewById(IdRes.speedo);
		if (speedo.getVisibility() != View.GONE) {
			speedo.setVisibility(View.GONE);
		}
		if (needleImage != null) {
			// clearAnimation drops the fill-after rotation, so the needle returns to its unrotated
			// image until the next update.
			needleImage.clearAnimation();
		}
		needleAnimation = null;

		View needle = findViewById(IdRes.needle);
		if (needle.getVisibility() != View.GONE) {
			needle.setVisibility(View.GONE);
		}
		View numbers = findViewById(IdRes.numbercontainer);
		if (numbers.getVisibility() != View.GONE) {
			numbers.setVisibility(View.GONE);
		}
		View txtspeedo = findViewById(IdRes.textview_speedo);
		if (txtspeedo.getVisibility() != View.GONE) {
			txtspeedo.setVisibility(View.GONE);
		}
		RelativeLayout barresult = (RelativeLayout) findViewById(IdRes.elem_speedtest_result_bar);
		// The result bar is made INVISIBLE rather than GONE, so it keeps its space in the layout.
		if (barresult.getVisibility() != View.INVISIBLE) {
			barresult.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Displays the video selection menu, or finishes the test when no video
	 * test is configured.
	 */
	private void showVideoSelectorOrStart() {
		
		// Without a video test the run ends here through resetUi and finishTest.
		if (!testConfig.isVideoTest()) {
			resetUi();
			finishTest();
			
		} else {
			hideSpeedoViews();
			
			View sec_bar = (RelativeLayout)findViewById(IdRes.elem_speedtest_sec_button_bar);
			sec_bar.setVisibility(View.VISIBLE);

			View txt = findViewById(IdRes.videoHintTxt);
			txt.setVisibility(View.VISIBLE);

			HorizontalScrollView sc_view = (HorizontalScrollView)findViewById(IdRes.videoselectorR);
			sc_view.setVisibility(View.VISIBLE);

			// Kept in a field because handleMessage compares scrollIndex with its length.
			videoIds = testConfig.getVideoIds(); 

			// views
			LinearLayout selector_ll = (LinearLayout)findViewById(IdRes.videoSelectorLl);
			selector_ll.removeAllViews();

			String tit, thumb;

			// For every id one entry is inflated and two background tasks are started: one loads a
			// thumbnail image built from the id and gets uiHandler, the other fills in the title.
			// The click listener gets the entry, the list, the id and the watch address.
			for (String vid : videoIds) {

				LayoutInflater inflater = (LayoutInflater) 
						getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

				LinearLayout video_ll = (LinearLayout) inflater.inflate(LayoutIds.elem_speedtest_video_selector_entry, null);

				ImageView img = (ImageView)video_ll.findViewById(IdRes.thumbImage);

				thumb = "http://img.youtube.com/vi/"+vid+"/hqdefault.jpg";

				ThumbnailTask loader = new ThumbnailTask(img, thumb, uiHandler);

				loader.execute(new String[0]);

				TextView title_txt = (TextView)video_ll.findViewById(IdRes.contentDescription);
				tit = "title";
				VideoTitleTask task_title = new VideoTitleTask(title_txt, vid, tit);

				task_title.execute(new String[0]);

				String currentVideoUri = "http://www.youtube.com/watch?v="+vid;
				video_ll.setOnClickListener(new VideoEntryClickListener(this, video_ll, selector_ll, vid, currentVideoUri));

				selector_ll.addView(video_ll);
			}
			selector_ll.invalidate();

			// Set click handler to cancel button
			Button cancel_btn = (Button)findViewById(IdRes.button_cancel);
			// The cancel button is rebound on every call, replacing any earlier listener.
			cancel_btn.setOnClickListener(new CancelVideoClickListener(this));
		}
	}

	/**
	 * Checks if the lottery window is still open. Resets the lottery
	 * settings once it has closed.
	 *
	 * @return true, if the lottery window is still open
	 */
	private static boolean isLotteryWindowOpen() {
		// Compares wall-clock time with the stored end time; at or before it the window counts as
		// open. Once past, the enabled, accepted and running flags are all cleared, so the lottery
		// branches in onTestMessage stop matching.
		long timestamp = System.currentTimeMillis();
		if (timestamp > LocalPrefs.getLotteryEndTime()) {
			LocalPrefs.setLotteryEnabled(false);
			LocalPrefs.setLotteryAccepted(false);
			LocalPrefs.setLotteryRunning(false);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Starts the test.  Called from the "start test" button..
	 */
	final void startTest() {

		// Without a data connection only a toast is shown and nothing else changes.
		if (!NetworkUtils.hasDataConnection()) {
			Toast.makeText(this.getApplicationContext(),
					getString(StringIds.evnedex_speedo_alert_no_dataconnection_text),
					Toast.LENGTH_LONG).show();
			return;
		}

		ConnectionMonitor monitor = Monitor.getConnectionMonitor();
		// Also refuses while an automatic test is enabled and not yet finished.
		if (monitor != null && ConnectionMonitor.isAutoTestEnabled() && !monitor.isAutoTestFinished()) {
			Toast.makeText(this.getApplicationContext(),
					"Automatic speedtest is still in progress. Try again in a few minutes.",
					Toast.LENGTH_LONG).show();
			return;
		}

		final View view = findViewById(IdRes.elem_speedtest_start_history_button_bar);
		View res_bar = findViewById(IdRes.elem_speedtest_result_bar);

		// hide this view 
		Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(),
				AnimIds.slide_down);

		// The start/history bar slides down while the result bar slides up with a 450 ms start
		// offset.
		slide_down.setAnimationListener(new SlideDownListener(this, view));

		view.startAnimation(slide_down);

		// show result bar 
		Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
				AnimIds.slide_up);

		slide_up.setStartOffset(450);
		res_bar.setVisibility(View.VISIBLE);
		res_bar.startAnimation(slide_up);

		// resetUi runs after the result bar is shown, so its fields start as dashes and its bars
		// as empty.
		resetUi();

		// show message
		statusText = getApplicationContext().getString(StringIds.evnedex_speedo_txt_select_server);
		setSpeedoText(statusText);

		// disable click handling
		startView.setOnClickListener(null);

		// Start the selection of the speed test Server
		engine.setState(0);

		// The wake lock is taken with a 120000 ms timeout, so it lets go by itself after two
		// minutes if onStop has not released it.
		if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(120000);
	}

	/**
	 * Initialize speedometer.
	 *
	 * Creates the various views that are used in the speed meter
	 */
	public final void initSpeedometer(int height) {

		// Builds the starting layout, digit, digit, digit, separator, digit, digit, which is the
		// same arrangement resetUi writes.
		numberViews = new NumberView[6];

		try {

			numberViews[0] = new NumberView(this, 1);
			numberViews[0].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[1] = new NumberView(this, 1);
			numberViews[1].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[2] = new NumberView(this, 1);
			numberViews[2].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[3] = new NumberView(this, 2);
			numberViews[3].setImageResource(DrawableIds.speedometer_comma);
			numberViews[4] = new NumberView(this, 1);
			numberViews[4].setImageResource(DrawableIds.speedometer_number_00);
			numberViews[5] = new NumberView(this, 1);
			numberViews[5].setImageResource(DrawableIds.speedometer_number_00);

			RelativeLayout ll = (RelativeLayout)findViewById(IdRes.speedometerR);

			numberContainer = new LinearLayout(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins scale with height against a 480 reference: a height of 960 gives a 146 px
			// gap above the digits and, below, a 120 px gap under the status text.
			rlp.setMargins(0, height * 73 / 480, 0, 0);
			rlp.addRule(RelativeLayout.BELOW, IdRes.speedo_center);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			numberContainer.setLayoutParams(rlp);
			// The numbercontainer id lets findViewById in resetUi and hideSpeedoViews find a view
			// that is created in code.
			numberContainer.setId(IdRes.numbercontainer);
			ll.addView(numberContainer);

			numberContainer.addView(numberViews[0]);
			numberContainer.addView(numberViews[1]);
			numberContainer.addView(numberViews[2]);
			numberContainer.addView(numberViews[3]);
			numberContainer.addView(numberViews[4]);
			numberContainer.addView(numberViews[5]);

			TextView txt = new TextView(this);
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp2.setMargins(0, 0, 0, height * 60 / 480);
			rlp2.addRule(RelativeLayout.ABOVE, IdRes.speedo_center);
			rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txt.setLayoutParams(rlp2);
			txt.setTextColor(this.getResources().getColor(Colors.evnedex_cyan));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			txt.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			// setSpeedoText and setSpeedoValue find this text view through this id.
			txt.setId(IdRes.textview_speedo);
			ll.addView(txt);

			// reset the gauge once the views are laid out
			engine.handler.sendEmptyMessageDelayed(101, 200 /* delay */);

		} catch (Exception exception) {
			// On failure the error is printed and reported, and the gauge may stay partly built.
			exception.printStackTrace();
			Monitor.reportError(exception);
		}
	}

	/**
	 * Reacts to each message code the engine reports; speed is the raw value used for the progress
	 * bars and smooth the value used for the gauge. The locals last, ll and ping_bar are declared
	 * in one case and reused in later ones, because a switch body is a single scope in Java, so
	 * moving those cases or wrapping them in braces breaks the later ones.
	 */
	@Override
	public final void onTestMessage(int what, int speed, int smooth) {

		switch (what) {
		case 700:

			// Playback ends: rotation is locked again and the engine stops its test before the
			// view is torn down.
			setLandscape(false);

			engine.stopTest();
			
			if (videoView != null) {

				videoView.markPaused();
				
				RelativeLayout videoR = (RelativeLayout)findViewById(IdRes.speedometerR);

				videoView.setVisibility(View.INVISIBLE);
				videoR.removeView(videoView);

				videoView.destroyDrawingCache();

				playTimeText.setText("Play time: " + 
						videoView.getBufferedTime() + " ms");
				// Stall times of 1000 ms or less are shown as 0: 800 shows 0 ms, 1500 shows 1500
				// ms.
				if (videoView.getStallTime() > 1000) {
					stallTimeText.setText("Stall time: " + 
							videoView.getStallTime() + " ms");
				} else {
					stallTimeText.setText("Stall time: " + 
							0 + " ms");
				}
				
				// share it
				this.engine.videoView = videoView;

				// The view is handed to the engine before state 8 is set; it also stays in this
				// activity's field, where the 601 branch reads it later.
				this.engine.setState(8);

			} else {
				Toast.makeText(this, "VideoTest failed: media player crashed - please reboot your device", 
						Toast.LENGTH_LONG).show();
			}

			// Whether or not a video view existed, the UI is reset and the run finished.
			resetUi();
			finishTest();

			break;

		case 701:

			try {
				// Rotation is allowed only while the video plays; the button bar, spinner and
				// selector are cleared out of the way.
				setLandscape(true);

				RelativeLayout layout = (RelativeLayout)findViewById(IdRes.elem_speedtest_sec_button_bar);
				if (layout != null && layout.getVisibility() != View.INVISIBLE) {
					layout.setVisibility(View.INVISIBLE);
				}
				ProgressBar bar = (ProgressBar)findViewById(IdRes.progressBar);
				if (bar != null && bar.getVisibility() != View.GONE) {
					bar.setVisibility(View.GONE);
				}
				HorizontalScrollView scroll = (HorizontalScrollView)findViewById(IdRes.videoselectorR);
				if (scroll != null && scroll.getVisibility() != View.GONE) {
					scroll.setVisibility(View.GONE);
				}

				// Play time is measured from here, and the clock restarts in the 702 branch.
				lastVideoTimestamp = SystemClock.elapsedRealtime();
				playDuration = 0;

				RelativeLayout videoR = (RelativeLayout)findViewById(IdRes.testVideoRlt);
				if (videoR != null && videoR.getVisibility() != View.VISIBLE) {
					videoR.setVisibility(View.VISIBLE);
				}

				// The view reports to the engine's handler and is its own preparation, completion
				// and error listener.
				videoView = new CustomVideoView(this.getApplicationContext(), this.engine.handler);
				videoView.setVideoURI(Uri.parse(this.engine.videoUrl));
				videoView.setMediaController(null);

				videoView.setOnPreparedListener(videoView);
				videoView.setOnCompletionListener(videoView);
				videoView.setOnErrorListener(videoView);

				videoView.requestFocus();
				videoView.setMinimumHeight(200);
				videoView.setMinimumWidth(300);

				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp.addRule(RelativeLayout.CENTER_VERTICAL);

				videoView.setLayoutParams(rlp);
				videoR.addView(videoView);
				videoView.setVisibility(View.VISIBLE);
				videoView.setId(IdRes.video_view);

				// The text container is placed below the video by id, which is why the video
				// view's id is set just before.
				rlp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.BELOW, IdRes.video_view);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp.setMargins(0, (int)ActivityLauncher.dpToPx(20), 0, 0);

				LinearLayout videoTVContainer =  
						(LinearLayout)findViewById(IdRes.videoTextContainer);
				videoTVContainer.setLayoutParams(rlp);

				// Each label is only cleared when it was not already visible.
				videoText = (TextView)findViewById(IdRes.txt_video);
				if (videoText != null && videoText.getVisibility() != View.VISIBLE) {
					videoText.setVisibility(View.VISIBLE);
					videoText.setText("");
				}

				loadTimeText = (TextView)findViewById(IdRes.txt_loadtime);
				if (loadTimeText != null && 
						loadTimeText.getVisibility() != View.VISIBLE) {

					loadTimeText.setVisibility(View.VISIBLE);
					loadTimeText.setText("");						
				}

				playTimeText = (TextView)findViewById(IdRes.txt_playtime);
				if (playTimeText != null && 
						playTimeText.getVisibility() != View.VISIBLE) {

					playTimeText.setVisibility(View.VISIBLE);
					playTimeText.setText("");
				}
				stallTimeText = (TextView)findViewById(IdRes.txt_stalltime);
				if (stallTimeText != null && 
						stallTimeText.getVisibility() != View.VISIBLE) {

					stallTimeText.setVisibility(View.VISIBLE);
					stallTimeText.setText("");
				}


				// prepareVideo runs before playback starts, and the first 704 tick is queued half
				// a second later.
				this.engine.prepareVideo();

				videoView.start();

				engine.handler.sendEmptyMessageDelayed(704, 500);

			} catch (Exception e) {
				// Any failure is reported and swallowed, leaving the video area as far as it got.
				Monitor.reportError(e);
			}
			break;
			
		case 702:

			// The load time from getPlayTime is appended to whatever the label already holds, and
			// the play clock restarts from this moment.
			int loadTime = videoView.getPlayTime();
			
			loadTimeText.append("Load time: " + 
					loadTime + " ms");

			videoText.append(videoView.getVideoUriString());

			lastVideoTimestamp = SystemClock.elapsedRealtime();
			
			break;
			
		// Website phase done: the hidden web view is removed and destroyed, the time or an error
		// is shown, and then the lottery dialog, the video selector or the video test follows.
		case 400:

			RelativeLayout ll;

			// hide the webview for the website test
			if (webView != null) {
				ll = (RelativeLayout)findViewById(IdRes.speedometerR);

				webView.setVisibility(View.INVISIBLE);
				ll.removeView(webView);

				webView.destroy();
				webView = null;
			}

			TextView website = (TextView)findViewById(IdRes.speedtest_website_txt);

			if (engine.errorState == 0 && !engine.cancelled) {
				website.setText(engine.websiteTime + " ms");
			} else {
				website.setText("error");

			}
			findViewById(IdRes.ProgressBarWebsite).clearAnimation();

			// The lottery branches run only while no participation time is stored; otherwise the
			// run goes straight to startVideoTest(null) below.
			if (LocalPrefs.getLotteryParticipationTime() == 0L) {

				//lottery 
				if (LocalPrefs.isLotteryEnabled() && !LocalPrefs.isLotteryDontAskAgain() &&
						LocalPrefs.isLotteryRunning()) {

					// Enabled, still asking and running: an open window shows the lottery dialog
					// and stops here, leaving the next step to the dialog's buttons, while a
					// closed window goes on to the selector.
					boolean open_dialog = isLotteryWindowOpen();

					if (open_dialog) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SpeedTestActivity.this);

						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(LayoutIds.dialog_speed_lottery, 
								(ViewGroup)findViewById(IdRes.layout_root));
						AlertDialog dialog = builder.create();
						dialog.setView(layout, 0, 0, 0, 0);

						TextView txt = (TextView)layout.findViewById(IdRes.info_txt);

						// The stored dialog text is treated as HTML, two more paragraphs are
						// joined with line breaks, and LinkMovementMethod makes its links
						// clickable.
						String s_html_txt  = LocalPrefs.getLotteryDialogText();
						String aux = "<br><br>";
						s_html_txt = s_html_txt + aux + getString(StringIds.evnedex_lottery_dialog_speedtest_info_2);
						s_html_txt = s_html_txt + aux + getString(StringIds.evnedex_lottery_dialog_speedtest_info_3);

						txt.setMovementMethod(LinkMovementMethod.getInstance());

						txt.setText(new SpannedString(Html.fromHtml(s_html_txt)));

						TextView title = (TextView)layout.findViewById(IdRes.title);
						String s_title = LocalPrefs.getLotteryDialogTitle();
						title.setText(s_title);

						// yes button
						LotteryYesListener yes_listener = 
								new LotteryYesListener(this, dialog);

						Button btn_ok = (Button)layout.findViewById(IdRes.info_ok);
						btn_ok.setText(getString(StringIds.evnedex_lottery_dialog_yes));
						btn_ok.setOnClickListener(yes_listener);

						// There are two yes buttons, plain yes and yes with the don't-ask-again
						// text, each with its own listener bound to this dialog.
						LotteryYesSaveListener s_listener = 
								new LotteryYesSaveListener(this, dialog);

						Button btn_ok_save = (Button)layout.findViewById(IdRes.info_ok_save);
						btn_ok_save.setText(getString(StringIds.evnedex_lottery_dialog_yes) + ", " 
								+ getString(StringIds.evnedex_lottery_dialog_dont_ask_again));
						btn_ok_save.setOnClickListener(s_listener);

						// no button (cancel)
						LotteryNoListener cancel_listener = 
								new LotteryNoListener(this, dialog);

						Button btn_cancel = (Button)layout.findViewById(IdRes.info_cancel);
						btn_cancel.setText(getString(StringIds.evnedex_lottery_dialog_no));
						btn_cancel.setOnClickListener(cancel_listener);

						dialog.show();

						break;
					}
					showVideoSelectorOrStart();
					break;

				} else if (LocalPrefs.isLotteryEnabled() && LocalPrefs.isLotteryDontAskAgain() &&
						LocalPrefs.isLotteryRunning()) {
					// When the user chose not to be asked again, or takes part in the competition
					// without the lottery enabled, a closed window shows the selector, while an
					// open window skips the dialog and falls through to startVideoTest(null).
					boolean open_dialog = isLotteryWindowOpen();

					if (!open_dialog) {
						showVideoSelectorOrStart();
						break;
					}

				} else if (!LocalPrefs.isLotteryEnabled() && 
						LocalPrefs.getPrefs().getBoolean("KEY_SPEEDTEST_COMPETITION_TAKE_PART", false)) {

					boolean open_dialog = isLotteryWindowOpen();

					if (!open_dialog) {
						showVideoSelectorOrStart();
						break;
					}

				} else {
					showVideoSelectorOrStart();
					break;
				}
			}

			// Reached when a participation time is stored, or when the window is open in the
			// no-dialog branches; no custom URL is passed.
			startVideoTest(null);

			break;

		case 10:
			engine.setState(1);
			break;

			// used to let the speedo gauge reset itself
		case 11:
		// Codes 11 and 20 move the gauge without the 100 ms throttle, so every message with these
		// codes draws.
		case 20:
			updateSpeedDisplay(lastSpeedValue, smooth);
			lastSpeedValue = smooth;
			break;

		case 21:
			resetUi();
			resetToStart();
			break;

		case 320:

			resetUi();
			setSpeedoValue(StringIds.evnedex_speedo_txt_download);
			engine.setState(2);

			break;

		// Live download values: speed fills the download bar and smooth drives the throttled
		// gauge. lastSpeedValue takes smooth even when the throttle drops the draw.
		case 102:
		case 103:

			setProgressBar(IdRes.ProgressBarDownload, speed);
			throttleUpdate(lastSpeedValue, smooth);

			lastSpeedValue = smooth;

			break;

		case 100:

			// The count-down starts from downloadMeasure. On error the later phases are marked,
			// the count-down gets no follow-up code and the run ends quickly; on success the
			// formatted value is shown and code 201 follows the count-down.
			int last = engine.downloadMeasure;

			TextView download = (TextView)findViewById(IdRes.speedtest_download_txt);

			// check for error state
			if (engine.errorState != 0 || engine.cancelled) {

				sendResultMessages(last, -1);

				download.setText("error");
				TextView upload = (TextView)findViewById(IdRes.speedtest_upload_txt);
				upload.setText("skipped");

				showPingSkipped();
				showWebsiteSkipped();

				finishTestQuick();

			} else {

				download.setText(SpeedRating.format(this, engine.downloadMeasure, 2));

				sendResultMessages(last, 201);
			}

			break;

		case 201:

			// Reset lastspeedvalue, so
			// uploaddisplay starts at zero
			lastSpeedValue = 0;
			engine.setState(3);
			setSpeedoValue(StringIds.evnedex_speedo_txt_upload);
			break;

		case 202:
		case 203:

			setProgressBar(IdRes.ProgressBarUpload, speed);
			throttleUpdate(this.lastSpeedValue, smooth);

			lastSpeedValue = smooth;
			break;

		case 200:

			updateSpeedDisplay(lastSpeedValue, 0);

			// The gauge was sent to zero just before; the count-down starts from uploadRate while
			// the field shows uploadMeasure, and success leads to code 312.
			last = engine.uploadRate;

			TextView upload = (TextView)findViewById(IdRes.speedtest_upload_txt);

			// check for error state
			if (engine.errorState != 0 || engine.cancelled) {

				sendResultMessages(last, -1);

				upload.setText("error");
				showPingSkipped();
				showWebsiteSkipped();

				finishTestQuick();

			} else {
				upload.setText(SpeedRating.format(this, engine.uploadMeasure, 2));

				sendResultMessages(last, 312);
			}

			break;

		case 312:

			// Ping phase: state 6 and a full ping bar that blinks until the 300 branch clears it.
			engine.setState(6);
			setSpeedoValue(StringIds.evnedex_speedo_txt_ping);

			ProgressBar ping_bar = (ProgressBar)findViewById(IdRes.ProgressBarPing);

			ping_bar.setProgress(100);

			Animation anim = AnimationUtils.loadAnimation(
					getApplicationContext(), AnimIds.blink);

			ping_bar.startAnimation(anim);
			break;

		case 310:

			// A cancelled run ends here with an error; otherwise code 301 follows after 100 ms.
			if (engine.cancelled) {
				((TextView)findViewById(IdRes.speedtest_ping_txt)).setText("error");
				finishTestQuick();
			} else {
				engine.handler.sendEmptyMessageDelayed(301, 100);
			}

			break;

		case 300:

			TextView ping = (TextView)findViewById(IdRes.speedtest_ping_txt);

			// Ping counts as failed only when pingFailed and pingError are both non-zero, or when
			// the run was cancelled.
			if ((engine.pingFailed != 0 && engine.pingError != 0) || engine.cancelled) {

				ping.setText("error");
				showWebsiteSkipped();

				finishTestQuick();

			} else {
				// The shown ping is pingTime unless that is zero or above a positive minPing, in
				// which case minPing is shown: 80 with a minimum of 45 shows 45 ms, 30 with 45
				// shows 30 ms, and 0 with 0 shows 0 ms.
				int ping_value = engine.pingTime;

				int min = engine.minPing;
				if (ping_value == 0 ||
						(min > 0 && ping_value > min)) ping_value = min;

				ping.setText(String.valueOf(ping_value) + " ms");

				// sent the message to the website test
				engine.handler.sendEmptyMessageDelayed(401, 1000 /* delay */);
			}

			// The blink stops on both paths.
			ping_bar = (ProgressBar)findViewById(IdRes.ProgressBarPing);
			ping_bar.clearAnimation();

			break;

		case 401:

			// Website phase; with no website available the run ends through finishTest, which may
			// still show the feedback wait.
			engine.setState(5);
			setSpeedoValue(StringIds.evnedex_speedo_txt_website);
			// check if a website is available for the test
			if (!engine.isWebsiteAvailable()) {
				showWebsiteSkipped();

				finishTest();
			} else {

				ProgressBar website_bar = (ProgressBar)findViewById(IdRes.ProgressBarWebsite);

				website_bar.setProgress(100);

				Animation anim2 = AnimationUtils.loadAnimation(getApplicationContext(),
						AnimIds.blink);

				website_bar.startAnimation(anim2);

				ll = (RelativeLayout)findViewById(IdRes.speedometerR);

				// The page loads in an invisible web view added to the speedometer layout;
				// SpeedWebViewClient gets the engine's handler, and the 400 branch later removes
				// and destroys this view.
				webView = new WebView(getApplicationContext());

				webView.setOnTouchListener(null);

				SpeedWebViewClient client = new SpeedWebViewClient(engine.handler);

				webView.setWebViewClient(client);

				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

				// clearCache(true) empties the web view cache, disk files included, so files
				// cached by earlier loads aren't reused.
				webView.clearCache(true);

				ll.addView(webView);

				webView.setVisibility(View.INVISIBLE);

				// JavaScript is switched on only when the engine has network info and its static
				// setting allows it.
				if (engine.getNetworkInfo() != null) {
					if (SpeedTestEngine.isJavascriptEnabled()) {
						webView.getSettings().setJavaScriptEnabled(true);
					}
				}

				webView.loadUrl(engine.getWebsiteUrl());
			}

			break;

		case 1001:

			// update the status text
			statusText = statusText + ".";
			// Each 1001 message appends one more dot to the status text set by startTest;
			// statusText keeps the growing string between messages.
			setSpeedoText(statusText);

			break;

		case 601:

			// Acts only while the wait dialog from finishTest is still showing; if the user
			// already cancelled it, nothing happens.
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.cancel();

				// The gauge reset is requested through codes 1 and 101 before anything is
				// launched.
				engine.handler.sendEmptyMessage(1);
				engine.handler.sendEmptyMessage(101);

				// The summary opens only for a shareable result with a non-empty server name; its
				// bundle carries measurements, feedback values, start time, a network description
				// and the location.
				if (engine.serverName != null && engine.serverName.length() > 0 &&  
						engine.shareable) {

					Intent intent = new Intent(this.getApplicationContext(), SpeedTestSummary.class);
					Bundle bundle = new Bundle();

					bundle.putInt("com.tm.speedtest.dl.measure", engine.downloadMeasure);
					bundle.putInt("com.tm.speedtest.dl.feedback", engine.dlFeedback);
					bundle.putInt("com.tm.speedtest.ul.measure", engine.uploadMeasure);
					bundle.putInt("com.tm.speedtest.ul.feedback", engine.ulFeedback);

					int ping_value = engine.pingTime;
					int min = engine.minPing;
					if (ping_value == 0 ||
							(min > 0 && ping_value > min)) ping_value = min;

					bundle.putInt("com.tm.speedtest.ping.measure", ping_value);
					bundle.putInt("com.tm.speedtest.ping.feedback", engine.pingFeedback);
					bundle.putLong("com.tm.speedtest.time.timestamp",  engine.startTime);
					bundle.putString("com.tm.speedtest.network.info", SpeedRating.describeNetwork(
							engine.getNetworkInfo()));

					// Without a last known location, 0 is stored for both coordinates.
					Location location = NetworkUtils.getLastLocation();
					if (location != null) {
						bundle.putDouble("com.tm.speedtest.location.latitude", location.getLatitude());
						bundle.putDouble("com.tm.speedtest.location.longitude", location.getLongitude());
					} else {
						bundle.putDouble("com.tm.speedtest.location.latitude", 0);
						bundle.putDouble("com.tm.speedtest.location.longitude", 0);
					}

					// video data
					if (videoView != null) {

						bundle.putInt("com.tm.speedtest.video.ts.load", videoView.getPlayTime());
						bundle.putInt("com.tm.speedtest.video.ts.play", videoView.getBufferedTime());
						bundle.putInt("com.tm.speedtest.video.ts.stall",
								videoView.getStallTime());
						bundle.putInt("com.tm.speedtest.video.ts.playout",
								videoView.getPausePosition());
						bundle.putString("com.tm.speedtest.video.codec", 
								videoView.getVideoUriString() == null ? "" : 
									videoView.getVideoUriString());
						bundle.putString("com.tm.speedtest.video.error", 
								videoView.getErrorMessage());

						bundle.putInt("com.tm.speedtest.video.ts.load.feedback",
								this.engine.loadFeedback);
						bundle.putInt("com.tm.speedtest.video.ts.stall.feedback",
								this.engine.stallFeedback);

					}

					intent.putExtras(bundle);

					ActivityLauncher.launch(this, intent);

				} else { 

					// show an info dialog for enabling
					// the location service

					if (Monitor.getLocationCache() == null) {

						DialogBuilder builder = new DialogBuilder();
						builder.setTitle(getString(StringIds.evnedex_speedo_loc_notification_title));
						builder.setMessage(getString(StringIds.evnedex_speedo_loc_notification_text));
						builder.setButtonText(getString(StringIds.evnedex_general_ok));
						builder.setListener(new LocationNotifyListener(this));

						DialogHelper.show(this, builder);
					}

				}
			}

			break;

		case 101:
			resetToStart();
			break;

		case 704:

			// Play time adds the time since the previous tick or since the 702 restart; at 500 ms
			// per tick, two ticks add about 1000 ms. The next tick is queued before recordSample
			// runs.
			long now = SystemClock.elapsedRealtime();

			playDuration += (now - lastVideoTimestamp);

			playTimeText.setText("Play time: " + playDuration + " ms");
			playTimeText.append(", buffer: " + videoView.getBufferPercentage() + "%");
			playTimeText.append(", pos: " + videoView.getCurrentPosition());

			lastVideoTimestamp = now;

			engine.handler.sendEmptyMessageDelayed(704, 500);
			videoView.recordSample();

			// update progress bar, relative to one minute of playback
			videoProgress = (ProgressBar)findViewById(IdRes.ProgressBarVideo);
			if (videoProgress != null && videoView != null) {
				// The bar shows position against one minute: 30000 ms gives 30000 × 100 / 60000 =
				// 50.
				videoProgress.setProgress(videoView.getCurrentPosition() * 100 / 60000);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Handles uiHandler messages, whose codes are separate from the engine codes in onTestMessage.
	 * Code 200 is counted, and once the count reaches the number of video ids, the selector, if
	 * still visible, is scrolled by 200 dp through ScrollRunnable. Returns false in every case.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		// used to scroll the video selection
		case 200:

			scrollIndex++;

			// videoIds must already have been set by showVideoSelectorOrStart when a 200 message
			// arrives.
			if (scrollIndex < videoIds.length) {
				// NOP
				return false;
			}
			else {
				// check that the view still exists and is visible
				HorizontalScrollView scroll = (HorizontalScrollView)findViewById(IdRes.videoselectorR);
				if (scroll != null && scroll.getVisibility() == View.VISIBLE) {

					int maxX = (int)ActivityLauncher.dpToPx(200);

					scroll.post(new ScrollRunnable(this, scroll, maxX));

					// The count restarts only when a scroll was posted; if the selector was
					// hidden, scrollIndex stays at or above the length and the next 200 checks
					// again.
					scrollIndex = 0;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Call during the config change to change config when the video view is shown
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both containers are fetched without null checks, so the layout must contain them, and
		// the text container is made visible on every configuration change.
		RelativeLayout testVideoR = (RelativeLayout)findViewById(IdRes.testVideoRlt);
		LinearLayout videoTVContainer =  
				(LinearLayout)findViewById(IdRes.videoTextContainer);
		videoTVContainer.setVisibility(View.VISIBLE);

		// Landscape with rotation allowed: the video area fills the screen on black, and the text
		// container sits over it at the bottom on partly transparent black.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && landscape) {
			super.onConfigurationChanged(newConfig);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp.setMargins(0, 0, 0, 0);
			testVideoR.setLayoutParams(rlp);
			testVideoR.setBackgroundColor(Color.BLACK);
			testVideoR.requestLayout();
			testVideoR.invalidate();

			rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, IdRes.video_view);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.setMargins(0, (int)ActivityLauncher.dpToPx(20), 0, 0);

			videoTVContainer.setLayoutParams(rlp);
			videoTVContainer.setBackgroundColor(Color.parseColor("#3E000000"));
			videoTVContainer.bringToFront();
			videoTVContainer.invalidate();

		} else {

			// Any other case leaves 65 dp free at the bottom, uses transparent backgrounds and
			// puts the text below the video.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rlp.setMargins(0, 0, 0, (int)ActivityLauncher.dpToPx(65));
			testVideoR.setLayoutParams(rlp);
			testVideoR.setBackgroundColor(Color.TRANSPARENT);
			testVideoR.requestLayout();
			testVideoR.invalidate();

			rlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, IdRes.video_view);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.setMargins(0, (int)ActivityLauncher.dpToPx(20), 0, 0);

			videoTVContainer.setLayoutParams(rlp);
			videoTVContainer.setBackgroundColor(Color.TRANSPARENT);
			videoTVContainer.bringToFront();
			videoTVContainer.invalidate();
		}
	}

	/**
	 * The main activity entrypoint
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The engine is built from testConfig and gets this activity as its listener before
		// prepare is called; the max set after it equals the last limit in speedToAngle.
		this.testConfig = Monitor.getInstance().getTestConfig();

		this.engine = SpeedTestEngine.create(this.getApplicationContext(), 
				testConfig);

		this.engine.setMessageListener(this);

		this.engine.prepare();
		
		// upper end of the gauge scale
		this.engine.setMaxBytes(MAX_SCALE_BYTES);

		// uiHandler routes its messages to handleMessage and is the handler given to each
		// ThumbnailTask.
		this.uiHandler = new Handler(this);

		ActivityLauncher.init();

		DialogHelper.prepare(this);

		if (!Monitor.getInstance().isSpeedTestEnabled()) {
			DialogHelper.showWarning(this);
		}

		// e records how far setup got (1, 100, then 101) and is built into a message if setup
		// throws; any exception here closes the activity.
		int e = 1;

		try {
			setContentView(LayoutIds.activity_speed_test);

			ActivityLauncher main_launcher = new ActivityLauncher();
			main_launcher.setup(this);

			// extract notification
			Bundle extras = getIntent().getExtras();
			String extra = "";
			// getString yields null when the key is absent; with the constant on the left, that
			// comparison is simply false.
			if (extras != null) extra = extras.getString(
					"EXTRA_NOTIFICATION_SPEED_TEST");

			if ("EXTRA_NOTIFICATION_SPEED_TEST".equals(extra)) {
				// if notification called us, check which dialog to show
				DialogHelper.handleExtras(this, extras);
			}

			e = 100;
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (mgr != null) {
				// A screen-bright wake lock keeps the display on while held; startTest acquires it
				// and onStop releases it.
				wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RO.SpeedTest");
			}

			e = 101;
			needleImage = (ImageView) findViewById(IdRes.needle);

			// start button on speedometer face
			startView = (ImageView)findViewById(IdRes.speedo);

			// start button below speedo
			startButton = (Button)findViewById(IdRes.speedtest_btn_start);
			// Only the button gets startClicker here; the gauge face gets it from resetToStart.
			startButton.setOnClickListener(startClicker);

			// history button below speedo
			historyButton = (Button)findViewById(IdRes.speedtest_btn_history);
			historyButton.setOnClickListener(new HistoryClickListener(this));

			ViewTreeObserver observer = startView.getViewTreeObserver();
			// LayoutListener is registered for global layout callbacks on the gauge face's view
			// tree, which arrive once the views have sizes.
			observer.addOnGlobalLayoutListener(new LayoutListener(this));
			needleImage.refreshDrawableState();

		} catch (Exception e_) {
			String err_msg = "SpeedTest.onCreate() debugFlag=" + String.valueOf(e);
			this.finish();
		} 
	}

	@Override
	public void onDestroy() {
		// A dialog still showing when its activity is destroyed leaks its window, so the wait
		// dialog is dismissed first; the engine is then stopped, released and reset, in that
		// order.
		if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
		waitDialog = null;
		this.engine.stop();
		this.engine.release();
		this.engine.reset();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The location view is started on every resume, and resetUi then brings the gauge back if
		// a video view or the selector was left showing.
		mapView = DeviceLocationView.getInstance(this);
		mapView.start();

		// reset view in case the test stopped somehow
		resetUi();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// The engine is reset on every stop, and a held wake lock is released so the screen can
		// sleep once the activity is no longer visible.
		engine.reset();
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		super.onStop();
	}
}

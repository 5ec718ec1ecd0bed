package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.activities.SpeedTestHistoryActivity;
import com.tm.device.TabViewDeviceInfo;
import com.tm.device.ViewDebug;
import com.tm.device.ViewDeviceBattery;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.ViewManageMonitorSummary;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.taskmanager.ViewTaskManager;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.view.R;
import com.tm.voice.ViewVoice;

public final class SpeedTest extends Activity implements STProgressListener {

	private static final String TAG = "RO.SpeedTest";
	public static final String APP_START = "StartSpeedTest";

	// animation
	Animation mRotateAnimation;

	// UI elements
	SpeedoMeter meter;

	ImageView speedometer;
	ImageView needleImageView;
	ImageView[] numberBitmaps; // digits of the speed display
	CustomVideoView myVideoView; // video player element
	WebView webView; // webview used for the website test

	LinearLayout numberContainer;

	// wakelock used to keep the device running
	PowerManager.WakeLock wl;

	long lastClockUpdate = 0;
	int currClockValue = 0;

	boolean bHistoryEmpty;

	// dialogs
	ProgressDialog waitFeedbackDlg; // feedback dialog
	protected AlertDialog infoDialog;
	private View infoLayout;
	TextView mLoadTime;
	TextView mPlaytime;
	TextView mStalltime;
	long playtime;
	long last_timestamp;

	// bottom bar buttons and listeners
	ImageView startMap;
	ImageView startHistory;

	View.OnClickListener startClick = new StartEvent();

	// lifecycle events
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		// Leaving the screen cancels any test in progress.
		meter.cancel();

		super.onStop();
	}

	@Override
	public void onDestroy() {

		if (waitFeedbackDlg != null) {
			if (waitFeedbackDlg.isShowing())
				waitFeedbackDlg.dismiss();
		}
		waitFeedbackDlg = null;
		// avoid sending messages to disposed object
		meter.removeListener();
		meter.removePhoneListener();
		meter.cancel();
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		// Start Options Menu
		View optionsMenu = findViewById(R.id.start_options);
		optionsMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
	}

	/* called when the activity is created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// configure the speedtest
		STConfiguration config = new STConfiguration();
		config.setRunDL(true);
		config.setRunUL(true);
		config.setRunPing(true);
		config.setRunHttpPing(true);
		config.setRunWebDL(true);
		config.setRunVideo(true);
		config.setQueryFeedback(true);
		config.setStoreToDB(true);

		// create meter
		meter = SpeedoMeter.createInstance(getApplicationContext(), config);
		// register listener
		meter.registerListener(this);

		// register a listener that informs the test in case of voice call
		meter.registerPhoneListener();

		super.onCreate(savedInstanceState);

		// This must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // no window padding

		// Records how far setup got, so the logged stack trace shows the last step reached.
		int iDebugFlag = 1;
		try {
			setContentView(R.layout.speedtest);

			iDebugFlag = 100;
			// wake lock activation
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null)
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);

			// locate elements required for controlling the UI
			iDebugFlag = 101;
			needleImageView = (ImageView) findViewById(R.id.needle);
			speedometer = (ImageView) findViewById(R.id.speedo);

			numberBitmaps = new ImageView[6];

			numberBitmaps[0] = new ImageView(this);
			numberBitmaps[0]
					.setImageResource(R.drawable.speedometer_number_00);

			// add the default images to handle the image
			numberBitmaps[1] = new ImageView(this);
			numberBitmaps[1]
					.setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[2] = new ImageView(this);
			numberBitmaps[2].setImageResource(R.drawable.speedometer_comma);

			numberBitmaps[3] = new ImageView(this);
			numberBitmaps[3].setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[4] = new ImageView(this);
			numberBitmaps[4]
					.setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[5] = new ImageView(this);
			numberBitmaps[5]
					.setImageResource(R.drawable.speedometer_number_00);

			// add to container for centering elements
			numberContainer = (LinearLayout) findViewById(R.id.numbercontainer);

			// The order in which these views are added fixes the child indices that updateClock
			// and resetUI address. Index 2 must remain the comma.
			numberContainer.addView(numberBitmaps[0]);
			numberContainer.addView(numberBitmaps[1]);
			numberContainer.addView(numberBitmaps[2]);
			numberContainer.addView(numberBitmaps[3]);
			numberContainer.addView(numberBitmaps[4]);
			numberContainer.addView(numberBitmaps[5]);

			needleImageView.refreshDrawableState();
			// once view is created, send message to
			// reset speedo meter value and refresh all UI elements setting back
			// the default value.
			meter.handler.sendEmptyMessageDelayed(101, 200);

		} catch (Exception e) {
			LOG.stackTrace(TAG, e,
					"SpeedTest.onCreate() debugFlag=" + String.valueOf(iDebugFlag), true);

			finish();
		}

		// Task manager
		View startTask = findViewById(R.id.start_tasks);
		startTask.setOnClickListener(new View.OnClickListener() {
			// Start the task manager.
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),
						ViewTaskManager.class);
				startActivity(startIntent);
				finish();
			}
		});

		// Start Traffic
		View startTraffic = findViewById(R.id.start_traffic);
		startTraffic.setOnClickListener(new View.OnClickListener() {
			// Start the traffic monitoring
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),
						ViewManageMonitorSummary.class);
				startActivity(startIntent);
				finish();
			}
		});

		// starting Voice View
		View startVoice = findViewById(R.id.start_voice);
		startVoice.setOnClickListener(new View.OnClickListener() {
			// Start the Voice
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),
						ViewVoice.class);
				startActivity(startIntent);
				finish();
			}
		});

		// starting MapView
		startMap = (ImageView) findViewById(R.id.coveragemap);
		startMap.setOnClickListener(new View.OnClickListener() {
			// called when user presses the Map button in the navigation bar
			@Override
			public void onClick(View v) {
				finish();
				Intent startIntent = new Intent(getApplicationContext(),
						HistoryMapView.class);
				startActivity(startIntent);
			}
		});

		// starting history
		startHistory = (ImageView) findViewById(R.id.start_history);
		startHistory.setOnClickListener(new View.OnClickListener() {
			// called when user presses the History button in the navigation bar
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),
						SpeedTestHistoryActivity.class);
				startActivity(startIntent);
			}
		});

		// check if any history exists, disable ImageView map and log button if
		// none
		try {
			SpeedtestEntry[] res = TMCoreMediator.getInstance()
					.getSpeedtestEntries(0);
			if (res.length == 0) {
				// These buttons are disabled only after their click listeners were set above,
				// because setOnClickListener makes a view clickable again. If the query throws,
				// both buttons stay enabled. doneAndRestart enables them again after a finished
				// run.
				startMap.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_map_inactive));
				startMap.setClickable(false);
				startHistory.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_log_inactive));
				startHistory.setClickable(false);
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Maps a speed value to a needle angle in degrees, from -45 at 0 to 225 at maxValue, over five
	 * bands. The four linear bands each get their own slope: 0..2000 spans -45..45, 2001..5000
	 * spans 45..90, 5001..10000 spans 90..135, and 10001..25000 spans 135..180. For example, 1000
	 * gives -45 + 1000 * 0.045 = 0. There is no clamp, so a negative value gives an angle below
	 * -45.
	 */
	private static float getAngle(int value) {
		float angle;

		// here the starting point is negative (-45).
		int maxValue = 100000;
		float angleRange = 270.0f;
		float startAngle = -45.0f;
		float duallogScaleStartAngle = 180.0f;
		float duallogScaleMinValue = 25001.0f;
		// This is log2(100000 / 25001), about 1.99994. It is the number of doublings the log band
		// covers.
		double duallogScaleRange = Math.log(maxValue / duallogScaleMinValue)
				/ Math.log(2.0);

		// the value expects to be incremented by 1 before calculations take
		// place,
		// (ex: 5000 -> 5001 in order to start from 1, not zero )

		float[] startAngles = { -45.0f, 45.0f, 90.0f, 135.0f };
		float[] angleRanges = { 90.0f, 45.0f, 45.0f, 45.0f };
		float[] numOfValuesForRange = { 2000.0f, 3000.0f, 5000.0f, 15000.0f };

		// for linear scale 0..2000
		if (value <= 2000) {
			angle = startAngles[0] + value
					* (angleRanges[0] / numOfValuesForRange[0]);
		}
		// for linear scale 2001..5000, adjust the range to exclude 0
		else if (value > 2000 && value <= 5000) {
			// The offset starts at 2001, so both 2000 and 2001 land on 45 degrees. The top of the
			// band, 5000, gives 45 + 2999 * 0.015 = 89.985.
			angle = startAngles[1] + (value - 2001)
					* (angleRanges[1] / numOfValuesForRange[1]);
		}
		// for linear scale 5001..10000
		else if (value > 5000 && value <= 10000) {
			angle = startAngles[2] + (value - 5001)
					* (angleRanges[2] / numOfValuesForRange[2]);
		}

		// for linear scale 10001..25000
		else if (value > 10000 && value <= 25000) {
			angle = startAngles[3] + (value - 10001)
					* (angleRanges[3] / numOfValuesForRange[3]);
		}
		// if value bigger 25000, than follow duallog scale
		else {
			// log2(value / maxValue) is 0 at 100000 and about -2 at 25001. Adding
			// duallogScaleRange shifts it to about 0..2, which is then spread over the remaining
			// 45 degrees, 180..225. For example, 50000 gives log2 = -1 and about 180 + 22.5 =
			// 202.5. Values above 100000 go past 225, with 200000 giving about 247.5.
			double val = (Math.log((float) value / maxValue) / Math.log(2.0));

			angle = (float) ((val + duallogScaleRange)
					* (angleRange - (duallogScaleStartAngle - startAngle)) / duallogScaleRange)
					+ duallogScaleStartAngle;

		}

		return angle;
	}

	// progress dialog used to display the feedback
	ProgressDialog buildWaitDlg() {
		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.setTitle("Waiting for results...");
		// use a method that doesn't set the percentage
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources()
				.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked cancel */
						dlg.dismiss();
						// also stop speedtest
						meter.handler.sendEmptyMessage(STConstants.TASKS_DONE);
						// Cancelling returns to the ready state after 1 s, through event 101.
						meter.handler
								.sendEmptyMessageDelayed(
										101,
										1000);
					}
				});
		return dlg;
	}

	private void buildFeedbackDlg() {
		// The dialog is built once and reused for every later run of the test.
		if (waitFeedbackDlg == null) {
			waitFeedbackDlg = buildWaitDlg();
		}

		waitFeedbackDlg.show();
		// query the feedback
		meter.handler.sendEmptyMessage(STConstants.FEEDBACK_REQ_SENT);
	}

	// builds a mobile warning dialog
	AlertDialog buildMobileWarningDlg() {
		// get dialog layout and apply to the dialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View infoLayout = inflater.inflate(
				R.layout.info_dialog_speedtest,
				(ViewGroup) findViewById(R.id.layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(infoLayout);
		final AlertDialog alertDlg = builder.create();

		// get references to dialog buttons
		Button btnOk = (Button) infoLayout
				.findViewById(R.id.evnedex_speedtest_ok);
		Button btnCancel = (Button) infoLayout
				.findViewById(R.id.evnedex_speedtest_cancel);

		// define respective listeners

		// User clicked OK - store the warning preference, dismiss the dialog
		// and start the test
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) infoLayout
						.findViewById(R.id.evnedex_speedtest_checkbox);
				// A ticked checkbox turns off the mobile warning for future runs.
				LocalPreferences.updateMobileWarning(!check.isChecked());
				alertDlg.dismiss();

				// and start test
				warmUpStart();
			}
		});

		// User clicked Cancel - dismiss the dialog
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) infoLayout
						.findViewById(R.id.evnedex_speedtest_checkbox);
				// Unticking the box on cancel means the choice is saved only through OK.
				check.setChecked(false); // reset state of checkbox
				alertDlg.dismiss();
			}
		});

		return alertDlg;
	}

	// resets the UI elements to prepare for speedtest
	private void resetUI() {
		((TextView) findViewById(R.id.speedtest_download_txt)).setText("");
		((TextView) findViewById(R.id.speedtest_upload_txt)).setText("");
		((TextView) findViewById(R.id.speedtest_ping_txt)).setText("");
		((TextView) findViewById(R.id.speedtest_website_txt)).setText("");
		ProgressBar bar = (ProgressBar) findViewById(R.id.ProgressBarDownload);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);
		bar = (ProgressBar) findViewById(R.id.ProgressBarUpload);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);
		bar = (ProgressBar) findViewById(R.id.ProgressBarPing);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);
		bar = (ProgressBar) findViewById(R.id.ProgressBarWebsite);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);
		// reset other ui elements

		for (int i = 0; i < 6; i++) {
			// Index 5 - i with i == 3 is child 2, the comma slot. Every other slot is reset to the
			// zero digit.
			if (i == 3)
				((ImageView) numberContainer.getChildAt(5 - i))
						.setImageResource(R.drawable.speedometer_comma);
			else
				((ImageView) numberContainer.getChildAt(5 - i))
						.setImageResource(R.drawable.speedometer_number_00);
		}

	}

	private void hideProgressBar(int resid) {
		// hides the progress bar, called upon test end
		ProgressBar bar = (ProgressBar) findViewById(resid);
		bar.setVisibility(View.INVISIBLE);
	}

	private void updateProgressBar(int resid, int step) {
		ProgressBar bar = (ProgressBar) findViewById(resid);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(step);
	}

	// update the title text of the speedometer
	private void updateClockText(int resid) {
		TextView text = (TextView) findViewById(R.id.textview_speedo);
		text.setText(resid);
	}

	/**
	 * Limits redraws to one every 100 ms. lastClockUpdate starts at 0, so the first call always
	 * draws. Callers still record the new value when a call is dropped, so the next drawn update
	 * starts its animation from the latest value.
	 */
	private void updateProgressClock(int oldValue, int newValue) {
		long ts = SystemClock.elapsedRealtime();
		if (ts - lastClockUpdate < 100) // updates are limited to 10 per second
			return;
		lastClockUpdate = ts;

		updateClock(oldValue, newValue);
	}

	/**
	 * Draws newValue into the five digit images and animates the needle from oldValue to newValue.
	 * Only the five lowest decimal digits are shown, so 123456 displays as 23456. For a negative
	 * value, val % 10 is negative, matches no case, and draws as 0.
	 */
	private void updateClock(int oldValue, int newValue) {
		int val = newValue;
		int number;

		for (int i = 0; i < 5; i++) {

			// in order to calculate the actual number
			// simply check the remainder of DIV/10
			number = val % 10;

			// set default number as zero for now
			int numberId = R.drawable.speedometer_number_00;

			switch (number) {
			case 0:
				numberId = R.drawable.speedometer_number_00;
				break;
			case 1:
				numberId = R.drawable.speedometer_number_01;
				break;
			case 2:
				numberId = R.drawable.speedometer_number_02;
				break;
			case 3:
				numberId = R.drawable.speedometer_number_03;
				break;
			case 4:
				numberId = R.drawable.speedometer_number_04;
				break;
			case 5:
				numberId = R.drawable.speedometer_number_05;
				break;
			case 6:
				numberId = R.drawable.speedometer_number_06;
				break;
			case 7:
				numberId = R.drawable.speedometer_number_07;
				break;
			case 8:
				numberId = R.drawable.speedometer_number_08;
				break;
			case 9:
				numberId = R.drawable.speedometer_number_09;
				break;
			}

			// The digit order is ones, tens, hundreds, thousands, then ten-thousands. These map to
			// child indices 5, 4, 3, 1 and 0, so child 2, the comma, is never overwritten. For
			// example, 12345 fills the children as 1, 2, comma, 3, 4, 5.
			if (i < 3) {
				// set image to modify, index 3 is the comma symbol, so skip it.
				// so start from the end
				((ImageView) numberContainer.getChildAt(5 - i))
						.setImageResource(numberId);

			} else {
				// set image to modify, index 3 is the comma symbol, so skip it.
				// so start from the end
				((ImageView) numberContainer.getChildAt(4 - i))
						.setImageResource(numberId);

			}

			// shift to the right in order to get the next number
			val /= 10;

		}

		// calculate and pass the old value and new value.

		int animMode = android.R.anim.accelerate_decelerate_interpolator;

		float oldAngle = getAngle(oldValue);
		float newAngle = getAngle(newValue);

		// create the animation
		float pivotX = needleImageView.getWidth() / 2f;
		float pivotY = needleImageView.getHeight() / 2f;

		mRotateAnimation = new RotateAnimation(oldAngle, newAngle,
				pivotX, pivotY);

		mRotateAnimation.setStartOffset(0);
		// The 20 ms duration is below the 100 ms throttle in updateProgressClock, so each step
		// finishes before the next one starts.
		mRotateAnimation.setDuration(20);
		mRotateAnimation.setFillAfter(true); // required to avoid return to the old position
		mRotateAnimation.setInterpolator(AnimationUtils.loadInterpolator(
				getApplicationContext(), animMode));
		needleImageView.startAnimation(mRotateAnimation);
	}

	/**
	 * Walks CLOCK_VALUES and schedules a needle step for each entry below the last scheduled
	 * value, starting from currValue, spaced 100 ms apart. Each step is sent as event 20. For
	 * example, three qualifying entries are sent at 0, 100 and 200 ms, and then nextAction is sent
	 * at 300 + 1000 = 1300 ms. If no entry lies below currValue, only nextAction is sent, after
	 * 1000 ms. A nextAction of 0 or less schedules no transition, so the caller must move the
	 * state machine on itself.
	 */
	private void clockPark(int currValue, int nextAction) {
		int val = currValue;
		int delay = 0;
		for (int i = 0; i < STConstants.CLOCK_VALUES.length; i++) {
			int cval = STConstants.CLOCK_VALUES[i];
			if (cval < val) {
				// schedule a parking event
				Message msg = meter.handler.obtainMessage(
						STConstants.CLOCK_UPDATE,
						Integer.valueOf(cval));
				meter.handler.sendMessageDelayed(msg, delay);
				delay += 100; // add 100 ms for each event
				val = cval;
			}
		}
		if (nextAction > 0) {
			delay += 1000; // add extra 1 second wait time before moving
			// to new state
			meter.handler.sendEmptyMessageDelayed(
					nextAction, delay);
		}
	}

	private void skipDL() {
		hideProgressBar(R.id.ProgressBarDownload);
		((TextView) findViewById(R.id.speedtest_download_txt))
				.setText("skipped");
	}

	private void skipUL() {
		hideProgressBar(R.id.ProgressBarUpload);
		((TextView) findViewById(R.id.speedtest_upload_txt)).setText("skipped");
	}

	private void skipPing() {
		hideProgressBar(R.id.ProgressBarPing);
		((TextView) findViewById(R.id.speedtest_ping_txt)).setText("skipped");
	}

	private void skipWeb() {
		hideProgressBar(R.id.ProgressBarWebsite);
		((TextView) findViewById(R.id.speedtest_website_txt)).setText("skipped");
	}

	private void doneAndRestart() {
		// activate Map and log button
		try {
			startMap.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_map_selector));
			startMap.setClickable(true);
			startHistory.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_log_selector));
			startHistory.setClickable(true);
		} catch (Exception e) {
			// do nothing
		}

		// if feedback is enabled and available, show feedback dialog
		if (LocalPreferences.isFeedbackEnabled() && ToolsApi.isFeedbackAvailable()) {
			buildFeedbackDlg();

		} else {
			// Without feedback, event 101 returns to the ready state after 1 s.
			meter.handler.sendEmptyMessage(STConstants.TASKS_DONE);
			meter.handler.sendEmptyMessageDelayed(
					101, 1000);
		}

		// enable automatic background speedtests after manual tests are finished
		TMMonitor tm = TMCoreMediator.getMonitor();
		if (tm != null)
			tm.setDtTokenLastTestSequenceStarted( 0 );
	}

	/**
	 * Event 21 differs from 101 in that it also clears the result rows through resetUI.
	 */
	private void restartOnError() {
		meter.handler.sendEmptyMessage(STConstants.TASKS_DONE);
		meter.handler
				.sendEmptyMessageDelayed(
						21,
						1000);

		// enable automatic background speedtests after manual tests are finished
		TMMonitor tm = TMCoreMediator.getMonitor();
		if (tm != null)
			tm.setDtTokenLastTestSequenceStarted( 0 );
	}

	// ----------- state transition handlers ------------

	private void downloadReady() {
		// user can select speed meter to start speedtest
		updateClockText(R.string.evnedex_speedo_txt_click_to_start);
		// This resets the needle and digits to 0 before the next run.
		updateClock(currClockValue, 0);
		currClockValue = 0;

		speedometer.setOnClickListener(startClick);
	}

	void warmUpStart() {
		// called when user has started a speedtest

		if (!ToolsApi.isRadioOn()) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.evnedex_speedo_alert_no_dataconnection_text), Toast.LENGTH_LONG);
			toast.show();
		} else {

			// do not start while a background speedtest is still running
			TMMonitor tm = TMCoreMediator.getMonitor();
			// A manual start is refused only while a background test exists and a new test
			// sequence cannot be started.
			if (tm != null && tm.existInstanceOfBackgroundSpeedtest()
					&& !tm.startNewTestSequence()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Automatic speedtest is still in progress. Try again in a few minutes.",
						Toast.LENGTH_LONG);
				toast.show();
			} else {

				resetUI();

				updateClockText(R.string.evnedex_speedo_txt_select_server);
				// Removing the start listener stops a second start while this run is active.
				// downloadReady restores it.
				speedometer.setOnClickListener(null);

				meter.switchTo(0);

				// acquire wake lock to keep the device awake during the test
				if (wl != null && !wl.isHeld())
					wl.acquire(120000);
			}
		}
	}

	void downloadStart() {
		// called before the download test is started
		resetUI();
		updateClockText(R.string.evnedex_speedo_txt_download);
		meter.switchTo(1);

	}

	private void downloadUpdate(int step, int value) {
		// update progress bar and updates needle on the speedtest meter
		updateProgressBar(R.id.ProgressBarDownload, step);
		updateProgressClock(currClockValue, value);
		currClockValue = value;
	}

	private void downloadParked() {
		// moves the needle to 0 position
		hideProgressBar(R.id.ProgressBarDownload);
		int currValue = meter.dlSpeed;
		TextView textView = (TextView) findViewById(R.id.speedtest_download_txt);

		// On success, show the download speed and park the needle, then event 201 starts the
		// upload. On an error or cancel, mark the later stages as skipped and restart without a
		// next step.
		if (meter.errorCode == 0 && meter.canceled == false) {

			textView.setText(String.valueOf(meter.dlSpeed));

			// park the needle, then start the upload test
			clockPark(currValue, STConstants.UL_SAMPLE_START);
			return;
		}

		// error or test canceled -> restart
		clockPark(currValue, -1);

		textView.setText("error");

		skipUL();
		skipPing();
		skipWeb();

		restartOnError();
		return;
	}

	private void uploadStart() {
		// called before the upload test is started
		currClockValue = 0; // zero clock for uploads
		meter.switchTo(2);
		updateClockText(R.string.evnedex_speedo_txt_upload);

	}

	private void uploadUpdate(int step, int value) {
		// update progress bar and updates needle on the speedtest meter

		updateProgressBar(R.id.ProgressBarUpload, step);
		updateProgressClock(currClockValue, value);
		currClockValue = value;
	}

	private void uploadParked() {
		// moves the needle to 0 position
		hideProgressBar(R.id.ProgressBarUpload);
		int currValue = meter.ulSpeed;
		updateClock(currClockValue, currValue);
		currClockValue = currValue;
		TextView textView = (TextView) findViewById(R.id.speedtest_upload_txt);

		// On success, event 312 leads on to the HTTP ping. Otherwise, the remaining stages are
		// marked as skipped.
		if (meter.errorCode == 0 && meter.canceled == false) {
			// normal operation - display UL speed, park then start http ping
			textView.setText(String.valueOf(meter.ulSpeed));

			clockPark(currValue, STConstants.HTTP_PING_START);
			return;
		}

		// error (error code has been updated) --> restart
		clockPark(currValue, -1);
		textView.setText("error");

		skipPing();
		skipWeb();

		restartOnError();
		return;
	}

	private void httpPingStart() {
		meter.switchTo(5);
		updateClockText(R.string.evnedex_speedo_txt_ping);
	}

	private void httpPingParked() {
		// A cancel ends the run here. Otherwise, event 301 follows after 100 ms.
		if (meter.canceled) {
			hideProgressBar(R.id.ProgressBarPing);
			((TextView) findViewById(R.id.speedtest_ping_txt)).setText("error");
			restartOnError();
		} else {
			meter.handler.sendEmptyMessageDelayed(
					STConstants.PING_START, 100);
		}
	}

	private void pingParked() {
		hideProgressBar(R.id.ProgressBarPing);
		TextView textView = (TextView) findViewById(R.id.speedtest_ping_txt);
		// This is an error only when both the ICMP ping and the HTTP ping failed, or when the run
		// was canceled. A single success is enough to continue to the website test.
		if ((meter.pingError != 0 && meter.httpPingError != 0)
				|| meter.canceled) {
			// ping error
			textView.setText("error");
			skipWeb();
			restartOnError();
		} else {
			// online
			int min = meter.pingMin;
			// Prefer the ICMP minimum, but fall back to the HTTP minimum when the ICMP one is 0 or
			// when the HTTP one is positive and smaller. For example, 0 and 35 give 35, 40 and 30
			// give 30, and 40 and 0 give 40.
			if (min == 0
					|| (meter.httpPingMin > 0 && min > meter.httpPingMin))
				min = meter.httpPingMin;
			textView.setText(String.valueOf(min));

			meter.handler.sendEmptyMessageDelayed(
					STConstants.WEB_LOAD_START, 1000);
		}
	}

	private void webStart() {
		meter.switchTo(4);
		// switchTo(4) is called even when the website test is unavailable. In that case the run
		// ends directly, without a website result.
		if (meter.isWebAvailable() == false) {
			skipWeb();
			doneAndRestart();
		} else {
			RelativeLayout rel = (RelativeLayout) findViewById(R.id.speedometerR);
			// A new WebView is created for each run and destroyed in webParked. Clearing the cache
			// makes the page load from the network each time.
			webView = new WebView(getApplicationContext());
			webView.setOnTouchListener(null);

			// set our own client to handle redirects/errors and completion
			// event
			STWebClient client = new STWebClient(meter.handler);
			webView.setWebViewClient(client);

			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

			webView.clearCache(true);

			rel.addView(webView);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(meter.getWebSiteDownloadURL());
		}
	}

	private void webParked() {
		// webView is null when webStart skipped the website test, so only a view that was actually
		// added is removed.
		if (webView != null) {
			RelativeLayout rel = (RelativeLayout) findViewById(R.id.speedometerR);
			webView.setVisibility(View.INVISIBLE);
			rel.removeView(webView);
			webView.destroy();
			webView = null;
		}

		hideProgressBar(R.id.ProgressBarWebsite);

		TextView textView = (TextView) findViewById(R.id.speedtest_website_txt);
		if ((meter.errorCode != 0) || (meter.canceled != false)) {
			textView.setText("error");
		} else {
			textView.setText(String.valueOf(meter.webDelay));
		}

		// the video test is only run when engineering mode is active
		if (LocalPreferences.getEngineeringModeState() == 0) {
			doneAndRestart();
		} else {
			meter.handler.sendEmptyMessageDelayed(
					STConstants.VIDEO_QUERY_STREAM, 1000);
		}
	}

	private void videoStart() {
		// video test requires engineering mode and an enabled manual video test
		if ((LocalPreferences.getEngineeringModeState() != 0)
				&& (LocalPreferences.getManualVideotest_enabled() == true)) {

			try {
				// get resources and create a new videoview
				last_timestamp = SystemClock.elapsedRealtime();
				playtime = 0;
				RelativeLayout rel = (RelativeLayout) findViewById(R.id.speedometerR);
				SystemClock.elapsedRealtime();
				myVideoView = new CustomVideoView(getApplicationContext(),
						meter.handler);

				myVideoView.setVideoURI(Uri.parse(meter.video_url));

				// create a new media controller to control the stream
				MediaController mediaController = new MediaController(this);
				myVideoView.setMediaController(mediaController);

				// add listener
				myVideoView.setOnPreparedListener(myVideoView);
				myVideoView.setOnCompletionListener(myVideoView);
				myVideoView.setOnErrorListener(myVideoView);
				myVideoView.requestFocus();
				myVideoView.setMinimumHeight(200);
				myVideoView.setMinimumWidth(300);

				// Add spacer iamge
				RelativeLayout.LayoutParams paramsSpacer = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsSpacer.addRule(RelativeLayout.CENTER_HORIZONTAL);
				ImageView spacerImage = new ImageView(getApplicationContext());
				spacerImage.setMinimumHeight(100);
				spacerImage.setMinimumWidth(300);
				// Each added view gets an id so that the BELOW rules can chain them: spacer, then
				// video, then load time, then play time, then stall time. The video id must be set
				// before the load-time view's rule is resolved.
				spacerImage.setId(R.id.image_spacer);
				spacerImage.setLayoutParams(paramsSpacer);
				rel.addView(spacerImage);

				// Add videoview
				RelativeLayout.LayoutParams paramsVV = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsVV.addRule(RelativeLayout.BELOW, R.id.image_spacer);
				paramsVV.addRule(RelativeLayout.CENTER_HORIZONTAL);
				myVideoView.setLayoutParams(paramsVV);
				rel.addView(myVideoView);

				myVideoView.setVisibility(View.VISIBLE);

				myVideoView.setId(R.id.video_view);

				// hide speed meter
				View spdo = findViewById(R.id.speedo);
				spdo.setVisibility(View.INVISIBLE);
				spdo = null;
				spdo = findViewById(R.id.numbercontainer);
				spdo.setVisibility(View.INVISIBLE);
				spdo = null;

				// hide startMap and startHistory
				spdo = findViewById(R.id.coveragemap);
				spdo.setVisibility(View.INVISIBLE);
				spdo = null;
				spdo = findViewById(R.id.start_history);
				spdo.setVisibility(View.INVISIBLE);
				spdo = null;

				// add a TextView for load time
				RelativeLayout.LayoutParams paramsTV = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				paramsTV.addRule(RelativeLayout.BELOW, R.id.video_view);
				paramsTV.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mLoadTime = new TextView(getApplicationContext());
				mLoadTime.setId(R.id.txt_loadtime);
				mLoadTime.setLayoutParams(paramsTV);
				rel.addView(mLoadTime);

				// Add a TextView for play time
				paramsTV = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				paramsTV.addRule(RelativeLayout.BELOW, R.id.txt_loadtime);
				paramsTV.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mPlaytime = new TextView(getApplicationContext());
				mPlaytime.setId(R.id.txt_playtime);
				mPlaytime.setLayoutParams(paramsTV);
				rel.addView(mPlaytime);

				// Add a TextView for stall time
				paramsTV = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				paramsTV.addRule(RelativeLayout.BELOW, R.id.txt_playtime);
				paramsTV.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mStalltime = new TextView(getApplicationContext());
				mStalltime.setId(R.id.txt_stalltime);
				mStalltime.setLayoutParams(paramsTV);
				rel.addView(mStalltime);

				// Set environment and begin playback
				meter.setVideoEnvPre();
				myVideoView.start();
			} catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
			}
		} else {
			// if not go to Done
			doneAndRestart();
		}

	}

	private void videoPoll() {

		long current_time = SystemClock.elapsedRealtime();
		// Play time adds up the wall-clock time between polls. videoInit resets last_timestamp, so
		// the loading phase is not counted. This method reschedules itself every 1000 ms through
		// event 704.
		playtime += current_time - last_timestamp;
		mPlaytime.setText("Playtime: " + playtime + " [ms]");
		last_timestamp = current_time;
		meter.handler.sendEmptyMessageDelayed(
				STConstants.VIDEO_POLL, 1000);

	}

	private void videoInit() {

		int time = myVideoView.getLoadTime();
		mLoadTime.append("LoadTime:" + time + " [ms]");
		last_timestamp = SystemClock.elapsedRealtime();
		meter.handler
				.sendEmptyMessageDelayed(STConstants.VIDEO_POLL, 1000);

	}

	private void videoParked() {

		meter.setVideoEnvPost();
		myVideoView.endVideo();

		if (myVideoView != null) {
			RelativeLayout rel = (RelativeLayout) findViewById(R.id.speedometerR);
			myVideoView.setVisibility(View.INVISIBLE);
			rel.removeView(myVideoView);
			myVideoView.destroyDrawingCache();
		}

		// Set the time counters to end
		mPlaytime.setText("Playtime: " + myVideoView.getPlayTime()
				+ " [ms]");

		// Stalls of 1000 ms or less are shown as 0, but meter.video_stall_time below still
		// receives the raw value.
		if (myVideoView.getStallTime() > 1000) {
			mStalltime.setText("Stalltime: " + myVideoView.getStallTime()
					+ " [ms]");
		} else {
			mStalltime.setText("Stalltime: 0 [ms]");
		}

		// These results are copied into meter before switchTo(7), so they are in place for the
		// following state.
		meter.video_load_time = myVideoView.getLoadTime();
		meter.video_play_time = myVideoView.getPlayTime();
		meter.video_stall_time = myVideoView.getStallTime();
		meter.video_length = myVideoView.getVideoLength();
		meter.video_codec = myVideoView.getCodec();
		meter.video_playout_time = myVideoView.getPlayoutTime();
		meter.video_error = myVideoView.getError();

		meter.switchTo(7);

		// remove the added views and show speed meter and buttons again
		RelativeLayout relV = (RelativeLayout) findViewById(R.id.speedometerR);
		relV.removeView(findViewById(R.id.image_spacer));
		relV.removeView(mLoadTime);
		relV.removeView(mPlaytime);
		relV.removeView(mStalltime);
		findViewById(R.id.speedo).setVisibility(View.VISIBLE);
		findViewById(R.id.numbercontainer).setVisibility(View.VISIBLE);
		findViewById(R.id.coveragemap).setVisibility(View.VISIBLE);
		findViewById(R.id.start_history).setVisibility(View.VISIBLE);

		// And Done
		doneAndRestart();
	}

	// result handler
	void onFeedbackReceived() {

		meter.handler.sendEmptyMessage(STConstants.TASKS_DONE);
		meter.handler.sendEmptyMessage(101);

		// If the feedback is missing, empty or invalid, the user stays on this screen with a
		// toast. Otherwise, this activity is replaced by the summary.
		if (meter.jsonFeedback == null || meter.jsonFeedback.length() == 0
				|| !meter.fbValid) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.evnedex_speedo_alert_no_feedback_text),
					Toast.LENGTH_LONG);
			toast.show();
		} else { // display quick stats
			finish(); // finish current activity
			Intent displaySummary = new Intent(getApplicationContext(),
					ViewSpeedTestSummary_v2.class);

			// pass the results and the returned feedback
			Bundle bundle = new Bundle();
			// These extras keys must match those read by ViewSpeedTestSummary_v2.
			bundle.putInt("dl.speed", meter.dlSpeed);
			bundle.putInt("dl.fb", meter.fbDL);
			bundle.putInt("ul.speed", meter.ulSpeed);
			bundle.putInt("ul.fb", meter.fbUL);

			// This uses the same selection rule as pingParked, so the summary shows the same ping
			// value as the result row.
			int min = meter.getPingMin();
			if (min == 0
					|| (meter.getHttpPingMin() > 0 && min > meter
							.getHttpPingMin()))
				min = meter.getHttpPingMin();

			bundle.putInt("ping.min", min);
			bundle.putInt("ping.fb", meter.fbPing);

			Location location = ToolsApi.getLatestLocation();
			if (location != null) {
				bundle.putDouble("lat", location.getLatitude());
				bundle.putDouble("lon", location.getLongitude());
			} else {
				// When no location is known, 0.0 is sent for both latitude and longitude.
				bundle.putDouble("lat", 0.0);
				bundle.putDouble("lon", 0.0);
			}

			bundle.putInt("video.load", meter.video_load_time);
			bundle.putInt("video.play", meter.video_play_time);
			bundle.putInt("video.stall", meter.video_stall_time);
			bundle.putInt("video.playout", meter.video_playout_time);
			// A null codec is sent as an empty string.
			bundle.putString("video.codec",
					meter.video_codec == null ? "" : meter.video_codec);

			displaySummary.putExtras(bundle);
			startActivityForResult(displaySummary, 0);
		}

	}

	// state change observer
	@Override
	public void progressUpdate(int event, int step, int value) {
		switch (event) {
		// download test started
		case STConstants.PRE_TASK_DONE:
			downloadStart();
			break;
		// needle parking steps
		case STConstants.PRE_TASK_UPDATE:
		case STConstants.CLOCK_UPDATE:
			updateClock(currClockValue, value);
			currClockValue = value;
			break;
		// restart after an error
		case 21:
			resetUI();
			downloadReady();
			break;
		case STConstants.DL_SAMPLE_DONE:
			downloadParked();
			break;
		case 101:
			downloadReady();
			break;
		case STConstants.DL_SAMPLE_RECEIVED:
		case STConstants.DL_SAMPLE_FINISHED:
			downloadUpdate(step, value);
			break;
		case STConstants.UL_SAMPLE_DONE:
			uploadParked();
			break;
		case STConstants.UL_SAMPLE_START:
			uploadStart();
			break;
		case STConstants.UL_SAMPLE_RECEIVED:
		case STConstants.UL_SAMPLE_FINISHED:
			uploadUpdate(step, value);
			break;
		case STConstants.PING_DONE:
			pingParked();
			break;
		case STConstants.PING_START:
		case STConstants.PING_INIT:
		case STConstants.PING_FINISHED:
		case STConstants.HTTP_PING_FINISHED:
			updateProgressBar(R.id.ProgressBarPing, step);
			break;
		case STConstants.HTTP_PING_DONE:
			httpPingParked();
			break;
		case STConstants.HTTP_PING_START:
			httpPingStart();
			break;
		case STConstants.WEB_LOAD_DONE:
			webParked();
			break;
		case STConstants.WEB_LOAD_START:
			webStart();
			break;
		case STConstants.WEB_LOAD_INIT:
		case STConstants.WEB_LOAD_FINISHED:
			updateProgressBar(R.id.ProgressBarWebsite, step);
			break;
		// feedback received
		case STConstants.FEEDBACK_REQ_RECEIVED:
			// Feedback only counts while the wait dialog is showing. If the user cancelled the
			// dialog, late feedback is ignored.
			if (waitFeedbackDlg != null) {
				if (waitFeedbackDlg.isShowing()) {
					waitFeedbackDlg.dismiss();
					onFeedbackReceived();
				}
			}
			break;

		case STConstants.VIDEO_LOAD_DONE:
			videoParked();
			break;
		case STConstants.VIDEO_LOAD_START:
			videoStart();
			break;
		case STConstants.VIDEO_LOAD_INIT:
			videoInit();
			break;
		case STConstants.VIDEO_POLL:
			videoPoll();
			break;
		default:
			break;
		}
	}

	// set up menu to access preferences activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// get item
		int itemId = item.getItemId();

		// Debug view
		if (R.id.menu_debug == itemId) {
			Intent myIntent = new Intent(getApplicationContext(),
					ViewDebug.class);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			ret = super.onOptionsItemSelected(item);
		} else if (R.id.menu_software_info == itemId) {
			// SOFTWARE INFO Screen
			Intent myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			// Content selector 3 opens the software info page, and 2 opens the cell information
			// page.
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			ret = super.onOptionsItemSelected(item);
		} else if (R.id.device_device_stats == itemId) {
			// DEVICE_PROPERTIES
			Intent myIntent = new Intent(getApplicationContext(),
					ViewDeviceBattery.class);
			startActivity(myIntent);
			ret = super.onOptionsItemSelected(item);
		} else if (R.id.device_network_stats == itemId) {
			// CELL_INFORMATION
			Intent myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			ret = super.onOptionsItemSelected(item);
		} else if (R.id.preferences == itemId) {
			// Preferences
			Intent myIntent = new Intent(getApplicationContext(), PreferenceSettings.class);
			startActivity(myIntent);
			ret = super.onOptionsItemSelected(item);
		} else if (R.id.info == itemId) {
			// Info Dialog
			infoLayout = inflater.inflate(R.layout.info_dialog, (ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			// application version
			String sVersionName = "unknown";

			// If the package lookup fails, the dialog shows "unknown" with version code 0.
			int iVersionCode = 0;
			try {
				PackageInfo packageInfo = TMCoreMediator.getAppContext().getPackageManager().getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);
				sVersionName = packageInfo.versionName;
				iVersionCode = packageInfo.versionCode;

			} catch (Exception e) {
			}

			infoDialog = builder.create();

			TextView tv = (TextView) infoLayout.findViewById(R.id.app_version_long);
			if (tv != null) {
				tv.setText("version " + sVersionName + " (vc " + iVersionCode + ")");
			}
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			RelativeLayout lMailTo = (RelativeLayout) infoLayout.findViewById(R.id.email);
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog, this));

			ret = super.onOptionsItemSelected(item);
		} else if (R.id.help == itemId) {
			// Help dialog
			infoLayout = inflater.inflate(R.layout.help_dialog_speedtest, (ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);
			infoDialog = builder.create();
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			ret = super.onOptionsItemSelected(item);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	class CancelDialog_Listener implements View.OnClickListener {
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog md) {
			mDialog = md;
		}

		@Override
		public void onClick(View v) {
			mDialog.cancel();
		}
	}

	class MailTo_Listener implements View.OnClickListener {
		private final AlertDialog mDialog;
		private final SpeedTest mVms;

		public MailTo_Listener(AlertDialog md, SpeedTest vms) {
			mDialog = md;
			mVms = vms;
		}

		@Override
		public void onClick(View v) {
			mDialog.cancel();
			Tools.sendEmail(mVms);
		}
	}

	// --------------- listeners -------------

	private final class StartEvent implements View.OnClickListener {
		public StartEvent() {
		}

		@Override
		public void onClick(View view) {
			// if mobile and user pref, display alert dialog
			if (ToolsApi.isCurrentConnectionMobile() && LocalPreferences.isMobileWarning()) {
				AlertDialog dlg = buildMobileWarningDlg();
				dlg.show();
			} else {
				// warm up and start
				warmUpStart();
			}
		}

	}
}

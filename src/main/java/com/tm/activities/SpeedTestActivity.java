/*
 * Runs a network speed test from one screen. The start button checks connectivity, roaming and a
 * mobile-data warning preference before showTestStarted builds an ROSpeedTest with download,
 * upload, HTTP ping, ICMP ping and web page tasks enabled, passing this activity as its listener.
 * The library then drives the UI through the observer callbacks, which show per-task spinners,
 * move the speedometer with live rates and fill in the ping, download and upload values.
 * testRunning, the timed wake lock and speedTest are shared between these callbacks and the
 * lifecycle methods. When a test finishes, a MSG_TRANSFER_DONE message on the handler opens the
 * result screen for the test's timestamp.
 */
package com.tm.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.network.NetworkTypes;
import com.tm.network.probe.NotificationSettings;
import com.tm.network.probe.ValueContainer;
import com.tm.router.query.RouterQueryResult;
import com.tm.speedtest.SpeedTestObserver;
import com.tm.system.ConnectivityUtil;
import com.tm.PreferenceStore;
import com.tm.util.Logger;
import com.tm.util.NetworkFeedback;
import com.tm.util.RatingDialogs;
import com.tm.util.TrafficFormat;
import com.tm.view.MaterialProgressBar;
import com.tm.view.SpeedometerView;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.ROSpeedTestBuilder;
import com.tm.stlib.ROSpeedTestListener;
import com.tm.stlib.ROSTTaskResultDataTransfer;
import com.tm.stlib.ROSTTaskResultPing;
import com.tm.stlib.ROSTTaskResult;

public class SpeedTestActivity extends TMActivity implements Handler.Callback, SpeedTestObserver {

	/**
	 * Tells handleMessage to open the result screen. onSpeedtestDidFinish sends it with a delay
	 * and showTransferDone sends it at once.
	 */
	private static final int         MSG_TRANSFER_DONE = 1002;

	/**
	 * Created in onCreate with this activity as its callback, so messages run on the thread that
	 * created it. onStop removes every pending message.
	 */
	private Handler                  handler;
	/**
	 * Null when PowerManager is unavailable, so every use checks for null and isHeld before
	 * acquiring or releasing.
	 */
	private PowerManager.WakeLock    wakeLock;
	private ROSpeedTest speedTest;
	/**
	 * True from the start of a test until it finishes, is cancelled or fails to start. While it is
	 * true, leaving the screen needs the cancel dialog and onStart keeps the current readings.
	 */
	private boolean                  testRunning    = false;
	/**
	 * Minimum ping delay in milliseconds, or 0 when no value is known; reset to 0 when a test
	 * starts.
	 */
	private double                   lastPing;

	@BindView(R.id.statusbar) View mStatusBar;
	@BindView(R.id.speedometer) SpeedometerView mSpeedometerView;
	@BindView(R.id.fab_start_test) FloatingActionButton mFabStart;
	@BindView(R.id.fab_video_test) FloatingActionButton mFabVideo;
	@BindView(R.id.download_switcher) TextSwitcher mDownloadSwitcher;
	@BindView(R.id.download_progress) MaterialProgressBar mDownloadProgress;
	@BindView(R.id.download_unit) TextView mDownloadUnit;
	@BindView(R.id.upload_switcher) TextSwitcher mUploadSwitcher;
	@BindView(R.id.upload_progress) MaterialProgressBar mUploadProgress;
	@BindView(R.id.upload_unit) TextView mUploadUnit;
	@BindView(R.id.ping_switcher) TextSwitcher mPingSwitcher;
	@BindView(R.id.ping_progress) MaterialProgressBar mPingProgress;
	@BindView(R.id.loader) MaterialProgressBar mProgressBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_test);
		ButterKnife.bind(this);
		handler = new Handler(this);
		// Only sets the slide-in animation used when the value switchers later change their text.
		showFinished();

		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(pm != null) {
				// The lock keeps the screen on and bright, and ON_AFTER_RELEASE keeps it on
				// briefly after release. It is only acquired in showTestStarted.
				wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, logTag);
			}
		} catch (final Exception e) {
			// Any failure while creating the lock is reported and the screen is closed.
			NetPerformContext.onException(e);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A running test keeps its partial readings when the screen comes back; otherwise the idle
		// state is shown.
		if (!testRunning) {
			showMobileNetwork();
		}
	}


	private void showFinished() {
		final Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		mDownloadSwitcher.setInAnimation(in);
		mUploadSwitcher.setInAnimation(in);
		mPingSwitcher.setInAnimation(in);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops a running test and gives up the wake lock.
		if(speedTest != null && testRunning) {
			speedTest.cancelSpeedtest();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Dropping pending messages keeps a queued MSG_TRANSFER_DONE from opening results after
		// the screen has stopped.
		handler.removeCallbacksAndMessages(null);
		showMobileNetwork();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_speed_test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_history:
				// While a test runs, the history screen opens only after the user confirms; the
				// test itself is cancelled by onStop once this screen stops.
				if (testRunning) {
					showCancelDialog(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showCancelled();
						}
					});
				} else {
					showCancelled();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public SectionHost.Section getSection() {
		return SectionHost.Section.SPEED;
	}


	/**
	 * Opens the speed test history screen and does not touch the running test.
	 */
	private void showCancelled() {
		final Intent i = new Intent(this, SpeedTestHistoryActivity.class);
		startActivity(i);
	}

	/**
	 * Puts the screen in its idle state: '-' placeholders, no spinners, units back to Mbps, status
	 * bar and loader hidden, speedometer visible and reset.
	 */
	private void showMobileNetwork() {
		mDownloadSwitcher.setCurrentText("-");
		mDownloadProgress.setVisibility(View.GONE);
		mDownloadUnit.setText(getString(R.string.speed_mbps));
		mUploadSwitcher.setCurrentText("-");
		mUploadProgress.setVisibility(View.GONE);
		mUploadUnit.setText(getString(R.string.speed_mbps));
		mPingSwitcher.setCurrentText("-");
		mPingProgress.setVisibility(View.GONE);
		final Runnable showFab = new Runnable() {
			@Override
			public void run() {
				mFabStart.show();
				mFabVideo.show();
			}

		};
		// The buttons are hidden at once and shown again 200 ms later by the posted runnable, so
		// they reappear through their show animation.
		mFabStart.setVisibility(View.INVISIBLE);
		mFabVideo.setVisibility(View.INVISIBLE);
		mFabStart.postDelayed(showFab, 200);
		mStatusBar.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mSpeedometerView.setVisibility(View.VISIBLE);
		mSpeedometerView.reset();

		// Tells the speedometer whether the current connection counts as Wi-Fi or LTE.
		mSpeedometerView.setFastConnection(NetworkFeedback.isWifiOrLte());
	}

	@Override
	public void onSpeedtestDidStart(String s) {
		// Called by the test library when the test begins. The ping from any previous run is
		// cleared.
		testRunning = true;
		mSpeedometerView.setSpeedTestRunning(true);
		lastPing = 0.0;
	}

	@Override
	public void onSpeedTestDidNotStart(ROSpeedTestListener.SkipReason skipReason) {
		// A skipped test returns to the idle state and gives up the wake lock taken in
		// showTestStarted.
		testRunning = false;
		showMobileNetwork();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void onSpeedtestServerRequestDidStart() {

	}

	@Override
	public void onSpeedtestServerRequestDidFinish() {

	}

	@Override
	public void onSpeedtestDidFinish(String s) {
		// Results open after a one second delay. If the screen stops first, onStop removes this
		// message.
		handler.sendEmptyMessageDelayed(MSG_TRANSFER_DONE, 1000);
		testRunning = false;
	}

	@Override
	public void showPlaybackStarted() {
		// Swaps the speedometer for the loading spinner.
		mProgressBar.setVisibility(View.VISIBLE);
		mSpeedometerView.setVisibility(View.GONE);
		mStatusBar.setVisibility(View.GONE);
	}

	@Override
	public void showTransferDone() {
		// Opens the results without the delay used by onSpeedtestDidFinish.
		handler.sendEmptyMessage(MSG_TRANSFER_DONE);
	}


	@Override
	public void onSpeedtestDidCancel(String s, ROSpeedTest.CancelReason cancelReason) {
		// A cancelled test returns to the idle state and gives up the wake lock.
		showMobileNetwork();
		testRunning = false;
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	@Override
	public void onSpeedtestTaskDidStart(ROSpeedTest.TaskType taskType) {
		// Each task's start clears its value text and shows its spinner. The starts of the ICMP
		// ping and web page tasks change nothing on screen.
		switch (taskType){
			case PING_ICMP:
				break;
			case WEBSITE:
				break;
			case DOWNLOAD:
				mDownloadSwitcher.setCurrentText("");
				mDownloadProgress.setVisibility(View.VISIBLE);
				mSpeedometerView.setState(getString(R.string.st_download));
				break;
			case UPLOAD:
				mUploadSwitcher.setCurrentText("");
				mUploadProgress.setVisibility(View.VISIBLE);
				mSpeedometerView.setState(getString(R.string.st_upload));
				break;
			case PING_HTTP:
				// From the HTTP ping onward, the gauge leaves its running state and shows
				// milliseconds.
				mSpeedometerView.setSpeedTestRunning(false);
				mPingSwitcher.setCurrentText("");
				mPingProgress.setVisibility(View.VISIBLE);
				mSpeedometerView.setState(getString(R.string.st_ping));
				mSpeedometerView.setUnit(getString(R.string.unit_ms));

				break;
		}
	}

	@Override
	public void onSpeedtestTaskDidFinish(ROSpeedTest.TaskType taskType, ROSTTaskResult taskResult) {
		// Each task's end writes its result and resets the gauge for the next task.
		switch (taskType){
			case PING_ICMP:
				mPingProgress.setVisibility(View.GONE);
				// getPingDelay gives 0 for a missing or non-ping result, which shows as '-'. A
				// delay such as 23.7 ms is truncated to '23'.
				lastPing = getPingDelay(taskResult);
				final String pingTxt = lastPing > 0 ? Integer.toString((int)lastPing) : "-";
				mPingSwitcher.setText(pingTxt);
				mSpeedometerView.resetGauge();
				break;
			case WEBSITE:
				mSpeedometerView.resetGauge();
				break;
			case DOWNLOAD:
				mDownloadProgress.setVisibility(View.GONE);
				// The formatted speed must hold the number and the unit separated by a space. A
				// text such as '12.3 Mbps' splits into '12.3' and 'Mbps'; without a space, index 1
				// would throw.
				final String[] downloadSpeedText = TrafficFormat.formatSpeed(this, getThroughput2(taskResult), 1).split(" ");
				mDownloadSwitcher.setText(downloadSpeedText[0]);
				mDownloadUnit.setText(downloadSpeedText[1]);
				// The fast-connection flag is checked again, since the network may have changed
				// during the download.
				mSpeedometerView.setFastConnection(NetworkFeedback.isWifiOrLte());
				mSpeedometerView.resetGauge();
				break;
			case UPLOAD:
				mUploadProgress.setVisibility(View.GONE);
				final String[] uploadSpeedText = TrafficFormat.formatSpeed(this, getThroughput2(taskResult), 1).split(" ");
				mUploadSwitcher.setText(uploadSpeedText[0]);
				mUploadUnit.setText(uploadSpeedText[1]);
				mSpeedometerView.resetGauge();
				break;
			case PING_HTTP:
				// The HTTP ping only updates lastPing; the ping value shown on screen comes from
				// the ICMP ping.
				lastPing = getPingDelay(taskResult);
				break;
		}
	}

	@Override
	public void onTaskSample(ROSpeedTest.TaskType taskType, double v, ValueContainer valueContainer) {

	}

	@Override
	public void onSpeedtestTask(ROSpeedTest.TaskType taskType, double v, double transferRateBitPerSecond) {
		// Only transfer tasks move the gauge, using the live rate in bits per second. Samples from
		// the ping and web page tasks are ignored.
		if(taskType == ROSpeedTest.TaskType.DOWNLOAD || taskType == ROSpeedTest.TaskType.UPLOAD){
			mSpeedometerView.setSpeed(transferRateBitPerSecond);
		}
	}


	@SuppressWarnings("unused")
	@OnClick(R.id.fab_start_test)
	public void onClickStart() {
		// Without a connection, only an info dialog is shown. On mobile data, roaming is checked
		// first, so a roaming user who presses OK starts the test even when the mobile warning is
		// on. Otherwise the warning preference decides, and any other connection type starts at
		// once.
		if (!ConnectivityUtil.isConnected()) {
			showNoConnectionDialog();
		}
		else if (ConnectivityUtil.isMobileConnection()) {

			if (isRoaming()) {
				showRoamingDialog();
			} else if (PreferenceStore.getStMobileWarn()) {
				showDownloadWarningDialog();
			} else {
				showTestStarted();
			}
		} else {
			showTestStarted();
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.fab_video_test)
	public void onClickVideoTest() {

		// On mobile data the video test needs a 3G or 4G network class. Slower classes only get a
		// warning, and faster ones pass through the optional warning dialog.
		if (!ConnectivityUtil.isConnected()) {
			showNoConnectionDialog();
		} else if (ConnectivityUtil.isMobileConnection()) {
			if(isHighSpeedMobile()){
				if(PreferenceStore.getVtMobileWarn()){
					showVideoWarningDialog();
				}
				else{
					openVideoChooser();
				}

			}
			else{
				showSlowVideoWarning();
			}
		} else {
			openVideoChooser();
		}
	}

	private void showRoamingDialog() {
		RatingDialogs.newDialogBuilder(this)
				.setTitle(R.string.st_roaming_dialog_title)
				.setMessage(R.string.st_roaming_dialog_summary)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showTestStarted();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}


	private boolean isRoaming(){
		return ConnectivityUtil.isRoaming();
	}

	private boolean isHighSpeedMobile(){
		// Any class other than 3G or 4G, including an unknown one, counts as not high speed.
		NetworkTypes.NetworkClass networkClass = NetworkTypes.getNetworkClass(NetworkTypes.getCurrentType());
		return networkClass == NetworkTypes.NetworkClass.CLASS_3G|| networkClass == NetworkTypes.NetworkClass.CLASS_4G;
	}

	@Override
	public WebView getWebView(){
		// Returns a new WebView tied to this activity on every call.
		return new WebView(this);
	}

	/**
	 * Only valid for DOWNLOAD and UPLOAD results; any other result type fails the cast with a
	 * ClassCastException.
	 */
	private Double getThroughput2(ROSTTaskResult taskResult) {
		final ROSTTaskResultDataTransfer dataTransferResult = (ROSTTaskResultDataTransfer) taskResult;
		return dataTransferResult.getThroughput();
	}

	/**
	 * Returns the minimum delay in milliseconds of a ping result. It returns 0 when the result is
	 * of another type or has no minimum.
	 */
	private Double getPingDelay(ROSTTaskResult taskResult){
		final Double delay;
		if(taskResult instanceof ROSTTaskResultPing){

			Double min = ((ROSTTaskResultPing)taskResult).getMinDelayMillis();
			delay = min != null? min : 0;
		}
		else{
			delay = 0.0;
		}
		return delay;
	}


	private void showDownloadWarningDialog() {
		// The dialog view holds the 'don't ask again' box that is read when OK is pressed.
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.elem_dont_ask, null, false);
		RatingDialogs.newDialogBuilder(this)
				.setTitle(R.string.st_warning_dialog_title)
				.setMessage(R.string.st_warning_dialog_summary)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						try {
							final CheckBox box = ButterKnife.findById(dialogView, R.id.checkboxDontAskAgain);
							// A checked box stores false, so later starts on mobile data skip this
							// dialog. A lookup failure is only logged, and the test still starts.
							PreferenceStore.setStMobileWarn(!box.isChecked());
						} catch (final Exception ex) {
							Logger.error(logTag, ex.getMessage());
						}
						showTestStarted();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.setView(dialogView).show();
	}

	void showTestStarted() {
		// Marks the test as running before the library is asked to start, so leaving the screen
		// from here on asks for confirmation.
		testRunning = true;
		showStatusAnimation();
		if ((wakeLock != null) && !wakeLock.isHeld()) {
			// The lock expires on its own after 120 s (120 * 1000 ms) if no callback releases it
			// first.
			wakeLock.acquire(120 * 1000L);
		}

		mSpeedometerView.setFastConnection(NetworkFeedback.isWifiOrLte());
		// All five tasks are enabled and this activity receives every callback. The built test is
		// kept in speedTest for cancelling and for its timestamp.
		final ROSpeedTestBuilder builder = new ROSpeedTestBuilder(getApplicationContext(), this);
		builder.setDownloadEnabled(true);
		builder.setUploadEnabled(true);
		builder.setPingHttpEnabled(true);
		builder.setPingIcmpEnabled(true);
		builder.setWebPageTestEnabled(true);
		speedTest = builder.build();
		speedTest.startSpeedtest();

	}

	private void openVideoChooser() {
		final Intent i = new Intent(this, VideoChooserActivity.class);
		startActivity(i);
	}

	private void showStatusAnimation() {
		// Hides the buttons and slides the status bar in after a 200 ms offset.
		mFabStart.setVisibility(View.INVISIBLE);
		mFabVideo.setVisibility(View.INVISIBLE);

		final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_alpha);
		fadeIn.setStartOffset(200);
		mStatusBar.setVisibility(View.VISIBLE);
		mStatusBar.startAnimation(fadeIn);

	}

	private void showNoConnectionDialog() {
		RatingDialogs.newDialogBuilder(this)
				.setTitle(R.string.st_no_conn_header)
				.setMessage(R.string.st_no_conn_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private void showSlowVideoWarning() {
		RatingDialogs.newDialogBuilder(this)
				.setTitle(R.string.st_video_warning_slow_title)
				.setMessage(R.string.st_video_warning_slow_summary)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private void showVideoWarningDialog() {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.elem_dont_ask, null, false);
		RatingDialogs.newDialogBuilder(this)
				.setTitle(R.string.st_warning_dialog_title)
				.setMessage(R.string.st_video_warning_dialog_summary)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						try {
							final CheckBox box = ButterKnife.findById(dialogView, R.id.checkboxDontAskAgain);
							// Works like the download warning, but stores the video preference and
							// opens the video chooser on OK.
							PreferenceStore.setVtMobileWarn(!box.isChecked());
						} catch (final Exception ex) {
							Logger.error(logTag, ex.getMessage());
						}
						openVideoChooser();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.setView(dialogView).show();
	}

	@Override
	public boolean handleMessage(final Message message) {
		// Other message codes are ignored but are still reported as handled.
		switch (message.what) {
			case MSG_TRANSFER_DONE:
				openResults();
				break;
		}
		return true;
	}

	private void openResults() {
		// speedTest is set in showTestStarted, and this only runs once a test has been built
		// there.
		startActivity(SpeedTestResultActivity.createIntent(this, speedTest.getTimestamp()));
		// the timed wake lock may already have expired on long tests
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private void showCancelDialog(final DialogInterface.OnClickListener yesListener ) {
		// Yes runs the given listener, and No only closes the dialog.
		RatingDialogs.newDialogBuilder(this)
				.setTitle(R.string.st_cancel_test)
				.setMessage(R.string.st_cancel_dialog_message)
				.setPositiveButton(R.string.general_yes, yesListener)
				.setNegativeButton(R.string.general_no, null)
				.show();
	}


	@Override
	public void onUpdate(NotificationSettings notificationSettings) {

	}

	@Override
	public void onResult(RouterQueryResult routerQueryResult) {

	}

	@Override
	public boolean accepts(final SectionHost.Section section) {
		boolean result;
		// While a test runs, section navigation is refused and the cancel dialog is shown.
		// Choosing Yes then navigates to the requested section.
		if (testRunning) {
			showCancelDialog(new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int which) {
					getActivityTracker().navigateTo(section);
				}

			});
			result = false;
		} else {
			result = true;
		}
		return result;
	}
}

package com.tm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.tm.LoadingWebView;
import com.tm.PreferenceStore;
import com.tm.ReadyUser;
import com.tm.RealTime;
import com.tm.monitoring.FreshCore;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.TrafficFormat;
import com.tm.view.FeedbackIconView;
import com.tm.view.LabelTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.LocalTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Speed screen: a test run against the local server, the run with the server stopped, and the
 * dialogs before and during a run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SpeedTestActivityTest {

	private final LocalTestServer server = new LocalTestServer();

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
	}

	@After
	public void tearDown() {
		server.stop();
		FreshCore.drop();
	}

	static void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static String shown(Activity activity, int switcher) {
		return ((TextView) ((TextSwitcher) activity.findViewById(switcher)).getCurrentView()).getText().toString();
	}

	private ActivityController<SpeedTestActivity> controller;

	private Activity clickStart() {
		controller = Robolectric.buildActivity(SpeedTestActivity.class).setup();
		Activity activity = controller.get();
		activity.findViewById(R.id.fab_start_test).performClick();
		// butterknife takes the next click only once its re-enable has run on the main looper
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Intent runToResults(final Activity activity) throws InterruptedException {
		assertTrue(RealTime.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpeedTestResultActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void runShowsAndStoresWhatTheServerTransferred() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		Activity activity = clickStart();
		Intent results = runToResults(activity);

		NetworkType stored = SpeedTestResultStore.find(results.getLongExtra("EXTRA_ST_TIMESTAMP", -1));
		assertNotNull(stored);
		// what the server sent and took within the test's window, and its own measure of the download (its rating)
		assertTrue(stored.getFileSizeUpload() > 0 && stored.getFileSizeUpload() <= server.getUploadedBytes());
		assertTrue(stored.getFileSize() > 0 && stored.getFileSize() <= server.getDownloadedBytes());
		assertTrue(stored.getFeedbackDownload() > 0);
		assertEquals(stored.getFeedbackDownload(), stored.getDownloadSpeed(), stored.getFeedbackDownload() * 0.2);
		assertEquals(5, server.getPingRequests());
		assertEquals(1, server.getPageRequests());
		// shown as stored
		assertEquals(TrafficFormat.formatSpeed(activity, stored.getDownloadSpeed(), 1).split(" ")[0], shown(activity, R.id.download_switcher));
		assertEquals(TrafficFormat.formatSpeed(activity, stored.getUploadSpeed(), 1).split(" ")[0], shown(activity, R.id.upload_switcher));
	}

	@Test
	public void serverStoppedEndsWithoutResult() throws Exception {
		server.stop();
		connect(ConnectivityManager.TYPE_WIFI);
		Intent results = runToResults(clickStart());

		assertEquals(0, results.getLongExtra("EXTRA_ST_TIMESTAMP", -1));
		assertTrue(SpeedTestResultStore.getResults().isEmpty());
	}

	@Test
	public void shareOnTheResultOfARunThatStoredNothingKeepsTheScreen() {
		// the result screen as a run with the server stopped opens it, with no stored result
		Activity result = Robolectric.buildActivity(SpeedTestResultActivity.class,
				SpeedTestResultActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
		assertTrue(result.onOptionsItemSelected(new RoboMenuItem(R.id.menu_result_share)));
		ShadowLooper.idleMainLooper();
		assertFalse(result.isFinishing());
	}

	@Test
	public void uploadFarBelowItsReferenceIsRatedWorst() {
		NetworkType stored = new NetworkType(1500000000000L);
		stored.setUploadSpeed(500);
		stored.setFeedbackUpload(2000);
		SpeedTestResultStore.store(stored);
		Activity result = Robolectric.buildActivity(SpeedTestResultActivity.class,
				SpeedTestResultActivity.createIntent(RuntimeEnvironment.getApplication(), 1500000000000L)).setup().get();
		assertEquals(result.getString(R.string.st_feedback_txt_ul_worst),
				((TextView) result.findViewById(R.id.tv_feedback_ul)).getText().toString());
	}

	@Test
	public void roamingAsksAndTheTestStoresNothing() throws Exception {
		connect(ConnectivityManager.TYPE_MOBILE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(true);
		Activity activity = clickStart();

		press(dialog(R.string.st_roaming_dialog_summary));
		runToResults(activity);
		assertTrue(SpeedTestResultStore.getResults().isEmpty());
	}

	@Test
	public void noConnectionAsksNothingAndStartsNothing() {
		connect(-1);
		Activity activity = clickStart();

		dialog(R.string.st_no_conn_message);
		assertEquals(View.GONE, activity.findViewById(R.id.statusbar).getVisibility());
	}

	@Test
	public void mobileWarningDontAskAgainThenCancelToHistory() {
		connect(ConnectivityManager.TYPE_MOBILE);
		Activity activity = clickStart();

		AlertDialog warning = dialog(R.string.st_warning_dialog_summary);
		((CheckBox) warning.findViewById(R.id.checkboxDontAskAgain)).setChecked(true);
		press(warning);
		assertFalse(PreferenceStore.getStMobileWarn());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusbar).getVisibility());

		// leaving a running test asks first
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
		assertNull(shadowOf(activity).getNextStartedActivity());
		press(dialog(R.string.st_cancel_dialog_message));
		assertEquals(SpeedTestHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// leaving the screen cancels the test
		controller.pause().stop();
	}

	@Test
	public void resultSharedListedInHistoryAndItsDetailOpens() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		Intent intent = runToResults(clickStart());
		NetworkType stored = SpeedTestResultStore.getResults().get(0);
		String download = TrafficFormat.formatBytes(RuntimeEnvironment.getApplication(), stored.getDownloadSpeed(), 2);

		Activity result = Robolectric.buildActivity(SpeedTestResultActivity.class, intent).setup().get();
		assertEquals(download, ((TextView) result.findViewById(R.id.tv_download_speed)).getText().toString());
		// share through the picker sheet to an app that takes text
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = "org.example.messenger";
		messenger.activityInfo.name = "org.example.messenger.Share";
		messenger.activityInfo.applicationInfo = new ApplicationInfo();
		messenger.nonLocalizedLabel = "Messenger";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
		result.onOptionsItemSelected(new RoboMenuItem(R.id.menu_result_share));
		ShadowLooper.idleMainLooper();
		assertEquals(BottomSheetLayout.State.PEEKED, ((BottomSheetLayout) result.findViewById(R.id.bottomsheet)).getState());
		clickText(result.findViewById(R.id.bottomsheet), "Messenger");
		Intent shared = shadowOf(result).getNextStartedActivity();
		assertEquals("org.example.messenger", shared.getComponent().getPackageName());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(download));

		result.findViewById(R.id.btn_show_history).performClick();
		Activity history = Robolectric.buildActivity(SpeedTestHistoryActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
		RecyclerView list = history.findViewById(R.id.recyclerview);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		assertEquals(1, list.getAdapter().getItemCount());
		list.getChildAt(0).performClick();

		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(SpeedTestHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
		Activity details = Robolectric.buildActivity(SpeedTestHistoryDetailActivity.class, detail).setup().get();
		assertEquals(download, ((FeedbackIconView) details.findViewById(R.id.speed_download)).getText());
		assertEquals(TrafficFormat.formatBytes(details, (double) stored.getFileSizeUpload(), 2),
				((LabelTextView) details.findViewById(R.id.ltv_st_filesize_ul)).getText().toString());
	}

	private static void clickText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clickText(((ViewGroup) view).getChildAt(i), text);
		}
	}
}

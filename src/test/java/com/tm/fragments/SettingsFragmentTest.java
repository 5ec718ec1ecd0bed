package com.tm.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.ReadyUser;
import com.tm.activities.AppUsageActivityTest;
import com.tm.traffic2.NetworkStatsFeed;
import com.tm.activities.ImprintActivity;
import com.tm.activities.OpenSourceLicensesActivity;
import com.tm.activities.PrivacyActivity;
import com.tm.activities.SettingsActivity;
import com.tm.activities.SetupWizardActivity;
import com.tm.activities.WhatsNewActivity;
import com.tm.limit.Limit;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.MonitoringManager;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.traffic2.TrafficCounters;
import com.tm.util.ThemeManager;
import com.tm.util.notification.SpeedNotification;
import com.tm.wifi.WifiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each setting of the settings screen, changed through its list row and dialog as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	private Application app;
	private SettingsActivity activity;
	private SettingsFragment fragment;
	private NetworkStatsFeed feed;

	@Before
	public void openSettings() {
		// every tenth speed update is skipped
		ReflectionHelpers.setStaticField(SpeedNotification.class, "notificationCount", 0);
		app = RuntimeEnvironment.getApplication();
		feed = NetworkStatsFeed.install(app);
		ReadyUser.ready();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_settings);
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	/** Taps the row of this preference in the screen's list. */
	private void tap(Preference preference) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getTitle());
	}

	private Preference pref(int keyRes) {
		return fragment.findPreference(getString(keyRes));
	}

	private Preference prefTitled(int titleRes) {
		for (int i = 0; i < fragment.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			Object item = fragment.getPreferenceScreen().getRootAdapter().getItem(i);
			if (item instanceof Preference && getString(titleRes).equals(String.valueOf(((Preference) item).getTitle()))) {
				return (Preference) item;
			}
		}
		throw new AssertionError("no preference " + getString(titleRes));
	}

	private String getString(int res) {
		return app.getString(res);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the list row, then the entry at this index in the list dialog. */
	private void pickEntry(int keyRes, int index) {
		tap(pref(keyRes));
		latestDialog().getListView().performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
	}

	private Intent nextStarted() {
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next != null ? next : shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void darkAppThemeRelaunchesSettingsInIt() {
		pickEntry(R.string.settings_app_theme, 1);
		Intent relaunch = nextStarted();
		assertEquals(SettingsActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals("1", PreferenceStore.getAppTheme());
		SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class, relaunch).setup().get();
		assertEquals(app.getResources().getColor(R.color.screens_divider_dark),
				ThemeManager.resolveThemeAttribute(dark, R.attr.divider_color, 0));
	}

	@Test
	public void darkWidgetThemeIsStoredAndSentToWidgets() {
		pickEntry(R.string.settings_widget_theme, 1);
		assertEquals("1", PreferenceStore.getWidgetTheme());
		assertEquals(1, ThemeManager.getInstance().getScaleMode());
		boolean dataUpdate = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			dataUpdate |= "com.tm.intent.action.DATAUPDATE".equals(sent.getAction());
		}
		assertTrue(dataUpdate);
	}

	@Test
	public void speedNotificationFollowsTheSwitch() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		tap(pref(R.string.settings_background_speed));
		assertTrue(PreferenceStore.getSpeedNotification());
		CoreMediator.getTaskQueue().recordDownload(4000);
		assertNotNull(shadowOf(notifications).getNotification("not_speed", 1337));
		tap(pref(R.string.settings_background_speed));
		assertFalse(PreferenceStore.getSpeedNotification());
		assertNull(shadowOf(notifications).getNotification("not_speed", 1337));
		CoreMediator.getTaskQueue().recordDownload(4000);
		assertNull(shadowOf(notifications).getNotification("not_speed", 1337));
	}

	@Test
	public void planOpensSetupWizard() {
		tap(prefTitled(R.string.settings_setup_wizard));
		assertEquals(SetupWizardActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void homeLocationSavesTheConnectedWifi() {
		// the manager the app cached when it first asked for one
		WifiManager wifi = WifiUtils.getWifiManager();
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("01:02:03:04:05:06");
		shadowOf(wifi).setConnectionInfo(info);
		// the screen reads the state when it is built
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_settings);

		Preference home = fragment.findPreference("SET_LOCATION_HOME");
		tap(home);
		latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(MonitoringManager.getInstance().isLocationConfigured(Limit.Location2.HOME));
		assertFalse(MonitoringManager.getInstance().isLocationConfigured(Limit.Location2.WORK));
		assertTrue(String.valueOf(home.getSummary()).contains("HomeNet"));
	}

	private static NetworkType speedTest(long date, int download, int upload, double ping) {
		NetworkType result = new NetworkType(date);
		result.setDownloadSpeed(download);
		result.setUploadSpeed(upload);
		result.setPing(ping);
		return result;
	}

	/** The CSV that the share chooser hands on, read through its content URI. */
	private String sharedCsv() throws Exception {
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void speedTestExportSharesTheStoredRows() throws Exception {
		SpeedTestResultStore.store(speedTest(1500000000000L, 12000, 3000, 25));
		SpeedTestResultStore.store(speedTest(1500000600000L, 8000, 2000, 40));
		pickEntry(R.string.settings_export, 0);
		String csv = sharedCsv().trim();
		String[] lines = csv.split("\r\n");
		assertEquals(csv, 3, lines.length);
		String[] header = lines[0].split(";");
		int download = java.util.Arrays.asList(header).indexOf("Downloadspeed [kbps]");
		int ping = java.util.Arrays.asList(header).indexOf("Ping [ms]");
		String rows = lines[1] + "\n" + lines[2];
		assertTrue(rows, rows.contains("12000") && rows.contains("8000"));
		for (int i = 1; i < 3; i++) {
			String[] cells = lines[i].split(";");
			assertEquals(header.length, cells.length);
			assertEquals(cells[download].equals("12000") ? "25.0" : "40.0", cells[ping]);
		}
	}

	@Test
	public void speedTestExportGivesTheWebsiteTimeInMs() throws Exception {
		NetworkType result = speedTest(1500000000000L, 12000, 3000, 25);
		result.setWebsiteTime(2340);
		SpeedTestResultStore.store(result);
		pickEntry(R.string.settings_export, 0);
		String[] lines = sharedCsv().trim().split("\r\n");
		int website = java.util.Arrays.asList(lines[0].split(";")).indexOf("Website [ms]");
		assertEquals("2340", lines[1].split(";")[website]);
	}

	@Test
	public void voiceAndSmsExportsShareTheirStoredRecords() throws Exception {
		// a home call of 90 s out and a roaming SMS in, as the call and SMS counters store them
		CoreMediator.getInstance().getDataStore().saveCdrStatistic(new CdrData(1500000000000L, 6, 0, 90));
		CoreMediator.getInstance().getDataStore().saveCdrStatistic(new CdrData(1500000000000L, 16, 1, 1));
		pickEntry(R.string.settings_export, 2);
		String voice = sharedCsv();
		assertTrue(voice, voice.contains(";home;outgoing;90;"));
		assertFalse(voice, voice.contains("roaming"));
		pickEntry(R.string.settings_export, 3);
		String sms = sharedCsv();
		assertTrue(sms, sms.contains(";roaming;incoming;1;"));
		assertFalse(sms, sms.contains("home"));
	}

	@Test
	public void deleteRemovesTheChosenData() {
		SpeedTestResultStore.store(speedTest(1500000000000L, 12000, 3000, 25));
		SpeedTestResultStore.store(speedTest(1500000600000L, 8000, 2000, 40));
		CoreMediator.getInstance().getDataStore().saveCdrStatistic(new CdrData(1500000000000L, 6, 0, 90));
		CoreMediator.getInstance().getDataStore().saveCdrStatistic(new CdrData(1500000000000L, 16, 1, 1));
		TreeMap<Integer, TrafficCounters> days = new TreeMap<>();
		days.put(100, new TrafficCounters());
		days.get(100).rxForeground = 5000;
		CoreMediator.getInstance().getDataStore().saveTotalTraffic(days);
		days.clear();
		CoreMediator.getInstance().getDataStore().loadTotalTraffic(days);
		assertEquals(1, days.size());
		tap(pref(R.string.settings_delete));
		// speed tests, data traffic and SMS, not calls
		latestDialog().getListView().performItemClick(null, 0, 0);
		latestDialog().getListView().performItemClick(null, 1, 1);
		latestDialog().getListView().performItemClick(null, 3, 3);
		latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(SpeedTestResultStore.getResults().isEmpty());
		days.clear();
		CoreMediator.getInstance().getDataStore().loadTotalTraffic(days);
		assertTrue(days.isEmpty());
		assertEquals(0, CoreMediator.getInstance().getCellsInfo().length);
		assertEquals(1, CoreMediator.getInstance().getNeighborCells().length);
	}

	@Test
	public void trafficExportSharesTheAppRows() throws Exception {
		AppUsageActivityTest.feedTwoApps(feed);
		pickEntry(R.string.settings_export, 1);
		// the traffic is read on a background task, which then hands the file on to be shared
		FreshCore.awaitBackgroundWork();
		ShadowLooper.idleMainLooper();
		// a row per app of the last 30 days with the Wi-Fi and mobile bytes that the Apps screen
		// shows for it (AppUsageActivityTest)
		String csv = sharedCsv();
		assertTrue(csv, csv.startsWith("DateStart;DateEnd;App Name;Package Name;DownloadWifi [Bytes];UploadWifi [Bytes];DownloadMobile [Bytes];UploadMobile [Bytes]\r\n"));
		assertTrue(csv, csv.contains(";Alpha Maps;com.example.alpha;1000;100;4000;1000;"));
		assertTrue(csv, csv.contains(";Beta Chat;com.example.beta;8000;2000;2000;500;"));
	}

	private void enterDebugCode(String code) {
		for (int i = 0; i < 5; i++) {
			tap(pref(R.string.settings_about));
		}
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.et_debug_code)).setText(code);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aboutShowsTheVersionAndTheRightDebugCodeShowsDebugInTheFooter() {
		assertTrue(String.valueOf(pref(R.string.settings_about).getSummary()).contains("8.6.0"));
		enterDebugCode("1234");
		assertFalse(PreferenceStore.getDebugMode());
		assertNull(nextStarted());

		enterDebugCode("8080");
		assertTrue(PreferenceStore.getDebugMode());
		SettingsActivity relaunched = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
		assertTrue(relaunched.findViewById(R.id.footer_debug).isShown());
	}

	@Test
	public void otherRowsOpenTheirScreens() {
		tap(prefTitled(R.string.settings_whats_new_title));
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, nextStarted()).setup().get();
		RecyclerView entries = (RecyclerView) whatsNew.getSupportFragmentManager().findFragmentById(R.id.fragment_whats_new).getView();
		assertTrue(entries.getAdapter().getItemCount() > 0);

		tap(prefTitled(R.string.settings_privacy_title));
		Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, nextStarted()).setup().get();
		assertTrue(((TextView) privacy.findViewById(R.id.tv_privacy)).getText().toString().startsWith("This app"));

		tap(prefTitled(R.string.settings_imprint_title));
		Activity imprint = Robolectric.buildActivity(ImprintActivity.class, nextStarted()).setup().get();
		assertEquals(getString(R.string.app_name), ((TextView) imprint.findViewById(R.id.tv_appname)).getText().toString());

		tap(prefTitled(R.string.settings_licenses_title));
		assertEquals(OpenSourceLicensesActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}

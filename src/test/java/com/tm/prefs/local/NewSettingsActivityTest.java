package com.tm.prefs.local;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.prefs.local.dialogs.DeleteDataDialog;
import com.tm.prefs.local.dialogs.ExportDialog;
import com.tm.prefs.local.dialogs.SetSpeedtestTriggerDialog;
import com.tm.activities.SetupWizardActivity;
import com.tm.monitoring.FreshCore;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.traffic2.TrafficCounters;
import com.tm.monitoring.TMConfigHandler;
import com.tm.monitoring.TMCoreMediator;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.util.notification.NotificationHelper;
import com.tm.view.settings.SetLocationHomeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The middle settings screen opens the entry a caller names, and follows the speed notification
 * setting with the notification; the plus version's speed test trigger keeps the value chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
		ReadyUser.ready();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
		FreshCore.drop();
	}

	@Test
	public void opensTheNamedEntryAndFollowsTheSpeedNotification() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, NewSettingsActivity.class).putExtra("preference", PreferenceTarget.LOC_HOME.ordinal());
		NewSettingsActivity activity = Robolectric.buildActivity(NewSettingsActivity.class, intent).setup().get();
		Dialog home = ((SetLocationHomeDialog) activity.getPreferenceScreen().findPreference("SET_LOCATION_HOME")).getDialog();
		assertNotNull(home);
		assertTrue(home.isShowing());

		activity.getPreferenceScreen().findPreference("SETUP_WIZZARD").getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals(SetupWizardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalPrefs.setSpeedNotificationEnabled(true);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNotNull(shadowOf(notifications).getNotification("not_speed", 1337));
		LocalPrefs.setSpeedNotificationEnabled(false);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNull(shadowOf(notifications).getNotification("not_speed", 1337));
	}

	/** A tap on the plus rows' speed test trigger; its dialog. */
	private static Dialog openTrigger(NewSettingsActivity activity) {
		Object trigger = activity.getPreferenceScreen().findPreference("KEY_SPEEDTEST_TRIGGER_DIALOG");
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == trigger) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		return ((SetSpeedtestTriggerDialog) trigger).getDialog();
	}

	@Test
	public void plusSpeedTestTriggerChosenIsStoredAndShownAgain() {
		CoreMediator.getClientConfig().setTmPlus(true);
		Dialog dialog = openTrigger(Robolectric.buildActivity(NewSettingsActivity.class).setup().get());
		((TextView) dialog.findViewById(R.id.numberpicker_input)).setText("14");
		dialog.findViewById(R.id.uincrement).performClick();
		dialog.findViewById(R.id.info_ok).performClick();
		assertEquals(15, LocalPrefs.getSpeedtestTriggerValue());

		dialog = openTrigger(Robolectric.buildActivity(NewSettingsActivity.class).setup().get());
		assertEquals("15", ((TextView) dialog.findViewById(R.id.numberpicker_input)).getText().toString());
	}

	@Test
	public void taktCodePairsSwitchTheFriendlyUserModeButNotTheUnallowedEngineeringMode() {
		Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		LocalPrefs.setTakt1(47);
		LocalPrefs.setTakt2(12);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(1, LocalPrefs.getFriendlyUserValue());
		LocalPrefs.setTakt2(11);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(0, LocalPrefs.getEngineeringValue());
		assertEquals("Engineeringmode disabled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		LocalPrefs.setTakt2(12);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(0, LocalPrefs.getFriendlyUserValue());
	}

	@Test
	public void exportSharesTheStoredCallsWithTheirOutcome() throws Exception {
		CoreMediator.getInstance().getDataStore().saveCdrStatistic(new CdrData(1500000000000L, 1, 0, 90));
		CoreMediator.getInstance().getDataStore().saveCdrStatistic(new CdrData(1500000060000L, 2, 1, 0));
		NewSettingsActivity activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		ExportDialog export = (ExportDialog) activity.getPreferenceScreen().findPreference("EXPORT_DATA");
		ReflectionHelpers.callInstanceMethod(export, "showDialog",
				ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		((RadioGroup) export.getDialogView().findViewById(R.id.dialog_export_group)).check(R.id.export_voice);
		export.getDialogView().findViewById(R.id.button_ok).performClick();

		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.evnedex_export_voice_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String name = ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
		String csv = new String(Files.readAllBytes(new File(activity.getCacheDir(), name).toPath()), StandardCharsets.UTF_8);
		assertTrue(csv, csv.contains("\n1500000000000;OK;outgoing;90;\n"));
		assertTrue(csv, csv.contains("\n1500000060000;Failed;incoming;0;\n"));
	}

	@Test
	public void deleteRemovesEveryTickedKindOfData() {
		NetworkType speed = new NetworkType(1500000000000L);
		speed.setDownloadSpeed(12000);
		SpeedTestResultStore.store(speed);
		TreeMap<Integer, TrafficCounters> days = new TreeMap<>();
		days.put(100, new TrafficCounters());
		days.get(100).rxForeground = 5000;
		CoreMediator.getInstance().getDataStore().saveTotalTraffic(days);
		NewSettingsActivity activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		DeleteDataDialog delete = (DeleteDataDialog) activity.getPreferenceScreen().findPreference("DELETE_DATA");
		ReflectionHelpers.callInstanceMethod(delete, "showDialog",
				ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		// speed tests and data traffic, not everything
		((CheckBox) delete.getDialogView().findViewById(R.id.dialog_delete_speeds)).setChecked(true);
		((CheckBox) delete.getDialogView().findViewById(R.id.dialog_delete_traffic)).setChecked(true);
		delete.getDialogView().findViewById(R.id.button_ok).performClick();

		assertTrue(SpeedTestResultStore.getResults().isEmpty());
		days.clear();
		CoreMediator.getInstance().getDataStore().loadTotalTraffic(days);
		assertTrue(days.isEmpty());
	}

	@Test
	public void oldSettingsExportWritesAndSharesTheSpeedTestHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TMCoreMediator core = TMCoreMediator.createInstance(app,
				TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT));
		core.init();
		try {
			SpeedtestEntry entry = new SpeedtestEntry();
			entry.setTime(1700000000000L);
			entry.setSpeed(5000);
			entry.setSpeedUpload(800);
			core.saveSpeedTest(entry);
			PreferenceSettings activity = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
			activity.findPreference("EXPORT_SPEEDTEST_HISTORY").getOnPreferenceClickListener().onPreferenceClick(null);

			Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			File export = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			String text = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("\n1700000000000;5000;800;"));
		} finally {
			ReflectionHelpers.setStaticField(TMCoreMediator.class, "sME", null);
		}
	}
}

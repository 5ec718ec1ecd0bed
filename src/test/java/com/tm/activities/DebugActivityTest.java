package com.tm.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.storage.prefs.Prefs;
import com.tm.view.LabelTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug code in the settings turns on the debug section of the footer; the debug screen shows
 * its text, copies the random id, sends the trace and shares the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	@Test
	public void debugCodeOpensTheDebugScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();

		// five taps on "about" ask for the debug code
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_settings);
		ListView list = fragment.getView().findViewById(android.R.id.list);
		ListAdapter items = fragment.getPreferenceScreen().getRootAdapter();
		int about = 0;
		while (items.getItem(about) != fragment.findPreference(settings.getString(R.string.settings_about))) {
			about++;
		}
		for (int i = 0; i < 5; i++) {
			list.performItemClick(null, about + list.getHeaderViewsCount(), 0);
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_debug_code)).setText("8080");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent restart = shadowOf(settings).getNextStartedActivity();
		SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
		restarted.findViewById(R.id.footer_debug).performClick();
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, shadowOf(restarted).getNextStartedActivity()).setup().get();

		String text = ((TextView) debug.findViewById(R.id.viewDebug_Test)).getText().toString();
		assertTrue(text, text.contains("app name:        \t" + app.getPackageName()));
		assertTrue(text, text.contains("configId:      \t2018061301"));

		LabelTextView randomId = debug.findViewById(R.id.ltv_random_id);
		assertEquals(Prefs.getRandomId(), randomId.getText().toString());
		randomId.performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(Prefs.getRandomId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// the pending records go out as a message; without a network it waits in the database
		CoreMediator.getInstance().addTraceRecord("DBG", "pending");
		long stored = txMessages(app);
		debug.findViewById(R.id.viewDebug_button_sendTrace).performClick();
		StringBuilder left = new StringBuilder();
		CoreMediator.getEngine().appendTrace(left);
		assertTrue(left.toString(), !left.toString().contains("DBG{pending}"));
		FreshCore.awaitBackgroundWork();
		assertEquals(stored + 1, txMessages(app));

		ShadowLooper.idleMainLooper();
		debug.findViewById(R.id.viewDebug_button_export_db).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		byte[] head = new byte[16];
		// the provider serves it from the cache directory
		try (InputStream in = new FileInputStream(new File(app.getCacheDir(), stream.getLastPathSegment()))) {
			assertEquals(16, in.read(head));
		}
		assertEquals("SQLite format 3\0", new String(head, "US-ASCII"));
	}

	private static long txMessages(Context context) {
		String path = context.getDatabasePath(CoreMediator.getClientConfig().getDbName()).getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(db, "TxMessages");
		}
	}
}

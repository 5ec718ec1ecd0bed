package com.tm.netstats;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.LocalTestServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The middle generation's connection list shows the machine's connections from the kernel's
 * tables, here the local server's listening socket, and its configuration chooses which.
 */
@RunWith(RobolectricTestRunner.class)
public class NetStatsActivityTest {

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

	private static List<String> rows(NetStatsActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		list.measure(1000, 100000);
		list.layout(0, 0, 1000, 100000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.netstats_connection)).getText().toString());
		}
		return rows;
	}

	private static boolean listsServer(List<String> rows) {
		for (String row : rows) {
			if (row.contains("127.0.0.1:8089 →")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void listsTheListeningServerUnlessOnlyOpenConnectionsAreChosen() {
		NetStatsActivity activity = Robolectric.buildActivity(NetStatsActivity.class).setup().get();
		List<String> rows = rows(activity);
		assertTrue(rows.toString(), listsServer(rows) && rows.size() == new java.util.HashSet<>(rows).size());

		NetStatsActivity.showConfigurationDialog(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner connections = (Spinner) dialog.findViewById(R.id.spinner_netstats_connection);
		connections.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.findViewById(R.id.info_ok).performClick();
		assertFalse(rows(activity).toString(), listsServer(rows(activity)));
	}
}

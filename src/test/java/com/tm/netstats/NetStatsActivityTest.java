package com.tm.netstats;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.server.LocalTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The middle generation's connection list shows the machine's connections from the kernel's
 * tables, here the local server's listening socket, and its configuration chooses which; the map
 * and a row's details show where the host location service places the remote hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class NetStatsActivityTest {

	private final LocalTestServer server = new LocalTestServer();
	private final List<Closeable> sockets = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
	}

	@After
	public void tearDown() throws IOException {
		for (Closeable socket : sockets) {
			socket.close();
		}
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

	/** A connection to a host of this machine (an address of the loopback net); its port there. */
	private int connect(String host) throws IOException {
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(host));
		sockets.add(listener);
		sockets.add(new Socket(listener.getInetAddress(), listener.getLocalPort()));
		sockets.add(listener.accept());
		return listener.getLocalPort();
	}

	/** The location request has been answered and the answer shown. */
	private static void answered() {
		FreshCore.awaitBackgroundWork();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The remote end of the marker's connection at that place, as its popup names it (IPv4 form). */
	private static String markerAt(MapView map, double lat, double lon) {
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		return ((TextView) map.findViewById(R.id.network1)).getText().toString().replace("::ffff:", "");
	}

	private static View row(NetStatsActivity activity, String remote) {
		List<String> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).endsWith(remote + " (1)")) {
				return activity.getListView().getChildAt(i);
			}
		}
		throw new AssertionError(remote + " not in " + rows);
	}

	private static String noInformation() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
		dialog.dismiss();
		return message;
	}

	@Test
	public void mapAndDetailsPlaceTheRemoteHostsAsTheLocationServiceKnowsThem() throws Exception {
		String berlin = "127.0.0.2:" + connect("127.0.0.2"), paris = "127.0.0.3:" + connect("127.0.0.3");
		server.getHostLocator().addHost("127.0.0.2", "DE", "Germany", "BE", "Berlin", "Berlin", 52.52, 13.405);
		server.getHostLocator().addHost("127.0.0.3", "FR", "France", "IDF", "Ile-de-France", "Paris", 48.857, 2.352);

		NetStatsMapActivity mapScreen = Robolectric.buildActivity(NetStatsMapActivity.class).setup().get();
		answered();
		MapView map = (MapView) ((ViewGroup) mapScreen.findViewById(R.id.evnedex_maps_mapview)).getChildAt(0);
		map.measure(480, 640);
		map.layout(0, 0, 480, 640);
		assertEquals(berlin, markerAt(map, 52.52, 13.405));
		assertEquals(paris, markerAt(map, 48.857, 2.352));

		NetStatsActivity list = Robolectric.buildActivity(NetStatsActivity.class).setup().get();
		row(list, paris).performClick();
		answered();
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("France", ((TextView) details.findViewById(R.id.countryName_txt)).getText().toString());
		assertEquals("Paris", ((TextView) details.findViewById(R.id.city_txt)).getText().toString());
		details.dismiss();

		// with the service stopped neither screen has information
		server.stop();
		mapScreen.refreshNetStats(null);
		answered();
		assertEquals("No information available for the requested ip!", noInformation());
		row(list, berlin).performClick();
		answered();
		assertEquals("No information available for the requested ip!", noInformation());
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

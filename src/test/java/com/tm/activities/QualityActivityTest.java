package com.tm.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.util.incident.IncidentReporter;
import com.tm.view.IncidentItemLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.FeedbackServer;
import stubs.server.LocalTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quality section against the local server: incidents reported, listed, shown on the map and
 * resolved; the coverage tab with the server's values for this location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QualityActivityTest {

	private static final double LAT = 48.137, LON = 11.575;

	private final LocalTestServer server = new LocalTestServer();

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(inService);
		shadowOf(tm).setSimOperator("26201");
		shadowOf(tm).setNetworkCountryIso("de");
	}

	@After
	public void tearDown() {
		server.stop();
		FreshCore.drop();
	}

	/** Lets the app's background work end and the main thread take its answers, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 10 && !condition.call(); i++) {
			FreshCore.awaitBackgroundWork();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.call());
	}

	private QualityActivity open() throws Exception {
		QualityActivity activity = Robolectric.buildActivity(QualityActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView && view.isShown())
			into.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	/** Opens the report sheet, picks the type if one is given and sends it. */
	private void report(QualityActivity activity, Integer type) throws Exception {
		activity.findViewById(R.id.fab_first).performClick();
		ShadowLooper.idleMainLooper();
		if (type != null)
			((Spinner) activity.findViewById(R.id.spinner_type)).setSelection(type);
		activity.findViewById(R.id.iv_done).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void incidentsOfTwoTypesReachServerAndAreListed() throws Exception {
		final FeedbackServer feedback = server.getFeedback();
		feedback.addIncident(LAT, LON, 3, "Other Mobile", System.currentTimeMillis() - 600000);
		QualityActivity activity = open();

		report(activity, 2);
		await(() -> feedback.getReports(FeedbackServer.REPORT_INCIDENTS) == 1);
		// an hour later the next report is allowed
		for (IncidentTicket ticket : new IncidentReporter().getIncidents())
			ticket.setTimestamp(ticket.getTimestamp() - 3600001);
		// with no type chosen the first type still open to report is sent: call not possible
		report(activity, null);
		await(() -> feedback.getReports(FeedbackServer.REPORT_INCIDENTS) == 2);

		List<String> list = texts(activity.findViewById(R.id.recyclerview), new ArrayList<String>());
		assertTrue(list.toString(), list.contains("Bad voice quality"));
		assertTrue(list.toString(), list.contains("Call not possible"));

		// the other device's incident is a marker at this location: opening it shows its details
		activity.findViewById(R.id.fab_second).performClick();
		ShadowLooper.idleMainLooper();
		final View map = activity.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentById(R.id.map).getView();
		final float density = map.getResources().getDisplayMetrics().density;
		final View details = activity.findViewById(R.id.incident_details);
		await(() -> {
			tap(map, map.getWidth() / 2f + 11.5f * density, map.getHeight() / 2f - 30 * density);
			return texts(details, new ArrayList<String>()).contains("No data connection");
		});
	}

	@Test
	public void reportShowsALocationWestOfGreenwich() throws Exception {
		Location west = new Location(LocationManager.NETWORK_PROVIDER);
		west.setLatitude(40.7128);
		west.setLongitude(-74.006);
		west.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, west);
		QualityActivity activity = open();

		activity.findViewById(R.id.fab_first).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("40.712800, -74.006000", ((TextView) activity.findViewById(R.id.et_location)).getText().toString());
	}

	@Test
	public void openedIncidentIsResolved() throws Exception {
		FeedbackServer feedback = server.getFeedback();
		// reported in an earlier session
		IncidentReporter earlier = new IncidentReporter();
		IncidentTicket ticket = earlier.createIncident();
		ticket.setType(3);
		earlier.saveIncident(ticket);
		QualityActivity activity = open();

		RecyclerView list = activity.findViewById(R.id.recyclerview);
		IncidentItemLayout row = (IncidentItemLayout) list.getChildAt(1);
		row.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("My incident", ((TextView) activity.findViewById(R.id.tv_sheet_header)).getText().toString());
		activity.findViewById(R.id.btn_resolve).performClick();
		ShadowLooper.idleMainLooper();

		await(() -> feedback.getReports(FeedbackServer.REPORT_INCIDENTS) == 2);
		List<IncidentTicket> saved = new ArrayList<>();
		CoreMediator.getUtilities().loadFeedbackTickets(saved);
		assertEquals(1, saved.get(0).getStatus());
		assertTrue(((IncidentItemLayout) list.getChildAt(1)).isChecked());
	}

	@Test
	public void coverageMapLoadedThroughARedirectWithAFailedImageShowsNoError() throws Exception {
		QualityActivity activity = open();
		WebView map = activity.findViewById(R.id.wv_map);
		WebViewClient client = shadowOf(map).getWebViewClient();
		// a request for an image of the page, not for the page itself
		WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
		client.onPageStarted(map, server.getBaseUrl() + "/heatmap", null);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		client.onPageStarted(map, server.getBaseUrl() + "/heatmap/index.html", null);
		client.onReceivedError(map, image, null);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		client.onPageFinished(map, server.getBaseUrl() + "/heatmap/index.html");
		assertEquals(View.GONE, activity.findViewById(R.id.tv_error).getVisibility());
	}

	@Test
	public void coverageShowsServerValuesForThisLocation() throws Exception {
		FeedbackServer feedback = server.getFeedback();
		double[][] here = {{1, 0}, {0, 1}, {0, 0}, {0, 1}, {0, 0}};
		for (double[] seen : here) {
			feedback.addObservation(LAT + 0.001, LON, "cov", seen[0]);
			feedback.addObservation(LAT, LON - 0.001, "data", seen[1]);
		}
		feedback.addObservation(LAT + 0.1, LON, "cov", 1);
		feedback.addObservation(LAT + 0.1, LON, "data", 1);
		QualityActivity activity = open();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();

		final ImageView signalOthers = activity.findViewById(R.id.iv_signal_strength_others);
		final ImageView dataOthers = activity.findViewById(R.id.iv_data_connection_others);
		// near here 1 of 5 without coverage, 2 of 5 without data connection
		await(() -> signalOthers.getDrawable().getLevel() == 80 && dataOthers.getDrawable().getLevel() == 60);

		final WebView map = activity.findViewById(R.id.wv_map);
		await(() -> shadowOf(map).getLastLoadedUrl() != null);
		String url = shadowOf(map).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getBaseUrl() + "/heatmap/index.html?"));
		String query = new String(Base64.decode(url.substring(url.indexOf('?') + 1), Base64.URL_SAFE));
		assertTrue(query, query.contains("lat=" + LAT + "&lon=" + LON));
	}

	@Test
	public void reportOffersWhatCanBeReportedOncePerHour() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		ServiceState outOfService = new ServiceState();
		outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf(tm).setServiceState(outOfService);
		QualityActivity activity = open();

		activity.findViewById(R.id.fab_first).performClick();
		ShadowLooper.idleMainLooper();
		Spinner types = activity.findViewById(R.id.spinner_type);
		assertEquals(0, types.getSelectedItemPosition());
		for (int type = 0; type < 4; type++)
			assertEquals(type == 0, types.getAdapter().getDropDownView(type, null, types).isEnabled());
		activity.findViewById(R.id.iv_done).performClick();
		await(() -> server.getFeedback().getReports(FeedbackServer.REPORT_INCIDENTS) == 1);

		activity.findViewById(R.id.fab_first).performClick();
		ShadowLooper.idleMainLooper();
		List<String> shown = texts(activity.findViewById(R.id.root), new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("No network problems were recorded that could be reported."));

		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(inService);
		activity.findViewById(R.id.fab_first).performClick();
		ShadowLooper.idleMainLooper();
		shown = texts(activity.findViewById(R.id.root), new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("You have already reported a problem within the last 60 minutes."));
	}
}

package com.tm.coverage;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The newer generation's coverage map screen, opened as the start command opens an activity: the
 * map page with the location and operator in its query, the no-SIM warning, the offline error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoverageActivityTest {

	private final LocalTestServer server = new LocalTestServer();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.137);
		here.setLongitude(11.575);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	@After
	public void tearDown() {
		server.stop();
		FreshCore.drop();
	}

	private CoverageActivity open() {
		Intent intent = new Intent().setClassName(app, CoverageActivity.class.getName());
		CoverageActivity activity = Robolectric.buildActivity(CoverageActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static String query(CoverageActivity activity) {
		String url = shadowOf((WebView) activity.findViewById(R.id.wv_map)).getLastLoadedUrl();
		return new String(Base64.decode(url.substring(url.indexOf('?') + 1), Base64.URL_SAFE));
	}

	@Test
	public void mapOfLocationAndOperatorNoSimWarningOfflineError() {
		String noSim = app.getString(R.string.coverage_warn_no_sim);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("26201");
		CoverageActivity activity = open();
		assertEquals("legendoff=0&lat=48.137&lon=11.575&mcc=262&mnc=1", query(activity));
		assertFalse(shows(activity.getWindow().getDecorView(), noSim));
		// loading until the WebView reports the page finished
		WebView map = activity.findViewById(R.id.wv_map);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mpb_loader).getVisibility());
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.mpb_loader).getVisibility());

		shadowOf(tm).setNetworkOperator("");
		activity = open();
		assertEquals("legendoff=0&lat=48.137&lon=11.575", query(activity));
		assertTrue(shows(activity.getWindow().getDecorView(), noSim));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity = open();
		assertNull(shadowOf((WebView) activity.findViewById(R.id.wv_map)).getLastLoadedUrl());
		assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.coverage_load_failed)));
	}
}

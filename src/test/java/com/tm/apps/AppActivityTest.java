package com.tm.apps;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.activities.AppUsageActivityTest;
import com.tm.monitoring.FreshCore;
import com.tm.traffic2.NetworkStatsFeed;
import com.tm.util.format.FormatType;
import com.tm.util.format.TimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The middle generation's apps screen ranks the apps of the plan's period by their traffic on each
 * chart, and a row's arrow opens the app's details at that app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Before
	public void setUp() {
		NetworkStatsFeed feed = NetworkStatsFeed.install(RuntimeEnvironment.getApplication());
		ReadyUser.ready();
		AppUsageActivityTest.feedTwoApps(feed);
	}

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	/** Title and usage text of each row of the top apps, in order. */
	private static List<String> rows(AppActivity activity) {
		LinearLayout top = (LinearLayout) activity.findViewById(R.id.apps_chart_top_apps);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < top.getChildCount(); i++) {
			rows.add(((TextView) top.getChildAt(i).findViewById(R.id.top_apps_title)).getText() + " "
					+ ((TextView) top.getChildAt(i).findViewById(R.id.top_apps_usage)).getText());
		}
		return rows;
	}

	private static String row(String title, long bytes) {
		return title + " " + TimeFormatter.format(bytes, FormatType.INTEGER);
	}

	@Test
	public void ranksTheAppsPerChartAndOpensTheirDetails() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertEquals(Arrays.asList(row("Beta Chat", 12500), row("Alpha Maps", 6100)), rows(activity));

		activity.findViewById(R.id.apps_chart_type_mobile).performClick();
		assertEquals(Arrays.asList(row("Alpha Maps", 5000), row("Beta Chat", 2500)), rows(activity));

		View arrow = ((LinearLayout) activity.findViewById(R.id.apps_chart_top_apps)).getChildAt(1)
				.findViewById(R.id.top_apps_next_iv);
		arrow.performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.beta", details.getStringExtra("LIST_POSITION"));

		AppDetailsActivity list = Robolectric.buildActivity(AppDetailsActivity.class, details).setup().get();
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		ListView rows = list.getListView();
		int beta = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if ("Beta Chat".equals(((com.tm.appusage.AppUsageEntry) rows.getAdapter().getItem(i)).getLabel())) {
				beta = i;
			}
		}
		assertEquals(beta, rows.getSelectedItemPosition());
	}
}

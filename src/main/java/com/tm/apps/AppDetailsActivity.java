/*
 * Shows one list row per app usage entry for either today or the current month, and scrolls the
 * list to an entry named by the launching intent. onCreate only styles the list. onResume does the
 * real work every time the screen returns: it starts the location view, updates the Monitor, reads
 * the period and target from the intent, and rebuilds the header and adapter. It then searches the
 * entries for the target and posts a delayed scroll to its row.
 */
package com.tm.apps;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.appusage.AppUsageEntry;
import com.tm.appusage.PeriodType;
import com.tm.location.DeviceLocationView;
import com.tm.monitoring.Monitor;
import com.tm.res.Arrays;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;

import java.util.List;

public class AppDetailsActivity extends ListActivity
{
	DeviceLocationView						dataCollector;

	private ListView						listView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_app_details);

		listView = getListView();
		// A transparent cache hint and selector plus zero divider height leave each row's look to
		// its layout; setItemsCanFocus(false) keeps focus off child views inside the rows.
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setItemsCanFocus(false);
		listView.setSelector(getResources().getDrawable(android.R.color.transparent));
		listView.setDividerHeight(0);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Called on every resume, so the location view is started again each time the screen comes
		// back.
		dataCollector = DeviceLocationView.getInstance(this);
		dataCollector.start();

		final Monitor mo = Monitor.getInstance();
		// The Monitor is updated before its entries are read, so the list is built from data taken
		// after this update.
		mo.update();

		final List<AppUsageEntry> appList = mo.getAppUsageEntries();

		final Intent intent = getIntent();
		final int period = intent.getIntExtra("LIST_PERIOD", 0);
		final String indexValue = intent.getStringExtra("LIST_POSITION");

		// Only period 2 means today. The default 0 (extra missing) and any other value fall back
		// to the current month. The header below uses index 2 or 0 of the period names to match.
		final PeriodType pType = period == 2 ? PeriodType.TODAY : PeriodType.CURRENTMONTH;

		// apply header string
		final TextView subtitle = (TextView) findViewById(IdRes.apps_header);
		final String[] usageLimitPeriods = getApplicationContext().getResources().getStringArray(
				Arrays.evnedex_limit_periods);
		subtitle.setText(getString(StringIds.evnedex_apps) + " - "
				+ (pType == PeriodType.TODAY ? usageLimitPeriods[2] : usageLimitPeriods[0]));

		// The adapter is recreated on each resume with the freshly read entries and the chosen
		// period.
		setListAdapter(new AppUsageAdapter(getApplicationContext(), LayoutIds.elem_apps_usage_details, appList, pType));

		// the neighbor App to scroll to
		int neighbourApp = 0;
		// LIST_POSITION is compared with each entry's package name first, then with its label, and
		// the first entry matching either wins. With no extra or no match the row stays 0.
		if (indexValue != null)
		{
			for (int j = 0; j < appList.size(); j++)
			{
				final AppUsageEntry aue = appList.get(j);

				final String packageName = aue.getPackageName();
				final String label = aue.getLabel();

				// a data entry with this package name was found
				if (packageName != null && packageName.equals(indexValue))
				{
					neighbourApp = j;
					break;
				}
				else if (label != null && label.equals(indexValue))
				{
					neighbourApp = j;
					break;
				}
			}
		}
		// A found index is always below the list size. This check only maps the empty-list case (0
		// >= 0) back to 0.
		neighbourApp = neighbourApp >= appList.size() ? 0 : neighbourApp;
		// Posting with a 100 ms delay runs the scroll after onResume returns and the new adapter
		// is in place; e.g. a match at row 5 scrolls to row 5.
		listView.postDelayed(new ScrollToSelectedTask(this, neighbourApp), 100);

	}
}

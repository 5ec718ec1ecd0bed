/*
 * Shows per-app data traffic for the current usage period as three pie charts (all, mobile, wifi)
 * and a list of top apps for the selected chart. onResume loads each type's app list, keeps only
 * the first four entries, and sums their bytes. It sets each type's total to the larger of the
 * counter total and that sum, then fills the charts and the list. Buttons call onBtnClick, which
 * goes through switchType to swap the visible chart layout and rebuild the list with showApps;
 * selectedType carries the chosen tab between these calls and across resumes. onCreate must run
 * before onResume, because onResume writes into the views that onCreate looks up.
 */
package com.tm.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tm.appusage.AppUsageQuery;
import com.tm.appusage.AppUsageRecord;
import com.tm.location.DeviceLocationView;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.SmsCounter;
import com.tm.res.AnimationIds;
import com.tm.res.Arrays;
import com.tm.res.Colors;
import com.tm.res.DrawableIds;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.speedtest.SpeedRating;
import com.tm.usage.UsageInfo;
import com.tm.usage.UsageStatsHolder;
import com.tm.util.format.FormatType;
import com.tm.util.format.TimeFormatter;

import java.util.ArrayList;
import java.util.Iterator;

public class AppActivity extends Activity
{

	DeviceLocationView usageMonitor;

	AppUsageQuery usageProvider;

	//AppUsageRecords
	ArrayList allApps, mobileApps, wifiApps;

	com.tm.apps.PieChartView allChart, mobileChart, wifiChart;
	Button allButton, mobileButton, wifiButton;
	View allLayout, mobileLayout, wifiLayout;

	LinearLayout topAppsContainer;

	PackageManager packageManager;

	GestureDetector gestureDetector;
	View.OnTouchListener touchListener;

	View scrollView;

	long totalUsage, mobileUsage, wifiUsage, allAppsUsage, wifiAppsUsage, mobileAppsUsage;

	/**
	 * Adds up the bytes of every record: ALL counts mobile plus wifi, MOBILE only mobile, and any
	 * other type only wifi. For example, records (mobile 10, wifi 5) and (mobile 0, wifi 20) give
	 * 35 for ALL, 10 for MOBILE and 25 for WIFI. apps must not be null; the lists built by
	 * firstFour never are.
	 */
	private static long sumUsage(ArrayList apps, ChartType type)
	{
		long result = 0L;

		AppUsageRecord r;
		for (Iterator<AppUsageRecord> iterator = apps.iterator(); iterator.hasNext();)
		{
			r = iterator.next();
			if (type == ChartType.ALL)
			{
				result += r.mobileBytes + r.wifiBytes;
			}
			else if (type == ChartType.MOBILE)
			{
				result += r.mobileBytes;
			}
			else
			{
				result += r.wifiBytes;
			}

		}
		return result;
	}

	/**
	 * Drops everything from the first colon on, so "pkg:proc" becomes "pkg". A name without a
	 * colon that parses as 6, 7 or 5 becomes a fixed label. Any other number, or a name that does
	 * not parse, comes back unchanged because the parse failure is swallowed.
	 */
	private String resolveName(String name)
	{

		if (name.contains(":"))
		{
			name = name.substring(0, name.indexOf(":"));
		}
		else
		{
			try
			{
				int id = Integer.parseInt(name);
				if (id == 6)
				{
					name = getApplicationContext().getString(StringIds.evnedex_apps_system_traffic);
				}
				else if (id == 7)
				{
					name = "Tethering Traffic (USB)";
				}

				else if (id == 5)
				{
					name = "Tethering Traffic (Wifi)";
				}
			}
			catch (Exception e)
			{
			}
		}

		return name;
	}

	/**
	 * Copies at most the first four entries into a new list, so seven entries give four and three
	 * give three. Null or empty input gives an empty list, never null.
	 */
	private static ArrayList firstFour(final ArrayList apps)
	{
		ArrayList subList = new ArrayList();

		if (apps != null && !apps.isEmpty())
		{
			int size = 4;
			if (apps.size() < 4)
			{
				size = apps.size();
			}
			for (int i = 0; i < size; i++)
			{
				subList.add(apps.get(i));
			}
		}

		return subList;
	}

	/**
	 * Rebuilds topAppsContainer for one type. It picks that type's app list, its quota (the type's
	 * total traffic) and the summed bytes of the listed apps; mobile and wifi use their own
	 * fields, and any other type uses the ALL fields.
	 */
	private void showApps(ChartType type)
	{

		ArrayList apps;
		long quota;
		long totalSummarized;
		if (type == ChartType.MOBILE)
		{
			apps = mobileApps;
			quota = mobileUsage;
			totalSummarized = mobileAppsUsage;
		}
		else if (type == ChartType.WIFI)
		{
			apps = wifiApps;
			quota = wifiUsage;
			totalSummarized = wifiAppsUsage;
		}
		else
		{
			apps = allApps;
			quota = totalUsage;
			totalSummarized = allAppsUsage;
		}

		if (apps != null && !apps.isEmpty())
		{
			// summary collects the truncated percentage of each row actually added, so the others
			// row can show what is left. index ends at the last loop position whether or not that
			// app got a row, so the others row uses the next color.
			int summary = 0, index = 0;
			topAppsContainer.removeAllViews();
			final String[] colors = getResources().getStringArray(Arrays.colors_app_usage_2);
			for (int i = 0; i < apps.size(); i++)
			{
				AppUsageRecord record = (AppUsageRecord) apps.get(i);

				final View appLayout = LayoutInflater.from(this).inflate(
							LayoutIds.elem_apps_top_apps, topAppsContainer, false);
				final ImageView icon = (ImageView) appLayout.findViewById(IdRes.top_apps_icon);
				final TextView title = (TextView) appLayout.findViewById(IdRes.top_apps_title);

				String packageName = resolveName(record.packageName);

				try
				{
					// If the lookup throws, the row shows the resolved name as its title, keeps
					// the layout's default icon, and the exception is reported.
					ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName,
								PackageManager.GET_META_DATA);
					if (appInfo != null)
					{
						title.setText(packageManager.getApplicationLabel(appInfo));
						icon.setImageDrawable(packageManager.getApplicationIcon(appInfo));
					}
				}
				catch (Exception e)
				{
					title.setText(packageName);
					Monitor.reportException(e);
				}

				long traffic;
				if (type == ChartType.MOBILE)
				{
					traffic = record.mobileBytes;

				}
				else if (type == ChartType.WIFI)
				{
					traffic = record.wifiBytes;
				}
				else
				{
					traffic = record.mobileBytes + record.wifiBytes;
				}

				// A row is added only when both the quota and this app's traffic for the type are
				// positive. Apps with zero traffic still advance index.
				if (quota > 0L && traffic > 0L)
				{
					// The multiplication is done in long before the cast and then truncated; for
					// example, 250 bytes of a 1000-byte quota gives 25.
					int usage = (int)(traffic*100/quota);
										
					summary += usage;

					final TextView usageText = (TextView) appLayout
								.findViewById(IdRes.top_apps_usage);
					usageText.setText(TimeFormatter.format(traffic, FormatType.INTEGER));

					final ProgressBar progressBar = (ProgressBar) appLayout
								.findViewById(IdRes.top_apps_bar);

					ShapeDrawable sd = new ShapeDrawable(new RectShape());
					Paint paint = sd.getPaint();
					paint.setColor(Color.parseColor(colors[i]));
					ClipDrawable clip = new ClipDrawable(sd, Gravity.LEFT,
								ClipDrawable.HORIZONTAL);

					progressBar.setBackgroundColor(getResources().getColor(Colors.lightGrey));
					progressBar.setProgressDrawable(clip);
					progressBar.setProgress(usage);

					final ImageView nextActivity = (ImageView) appLayout
								.findViewById(IdRes.top_apps_next_iv);
					// openAppDetails later reads this tag from the clicked view as the package to
					// open.
					nextActivity.setTag(packageName);

					topAppsContainer.addView(appLayout);
				}
				index = i;
			}

			// Traffic not covered by the listed apps, as an absolute difference; for example, a
			// quota of 1000 with 700 listed gives 300.
			long otherTraffic = Math.abs(quota - totalSummarized);
			
			// This covers a non-empty list in which neither the listed apps nor the remainder
			// carry any bytes, so only the no-data row appears.
			if(totalSummarized <=0 && otherTraffic <= 0)
			{
				final View noDataLayout = LayoutInflater.from(getBaseContext()).inflate(
						LayoutIds.elem_apps_no_data, topAppsContainer, false);
				TextView message = (TextView) noDataLayout
						.findViewById(IdRes.tv_apps_default);
				message.setText(getString(StringIds.evnedex_apps_nodataavailable));
				topAppsContainer.addView(noDataLayout);	
			}
			
			if (otherTraffic > 0L)
			{
				final View otherLayout = LayoutInflater.from(this).inflate(
							LayoutIds.elem_apps_top_apps, topAppsContainer, false);
				final ImageView icon = (ImageView) otherLayout.findViewById(IdRes.top_apps_icon);

				icon.setImageDrawable(getResources().getDrawable(DrawableIds.ic_other_apps));
				icon.setColorFilter(Color.parseColor(colors[index + 1]));

				final TextView title = (TextView) otherLayout.findViewById(IdRes.top_apps_title);
				title.setText(getResources().getString(StringIds.evnedex_apps_others));

				final TextView usageText = (TextView) otherLayout.findViewById(IdRes.top_apps_usage);
				usageText.setText(TimeFormatter.format(otherTraffic, FormatType.INTEGER));

				final ProgressBar progressBar = (ProgressBar) otherLayout
							.findViewById(IdRes.top_apps_bar);

				ShapeDrawable sd = new ShapeDrawable(new RectShape());
				Paint paint = sd.getPaint();
				paint.setColor(Color.parseColor(colors[index + 1]));
				ClipDrawable clip = new ClipDrawable(sd, Gravity.LEFT,	ClipDrawable.HORIZONTAL);
				// If listed rows took 40 and 25 percent, the others bar shows 35.
				progressBar.setBackgroundColor(getResources().getColor(Colors.lightGrey));
				progressBar.setProgressDrawable(clip);	
				// the share not taken by the listed apps
				progressBar.setProgress(100 - summary);
				progressBar.invalidate();		
				topAppsContainer.addView(otherLayout);
			}
		}
		else
		{
			// A null or empty list for this type leaves only the no-data row.
			topAppsContainer.removeAllViews();
			final View noDataLayout = LayoutInflater.from(getBaseContext()).inflate(
						LayoutIds.elem_apps_no_data, topAppsContainer, false);
			TextView message = (TextView) noDataLayout.findViewById(IdRes.tv_apps_default);
			message.setText(getString(StringIds.evnedex_apps_nodataavailable));
			topAppsContainer.addView(noDataLayout);
		}
	}

	ChartType selectedType = ChartType.ALL;

	/**
	 * Does nothing when from equals to. Otherwise it clears all three button selections and
	 * animates the old layout out before hiding it. It then shows and animates the new layout,
	 * selects its button, rebuilds the list, and stores to in selectedType.
	 */
	private void switchType(ChartType from, ChartType to)
	{

		if (!from.equals(to))
		{
			allButton.setSelected(false);
			mobileButton.setSelected(false);
			wifiButton.setSelected(false);

			Animation animOut, animIn;
			// Slide direction comes from enum order: moving to the same or a later constant uses
			// the left-sliding pair, and moving to an earlier one uses the right pair. The
			// incoming animation is delayed 200 ms in both cases.
			boolean right = from.ordinal() <= to.ordinal();

			if (right)
			{
				animOut = AnimationUtils.loadAnimation(getApplicationContext(),
							AnimationIds.slide_out_left);
				animIn = AnimationUtils.loadAnimation(getApplicationContext(),
							AnimationIds.slide_in_left);
				animIn.setStartOffset(200);
			}
			else
			{
				animOut = AnimationUtils.loadAnimation(getApplicationContext(),
							AnimationIds.slide_out_right);
				animIn = AnimationUtils.loadAnimation(getApplicationContext(),
							AnimationIds.slide_in_right);
				animIn.setStartOffset(200);
			}

			switch (from)
			{
			case ALL:
				allLayout.startAnimation(animOut);
				allLayout.setVisibility(View.GONE);
				break;
			case MOBILE:
				mobileLayout.startAnimation(animOut);
				mobileLayout.setVisibility(View.GONE);
				break;
			case WIFI:
				wifiLayout.startAnimation(animOut);
				wifiLayout.setVisibility(View.GONE);
				break;
			}

			switch (to)
			{
			case ALL:
				allLayout.setVisibility(View.VISIBLE);
				allLayout.startAnimation(animIn);
				break;
			case MOBILE:
				mobileLayout.setVisibility(View.VISIBLE);
				mobileLayout.startAnimation(animIn);
				break;
			case WIFI:
				wifiLayout.setVisibility(View.VISIBLE);
				wifiLayout.startAnimation(animIn);
				break;
			}

			switch (to)
			{
			case ALL:
				allButton.setSelected(true);
				showApps(ChartType.ALL);
				break;
			case MOBILE:
				mobileButton.setSelected(true);
				showApps(ChartType.MOBILE);
				break;
			case WIFI:
				wifiButton.setSelected(true);
				showApps(ChartType.WIFI);
				break;
			default:
				allButton.setSelected(true);
				showApps(ChartType.ALL);
				break;
			}
			selectedType = to;
		}
	}

	/**
	 * Clears the chart and adds one slice for each record with positive bytes of the given type,
	 * then a slice for usage the records do not cover. For example, with usage 1000 and records of
	 * 600 and 300, the slices are 600, 300 and 100. A null or empty list gets only a gray slice of
	 * 100.
	 */
	private static void fillChart(final ArrayList apps, final PieChartView chart, int type,
				long usage)
	{
		chart.clear();
		if (apps != null && !apps.isEmpty())
		{
			long accumulator = 0L;
			AppUsageRecord r;
			for (Iterator<AppUsageRecord> iterator = apps.iterator(); iterator.hasNext();)
			{
				r = iterator.next();
				long portion;
				if (type == AppUsageQuery.TYPE_MOBILE)
				{
					portion = r.mobileBytes;
				}
				else if (type == AppUsageQuery.TYPE_WIFI)
				{
					portion = r.wifiBytes;
				}
				else
				{
					portion = r.mobileBytes + r.wifiBytes;
				}
				accumulator += portion;
				
				if(portion >0L)				
					chart.addSlice(new PieSlice(portion));
			}

			// When every record has zero bytes, the gray slice is added. If usage is still
			// positive, the remainder slice is added next to it.
			if (accumulator <= 0)
			{
				PieSlice noDataSlice = new PieSlice(100.0F);
				noDataSlice.setColor(Color.GRAY);
				chart.addSlice(noDataSlice);
			}
			if ((usage - accumulator) > 0L)
			{

				chart.addSlice(new PieSlice(usage - accumulator));
			}
			chart.invalidate();
		}
		else
		{
			PieSlice noDataSlice = new PieSlice(100.0F);
			noDataSlice.setColor(Color.GRAY);
			chart.addSlice(noDataSlice);
			chart.invalidate();
		}
	}

	/**
	 * The event always goes through normal dispatch first. Only a point inside scrollView's hit
	 * rectangle is also fed to the gesture detector, whose result is returned; any other point
	 * returns false.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		super.dispatchTouchEvent(ev);

		Rect r = new Rect();
		scrollView.getHitRect(r);
		if (r.contains((int) ev.getX(), (int) ev.getY()))
		{
			return gestureDetector.onTouchEvent(ev);
		}
		return false;
	}

	/**
	 * An id other than the three chart buttons is ignored, and clicking the button already
	 * selected changes nothing, since switchType skips equal types.
	 */
	public void onBtnClick(View view)
	{

		int id = view.getId();
		if (id == IdRes.apps_chart_type_all)
		{
			switchType(selectedType, ChartType.ALL);
		}
		else if (id == IdRes.apps_chart_type_mobile)
		{
			switchType(selectedType, ChartType.MOBILE);
		}
		else if (id == IdRes.apps_chart_type_wifi)
		{
			switchType(selectedType, ChartType.WIFI);
		}
	}

	/**
	 * Set in onResume from the current UsageInfo; used for all queries and passed on to the
	 * details screen.
	 */
	private int usagePeriod;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activity_app);
		Monitor.getInstance().onAppsActivityCreated();

		allChart = (PieChartView) findViewById(IdRes.apps_pie_chart_all);
		mobileChart = (PieChartView) findViewById(IdRes.apps_pie_chart_mobile);
		wifiChart = (PieChartView) findViewById(IdRes.apps_pie_chart_wifi);

		allLayout = findViewById(IdRes.apps_pie_chart_all_layout);
		mobileLayout = findViewById(IdRes.apps_pie_chart_mobile_layout);
		wifiLayout = findViewById(IdRes.apps_pie_chart_wifi_layout);

		allButton = (Button) findViewById(IdRes.apps_chart_type_all);
		allButton.setSelected(true);
		mobileButton = (Button) findViewById(IdRes.apps_chart_type_mobile);
		wifiButton = (Button) findViewById(IdRes.apps_chart_type_wifi);

		allValue = (TextView) findViewById(IdRes.apps_pie_chart_all_value);
		mobileValue = (TextView) findViewById(IdRes.apps_pie_chart_mobile_value);
		wifiValue = (TextView) findViewById(IdRes.apps_pie_chart_wifi_value);

		topAppsContainer = (LinearLayout) findViewById(IdRes.apps_chart_top_apps);

		// selectedType starts as ALL, so this call returns without effect. The ALL button is
		// selected by the earlier setSelected, and the list is first built in onResume. If this
		// call ever did work, showApps would run before packageManager and the app lists are set.
		switchType(selectedType, ChartType.ALL);

		packageManager = getPackageManager();

		scrollView = findViewById(IdRes.apps_scrollview);

		// The gesture listener and the touch listener both receive this activity.
		gestureDetector = new GestureDetector(this, new com.tm.apps.ChartGestureListener(this));

		touchListener = new com.tm.apps.ChartTouchListener(this);		
	}

	TextView allValue;
	TextView mobileValue;
	TextView wifiValue;

	@Override
	public void onResume()
	{
		super.onResume();

		usageMonitor = DeviceLocationView.getInstance(this);
		usageMonitor.refresh();
		usageProvider = new AppUsageQuery();
		if (usageProvider != null)
		{

			UsageInfo usageInfo = UsageStatsHolder.getInstance().getUsageInfo();
			// A period of 3 makes the title show the day count with the days label; any other
			// period uses its name.
			usagePeriod = usageInfo.getPeriod();

			String dateRange = usagePeriod == 3 ? usageInfo.getDays() + " "
						+ getString(StringIds.evnedex_usage_days) : usageInfo.getPeriodName();

			String appsTitle = getString(StringIds.evnedex_apps) + " - " + dateRange;

			final TextView title = (TextView) findViewById(IdRes.apps_header);
			title.setText(appsTitle);

			// Each list is cut to four entries before being summed, so the app sums cover only
			// those entries; anything else shows up as the remainder slice and the others row.
			allApps = firstFour(usageProvider.getAppUsage(usagePeriod, AppUsageQuery.TYPE_ALL));
			mobileApps = firstFour(usageProvider.getAppUsage(usagePeriod, AppUsageQuery.TYPE_MOBILE));

			wifiApps = firstFour(usageProvider.getAppUsage(usagePeriod, AppUsageQuery.TYPE_WIFI));

			// Index 1 of the returned array is used as the mobile total and index 0 as the wifi
			// total.
			long[] smsUsage = SmsCounter.getTrafficTotals(usagePeriod, false);

			allAppsUsage = sumUsage(allApps, ChartType.ALL);
			wifiAppsUsage = sumUsage(wifiApps, ChartType.WIFI);
			mobileAppsUsage = sumUsage(mobileApps, ChartType.MOBILE);

			// Taking the larger value keeps each total at least as big as its listed apps' sum, so
			// the remainder in fillChart is never negative. For example, a counter of 800 with
			// apps summing to 900 gives 900.
			mobileUsage = smsUsage[1] > mobileAppsUsage ? smsUsage[1] : mobileAppsUsage;
			wifiUsage = smsUsage[0] > wifiAppsUsage ? smsUsage[0] : wifiAppsUsage;
			
			totalUsage = mobileUsage + wifiUsage;

			Context context = getApplicationContext();
			allValue.setText(SpeedRating.formatBytes(context, totalUsage, 1));
			mobileValue.setText(SpeedRating.formatBytes(context, mobileUsage, 1));
			wifiValue.setText(SpeedRating.formatBytes(context, wifiUsage, 1));

			fillChart(allApps, allChart, AppUsageQuery.TYPE_ALL, totalUsage);
			fillChart(mobileApps, mobileChart, AppUsageQuery.TYPE_MOBILE, mobileUsage);
			fillChart(wifiApps, wifiChart, AppUsageQuery.TYPE_WIFI, wifiUsage);

			// The list is rebuilt for whichever tab was last selected, so the choice survives a
			// pause and resume.
			showApps(selectedType);
		}
	}

	/**
	 * Reads the package name that showApps stored as the view's tag. It starts AppDetailsActivity
	 * with that name under LIST_POSITION and the current period under LIST_PERIOD. The tag must be
	 * a String, or the cast throws.
	 */
	public void openAppDetails(View v)
	{

		final String data = v.getTag() + "";

		String position = (String) v.getTag();
		Intent intent = new Intent(this, AppDetailsActivity.class);
		intent.putExtra("LIST_POSITION", position);
		intent.putExtra("LIST_PERIOD", usagePeriod);
		startActivity(intent);

	}
}

/*
 * Shows per-app traffic for a chosen period in three tabs (all, mobile, Wi-Fi) that all receive
 * the same result list. onStart picks a default period and asks MonitoringManager for app traffic
 * when usage access is granted and nothing is loaded yet. onResult hides the loader and pushes the
 * list, merged unless the engine tracks through AppUsageTracker, to every tab. The request field
 * holds at most one pending request: a new load or onStop cancels it, and a result clears it.
 */
package com.tm.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.fragments.AppUsageFragment;
import com.tm.fragments.UsagePeriod;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.permission.UsageAccessLauncher;
import com.tm.traffic2.AppTraffic;
import com.tm.traffic2.AppUsageTracker;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.util.sort.AppMerger;
import com.ixvoza.netperform.data.DataRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUsageActivity extends TMActivity implements TrafficRequestFactory.AppTrafficListener {

	public enum UsageFilter {
		WIFI_MOBILE, MOBILE, WIFI
	}

	/**
	 * Serves the three tab fragments from a map keyed by position, so updateFragments can reach
	 * every tab and not just the one on screen.
	 */
	private class UsagePagerAdapter extends FragmentPagerAdapter {

		private Map<Integer, AppUsageFragment> pageFragments;

		@SuppressLint("UseSparseArrays")
		UsagePagerAdapter(FragmentManager fm) {
			super(fm);

			pageFragments = new HashMap<>(3);

			// Positions 0, 1 and 2 map to all traffic, mobile and Wi-Fi. getCount returns the map
			// size, so another tab needs only another put here.
			pageFragments.put(0, AppUsageFragment.newInstance(AppUsageActivity.this.getString(R.string.title_fragment_app_usage_all),
				UsageFilter.WIFI_MOBILE));
			pageFragments.put(1, AppUsageFragment.newInstance(AppUsageActivity.this.getString(R.string.title_fragment_app_usage_mobile),
				UsageFilter.MOBILE));
			pageFragments.put(2, AppUsageFragment.newInstance(AppUsageActivity.this.getString(R.string.title_fragment_app_usage_wifi),
				UsageFilter.WIFI));
		}

		@Override
		public Fragment getItem(int position) {
			return pageFragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated, super returns the fragment the FragmentManager
			// already holds rather than the one built in the constructor. Storing it replaces the
			// map entry, so later updates reach the fragment that is actually shown.
			AppUsageFragment fragment = (AppUsageFragment) super.instantiateItem(container, position);
			pageFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return pageFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageFragments.get(position).getTitle();
		}

		void updateFragments(List<AppTraffic> appUsage) {
			if (null != pageFragments) {
				for (int i = 0; i < pageFragments.size(); i++) {
					pageFragments.get(i).setUsageItems(appUsage);
				}
			}
		}
	}

	@BindView(R.id.viewpager)
	ViewPager viewPager;

	@BindView(R.id.tabs)
	TabLayout tabs;

	@BindView(R.id.nougat_permission_warning)
	View warningLayout;

	@BindView(R.id.loader_wrapper)
	View progressBarLayout;

	private boolean usagePermitted = true;
	/**
	 * Set from the last result. Once true, onStart no longer reloads, so the list survives a stop
	 * and restart.
	 */
	private boolean hasApps = false;

	private UsagePeriod.Period filter;
	private DataRequest request;
	private String title;

	private final UsageAccessLauncher permissionChecker = new UsageAccessLauncher(this, getClass());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_usage);
		ButterKnife.bind(this);

		// Create the adapter that will return a fragment for each of the three primary sections of the activity.
		UsagePagerAdapter pagerAdapter = new UsagePagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(pagerAdapter);
		// With three pages, a limit of 2 keeps every tab's fragment alive, so each one gets
		// results even when it is off screen.
		viewPager.setOffscreenPageLimit(2);
		tabs.setupWithViewPager(viewPager);
	}

	@Override
	protected void onStart() {
		super.onStart();

		usagePermitted = UsageAccessLauncher.isUsageAccessGranted();
		if (null == filter) {
			// Defaults to the billing cycle when a primary limit is set (non-zero), otherwise to
			// the last 30 days.
			filter = PreferenceStore.getLimitPrimary() != 0 ?
				UsagePeriod.Period.BILLING_CYCLE : UsagePeriod.Period.LAST_30;
		}

		// Reloads only when nothing has loaded and no request is pending. A request cancelled by
		// onStop leaves hasApps false, so it is started again here.
		if (!hasApps && usagePermitted && null == request) {
			loadUsage(filter);
		}

		if (usagePermitted) {
			showTestStarted();
		} else {
			showTransferDone();
		}

		// Forces onPrepareOptionsMenu to run again, so the period menu reflects the permission
		// just checked.
		invalidateOptionsMenu();
	}

	private void showTransferDone() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

		warningLayout.startAnimation(animation);
		warningLayout.setVisibility(View.VISIBLE);

		// The button starts the usage access request through permissionChecker.
		findViewById(R.id.btn_usage_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				permissionChecker.requestUsageAccess();
			}
		});
	}

	private void showTestStarted() {
		warningLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (null != request) {
			request.cancelRequest();
			request = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_app_usage, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!usagePermitted) {
			menu.findItem(R.id.menu_app_time).setEnabled(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cleared first so that an item which is not a period falls through to the superclass. The
		// filter then stays null, and the next onStart chooses the default period again.
		filter = null;
		switch (item.getItemId()) {
			case R.id.menu_app_time_today:
				filter = UsagePeriod.Period.TODAY;
				break;
			case R.id.menu_app_time_yesterday:
				filter = UsagePeriod.Period.YESTERDAY;
				break;
			case R.id.menu_app_time_last_7:
				filter = UsagePeriod.Period.LAST_7;
				break;
			case R.id.menu_app_time_last_30:
				filter = UsagePeriod.Period.LAST_30;
				break;
			case R.id.menu_app_time_billing_cycle:
				filter = UsagePeriod.Period.BILLING_CYCLE;
				break;
		}
		if (null != filter) {
			loadUsage(filter);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadUsage(@NonNull UsagePeriod.Period filter) {
		updateTitle(filter);

		long bytesTo = filter.getEnd();
		long bytesFrom = filter.getStart();

		// Only one request is kept: the previous one is cancelled before the new one is stored.
		if (null != request) {
			request.cancelRequest();
			request = null;
		}

		MonitoringManager mm = MonitoringManager.getInstance();
		// Without a MonitoringManager, request stays null and nothing loads, although the title
		// already names the new period.
		if (null != mm) {
			request = mm.requestAppTraffic(this, bytesFrom, bytesTo);
		}
	}

	private void updateTitle(@NonNull UsagePeriod.Period filter) {
		String period = "";
		switch (filter) {
			case TODAY:
				period = getString(R.string.menu_app_usage_today);
				break;
			case YESTERDAY:
				period = getString(R.string.menu_app_usage_yesterday);
				break;
			case LAST_7:
				period = getString(R.string.menu_app_usage_last_7);
				break;
			case LAST_30:
				period = getString(R.string.menu_app_usage_last_30);
				break;
			case BILLING_CYCLE:
				period = getString(R.string.menu_app_usage_billing_cycle);
				break;
		}
		// Example: for LAST_7 the title is the activity title followed by the last-7-days label in
		// parentheses. It is kept in the field so onResult can set it again.
		title = getString(R.string.title_activity_app_usage) + " (" + period + ")";
		setToolbarTitle(title);

	}

	@Override
	public void showPlaybackStarted() {
		progressBarLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResult(List<AppTraffic> appUsage) {
		progressBarLayout.setVisibility(View.GONE);

		List<AppTraffic> displayedUsage = appUsage;
		// Unless the engine's traffic tracker is an AppUsageTracker, the list goes through
		// AppMerger.mergeApps with the uninstalled-apps label before it is shown.
		if (!(CoreMediator.getEngine().getTrafficTracker() instanceof AppUsageTracker)) {
			displayedUsage = AppMerger.mergeApps(appUsage, getString(R.string.app_usage_uninstalled_apps));
		}

		((UsagePagerAdapter) viewPager.getAdapter()).updateFragments(displayedUsage);
		// hasApps counts the unmerged list. Clearing request marks nothing as pending, so onStop
		// has nothing to cancel.
		hasApps = appUsage.size() > 0;
		request = null;
		setToolbarTitle(title);
	}

	@Override
	public SectionHost.Section getSection() {
		return SectionHost.Section.APPS;
	}
}

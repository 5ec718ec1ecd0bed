/*
 * Runs a step-by-step setup wizard whose pages come from a SetupPages list, shown in a pager that
 * only moves when the Previous and Next buttons are pressed. Each move calls refresh, which
 * updates the button states, the page title and number, and the dot indicators. On the last page,
 * Next calls applyChanges. That method saves each page's enabled state to preferences and copies
 * the wizard's cycle, limit and alarm choices into the three plan limits from DataPlanManager. It
 * sends any limit that changed to MonitoringManager and reloads the plan. Through
 * Callback.onComplete, a page can ask the pager to rebuild pages whose enabled state has changed.
 */
package com.tm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.fragments.BaseWizardFragment;
import com.tm.limit.CallLimit;
import com.tm.limit.CallLimit.CallDirection;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.LifecycleInfo;
import com.tm.monitoring.MonitoringManager;
import com.tm.setup.AlarmPageProvider;
import com.tm.setup.AlarmPageProvider.AlarmItem;
import com.tm.setup.CyclePageProvider;
import com.tm.setup.CyclePageProvider.CycleItem;
import com.tm.setup.CyclePageProvider.CycleType;
import com.tm.setup.LimitsPageProvider;
import com.tm.setup.PageProvider;
import com.tm.setup.SetupPages;
import com.tm.util.ThemeManager;
import com.tm.util.dataplan.DataPlanManager;
import com.tm.util.notification.AlarmSoundUtils;
import com.tm.util.quota.Callback;
import com.tm.view.NonSwipeableViewPager;
import com.ixvoza.netperform.NetPerformException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupWizardActivity extends AppCompatActivity implements Callback {

	@BindView(R.id.viewpager)
	NonSwipeableViewPager		mPager;
	@BindView(R.id.viewpager_indicator)
	LinearLayout				mViewPagerIndicator;
	@BindView(R.id.btn_previous)
	Button						mButtonPrevious;
	@BindView(R.id.btn_next)
	Button						mButtonNext;
	@BindView(R.id.toolbarOverlay)
	FrameLayout					mToolbarOverlay;
	@BindView(R.id.appbar)
	AppBarLayout				mAppBarLayout;
	@BindView(R.id.tv_toolbar_number)
	TextView					mTvNumber;
	@BindView(R.id.tv_toolbaroverlay_number)
	TextView					mTvOverlayNumber;
	@BindView(R.id.tv_toolbar_title)
	TextView					mTvTitle;
	@BindView(R.id.tv_toolbaroverlay_title)
	TextView					mTvOverlayTitle;
	private EntryPagerAdapter	pagerAdapter;
	/**
	 * Read from the intent in onCreate; when true, finishing the wizard turns the wizard
	 * preference off and opens UsageActivity.
	 */
	private boolean				showUsage;
	/**
	 * applyChanges relies on this list's order: index 0 must be the cycle page, 1 the limits page
	 * and 2 the alarm page, or its casts fail.
	 */
	protected SetupPages		pages;

	public static Intent usageIntent(Context context) {
		// The extra key must match the one read in onCreate, or the usage flow is never taken.
		return new Intent(context, SetupWizardActivity.class).putExtra("com.tm.extra.SHOW_USAGE", true);
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, SetupWizardActivity.class);
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so the inflated
		// views pick it up.
		setTheme(ThemeManager.getInstance().getThemeResId());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_wizard);
		// Pages are created before the adapter, because the adapter's getCount and getItem read
		// this list.
		pages = new SetupPages();
		ButterKnife.bind(this);
		
		pagerAdapter = new EntryPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(pagerAdapter);
		// One dot per page is created here only once; updateIndicators later walks these child
		// views rather than the adapter count.
		addIndicatorDots();
		mAppBarLayout.addOnOffsetChangedListener(new OffsetListener());
		// A missing extra defaults to false, so a plain createIntent launch just closes the wizard
		// at the end.
		showUsage = getIntent().getBooleanExtra("com.tm.extra.SHOW_USAGE", false);
	}

	@CallSuper
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupToolbar();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume brings the header, buttons and dots in line with the page the pager
		// is currently on.
		refresh();
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			// The setup fails at once with a clear message when the layout has no toolbar id.
			throw new NullPointerException("Toolbar must be provided in the layout!");
		}
		setSupportActionBar(toolbar);
	}

	protected void updateButtons() {
		final int position = mPager.getCurrentItem();
		// Previous is made INVISIBLE rather than GONE, so the layout keeps its space and the Next
		// button does not shift.
		if (position == 0) {
			mButtonPrevious.setVisibility(View.INVISIBLE);
		}
		else {
			mButtonPrevious.setVisibility(View.VISIBLE);
		}
		// Next reads as finish only on the last position; with a single page, position 0 both
		// hides Previous and shows finish.
		if (position != pagerAdapter.getCount() - 1) {
			mButtonNext.setText(R.string.wizard_next);
		}
		else {
			mButtonNext.setText(R.string.wizard_finish);
		}
	}

	private void updateHeader() {
		// The title comes from the page provider's fragment, and the cast assumes every wizard
		// page is a BaseWizardFragment.
		int title = ((BaseWizardFragment) pagerAdapter.getItem(mPager.getCurrentItem())).getTitleResId();
		this.setTitleRes(title);
		// The shown number is one-based: position 0 displays "1".
		this.setNumberText(Integer.toString(mPager.getCurrentItem() + 1));
	}

	private void addIndicatorDots() {
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			ImageView image = new ImageView(this);
			image.setImageDrawable(getResources().getDrawable(R.drawable.indicator_dot_grey));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mViewPagerIndicator.addView(image, params);
		}
	}

	protected void updateIndicators() {
		for (int i = 0; i < mViewPagerIndicator.getChildCount(); i++) {
			ImageView indicator = (ImageView) mViewPagerIndicator.getChildAt(i);
			// Only the dot matching the current pager position is white; every other dot is reset
			// to grey.
			if (i == mPager.getCurrentItem()) {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_dot_white));
			}
			else {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_dot_grey));
			}
		}
	}

	protected void setTitleRes(@StringRes int resId) {
		// The toolbar and its overlay always get the same text, so whichever one is visible shows
		// the right title.
		mTvOverlayTitle.setText(resId);
		mTvTitle.setText(resId);
	}

	protected void setNumberText(String string) {
		mTvOverlayNumber.setText(string);
		mTvNumber.setText(string);
	}

	@OnClick(R.id.btn_previous)
	public void onButtonPrevious() {
		// This is only reachable past the first page, because updateButtons hides the button at
		// position 0.
		mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		refresh();
		hideKeyboard();
	}

	private void refresh() {
		updateButtons();
		updateHeader();
		updateIndicators();
	}

	@OnClick(R.id.btn_next)
	public void onButtonNext() {
		// Next advances while a later page exists; on the last page it commits the wizard instead.
		if (mPager.getCurrentItem() + 1 < pagerAdapter.getCount()) {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			refresh();
			hideKeyboard();
		}
		else {
			applyChanges();
			if (showUsage) {
				PreferenceStore.setWizardShow(false);
				startActivity(new Intent(this, UsageActivity.class));
			}
			// The wizard closes whether or not the usage screen was started.
			finish();
		}
	}

	/**
	 * Scales the overlay title and number with the visible share of the app bar. For example, with
	 * height 200 and y of -100, the scale is 0.5 and the text is 18 + 22 * 0.5 = 29dp. Fully
	 * expanded gives 40dp, and fully collapsed gives 18dp.
	 */
	public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
			float toolbarHeight = appBarLayout.getHeight();
			float visibleHeight = toolbarHeight - Math.abs(appBarLayout.getY());
			float scale = visibleHeight / toolbarHeight;
			float textSize = 18.0f + 22 * scale;
			mTvOverlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			mTvOverlayTitle.setY(mTvOverlayNumber.getY());
			mTvOverlayNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			// While any scroll range remains the large overlay is shown; once the offset uses up
			// the whole range (e.g. range 150, offset -150) the normal toolbar layout is shown
			// instead.
			if (appBarLayout.getTotalScrollRange() - Math.abs(offset) > 0) {
				findViewById(R.id.toolbarLayout).setVisibility(View.INVISIBLE);
				mToolbarOverlay.setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.toolbarLayout).setVisibility(View.VISIBLE);
				mToolbarOverlay.setVisibility(View.GONE);
			}
		}
	}

	private void hideKeyboard() {
		// Finish editing if a text field has focus
		View view = this.getCurrentFocus();
		// Sending IME_ACTION_DONE lets the field's own editor-action handling close the keyboard
		// and finish the edit; focus on any other view is left alone.
		if (view instanceof EditText) {
			((EditText) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
	}

	public PageProvider getEntry(int position) {
		return pages.getPages().get(position);
	}

	@Override
	public void onComplete() {
		// notifyDataSetChanged makes the pager call getItemPosition for each live fragment, so
		// pages whose enabled state flipped are rebuilt.
		mPager.getAdapter().notifyDataSetChanged();
		updateButtons();
	}

	public class EntryPagerAdapter extends FragmentStatePagerAdapter {
		public EntryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The position is passed to the provider so the fragment can report it back to
			// getItemPosition through getPosition.
			return pages.getPages().get(position).getFragment(position);
		}

		@Override
		public int getCount() {
			return pages.getPages().size();
		}

		@Override
		public int getItemPosition(Object object) {
			// A fragment whose stored enabled flag differs from its provider's current flag
			// returns POSITION_NONE and is recreated; a fragment that is not a wizard fragment is
			// kept as is.
			try {
				BaseWizardFragment entry = (BaseWizardFragment) object;
				boolean old = entry.isPageEnabled();
				boolean now = pages.getPages().get(entry.getPosition()).isEnabled();
				if (old == now) {
					return POSITION_UNCHANGED;
				}
				return POSITION_NONE;
			}
			catch (ClassCastException cce) {
				return POSITION_UNCHANGED;
			}
		}
	}

	public void applyChanges() {
		// Each page's enabled flag is stored under the preference that matches its provider type;
		// other provider types are skipped.
		for (PageProvider entry : pages.getPages()) {
			if (entry instanceof CyclePageProvider) {
				PreferenceStore.setTimeViewState(entry.isEnabled());
			}
			else if (entry instanceof LimitsPageProvider) {
				PreferenceStore.setUsageViewState(entry.isEnabled());
			}
			else if (entry instanceof AlarmPageProvider) {
				PreferenceStore.setAlarmViewState(entry.isEnabled());
			}
		}
		
		DataPlanManager manager = DataPlanManager.getInstance();

		// These three objects are changed in place below and then compared against their clones.
		DataLimit dataLimit = manager.getMobileDataPlan();
		CallLimit callLimit = manager.getMobileTrafficPlan();
		SmsLimit smsLimit = manager.getMobileQuotaPlan();
		
		// Copy limits to be able to check if there are any changes
		DataLimit oldData = new DataLimit();
		// If cloning fails, the exception is reported and the comparison falls back to a fresh
		// default instance.
		try {
			oldData = (DataLimit) dataLimit.clone();
		}catch (CloneNotSupportedException e) {
			CoreMediator.reportException(e);
		}
		CallLimit oldVoice = new CallLimit();
		try {
			oldVoice = (CallLimit) callLimit.clone();
		}catch (CloneNotSupportedException e) {
			CoreMediator.reportException(e);
		}
		SmsLimit oldSms = new SmsLimit();
		try {
			oldSms = (SmsLimit) smsLimit.clone();
		}catch (CloneNotSupportedException e) {
			CoreMediator.reportException(e);
		}

		// This becomes the id of the primary limit. In per-type mode each enabled item overwrites
		// the previous choice, so SMS wins over voice and voice over data. For example, data and
		// voice enabled with SMS off gives the call limit id. With no item enabled it stays 0.
		long minId = 0;
		// The plan is marked uninitialized while the limits are rewritten; the last lines set the
		// flag again from whether anything changed.
		manager.setInitialized(false);

		// [--- Page 1 ---]
		CyclePageProvider page1 = (CyclePageProvider) pages.getPages().get(0);
		if (page1.isEnabled()) {
			CycleItem item = page1.getItem(CycleType.DATA);
			dataLimit.setPeriod(item.getUsage());
			dataLimit.setStartTime(item.getFirstValue());
			dataLimit.setNumDays(item.getTotal());
			if (item.isEnabled()) {
				minId = dataLimit.getId();
			}
			CycleItem voice = page1.getItem(CycleType.VOICE);
			callLimit.setPeriod(voice.getUsage());
			callLimit.setStartTime(voice.getFirstValue());
			callLimit.setNumDays(voice.getTotal());
			if (voice.isEnabled()) {
				minId = callLimit.getId();
			}
			CycleItem sms = page1.getItem(CycleType.SMS);
			smsLimit.setPeriod(sms.getUsage());
			smsLimit.setStartTime(sms.getFirstValue());
			smsLimit.setNumDays(sms.getTotal());
			if (sms.isEnabled()) {
				minId = smsLimit.getId();
			}
		}
		else {
			// The single simple cycle is copied to all three limits, and data is always the
			// primary one.
			CycleItem simple = page1.getItem(CycleType.SIMPLE);
			minId = dataLimit.getId();
			dataLimit.setPeriod(simple.getUsage());
			dataLimit.setStartTime(simple.getFirstValue());
			dataLimit.setNumDays(simple.getTotal());
			callLimit.setPeriod(simple.getUsage());
			callLimit.setStartTime(simple.getFirstValue());
			callLimit.setNumDays(simple.getTotal());
			smsLimit.setPeriod(simple.getUsage());
			smsLimit.setStartTime(simple.getFirstValue());
			smsLimit.setNumDays(simple.getTotal());
		}

		long old = PreferenceStore.getLimitPrimary();
		int minIdChanged = Long.compare(old, minId);

		PreferenceStore.setLimitPrimary(minId);

		// [--- Page 2 ---]
		LimitsPageProvider page2 = (LimitsPageProvider) pages.getPages().get(1);
		// Extended mode reads three limit entries (data, call, SMS) and sets the call direction to
		// CallDirection.MO; otherwise only the data limit is taken from entry 0.
		if (pages.isExtended()) {
			dataLimit.setLimit(page2.getLimits().get(0).getValue());
			callLimit.setDirection(CallDirection.MO);
			callLimit.setLimit(page2.getLimits().get(1).getValue());
			callLimit.setCounter(page2.getLimits().get(1).getCounter());
			smsLimit.setLimit(page2.getLimits().get(2).getValue());
		}
		else {
			dataLimit.setLimit(page2.getLimits().get(0).getValue());
		}

		// [--- Page 3 ---]
		Map<Long, Boolean> values = new HashMap<Long, Boolean>();
		AlarmPageProvider page3 = (AlarmPageProvider) pages.getPages().get(2);
		// Per-type alarms use items 1 to 3; otherwise item 0 supplies one shared threshold and
		// active flag for all three limits.
		if (page3.isEnabled()) {
		    dataLimit.setWarnPercent(page3.getItems().get(1).getThreshold());
		    values.put(Long.valueOf(dataLimit.getId()), page3.getItems().get(1).isActive());
			callLimit.setWarnPercent(page3.getItems().get(2).getThreshold());
			values.put(Long.valueOf(callLimit.getId()), page3.getItems().get(2).isActive());
			smsLimit.setWarnPercent(page3.getItems().get(3).getThreshold());
			values.put(Long.valueOf(smsLimit.getId()), page3.getItems().get(3).isActive());
		}
		else {
		    AlarmItem item = page3.getItems().get(0);
		    dataLimit.setWarnPercent(item.getThreshold());
		    values.put(Long.valueOf(dataLimit.getId()), item.isActive());
		    callLimit.setWarnPercent(item.getThreshold());
		    values.put(Long.valueOf(callLimit.getId()), item.isActive());
		    smsLimit.setWarnPercent(item.getThreshold());
		    values.put(Long.valueOf(smsLimit.getId()), item.isActive());
		}
		AlarmSoundUtils.updateAlarmSounds(values);

		MonitoringManager mon = MonitoringManager.getInstance();
		// By this point the preferences and the limit objects have already been changed; the
		// exception is reported and rethrown, so onButtonNext never reaches finish.
		if (mon == null) {
			final String message = describeState();
			NetPerformException npe = new NetPerformException(message);
			CoreMediator.reportException(npe);
			throw npe;
		}

		// Only changed limits are pushed; voice and SMS are compared only in extended mode and
		// otherwise count as unchanged.
		boolean dataChanged = hasDataChanged(oldData, dataLimit);
		if (dataChanged) {
			List<DataLimit> dataLimits = new ArrayList<>();
			dataLimits.add(dataLimit);
			mon.setDataLimits(dataLimits);
		}
		boolean voiceChanged;
		boolean smsChanged;
		if (pages.isExtended()) {
			voiceChanged = hasVoiceChanged(oldVoice,  callLimit);
			if (voiceChanged) {
				List<CallLimit> callLimits = new ArrayList<>();
				callLimits.add(callLimit);
				mon.setCallLimits(callLimits);
			}
			smsChanged = hasSmsChanged(oldSms, smsLimit);
			if (smsChanged) {
				List<SmsLimit> smsLimits = new ArrayList<>();
				smsLimits.add(smsLimit);
				mon.setSmsLimits(smsLimits);
			}
		}
		else {
			voiceChanged = false;
			smsChanged = false;
		}

		boolean updated = dataChanged || voiceChanged || smsChanged;
		// The initialized flag ends up true only if at least one limit was pushed, and only then
		// is the plan reloaded.
		manager.setInitialized(updated);
		if (updated) {
			manager.reload();
		}
	}

	@NonNull
	private String describeState() {
		String olt = "LifecycleHandler is null";
		LifecycleInfo info = CoreMediator.getListenerHandler();
		if (info != null) {
			olt = info.getState() == null ? "Lifecycle.State is null" : info.getState().toString();
		}
		final String message = "Setup wizard: TMDataMediator is null! OOBE: " + showUsage + ", NP Lifecycle: " + olt;
		return message;
	}

	private boolean hasVoiceChanged(CallLimit oldVoice, CallLimit voice) {
		boolean isChanged = false;
		// A null on either side reports no change; otherwise the base fields, the limit and the
		// counter are compared.
		if (oldVoice != null && voice != null) {
			isChanged |= hasBaseChanged(oldVoice, voice);
			isChanged |= voice.getLimit() != oldVoice.getLimit();
			isChanged |= voice.getCounter() != oldVoice.getCounter();
		}
		return isChanged;
	}

	private boolean hasSmsChanged(SmsLimit oldSms, SmsLimit sms) {
		boolean isChanged = false;
		if (oldSms != null && sms != null) {
			isChanged |= hasBaseChanged(oldSms, sms);
			isChanged |= sms.getLimit() != oldSms.getLimit();
		}
		return isChanged;
	}

	private boolean hasDataChanged(DataLimit oldData, DataLimit data) {
		boolean isChanged = false;
		if (oldData != null && data != null) {
			isChanged |= hasBaseChanged(oldData, data);
			isChanged |= data.getLimit() != oldData.getLimit();
		}
		return isChanged;
	}

	/**
	 * Compares the fields the three limit types share: period, start and end time, and warning
	 * enabled flag and percent.
	 */
	private boolean hasBaseChanged(Limit oldData, Limit data) {
		boolean isChanged = false;
		isChanged |= data.getPeriod() != oldData.getPeriod();
		isChanged |= data.getStartTime() != oldData.getStartTime();
		isChanged |= data.getEndTime() != oldData.getEndTime();
		isChanged |= data.isWarnEnabled() != oldData.isWarnEnabled();
		isChanged |= data.getWarnPercent() != oldData.getWarnPercent();
		return isChanged;
	}
}

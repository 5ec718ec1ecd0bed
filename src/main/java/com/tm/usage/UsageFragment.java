/*
 * Shows usage cards for Wi-Fi and for one or two SIM data subscriptions, billing-cycle views per
 * SIM, a location-traffic view and several hint cards, all fed by a UsagePresenterImpl created in
 * t0. x0 inflates the layout and binds fields. S0 wires click callbacks and binds placeholder
 * cards. Q0 starts the presenter, after a one-second delay when the lifecycle state is pending. R0
 * stops the presenter and cancels a queued delayed start, and A0 unbinds. The roaming flag from
 * the arguments reaches the presenter and the RoamingFilter, hides the Wi-Fi and location-traffic
 * views, and disables data-card clicks.
 */
package com.tm.usage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.evnedex.tmplus.R;
import com.tm.activities.SettingsActivity;
import com.tm.core.LocationProvider;
import com.tm.data.UsageFilter;
import com.tm.data.UsageProviderFactory;
import com.tm.data.UsageRepository;
import com.tm.fragments.TitledFragment;
import com.tm.permission.PermissionRequester;
import com.tm.util.SubscriptionStore;
import com.tm.util.UsageTextFormatter;
import com.tm.util.VolumeFormatter;
import com.tm.util.lifecycle.LifecycleCallbacks;
import com.tm.view.BillingCycleView;
import com.tm.view.CardHint;
import com.tm.view.LocationTrafficView;
import com.tm.view.UsageCardView;
import com.tm.wizard.SetupWizardActivity;

public class UsageFragment extends Fragment implements TitledFragment, UsageFragmentView {
    @BindView
    BillingCycleView billingCycleViewSim1;
    @BindView
    BillingCycleView billingCycleViewSim2;
    @BindView
    CardHint invalidConfigurationHint;
    @BindView
    LocationTrafficView locTrafficView;
    private UsagePresenter presenter;
    private Handler refreshHandler = new Handler();
    /**
     * A single Runnable instance is kept so that removeCallbacks in R0 cancels the exact task
     * posted in Q0.
     */
    private Runnable refreshTask = () -> presenter.start();
    @BindView
    CardHint tmPlusShutdownNotice;
    private Unbinder unbinder;
    @BindView
    CardHint usageAccessHint;
    @BindView
    UsageCardView usageCardData;
    @BindView
    UsageCardView usageCardData2;
    @BindView
    UsageCardView usageCardWifi;
    
    /**
     * The title and roaming flag are stored under the keys later read by getTitleArgument and
     * isRoaming.
     */
    public static UsageFragment newInstance(String title, boolean isRoaming) {
        UsageFragment fragment = new UsageFragment();
        Bundle args = new Bundle();
        args.putString("UsageFragment.TITLE_KEY", title);
        args.putBoolean("UsageFragment.IS_ROAMING_KEY", isRoaming);
        fragment.y1(args);
        return fragment;
    }
    
    private String getTitleArgument() {
        if (A() != null) {
            return A().getString("UsageFragment.TITLE_KEY");
        }
        // With no arguments bundle, the title is the empty string.
        return "";
    }
    
    private boolean isRoaming() {
        // With no arguments bundle, the fragment counts as not roaming.
        return A() != null && A().getBoolean("UsageFragment.IS_ROAMING_KEY");
    }
    
    private void openUsageDetails(int subscriptionIndex) {
        // Details always open on the BILLING_CYCLE period, with the index from the card callback
        // and the current roaming flag.
        startActivity(UsageDetailsActivity.createIntent(v(), subscriptionIndex, UsagePeriod.BILLING_CYCLE, isRoaming()));
    }
    
    private void requestUsageAccess() {
        new PermissionRequester(v(), UsageActivity.class).request();
    }
    
    private void openSettings() {
        startActivity(new Intent(v(), SettingsActivity.class));
    }
    
    private void openSetupWizard() {
        // All three callers, the two billing views and the invalid-configuration hint, do nothing
        // while roaming.
        if (!isRoaming()) {
            startActivity(SetupWizardActivity.createIntent(v()));
        }
    }
    
    private void bindCard(UsageCardView card, UsageSnapshot data) {
        Context context = C();
        // If C() returns null, the card keeps its previous model.
        if (context != null) {
            UsageCardView.Model.Builder modelBuilder = UsageCardView.Model.builder();
            long usedUserVolume = data.usedVolume;
            // -1 marks an unknown value. For example, usedVolume 1024 with maxVolume -1 gives a
            // formatted used title and an empty right text, while usedVolume -1 gives the title
            // "-".
            CharSequence title = "-";
            if (usedUserVolume != -1) {
                title = UsageTextFormatter.formatUsage(context, usedUserVolume, getString(R.string.usage_used_currently, ""));
            }
            long maxUserVolume = data.maxVolume;
            String rightText = "";
            if (maxUserVolume != -1) {
                rightText = getString(R.string.usage_used_of_limit, VolumeFormatter.formatVolume(context, maxUserVolume));
            }
            modelBuilder.setTitle(title);
            modelBuilder.setRightText(rightText);
            // The raw values, including -1, still go to setUsed and setMaximum.
            modelBuilder.setUsed(data.usedVolume);
            modelBuilder.setMaximum(data.maxVolume);
            modelBuilder.setWarningPercent(data.warningPercent);
            modelBuilder.setSubscription(data.subscription);
            card.setModel(modelBuilder.build());
        }
    }
    
    @Override
    public void A0() {
        super.A0();
        // Releases the view fields bound in x0.
        unbinder.a();
    }
    
    @Override
    public void Q0() {
        super.Q0();
        // while the state is pending, the start is delayed by one second
        LifecycleCallbacks.withState((lifecycle -> {
            // The pending flag is cleared before posting, so the next call of Q0 starts the
            // presenter at once.
            if (lifecycle.isPending()) {
                lifecycle.setPending(false);
                Handler handler = refreshHandler;
                if (handler != null) {
                    handler.postDelayed(refreshTask, 1000);
                }
            } else {
                presenter.start();
            }
        }));
    }
    
    @Override
    public void R0() {
        super.R0();
        // Any delayed start still queued from Q0 is removed here, so it cannot run after the
        // presenter has stopped.
        presenter.stop();
        Handler handler = refreshHandler;
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }
    
    @Override
    public void S0(View view, Bundle savedInstanceState) {
        super.S0(view, savedInstanceState);
        // The notice is shown only when the LocationProvider flag is on. Its button loads the
        // export activity by class name, and a missing class is only logged.
        if (LocationProvider.getInstance().isShutdownNoticeEnabled()) {
            tmPlusShutdownNotice.show();
            tmPlusShutdownNotice.setSettingsButtonListener(
                    () -> {
                        try {
                            startActivity(new Intent(C(), Class.forName("com.tm.settings.SettingsExportActivity")));
                        } catch (ClassNotFoundException e) {
                            Log.e("UsageFragment", "onViewCreated: ", e);
                        }
                    });
        }
        // These callbacks are set before the roaming block, which then clears the data-card
        // callbacks.
        billingCycleViewSim1.setCallback(() -> openSetupWizard());
        billingCycleViewSim2.setCallback(() -> openSetupWizard());
        usageCardWifi.setCallback((index) -> openUsageDetails(index));
        usageCardData.setCallback((index) -> openUsageDetails(index));
        usageCardData2.setCallback((index) -> openUsageDetails(index));
        usageAccessHint.setSettingsButtonListener(() -> requestUsageAccess());
        invalidConfigurationHint.setSettingsButtonListener(() -> openSetupWizard());
        locTrafficView.setSettingsButtonListener(() -> openSettings());
        // The Wi-Fi card starts from a fresh UsageSnapshot until showWifiUsage delivers data.
        bindCard(usageCardWifi, new UsageSnapshot());
        // While roaming, the Wi-Fi and location views are hidden, both data cards get fresh
        // snapshots, and their clicks are disabled.
        if (isRoaming()) {
            locTrafficView.setVisibility(View.GONE);
            usageCardWifi.setVisibility(View.GONE);
            bindCard(usageCardData, new UsageSnapshot());
            bindCard(usageCardData2, new UsageSnapshot());
            usageCardData.setCallback(null);
            usageCardData2.setCallback(null);
        }
    }
    
    @Override
    public void setInvalidConfigurationVisible(boolean visible) {
        if (visible) {
            invalidConfigurationHint.show();
        } else {
            invalidConfigurationHint.hide();
        }
    }
    
    @Override
    public void showBillingCycle(BillingCycleData data) {
        // SINGLE_SIM hides the second billing view and DUAL_SIM shows it. Any other value leaves
        // its visibility unchanged.
        switch (data.simType) {
            case SINGLE_SIM:
                billingCycleViewSim2.setVisibility(View.GONE);
                break;
            case DUAL_SIM:
                billingCycleViewSim2.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        BillingCycleView.BillingModel billingModel = new BillingCycleView.BillingModel(data.label, data.elapsedDays, data.totalDays, data.startTime, data.endTime, data.isConfigured);
        (data.simIndex == 0 ? billingCycleViewSim1 : billingCycleViewSim2).setModel(billingModel);
    }
    
    @Override
    public void showLocationTraffic(LocationTrafficData item) {
        LocationTrafficView.LocationModel model = new LocationTrafficView.LocationModel(item.mode, item.outdoor, item.available, item.processed);
        LocationTrafficView locationTrafficView = locTrafficView;
        if (locationTrafficView != null) {
            locationTrafficView.setModel(model);
        }
    }
    
    @Override
    public String getTitle() {
        return getTitleArgument();
    }
    
    @Override
    public void setUsageAccessHintVisible(boolean visible) {
        if (visible) {
            usageAccessHint.show();
        } else {
            usageAccessHint.hide();
        }
    }
    
    @Override
    public void showUsageCards(UsageSnapshot snapshot) {
        SimType simType = snapshot.simType;
        // DUAL_SIM shows both data cards and SINGLE_SIM shows only the first. Any other type hides
        // both, yet the snapshot is still bound to the card chosen by simIndex.
        if (simType == SimType.DUAL_SIM) {
            usageCardData.setVisibility(View.VISIBLE);
            usageCardData2.setVisibility(View.VISIBLE);
        } else if (simType == SimType.SINGLE_SIM) {
            usageCardData.setVisibility(View.VISIBLE);
            usageCardData2.setVisibility(View.GONE);
        } else {
            usageCardData.setVisibility(View.GONE);
            usageCardData2.setVisibility(View.GONE);
        }
        bindCard(snapshot.simIndex == 0 ? usageCardData : usageCardData2, snapshot);
    }
    
    @Override
    public void updateLocationTraffic(boolean isRunning, LocationMode mode) {
        locTrafficView.update(isRunning, mode);
    }
    
    @Override
    public void showWifiUsage(UsageSnapshot snapshot) {
        bindCard(usageCardWifi, snapshot);
    }
    
    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);
        // The roaming flag is passed both to the RoamingFilter and directly to the presenter. The
        // presenter is created before any view exists.
        presenter = new UsagePresenterImpl(this, new SubscriptionManager(C(), new SubscriptionStore()), new UsageRepository(UsageProviderFactory.create()), new UsageFilter(), new RoamingFilter(isRoaming()), isRoaming());
    }
    
    @Override
    public View x0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage, container, false);
        // The unbinder is kept so A0 can release these fields.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }
}

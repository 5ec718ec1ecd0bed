package com.tm.fragments.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.fragments.BaseWizardFragment;
import com.tm.setup.CyclePageProvider;
import com.tm.view.BillingCycleSetupView;

/**
 * Billing cycle page with one setup view shared by data, voice and SMS.
 */
public class SetupCycleSimpleFragment extends BaseWizardFragment {

    @BindView(R.id.billingcycle_simple)
    BillingCycleSetupView mBillingCycleView;

    public static SetupCycleSimpleFragment newInstance(final int position) {
        final SetupCycleSimpleFragment fragment = new SetupCycleSimpleFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_cycle_simple, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mBillingCycleView.setBillingCycleConfig(((CyclePageProvider) wizardPage).getItem(CyclePageProvider.CycleType.SIMPLE));
        mBillingCycleView.refresh();
    }

    @Override
    public boolean isExtended() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.wizard_title_cycle;
    }
}

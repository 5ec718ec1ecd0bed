/*
 * Extended billing cycle page of the setup wizard, with separate cycle views for data, voice and
 * SMS and a spinner that picks the primary type. onCreateView binds the views and attaches the
 * spinner listener. onResume hands each view its config from the page's CyclePageProvider,
 * refreshes the views, then points the spinner at the provider's enabled type. Any spinner
 * selection, whether by the user or by onResume, passes the chosen type to the provider's
 * selectType.
 */
package com.tm.fragments.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.fragments.BaseWizardFragment;
import com.tm.setup.CyclePageProvider;
import com.tm.view.BillingCycleSetupView;

public class SetupCycleExtendedFragment extends BaseWizardFragment {

    @BindView(R.id.billingcycle_data)
    BillingCycleSetupView mBillingCycleViewData;
    @BindView(R.id.billingcycle_voice)
    BillingCycleSetupView mBillingCycleViewVoice;
    @BindView(R.id.billingcycle_sms)
    BillingCycleSetupView mBillingCycleViewSMS;
    @BindView(R.id.spinner_cycle_primary)
    Spinner mSpinnerCyclePrimary;

    /**
     * Maps the spinner position to a type through cycleForPosition and passes it to selectType;
     * clearing the selection changes nothing.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
            getBillingCycles().selectType(cycleForPosition(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> av) {}
    };

    public static SetupCycleExtendedFragment newInstance(final int position) {
        final SetupCycleExtendedFragment fragment = new SetupCycleExtendedFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_cycle_extended, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The listener is attached once when the view is created, so the setSelection call in
        // onResume can also reach it.
        mSpinnerCyclePrimary.setOnItemSelectedListener(itemSelectedListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each view receives its config before refresh is called, so the refresh draws that
        // config.
        mBillingCycleViewData.setBillingCycleConfig(getBillingCycles().getItem(CyclePageProvider.CycleType.DATA));
        mBillingCycleViewVoice.setBillingCycleConfig(getBillingCycles().getItem(CyclePageProvider.CycleType.VOICE));
        mBillingCycleViewSMS.setBillingCycleConfig(getBillingCycles().getItem(CyclePageProvider.CycleType.SMS));
        mBillingCycleViewData.refresh();
        mBillingCycleViewVoice.refresh();
        mBillingCycleViewSMS.refresh();

        // If no type is enabled, position 0 (the data entry) is used. The spinner starts at DATA
        // (SIMPLE has no entry), so the position is the ordinal counted from DATA, which
        // cycleForPosition maps back to the same type.
        final CyclePageProvider.CycleType type = getBillingCycles().findEnabledType();
        final int position = type != null ? type.ordinal() - CyclePageProvider.CycleType.DATA.ordinal() : 0;
        mSpinnerCyclePrimary.setSelection(position);
    }

    /**
     * Position 0 gives DATA and 1 gives VOICE; any other position, including one out of range,
     * gives SMS.
     */
    private static CyclePageProvider.CycleType cycleForPosition(int position) {
        return position == 0 ? CyclePageProvider.CycleType.DATA : position == 1 ? CyclePageProvider.CycleType.VOICE : CyclePageProvider.CycleType.SMS;
    }

    /**
     * Casts afresh on every call and throws ClassCastException if wizardPage is not a
     * CyclePageProvider.
     */
    private CyclePageProvider getBillingCycles() {
        return (CyclePageProvider) wizardPage;
    }

    /**
     * Marks this page as the extended variant with a cycle for each of the three types.
     */
    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.wizard_title_cycle;
    }
}

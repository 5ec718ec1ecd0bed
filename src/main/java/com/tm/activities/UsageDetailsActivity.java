package com.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evnedex.tmplus.R;
import com.tm.fragments.Titled;
import com.tm.fragments.UsageDetailsDataFragment;
import com.tm.fragments.UsageDetailsFragment;
import com.tm.fragments.UsageDetailsSmsFragment;
import com.tm.fragments.UsageDetailsVoiceFragment;

/**
 * Daily usage of one billing cycle as a bar chart: data (mobile / Wi-Fi), SMS or voice
 * (outgoing / incoming), as chosen by the usage row that started it.
 */
public class UsageDetailsActivity extends TMActivity {

    public static final String VIEW_TYPE_KEY = "VIEW_TYPE_KEY";
    public static final String VIEW_ROAMING_KEY = "VIEW_ROAMING_KEY";
    public static final String BILLING_START_TIMESTAMP_KEY = "UsageDetailsActivity.BILLING_START_TIMESTAMP_KEY";
    public static final String BILLING_END_TIMESTAMP_KEY = "UsageDetailsActivity.BILLING_END_TIMESTAMP_KEY";
    public static final String BILLING_INCREMENT_FIRST_KEY = "UsageDetailsVoiceFragment.BILLING_INCREMENT_FIRST_KEY";
    public static final String BILLING_INCREMENT_SECOND_KEY = "UsageDetailsVoiceFragment.BILLING_INCREMENT_SECOND_KEY";

    public static final int VIEW_TYPE_SMS = 2;
    public static final int VIEW_TYPE_DATA_MOBILE = 3;
    public static final int VIEW_TYPE_DATA_WIFI = 4;
    public static final int VIEW_TYPE_VOICE_OUT = 5;
    public static final int VIEW_TYPE_VOICE_IN = 6;

    private int viewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_details);

        viewType = getIntent().getIntExtra(VIEW_TYPE_KEY, VIEW_TYPE_DATA_MOBILE);
        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.usage_details_container, createFragment(getIntent()))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setToolbarTitle(getString(getTitleRes()));
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.usage_details_container);
        if (fragment instanceof Titled && getToolbar() != null) {
            getToolbar().setSubtitle(((Titled) fragment).getTitle());
        }
        enableHomeUp();
    }

    private Fragment createFragment(Intent intent) {
        long start = intent.getLongExtra(BILLING_START_TIMESTAMP_KEY, 0);
        long end = intent.getLongExtra(BILLING_END_TIMESTAMP_KEY, 0);
        boolean roaming = intent.getBooleanExtra(VIEW_ROAMING_KEY, false);

        switch (viewType) {
            case VIEW_TYPE_SMS:
                return UsageDetailsSmsFragment.newInstance(start, end, UsageDetailsFragment.UsageSelection.FIRST, roaming);
            case VIEW_TYPE_DATA_WIFI:
                return UsageDetailsDataFragment.newInstance(start, end, UsageDetailsFragment.UsageSelection.SECOND, roaming);
            case VIEW_TYPE_VOICE_OUT:
            case VIEW_TYPE_VOICE_IN:
                return UsageDetailsVoiceFragment.newInstance(start, end,
                        viewType == VIEW_TYPE_VOICE_OUT ? UsageDetailsFragment.UsageSelection.FIRST : UsageDetailsFragment.UsageSelection.SECOND,
                        roaming, intent.getIntExtra(BILLING_INCREMENT_FIRST_KEY, 0), intent.getIntExtra(BILLING_INCREMENT_SECOND_KEY, 0));
            case VIEW_TYPE_DATA_MOBILE:
            default:
                return UsageDetailsDataFragment.newInstance(start, end, UsageDetailsFragment.UsageSelection.FIRST, roaming);
        }
    }

    private int getTitleRes() {
        switch (viewType) {
            case VIEW_TYPE_SMS:
                return R.string.wizard_sms;
            case VIEW_TYPE_VOICE_OUT:
            case VIEW_TYPE_VOICE_IN:
                return R.string.wizard_voice;
            default:
                return R.string.wizard_data;
        }
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.USAGE;
    }
}

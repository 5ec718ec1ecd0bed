package com.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evnedex.tmplus.R;
import com.tm.fragments.UsageFragment;
import com.tm.permission.BatteryOptimization;
import com.tm.view.BottomAlertView;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: usage of the billing cycle against the plan limits, with one tab for the home
 * network and one for roaming.
 */
public class UsageActivity extends TMActivity {

    private class UsagePagerAdapter extends FragmentPagerAdapter {

        private List<UsageFragment> pageFragments = new ArrayList<>(2);

        UsagePagerAdapter(FragmentManager fm) {
            super(fm);

            pageFragments.add(UsageFragment.newInstance(getString(R.string.title_fragment_usage_home), false));
            pageFragments.add(UsageFragment.newInstance(getString(R.string.title_fragment_usage_roaming), true));
        }

        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageFragments.get(position).getTitle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage);

        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabs = findViewById(R.id.tabs);
        viewPager.setAdapter(new UsagePagerAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(viewPager);

        // While the app is battery optimized, every third opening offers to turn that off.
        final BottomAlertView batteryWarning = findViewById(R.id.battery_optimization_warning);
        if (BatteryOptimization.shouldPromptBatteryExemption(this)) {
            batteryWarning.showWithCallback(new BottomAlertView.ActionListener() {
                @Override
                public void onAction() {
                    batteryWarning.hide();
                    BatteryOptimization.requestIgnoreBatteryOptimizations(UsageActivity.this);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12894) {
            BatteryOptimization.onBatteryPromptResult(resultCode);
        }
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.USAGE;
    }
}

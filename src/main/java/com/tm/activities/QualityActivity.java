package com.tm.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evnedex.tmplus.R;
import com.tm.fragments.CoverageFragment;
import com.tm.fragments.IncidentsTitleFragment;

/**
 * Network quality section: reported incidents and the coverage map in two tabs. The layout holds
 * the incident bottom sheet that the incidents page opens.
 */
public class QualityActivity extends TMActivity {

    private class QualityPagerAdapter extends FragmentPagerAdapter {

        private final IncidentsTitleFragment incidents;
        private final CoverageFragment coverage;

        QualityPagerAdapter(FragmentManager fm) {
            super(fm);

            incidents = IncidentsTitleFragment.newInstance(getString(R.string.title_fragment_quality_incidents));
            coverage = CoverageFragment.newInstance(getString(R.string.title_fragment_quality_coverage));
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? incidents : coverage;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? incidents.getTitle() : coverage.getTitle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality);

        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabs = findViewById(R.id.tabs);
        viewPager.setAdapter(new QualityPagerAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.QUALITY;
    }
}

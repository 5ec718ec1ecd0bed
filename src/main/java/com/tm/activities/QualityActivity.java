package com.tm.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.evnedex.tmplus.R;
import com.tm.fragments.CoverageFragment;
import com.tm.fragments.IncidentsTitleFragment;
import com.tm.fragments.VisibilityListener;

/**
 * Network quality section: reported incidents and the coverage map in two tabs. The layout holds
 * the incident bottom sheet that the incidents page opens.
 */
public class QualityActivity extends TMActivity {

    private class QualityPagerAdapter extends FragmentPagerAdapter {

        private final IncidentsTitleFragment incidents;
        private final CoverageFragment coverage;
        private Object primary;
        private Object shown;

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
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primary = object;
        }

        /**
         * Tells the pages when they are shown or hidden, once the pager's transaction has created
         * their views.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (primary != shown) {
                if (shown instanceof VisibilityListener) {
                    ((VisibilityListener) shown).onVisibilityChanged(false);
                }
                shown = primary;
                if (shown instanceof VisibilityListener) {
                    ((VisibilityListener) shown).onVisibilityChanged(true);
                }
            }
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

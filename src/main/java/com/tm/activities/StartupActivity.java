/*
 * Runs an onboarding pager: a non-swipeable ViewPager stepped by previous and next buttons, which
 * opens UsageActivity after the last page. The adapter holds a fixed map from position to
 * fragment, with only a WhatsNewFragment at position 0, so pressing next on page 0 leaves at once.
 * Creating this screen clears the show-whats-new preference, which TMActivity checks when routing.
 */
package com.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.fragments.WhatsNewFragment;
import com.tm.util.ThemeManager;
import com.tm.view.NonSwipeableViewPager;

import java.util.HashMap;
import java.util.Map;

public class StartupActivity extends AppCompatActivity {
    @BindView(R.id.viewpager)
    NonSwipeableViewPager mPager;

    @BindView(R.id.btn_previous)
    Button buttonPrevious;

    private FragmentsAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstance) {
        // The theme is applied before super.onCreate so it is in effect when the window and layout
        // are created.
        ThemeManager.applyTheme(this);

        super.onCreate(savedInstance);
        setContentView(R.layout.activity_startup);
        ButterKnife.bind(this);

        pagerAdapter = new FragmentsAdapter(getSupportFragmentManager());

        mPager.setAdapter(pagerAdapter);

        setupToolbar();
        updatePreviousButton();

        // The flag is cleared on creation rather than on leaving, so leaving the pager early still
        // counts as seen.
        PreferenceStore.setShowWhatsNew(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.btn_previous)
    public void onButtonPrevious() {
        // The previous button is invisible on page 0, so this runs only from position 1 or later.
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        updatePreviousButton();
    }

    @OnClick(R.id.btn_next)
    public void onButtonNext() {
        // With one page, 0 + 1 < 1 is false, so the first tap on next opens UsageActivity.
        if (mPager.getCurrentItem() + 1 < pagerAdapter.getCount()) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            updatePreviousButton();
        } else {
            //show next activity when last item of the viewpager
            startActivity(new Intent(this, UsageActivity.class));
            finish();
        }
    }

    protected void updatePreviousButton() {
        if (mPager.getCurrentItem() == 0) {
            // Hidden on the first page because there is no earlier page; INVISIBLE keeps the
            // button's space in the layout.
            buttonPrevious.setVisibility(View.INVISIBLE);
        } else {
            buttonPrevious.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar == null) {
            // Fails at once with a clear message when the layout has no toolbar with this id.
            throw new NullPointerException("Toolbar must be provided in the layout!");
        }
        setSupportActionBar(toolbar);
    }

    class FragmentsAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by page position. getCount uses the map size, so the keys must run from 0 to
         * size-1 without gaps, or getItem returns null for some position.
         */
        private Map<Integer, Fragment> fragments;

        FragmentsAdapter(FragmentManager fm) {
            super(fm);

            fragments = new HashMap<>(2);
            fragments.put(0, new WhatsNewFragment());

            PreferenceStore.getShowWhatsNew();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}

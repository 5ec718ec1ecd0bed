package com.tm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import com.evnedex.tmplus.R;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.NetworkFeedback;
import com.tm.util.TimeFormat;
import com.tm.view.NetworkCircleView;

/**
 * Detail screen of one stored test, the base of the speed test and the video test detail. It
 * loads the result whose timestamp the intent carries and, on resume, lets the subclass show it:
 * the speed test detail through populateDetails and bindSpeedViews, the video test detail through
 * populateContent and populateSummary. Both read the result from the field of their choice.
 */
public abstract class TestHistoryDetailActivity extends TMActivity {

    private static final String EXTRA_TIMESTAMP = "EXTRA_TEST_TIMESTAMP";

    @BindView(R.id.ncv_network)
    NetworkCircleView mNcvNetwork;

    @BindView(R.id.network_name)
    TextView mTvNetworkName;

    @BindView(R.id.timestamp)
    TextView mTvTimestamp;

    /**
     * The shown result; null when the store has none for the timestamp.
     */
    protected NetworkType test;

    /**
     * The same result as test.
     */
    protected NetworkType result;

    /**
     * The speed or the video test detail of this result.
     */
    public static Intent createIntent(Context context, NetworkType test) {
        Class<?> screen = test.isVideoTest() ? VideoTestHistoryDetailActivity.class : SpeedTestHistoryDetailActivity.class;
        return new Intent(context, screen).putExtra(EXTRA_TIMESTAMP, test.getTimestamp());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        test = SpeedTestResultStore.find(getIntent().getLongExtra(EXTRA_TIMESTAMP, -1));
        result = test;
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeUp();
        if (test != null) {
            populateDetails();
            populateContent();
        }
    }

    protected void populateDetails() {
    }

    protected void populateContent() {
    }

    protected void bindSpeedViews() {
        populateSummary();
    }

    /**
     * The network and the time of the test.
     */
    protected void populateSummary() {
        NetworkFeedback.showNetworkStatus(mNcvNetwork, test);
        mTvNetworkName.setText(NetworkFeedback.getNetworkLabel(test));
        mTvTimestamp.setText(TimeFormat.formatDateAndTime(test.getTimestamp()));
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SPEED;
    }
}

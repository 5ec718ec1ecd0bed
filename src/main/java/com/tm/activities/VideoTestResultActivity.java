/*
 * Shows the outcome of a video test, chosen by the timestamp passed in the launching intent.
 * onCreate binds the views, creates a presenter and asks it to load that timestamp, and the
 * presenter delivers the data through showResult. showResult fills three blocks (experience, load
 * time, throughput), each with an icon, a value and an optional feedback line. The presenter lives
 * from onCreate to onDestroy, and the two buttons leave this screen for a new test or the history.
 */
package com.tm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.speedtest.ResultContract;
import com.tm.speedtest.ResultPresenter;
import com.tm.speedtest2.model.NetworkType;
import com.tm.util.NetworkFeedback;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.view.NetworkCircleView;

public class VideoTestResultActivity extends TMActivity implements ResultContract.View {

    /**
     * Created in onCreate and set to null in onDestroy, so it is null outside that span.
     */
    private ResultContract.Presenter presenter;

    /**
     * The extra key here must match the one read in getTimestamp, or the lookup falls back to its
     * default.
     */
    public static Intent createIntent(Context context, long timestamp) {
        Intent intent = new Intent(context, VideoTestResultActivity.class);
        intent.putExtra("EXTRA_ST_TIMESTAMP", timestamp);
        return intent;
    }

    @BindView(R.id.iv_fb_experience)
    ImageView experienceImage;

    @BindView(R.id.ncv_network)
    NetworkCircleView networkCircle;

    @BindView(R.id.network_name)
    TextView networkName;

    @BindView(R.id.timestamp)
    TextView timestamp;

    @BindView(R.id.iv_fb_loadtime)
    ImageView loadTimeImage;

    @BindView(R.id.tv_loadtime)
    TextView loadTimeView;

    @BindView(R.id.tv_feedback_loadtime)
    TextView tvLoadTimeFeedback;

    @BindView(R.id.iv_fb_throughput)
    ImageView throughputImage;

    @BindView(R.id.tv_throughput)
    TextView throughputView;

    @BindView(R.id.tv_feedback_throughput)
    TextView tvThroughputFeedback;

    @BindView(R.id.tv_experience)
    TextView experienceView;

    @BindView(R.id.tv_feedback_experience)
    TextView tvExperienceFeedback;

    private static long getTimestamp(Intent intent) {
        // A missing extra yields -1, which is passed on to the presenter unchanged.
        return intent.getLongExtra("EXTRA_ST_TIMESTAMP", -1);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_test_result);
        ButterKnife.bind(this);

        // Binding happens before the presenter is created and asked to load, so the views already
        // exist when showResult fills them.
        presenter = new ResultPresenter(this);

        Intent intent = getIntent();
        presenter.loadResult(getTimestamp(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Home-up is enabled again on every resume, not only once in onCreate.
        super.enableHomeUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The presenter is told to stop before the reference is dropped, so it can release its
        // hold on this view.
        presenter.onDestroy();
        presenter = null;
    }

    @OnClick(R.id.btn_restart_test)
    public void restartTest() {
        startActivity(new Intent(this, SpeedTestActivity.class));
        // finish() removes this result screen, so Back from the new test does not return here.
        finish();
    }

    @OnClick(R.id.btn_show_history)
    public void showHistory() {
        startActivity(new Intent(this, SpeedTestHistoryActivity.class));
        finish();
    }

    /**
     * Each of the three blocks uses the same pattern: an icon and value from NetworkFeedback and
     * TrafficFormat, then a feedback line that is shown only when it has text.
     */
    @Override
    public void showResult(@NonNull NetworkType networkType) {
        NetworkFeedback.showNetworkStatus(networkCircle, networkType);
        networkName.setText(NetworkFeedback.getNetworkLabel(networkType));
        timestamp.setText(TimeFormat.formatDateAndTime(networkType.getTimestamp()));

        experienceImage.setImageDrawable(NetworkFeedback.getExperienceIcon(this, networkType));
        experienceView.setText(NetworkFeedback.getExperienceSummary(this, networkType));
        final String experienceFeedback = NetworkFeedback.getExperienceFeedback(this, networkType);
        // TextUtils.isEmpty is true for both null and "", and in either case the line is set to
        // GONE so it takes up no space.
        if (!TextUtils.isEmpty(experienceFeedback)) {
            tvExperienceFeedback.setText(experienceFeedback);
            tvExperienceFeedback.setVisibility(View.VISIBLE);
        } else {
            tvExperienceFeedback.setVisibility(View.GONE);
        }

        // The load time is truncated to int once for each of the icon, text and feedback calls, so
        // all three see the same whole number.
        loadTimeImage.setImageDrawable(NetworkFeedback.getPingIcon(this, (int) networkType.getLoadTime(), networkType.getLoadTimeCategory()));
        loadTimeView.setText(TrafficFormat.formatDurationFixed(this, (int) networkType.getLoadTime(), 1));
        final String loadTimeFeedback = NetworkFeedback.getLoadTimeFeedback(this, (int) networkType.getLoadTime(), networkType.getLoadTimeCategory());
        if (!TextUtils.isEmpty(loadTimeFeedback)) {
            tvLoadTimeFeedback.setText(loadTimeFeedback);
            tvLoadTimeFeedback.setVisibility(View.VISIBLE);
        } else {
            tvLoadTimeFeedback.setVisibility(View.GONE);
        }

        // Only the displayed text uses the value divided by 1000, for example 12345 becomes 12.345
        // shown with one decimal. The icon and feedback use the raw throughput and its category.
        final double throughput = networkType.getThroughput() / 1000d;
        throughputImage.setImageDrawable(NetworkFeedback.getThroughputIcon(this, networkType.getThroughput(), networkType.getThroughputCategory()));
        throughputView.setText(TrafficFormat.formatSpeed(this, throughput, 1));
        final String throughputFeedback = NetworkFeedback.getThroughputFeedback(this, networkType.getThroughput(), networkType.getThroughputCategory());
        if (!TextUtils.isEmpty(throughputFeedback)) {
            tvThroughputFeedback.setText(throughputFeedback);
            tvThroughputFeedback.setVisibility(View.VISIBLE);
        } else {
            tvThroughputFeedback.setVisibility(View.GONE);
        }
    }

    @Override
    public SectionHost.Section getSection() {
        // The result screen is reported under the SPEED section.
        return SectionHost.Section.SPEED;
    }
}

/*
 * Shows one stored video test result. It fills a set of labelled views from the inherited result
 * in three passes: summary, video details, then stalls and location. The views are bound in
 * onCreate, so they must exist before populateContent runs.
 */
package com.tm.activities;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.util.LocationFormat;
import com.tm.util.NetworkFeedback;
import com.tm.util.TrafficFormat;
import com.tm.view.FeedbackIconView;
import com.tm.view.LabelTextView;

/**
 * Adds video-specific rows on top of the generic history detail screen and overrides only the
 * content filling.
 */
public class VideoTestHistoryDetailActivity extends TestHistoryDetailActivity {

    @BindView(R.id.ltv_st_location)
    LabelTextView ltvStLocation;
    @BindView(R.id.experience)
    FeedbackIconView fivExperience;
    @BindView(R.id.load_time)
    FeedbackIconView fivLoadTime;
    @BindView(R.id.throughput)
    FeedbackIconView fivThroughput;
    @BindView(R.id.ltv_video_title)
    LabelTextView videoTitle;
    @BindView(R.id.ltv_video_quality)
    LabelTextView videoQuality;
    @BindView(R.id.ltv_video_resolution)
    LabelTextView videoResolution;
    @BindView(R.id.ltv_video_duration)
    LabelTextView videoDuration;
    @BindView(R.id.ltv_video_dl_size)
    LabelTextView videoDataVolume;
    @BindView(R.id.ltv_num_of_stalls)
    LabelTextView numOfStalls;
    @BindView(R.id.ltv_stall_time)
    LabelTextView stallTime;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before ButterKnife.bind, because binding looks up every
        // view id in it.
        setContentView(R.layout.activity_video_test_history_detail);
        ButterKnife.bind(this);
    }

    @Override
    protected void populateContent() {
        // Summary goes first because the superclass version fills the shared summary fields before
        // the video icons are added.
        populateSummary();
        populateVideoInfo();
        populateStallInfo();
    }

    @Override
    protected void populateSummary() {
        // Lets the parent fill its common summary fields, then adds experience, load time and
        // throughput feedback.
        super.populateSummary();

        fivExperience.setIcon(NetworkFeedback.getExperienceIcon(this, result));
        // The load time is cast to int, which drops any fractional part before it is classified
        // and formatted.
        fivLoadTime.setIcon(NetworkFeedback.getPingIcon(this, (int) result.getLoadTime(), result.getLoadTimeCategory()));
        fivThroughput.setIcon(NetworkFeedback.getThroughputIcon(this, result.getThroughput(), result.getThroughputCategory()));

        fivExperience.setText(NetworkFeedback.getExperienceFeedback(this, result));
        fivLoadTime.setText(TrafficFormat.formatDurationFixed(this, (int) result.getLoadTime(), 1));
        // The raw throughput is divided by 1000 for display only, so 12345 becomes 12.345 and is
        // shown with one decimal. The icon above still uses the unscaled value.
        fivThroughput.setText(TrafficFormat.formatSpeed(this, Double.valueOf(result.getThroughput() / 1000d), 1));
    }

    private void populateVideoInfo() {
        videoTitle.setText(result.getVideoTitle());
        videoQuality.setText(result.getVideoQuality());
        videoResolution.setText(result.getVideoResolution());
        videoDuration.setText(TrafficFormat.formatDurationFixed(this, (int) result.getVideoDuration(), 1));
        // The volume is formatted with two decimals, starting from plain bytes as the input unit.
        videoDataVolume.setText(TrafficFormat.formatBytesWithUnit(this, result.getVideoDataVolume(), 2, TrafficFormat.DataUnit.Bytes));
    }

    private void populateStallInfo() {
        numOfStalls.setText(String.valueOf(result.getNumOfStalls()));
        stallTime.setText(TrafficFormat.formatDurationFixed(this, (int) result.getStallTime(), 1));
        // Without a location the row shows a dash rather than coordinates joined by " | ".
        if (result.hasLocation()) {
            ltvStLocation.setText(LocationFormat.formatLocation(result.getLatitude(), result.getLongitude(), " | "));
        } else {
            ltvStLocation.setText("-");
        }
    }

}

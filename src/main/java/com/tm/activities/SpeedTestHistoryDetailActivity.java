/*
 * Fills the speed test detail screen from the inherited test object. onCreate inflates the layout
 * and binds the views, then populateDetails runs four binders in turn: speeds and ping, ping
 * statistics, website download, and file sizes with location. Each binder formats a value with
 * TrafficFormat or LocationFormat, or writes a dash when the value is zero, empty or absent, so
 * every label gets some text. The speed and ping icons come from NetworkFeedback, which compares
 * each value with the threshold stored on the same test.
 */
package com.tm.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.util.LocationFormat;
import com.tm.util.NetworkFeedback;
import com.tm.util.TrafficFormat;
import com.tm.view.FeedbackIconView;
import com.tm.view.LabelTextView;

/**
 * The detail view to show all details available on a speed test.
 * This class extends the {@link TestHistoryDetailActivity} to reuse the shared logic
 */
public class SpeedTestHistoryDetailActivity extends TestHistoryDetailActivity {

    @BindView(R.id.speed_download)
    FeedbackIconView mIVSpeedDownload;

    @BindView(R.id.speed_upload)
    FeedbackIconView mIVSpeedUpload;

    @BindView(R.id.ping)
    FeedbackIconView mIVPing;

    @BindView(R.id.ltv_ping_min)
    LabelTextView mLtvPingMin;

    @BindView(R.id.ltv_ping_max)
    LabelTextView mLtvPingMax;

    @BindView(R.id.ltv_ping_avg)
    LabelTextView mLtvPingAvg;

    @BindView(R.id.ping_std_dev)
    LabelTextView mLtvPingStdDev;

    @BindView(R.id.ltv_website_dl_time)
    LabelTextView mLtvWebsiteDlTime;

    @BindView(R.id.ltv_website_dl_size)
    LabelTextView mLtvWebsiteDlSize;

    @BindView(R.id.ltv_website_url)
    LabelTextView mLtvWebsiteUrl;

    @BindView(R.id.ltv_st_filesize_dl)
    LabelTextView mLtvStFilesizeDl;

    @BindView(R.id.ltv_st_filesize_ul)
    LabelTextView mLtvStFilesizeUl;

    @BindView(R.id.ltv_st_location)
    LabelTextView mLtvStLocation;

    /**
     * The layout must be set before ButterKnife.bind, because binding looks up each annotated view
     * by id in the content view and throws when one is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_history_detail);
        ButterKnife.bind(this);
    }

    @Override
    protected void populateDetails() {
        bindSpeedViews();
        bindPingViews();
        bindWebsiteViews();
        bindFileViews();
    }

    @Override
    protected void bindSpeedViews() {
        // Runs the inherited speed binding before filling this screen's three icon views.
        super.bindSpeedViews();
        mIVSpeedDownload.setText(TrafficFormat.formatBytes(this, test.getDownloadSpeed(), 2));
        mIVSpeedDownload.showIcon(NetworkFeedback.getDownloadIcon(this, test.getDownloadSpeed(), test.getDownloadThreshold()));
        mIVSpeedUpload.setText(TrafficFormat.formatBytes(this, test.getUploadSpeed(), 2));
        mIVSpeedUpload.showIcon(NetworkFeedback.getDownloadIcon(this, test.getUploadSpeed(), test.getUploadThreshold()));

        mIVPing.setText(TrafficFormat.formatMillis(this, test.getPing()));
        // The ping is cast to int for the icon lookup, which truncates it, so 23.7 is compared as
        // 23, while the text line above formats the uncast value.
        mIVPing.showIcon(NetworkFeedback.getPingIcon(this, (int) test.getPing(), test.getPingThreshold()));
    }

    /**
     * Bind the generic ping views.
     */
    private void bindPingViews() {

        // Decides which set of ping statistics of the test is shown
        boolean isDownloadBottleneck = NetworkFeedback.isDownloadBottleneck(test);

        // When the test counts as download bottlenecked, the primary ping statistics are shown;
        // otherwise the secondary set fills the same four labels.
        if (isDownloadBottleneck) {
            // A value of exactly 0.0 is treated as absent and shown as a dash; any other value,
            // negative included, goes through formatMillis.
            if (test.getPingMin() != 0.0) {
                mLtvPingMin.setText(TrafficFormat.formatMillis(this, test.getPingMin()));
            } else {
                mLtvPingMin.setText("-");
            }
            if (test.getPingMax() != 0.0) {
                mLtvPingMax.setText(TrafficFormat.formatMillis(this, test.getPingMax()));
            } else {
                mLtvPingMax.setText("-");
            }
            if (test.getPingAvg() != 0.0) {
                mLtvPingAvg.setText(TrafficFormat.formatMillis(this, test.getPingAvg()));
            } else {
                mLtvPingAvg.setText("-");
            }
            if (test.getPingStdDev() != 0.0) {
                mLtvPingStdDev.setText(TrafficFormat.formatMillis(this, test.getPingStdDev()));
            } else {
                mLtvPingStdDev.setText("-");
            }
        } else {
            // The same zero-means-dash rule applies to the secondary statistics.
            if (test.getSecondaryPingMin() != 0.0) {
                mLtvPingMin.setText(TrafficFormat.formatMillis(this, test.getSecondaryPingMin()));
            } else {
                mLtvPingMin.setText("-");
            }
            if (test.getSecondaryPingMax() != 0.0) {
                mLtvPingMax.setText(TrafficFormat.formatMillis(this, test.getSecondaryPingMax()));
            } else {
                mLtvPingMax.setText("-");
            }
            if (test.getSecondaryPingAvg() != 0.0) {
                mLtvPingAvg.setText(TrafficFormat.formatMillis(this, test.getSecondaryPingAvg()));
            } else {
                mLtvPingAvg.setText("-");
            }
            if (test.getSecondaryPingStdDev() != 0.0) {
                mLtvPingStdDev.setText(TrafficFormat.formatMillis(this, test.getSecondaryPingStdDev()));
            } else {
                mLtvPingStdDev.setText("-");
            }
        }
    }

    private void bindWebsiteViews() {
        // Only zero gives a dash here; any other duration, negative included, is passed to
        // formatDuration.
        if (test.getWebsiteDownloadTime() != 0) {
            mLtvWebsiteDlTime.setText(TrafficFormat.formatDuration(this, test.getWebsiteDownloadTime()));
        } else {
            mLtvWebsiteDlTime.setText("-");
        }
        if (test.getWebsiteDownloadSize() != 0) {
            // The stored size is multiplied by 1024 before formatting, so a stored 300 is passed
            // to formatBytes as 307200 with two decimals.
            mLtvWebsiteDlSize.setText(TrafficFormat.formatBytes((Context) this, (double) (test.getWebsiteDownloadSize() * 1024), 2));
        } else {
            mLtvWebsiteDlSize.setText("-");
        }
        // TextUtils.isEmpty is true for null as well as for the empty string, so both show a dash.
        if (!TextUtils.isEmpty(test.getWebsiteUrl())) {
            mLtvWebsiteUrl.setText(test.getWebsiteUrl());
        } else {
            mLtvWebsiteUrl.setText("-");
        }
    }

    private void bindFileViews() {
        // Unlike the website fields, file sizes use > 0, so negative sizes also show a dash.
        if (test.getDownloadFileSize() > 0) {
            mLtvStFilesizeDl.setText(TrafficFormat.formatBytes((Context) this, (double) test.getDownloadFileSize(), 2));
        } else {
            mLtvStFilesizeDl.setText("-");
        }
        if (test.getUploadFileSize() > 0) {
            mLtvStFilesizeUl.setText(TrafficFormat.formatBytes((Context) this, (double) test.getUploadFileSize(), 2));
        } else {
            mLtvStFilesizeUl.setText("-");
        }
        // Name and region are joined by LocationFormat with " | " as separator, and only when the
        // test reports a location.
        if (test.hasLocation()) {
            mLtvStLocation.setText(LocationFormat.format(test.getLocationName(), test.getLocationRegion(), " | "));
        } else {
            mLtvStLocation.setText("-");
        }
    }
}

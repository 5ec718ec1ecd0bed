/*
 * Shows the results of one video test in a map info panel: the network name and type, a timestamp,
 * and three feedback rows for experience, load time and throughput, each with text and an icon.
 * init inflates the layout into this view and binds the annotated fields. After that, each setter
 * writes straight into one bound child.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.speedtest2.model.NetworkType;
import com.tm.util.NetworkFeedback;

public class VideoTestMapsInfoView extends AbstractMapsInfoView {

    @BindView(R.id.ncv_network_type)
    NetworkCircleView mNetworkType;
    @BindView(R.id.network)
    TextView mNetwork;
    @BindView(R.id.timestamp)
    TextView mTimestamp;
    @BindView(R.id.experience)
    FeedbackIconView experience;
    @BindView(R.id.load_time)
    FeedbackIconView loadTime;
    @BindView(R.id.throughput)
    FeedbackIconView throughput;

    public VideoTestMapsInfoView(Context context) {
        super(context);
    }

    public VideoTestMapsInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoTestMapsInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoTestMapsInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.custom_map_video_test, this, true);
        // Binding has to follow inflation, because the bound ids live in the inflated layout; a
        // missing id makes binding throw.
        ButterKnife.bind(this, this);
    }

    public void setNetwork(CharSequence network) {
        mNetwork.setText(network);
    }

    public void setNetworkType(NetworkType networkType) {
        // Drawing is left to NetworkFeedback.showNetworkStatus, applied to the network-type
        // circle.
        NetworkFeedback.showNetworkStatus(mNetworkType, networkType);
    }

    public void setTimestamp(CharSequence timestamp) {
        mTimestamp.setText(timestamp);
    }

    public void setExperience(CharSequence experience) {
        // The text is converted with toString, so a null argument throws NullPointerException; the
        // same holds for setLoadTime and setThroughput.
        this.experience.setText(experience.toString());
    }

    public void setLoadTime(CharSequence loadTime) {
        this.loadTime.setText(loadTime.toString());
    }

    public void setThroughput(CharSequence throughput) {
        this.throughput.setText(throughput.toString());
    }

    public void setExperienceDrawable(Drawable drawable) {
        this.experience.showIcon(drawable);
    }

    public void setLoadTimeDrawable(Drawable drawable) {
        this.loadTime.showIcon(drawable);
    }

    public void setThroughputDrawable(Drawable drawable) {
        this.throughput.showIcon(drawable);
    }

    public void setNetworkBackgroundDrawable(Drawable drawable) {
        mNetworkType.setBackground(drawable);
    }
}

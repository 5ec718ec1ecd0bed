/*
 * Info panel for one speed test on a map: it inflates its layout, binds six child views by id with
 * ButterKnife, and offers setters that push text, icons or a network type into them. Speed and
 * ping values are turned into plain strings for the feedback icon views.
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

public class SpeedTestMapsInfoView extends AbstractMapsInfoView {

    @BindView(R.id.ncv_network_type)
    NetworkCircleView mNetworkType;
    @BindView(R.id.network)
    TextView mNetwork;
    @BindView(R.id.timestamp)
    TextView mTimestamp;
    @BindView(R.id.speed_download)
    FeedbackIconView mSpeedDownload;
    @BindView(R.id.speed_upload)
    FeedbackIconView mSpeedUpload;
    @BindView(R.id.ping)
    FeedbackIconView mSpeedPing;

    public SpeedTestMapsInfoView(Context context) {
        super(context);
    }

    public SpeedTestMapsInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedTestMapsInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpeedTestMapsInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    void init(Context context, AttributeSet attrs) {
        // The layout is inflated before binding, since the ids can only be found once the children
        // exist.
        LayoutInflater.from(context).inflate(R.layout.custom_map_speed_test, this, true);

        // The view is both the binding target and the root searched for ids.
        ButterKnife.bind(this, this);
    }

    public void setNetwork(CharSequence text) {
        mNetwork.setText(text);
    }

    public void setNetworkType(NetworkType type) {
        NetworkFeedback.showNetworkStatus(mNetworkType, type);
    }

    public void setTimestamp(CharSequence timestamp) {
        mTimestamp.setText(timestamp);
    }

    public void setDownloadSpeed(CharSequence speed) {
        // A null argument throws here because toString is called on it.
        mSpeedDownload.setText(speed.toString());
    }

    public void setUploadSpeed(CharSequence speed) {
        mSpeedUpload.setText(speed.toString());
    }

    public void setPing(CharSequence ping) {
        mSpeedPing.setText(ping.toString());
    }

    public void setDownloadSpeedDrawable(Drawable drawable) {
        mSpeedDownload.showIcon(drawable);
    }

    public void setUploadSpeedDrawable(Drawable drawable) {
        mSpeedUpload.showIcon(drawable);
    }

    public void setPingDrawable(Drawable drawable) {
        mSpeedPing.showIcon(drawable);
    }

    public void setNetworkBackgroundDrawable(Drawable drawable) {
        // NetworkCircleView routes this drawable to its icon, not to its own background.
        mNetworkType.setBackground(drawable);
    }
}

/*
 * Fills SpeedTestMapsInfoView's six bound fields from a source view and clears them again. The
 * constructor looks up each id and casts it to the field's type; a missing or mismatched view
 * fails with the quoted field name in the message. unbind nulls every field and the stored target.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class SpeedTestMapsInfoView_ViewBinding implements Unbinder {
  private SpeedTestMapsInfoView target;

  @UiThread
  public SpeedTestMapsInfoView_ViewBinding(SpeedTestMapsInfoView target, View source) {
    this.target = target;

    target.mNetworkType = Utils.findRequiredViewAsType(source, R.id.ncv_network_type, "field " +
        "'mNetworkType'", NetworkCircleView.class);
    target.mNetwork = Utils.findRequiredViewAsType(source, R.id.network, "field 'mNetwork'",
        TextView.class);
    target.mTimestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field " +
        "'mTimestamp'", TextView.class);
    target.mSpeedDownload = Utils.findRequiredViewAsType(source, R.id.speed_download, "field " +
        "'mSpeedDownload'", FeedbackIconView.class);
    target.mSpeedUpload = Utils.findRequiredViewAsType(source, R.id.speed_upload, "field " +
        "'mSpeedUpload'", FeedbackIconView.class);
    target.mSpeedPing = Utils.findRequiredViewAsType(source, R.id.ping, "field 'mSpeedPing'",
        FeedbackIconView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedTestMapsInfoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first marks the binding as used, so any later unbind call fails the null
    // check above.
    this.target = null;

    target.mNetworkType = null;
    target.mNetwork = null;
    target.mTimestamp = null;
    target.mSpeedDownload = null;
    target.mSpeedUpload = null;
    target.mSpeedPing = null;
  }
}

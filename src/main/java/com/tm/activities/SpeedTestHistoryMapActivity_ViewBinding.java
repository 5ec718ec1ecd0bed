/*
 * Looks up the map activity's two detail panels by id when bound and sets both fields to null on
 * unbind; a second unbind throws IllegalStateException because the target is already cleared.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.SpeedTestMapsInfoView;
import com.tm.view.VideoTestMapsInfoView;

public class SpeedTestHistoryMapActivity_ViewBinding implements Unbinder {
  private SpeedTestHistoryMapActivity target;

  @UiThread
  public SpeedTestHistoryMapActivity_ViewBinding(SpeedTestHistoryMapActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not the expected panel type.
    target.speedTestDetails = Utils.findRequiredViewAsType(source, R.id.miv_speed_test_details, "field 'speedTestDetails'", SpeedTestMapsInfoView.class);
    target.videoTestDetails = Utils.findRequiredViewAsType(source, R.id.miv_video_test_details, "field 'videoTestDetails'", VideoTestMapsInfoView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedTestHistoryMapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.speedTestDetails = null;
    target.videoTestDetails = null;
  }
}

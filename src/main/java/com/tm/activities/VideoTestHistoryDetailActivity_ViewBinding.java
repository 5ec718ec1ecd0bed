/*
 * Binds the video history detail screen's own views after the parent binding has bound the shared
 * ones, and clears them in reverse order on unbind.
 */
package com.tm.activities;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.FeedbackIconView;
import com.tm.view.LabelTextView;

/**
 * Extends the parent binding so that one constructor call binds both the inherited fields and this
 * screen's fields.
 */
public class VideoTestHistoryDetailActivity_ViewBinding extends TestHistoryDetailActivity_ViewBinding {
  private VideoTestHistoryDetailActivity target;

  @UiThread
  public VideoTestHistoryDetailActivity_ViewBinding(VideoTestHistoryDetailActivity target,
      View source) {
    // The parent binds its fields first, and this class then fills only the fields declared on the
    // subclass.
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has another type, and the quoted field
    // name appears in that error.
    target.ltvStLocation = Utils.findRequiredViewAsType(source, R.id.ltv_st_location, "field 'ltvStLocation'", LabelTextView.class);
    target.fivExperience = Utils.findRequiredViewAsType(source, R.id.experience, "field 'fivExperience'", FeedbackIconView.class);
    target.fivLoadTime = Utils.findRequiredViewAsType(source, R.id.load_time, "field 'fivLoadTime'", FeedbackIconView.class);
    target.fivThroughput = Utils.findRequiredViewAsType(source, R.id.throughput, "field 'fivThroughput'", FeedbackIconView.class);
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.ltv_video_title, "field 'videoTitle'", LabelTextView.class);
    target.videoQuality = Utils.findRequiredViewAsType(source, R.id.ltv_video_quality, "field 'videoQuality'", LabelTextView.class);
    target.videoResolution = Utils.findRequiredViewAsType(source, R.id.ltv_video_resolution, "field 'videoResolution'", LabelTextView.class);
    target.videoDuration = Utils.findRequiredViewAsType(source, R.id.ltv_video_duration, "field 'videoDuration'", LabelTextView.class);
    target.videoDataVolume = Utils.findRequiredViewAsType(source, R.id.ltv_video_dl_size, "field 'videoDataVolume'", LabelTextView.class);
    target.numOfStalls = Utils.findRequiredViewAsType(source, R.id.ltv_num_of_stalls, "field 'numOfStalls'", LabelTextView.class);
    target.stallTime = Utils.findRequiredViewAsType(source, R.id.ltv_stall_time, "field 'stallTime'", LabelTextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local first so the field can be cleared before the views are
    // released.
    VideoTestHistoryDetailActivity target = this.target;
    // A second unbind fails fast instead of nulling fields on an activity that has already been
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ltvStLocation = null;
    target.fivExperience = null;
    target.fivLoadTime = null;
    target.fivThroughput = null;
    target.videoTitle = null;
    target.videoQuality = null;
    target.videoResolution = null;
    target.videoDuration = null;
    target.videoDataVolume = null;
    target.numOfStalls = null;
    target.stallTime = null;

    // The parent's fields are cleared last, after this class has released its own.
    super.unbind();
  }
}

/*
 * Wires the video result screen: it fills each annotated view field from the inflated layout and
 * attaches debounced click listeners that call restartTest and showHistory. unbind reverses this.
 * It nulls the fields and detaches the listeners, and it may run only once.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.NetworkCircleView;

public class VideoTestResultActivity_ViewBinding implements Unbinder {
  private VideoTestResultActivity target;

  /**
   * Kept so unbind can remove the listener that captures the activity.
   */
  private View restartTestView;

  private View showHistoryView;

  @UiThread
  public VideoTestResultActivity_ViewBinding(final VideoTestResultActivity target, View source) {
    this.target = target;

    // The same local variable is reused for both buttons before each view is stored in its own
    // field.
    View view;
    target.networkCircle = Utils.findRequiredViewAsType(source, R.id.ncv_network, "field 'networkCircle'", NetworkCircleView.class);
    target.networkName = Utils.findRequiredViewAsType(source, R.id.network_name, "field 'networkName'", TextView.class);
    target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
    target.loadTimeImage = Utils.findRequiredViewAsType(source, R.id.iv_fb_loadtime, "field 'loadTimeImage'", ImageView.class);
    target.loadTimeView = Utils.findRequiredViewAsType(source, R.id.tv_loadtime, "field 'loadTimeView'", TextView.class);
    target.tvLoadTimeFeedback = Utils.findRequiredViewAsType(source, R.id.tv_feedback_loadtime, "field 'tvLoadTimeFeedback'", TextView.class);
    target.experienceImage = Utils.findRequiredViewAsType(source, R.id.iv_fb_experience, "field 'experienceImage'", ImageView.class);
    target.experienceView = Utils.findRequiredViewAsType(source, R.id.tv_experience, "field 'experienceView'", TextView.class);
    target.tvExperienceFeedback = Utils.findRequiredViewAsType(source, R.id.tv_feedback_experience, "field 'tvExperienceFeedback'", TextView.class);
    target.throughputImage = Utils.findRequiredViewAsType(source, R.id.iv_fb_throughput, "field 'throughputImage'", ImageView.class);
    target.throughputView = Utils.findRequiredViewAsType(source, R.id.tv_throughput, "field 'throughputView'", TextView.class);
    target.tvThroughputFeedback = Utils.findRequiredViewAsType(source, R.id.tv_feedback_throughput, "field 'tvThroughputFeedback'", TextView.class);
    // findRequiredView throws if the button id is absent, and the quoted method name appears in
    // that error.
    view = Utils.findRequiredView(source, R.id.btn_restart_test, "method 'restartTest'");
    restartTestView = view;
    // A debounced listener ignores extra taps that arrive before the first one is handled, so a
    // fast double tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The anonymous listener captures the final target parameter, which is why unbind must
        // detach it.
        target.restartTest();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_show_history, "method 'showHistory'");
    showHistoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showHistory();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoTestResultActivity target = this.target;
    // Calling unbind twice throws instead of failing later with a null target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.networkCircle = null;
    target.networkName = null;
    target.timestamp = null;
    target.loadTimeImage = null;
    target.loadTimeView = null;
    target.tvLoadTimeFeedback = null;
    target.experienceImage = null;
    target.experienceView = null;
    target.tvExperienceFeedback = null;
    target.throughputImage = null;
    target.throughputView = null;
    target.tvThroughputFeedback = null;

    // Both listeners are cleared before the view references are dropped, so neither button keeps
    // the activity reachable.
    restartTestView.setOnClickListener(null);
    restartTestView = null;
    showHistoryView.setOnClickListener(null);
    showHistoryView = null;
  }
}

/*
 * Attaches VideoTestActivity's view fields and its cancel-button click handler to the inflated
 * layout using ButterKnife, and detaches them again. The constructor resolves each id under the
 * source view, casts it to the field's type, and throws naming the field when a view is missing or
 * mistyped. The cancel button is looked up once and serves both the cancelTest field and the click
 * listener. Its reference is kept so unbind can remove the listener. unbind clears every field and
 * the listener, and refuses a second call.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.LabelTextView;
import com.tm.view.MaterialProgressBar;

public class VideoTestActivity_ViewBinding implements Unbinder {
  private VideoTestActivity target;

  /**
   * Held only so unbind can detach the click listener from the same view.
   */
  private View cancelTestView;

  @UiThread
  public VideoTestActivity_ViewBinding(final VideoTestActivity target, View source) {
    this.target = target;

    View view;
    target.videoView = Utils.findRequiredViewAsType(source, R.id.videoframe, "field 'videoView'", VideoView.class);
    target.loadingProgress = Utils.findRequiredViewAsType(source, R.id.loadingprogress, "field 'loadingProgress'", MaterialProgressBar.class);
    target.videoProgress = Utils.findRequiredViewAsType(source, R.id.videoprogress, "field 'videoProgress'", ProgressBar.class);
    target.videoTitleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'videoTitleView'", TextView.class);
    target.videoSubTitleView = Utils.findRequiredViewAsType(source, R.id.tsw_subtitle, "field 'videoSubTitleView'", TextSwitcher.class);
    target.throughput = Utils.findRequiredViewAsType(source, R.id.ltv_throughput, "field 'throughput'", LabelTextView.class);
    target.dataVolume = Utils.findRequiredViewAsType(source, R.id.ltv_data_volume, "field 'dataVolume'", LabelTextView.class);
    target.numOfStalls = Utils.findRequiredViewAsType(source, R.id.ltv_num_of_stalls, "field 'numOfStalls'", LabelTextView.class);
    target.stallTime = Utils.findRequiredViewAsType(source, R.id.ltv_stall_time, "field 'stallTime'", LabelTextView.class);
    target.network = Utils.findRequiredViewAsType(source, R.id.ltv_network, "field 'network'", LabelTextView.class);
    target.loadTime = Utils.findRequiredViewAsType(source, R.id.ltv_loadtime, "field 'loadTime'", LabelTextView.class);
    // The message names both the field and the method, because one lookup serves both.
    view = Utils.findRequiredView(source, R.id.btn_cancel_test, "field 'cancelTest' and method 'onAbortTestClick'");
    target.cancelTest = Utils.castView(view, R.id.btn_cancel_test, "field 'cancelTest'", Button.class);
    cancelTestView = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap
    // opens one cancel dialog, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAbortTestClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoTestActivity target = this.target;
    // Clearing the target before the fields makes a repeated unbind throw rather than run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoView = null;
    target.loadingProgress = null;
    target.videoProgress = null;
    target.videoTitleView = null;
    target.videoSubTitleView = null;
    target.throughput = null;
    target.dataVolume = null;
    target.numOfStalls = null;
    target.stallTime = null;
    target.network = null;
    target.loadTime = null;
    target.cancelTest = null;

    // Removing the listener drops the button's path back to the activity through the click
    // handler.
    cancelTestView.setOnClickListener(null);
    cancelTestView = null;
  }
}

/*
 * Connects SpeedTestActivity to its layout. The constructor looks up each view by id, casts it to
 * its field type and stores it in the activity's fields, then attaches click listeners to the two
 * buttons that call onClickStart and onClickVideoTest. unbind undoes this once: it nulls the
 * activity's view fields and removes both click listeners.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.MaterialProgressBar;
import com.tm.view.SpeedometerView;

public class SpeedTestActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, so a second unbind throws IllegalStateException.
   */
  private SpeedTestActivity target;

  /**
   * Kept only so that unbind can remove the click listener.
   */
  private View fabStartView;

  private View fabVideoView;

  @UiThread
  public SpeedTestActivity_ViewBinding(final SpeedTestActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, using the description text in
    // its message.
    view = Utils.findRequiredView(source, R.id.fab_start_test, "field 'mFabStart' and method 'onClickStart'");
    target.mFabStart = Utils.castView(view, R.id.fab_start_test, "field 'mFabStart'", FloatingActionButton.class);
    fabStartView = view;
    // The debouncing listener ignores repeated taps in quick succession, so a double tap does not
    // start two tests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStart();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_video_test, "field 'mFabVideo' and method 'onClickVideoTest'");
    target.mFabVideo = Utils.castView(view, R.id.fab_video_test, "field 'mFabVideo'", FloatingActionButton.class);
    fabVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVideoTest();
      }
    });
    // Each lookup throws when the view is missing or is not of the expected type.
    target.mSpeedometerView = Utils.findRequiredViewAsType(source, R.id.speedometer, "field 'mSpeedometerView'", SpeedometerView.class);
    target.mDownloadSwitcher = Utils.findRequiredViewAsType(source, R.id.download_switcher, "field 'mDownloadSwitcher'", TextSwitcher.class);
    target.mDownloadProgress = Utils.findRequiredViewAsType(source, R.id.download_progress, "field 'mDownloadProgress'", MaterialProgressBar.class);
    target.mDownloadUnit = Utils.findRequiredViewAsType(source, R.id.download_unit, "field 'mDownloadUnit'", TextView.class);
    target.mUploadSwitcher = Utils.findRequiredViewAsType(source, R.id.upload_switcher, "field 'mUploadSwitcher'", TextSwitcher.class);
    target.mUploadProgress = Utils.findRequiredViewAsType(source, R.id.upload_progress, "field 'mUploadProgress'", MaterialProgressBar.class);
    target.mUploadUnit = Utils.findRequiredViewAsType(source, R.id.upload_unit, "field 'mUploadUnit'", TextView.class);
    target.mPingSwitcher = Utils.findRequiredViewAsType(source, R.id.ping_switcher, "field 'mPingSwitcher'", TextSwitcher.class);
    target.mPingProgress = Utils.findRequiredViewAsType(source, R.id.ping_progress, "field 'mPingProgress'", MaterialProgressBar.class);
    // The status bar is bound as a plain View, so no cast is needed.
    target.mStatusBar = Utils.findRequiredView(source, R.id.statusbar, "field 'mStatusBar'");
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mProgressBar'", MaterialProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedTestActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFabStart = null;
    target.mFabVideo = null;
    target.mSpeedometerView = null;
    target.mDownloadSwitcher = null;
    target.mDownloadProgress = null;
    target.mDownloadUnit = null;
    target.mUploadSwitcher = null;
    target.mUploadProgress = null;
    target.mUploadUnit = null;
    target.mPingSwitcher = null;
    target.mPingProgress = null;
    target.mStatusBar = null;
    target.mProgressBar = null;

    // Removing the listeners keeps late clicks from calling into the unbound activity.
    fabStartView.setOnClickListener(null);
    fabStartView = null;
    fabVideoView.setOnClickListener(null);
    fabVideoView = null;
  }
}

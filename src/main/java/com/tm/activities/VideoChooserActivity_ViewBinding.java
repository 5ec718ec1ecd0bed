/*
 * Connects VideoChooserActivity's view fields to the inflated layout using ButterKnife and clears
 * them again. The constructor looks up each id under the source view and casts it to the field's
 * type. A missing or mistyped view throws, and the message quotes the field name. unbind nulls
 * every field once and throws if it is called again.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.MaterialProgressBar;

public class VideoChooserActivity_ViewBinding implements Unbinder {
  private VideoChooserActivity target;

  @UiThread
  public VideoChooserActivity_ViewBinding(VideoChooserActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType does both the lookup and the cast. countdownWrapper below uses plain
    // findRequiredView because its field is just a View.
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.rvVideoList = Utils.findRequiredViewAsType(source, R.id.rv_videolist, "field 'rvVideoList'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", MaterialProgressBar.class);
    target.countdown = Utils.findRequiredViewAsType(source, R.id.tv_countdown, "field 'countdown'", TextView.class);
    target.pageHeader = Utils.findRequiredViewAsType(source, R.id.highlight_header, "field 'pageHeader'", LinearLayout.class);
    target.countdownWrapper = Utils.findRequiredView(source, R.id.countdown_wrapper, "field 'countdownWrapper'");
    target.highlightVideoFrame = Utils.findRequiredViewAsType(source, R.id.frame_video_highlight, "field 'highlightVideoFrame'", FrameLayout.class);
    target.highlightVideoThumbnail = Utils.findRequiredViewAsType(source, R.id.iv_video_highlight, "field 'highlightVideoThumbnail'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoChooserActivity target = this.target;
    // The target is cleared before the fields, so a second unbind reaches the
    // IllegalStateException instead of nulling fields on a detached activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appBarLayout = null;
    target.rvVideoList = null;
    target.progressBar = null;
    target.countdown = null;
    target.pageHeader = null;
    target.countdownWrapper = null;
    target.highlightVideoFrame = null;
    target.highlightVideoThumbnail = null;
  }
}

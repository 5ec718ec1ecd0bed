/*
 * Binds the thumbnail image view of a video row to VideoViewHolder and clears it on unbind; a
 * second unbind throws because target is already null.
 */
package com.tm.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class VideoRecyclerViewAdapter$VideoViewHolder_ViewBinding implements Unbinder {
  private VideoRecyclerViewAdapter.VideoViewHolder target;

  @UiThread
  public VideoRecyclerViewAdapter$VideoViewHolder_ViewBinding(
      VideoRecyclerViewAdapter.VideoViewHolder target, View source) {
    this.target = target;

    // Throws if the layout has no ImageView with this id.
    target.ivThumbnail = Utils.findRequiredViewAsType(source, R.id.iv_thumbnail, "field 'ivThumbnail'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoRecyclerViewAdapter.VideoViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivThumbnail = null;
  }
}

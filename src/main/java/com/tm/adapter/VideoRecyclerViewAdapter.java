/*
 * Shows video thumbnails in a RecyclerView, with items appended through addVideos. Each row loads
 * its thumbnail with Glide at a requested 640 by 360 size, then resizes the image view's height so
 * the loaded image keeps its aspect ratio at the view's current width. Taps go to the click
 * callback with the row's position, and getVideo lets the callback turn that position back into an
 * item.
 */
package com.tm.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.evnedex.tmplus.R;
import com.tm.ui.VideoItem;
import com.tm.view.recycler.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class VideoRecyclerViewAdapter extends RecyclerView.Adapter {

    private final ItemClickListener.OnItemClickCallback clickListener;

    /**
     * The adapter owns this list and it only grows; addVideos adds the given items to it.
     */
    private final List<VideoItem> videos = new ArrayList<>();

    private final Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }

    public VideoRecyclerViewAdapter(@NonNull Context context, @NonNull ItemClickListener.OnItemClickCallback clickListener) {
        this.clickListener = clickListener;
        this.context = context;
    }

    public VideoRecyclerViewAdapter.VideoViewHolder createVideoHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new VideoRecyclerViewAdapter.VideoViewHolder(inflater.inflate(R.layout.elem_video, parent, false));
    }

    public void bindVideo(VideoRecyclerViewAdapter.VideoViewHolder holder, int position) {
        VideoItem bindItem = getVideo(position);
        holder.loadThumbnail(context, bindItem);
        // Set on every bind, so a recycled row reports its current position.
        holder.itemView.setOnClickListener(new ItemClickListener(position, clickListener));
    }

    public void addVideos(List<VideoItem> videoItems) {
        videos.addAll(videoItems);
        // A full refresh is requested rather than a range insert, so every visible row rebinds.
        notifyDataSetChanged();
    }

    public VideoItem getVideo(int position) {
        return videos.get(position);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_thumbnail)
        ImageView ivThumbnail;

        VideoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void loadThumbnail(Context context, VideoItem videoItem) {
            Glide.with(context)
                    .load(videoItem.getThumbnail())
                    .error(R.drawable.video_fallback)
                    .centerCrop()
                    .crossFade()
                    .override(640, 360)
                    .into(new GlideDrawableImageViewTarget(ivThumbnail) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            // Adjusts the height after the drawable is set, using the drawable's
                            // intrinsic size.
                            setAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            ivThumbnail.requestLayout();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            // On failure, the size of the fallback drawable sets the height.
                            setAspectRatio(errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
                        }
                    });
        }

        private void setAspectRatio(int width, int height) {
            // Zero or negative sizes, as reported by a drawable without intrinsic dimensions,
            // leave the height unchanged.
            if (width > 0 && height > 0) {
                int imageViewWidth = ivThumbnail.getWidth();
                ViewGroup.LayoutParams params = ivThumbnail.getLayoutParams();
                // Height is the view width divided by the image's width-to-height ratio: a
                // 1080-pixel-wide view and a 640 by 360 image give 1080 / 1.777… ≈ 607.5,
                // truncated to 607. If the view has not been laid out yet, its width is 0 and the
                // height becomes 0.
                params.height = (int) (imageViewWidth / (width * 1.0 / height));
                ivThumbnail.setLayoutParams(params);
            }
        }
    }
}

/*
 * Shows a two-column grid of videos from a playlist and runs a short countdown, after which a
 * randomly chosen highlighted video opens in VideoTestActivity. onCreate wires the grid adapter
 * and builds HistoryLoaderCallbacks with a PlaylistLoader, passing this activity as the view.
 * showTests and setLoading are the VideoListView callbacks this activity implements. showTests
 * fills the grid, picks the highlight, starts the countdown on the shared Handler and attaches the
 * scroll listeners. The first qualifying scroll reaches showPlaybackStarted, which stops the
 * countdown and detaches those listeners. A grid tap, a tap on the highlight frame or the end of
 * the countdown each go through openTest, which launches the test and finishes this screen.
 */
package com.tm.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.evnedex.tmplus.R;
import com.tm.adapter.VideoRecyclerViewAdapter;
import com.tm.speedtest.HistoryContract;
import com.tm.speedtest.HistoryLoaderCallbacks;
import com.tm.ui.VideoItem;
import com.tm.util.playlist.PlaylistLoader;
import com.tm.view.MaterialProgressBar;
import com.tm.view.recycler.ItemClickListener;
import com.tm.view.recycler.SpacingItemDecoration;

import java.util.List;
import java.util.Random;

public class VideoChooserActivity extends TMActivity implements HistoryContract.VideoListView {

    @BindView(R.id.appbar)
    AppBarLayout appBarLayout;
    @BindView(R.id.rv_videolist)
    RecyclerView rvVideoList;
    @BindView(R.id.progress)
    MaterialProgressBar progressBar;

    @BindView(R.id.tv_countdown)
    TextView countdown;

    @BindView(R.id.highlight_header)
    LinearLayout pageHeader;
    @BindView(R.id.countdown_wrapper)
    View countdownWrapper;
    @BindView(R.id.frame_video_highlight)
    FrameLayout highlightVideoFrame;
    @BindView(R.id.iv_video_highlight)
    ImageView highlightVideoThumbnail;

    /**
     * Stays null until pickHighlightVideo gets a non-empty list. openTest ignores null, so with no
     * videos the countdown runs out without opening anything.
     */
    VideoItem highlightedVideo;

    private HistoryLoaderCallbacks presenter;
    private VideoRecyclerViewAdapter adapter;
    private Handler handler;

    /**
     * Value shown at the start of the countdown. Each tick decrements it and nothing resets it.
     */
    private int countdownSeconds = 5;
    /**
     * Each run shows the current value and reposts itself one second later. Starting from 5, the
     * label shows 5, 4, 3, 2, 1 and 0, and the next run, a second after 0, opens the highlight.
     * The else branch does not repost, which ends the chain.
     */
    private Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds >= 0) {
                showCountdown(countdownSeconds);
                countdownSeconds--;
                handler.postDelayed(countdownTick, 1000);
            } else {
                openTest(highlightedVideo);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_chooser);
        ButterKnife.bind(this);
        // Created on the thread running onCreate, so the ticks run on the UI thread and may touch
        // views.
        handler = new Handler();
        adapter = new VideoRecyclerViewAdapter(this, itemClickListener);
        rvVideoList.setAdapter(adapter);
        rvVideoList.addItemDecoration(new SpacingItemDecoration(this, R.dimen.default_horizontal_margin));
        rvVideoList.setLayoutManager(new GridLayoutManager(this, 2));

        PlaylistLoader playlistLoader = new PlaylistLoader(this, getString(R.string.ro_playlist_id));
        presenter = new HistoryLoaderCallbacks(this, playlistLoader, getSupportLoaderManager());
        presenter.startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeUp();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick, so a countdown cannot call openTest after the activity is gone.
        handler.removeCallbacks(countdownTick);
    }

    @Override
    public void showTests(List<VideoItem> videos) {
        // A null list returns before the countdown, the listeners or the highlight are set up.
        if (videos == null) {
            return;
        }
        handler.post(countdownTick);
        pageHeader.setVisibility(View.VISIBLE);
        countdownWrapper.setVisibility(View.VISIBLE);
        adapter.addVideos(videos);
        // The listeners are attached only once data arrives, so scrolling an empty screen cannot
        // cancel a countdown that has not started.
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
        rvVideoList.addOnScrollListener(scrollListener);
        pickHighlightVideo(videos);
        highlightVideoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTest(highlightedVideo);
            }
        });
    }

    private ItemClickListener.OnItemClickCallback itemClickListener = new ItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClick(View v, int position) {
            VideoItem item = adapter.getVideo(position);
            openTest(item);
        }
    };

    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Triggers once the app bar has collapsed past a tenth of its range. With a 400 px
            // scroll range, an offset of -41 qualifies and -40 does not.
            if (Math.abs(offset) > appBarLayout.getTotalScrollRange() * 0.1) {
                showPlaybackStarted();
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // RecyclerView reports idle as 0 and dragging or settling as positive values, so the
            // start of any scroll counts.
            if (newState > 0) {
                showPlaybackStarted();
            }
        }
    };

    /**
     * Detaching both listeners here keeps later scrolls from repeating this. The label fades over
     * 300 ms and only then becomes INVISIBLE, so it keeps its space in the layout.
     */
    private void showPlaybackStarted() {
        handler.removeCallbacks(countdownTick);
        appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
        rvVideoList.removeOnScrollListener(scrollListener);
        countdown.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                countdown.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }).start();
    }

    @Override
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the id and title as extras. finish removes this chooser, so pressing back in the test
     * does not return here.
     */
    private void openTest(VideoItem video) {
        if (video == null) {
            return;
        }
        Intent intent = new Intent(this, VideoTestActivity.class);
        intent.putExtra(VideoTestActivity.EXTRA_VIDEO_ID, video.getId());
        intent.putExtra(VideoTestActivity.EXTRA_VIDEO_TITLE, video.getTitle());
        startActivity(intent);
        finish();
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SPEED;
    }

    @SuppressLint("SetTextI18n")
    private void showCountdown(int secondsLeft) {
        if (countdown != null) {
            countdown.setText(Integer.toString(secondsLeft));
        }
    }

    private void pickHighlightVideo(List<VideoItem> videos) {
        if (videos.size() > 0) {
            // Picks a uniformly random index and loads that item's thumbnail, center-cropped, into
            // the highlight image.
            highlightedVideo = videos.get(new Random().nextInt(videos.size()));
            Glide.with(this).load(highlightedVideo.getThumbnail()).centerCrop().into(highlightVideoThumbnail);
        }
    }
}

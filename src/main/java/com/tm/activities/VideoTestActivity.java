/*
 * Plays a chosen video on a surface while VideoTestPresenter works on it, and shows the figures
 * the presenter reports. onCreate reads the video id, title and autorun flag from the intent and
 * builds the presenter. onStart clears the displayed stats and registers for the surface, and
 * surfaceCreated starts the test when autorun is set. The presenter then calls the VideoTestView
 * methods to update the progress bar, the stat labels, the cancel button and the keep-screen-on
 * flag. It ends the screen through showTestUid, showFinished or an OK dialog. onStop reports
 * onVisibilityChanged(false) to the presenter, and confirming the cancel dialog reports
 * onVisibilityChanged(true).
 */
package com.tm.activities;

import android.animation.Animator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.speedtest.VideoTestContract;
import com.tm.speedtest.VideoTestPresenter;
import com.tm.util.RatingDialogs;
import com.tm.util.TrafficFormat;
import com.tm.view.LabelTextView;
import com.tm.view.MaterialProgressBar;

public class VideoTestActivity extends TMActivity implements SurfaceHolder.Callback, VideoTestContract.VideoTestView {

  public static final String EXTRA_VIDEO_ID = "com.tm.extra.VIDEO_ID";
  public static final String EXTRA_VIDEO_TITLE = "com.tm.extra.VIDEO_TITLE";

  /**
   * Optional boolean extra. When it is present and false, the surface still comes up but startTest
   * is never called.
   */
  public static final String EXTRA_VIDEO_TEST_AUTORUN = "com.tm.extra.VIDEO_TEST_AUTORUN";

  private String videoId;

  private String videoTitle;

  @BindView(R.id.videoframe)
  VideoView videoView;

  @BindView(R.id.loadingprogress)
  MaterialProgressBar loadingProgress;

  @BindView(R.id.videoprogress)
  ProgressBar videoProgress;

  @BindView(R.id.tv_title)
  TextView videoTitleView;

  @BindView(R.id.tsw_subtitle)
  TextSwitcher videoSubTitleView;

  @BindView(R.id.ltv_throughput)
  LabelTextView throughput;

  @BindView(R.id.ltv_data_volume)
  LabelTextView dataVolume;

  @BindView(R.id.ltv_num_of_stalls)
  LabelTextView numOfStalls;

  @BindView(R.id.ltv_stall_time)
  LabelTextView stallTime;

  @BindView(R.id.ltv_network)
  LabelTextView network;

  @BindView(R.id.ltv_loadtime)
  LabelTextView loadTime;

  @BindView(R.id.btn_cancel_test)
  Button cancelTest;

  private VideoTestContract.VideoTestPresenterContract tester;

  /**
   * Kept as the result when the autorun extra is absent or reading it throws.
   */
  private boolean autorun = true;

  /**
   * Expected playback length in seconds, used to turn elapsed time into a percentage.
   * showDownloadSpeed overwrites it and falls back to 21.
   */
  @VisibleForTesting
  int durationSeconds = 21;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_video_test);
    ButterKnife.bind(this);

    videoId = getVideoId();
    videoTitle = getVideoTitle();
    videoTitleView.setText(videoTitle);
    autorun = isAutorun();
    tester = new VideoTestPresenter(this, getApplicationContext());

    setupSubtitleSwitcher();

  }

  /**
   * Returns the extra, or an empty string. Without the extra it calls finish, but onCreate still
   * completes with the empty id. Any exception, for example from getExtras, is printed and leaves
   * the empty default.
   */
  private String getVideoId() {
    String videoId = "";
    try {
      if (getIntent().hasExtra(EXTRA_VIDEO_ID)) {
        videoId = getIntent().getExtras().getString(EXTRA_VIDEO_ID);
      } else {
        Log.d(logTag, "Activity launched without video extra!");
        finish();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return videoId;
  }

  /**
   * A missing title leaves an empty string, which onCreate puts into the title view.
   */
  private String getVideoTitle() {
    String videoTitle = "";
    try {
      if (getIntent().hasExtra(EXTRA_VIDEO_TITLE)) {
        videoTitle = getIntent().getExtras().getString(EXTRA_VIDEO_TITLE);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return videoTitle;
  }

  private boolean isAutorun() {
    boolean autorunValue = autorun;
    try {
      if (getIntent().hasExtra(EXTRA_VIDEO_TEST_AUTORUN)) {
        autorunValue = getIntent().getExtras().getBoolean(EXTRA_VIDEO_TEST_AUTORUN);
      }
    } catch (Exception ex) {
      ex.printStackTrace();

    }
    return autorunValue;
  }

  private void setupSubtitleSwitcher() {
    // The factory supplies the TextViews the switcher alternates between. New subtitle text slides
    // in from the top.
    videoSubTitleView.setFactory(new ViewSwitcher.ViewFactory() {
      @Override
      public View makeView() {
        return new TextView(VideoTestActivity.this);
      }
    });

    videoSubTitleView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Resetting before registering makes a restarted screen show "-" and empty progress until
    // fresh values arrive.
    resetStats();
    registerSurfaceCallback();
  }

  private void resetStats() {
    videoSubTitleView.setCurrentText("");
    showPlaybackTime(0);
    showBufferingProgress(0);
    throughput.setText("-");
    dataVolume.setText("-");
    numOfStalls.setText("-");
    stallTime.setText("-");
    loadTime.setText("-");
    showNetworkName("-");
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Runs on every onStop. The presenter learns the screen is hidden, and the keep-on flag is
    // cleared so the display may turn off again.
    stopTest();
    setKeepScreenOn(false);
  }

  @Override
  protected boolean shouldPromptUser() {
    return false;
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // onStop runs before onDestroy, so stopTest has already used tester before it is nulled here.
    tester.onDestroy();
    tester = null;
  }

  @Override
  public void setLoading(boolean loading) {
    loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  private void registerSurfaceCallback() {
    videoView.getHolder().addCallback(this);
  }

  private void startTestOnSurface(SurfaceHolder surfaceHolder) {
    // 16:9 layout until the presenter reports the real video size
    setVideoSize(1280, 720);
    // Without autorun the video view is only resized and nothing starts.
    if (autorun) {
      tester.startTest(surfaceHolder, videoId, videoTitle);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    // A null holder gives nothing to play on, so the screen closes.
    if (surfaceHolder != null) {
      startTestOnSurface(surfaceHolder);
    } else {
      finish();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

  }

  @Override
  public void showDownloadSpeed(long value) {
    // Long division runs before rounding: 30000 gives 30 s and 1500 gives 1 s. Zero or a negative
    // value restores 21.
    if (value > 0) {
      durationSeconds = Math.round(value / 1000);
    } else {
      durationSeconds = 21;
    }
  }

  private void stopTest() {
    tester.onVisibilityChanged(false);

  }

  @OnClick(R.id.btn_cancel_test)
  protected void onAbortTestClick() {
    confirmCancel();
  }

  @Override
  public void showTestUid(long uid) {
    startActivity(VideoTestResultActivity.createIntent(this, uid));
    finish();
  }

  @Override
  public void showPlaybackStarted() {
    // The early return stops repeated calls from restarting the slide-in. The button is placed at
    // y 200 and animated to translation 0 over 500 ms.
    if (cancelTest.getVisibility() == View.VISIBLE) {
      return;
    }
    cancelTest.setVisibility(View.VISIBLE);
    cancelTest.setY(200);
    cancelTest.animate().setDuration(500).translationY(0);
  }

  @Override
  public void showTransferDone() {
    // A GONE button is left alone. Otherwise the button slides down by 200 over 500 ms and becomes
    // GONE only when the animation ends.
    if (cancelTest.getVisibility() == View.GONE) {
      return;
    }
    cancelTest.animate()
        .setDuration(500)
        .translationY(200)
        .setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }

          @Override
          public void onAnimationEnd(Animator animation) {
            cancelTest.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }
        });
  }

  @Override
  public void setVideoSize(int width, int height) {
    // The height is the view's current width divided by the aspect ratio. A 1080 px wide view
    // showing 1280x720 gets 1080 / 1.777… = 607 px. Non-positive sizes are ignored.
    if (width > 0 && height > 0) {
      int frameWidth = videoView.getWidth();
      ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
      layoutParams.height = (int) (frameWidth / (1.0D * width / height));
      videoView.setLayoutParams(layoutParams);
    }
  }

  @Override
  public void showVideoSize(String size) {
    videoSubTitleView.setText(size);
  }

  @Override
  public void showTestStarted() {
    setKeepScreenOn(true);

  }

  private void setKeepScreenOn(boolean keepOn) {
    if (keepOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  public void showFinished() {
    finish();
  }

  @Override
  public void showSkipReason(VideoTestContract.VideoTestView.SkipReason reason) {
    // The skip reason is formatted into the message. OK closes the screen through showFinished.
    RatingDialogs.newDialogBuilder(this)
        .setMessage(getString(R.string.vt_test_notstarted, reason))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showFinished();
          }
        })
        .show();
  }

  @Override
  public void showBufferingProgress(int progress) {
    // Buffering goes to the secondary track, so it appears behind the playback position.
    videoProgress.setSecondaryProgress(progress);
  }

  @Override
  public void showPlaybackTime(long elapsedTime) {

    // Turns milliseconds into a percentage of durationSeconds. For example, 10500 ms of 21 s gives
    // 10.5 * 100 / 21 = 50.
    int elapsedSeconds = Math.round((elapsedTime / 1000f * 100) / durationSeconds);
    videoProgress.setProgress(elapsedSeconds);
  }

  @Override
  public void showVideoQuality(int quality) {
    numOfStalls.setText(String.valueOf(quality));
  }

  @Override
  public void showElapsedTime(long stallDuration) {
    stallTime.setText(TrafficFormat.formatDurationFixed(this, (int) stallDuration, 1));
  }

  @Override
  public void showCancelled() {
    RatingDialogs.newDialogBuilder(this)
        .setMessage(R.string.vt_test_error)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showFinished();
          }
        })
        .show();
  }

  @Override
  public void showNetworkName(String networkName) {
    network.setText(networkName);
  }

  @Override
  public void showDeviceInfo(String operatorName, String networkType) {
    // Joins the two values as operator name followed by network type in parentheses.
    showNetworkName(String.format("%s (%s)", operatorName, networkType));
  }

  @Override
  public void showMobileNetwork() {
    showNetworkName(getString(R.string.usage_wifi));
  }

  @Override
  public void showPing(long value) {
    // The long is cast to int before dividing by 1000. 8,000,000 shows as 8000. 20,000,000 gives
    // 20000, which is above 15000, so 15000 is shown inside the maximum-value string.
    int throughput = (int) value / 1000;
    if (throughput <= 15000) {
      this.throughput.setText(TrafficFormat.formatSpeed(this, throughput, 1));
    } else {
      String formatted = TrafficFormat.formatSpeed(this, 15000, 1);
      this.throughput.setText(getString(R.string.vt_throughput_max, formatted));
    }
    Log.d(logTag, String.format("Data throughput: %d kbps", throughput));

  }

  @Override
  public void showPlaybackPosition(long deciSeconds) {
    // Switches the label to the average-throughput text and scales the value by 0.001, so 5000 is
    // formatted as 5.0.
    throughput.setLabel(getString(R.string.vt_result_throughput_avg));
    throughput.setText(TrafficFormat.formatSpeed(this, .001 * deciSeconds, 1));
  }


  @Override
  public void showUploadSpeed(long value) {
    // Shown as a byte amount with two decimals.
    dataVolume.setText(
        TrafficFormat.formatBytesWithUnit(this, value, 2, TrafficFormat.DataUnit.Bytes));
  }

  @Override
  public void showLoadTime(long loadTime) {
    this.loadTime.setText(TrafficFormat.formatDurationFixed(this, (int) loadTime, 1));
  }

  @Override
  public void onBackPressed() {
    confirmCancel();
  }

  /**
   * Only the yes button reaches the presenter, with onVisibilityChanged(true). No just dismisses
   * the dialog.
   */
  private void confirmCancel() {
    RatingDialogs.newDialogBuilder(this)
        .setTitle(R.string.st_video_cancel_dialog_title)
        .setMessage(R.string.st_video_cancel_dialog_summary)
        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            tester.onVisibilityChanged(true);
          }
        })
        .setNegativeButton(R.string.general_no, null)
        .show();
  }

  @Override
  public SectionHost.Section getSection() {
    return SectionHost.Section.SPEED;
  }

  @Override
  public boolean accepts(final SectionHost.Section section) {
    // Always returns false, so the section change waits. The yes button later navigates to the
    // requested section through the activity tracker.
    RatingDialogs.newDialogBuilder(this)
        .setTitle(R.string.st_video_cancel_dialog_title)
        .setMessage(R.string.st_video_cancel_dialog_summary)
        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            getActivityTracker().navigateTo(section);
          }
        })
        .setNegativeButton(R.string.general_no, null)
        .show();
    return false;
  }
}

package com.tm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.RealTime;
import com.tm.adapter.VideoRecyclerViewAdapter;
import com.tm.monitoring.FreshCore;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.TrafficFormat;
import com.tm.view.LabelTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.LocalTestServer;
import stubs.server.VideoLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video test: the chooser's playlist from the local server, a run whose playback the
 * MediaPlayer shadow plays while the video comes from the server, its result, history detail and
 * the error ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoTestActivityTest {

	private final LocalTestServer server = new LocalTestServer();

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
		FreshCore.drop();
	}

	@Test
	public void chooserListsTheServersPlaylistAndOpensTheHighlightedVideo() throws Exception {
		final Activity chooser = Robolectric.buildActivity(VideoChooserActivity.class).setup().get();
		final RecyclerView list = chooser.findViewById(R.id.rv_videolist);
		final ImageView highlight = chooser.findViewById(R.id.iv_video_highlight);
		assertTrue(RealTime.runUntil(() -> list.getAdapter().getItemCount() > 0 && highlight.getDrawable() != null, 10000));

		// all pages of the list, in its order
		List<VideoLibrary.Video> videos = server.getVideos().getVideos();
		assertEquals(videos.size(), list.getAdapter().getItemCount());
		VideoRecyclerViewAdapter adapter = (VideoRecyclerViewAdapter) list.getAdapter();
		for (int i = 0; i < videos.size(); i++)
			assertEquals(videos.get(i).id, adapter.getVideo(i).getId());
		// the countdown opens the highlighted video's test
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		Intent test = shadowOf(chooser).getNextStartedActivity();
		assertEquals(VideoTestActivity.class.getName(), test.getComponent().getClassName());
		VideoLibrary.Video chosen = server.getVideos().find(test.getStringExtra(VideoTestActivity.EXTRA_VIDEO_ID));
		assertEquals(chosen.title, test.getStringExtra(VideoTestActivity.EXTRA_VIDEO_TITLE));
		assertTrue(chooser.isFinishing());
	}

	/** Each video plays for 3 s after 400 ms of loading and stalls 600 ms at 1 s; or fails at 1 s. */
	private static void playVideos(final boolean failing) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 400);
			if (failing)
				info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			else
				info.scheduleBufferUnderrunAtOffset(1000, 600);
			return info;
		});
	}

	private static Activity startTest(String videoId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoTestActivity.class)
				.putExtra(VideoTestActivity.EXTRA_VIDEO_ID, videoId)
				.putExtra(VideoTestActivity.EXTRA_VIDEO_TITLE, "Local video");
		Activity activity = Robolectric.buildActivity(VideoTestActivity.class, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((VideoView) activity.findViewById(R.id.videoframe)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		return activity;
	}

	@Test
	public void videoRunShowsAndStoresThePlaybackAndTheTransfer() throws Exception {
		playVideos(false);
		VideoLibrary.Video video = server.getVideos().getVideos().get(2);
		final Activity activity = startTest(video.id);
		assertTrue(RealTime.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoTestResultActivity.class.getName(), next.getComponent().getClassName());
		NetworkType stored = SpeedTestResultStore.find(next.getLongExtra("EXTRA_ST_TIMESTAMP", -1));
		assertNotNull(stored);
		assertEquals(video.size, server.getVideos().getSentBytes());
		assertEquals(video.size, stored.getVideoDataVolume());
		assertEquals(1, stored.getNumOfStalls());
		assertEquals(600, stored.getStallTime(), 150);
		assertEquals(400, stored.getLoadTime(), 150);
		assertEquals(3600, stored.getVideoDuration(), 300);
		// the bytes over the time from loading to the end
		assertEquals(video.size * 8000L / (stored.getLoadTime() + stored.getVideoDuration()), stored.getThroughput(), stored.getThroughput() * 0.1);
		// shown as measured while it ran
		assertEquals(TrafficFormat.formatBytesWithUnit(activity, video.size, 2, TrafficFormat.DataUnit.Bytes),
				((LabelTextView) activity.findViewById(R.id.ltv_data_volume)).getText().toString());
		assertEquals("1", ((LabelTextView) activity.findViewById(R.id.ltv_num_of_stalls)).getText().toString());

		Activity result = Robolectric.buildActivity(VideoTestResultActivity.class, next).setup().get();
		assertEquals(TrafficFormat.formatDurationFixed(result, (int) stored.getLoadTime(), 1),
				((TextView) result.findViewById(R.id.tv_loadtime)).getText().toString());
		assertEquals(TrafficFormat.formatSpeed(result, stored.getThroughput() / 1000d, 1),
				((TextView) result.findViewById(R.id.tv_throughput)).getText().toString());

		result.findViewById(R.id.btn_show_history).performClick();
		Activity history = Robolectric.buildActivity(SpeedTestHistoryActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
		RecyclerView list = history.findViewById(R.id.recyclerview);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		list.getChildAt(0).performClick();
		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(VideoTestHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
		Activity details = Robolectric.buildActivity(VideoTestHistoryDetailActivity.class, detail).setup().get();
		assertEquals(TrafficFormat.formatBytesWithUnit(details, video.size, 2, TrafficFormat.DataUnit.Bytes),
				((LabelTextView) details.findViewById(R.id.ltv_video_dl_size)).getText().toString());
		assertEquals("1", ((LabelTextView) details.findViewById(R.id.ltv_num_of_stalls)).getText().toString());
	}

	@Test
	public void playerErrorOrStoppedServerEndsInTheErrorDialog() throws Exception {
		playVideos(true);
		assertErrorDialog(startTest("local1"));
		playVideos(false);
		server.stop();
		assertErrorDialog(startTest("local1"));
		assertTrue(SpeedTestResultStore.getResults().isEmpty());
	}

	private static void assertErrorDialog(Activity activity) throws InterruptedException {
		assertTrue(RealTime.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.vt_test_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		ShadowDialog.reset();
	}
}

package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.VideoView;

import com.tm.system.ServiceFactory;
import com.tm.util.Clock;
import com.tm.util.UriHelper;
import com.tm.util.YoutubeRes;

/**
 * Records timing and sampled playback state for one video run. All times are in ms from the shared
 * clock.
 */
public class CustomVideoView extends VideoView implements PlaybackStats, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private Handler handler;
	private PlayPauseListener playPauseListener;
	private int durationMs; // snapshot of duration at time of play end
	private int pausePosition; // snapshot of playback position at time of play end
	private long startTime; // timestamp of video setup
	private long lastTime; // timestamp of play end
	private long playStartTime; // timestamp of play start (prepared)
	private boolean prepared;
	private boolean completed;

	private int sampleCount;
	private int[] bufferPercentages;
	private int[] positions;
	private int[] playbackTimes;
	private int[] elapsedTimes;
	private final int maxSamples = 180;

	private final Clock timer;

	private String errorMessage = null;
	private Uri videoUri;

	public CustomVideoView(Context context, Handler handler)
	{
		super(context);

		pausePosition = 0;
		durationMs = 0;

		timer = ServiceFactory.getClock();

		this.handler = handler;

		startTime = timer.now();
		playStartTime = startTime;
		lastTime = startTime;
		prepared = false;
		completed = false;

		bufferPercentages = new int[maxSamples];
		positions = new int[maxSamples];
		playbackTimes = new int[maxSamples];
		elapsedTimes = new int[maxSamples];
		sampleCount = 0;
	}

	/**
	 * @return time in ms from video setup until playback was prepared
	 */
	@Override
	public final int getPlayTime()
	{
		// 0 until onPrepared moves playStartTime past the setup time. For example, setup at 1000
		// and prepared at 3500 gives 2500.
		return (int) (playStartTime > startTime ? playStartTime - startTime : 0);
	}

	/**
	 * Records the end of playback and stops it.
	 */
	/**
	 * @return time in ms from video setup until playback was prepared
	 */
	public final int getLoadTime()
	{
		return getPlayTime();
	}

	/**
	 * Ends the run as a pause does.
	 */
	public final void endVideo()
	{
		markPaused();
	}

	public final String getCodec()
	{
		return videoUri == null ? "" : YoutubeRes.getCodec(videoUri);
	}

	public final int getPlayoutTime()
	{
		return getPausePosition();
	}

	public final String getError()
	{
		return getErrorMessage();
	}

	public final int getVideoLength()
	{
		return getDurationMs();
	}

	public final void markPaused()
	{
		// The completed flag keeps a later pause from overwriting the snapshot already taken by
		// onCompletion or an earlier pause.
		if (!completed)
		{
			// record completion time
			lastTime = timer.now();
			durationMs = getDuration();
			pausePosition = getCurrentPosition();
			completed = true;

			stopPlayback();
		}
	}

	/**
	 * @return time in ms between start of playback and its end
	 */
	@Override
	public final int getBufferedTime()
	{
		return (int) (lastTime > playStartTime && completed ? lastTime - playStartTime : 0);
	}

	/**
	 * @return time in ms for which the media was not playing due to buffer under runs
	 */
	@Override
	public final int getStallTime()
	{
		// Wall time since prepared minus the media position reached. For example, 12000 ms elapsed
		// at position 9000 gives 3000 ms stalled. This is 0 until the run has ended.
		return (lastTime > playStartTime && completed) ? ((int) (lastTime - playStartTime)) - pausePosition : 0;
	}

	/**
	 * @return fragment duration in ms
	 */
	@Override
	public final int getDurationMs()
	{
		return durationMs;
	}

	public final String getVideoUriString()
	{
		return videoUri == null ? "" : UriHelper.uriToString(videoUri);
	}

	/**
	 * @return playback position in ms at end of playback (paused or completed)
	 */
	@Override
	public final int getPausePosition()
	{
		return pausePosition;
	}

	@Override
	public final String getErrorMessage()
	{
		return errorMessage;
	}

	public final void recordSample()
	{
		// Samples beyond maxSamples (180) are dropped but still counted, so sampleCount can exceed
		// the array length.
		if (sampleCount < maxSamples)
		{
			bufferPercentages[sampleCount] = this.getBufferPercentage();
			positions[sampleCount] = this.getCurrentPosition();
			elapsedTimes[sampleCount] = (int) (timer.now() - startTime);
			// Before onPrepared, playbackTimes stays 0 while elapsedTimes already grows.
			if (prepared)
			{
				playbackTimes[sampleCount] = (int) (timer.now() - playStartTime);
			}
			else
			{
				playbackTimes[sampleCount] = 0;
			}
		}
		sampleCount++;
	}

	@Override
	public final int[] getBufferPercentages()
	{
		return bufferPercentages;
	}

	@Override
	public final int[] getPositions()
	{
		return positions;
	}

	@Override
	public final int[] getPlaybackTimes()
	{
		return playbackTimes;
	}

	@Override
	public final int[] getElapsedTimes()
	{
		return elapsedTimes;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// record completion time and remember full duration of media
		lastTime = timer.now();
		durationMs = getDuration();
		pausePosition = durationMs;

		// stop completion timer
		handler.removeMessages(STConstants.VIDEO_LOAD_DONE);
		// re-post the completion message with a short delay
		handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_DONE, 1000);
		handler.removeMessages(STConstants.VIDEO_POLL);
		completed = true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		errorMessage = what + "|" + extra;
		// An error ends the run like a completion and keeps the codes as "what|extra". Returning
		// true marks the error as handled, so MediaPlayer sends no separate completion callback.
		onCompletion(null);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		lastTime = playStartTime = timer.now();
		// start recording samples
		handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_INIT, 1000);
		// completion timeout of one minute
		handler.removeMessages(STConstants.VIDEO_LOAD_DONE);
		handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_DONE, 60000);
		prepared = true;
	}

	@Override
	public void pause()
	{
		super.pause();
		if (playPauseListener != null)
		{
		}
	}

	public void setPlayPauseListener(PlayPauseListener playPauseListener)
	{
		this.playPauseListener = playPauseListener;
	}

	@Override
	public void setVideoURI(Uri uri)
	{
		super.setVideoURI(uri);
		videoUri = uri;
	}

	@Override
	public void start()
	{
		super.start();
		if (playPauseListener != null)
		{
		}
	}
}

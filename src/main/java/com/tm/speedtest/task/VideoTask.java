package com.tm.speedtest.task;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.util.Size;

import com.tm.json.JsonWriter;
import com.tm.monitoring.CoreMediator;
import com.tm.router.query.RouterQueryData;
import com.tm.speedtest.probe.video.UrlVideoSource;
import com.tm.speedtest.probe.video.VideoSource;
import com.tm.speedtest2.SpeedTestConfig;
import com.tm.speedtest2.probe.quality.ConnectionType;
import com.tm.system.SystemInfo;

/**
 * Video step of the speed test: plays the configured video with the given MediaPlayer and
 * measures load time, stalls, buffering and transferred bytes. Progress goes to the controller's
 * handler:
 * 706 source ready (VideoSource), 725 no source, 700 load time ms, 712/713 transfer start/end,
 * 714/715 playback start/end, 716 buffered %, 717 played %, 718 buffering ms, 719 bytes,
 * 720 play time ms, 721 quality code, 724 position ms, 722 timeout, 723 error, 709 finished.
 * Times are ms, the bit rate bit/s.
 */
public class VideoTask implements RouterQueryData {

    /** Longest wait for the player to get ready. */
    private static final long LOAD_TIMEOUT = 30000L;
    /** Longest playback; the video is stopped then. */
    private static final long MAX_PLAY_TIME = 30000L;
    private static final long TICK = 500L;

    private final SpeedTestConfig config;
    private final Handler handler;
    private final MediaPlayer player;

    private VideoSource source;
    private String preInfo = "";
    private String postInfo = "";
    private int finishReason;
    private int errorCode;

    private final long timestamp;
    private long startTime;
    private long endTime;
    private long prepareStart;
    private long playStart;
    private long initialBuffering;
    private long stallStart;
    private long rebuffering;
    private int stallCount;
    private long playTime;
    private int duration;
    private int bufferPercent;
    private long rxStart;
    private long bytes;
    private boolean prepared;
    private boolean running;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (running && !prepared) {
                errorCode = 722;
                handler.sendEmptyMessage(722);
                finish(false);
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            try {
                long now = SystemInfo.getElapsedRealtime();
                playTime = now - playStart;
                updateBytes();
                int position = player.getCurrentPosition();
                int played = duration > 0 ? (int) (position * 100L / duration) : 0;
                handler.obtainMessage(720, playTime).sendToTarget();
                handler.obtainMessage(717, played).sendToTarget();
                handler.obtainMessage(724, (long) position).sendToTarget();
                handler.obtainMessage(718, getBufferTime()).sendToTarget();
                handler.obtainMessage(719, bytes).sendToTarget();
                if (playTime >= MAX_PLAY_TIME) {
                    finish(true);
                    return;
                }
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            handler.postDelayed(this, TICK);
        }
    };

    public VideoTask(SpeedTestConfig config, Handler handler, MediaPlayer player) {
        this.config = config;
        this.handler = handler;
        this.player = player;
        this.timestamp = SystemInfo.getCurrentTimestamp();
    }

    /**
     * Takes the video from the config and posts it as 706, or 725 when none is set.
     */
    public void start() {
        String url = config.getVideoUrl();
        if (url == null || url.length() == 0 || player == null) {
            handler.sendEmptyMessage(725);
            return;
        }
        source = new UrlVideoSource(url);
        handler.obtainMessage(721, config.getVideoOption()).sendToTarget();
        handler.obtainMessage(706, source).sendToTarget();
    }

    /**
     * Starts loading the video; false when the player does not take it.
     */
    public boolean play(VideoSource videoSource, Context context) {
        if (!(videoSource instanceof UrlVideoSource) || player == null)
            return false;
        try {
            player.reset();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onVideoPrepared(mp);
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    onVideoInfo(what);
                    return false;
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferPercent = percent;
                    handler.obtainMessage(716, percent).sendToTarget();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    finish(true);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    errorCode = what != 0 ? what : 723;
                    handler.sendEmptyMessage(723);
                    finish(false);
                    return true;
                }
            });
            player.setDataSource(context, Uri.parse(((UrlVideoSource) videoSource).getUrl()));

            running = true;
            prepared = false;
            startTime = SystemInfo.getCurrentTimestamp();
            prepareStart = SystemInfo.getElapsedRealtime();
            rxStart = TrafficStats.getUidRxBytes(Process.myUid());
            handler.sendEmptyMessage(712);
            handler.postDelayed(timeout, LOAD_TIMEOUT);
            player.prepareAsync();
            return true;
        } catch (Exception e) {
            CoreMediator.reportException(e);
            running = false;
            errorCode = 723;
            return false;
        }
    }

    private void onVideoPrepared(MediaPlayer mp) {
        if (!running)
            return;
        prepared = true;
        handler.removeCallbacks(timeout);
        playStart = SystemInfo.getElapsedRealtime();
        initialBuffering = playStart - prepareStart;
        duration = mp.getDuration();
        if (source != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0)
            source.setResolution(new Size(mp.getVideoWidth(), mp.getVideoHeight()));
        handler.obtainMessage(700, initialBuffering).sendToTarget();
        mp.start();
        handler.sendEmptyMessage(714);
        handler.postDelayed(tick, TICK);
    }

    private void onVideoInfo(int what) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            stallCount++;
            stallStart = SystemInfo.getElapsedRealtime();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && stallStart > 0) {
            rebuffering += SystemInfo.getElapsedRealtime() - stallStart;
            stallStart = 0;
        }
    }

    private void updateBytes() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        if (rx >= 0 && rxStart >= 0)
            bytes = rx - rxStart;
    }

    /**
     * Ends the playback; a regular end posts 709.
     */
    private void finish(boolean completed) {
        if (!running)
            return;
        running = false;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(tick);
        if (stallStart > 0) {
            rebuffering += SystemInfo.getElapsedRealtime() - stallStart;
            stallStart = 0;
        }
        if (prepared)
            playTime = SystemInfo.getElapsedRealtime() - playStart;
        updateBytes();
        endTime = SystemInfo.getCurrentTimestamp();
        try {
            if (player.isPlaying())
                player.stop();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        handler.sendEmptyMessage(715);
        handler.sendEmptyMessage(713);
        if (completed)
            handler.sendEmptyMessage(709);
    }

    /**
     * Stops the playback without a finish message.
     */
    public void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(timeout);
            handler.removeCallbacks(tick);
            endTime = SystemInfo.getCurrentTimestamp();
            try {
                player.stop();
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        }
    }

    public VideoSource getSource() {
        return source;
    }

    public void setPreInfo(String info) {
        preInfo = info != null ? info : "";
    }

    public void setPostInfo(String info) {
        postInfo = info != null ? info : "";
    }

    /**
     * The message that ended the step (709, 722, 723 or 725).
     */
    public void setFinishReason(int reason) {
        finishReason = reason;
    }

    public long getPlayTime() {
        return playTime;
    }

    public long getInitialBuffering() {
        return initialBuffering;
    }

    public long getRebuffering() {
        return rebuffering;
    }

    public int getStallCount() {
        return stallCount;
    }

    /**
     * Initial buffering plus stalls.
     */
    public long getBufferTime() {
        return initialBuffering + rebuffering;
    }

    public long getBitrate() {
        long elapsed = endTime > startTime ? endTime - startTime : 0;
        return elapsed > 0 ? bytes * 8000L / elapsed : 0;
    }

    public void writeTo(JsonWriter writer) {
        JsonWriter video = new JsonWriter();
        video.put("url", source instanceof UrlVideoSource ? ((UrlVideoSource) source).getUrl() : "");
        video.put("ref", config.getVideoReference());
        video.put("opt", config.getVideoOption());
        if (source != null) {
            video.put("fmt", source.getFormat());
            if (source.getResolution() != null)
                video.put("res", source.getResolution().getWidth() + "x" + source.getResolution().getHeight());
        }
        video.put("start", startTime);
        video.put("end", endTime);
        video.put("dur", duration);
        video.put("load", initialBuffering);
        video.put("play", playTime);
        video.put("stalls", stallCount);
        video.put("stallTime", rebuffering);
        video.put("buf", bufferPercent);
        video.put("bytes", bytes);
        video.put("bitrate", getBitrate());
        video.put("err", errorCode);
        video.put("fin", finishReason);
        video.put("pre", preInfo);
        video.put("post", postInfo);
        writer.put("VideoTest", video);
    }

    // RouterQueryData: the result as VideoSpeedTest reads it

    @Override
    public long getUplinkBitrate() {
        return startTime;
    }

    @Override
    public long getDownlinkBitrate() {
        return endTime;
    }

    @Override
    public long getLatencyMs() {
        return initialBuffering;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public ConnectionType getConnectionType() {
        if (source == null || source.getResolution() == null)
            return null;
        return new ConnectionType(source.getResolution().getWidth(), source.getResolution().getHeight());
    }

    @Override
    public String getDeviceModel() {
        return config.getVideoReference();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getElapsedTime() {
        return rebuffering;
    }

    @Override
    public int getRetryCount() {
        return stallCount;
    }

    @Override
    public int getSignalStrength() {
        return duration;
    }
}

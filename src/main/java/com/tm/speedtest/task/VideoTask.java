package com.tm.speedtest.task;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Video step of the speed test: plays the configured video with the given MediaPlayer and
 * measures load time, stalls, buffering and transferred bytes. A video set as local
 * (SpeedTestConfig.isVideoLocal) is downloaded by the task itself and the player reads what has
 * arrived; otherwise the player streams it and the bytes are the app's received bytes. Progress
 * goes to the controller's handler, as the video test screen shows it:
 * 706 source ready (VideoSource), 725 no source, 700 load time ms, 712/713 transfer start/end,
 * 714/715 playback start/end, 716 buffered %, 717 playback position ms, 718 current throughput,
 * 719 bytes, 720 stall time ms, 721 stall count, 724 average throughput at the end, 722 timeout,
 * 723 error, 709 finished. Times are ms, throughputs bit/s.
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
    private long tickTime;
    private StreamBuffer stream;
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
                long before = bytes;
                updateBytes();
                long throughput = now > tickTime ? (bytes - before) * 8000L / (now - tickTime) : 0;
                tickTime = now;
                handler.obtainMessage(717, player.getCurrentPosition()).sendToTarget();
                handler.obtainMessage(718, throughput).sendToTarget();
                handler.obtainMessage(719, bytes).sendToTarget();
                handler.obtainMessage(720, rebuffering + (stallStart > 0 ? now - stallStart : 0)).sendToTarget();
                handler.obtainMessage(721, stallCount).sendToTarget();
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
                    fail(what);
                    return true;
                }
            });
            String url = ((UrlVideoSource) videoSource).getUrl();
            if (config.isVideoLocal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stream = new StreamBuffer(url);
                player.setDataSource(stream);
            } else {
                player.setDataSource(context, Uri.parse(url));
            }

            running = true;
            prepared = false;
            startTime = SystemInfo.getCurrentTimestamp();
            prepareStart = SystemInfo.getElapsedRealtime();
            rxStart = TrafficStats.getUidRxBytes(Process.myUid());
            if (stream != null)
                new Thread(stream, "VideoTask").start();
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
        tickTime = playStart;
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
        if (stream != null)
            bytes = stream.getReceived();
        else if (rx >= 0 && rxStart >= 0)
            bytes = rx - rxStart;
    }

    /**
     * Ends the playback as failed (723); code is the player's error, or 0 when the transfer failed.
     */
    private void fail(int code) {
        if (!running)
            return;
        errorCode = code != 0 ? code : 723;
        handler.sendEmptyMessage(723);
        finish(false);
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
        if (stream != null)
            stream.close();
        handler.sendEmptyMessage(715);
        handler.sendEmptyMessage(713);
        handler.obtainMessage(724, getBitrate()).sendToTarget();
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
            if (stream != null)
                stream.close();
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
     * Bytes of the video buffered, i.e. transferred (the result's video data volume).
     */
    public long getBufferTime() {
        return bytes;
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

    /**
     * The download of a local video: the player reads the bytes that have arrived and waits for
     * the others. A failed transfer ends the playback as an error.
     */
    private final class StreamBuffer extends MediaDataSource implements Runnable {
        private final String url;
        private byte[] data = new byte[0];
        private int received;
        private long size = -1;
        private boolean connected;
        private boolean ended;
        private volatile HttpURLConnection connection;

        StreamBuffer(String url) {
            this.url = url;
        }

        synchronized long getReceived() {
            return received;
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout((int) LOAD_TIMEOUT);
                connection.setReadTimeout((int) LOAD_TIMEOUT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                synchronized (this) {
                    size = connection.getContentLength();
                    data = new byte[size > 0 ? (int) size : 65536];
                    connected = true;
                    notifyAll();
                }
                InputStream in = connection.getInputStream();
                byte[] chunk = new byte[8192];
                int percent = -1;
                int n;
                while ((n = in.read(chunk)) > 0) {
                    synchronized (this) {
                        if (received + n > data.length)
                            data = Arrays.copyOf(data, Math.max(2 * data.length, received + n));
                        System.arraycopy(chunk, 0, data, received, n);
                        received += n;
                        notifyAll();
                    }
                    if (size > 0 && received * 100L / size != percent) {
                        percent = (int) (received * 100L / size);
                        bufferPercent = percent;
                        handler.obtainMessage(716, percent).sendToTarget();
                    }
                }
                in.close();
            } catch (final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            CoreMediator.reportException(e);
                            fail(0);
                        }
                    }
                });
            } finally {
                synchronized (this) {
                    ended = true;
                    notifyAll();
                }
            }
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
            try {
                while (position >= received && !ended)
                    wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (position >= received)
                return -1;
            int n = (int) Math.min(length, received - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            return n;
        }

        @Override
        public synchronized long getSize() throws IOException {
            try {
                while (!connected && !ended)
                    wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return size;
        }

        @Override
        public void close() {
            HttpURLConnection open = connection;
            if (open != null)
                open.disconnect();
        }
    }
}

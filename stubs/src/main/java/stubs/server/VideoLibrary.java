/*
 * Video side of the local stand-in server (not part of the app), used by LocalTestServer. It holds
 * a list of videos and serves it as the video chooser's playlist, one page of maxResults items
 * per request (pageToken is the index of the page's first item), each video's thumbnail (a plain
 * image of one colour) and the video itself, whose bytes it counts.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class VideoLibrary {

    /** One video of the list. */
    public static final class Video {
        public final String id;
        public final String title;
        public final int size;

        public Video(String id, String title, int size) {
            this.id = id;
            this.title = title;
            this.size = size;
        }
    }

    private static final Pattern PARAM = Pattern.compile("(?:^|&)(\\w+)=([^&]*)");

    private final List<Video> videos = new CopyOnWriteArrayList<>();
    private final AtomicLong sentBytes = new AtomicLong();

    /** Twelve videos of 48 to 136 kB, more than one page of the chooser's requests. */
    VideoLibrary() {
        for (int i = 1; i <= 12; i++)
            videos.add(new Video("local" + i, "Local video " + i, (40 + 8 * i) * 1024));
    }

    public List<Video> getVideos() {
        return videos;
    }

    public Video find(String id) {
        for (Video video : videos)
            if (video.id.equals(id))
                return video;
        return null;
    }

    /** Bytes of the videos sent. */
    public long getSentBytes() {
        return sentBytes.get();
    }

    private static String param(String query, String name, String fallback) {
        Matcher m = PARAM.matcher(query == null ? "" : query);
        while (m.find())
            if (m.group(1).equals(name))
                return m.group(2);
        return fallback;
    }

    /** One page of the playlist as JSON; the last page has no nextPageToken. */
    String playlistPage(String query, String baseUrl) {
        int first = Integer.parseInt(param(query, "pageToken", "0"));
        int perPage = Integer.parseInt(param(query, "maxResults", "5"));
        int end = Math.min(videos.size(), first + perPage);
        List<String> items = new ArrayList<>();
        for (Video video : videos.subList(Math.min(first, end), end))
            items.add("{\"snippet\":{\"title\":\"" + video.title + "\",\"thumbnails\":{\"standard\":{\"url\":\""
                    + baseUrl + "/video/" + video.id + ".png\"}},\"resourceId\":{\"videoId\":\"" + video.id + "\"}}}");
        return "{\"pageInfo\":{\"totalResults\":" + videos.size() + ",\"resultsPerPage\":" + perPage + "},"
                + "\"items\":[" + String.join(",", items) + "]"
                + (end < videos.size() ? ",\"nextPageToken\":\"" + end + "\"" : "") + "}";
    }

    /** The thumbnail of /video/{id}.png, a colour per video. */
    byte[] thumbnail(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x3050C0 + (path.hashCode() & 0x3F3F3F);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Sends the video asked for as /watch?v={id}; false when the server holds no such video. */
    boolean sendVideo(HttpExchange exchange) throws IOException {
        Video video = find(param(exchange.getRequestURI().getRawQuery(), "v", ""));
        if (video == null)
            return false;
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, video.size);
        byte[] chunk = new byte[8192];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < video.size; sent += chunk.length) {
                int n = Math.min(chunk.length, video.size - sent);
                out.write(chunk, 0, n);
                sentBytes.addAndGet(n);
            }
        }
        return true;
    }
}

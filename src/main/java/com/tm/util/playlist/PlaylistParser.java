/*
 * Turns one page of a YouTube playlist JSON response into a PlaylistPage: the videos, paging
 * counts and next-page token. parsePage reads the page-level fields and hands each entry of items
 * to parseItem. parseItem takes the title, the standard thumbnail URL and the video id from the
 * entry's snippet, and builds a watch URL from the id. A JSONException is reported and stops
 * parsing, but a page is still returned.
 */
package com.tm.util.playlist;

import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;
import com.tm.ui.VideoItem;
import com.tm.ui.VideoList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for parsing retrieved JSON response from Google YouTube for playlist.
 */

public class PlaylistParser {

    @NonNull
    public static PlaylistPage parsePage(String response) {
        // These defaults survive into the returned page when parsing stops early: an empty token,
        // zero counts, and only the items parsed before the error.
        VideoList result = new VideoList();
        String nextPageToken = "";
        int count = 0;
        int resultsPerPage = 0;

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Defaults to empty on the last page, which is what ends the loader's paging loop.
            nextPageToken = jsonObject.optString("nextPageToken", "");
            JSONObject info = jsonObject.getJSONObject("pageInfo");
            if (info != null) {
                count = info.getInt("totalResults");
                resultsPerPage = info.getInt("resultsPerPage");
            }

            JSONArray videos = jsonObject.getJSONArray("items");

            for (int i = 0; i < videos.length(); i++) {
                // One malformed item throws, which drops it and every item after it on this page.
                result.add(parseItem(videos.getJSONObject(i)));
            }

        } catch (JSONException e) {
            CoreMediator.reportException(e);
        }

        return new PlaylistPage(result, resultsPerPage, count, nextPageToken);
    }

    private static VideoItem parseItem(JSONObject video) throws JSONException {
        VideoItem item = new VideoItem();
        JSONObject snippet = video.getJSONObject("snippet");
        item.setTitle(snippet.getString("title"));
        // Uses only the standard thumbnail size. If that entry is missing, the item fails.
        item.setThumbnail(parseThumbnailUrl(snippet.getJSONObject("thumbnails")));

        String videoId = parseVideoId(snippet.getJSONObject("resourceId"));
        item.setId(videoId);
        item.setUrl(buildVideoUrl(videoId));
        return item;
    }

    private static String buildVideoUrl(String videoId) throws JSONException {
        // Places the id in the v query parameter of the YouTube watch page URL.
        return String.format("https://www.youtube.com/watch?v=%s", videoId);
    }

    private static String parseVideoId(JSONObject jsonObject) throws JSONException {
        return jsonObject.getString("videoId");
    }

    private static String parseThumbnailUrl(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("standard")
                .getString("url");
    }

    /**
     * Plain holder of one parsed page. The constructor takes resultsPerPage before totalResults, a
     * different order from the field declarations.
     */
    public static class PlaylistPage {
        public VideoList items;
        public String nextPageToken;
        public int resultsPerPage;
        public int totalResults;

        public PlaylistPage(VideoList items, int resultsPerPage, int totalResults, String nextPageToken) {
            this.items = items;
            this.nextPageToken = nextPageToken;
            this.resultsPerPage = resultsPerPage;
            this.totalResults = totalResults;
        }
    }
}

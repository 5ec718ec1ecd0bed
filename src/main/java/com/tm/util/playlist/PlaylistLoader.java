/*
 * Loads every video of one YouTube playlist on a background thread through the support Loader
 * framework. loadInBackground calls loadPlaylist, which runs fetchPage once per page: buildQuery
 * adds the playlist id, the API key and the page token to the configured URL, download fetches the
 * bytes, and PlaylistParser turns them into a page. Later pages are appended to the first page's
 * list. The finished list is kept in the result field, so a restarted loader hands it back without
 * another network round.
 */
package com.tm.util.playlist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.evnedex.tmplus.R;
import com.tm.monitoring.CoreMediator;
import com.tm.ui.VideoList;
import com.tm.util.NetworkRequests;

import java.io.IOException;
import java.util.IllegalFormatException;

/**
 * Loads playlist from Google YouTube.
 */
public class PlaylistLoader extends AsyncTaskLoader {
    private static final String logTag = "a";
    private final String apiKey;
    /**
     * Last delivered list, written only by setResult and read by onStartLoading.
     */
    private VideoList result;
    private String playlistId;

    @Override
    public void deliverResult(Object data) {
        // Goes through setResult so that every delivered list is also cached.
        setResult((VideoList) data);
    }

    @Override
    public Object loadInBackground() {
        return loadPlaylist();
    }

    public PlaylistLoader(Context context, String playlistId) {
        super(context);
        this.playlistId = playlistId;
        apiKey = context.getResources().getString(R.string.ro_youtube_api_key);
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once. Only a first start triggers a network load.
        if (result != null)
            setResult(result);
        else
            forceLoad();
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    public VideoList loadPlaylist() {
        // Stays null if the first page fails. If a later page fails, the pages appended so far are
        // returned.
        VideoList result = null;
        try {
            PlaylistParser.PlaylistPage page = fetchPage("");
            result = page.items;
            // Paging happens only when the total is larger than one page. For example, 25 results
            // at 10 per page means the first request plus two more, each using the token from the
            // page before.
            if (page.totalResults > page.resultsPerPage) {
                // The parser returns an empty token on the last page or on a parse error, which
                // ends this loop.
                while (!TextUtils.isEmpty(page.nextPageToken)) {
                    page = fetchPage(page.nextPageToken);
                    // Appends into the list of the first page, which is the list that gets
                    // returned.
                    result.addAll(page.items);
                }
            }

        } catch (IOException e) {
            CoreMediator.reportException(e);
            Log.e(logTag, "Failed to load playlist: " + e.toString());
        }

        return result;
    }

    @NonNull
    private PlaylistParser.PlaylistPage fetchPage(String nextPageToken) throws IOException {
        byte[] response = download(getContext().getString(R.string.ro_playlist_url),
                buildQuery(nextPageToken));
        return PlaylistParser.parsePage(new String(response, "UTF-8"));
    }

    private String buildQuery(String nextPageToken) throws NullPointerException, IllegalFormatException {
        // Each request asks for at most 10 items.
        String query = String.format("?part=snippet&playlistId=%s&key=%s&maxResults=10", playlistId, apiKey);

        if (!TextUtils.isEmpty(nextPageToken))
            query = query.concat(String.format("&pageToken=%s", nextPageToken));

        return query;
    }

    private byte[] download(String url, String query) throws IOException {
        // 10000 is passed as the third argument to NetworkRequests.get.
        return NetworkRequests.get(url, query, 10000);
    }

    /**
     * Calls super.deliverResult directly to avoid looping back through the override above.
     */
    public void setResult(VideoList result) {
        this.result = result;
        super.deliverResult(result);
    }

}

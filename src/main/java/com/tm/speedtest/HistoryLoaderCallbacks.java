/*
 * Connects one PlaylistLoader to a LoaderManager under id 1250 and passes its VideoList to the
 * view. startLoading raises the loading flag before initLoader, which reuses a loader already
 * registered under that id or asks onCreateLoader for one. A finished load clears the flag and
 * shows the list, while a reset only clears the flag.
 */
package com.tm.speedtest;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.tm.ui.VideoList;
import com.tm.util.playlist.PlaylistLoader;

public class HistoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<VideoList> {
    private HistoryContract.VideoListView view;

    private final PlaylistLoader loader;

    private LoaderManager loaderManager;

    public HistoryLoaderCallbacks(HistoryContract.VideoListView view, PlaylistLoader loader, LoaderManager loaderManager) {
        this.view = view;
        this.loader = loader;
        this.loaderManager = loaderManager;
    }

    public void startLoading() {
        view.setLoading(true);
        loaderManager.initLoader(1250, null, this);
    }

    @Override
    public Loader<VideoList> onCreateLoader(int id, Bundle args) {
        if (id == 1250) {
            return loader;
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<VideoList> loader, VideoList data) {
        deliverResult(loader, data);
    }

    /**
     * Can also be called directly; it clears the loading flag before showing the list.
     */
    public void deliverResult(Loader<VideoList> loader, VideoList result) {
        view.setLoading(false);
        view.showTests(result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        view.setLoading(false);
    }
}

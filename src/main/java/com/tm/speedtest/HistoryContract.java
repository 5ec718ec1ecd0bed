/*
 * View for the history screen: a list of video items plus a loading flag.
 */
package com.tm.speedtest;

import com.tm.ui.VideoItem;

import java.util.List;

public interface HistoryContract {
    interface VideoListView {
        void showTests(List<VideoItem> videoItems);

        void setLoading(boolean isLoading);

    }
}

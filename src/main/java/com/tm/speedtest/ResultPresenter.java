/*
 * Finds a stored result by its time in milliseconds and hands it to the view; nothing is shown
 * when no result matches. onDestroy clears the view, so no load may follow it.
 */
package com.tm.speedtest;

import android.util.Log;

import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;

public class ResultPresenter implements ResultContract.Presenter {

    private ResultContract.View view;

    public ResultPresenter(ResultContract.View resultView) {
        view = resultView;
    }

    @Override
    public void loadResult(long time_ms) {
        NetworkType result = SpeedTestResultStore.findByTime(time_ms);
        if (result != null) {
            // A result without a video test is still shown, with only a warning logged.
            if (!result.hasVideoTest()) {
                Log.w("VideoTestResults", "loadResult: no video test found with time: " + time_ms);
            }
            view.showResult(result);
        }
    }

    @Override
    public void onDestroy() {
        view = null;
    }
}

/*
 * Declares a result screen whose presenter loads one stored result by time and passes it to the
 * view.
 */
package com.tm.speedtest;

import android.support.annotation.NonNull;

import com.tm.speedtest2.model.NetworkType;

public interface ResultContract {

    interface View {
        void showResult(@NonNull NetworkType result);
    }

    interface Presenter {
        void onDestroy();

        void loadResult(long time);
    }
}

/*
 * Declares the view and presenter sides of the EULA screen: loading text from assets, accepting or
 * declining.
 */
package com.tm.speedtest;

import android.content.res.AssetManager;

public interface EulaContract {

    interface View {
        void showEulaText(CharSequence text);

        void setAcceptEnabled(boolean enabled);

        void onEulaAccepted();
    }

    interface Presenter {
        void onAccept();

        void onDecline();

        void onLoadEula(AssetManager assets);
    }
}

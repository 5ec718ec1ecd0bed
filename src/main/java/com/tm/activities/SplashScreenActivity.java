/*
 * Holds the user on a splash layout until NetPerform opt-in is granted, then opens UsageActivity
 * and closes itself. If the user is already opted in at creation, it forwards at once. Otherwise
 * it registers as an observer of AppContext and checks the opt-in again on each notification. It
 * unregisters when it is destroyed.
 */
package com.tm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evnedex.tmplus.R;
import com.tm.AppContext;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Observable;
import java.util.Observer;

public class SplashScreenActivity extends Activity implements Observer {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (NetPerformContext.isOptedIn()) {
            openUsageScreen();
        } else {
            AppContext.getInstance().addObserver(this);
        }

        setContentView(R.layout.activity_splashscreen);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        if (NetPerformContext.isOptedIn()) {
            openUsageScreen();
        }
    }

    private void openUsageScreen() {
        final Intent mobileNetworkSettings = new Intent(this, UsageActivity.class);
        startActivity(mobileNetworkSettings);
        finish();
    }
}

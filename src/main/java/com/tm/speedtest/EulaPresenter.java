/*
 * Drives the EULA screen. onLoadEula reads Eula.txt from the given assets and shows it. onAccept
 * switches data collection on, starts NetPerformContext with the application context, then tells
 * the view. onDecline switches collection off and disables the accept control.
 */
package com.tm.speedtest;

import android.content.res.AssetManager;

import com.tm.AbstractTMApp;
import com.tm.collection.DataCollectionToggle;
import com.tm.util.Utils2;
import com.ixvoza.netperform.NetPerformContext;

public class EulaPresenter implements EulaContract.Presenter {
    private EulaContract.View view;

    public EulaPresenter(EulaContract.View eulaView) {
        view = eulaView;
    }

    @Override
    public void onLoadEula(AssetManager assets) {
        CharSequence readAssetFile = Utils2.readAssetFile(assets, "Eula.txt");
        view.showEulaText(readAssetFile);
    }

    @Override
    public void onAccept() {
        DataCollectionToggle.setEnabled(true);
        NetPerformContext.start(AbstractTMApp.getAppContext());
        view.onEulaAccepted();
    }

    @Override
    public void onDecline() {
        DataCollectionToggle.setEnabled(false);
        view.setAcceptEnabled(false);
    }
}

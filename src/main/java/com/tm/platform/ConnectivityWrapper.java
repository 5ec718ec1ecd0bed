package com.tm.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.tm.platform.api.ConnectivityAccess;
import com.tm.util.ReflectionHelper;

/**
 * Fetches the ConnectivityManager lazily. When the system service is unavailable, calls do
 * nothing and return null, -1 or an empty result.
 */
public class ConnectivityWrapper implements ConnectivityAccess {

    private Context context;
    private ConnectivityManager connectivityManager;

    ConnectivityWrapper(Context context) {
        this.context = context;
    }

    private ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        if (getConnectivityManager() != null) {
            return connectivityManager.getActiveNetworkInfo();
        }

        return null;
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        return getActiveNetworkInfo();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NetworkInfo getNetworkInfo(Network network) {
        if (getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return connectivityManager.getNetworkInfo(network);
        }

        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Network[] getAllNetworks() {
        if (getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return connectivityManager.getAllNetworks();
        }

        return new Network[0];
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinkProperties getLinkProperties(Network network) {
        if (getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return connectivityManager.getLinkProperties(network);
        }

        return null;
    }

    @Override
    public int getActiveNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null ? info.getType() : -1;
    }

    /**
     * Registers for changes of every network, from API 21 on.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void registerNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        if (getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        if (getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(callback);
        }
    }

    /**
     * The ConnectivityManager prepared for calls of its hidden tethering methods; null without the
     * service.
     */
    @Override
    public ReflectionHelper getTetheringManager() {
        if (getConnectivityManager() != null) {
            return new ReflectionHelper(connectivityManager, ConnectivityManager.class);
        }

        return null;
    }
}

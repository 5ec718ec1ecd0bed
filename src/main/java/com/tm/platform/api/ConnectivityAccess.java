package com.tm.platform.api;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.tm.util.ReflectionHelper;

/**
 * Queries on the connectivity service.
 */
public interface ConnectivityAccess {

    NetworkInfo getActiveNetworkInfo();

    /**
     * The info of the active network.
     */
    NetworkInfo getNetworkInfo();

    NetworkInfo getNetworkInfo(Network network);

    Network[] getAllNetworks();

    LinkProperties getLinkProperties(Network network);

    /**
     * ConnectivityManager.TYPE_* of the active network, -1 without one.
     */
    int getActiveNetworkType();

    void registerNetworkCallback(ConnectivityManager.NetworkCallback callback);

    void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback);

    ReflectionHelper getTetheringManager();
}

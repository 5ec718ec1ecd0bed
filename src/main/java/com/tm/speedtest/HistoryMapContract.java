/*
 * Declares the map history screen: the presenter loads stored and fetched results and handles
 * selection, while the view centres the map, shows one or many items and receives fetch errors.
 */
package com.tm.speedtest;

import com.tm.speedtest2.model.NetworkType;
import com.tm.util.speedtest.SpeedTestServerFetcher;

import java.util.List;

public interface HistoryMapContract {

    interface Presenter {
        void onViewReady();

        void onTripSelected(NetworkType item);

        void onLoadTrips(boolean refresh);

        void onRefresh(boolean refresh);
    }

    interface View {
        void showLocation(double latitude, double longitude);

        void showTrip(NetworkType item);

        void setTripListener(SpeedTestServerFetcher.FetchError error);

        void showTrips(List<NetworkType> trips);

        void showCachedTrips(List<NetworkType> trips);
    }
}

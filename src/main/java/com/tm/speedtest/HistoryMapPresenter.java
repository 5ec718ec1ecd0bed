/*
 * Feeds a map screen from two lists: results stored on the device through SpeedTestResultStore,
 * and a list fetched by SpeedTestServerFetcher, which calls back into this presenter. Each list is
 * kept after its first load and reused until a refresh is asked for. When no last location is
 * known, onViewReady falls back to the stored results, so onLoadTrips must run before it.
 */
package com.tm.speedtest;

import android.location.Location;
import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.Preconditions;
import com.tm.util.speedtest.SpeedTestServerFetcher;

import java.util.List;

public class HistoryMapPresenter implements HistoryMapContract.Presenter, SpeedTestServerFetcher.ServerFetchCallback {

    private List<NetworkType> trips;

    private SpeedTestServerFetcher tripListener = new SpeedTestServerFetcher(this);

    private List<NetworkType> cachedTrips;

    private final HistoryMapContract.View view;

    public HistoryMapPresenter(@NonNull HistoryMapContract.View historyMapView) {
        this.view = Preconditions.requireNonNull(historyMapView, "HistoryMapView is null");
    }

    @Override
    public void onLoadTrips(boolean refresh) {
        // On the first call, or when refresh is true, the list is reloaded from the store;
        // otherwise the kept list is shown again.
        if (trips == null || refresh) {
            trips = SpeedTestResultStore.loadAll();
        }
        view.showTrips(trips);
    }

    @Override
    public void onRefresh(boolean refresh) {
        if (cachedTrips != null && !refresh) {
            onServersLoaded(cachedTrips);
        } else {
            // The fetcher answers through onServersLoaded or onFailure.
            tripListener.requestServers();
        }
    }

    @Override
    public void onTripSelected(NetworkType trip) {
        view.showTrip(trip);
        view.showLocation(trip.getLatitude(), trip.getLongitude());
    }

    @Override
    public void onViewReady() {
        Location location = CoreMediator.getLastLocation();
        if (location == null) {
            // Fall back to the first stored result that carries a position
            for (NetworkType trip : trips) {
                if (trip.hasLocation()) {
                    view.showLocation(trip.getLatitude(), trip.getLongitude());
                    // The first stored result with a position wins; if none has one, the map is
                    // not moved.
                    return;
                }
            }
        } else {
            view.showLocation(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onServersLoaded(List<NetworkType> trips) {
        // Kept so that a later onRefresh(false) can replay it without fetching again.
        this.cachedTrips = trips;
        this.view.showCachedTrips(trips);
    }

    @Override
    public void onFailure(SpeedTestServerFetcher.FetchError error) {
        this.view.setTripListener(error);
    }
}

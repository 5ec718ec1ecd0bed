package com.tm.speedtest2.results;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest2.model.NetworkType;
import com.tm.util.DataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stored speed and video test results (the Speedtest table of the DataStore).
 */
public final class SpeedTestResultStore {

    private SpeedTestResultStore() {
    }

    @Nullable
    private static DataStore dataStore() {
        CoreMediator mediator = CoreMediator.getInstance();
        return mediator != null ? mediator.getDataStore() : null;
    }

    public static void store(NetworkType result) {
        DataStore store = dataStore();
        if (store != null && result != null)
            store.saveSpeedtest(result);
    }

    /**
     * All results, in the order the DataStore loads them; empty when there is no store.
     */
    @NonNull
    public static List<NetworkType> getResults() {
        DataStore store = dataStore();
        if (store == null)
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(store.loadSpeedtests(0)));
    }

    @NonNull
    public static List<NetworkType> loadAll() {
        return getResults();
    }

    /**
     * The result with this timestamp, or null.
     */
    @Nullable
    public static NetworkType find(long timestamp) {
        for (NetworkType result : getResults()) {
            if (result.getTimestamp() == timestamp)
                return result;
        }
        return null;
    }

    @Nullable
    public static NetworkType findByTime(long timestamp) {
        return find(timestamp);
    }

    /**
     * Replaces all stored results by these.
     */
    public static void saveResults(NetworkType[] results) {
        DataStore store = dataStore();
        if (store != null)
            store.saveSpeedtests(results);
    }

    public static void deleteAll() {
        DataStore store = dataStore();
        if (store != null)
            store.deleteSpeedtests();
    }
}

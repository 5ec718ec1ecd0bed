/*
 * Asks QualityRequester for speed test results near the last known location, for the current
 * connection type. It parses the JSON reply into NetworkType entries and hands them to a callback.
 * requestServers starts the request, and the reply arrives through onResponse, onError or
 * onFailure. Each of these posts its work to the main thread before calling the callback.
 * Threshold values from the reply are kept in fields and copied onto each entry, depending on
 * whether the entry is WiFi or mobile.
 */
package com.tm.util.speedtest;

import android.location.Location;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.network.NetworkTypes;
import com.tm.speedtest2.model.NetworkType;
import com.tm.system.ConnectivityUtil;
import com.tm.util.Logger;
import com.tm.util.Utils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestServerFetcher implements QualityRequester.ResponseListener {
    /**
     * Thresholds start at 0 and keep their last value when a later reply lacks the matching key.
     */
    private int mobileDownloadThreshold = 0;
    private int mobileUploadThreshold = 0;
    private int mobilePingThreshold = 0;
    private int wifiDownloadThreshold = 0;
    private int wifiUploadThreshold = 0;
    private int wifiPingThreshold = 0;

    /**
     * Held weakly, so results are dropped silently once the callback object has been collected.
     */
    private WeakReference<ServerFetchCallback> callback;

    public interface ServerFetchCallback {
        void onServersLoaded(List<NetworkType> servers);

        void onFailure(FetchError error);
    }

    public enum FetchError {
        EXTRACTION_FAILED,
        CONNECTION_FAILED
    }

    public SpeedTestServerFetcher(ServerFetchCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Without a last location, calls this object's own onFailure, which reports CONNECTION_FAILED.
     * On mobile, the current network type name goes along as areaWinner; on WiFi it stays null.
     */
    public void requestServers() {
        Location lastLocation = CoreMediator.getLastLocation();
        if (lastLocation != null) {

            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();

            String networkType = "wifi";
            String areaWinner = null;
            if (ConnectivityUtil.isMobileConnected()) {
                networkType = "mobile";
                areaWinner = NetworkTypes.getTypeName(NetworkTypes.getCurrentType());
            }

            QualityRequester qualityRequester = new QualityRequester();
            qualityRequester.requestSpeedtestOthers(this, latitude, longitude, networkType, areaWinner);
        } else {
            onFailure();
        }
    }

    /**
     * Returns null when the reply has no "fbk" array or a JSONException occurs; onResponse reports
     * that as EXTRACTION_FAILED. An empty "fbk" array gives an empty list, which is reported as
     * loaded.
     */
    private List<NetworkType> parseServers(JSONObject response) {
        try {

            // Checking has() first keeps the previous threshold when the key is absent, instead of
            // resetting it to the optInt default.
            if (response.has("td")) {
                mobileDownloadThreshold = response.optInt("td", 0);
            }
            if (response.has("tu")) {
                mobileUploadThreshold = response.optInt("tu", 0);
            }
            if (response.has("tp")) {
                mobilePingThreshold = response.optInt("tp", 0);
            }
            if (response.has("td-wifi")) {
                wifiDownloadThreshold = response.optInt("td-wifi", 0);
            }
            if (response.has("tu-wifi")) {
                wifiUploadThreshold = response.optInt("tu-wifi", 0);
            }
            if (response.has("tp-wifi")) {
                wifiPingThreshold = response.optInt("tp-wifi", 0);
            }

            if (response.has("fbk")) {
                JSONArray serversJSON = response.getJSONArray("fbk");

                List<NetworkType> servers = new ArrayList<>();

                int count = serversJSON.length();

                Random random = new Random();

                for (int i = 0; i < count; i++) {

                    JSONObject serverJSON = serversJSON.getJSONObject(i);
                    // Each id is the current time in milliseconds plus a random offset from 0 to
                    // 9999.
                    SpeedTestServer server = new SpeedTestServer(System.currentTimeMillis() + random.nextInt(10000));

                    if (serverJSON.has("lat")) {
                        server.setLatitude(serverJSON.optDouble("lat", 0d));
                    }
                    if (serverJSON.has("lon")) {
                        server.setLongitude(serverJSON.optDouble("lon", 0d));
                    }
                    if (serverJSON.has("d")) {
                        server.setDownloadSpeed(serverJSON.optInt("d", 0));
                    }
                    if (serverJSON.has("u")) {
                        server.setUploadSpeed(serverJSON.optInt("u", 0));
                    }
                    if (serverJSON.has("p")) {
                        server.setPacketLoss(serverJSON.optDouble("p", 0d));
                        server.setPing(serverJSON.optDouble("p", 0d));
                    }

                    if (serverJSON.has("mno")) {
                        server.setOperator(serverJSON.getString("mno"));
                    }

                    // An entry whose network name contains ".WIFI" is marked as WiFi and gets the
                    // WiFi thresholds as delays; every other entry gets the mobile ones.
                    if (server.getNetworkName().contains(".WIFI")) {
                        server.setWifi(1);
                        server.setDownloadDelay(wifiDownloadThreshold);
                        server.setUploadDelay(wifiUploadThreshold);
                        server.setPingDelay(wifiPingThreshold);
                    } else {
                        server.setWifi(0);
                        server.setDownloadDelay(mobileDownloadThreshold);
                        server.setUploadDelay(mobileUploadThreshold);
                        server.setPingDelay(mobilePingThreshold);
                    }

                    servers.add(server);
                }

                return servers;
            }
        } catch (JSONException e) {
            Logger.logWarning("SpeedTestRequestHelper", e);
            CoreMediator.reportException(e);
        }

        return null;
    }


    @Override
    public void onResponse(final JSONObject response) {
        // Parsing happens inside the posted runnable, so it runs on the main thread. The callback
        // is read again from the weak reference at each use.
        Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final List<NetworkType> serverList = parseServers(response);
                if (callback.get() != null) {
                    if (serverList != null) {
                        callback.get().onServersLoaded(serverList);
                    } else {
                        callback.get().onFailure(FetchError.EXTRACTION_FAILED);
                    }
                }
            }
        });
    }

    @Override
    public void onError() {
        Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback.get() != null) {
                    callback.get().onFailure(FetchError.CONNECTION_FAILED);
                }
            }
        });
    }

    @Override
    public void onFailure() {
        Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback.get() != null) {
                    callback.get().onFailure(FetchError.CONNECTION_FAILED);
                }
            }
        });
    }
}

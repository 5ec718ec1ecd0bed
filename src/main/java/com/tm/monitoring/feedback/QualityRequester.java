/*
 * Queries feedback servers for quality data on background threads. The request methods encode
 * coordinates and optional ids into a query. sendRequest picks the base URL and endpoint for the
 * request type from the client config, fetches with GET (POST for network quality) and parses the
 * body as JSON. It then calls the listener on that worker thread. The listener interfaces add an
 * indexed variant and a typed variant that carries a QualityStore.
 */
package com.tm.monitoring.feedback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.system.CountryCodes;
import com.tm.util.DataCodec;
import com.tm.util.NetworkRequests;

import org.json.JSONObject;

public class QualityRequester {

    /**
     * Called on the request's worker thread, not the caller's.
     */
    public interface ResponseListener {
        void onResponse(JSONObject response);

        void onError();

        void onFailure();
    }

    public interface IndexedResponseListener extends ResponseListener {
        /**
         * Receives the incident id that was passed to sendRequest.
         */
        void onIndexedResponse(int i, @NonNull JSONObject response);
    }

    public interface TypedResponseListener extends ResponseListener {
        void onTypedResponse(@NonNull QualityStore response);
    }

    public enum RequestType {
        SPEEDTEST,
        INCIDENTS,
        INCIDENTS_COMMENTS,
        SPEEDTEST_OTHERS,
        NETWORK_QUALITY
    }

    public QualityRequester() {
    }

    public void requestIncidents(@NonNull IndexedResponseListener listener, double latitude, double longitude) {
        // The incident id is null, so even this indexed listener gets onResponse rather than
        // onIndexedResponse.
        sendRequest(buildQuery(latitude, longitude, RequestType.INCIDENTS, null, null, null, null), RequestType.INCIDENTS, listener, null, -1);
    }

    public void requestSpeedtest(@NonNull ResponseListener listener, double latitude, double longitude, int lastId) {
        sendRequest(buildQuery(latitude, longitude, RequestType.SPEEDTEST, null, null, null, null), RequestType.SPEEDTEST, listener, null, lastId);
    }

    public void requestSpeedtestOthers(@NonNull ResponseListener listener, double latitude, double longitude, @NonNull String idSpeedtest, String neighbourNsIds) {
        sendRequest(buildQuery(latitude, longitude, RequestType.SPEEDTEST_OTHERS, null, null, idSpeedtest, neighbourNsIds), RequestType.SPEEDTEST_OTHERS, listener, null, -1);
    }

    /**
     * The query is already built by the caller and is posted unchanged.
     */
    static void requestNetworkQuality(@NonNull ResponseListener listener, @NonNull String queryString) {
        sendRequest(queryString, RequestType.NETWORK_QUALITY, listener, null, -1);
    }

    /**
     * INCIDENTS and SPEEDTEST share the same query; NETWORK_QUALITY and any other type yield "".
     */
    private String buildQuery(double latitude, double longitude, RequestType requestType, Integer itemId, String productVersion, String idSpeedtest, String neighbourNsIds) {
        switch (requestType) {
            case INCIDENTS:
            case SPEEDTEST:
                return buildIncidentsQuery(latitude, longitude);
            case SPEEDTEST_OTHERS:
                return buildSpeedtestOthersQuery(latitude, longitude, idSpeedtest, neighbourNsIds);
            case INCIDENTS_COMMENTS:
                return buildIncidentCommentsQuery(latitude, longitude, itemId, productVersion);
            default:
                return "";
        }
    }

    /**
     * Builds "key=value;" pairs, e.g. "lat=48.137;lon=11.575;cc=DE;", then encodes them with a
     * checksum; optional fields are appended only when set.
     */
    private static byte[] encodeParams(double latitude, double longitude, Integer incidentId, String productVersion, String idSpeedtest, String neighbourNsIds) {

        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("lat=").append(latitude).append(";");
        paramsBuilder.append("lon=").append(longitude).append(';');

        // Country code
        String countryCode = CountryCodes.getCountryCode();
        // A missing code, or one that is not two characters, becomes two spaces, so cc keeps a
        // fixed width.
        if (countryCode == null || countryCode.length() != 2) {
            countryCode = "  ";
        }
        paramsBuilder.append("cc=").append(countryCode).append(';');

        // Incident id
        if (incidentId != null) {
            paramsBuilder.append("it=").append(incidentId).append(';');
        }

        // Product version
        if (productVersion != null && productVersion.length() > 0) {
            // Empty strings are skipped like null, and set values are lowercased.
            paramsBuilder.append("pv=").append(productVersion.toLowerCase()).append(';');
        }

        // Id speedtest
        if (idSpeedtest != null && idSpeedtest.length() > 0) {
            paramsBuilder.append("ct=").append(idSpeedtest.toLowerCase()).append(';');
        }

        // Object ids for neighbour networks
        if (neighbourNsIds != null && neighbourNsIds.length() > 0) {
            paramsBuilder.append("ns=").append(neighbourNsIds.toLowerCase()).append(';');
        }

        return DataCodec.encodeWithChecksum(paramsBuilder.toString());
    }

    private static String buildSpeedtestOthersQuery(double latitude, double longitude, String idSpeedtest, String neighbourNsIds) {
        // The encoded bytes are turned into text with the platform default charset and prefixed
        // with "?".
        return "?" + new String(encodeParams(latitude, longitude, null, null, idSpeedtest, neighbourNsIds));
    }

    private static String buildIncidentsQuery(double latitude, double longitude) {
        return "?" + new String(encodeParams(latitude, longitude, null, null, null, null));
    }

    private static String buildIncidentCommentsQuery(double latitude, double longitude, Integer incidentId, String productVersion) {
        return "?" + new String(encodeParams(latitude, longitude, incidentId, productVersion, null, null));
    }

    public static void sendRequest(final String queryString, final RequestType requestType, @NonNull final ResponseListener listener, @Nullable final Integer incidentId, final int timeout) {
        // Each request runs on its own new thread, with no cancellation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] data;
                JSONObject obj = new JSONObject();

                try {
                    CoreConfig clientConfig = CoreMediator.getClientConfig();

                    // Without a client config the thread ends and the listener gets no callback at
                    // all; the same holds when no path is chosen.
                    if (clientConfig == null) {
                        return;
                    }

                    String path = null;
                    switch (requestType) {
                        case SPEEDTEST: {
                            // Endpoint suffixes per type: s2, i2, c2, sr2 and a.
                            path = clientConfig.getFbkQoSUrl() + clientConfig.getApiPath() + "s2";
                            break;
                        }
                        case INCIDENTS: {
                            path = clientConfig.getFbkIncidentUrl() + clientConfig.getIncidentServiceUrl() + "i2";
                            break;
                        }
                        case INCIDENTS_COMMENTS: {
                            path = clientConfig.getFbkIncidentUrl() + clientConfig.getIncidentServiceUrl() + "c2";
                            break;
                        }
                        case SPEEDTEST_OTHERS: {
                            path = clientConfig.getFbkSpeedOthersUrl() + clientConfig.getApiPath() + "sr2";
                            break;
                        }
                        case NETWORK_QUALITY: {
                            path = clientConfig.getFbkAppUrl() + clientConfig.getApiPath() + "a";
                            break;
                        }
                    }

                    if (path == null) {
                        return;
                    }

                    if (requestType == RequestType.NETWORK_QUALITY) {
                        data = NetworkRequests.post(path, queryString, timeout);
                    } else {
                        data = NetworkRequests.get(path, queryString, timeout);
                    }

                    // A null or empty body leaves obj as an empty JSONObject, which the listener
                    // gets as a normal response.
                    if (data != null && data.length > 0) {
                        String response = DataCodec.unescapeJson(new String(data));
                        obj = new JSONObject(response);
                    }

                    // A non-null id with a listener that is not indexed produces no callback.
                    if (incidentId == null) {
                        listener.onResponse(obj);
                    } else if (listener instanceof IndexedResponseListener) {
                        ((IndexedResponseListener) listener).onIndexedResponse(incidentId, obj);
                    }
                } catch (Exception e) {
                    // Any exception, including a JSON parse error, is reported and mapped to
                    // onFailure; this method does not call onError.
                    CoreMediator.reportException(e);
                    listener.onFailure();
                }
            }
        }).start();
    }
}

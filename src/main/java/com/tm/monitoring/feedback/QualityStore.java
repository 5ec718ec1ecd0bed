/*
 * Holds the latest network quality figures for coverage, data, voice and signal, each as a weight
 * and mean pair parsed from a "qos" JSON array. The array is cached as Base64 in a local file.
 * requestQuality records the request time, checks the country code, builds a Base64 query and
 * posts it through QualityRequester. Every outcome of that post becomes handler message 19
 * carrying a JSONObject, empty on error or failure, so the message handler calls parseResponse.
 * The CallbackList is used here only to report an immediate failure.
 */
package com.tm.monitoring.feedback;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreMediator;
import com.tm.system.CountryCodes;
import com.tm.util.DataCodec;
import com.tm.util.FileStore;
import com.tm.util.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityStore {

    @VisibleForTesting
    double[] coverage = null;

    @VisibleForTesting
    double[] data = null;

    @VisibleForTesting
    double[] voice = null;

    @VisibleForTesting
    double[] signal = null;

    public void loadFromStorage(@NonNull Context context) {
        try {
            byte[] file = FileStore.readFileIn(context, "ro_fbk_qos.dat");
            // With no cached file the current values are left unchanged.
            if (file == null) {
                return;
            }

            // The file holds the JSON array text in Base64, which is the reverse of saveToStorage.
            byte[] decodeB64 = Base64.decode(file, Base64.NO_WRAP);
            String decodedData = new String(decodeB64);
            JSONArray obj = new JSONArray(decodedData);
            parseArray(obj);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    public void saveToStorage(@NonNull JSONObject root, @NonNull Context context) {
        try {
            JSONArray qosData = root.getJSONArray("qos");
            // Only the "qos" array is written; if it is missing, the JSONException is reported and
            // nothing is written.
            FileStore.writeFileIn(context, Base64.encodeToString(qosData.toString().getBytes(), Base64.NO_WRAP).getBytes(), "ro_fbk_qos.dat", 0);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    public boolean parseResponse(JSONObject response) {
        // False when there is no "qos" key, the array is empty, or parsing throws.
        boolean parsed = false;
        try {
            if (response.has("qos")) {
                JSONArray array = response.getJSONArray("qos");
                parsed = parseArray(array);
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return parsed;
    }

    private boolean parseArray(JSONArray array) throws JSONException {
        // Returns true for any non-empty array, even if no entry has a known type. Types absent
        // from the array keep their earlier values, and a missing m or w reads as 0.
        if (array != null && array.length() != 0) {
            Logger.log("TMFeedbackQuality", "Parsing JSON::" + array.toString());

            for (int i = 0; i < array.length(); i++) {
                JSONObject objVal = array.getJSONObject(i);
                String type = objVal.optString("t", "");
                Double mean = objVal.optDouble("m", 0d);
                Double weight = objVal.optDouble("w", 0d);

                if (type.equals("cov")) {
                    coverage = new double[2];
                    coverage[0] = weight;
                    coverage[1] = mean;
                    // Coverage keeps the complement of the mean, e.g. m 0.8 is stored as about
                    // 0.2.
                    coverage[1] = 1 - coverage[1];
                }
                if (type.equals("sig")) {
                    signal = new double[2];
                    signal[0] = weight;
                    signal[1] = mean;
                }
                if (type.equals("data")) {
                    data = new double[2];
                    data[0] = weight;
                    data[1] = mean;
                }
                if (type.equals("voice")) {
                    voice = new double[2];
                    voice[0] = weight;
                    voice[1] = mean;
                }

            }

            return true;
        }

        return false;
    }

    public double[] getCoverage() {
        return coverage;
    }

    public double[] getData() {
        return data;
    }

    public double[] getVoice() {
        return voice;
    }

    public double[] getSignal() {
        return signal;
    }

    public void requestQuality(final CallbackList callbacks, final Handler handler, long time) {
        // Stamped before the country check, so attempts that fail at once are recorded too.
        Prefs.setLastRequestTime(time);

        // Listeners hear failure and are cleared; on the other paths this method never touches
        // callbacks.
        if (!hasValidCountryCode()) {
            if (callbacks != null) {
                callbacks.dispatchFailure();
            }
            return;
        }

        String queryString = QualityStore.buildRequestParams();

        // An empty query sends nothing, and neither callbacks nor handler are told.
        if (queryString != null && queryString.length() > 0) {
            QualityRequester.ResponseListener listener = new QualityRequester.ResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    // All three outcomes post what 19; the empty object sent on error or failure
                    // makes parseResponse return false.
                    handler.obtainMessage(19, response).sendToTarget();
                }

                @Override
                public void onError() {
                    handler.obtainMessage(19, new JSONObject()).sendToTarget();
                }

                @Override
                public void onFailure() {
                    handler.obtainMessage(19, new JSONObject()).sendToTarget();
                }
            };
            QualityRequester.requestNetworkQuality(listener, queryString);
        }
    }

    private static String buildRequestParams() {
        StringBuilder paramsBuilder = new StringBuilder();

        // The key is the first 16 characters of the hashed client id
        byte[] sha1Data = DataCodec.sha1Hex("YOUR_CLIENT_ID".getBytes());
        byte[] key = new byte[16];
        System.arraycopy(sha1Data, 0, key, 0, 16);

        paramsBuilder.setLength(0);
        // Raw form is "c=<cc>&k=<key>&t=a", plus "&lat=48.14&lon=11.58" when a location exists;
        // Locale.US and %.2f give a dot and two decimals, so 48.13743 becomes "48.14".
        paramsBuilder.append("c=");
        paramsBuilder.append(CountryCodes.getCountryCode());
        paramsBuilder.append("&k=");
        paramsBuilder.append(new String(key));
        paramsBuilder.append("&t=");
        paramsBuilder.append("a");

        Location lastLocation = CoreMediator.getLastLocation();
        if(lastLocation != null){
            paramsBuilder.append("&lat=");
            paramsBuilder.append(String.format(Locale.US, "%.2f", lastLocation.getLatitude()));
            paramsBuilder.append("&lon=");

            paramsBuilder.append(String.format(Locale.US, "%.2f", lastLocation.getLongitude()));
        }

        String rawQueryString = paramsBuilder.toString();
        try {
            // The whole query is Base64-encoded with NO_WRAP; an exception yields "".
            String base64QueryString = Base64.encodeToString(rawQueryString.getBytes(), Base64.NO_WRAP);
            paramsBuilder.setLength(0);
            paramsBuilder.append(base64QueryString);
            return paramsBuilder.toString();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return "";
    }

    public boolean hasData(){
        // True as soon as any one of the four figures has been parsed.
        return (getCoverage() != null || getData() != null || getSignal() != null || getVoice() != null);
    }

    private static boolean hasValidCountryCode() {
        String countryCode = CountryCodes.getCountryCode();
        // Valid means non-null and exactly two characters.
        return countryCode != null && countryCode.length() == 2;
    }
}

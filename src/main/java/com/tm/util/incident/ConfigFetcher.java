/*
 * Obtains the coverage map URL for a caller. startFetch runs a ConfigFetchTask, and its reply
 * arrives in handleMessage. handleMessage either picks a URL from the fetched list for the current
 * area code or falls back to a fixed default, then passes the result to the UrlCallback. The
 * Handler is built on the constructing thread's Looper, so that thread needs a Looper, and the
 * callback runs there.
 */
package com.tm.util.incident;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tm.cell.CellLocation2;
import com.tm.monitoring.CoreMediator;
import com.tm.system.ConnectivityUtil;

import org.json.JSONArray;

public class ConfigFetcher implements Handler.Callback {

    private Handler handler;
    private ConfigFetchTask fetchTask;
    private UrlCallback listener;

    public ConfigFetcher(UrlCallback listener){
       this.listener = listener;
       handler = new Handler(this);
    }

    public void startFetch(){
        fetchTask = new ConfigFetchTask(handler);
        fetchTask.execute();
    }

    public void cancelFetch(){
        if(fetchTask != null){
            fetchTask.cancel(true);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Code 200 means a URL list was found. Code 500, or a 200 without data, gives the listener
        // the default URL. Any other code is consumed without a callback.
        switch (msg.what) {
            case 200:
                Bundle bundle = msg.getData();
                if ((bundle != null) && bundle.containsKey("KEY_CONFIG_DATA")) {
                    String data;
                    String url;
                    data = bundle.getString("KEY_CONFIG_DATA");
                    url = selectUrl(data);
                    if(listener != null){
                        listener.onUrlReady(url);
                    }
                } else {
                    if(listener != null){
                        listener.onUrlReady("http://maps.heatmap.example/v02/ui/index.html");
                    }
                }
                break;
            case 500:
                if(listener != null){
                    listener.onUrlReady("http://maps.heatmap.example/v02/ui/index.html");
                }
                break;

        }
        return true;
    }

    /**
     * Each array entry is read as "area;url;..." and needs at least three parts. An area of five
     * or more characters is a range: the first three digits are the minimum and the rest the
     * maximum, so "100250" matches codes 100 to 250. A shorter area must equal the code exactly.
     * The first match wins, and no match or any exception leaves the default.
     */
    private static String selectUrl(String urlsJsonArrayString) {

        final String DEFAULT_URL = "http://maps.heatmap.example/v02/ui/index.html";
        String url = DEFAULT_URL;


        try {
            if (!TextUtils.isEmpty(urlsJsonArrayString)) {
                // The network operator's area code is the fallback; on GSM, a positive cell
                // location area code overrides it.
                int validLai = ConnectivityUtil.getNetworkOperator().getAreaCode();
                if (ConnectivityUtil.isGsmNetwork()) {
                    CellLocation2 cellLocationGsm = ConnectivityUtil.getGsmCellLocation();
                    if (cellLocationGsm.getAreaCode() > 0) {
                        validLai = cellLocationGsm.getAreaCode();
                    }
                }
                JSONArray jArr = new JSONArray(urlsJsonArrayString);
                for (int idx = 0; idx < jArr.length(); idx++) {
                    String str = jArr.get(idx).toString();
                    String[] split = str.split(";");
                    if(split.length > 2) {
                        int soughtSAI = 0;
                        if(split[0].length() > 4) {
                            soughtSAI = Integer.parseInt(split[0].substring(0, 3));
                            int maxAI = Integer.parseInt(split[0].substring(3));

                            if (validLai >= soughtSAI && validLai <= maxAI) {

                                url = split[1];
                                break;
                            }
                        } else {
                            soughtSAI = Integer.parseInt(split[0]);
                            if(soughtSAI == validLai) {
                                url = split[1];
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return url;
    }

}

/*
 * Fetches a remote configuration on a background thread, reads its heatmap_url entry and reports
 * back through the handler supplied by the caller. Message 200 carries the value under
 * KEY_CONFIG_DATA; 500 covers an empty reply, a missing key or any exception while parsing. Each
 * path sends one message, and the task itself returns nothing.
 */
package com.tm.util.incident;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.util.DataCodec;

import org.json.JSONObject;

public class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

    private Handler handler;

    /**
     * Constructor
     *
     * @param handler for get reply
     */
    ConfigFetchTask(Handler handler) {
        this.handler = handler;
    }

    /**
     * Work in background
     */
    @Override
    protected Void doInBackground(Void... voids) {
        CoreConfig conf = CoreMediator.getClientConfig();
        byte[] result = DataCodec.encodeStringWithMode(conf.getCfgUrl() + "/mobile_clients/configs/" +
                        conf.getCoverageMapCfg(), 10000

        );

            String coverageMapUrl;
            // The reply counts as usable only when it has at least one byte; otherwise the handler
            // gets 500.
            if (result.length > 0) {

                try {
                    JSONObject jsonConfig = ConfigLoader.parseConfig(result);
                    if (jsonConfig.has("heatmap_url")) {
                        coverageMapUrl = jsonConfig.getString("heatmap_url");
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_CONFIG_DATA", coverageMapUrl);
                        Message message = new Message();
                        message.what = 200;
                        message.setData(bundle);
                        // sendMessage only queues the message, so it is handled on the handler's
                        // own thread rather than on this background thread.
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(500);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(500);
                }
            } else {
                handler.sendEmptyMessage(500);
            }


        return null;
    }
}

package com.tm.speedtest;

import android.os.Handler;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A task that updates the speed test server configuration. The update of
 * this configuration is useful for the notification of new speed test server
 * URLs.
 * 
 */
public class ServerConfigTask extends STTask {
	TMMonitor monitor;
	TMCoreMediator mediator;
	private final Handler handler;

	public ServerConfigTask(Handler handler) {
		this.handler = handler;
		mediator = TMCoreMediator.getInstance();
	}

	@Override
	public void run() {
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		// The config URL is the server base from TMConfiguration plus the location name, as
		// base/mobile_clients/configs/name.
		String url = config.getUrlCfg() + "/mobile_clients/configs/"
				+ config.getSTCfgLocationName();

		// SERVER_CONFIG_TASK_UPDATE is sent before and after the request and again after parsing,
		// as a progress marker. SERVER_CONFIG_TASK_DONE at the end always follows.
		handler.sendEmptyMessage(STConstants.SERVER_CONFIG_TASK_UPDATE); // update marker
																// when server
																// config task
																// is in
																// process

		byte[] buffer = httpRequest(url);

		handler.sendEmptyMessage(STConstants.SERVER_CONFIG_TASK_UPDATE); // update marker
																// when server
																// config task
																// is in
																// process
		if (buffer.length == 0) {
			// An empty body is reported here, including when the request threw before anything was
			// read, and the targets are left unchanged.
			TMCoreMediator.onException(new Exception(
					"Invalid speedtest server config length."));
		} else {
			try {
				JSONObject jsonObj = mediator.decodeJSON(buffer);
				if (jsonObj.has("speedtest_server_url")) {
					// Targets are replaced only when the key exists and every entry passes
					// checkJSONFormat. Otherwise the current targets stay.
					if (checkJSONFormat(jsonObj))
						mediator.updateSTTargets(jsonObj);
					handler.sendEmptyMessage(STConstants.SERVER_CONFIG_TASK_UPDATE); // update
																			// marker
																			// when
																			// server
																			// config
																			// task
																			// is
																			// in
																			// process
				} else {
					TMCoreMediator.onException(new Exception(
							"Can't update speedtest server config."));
					handler.sendEmptyMessage(STConstants.SERVER_CONFIG_TASK_UPDATE); // update
																			// marker
																			// when
																			// server
																			// config
																			// task
																			// is
																			// in
																			// process
				}
			} catch (Exception e1) {
				TMCoreMediator.onException(e1);
			}
		}
		handler.sendEmptyMessage(STConstants.SERVER_CONFIG_TASK_DONE); // notify that the
															// server config
															// task has finished
	}

	/**
	 * Checks the format of the JSON object in case there have been some changes
	 * in the parameters of the server that could cause a bad parsing by the
	 * application.
	 * 
	 * @param jsonObj JSON object containing the server URLs
	 * @return true if the JSON is in a valid format, otherwise false
	 */
	private boolean checkJSONFormat(JSONObject jsonObj) {
		boolean valid = false;
		String[] values;
		try {
			JSONArray array = jsonObj.getJSONArray("speedtest_server_url");
			int len = array.length();
			values = new String[len];
			for (int idx = 0; idx < len; idx++)
				values[idx] = array.getString(idx);
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			return valid;
		}

		// An empty array is treated as invalid.
		if (values != null && values.length != 0) {
			try {
				for (int idx = 0; idx < values.length; idx++) {
					// Each entry must split into at least four ';'-separated fields, and one short
					// entry rejects the whole list. "a;b;c;d" passes, "a;b;c" fails, and so does
					// "a;b;c;", because split drops trailing empty fields.
					String[] array = values[idx].split(";");
					if (array == null || array.length == 0
							|| array.length < 4) {
						return valid;
					}
				}
				valid = true;
			} catch (Exception e) {
				TMCoreMediator.onException(e);
			}
		}
		return valid;
	}

	/**
	 * Performs a HTTP request to the server URL in order to get the speed test
	 * server config file. Connect and read timeouts are 5 seconds each.
	 * 
	 * @param url server url
	 * @return bytes containing the server config file
	 */
	private byte[] httpRequest(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL netURL = new URL(url);
			// The 5000 ms limit applies separately to connecting and to each read.
			int timeoutMillis = 5000;
			conn = (HttpURLConnection) netURL
					.openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setRequestMethod("GET");
			conn.connect();
			in = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int len = in.read(buffer);
			// Reads until end of stream, where read returns -1.
			while (len > 0) {
				out.write(buffer, 0, len);
				len = in.read(buffer);
			}
			conn.disconnect();
			in.close();
			out.flush();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			try {
				if (in != null)
					in.close();
			} catch (Exception e2) {
			}
			if (conn != null)
				conn.disconnect();
		}
		// On failure the bytes read so far are returned, which can be none.
		return out.toByteArray();
	}

	/**
	 * There is nothing to cancel here. The request ends by completing or by hitting its timeouts.
	 */
	@Override
	public void interrupt() {

	}

}

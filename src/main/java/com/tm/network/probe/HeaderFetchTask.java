/*
 * Reads a few response headers from a URL on a background thread and appends them to a caller's
 * StringBuilder. doInBackground connects with a GET and records the resolved host IP and any of
 * three named headers into a private log as name{value} entries wrapped in "hfields{...}".
 * onPostExecute then copies that log into the shared output builder.
 */
package com.tm.network.probe;

import android.os.AsyncTask;

import com.tm.monitoring.CoreMediator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HeaderFetchTask extends AsyncTask {

	private final List<String> headerNames;
	private String url;
	private StringBuilder log = null;
	private StringBuilder output = null;

	public HeaderFetchTask(String url, StringBuilder output) {

		// The header names are fixed here. Only those present in the response with a non-empty
		// value are written to the log.
		headerNames = new ArrayList<>();

		headerNames.add("X-CDN-Pop");
		headerNames.add("X-CDN-Pop-IP");
		headerNames.add("X-CF1");

		this.url = url;
		this.output = output;
	}

	@Override
	protected Object doInBackground(Object[] objects) {

		// log is created new on each run. onPostExecute skips the append while log is still null.
		log = new StringBuilder(1024);
		log.append("hfields{");

		HttpURLConnection connection = null;
		try {
			URL targetUrl = new URL(url);

			connection = (HttpURLConnection) targetUrl.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(2000);
			connection.setRequestMethod("GET");

			connection.connect();

			String hostIp = PingHelper.resolveHostAddress(targetUrl);

			// The IP entry is written before any header entry, so it always comes first inside
			// hfields{...}.
			log.append("rmIp").append("{").append(hostIp).append("}");

			for (String headerName : headerNames) {

				String headerValue = connection.getHeaderField(headerName);

				if (headerValue != null && headerValue.length() > 0) {

					log.append(headerName).append("{").append(headerValue).append("}");
				}
			}

		} catch (Exception e) {
			// A failure at any step is reported here and the method still closes the log with "}".
			// The output then gets a well-formed entry holding whatever was collected before the
			// failure.
			CoreMediator.reportException(e);
		} finally {

			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e2) {
				CoreMediator.reportException(e2);
			}
		}

		log.append("}");

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {

		if (output == null || log == null) {
			return;
		}

		// This runs on the thread that handles AsyncTask results, so the shared output builder is
		// only written here, never from doInBackground.
		output.append(log.toString());
	}
}

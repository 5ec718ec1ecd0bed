package com.tm.netstats;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.usage.UsageFormat;
import com.tm.usage.UsageRecord;
import com.tm.util.NetworkRequests;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks the host location service (the config's core.url.hostinfo) where the remote hosts of the
 * connections are: it posts the records' remote addresses and the properties asked for
 * ("ip=a,b&p=ip,lat,lon"), and the service answers a JSON array with an object per host it knows,
 * holding those of the properties it has (as RemoteServerInfo.parse reads them). The screen's
 * handler gets 100 (waiting), then 200 with the answer as "FEEDBACK_CONTENT"; when the service
 * cannot be asked, 200 comes without it and the screens show that there is no information.
 */
final class RemoteInfoTask extends AsyncTask<Void, Void, String> {

	private static final int TIMEOUT_MS = 10000;

	private final List records;
	private final String[] properties;
	private final Handler handler;

	RemoteInfoTask(List records, String[] properties, Handler handler) {
		this.records = records;
		this.properties = properties;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		if (handler != null) {
			handler.sendEmptyMessage(100);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		final CoreConfig config = CoreMediator.getClientConfig();
		if (config == null || config.getHostInfoUrl().length() == 0) {
			return null;
		}
		// each host once, an IPv4-mapped address as its IPv4 address (as the map matches them)
		final Set<String> addresses = new LinkedHashSet<>();
		for (Object record : records) {
			addresses.add(UsageFormat.formatAddress(((UsageRecord) record).getRemoteAddress()).replace("::ffff:", ""));
		}
		try {
			final byte[] answer = NetworkRequests.post(config.getHostInfoUrl(),
					"ip=" + URLEncoder.encode(TextUtils.join(",", addresses), "UTF-8")
							+ "&p=" + URLEncoder.encode(TextUtils.join(",", Arrays.asList(properties)), "UTF-8"),
					TIMEOUT_MS);
			return answer != null ? new String(answer, "UTF-8") : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String answer) {
		if (handler != null) {
			final Message message = handler.obtainMessage(200);
			if (answer != null) {
				final Bundle data = new Bundle();
				data.putString("FEEDBACK_CONTENT", answer);
				message.setData(data);
			}
			handler.sendMessage(message);
		}
	}
}

package com.tm.util;

import android.os.Handler;
import android.util.SparseIntArray;

import com.tm.monitoring.feedback.QualityRequester;

import org.json.JSONObject;

/**
 * Sends a feedback request of the oldest generation's feedback screens through the
 * QualityRequester and posts the JSON answer to a handler. The service names are those of
 * QualityRequester's request types: "s2" speed test, "i2" incidents, "c2" incident comments,
 * "sr2" speed tests of others.
 */
public final class RequestSender {

	private RequestSender() {
	}

	/** Posts the answer as message what, with arg carried as arg1. */
	public static void sendRequest(String query, String method, String service, Handler handler, int what, int arg) {
		send(query, service, handler, what, what, arg, null);
	}

	/** Posts the answer under the id mapped to 200, a failure under the id mapped to 201. */
	public static void sendMappedRequest(String query, String method, String service, Handler handler, SparseIntArray ids) {
		send(query, service, handler, ids.get(200, -1), ids.get(201, -1), 0, null);
	}

	/** Posts the answer as message what, with the tag as arg1 (-1 without one). */
	public static void sendTaggedRequest(String query, String method, String service, Handler handler, int what, Integer tag) {
		send(query, service, handler, what, what, tag == null ? -1 : tag, tag);
	}

	private static void send(String query, String service, final Handler handler, final int what, final int failure,
			final int arg, Integer tag) {
		QualityRequester.RequestType type;
		if ("i2".equals(service)) {
			type = QualityRequester.RequestType.INCIDENTS;
		} else if ("c2".equals(service)) {
			type = QualityRequester.RequestType.INCIDENTS_COMMENTS;
		} else if ("sr2".equals(service)) {
			type = QualityRequester.RequestType.SPEEDTEST_OTHERS;
		} else {
			type = QualityRequester.RequestType.SPEEDTEST;
		}
		QualityRequester.sendRequest(query, type, new QualityRequester.IndexedResponseListener() {
			@Override
			public void onIndexedResponse(int i, JSONObject response) {
				onResponse(response);
			}

			@Override
			public void onResponse(JSONObject response) {
				handler.obtainMessage(what, arg, 0, response).sendToTarget();
			}

			@Override
			public void onError() {
				onFailure();
			}

			@Override
			public void onFailure() {
				handler.obtainMessage(failure, arg, 0, new JSONObject()).sendToTarget();
			}
		}, tag, -1);
	}
}

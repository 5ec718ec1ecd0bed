package com.tm.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * ServerHelper helps to communicate with TM's Server
 */
public abstract class ServerHelper {

	protected static final int MAX_STORED_RETRY_MESSAGES              = 30;                // limit of messages in backlog database for transmission retries
	/**
	 * This is 30 days in milliseconds, 2,592,000,000. The L suffixes keep the product in long,
	 * since it exceeds Integer.MAX_VALUE.
	 */
	protected static final long MAX_STORAGE_TIME_RETRY_MESSAGES       = 30L * 24L * 3600L * 1000L;
	protected static final int MAX_RETRANSMISSIONS_PER_BUNCH_WIFI     = 20;                // limit of retries per transmit bunch
	protected static final int MAX_RETRANSMISSIONS_PER_BUNCH_MOBILE   = 5;                 // limit of retries per transmit bunch
	protected static final int MAX_TRANSMISSION_ATTEMPTS              = 3;              // maximum allowed to process a message without a stable decision on transmission
	public  static final int ID_SERVICE_POST_PLAIN                    = 101;            // message types
	public  static final int ID_SERVICE_POST_PLAIN_IMMEDIATELY        = 102;
	public  static final int ID_SERVICE_POST_DEBUG                    = 103;
	public  static final int ID_MESSAGE_DONE                          = 200;
	public  static final int ID_MESSAGE_ERROR                         = 201;
	static final String SERVICE_POST_PLAIN                            = "PostPlain";

	private static final String TAG                                   = "RO.ServerHelper";
	private static final String STORE_MESSAGE = "/Services/StoreMessage/";
	private static final String INCIDENT_MESSAGE = "/Services/Incidents/";
	private static final String FEEDBACK_MESSAGE = "/EvneDex.Services/Feedback/";

	/**
	 * Send a post request to the server
	 *
	 * @param text    to send to the server
	 * @param service targeted service
	 * @param dbonly  do database storage only
	 * @param zone    defines the transfer characteristics of a message
	 * @param type    type of message
	 */
	public static void sendToServer(final String text, final int service, final boolean dbonly, final int zone, final int type) {
		try {
			// Each call starts its own thread and returns at once. The catch only covers failing
			// to create or start that thread.
			final Thread t = new Thread(new TransmitThread(text, service, dbonly, zone, type));
			t.start();
		} catch (final Exception e) {
			LOG.ee(TAG, "sendToServer: " + e.toString());
		}
	}

	/**
	 * Send a post request to the server
	 *
	 * @param text    to send to the server
	 * @param service targeted service
	 * @param zone    defines the transfer characteristics of a message
	 * @param type    type of message
	 */
	public static void sendToServer(final String text, final int service, final int zone, final int type) {
		sendToServer(text, service, false, zone, type);
	}

	/**
	 * Does nothing.
	 */
	public static void storeDBBacklog() {
	}

	/**
	 * Sends a HTTP GET or POST request to the server and re directs the feedback to the handler with the given id
	 *
	 * @param request content of the request
	 * @param getP    request type ("GET" or "POST")
	 * @param rType   requested service method
	 * @param handler target handler that gets the feedback
	 * @param id      id to send respond back
	 */
	public static void requestFeedback(final String request, final String getP, final String rType, final Handler handler, final int id) {
		// The single id is used for both success and error messages.
		requestFeedback(request, getP, rType, handler, id, null, id);
	}

	public static void requestFeedback(final String request, final String getP, final String rType, final Handler handler, final int id, final int commentIndex) {
		requestFeedback(request, getP, rType, handler, id, commentIndex, id);
	}

	public static void requestFeedback(final String request, final String getP, final String rType, final Handler handler, final SparseIntArray ids) {
		// A key missing from ids yields -1 as the message id.
		requestFeedback(request, getP, rType, handler, ids.get(ID_MESSAGE_DONE, -1), null, ids.get(ID_MESSAGE_ERROR, -1));
	}

	private static void requestFeedback(final String request, final String getP, final String rType, final Handler handler, final int id, final Integer commentIndex, final Integer error) {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					final TMConfiguration pref = TMCoreMediator.getTMConfiguration();

					String strURL = pref.getLZfeedback() + FEEDBACK_MESSAGE + rType;
					byte[] buffer = null;

					// GET with "s" goes to the feedback host, GET with "i" or "c" to the incidents
					// host, and POST to the third host. Any other combination leaves buffer null,
					// and the handler gets an empty JSON object under the success id.
					if("GET".equals(getP) && "s".equals(rType)){
						buffer = doGet(strURL, request);
					}else if("GET".equals(getP) && ("i".equals(rType)|| "c".equals(rType))){
						strURL = pref.getLZfeedbackI() + INCIDENT_MESSAGE + rType;
						buffer = doGet(strURL, request);
					} else if ("POST".equals(getP)) {
						strURL = pref.getLZfeedbackA() + FEEDBACK_MESSAGE + rType;
						buffer = doPost(strURL, request);
					}
					// An empty or absent body also yields an empty JSON object.
					if (null != buffer && buffer.length > 0) {
						String s = new String(buffer);
						// This turns objects sent as escaped strings into nested objects. For
						// example, "data":"{\"a\":1}" becomes "data":{"a":1}. Any string value
						// containing these sequences is rewritten as well.
						s = s.replace("\\\"", "\"");
						s = s.replace("\"{", "{");
						s = s.replace("}\"", "}");
						json = new JSONObject(s);
					}

					if (commentIndex == null) {
						// common case
						handler.obtainMessage(id, json).sendToTarget();
					} else {
						// specialcase
						final Bundle data = new Bundle();
						// Here the result reaches the handler as a string inside the Bundle, not
						// as the message object.
						data.putString("FB_INCIDENT_COMMENTS", json.toString());
						data.putInt("FB_INCIDENT_COMMENT_INDEX", commentIndex);
						final Message msg = new Message();
						msg.what = id;
						msg.setData(data);
						handler.sendMessage(msg);
					}
				} catch (final Exception e) {
					// Any failure, whether network or parsing, is reported under the error id with
					// an empty JSON object.
					handler.obtainMessage(error, new JSONObject()).sendToTarget();
				}
			}
		});
		t.start();
	}

	/**
	 * Executes a HTTP POST request
	 *
	 * @param strURL  requested url
	 * @param request content of the post request
	 * @return the response body
	 * @throws java.io.IOException due to problems such as a refused connections
	 */
	static byte[] doPost(final String strURL, final String request) throws IOException {
		final URL url = new URL(strURL);
		final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(request.length()));
		try {
			conn.connect();

			final OutputStream out = conn.getOutputStream();
			try {
				out.write(request.getBytes());
				out.flush();
			} finally {
				out.close();
			}

			// getInputStream throws IOException for HTTP error statuses, so those reach the caller as
			// exceptions.
			final InputStream is = conn.getInputStream();
			try {
				final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				// Reads until end of stream, so the whole body is held in memory.
				int pos = is.read(buffer);
				while (pos > -1) {
					outBuffer.write(buffer, 0, pos);
					pos = is.read(buffer);
				}
				return outBuffer.toByteArray();
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Executes a HTTP GET request
	 *
	 * @param strURL  requested url
	 * @param request content of the get request
	 * @return the response body
	 * @throws java.io.IOException due to problems such as a refused connections
	 */
	static byte[] doGet(final String strURL, final String request) throws IOException {
		// request is appended as it stands, so it must carry its own separator and encoding.
		final URL url = new URL(strURL + request);
		final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		try {
			conn.connect();

			final InputStream is = conn.getInputStream();
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int pos = is.read(buffer);
				while (pos > -1) {
					out.write(buffer, 0, pos);
					pos = is.read(buffer);
				}
				return out.toByteArray();
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}

	}

	/**
	 * Maps a given zone, to the corresponding hosts
	 *
	 * @param zone for requested hosts
	 * @return requested hosts with STORE_MESSAGE service
	 */
	static String[] zoneToHosts(final int zone) {
		final TMConfiguration pref = TMCoreMediator.getTMConfiguration();
		final String[] hosts;
		// Two entries are always returned. For the two special zones both entries are the same
		// host.
		if (26200 == zone) {
			hosts = new String[]{pref.getLZrealtime1() + STORE_MESSAGE, pref.getLZrealtime1() + STORE_MESSAGE};
		} else if (1 == zone) {
			hosts = new String[]{pref.getLZRTIncidents() + STORE_MESSAGE, pref.getLZRTIncidents() + STORE_MESSAGE};
		} else {
			// The parity of the clock decides which of the two hosts comes first, so the order
			// varies between calls.
			if (System.currentTimeMillis() % 2 == 0) {
				hosts = new String[]{pref.getLZ2() + STORE_MESSAGE, pref.getLZ1() + STORE_MESSAGE};
			} else {
				hosts = new String[]{pref.getLZ1() + STORE_MESSAGE, pref.getLZ2() + STORE_MESSAGE};
			}
		}
		return hosts;
	}

	public static String getDefaultFileNamePrefixForTestMessage(boolean _bStartWithHandsetModel)
	{
		String res = "";
		if (_bStartWithHandsetModel)
		{
			res += Build.MODEL + "_";
		}

		// Uses the default time zone and locale. A new formatter is built per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
		res += df.format(System.currentTimeMillis());

		return res;
	}
}

package com.tm.monitoring.feedback;

import android.os.Handler;
import android.util.SparseIntArray;

import com.tm.util.Codec;
import com.tm.util.DeviceInfo;
import com.tm.util.RequestSender;

import org.json.JSONObject;

/**
 * Sends location-based feedback requests. Replies go to the handler given at construction.
 */
public class TMFeedbackImmediate {

	private Handler mHandler;

	public static enum FeedbackType {
		SPEEDTEST, INCIDENTS, INCIDENTS_COMMENTS, SPEEDTEST_OTHERS;
	}

	/**
	 * @param	handler:
	 * 				Target handler to send raw data from server to caller
	 */
	public TMFeedbackImmediate(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Requests all incidents near the given location.
	 * @param	latitude:
	 * 				latitude of the location
	 * @param	longitude:
	 * 				longitude of the location
	 */
	public void requestIncidents(double latitude, double longitude) {
		// -1 fills the download speed slot, which only the SPEEDTEST request forwards.
		TMFeedbackImmediate.this.requestFeedback(latitude, longitude, TMFeedbackImmediate.FeedbackType.INCIDENTS, null, null, null, null, null, -1);
	}

	/**
	 * Requests feedback about a speed test result near the given location.
	 * @param	latitude:
	 * 				latitude of the location
	 * @param	longitude:
	 * 				longitude of the location
	 * @param	currentDownSpeed:
	 * 				download speed of the current speed test
	 */
	public void requestSpeedTest(double latitude, double longitude, int currentDownSpeed) {
		TMFeedbackImmediate.this.requestFeedback(latitude, longitude, TMFeedbackImmediate.FeedbackType.SPEEDTEST, null, null, null, null, null, currentDownSpeed);
	}

	/**
	 * Requests speed test results of others near the given location.
	 * @param	latitude:
	 * 				latitude of the location
	 * @param	longitude:
	 * 				longitude of the location
	 */
	public void requestSpeedTestOthers(double latitude, double longitude, String pageView, String contentType) {
		// pageView is sent as the "ct" field and contentType as the "ns" field.
		TMFeedbackImmediate.this.requestFeedback(latitude, longitude, TMFeedbackImmediate.FeedbackType.SPEEDTEST_OTHERS, null, null, null, pageView, contentType, -1);
	}

	/**
	 * Requests feedback by mode: 0 speed test, 1 incidents, 2 incident comments, 3 speed tests of
	 * others; any other mode posts an empty result.
	 */
	public void requestFeedback(double latitude, double longitude, int mode) {
		requestFeedback(latitude, longitude, mode, null, null, null);
	}

	/** As above, with the issue type, operator and comment id of an incident comments request. */
	public void requestFeedback(double latitude, double longitude, int mode, Integer issueType, String operator,
			Integer commentId) {
		FeedbackType[] types = FeedbackType.values();
		FeedbackType type = mode >= 0 && mode < types.length ? types[mode] : null;
		requestFeedback(latitude, longitude, type, issueType, operator, commentId, null, null, -1);
	}

	/**
	 * request data from server depending on tpye
	 * @param latitude
	 * 			Latidude of the test
	 * @param longitude
	 * 			Longitude of the test
	 * @param type
	 * 			Type of feedback
	 * @param issueType
	 * 			Issue type
	 * @param operator
	 * 			Network operator
	 * @param commentId
	 * 			Accepted commit id
	 * @param pageView
	 * 			string of webcontent
	 * @param contentType
	 * 			type of connection advance or general
	 * @param currentDownSpeed
	 * 			speed download speedtest result
	 */
	private void requestFeedback(double latitude, double longitude, TMFeedbackImmediate.FeedbackType type, Integer issueType, String operator,
			Integer commentId, String pageView, String contentType, int currentDownSpeed) {
		// A country code that is missing or not two characters long is sent as two spaces, so the
		// cc field always has two characters.
		String cc = DeviceInfo.getCountryCode();
		if (cc == null || cc.length() != 2) {
			cc = "  ";
		}

		String srv;

		if (type == TMFeedbackImmediate.FeedbackType.SPEEDTEST) {
			srv = "s2";
			String params = TMFeedbackImmediate.this.feedbackRequestStringGeneral(latitude, longitude, cc);
			RequestSender.sendRequest(params, "GET", srv, mHandler, 601, currentDownSpeed);
		} else if (type == TMFeedbackImmediate.FeedbackType.INCIDENTS) {
			srv = "i2";
			String params = TMFeedbackImmediate.this.feedbackRequestStringGeneral(latitude, longitude, cc);
			// Pairs 200 with 601 and 201 with 502 for sendMappedRequest. SPEEDTEST_OTHERS builds
			// the same pairs.
			SparseIntArray results = new SparseIntArray();
			results.append(200, 601);
			results.append(201, 502);
			RequestSender.sendMappedRequest(params, "GET", srv, mHandler, results);
		} else if (type == TMFeedbackImmediate.FeedbackType.INCIDENTS_COMMENTS) {
			srv = "c2";
			String params = TMFeedbackImmediate.this.feedbackRequestStringIncidentFeedback(latitude, longitude, cc, issueType, operator);
			// commentId is passed to sendTaggedRequest together with message code 601.
			RequestSender.sendTaggedRequest(params, "GET", srv, mHandler, 601, commentId);
		} else if (type == TMFeedbackImmediate.FeedbackType.SPEEDTEST_OTHERS) {
			srv = "sr2";
			String params = TMFeedbackImmediate.this.feedbackRequestStringSpeedTestFeedback(latitude, longitude, cc, pageView, contentType);
			SparseIntArray results = new SparseIntArray();
			results.append(200, 601);
			results.append(201, 502);
			RequestSender.sendMappedRequest(params, "GET", srv, mHandler, results);
		} else {
			// Every enum value has a branch above, so this runs only for a null type. The handler
			// then gets an empty JSONObject under 601 and no request is sent.
			mHandler.obtainMessage(601, new JSONObject()).sendToTarget();
		}
	}

	/**
	 * Create a String object with the given parameters
	 * @param latitude
	 * 			Latitude of the test
	 * @param longitude
	 * 			Longitude of the test
	 * @param cc
	 * 			Country code
	 * @return String object
	 */
	private static String feedbackRequestStringGeneral(double latitude, double longitude, String cc) {
		// The "?" prefix turns the encoded bytes into a query string. new String decodes them with
		// the platform default charset.
		return "?" + new String(TMFeedbackImmediate.feedbackRequest(latitude, longitude, cc, null, null, null, null));
	}

	/**
	 * Create a String object with the given parameters
	 * @param latitude
	 * 			Latitude of the test
	 * @param longitude
	 * 			Longitude of the test
	 * @param cc
	 * 			Country code
	 * @return String object
	 */
	private static String feedbackRequestStringSpeedTestFeedback(double latitude, double longitude, String cc, String content, String contentType) {
		return "?" + new String(TMFeedbackImmediate.feedbackRequest(latitude, longitude, cc, null, null, content, contentType));
	}

	/**
	 * Create a String object with the given parameters
	 * @param latitude
	 * 			Latitude of the test
	 * @param longitude
	 * 			Longitude of the test
	 * @param cc
	 * 			Country code
	 * @param issueType
	 * 			Issue type
	 * @param operator
	 * 			Network operator
	 * @return String object
	 */
	private static String feedbackRequestStringIncidentFeedback(double latitude, double longitude, String cc, Integer issueType, String operator) {
		return "?" + new String(TMFeedbackImmediate.feedbackRequest(latitude, longitude, cc, issueType, operator, null, null));
	}

	/**
	 * Create a String object with information of the tests
	 * @param latitude
	 * 			Latitude of the test
	 * @param longitude
	 * 			Longitude of the test
	 * @param cc
	 * 			Country code
	 * @param issueType
	 * 			Issue type
	 * @param operator
	 * 			Network operator
	 * @param content
	 * 			string of webcontent
	 * @return String object
	 */
	private static byte[] feedbackRequest(double latitude, double longitude, String cc, Integer issueType, String operator, String content, String contentType) {
		// Fields are "key=value;" pairs in a fixed order. Latitude 48.1, longitude 11.5 and cc
		// "DE" give "lat=48.1;lon=11.5;cc=DE;" before encoding, with doubles in Double.toString
		// format.
		StringBuilder requestString = new StringBuilder();
		requestString.append("lat=").append(latitude).append(";");
		requestString.append("lon=").append(longitude).append(";");
		requestString.append("cc=").append(cc).append(";");
		if (issueType != null) {
			requestString.append("it=").append(issueType).append(";");
		}
		// Optional fields are left out when null or empty, and are lowercased with the default
		// locale.
		if (operator != null && operator.length() > 0) {
			requestString.append("pv=").append(operator.toLowerCase()).append(";");
		}
		if (content != null && content.length() > 0) {
			requestString.append("ct=").append(content.toLowerCase()).append(";");
		}
		if (contentType != null && contentType.length() > 0) {
			requestString.append("ns=").append(contentType.toLowerCase()).append(";");
		}
		// Only the encoded form of the string is returned.
		return Codec.encode(requestString.toString());
	}

}

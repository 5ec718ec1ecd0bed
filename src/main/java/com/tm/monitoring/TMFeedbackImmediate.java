/*
 * Requests feedback data from a server by building a semicolon-separated key=value query. The
 * query is encoded with TimeFormatter.encode and sent as a GET through HttpRequester. Results go
 * to the Handler given at construction. Each of the four public methods picks a mode of
 * requestFeedback, which decides which optional fields are included and which HttpRequester
 * variant sends the request.
 */
package com.tm.monitoring;

import android.os.Handler;
import android.util.SparseIntArray;

import com.tm.util.format.HttpRequester;
import com.tm.util.format.NetworkUtils;
import com.tm.util.format.TimeFormatter;

import org.json.JSONObject;

public class TMFeedbackImmediate
{
	private Handler mHandler;

	public TMFeedbackImmediate(Handler handler)
	{
		mHandler = handler;
	}

	private static byte[] feedbackRequest(double lat, double lng, String cc,
			Integer inactivityTimeout, String provider, String contentType,
			String networkSpeed)
	{
		// lat, lon and cc are always written in this order; it, pv, ct and ns follow only when
		// set, with string values lowercased. For example lat 48.1, lng 11.5, cc "de" and provider
		// "GPS" give "lat=48.1;lon=11.5;cc=de;pv=gps;" before encoding.
		StringBuilder sb = new StringBuilder();
		sb.append("lat=" + lat + ";");
		sb.append("lon=" + lng + ";");
		sb.append("cc=" + cc + ";");
		if (inactivityTimeout != null)
		{
			sb.append("it=" + inactivityTimeout + ";");
		}
		if (provider != null && provider.length() > 0)
		{
			sb.append("pv=" + provider.toLowerCase() + ";");
		}
		if (contentType != null && contentType.length() > 0)
		{
			sb.append("ct=" + contentType.toLowerCase() + ";");
		}
		if (networkSpeed != null && networkSpeed.length() > 0)
		{
			sb.append("ns=" + networkSpeed.toLowerCase() + ";");
		}
		return TimeFormatter.encode(sb.toString());
	}

	private static String feedbackRequestStringGeneral(double lat, double lng,
			String cc)
	{
		// new String(byte[]) decodes the encoded bytes with the platform default charset.
		return "?"
				+ new String(feedbackRequest(lat, lng, cc, null, null, null,
						null));
	}

	private static String feedbackRequestStringIncidentFeedback(double lat,
			double lng, String cc, Integer inactivityTimeout, String provider)
	{
		return "?"
				+ new String(feedbackRequest(lat, lng, cc, inactivityTimeout,
						provider, null, null));
	}

	private static String feedbackRequestStringSpeedtestFeedback(double lat,
			double lng, String cc, String contentType, String networkType)
	{
		return "?"
				+ new String(feedbackRequest(lat, lng, cc, null, null,
						contentType, networkType));
	}

	/**
	 * Request concrete feedback counters depending on the mode parameter
	 * 
	 * @param lat
	 *            latitude
	 * @param lng
	 *            longitude
	 * @param mode
	 *            - 0 = regular feedback, 1 = immediate general feedback,
	 *            2 = immediate incident feedback, 3 = speedtest feedback
	 */
	private void requestFeedback(double lat, double lng, int mode,
			Integer inactivityTimeout, String provider, Integer timeout,
			String contentType, String networkSpeed, int tm_timeout)
	{
		String cc = NetworkUtils.getCountryCode();
		// A missing or non-two-letter country code becomes two spaces, so the cc field always has
		// length 2.
		if (cc == null || cc.length() != 2)
		{
			cc = "  ";
		}
		if (mode == 0)
		{
			// Regular feedback
			HttpRequester.sendRequest(feedbackRequestStringGeneral(lat, lng, cc),
					"GET", "s2", mHandler, tm_timeout);
		}
		else if (mode == 1)
		{
			// Immediate general feedback
			String url = feedbackRequestStringGeneral(lat, lng, cc);
			SparseIntArray intentions = new SparseIntArray();
			// This maps HTTP status 200 to 601 and 201 to 502 for sendRequestWithResponseCodes;
			// mode 3 uses the same mapping.
			intentions.append(200, 601);
			intentions.append(201, 502);

			HttpRequester.sendRequestWithResponseCodes(url, "GET", "i2", mHandler, intentions);
		}
		else if (mode == 2)
		{
			// Immediate incident feedback
			HttpRequester.sendRequestWithTimeout(feedbackRequestStringIncidentFeedback(lat,
					lng, cc, inactivityTimeout, provider), "GET", "c2",
					mHandler, timeout);
		}
		else if (mode == 3)
		{
			String st1 = feedbackRequestStringSpeedtestFeedback(lat, lng,
					cc, contentType, networkSpeed);
			SparseIntArray intentions = new SparseIntArray();
			intentions.append(200, 601);
			intentions.append(201, 502);
			HttpRequester.sendRequestWithResponseCodes(st1, "GET", "sr2",
					mHandler, intentions);
		}
		else
		{
			// Unknown mode: report an empty result
			mHandler.obtainMessage(601, new JSONObject()).sendToTarget();
		}
	}

	public final void requestGeneralFeedback(double lat, double lng)
	{
		// Only mode 0 reads tm_timeout, so the -1 passed here and in the next two methods is not
		// used.
		requestFeedback(lat, lng, 1, null, null, null, null, null, -1);
	}

	public final void requestIncidentFeedback(double lat, double lng,
			Integer inactivityTimeout, String provider, Integer timeout)
	{
		// timeout goes unchanged to sendRequestWithTimeout and may be null.
		requestFeedback(lat, lng, 2, inactivityTimeout, provider, timeout,
				null, null, -1);
	}

	public final void requestSpeedtestFeedback(double lat, double lng,
			String contentType, String networkSpeed)
	{
		requestFeedback(lat, lng, 3, null, null, null, contentType,
				networkSpeed, -1);
	}

	public final void requestFeedbackWithTimeout(double lat, double lng)
	{
		// Mode 0 is the only path that passes tm_timeout, here 5000, to sendRequest.
		requestFeedback(lat, lng, 0, null, null, null, null, null, 5000);
	}
}

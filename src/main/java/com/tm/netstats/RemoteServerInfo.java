package com.tm.netstats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a location service tells about a remote host: its address, country, region, city and
 * coordinates, and its zip, metro and area codes.
 */
final class RemoteServerInfo {

	String ip;
	String countryCode;
	String countryName;
	String regionCode;
	String regionName;
	String city;
	Double latitude;
	Double longitude;
	String zipCode;
	String metroCode;
	String areaCode;

	/**
	 * The hosts of an answer (a JSON array of objects with the requested properties), null when
	 * there is none or it cannot be read.
	 */
	static List parse(String answer) {
		if (answer == null || answer.length() == 0) {
			return null;
		}
		try {
			final JSONArray hosts = new JSONArray(answer);
			final List<RemoteServerInfo> infos = new ArrayList<>();
			for (int i = 0; i < hosts.length(); i++) {
				final JSONObject host = hosts.getJSONObject(i);
				final RemoteServerInfo info = new RemoteServerInfo();
				info.ip = host.optString("ip", null);
				info.countryCode = host.optString("cc", null);
				info.countryName = host.optString("cn", null);
				info.regionCode = host.optString("rc", null);
				info.regionName = host.optString("r", null);
				info.city = host.optString("c", null);
				info.latitude = host.has("lat") ? host.optDouble("lat") : null;
				info.longitude = host.has("lon") ? host.optDouble("lon") : null;
				infos.add(info);
			}
			return infos;
		} catch (JSONException e) {
			return null;
		}
	}
}

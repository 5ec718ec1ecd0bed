/*
 * Describes a test server: a URL template, how many numbered servers share it, and an inclusive
 * range of values it applies to. getUrl fills in a server number chosen from the clock, and
 * getHost takes the host from that URL. matches and isDefault test the range.
 */
package com.tm.network.probe;

import com.tm.system.SystemInfo;

import java.net.URL;

public class ServerEndpoint {

	private int	rangeMax;
	private int	rangeMin;
	private String	urlTemplate;
	private int	serverCount;
	private String	description;

	public ServerEndpoint() {
		this(1001, "", 1, "");
	}

	public ServerEndpoint(int min, String url, int serverCount, String desc) {
		// the range is encoded as rangeMin * 1000 + rangeMax
		this.rangeMin = min / 1000;
		// Example: 5010 gives a minimum of 5 and a maximum of 10, and the default 1001 gives the
		// range 1..1.
		this.rangeMax = min % 1000;
		this.urlTemplate = url;
		// Kept at least 1, so the modulo in getUrl never divides by zero.
		this.serverCount = Math.max(1, serverCount);
		this.description = desc;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {

		if (urlTemplate == null) {
			return null;
		}

		String result = urlTemplate;

		if (serverCount > 1) {

			// With 3 servers, timestamp remainders 0, 1 and 2 map to 3, 1 and 2, so the index
			// always falls in 1..serverCount.
			int serverIdx =
				(int) (SystemInfo.getCurrentTimestamp() % serverCount);

			serverIdx = serverIdx == 0 ? serverCount : serverIdx;

			result = result.replace("[SERVER_IDX]", String.valueOf(serverIdx));
		}

		return result.trim();
	}

	/**
	 * Host part of getUrl, found the same way as GatewayProbe.extractHost does.
	 */
	public String getHost() {
		String url = getUrl();
		if (url == null) {
			return null;
		}
		try {
			// A URL that parses with a non-empty host returns that host. Otherwise the scheme and
			// path are stripped by hand below.
			String host = new URL(url).getHost();
			if (host != null && host.length() > 0) {
				return host.trim();
			}
		} catch (Exception exception) {
			// not a URL: strip scheme and path by hand
		}
		String partial = url.trim();
		if (partial.toLowerCase().startsWith("https://"))
			partial = partial.substring("https://".length());
		else if (partial.toLowerCase().startsWith("http://"))
			partial = partial.substring("http://".length());
		int slashIdx = partial.indexOf("/");
		// Requiring slashIdx > 0 keeps a leading slash from cutting the host down to an empty
		// string.
		if (slashIdx > 0)
			partial = partial.substring(0, slashIdx);
		return partial.trim();
	}

	public boolean isDefault() {
		// True only for the range 0..0, which comes from an encoded value of 0.
		return rangeMin == 0 && rangeMax == 0;
	}

	public boolean matches(int value) {
		// Both bounds are inclusive, so for the range 5..10 both matches(5) and matches(10) are
		// true.
		return (value >= rangeMin && rangeMax >= value);
	}
}

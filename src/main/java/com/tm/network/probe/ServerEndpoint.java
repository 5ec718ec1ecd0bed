package com.tm.network.probe;

import com.tm.system.SystemInfo;

public class ServerEndpoint {

	private int	rangeMax;
	private int	rangeMin;
	private String	urlTemplate;
	private int	serverCount;
	private String	description;

	public ServerEndpoint() {
		// 1001 decodes to the range 1..1.
		this(1001, "", 1, "");
	}

	public ServerEndpoint(int min, String url, int serverCount, String desc) {
		// the range is encoded as rangeMin * 1000 + rangeMax
		this.rangeMin = min / 1000;
		this.rangeMax = min % 1000;
		this.urlTemplate = url;
		// At least one server, even for zero or negative input.
		this.serverCount = Math.max(1, serverCount);
		this.description = desc;
	}

	public String getDescription() {
		return description;
	}

	String resolveUrl() {

		if (urlTemplate == null) {
			return null;
		}

		String result = urlTemplate;

		if (serverCount > 1) {

			// With serverCount 3, remainders 0, 1, 2 become 3, 1, 2, so the index runs from 1 to
			// serverCount.
			int serverIdx =
				(int) (SystemInfo.getCurrentTimestamp() % serverCount);

			serverIdx = serverIdx == 0 ? serverCount : serverIdx;

			result = result.replace("[SERVER_IDX]", String.valueOf(serverIdx));
		}

		return result.trim();
	}

	/**
	 * True only for an encoded value below 1, such as 0.
	 */
	public boolean isEmptyRange() {
		return rangeMin == 0 && rangeMax == 0;
	}

	public boolean isInRange(int value) {
		return (value >= rangeMin && rangeMax >= value);
	}
}

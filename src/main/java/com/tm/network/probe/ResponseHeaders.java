/*
 * Stores parsed response headers as a flat list of alternating names and values. Content-Type and
 * Content-Length are looked up on demand and then cached in their fields. The status code is set
 * separately by the parser through setStatusCode.
 */
package com.tm.network.probe;

import java.util.ArrayList;

public final class ResponseHeaders {

	ArrayList<String> headerList;
	int contentLength;
	String contentType;
	private int statusCode;

	public ResponseHeaders() {
		this.headerList = new ArrayList<String>();
		this.contentLength = -1;
		this.contentType = null;
	}

	public void addHeader(String headerName, String headerValue) {
		// Values are trimmed but names are not. Duplicate names are all kept, and lookups return
		// the first match.
		this.headerList.add(headerName);
		this.headerList.add(headerValue.trim());
	}

	public String getContentType() {

		if (contentType != null) {
			return this.contentType;
		}

		// Stepping by two from 0 up to size - 1 visits each name with its value. When nothing is
		// found, "" is cached, so later calls skip the scan.
		final int last = headerList.size() - 1;
		int i = 0;
		while (i < last) {

			String name = headerList.get(i);
			String value = headerList.get((1 + i));

			if ("Content-Type".equalsIgnoreCase(name)) {
				contentType = value;
				break;
			}

			i += 2;
		}

		if (contentType == null) {
			contentType = "";
		}

		return contentType;
	}

	public int getContentLength() {

		// Only a non-negative value counts as cached. Without the header the value stays -1, and
		// every call scans the list again.
		if (contentLength >= 0) {
			return contentLength;
		}

		final int last = headerList.size() - 1;
		int i = 0;
		while (i < last) {

			String name = headerList.get(i);
			String value = headerList.get((1 + i));

			if ("Content-Length".equalsIgnoreCase(name)) {

				try {
					contentLength = Integer.parseInt(value);
					break;
				} catch (Exception ex) {
					// An unparsable value sets 0 and the scan continues, so a later valid
					// Content-Length still replaces it.
					contentLength = 0;
				}
			}

			i += 2;
		}

		return contentLength;
	}

	public ResponseHeaders setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getResponseCode() {
		return getStatusCode();
	}
}

package com.tm.speedtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * One HTTP GET over a plain socket, timed step by step: connect (handshake), request, response
 * headers and content. {@link #getResult} hands the timings and the outcome on.
 */
class STHttpConnection {

	private static final int TIMEOUT_MS = 15000;

	/** The status line and the headers of the response. */
	static class ResponseHeaders {
		int statusCode;
		int contentLength = -1;
		int length;
	}

	final ResponseHeaders responseHeaders = new ResponseHeaders();
	private final URL url;
	private final ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private Socket socket;
	private long startTs;
	private long connectedTs;
	private long firstByteTs;

	STHttpConnection(final URL _url) {
		url = _url;
	}

	void connect() throws IOException {
		startTs = System.currentTimeMillis();
		socket = new Socket();
		final int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
		socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
		socket.setSoTimeout(TIMEOUT_MS);
		connectedTs = System.currentTimeMillis();
	}

	void sendRequestHeaders() throws IOException {
		final String path = url.getFile().length() > 0 ? url.getFile() : "/";
		final OutputStream out = socket.getOutputStream();
		out.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.flush();
	}

	/** Reads up to the empty line that ends the headers. */
	void readResponseHeaders() throws IOException {
		final InputStream in = socket.getInputStream();
		int state = 0;
		int b;
		while (state < 4 && (b = in.read()) != -1) {
			if (firstByteTs == 0) firstByteTs = System.currentTimeMillis();
			headerBytes.write(b);
			state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : (b == '\r' ? 1 : 0);
		}
		if (state < 4) throw new IOException("incomplete response headers");
	}

	void parseResponseHeaders() throws IOException {
		final String[] lines = headerBytes.toString("US-ASCII").split("\r\n");
		final String[] status = lines[0].split(" ");
		if (status.length < 2 || !status[0].startsWith("HTTP/")) throw new IOException("bad status line: " + lines[0]);
		responseHeaders.statusCode = Integer.parseInt(status[1].trim());
		responseHeaders.length = headerBytes.size();
		for (final String line : lines) {
			final int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				responseHeaders.contentLength = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
	}

	/** Reads the body: Content-Length bytes when given, else to the end of the stream. */
	void readContent() throws IOException {
		final InputStream in = socket.getInputStream();
		final byte[] buffer = new byte[4096];
		int n;
		while ((responseHeaders.contentLength < 0 || content.size() < responseHeaders.contentLength)
				&& (n = in.read(buffer)) != -1) {
			content.write(buffer, 0, n);
		}
	}

	void close() {
		try {
			if (socket != null) socket.close();
		} catch (final IOException e) {
			// already closed
		}
	}

	STHttpConnectionResult getResult(final int _error, final String _errMsg) {
		final STHttpConnectionResult result = new STHttpConnectionResult();
		result.msg = content.toString();
		result.handshakeDelay = connectedTs > 0 ? (int) (connectedTs - startTs) : -1;
		result.delay = firstByteTs > 0 ? (int) (firstByteTs - startTs) : -1;
		result.contentLength = responseHeaders.contentLength;
		result.headerLength = responseHeaders.length;
		result.httpCode = responseHeaders.statusCode;
		result.byteCount = content.size();
		result.errorCode = _error;
		result.errorMsg = _errMsg == null ? "" : _errMsg;
		return result;
	}
}

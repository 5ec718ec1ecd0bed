/*
 * Times one plain HTTP GET over a raw socket and reports how long each phase took. Callers run
 * connect, sendRequest, readResponseHeaders, parseResponseHeaders, readContent and close in that
 * order, then call getResult or buildResult. Each step reads fields that the earlier one set, such
 * as the socket streams, the shared 8192-byte buffer, bytesRead and the header end offset kept in
 * statusCode. Every step logs start and end timestamps under a phase name through recordPhase.
 * phaseDuration later pairs these by name to fill the delay section of the debug string.
 */
package com.tm.network.probe;

import com.tm.router.query.ProbeRequest;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.LineSeparators;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpProbe {

	private long								startTime;
	private long								endTime;
	private int									timeout;
	URL						url;
	InputStream							input;
	byte[]				requestBytes;
	/**
	 * The order of this array fixes the order of the eight durations in the delay{} section built
	 * by buildDebugString.
	 */
	private static final String[]	PHASE_NAMES		= new String[]{"connect", "dns lookup",
		"tcp handshake", "send request", "read response header", "parse response header",
		"read content", "read stream"};

	private static final TimeZone	GMT_ZONE	= TimeZone.getTimeZone("GMT");
	/**
	 * Stays null if date formatting throws. In that case buildRequest leaves out the
	 * If-Modified-Since line.
	 */
	private String					ifModifiedSinceString;
	private Socket							socket;
	private OutputStream			output;
	private int									bytesRead;
	byte[]					buffer;
	private ResponseHeaders			headers;
	/**
	 * Holds the byte offset where the header block ends, not the HTTP status, which is kept in
	 * headers. parseResponseHeaders and readContent read the offset from here.
	 */
	private int									statusCode;
	private int									contentLength;
	/**
	 * addressCount is how many addresses DNS returned and connectIndex is which of them accepted
	 * the connection. remaining_addresses holds that address's raw bytes, which the debug string
	 * prints in dotted form.
	 */
	private int									addressCount;
	private int									connectIndex;
	private byte[]	remaining_addresses;
	private long[]								phaseTimes;
	private String[]					phaseLabels;
	private int									phaseCount;

	public HttpProbe(URL url) {
		this(url, 30000);
	}

	public HttpProbe(URL url, int timeout) {

		this.url = url;
		this.timeout = timeout;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			dateFormat.setTimeZone(GMT_ZONE);

			// 172800000 ms is 48 hours, so the request asks for content changed within the last
			// two days.
			long dateOffset = SystemInfo.getCurrentTimestamp() - 172800000L;

			ifModifiedSinceString = dateFormat.format(new Date(dateOffset));

		} catch (Exception localException) {
		}

		requestBytes = buildRequest(url, ifModifiedSinceString);

		buffer = new byte[8192];
		headers = new ResponseHeaders();

		// Room for 32 timestamps, i.e. 16 start/end pairs, at first. recordPhase grows the tables when full.
		phaseTimes = new long[32];
		phaseLabels = new String[32];
	}

	public void connect() throws IOException {

		String host = url.getHost();
		int port = url.getPort();

		// getPort returns -1 when the URL has no port, so this falls back to 80.
		port = (port > 0 ? port : 80);

		long phaseStart = SystemInfo.getCurrentTimestamp();
		startTime = phaseStart;

		InetAddress[] addresses = InetAddress.getAllByName(host);
		long phaseEnd = SystemInfo.getCurrentTimestamp();

		// The "connect" start and the "dns lookup" start share one timestamp, so DNS time is
		// counted from the top of connect.
		recordPhase("connect", phaseStart);
		recordPhase("dns lookup", phaseStart);
		recordPhase("dns lookup", phaseEnd);

		addressCount = addresses.length;
		Socket connectedSocket = null;

		// Each address is tried in turn with the full timeout. A failure moves on to the next
		// address, and only the failure of the last one is rethrown.
		for (int i = 0; i < addressCount; i++) {

			connectedSocket = new Socket();

			InetAddress address = addresses[i];

			try {
				phaseStart = SystemInfo.getCurrentTimestamp();

				InetSocketAddress socketAddress = new InetSocketAddress(address, port);
				connectedSocket.connect(socketAddress, timeout);

				phaseEnd = SystemInfo.getCurrentTimestamp();

				connectIndex = i;
				remaining_addresses = address.getAddress();

				break;

			} catch (IOException e) {
				if (i == addressCount - 1) {
					throw e;
				}
			}
		}

		// This is reached with null only when DNS returned no addresses, because a failed last
		// attempt has already thrown.
		if (connectedSocket == null) {
			throw new IOException("Can't establish connection");
		}

		// phaseStart and phaseEnd here come from the attempt that succeeded, so time spent on
		// failed attempts is not counted as handshake time.
		recordPhase("tcp handshake", phaseStart);
		recordPhase("tcp handshake", phaseEnd);

		socket = connectedSocket;
		socket.setReceiveBufferSize(8192);
		socket.setKeepAlive(false);

		input = socket.getInputStream();
		output = socket.getOutputStream();

		long now = SystemInfo.getCurrentTimestamp();
		// Closes the "connect" pair opened at the start, so connect time covers DNS, every attempt
		// and stream setup.
		recordPhase("connect", now);
	}

	public void sendRequest() throws IOException {

		long phaseStart = SystemInfo.getCurrentTimestamp();

		output.write(requestBytes);
		output.flush();

		long phaseEnd = SystemInfo.getCurrentTimestamp();

		recordPhase("send request", phaseStart);
		recordPhase("send request", phaseEnd);

	}

	public int readResponseHeaders() throws IOException {

		long phaseStart = SystemInfo.getCurrentTimestamp();

		int offset = 0;
		int bufferSize;

		// readStream also records a "read stream" pair for each read, so that phase adds up across
		// header and body reads.
		int bytesReceived = readStream(input, buffer, 0, bufferSize = buffer.length,this);
		int headerEndIndex = -1;

		// Reads are appended at offset until the blank line after the headers shows up in
		// buffer[0..bytesRead). Each search rescans from 0, so a CRLF pair split across two reads
		// is still found.
		for (; bytesReceived > 0; bytesReceived =
			readStream(input, buffer, offset, bufferSize,this)) {

			bytesRead += bytesReceived;

			if ((headerEndIndex =
				indexOfSequence(buffer, 0, bytesRead, LineSeparators.DOUBLE_CRLF)) >= 0) {
				break;
			}

			offset += bytesReceived;
			bufferSize -= bytesReceived;
		}

		// If the stream ends before a blank line, the first CRLF is used as the header end. With
		// no CRLF at all the response is rejected.
		if (headerEndIndex < 0) {
			headerEndIndex = indexOfSequence(buffer, 0, bytesRead, LineSeparators.CRLF);
			if (headerEndIndex < 0) {
				throw new IOException("Invalid response headers");
			}
		}

		// Example: for "HTTP/1.1 200 OK\r\nA: b\r\n\r\n" the blank line starts at index 21, so 21
		// is kept here and returned.
		statusCode = headerEndIndex;

		long phaseEnd = SystemInfo.getCurrentTimestamp();
		recordPhase("read response header", phaseStart);
		recordPhase("read response header", phaseEnd);

		return headerEndIndex;
	}

	public void parseResponseHeaders() throws Exception {

		long phaseStart = SystemInfo.getCurrentTimestamp();

		int headerEnd = statusCode;
		int position = 0;

		int lineEnd = indexOfSequence(buffer, 0, headerEnd, LineSeparators.CRLF);
		if (lineEnd < 0) {
			lineEnd = headerEnd;
		}

		// the status code sits between the first two spaces of the status line
		int spaceIndex = indexOf(buffer, position, lineEnd, (byte) 32);
		spaceIndex = indexOf(buffer, position = spaceIndex + 1, lineEnd, (byte) 32);
		// For "HTTP/1.1 200 OK" the spaces are at 8 and 12, which gives the substring starting at
		// 9 with length 3, "200". Integer.parseInt throws on anything non-numeric, and that ends
		// parsing.
		String statusLine = new String(buffer, position, spaceIndex - position);

		headers.setStatusCode(Integer.parseInt(statusLine));
		position = lineEnd + LineSeparators.CRLF.length;
		String fieldName;
		String fieldValue;
		int headerIndex;

		// Searching up to headerEnd + 2 lets the CRLF that begins the blank line end the last
		// header line. In the example, "A: b" ends at 21, and the next search from 23 finds
		// nothing.
		while ((headerIndex =
			indexOfSequence(buffer, position, headerEnd + LineSeparators.CRLF.length, LineSeparators.CRLF)) >= 0) {

			int colonIndex = indexOf(buffer, position, headerIndex, (byte) 58);

			// A line without a colon is kept whole as a value under an empty name.
			if (colonIndex > 0) {
				fieldName = new String(buffer, position, colonIndex - position);
				// The value starts right after the colon, as in "Name: value". addHeader trims
				// the rest.
				fieldValue =
					new String(buffer, colonIndex + 1, headerIndex - colonIndex - 1);
			} else {
				fieldName = "";
				fieldValue = new String(buffer, position, headerIndex - position);
			}

			headers.addHeader(fieldName, fieldValue);
			position = headerIndex + LineSeparators.CRLF.length;
		}

		long phaseEnd = SystemInfo.getCurrentTimestamp();
		recordPhase("parse response header", phaseStart);
		recordPhase("parse response header", phaseEnd);
	}

	public void readContent() throws IOException {

		long phaseStart = SystemInfo.getCurrentTimestamp();

		// contentLength starts at 0, so this takes the header's value. getContentLength gives -1
		// when there is no Content-Length header.
		contentLength += headers.getContentLength();

		// bytesRead already includes the bytes read with the headers, so the header size is added
		// to the target. Body reads overwrite the buffer from index 0 because only the count is kept.
		while (bytesRead < statusCode + LineSeparators.DOUBLE_CRLF.length + contentLength) {

			int bytesReceived = readStream(input, buffer, 0, buffer.length,this);

			// With the header end at 21 and a length of 100, reading stops once bytesRead reaches
			// 125, or earlier when the server closes the stream, as the request's Connection:
			// close header allows.
			if (bytesReceived <= 0) {
				break;
			}

			bytesRead += bytesReceived;
		}

		long phaseEnd = SystemInfo.getCurrentTimestamp();
		recordPhase("read content", phaseStart);
		recordPhase("read content", phaseEnd);
	}

	public void close() {

		// endTime is set only here, so the total time in the result means something only after
		// close has run.
		endTime = SystemInfo.getCurrentTimestamp();

		DataCodec.closeQuietly(input);
		DataCodec.closeQuietly(output);

		// The socket is set to null after closing, so a second close returns early here.
		if (socket == null) {
			return;
		}

		try {
			socket.close();
		} catch (IOException ex) {
		} finally {
			socket = null;
		}
	}

	private void recordPhase(String phaseName, long timestamp) {

		// A negative phaseCount turns recording off.
		if (phaseCount < 0) {
			return;
		}

		// When the tables are full they double in size, for example from 32 to 64 entries, and
		// earlier pairs keep their positions.
		if (phaseCount >=phaseLabels.length) {
			phaseTimes = Arrays.copyOf(phaseTimes, phaseTimes.length * 2);
			phaseLabels = Arrays.copyOf(phaseLabels, phaseLabels.length * 2);
		}

		phaseTimes[phaseCount] = timestamp;
		phaseLabels[phaseCount] = phaseName;
		phaseCount++;
	}

	public ProbeRequest getResult() {
		return buildResult(0, "");
	}

	/**
	 * Copies the measurements into a ProbeRequest through its setters: the debug string, total
	 * time, handshake time, the raw contentLength field of the headers, HTTP status, header end
	 * offset, total bytes read, and the error code and message. A null message becomes "".
	 */
	public ProbeRequest buildResult(int errorCode, String errorMessage) {

		ProbeRequest request = new ProbeRequest();

		if (errorMessage == null) {
			errorMessage = "";
		}

		request.setHost(buildDebugString(errorCode, errorMessage))
			.setCount((int) (endTime - startTime))
			.setInterval(phaseDuration("tcp handshake"))
			.setTtl(headers.contentLength)
			.setRetries(headers.getStatusCode())
			.setPayloadSize(statusCode)
			.setMaxHops(bytesRead)
			.setPort(errorCode)
			.setLabel(errorMessage);

		return request;
	}

	private String buildDebugString(int errorCode, String errorMessage) {

		StringBuilder builder = new StringBuilder();
		builder.append("delay{");

		// Builds "delay{d1#...#d8#total}", where total is endTime minus startTime.
		int len =PHASE_NAMES.length;
		for (int i = 0; i <len; i++) {
			String phase = PHASE_NAMES[i];
			int duration = phaseDuration(phase);

			builder.append(duration);
			builder.append("#");
		}
		int measuredTime = (int) (endTime - startTime);

		builder.append(measuredTime);
		builder.append("}");

		// The val section holds status, content length, content type, header end, bytes read,
		// address count, connect index and the connected IP, each separated by #.
		builder.append("val{");
		builder.append(headers.getStatusCode());
		builder.append("#");
		builder.append(headers.getContentLength());
		builder.append("#");
		builder.append(headers.getContentType());
		builder.append("#");
		builder.append(statusCode);
		builder.append("#");
		builder.append(bytesRead);
		builder.append("#");
		builder.append(addressCount);
		builder.append("#");
		builder.append(connectIndex);
		builder.append("#");

		if (remaining_addresses != null) {

			for (int j = 0; j < remaining_addresses.length; j++) {

				// Masking with 0xff turns a signed byte such as -64 into 192 before it is printed.
				int octet = remaining_addresses[j] & 0xff;

				builder.append(octet);

				if (j < remaining_addresses.length - 1) {
					builder.append(".");
				}
			}
		}

		builder.append("}");

		// The err section appears only for a positive error code. Braces are removed from the
		// message so it cannot open or close a section early.
		if (errorCode > 0) {
			builder.append("err{");
			builder.append(errorCode);
			builder.append("#");

			String sanitized = errorMessage.replace("{", "").replace("}", "");

			builder.append(sanitized);
			builder.append("}");
		}

		return builder.toString();
	}

	// phases are recorded as start/end pairs; sums the time of all pairs with that name
	private int phaseDuration(String phaseName) {

		int startIdx = -1;
		int total = 0;

		for (int i = 0; i < phaseCount; i++) {

			String label = phaseLabels[i];

			if (phaseName.equals(label)) {

				if (startIdx < 0) {
					startIdx = i;
				} else {
					// Example: "read stream" entries at 10 and 15, then at 20 and 28, sum to 5 + 8
					// = 13. A lone start with no matching end adds nothing.
					total += (int) (phaseTimes[i] - phaseTimes[startIdx]);
					startIdx = -1;
				}
			}
		}

		return total;
	}

	/**
	 * Static, but it takes the probe so it can log a "read stream" pair. It returns the raw read
	 * count, which is -1 at end of stream.
	 */
	private static int readStream(InputStream inputStream, byte[] buffer, int offset, int length,HttpProbe httpProbe) throws IOException {

		long startTime = SystemInfo.getCurrentTimestamp();
		int bytesRead = inputStream.read(buffer, offset, length);
		long endTime = SystemInfo.getCurrentTimestamp();

		httpProbe.recordPhase("read stream", startTime);
		httpProbe.recordPhase("read stream", endTime);

		return bytesRead;
	}

	private static int indexOf(byte[] buffer, int start, int end, byte value) {

		// The bounds are checked first. The search covers [start, end) and returns -1 when the
		// byte is absent.
		if (start < 0 || start > buffer.length || end < 0 || end > buffer.length) {
			throw new IndexOutOfBoundsException();
		}

		for (; start < end; start++) {
			if (buffer[start] == value) {
				return start;
			}
		}

		return -1;
	}

	private static int indexOfSequence(byte[] buffer, int start, int end, byte[] sequence) {

		if (start < 0 || start > buffer.length || end < 0 || end > buffer.length) {
			throw new IndexOutOfBoundsException();
		}

		// Only starts up to end - sequence.length are tried. With end 10 and a 2-byte sequence,
		// starts 0..8 are checked.
		int limit = end - sequence.length;
		int matchPos = -1;

		// The loop stops at the first match, so the lowest matching index is returned.
		for (int i = start; i <= limit && matchPos < 0; i++) {

			boolean isMatch = true;

			inner: for (int j = 0; j < sequence.length; j++) {
				if (sequence[j] != buffer[i + j]) {
					isMatch = false;
					break inner;
				}
			}

			if (isMatch) {
				matchPos = i;
			}
		}

		return matchPos;
	}

	/**
	 * Each header is written as "Name:value" with no space, every line ends with CRLF, and the
	 * request ends with a blank line. An empty path becomes "/". Only getPath is sent, so any
	 * query string in the URL is left out.
	 */
	private static byte[] buildRequest(URL url, String ifModifiedSince) {

		String host = url.getHost();
		String path = url.getPath();
		if (path.length() == 0) {
			path = "/";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("GET ");
		builder.append(path);
		builder.append(" HTTP/1.1");
		builder.append("\r\n");

		builder.append("Accept-Encoding");
		builder.append(":");
		builder.append("gzip,deflate");
		builder.append("\r\n");

		builder.append("Connection");
		builder.append(":");
		builder.append("close");
		builder.append("\r\n");

		builder.append("Accept");
		builder.append(":");
		builder.append("*/*");
		builder.append("\r\n");

		builder.append("Host");
		builder.append(":");
		builder.append(host);
		builder.append("\r\n");

		if (ifModifiedSince != null) {
			builder.append("If-Modified-Since");
			builder.append(":");
			builder.append(ifModifiedSince);
			builder.append("\r\n");
		}

		builder.append("\r\n");

		return builder.toString().getBytes();
	}

	public ResponseHeaders getHeaders() {
		return headers;
	}
}

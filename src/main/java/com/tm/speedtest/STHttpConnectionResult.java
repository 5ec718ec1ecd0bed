package com.tm.speedtest;

/**
 * Fields are package-private and are filled by classes in this package. Only the getters are
 * public.
 */
public class STHttpConnectionResult {
	String msg;
	int delay;
	int handshakeDelay;
	int contentLength;
	int headerLength;
	int httpCode;
	int byteCount;
	int errorCode;
	String errorMsg;

	/**
	 * Utility class holding connection information
	 * 
	 */
	public STHttpConnectionResult() {
		// errorCode -1 marks that no error has been recorded. msg and errorMsg start empty rather
		// than null.
		msg = "";
		errorCode = -1;
		errorMsg = "";
	}

	/**
	 * Get the content of the connection
	 * 
	 * @return content
	 */
	public String getMessage() {
		return msg;
	}

	/**
	 * Get the delay of the last http call
	 * 
	 * @return delay
	 */
	public int getDelay() {
		return delay;
	}

	/**
	 * Get the HTTP code returned by the connection
	 * 
	 * @return HTTP status code
	 */
	public int getHttpCode() {
		return httpCode;
	}

	/**
	 * Get the content length
	 * 
	 * @return content length (bytes)
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * Return the error code of the Speed test Connection
	 * 
	 * @return error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Return the error message of the Speed test Connection
	 * 
	 * @return error message
	 */
	public String getErrorMessage() {
		return errorMsg;
	}
}

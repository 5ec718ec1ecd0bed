package com.ixvoza.netperform.data;

/**
 * Handle of an asynchronous data request.
 */
public interface DataRequest {

	/**
	 * Cancels the request; its listener is not called afterwards.
	 *
	 * @return true if the request was still running and is cancelled now
	 */
	boolean cancelRequest();
}

/*
 * Builds a status URL from the given URL, passes it with the value 1000 to
 * DataCodec.encodeStringWithMode, and posts message 98 to the handler. The message carries the
 * returned bytes as a String when there are any, and has no object when nothing came back or an
 * exception occurred.
 */
package com.tm.speedtest.task;

import android.os.Handler;

import com.tm.connectivity.router.RouterRequestBuilder;
import com.tm.monitoring.CoreMediator;
import com.tm.util.DataCodec;

public class ContentFetchTask extends SpeedTestTask {

	private volatile boolean							running			= true;

	private final Handler					handler;

	private final String					url;

	public ContentFetchTask( Handler handler, String url )
	{
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run()
	{
		try {
			String serviceUrl = RouterRequestBuilder.buildStatusUrl( this.url );
			byte[] responseData = null;

			// Runs at most once, because the body clears the flag. An interrupt before this point
			// skips the body, so the empty message is sent.
			while( this.running ) {
				responseData = DataCodec.encodeStringWithMode( serviceUrl, 1000 );
				this.running = false;
			}

			if( (responseData != null) && (responseData.length > 0) ) {
				String ans = new String( responseData );
				this.handler.obtainMessage( 98,
											ans ).sendToTarget();
			} else {
				this.handler.sendEmptyMessage( 98 );
			}

		} catch( Exception e ) {
			CoreMediator.reportException( e );
			this.handler.sendEmptyMessage( 98 );
		}
	}

	@Override
	public void interrupt()
	{
		this.running = false;
	}

}

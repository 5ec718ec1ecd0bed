/*
 * Probes one URL with HttpProbe through connect, request, header parsing and content read, and
 * posts two messages when a handler is set. The probe result goes out as message 322, delayed by
 * 3000 ms, and a done code goes out as message 911 at once. A failing stage stops the probe and
 * records its code, 501 to 504, with the exception text.
 */
package com.tm.speedtest.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.network.probe.HttpProbe;
import com.tm.router.query.ProbeRequest;

import java.net.URL;

public class HttpConnectTask extends SpeedTestTask {

	private volatile boolean							running		= true;

	private final Handler					handler;
	private String							url			= null;
	private long							startTime	= 0;

	public HttpConnectTask(	Handler handler,
							String ip,
							long startTime )
	{
		this.handler = handler;
		this.url = ip;
		this.startTime = startTime;
	}

	@Override
	public void run()
	{
		HttpProbe probe = null;
		URL u = null;

		ProbeRequest result = null;
		String msg = "";
		int resultCode = 0;
		int httpCode = 0;

		while( this.running ) {

			// build URL
			try {
				u = new URL( this.url );
			} catch( Exception e ) {
				resultCode = 501;
				msg = e.getMessage();
				break;
			}

			probe = new HttpProbe( u );

			// connect
			try {
				probe.connect();
			} catch( Exception e ) {
				resultCode = 502;
				msg = e.getMessage();
				break;
			}

			// send request for headers and read the headers
			try {
				probe.sendRequest();
				probe.readResponseHeaders();
				probe.parseResponseHeaders();
			} catch( Exception e ) {
				resultCode = 503;
				msg = e.getMessage();
				break;
			}

			// send reply to receive content and read the content
			try {
				probe.readContent();
			} catch( Exception e ) {
				resultCode = 504;
				msg = e.getMessage();
				break;
			}

			httpCode = probe.getHeaders().getResponseCode();

			this.running = false;
		}

		// When the URL did not parse there is no probe. A bare ProbeRequest then carries the error
		// code in its port and the message in its label alias.
		if( probe != null ) {
			probe.close();
			result = probe.buildResult( resultCode, msg );
			sendResult( this.startTime, result );
		} else {
			sendResult( this.startTime,
						new ProbeRequest().setPort( resultCode )
										.setLabelAlias( msg ) );
		}

		// Send Done Message
		Integer cid = 40;
		// Done code 0 only for a full run ending in HTTP 200 or 304. Anything else gives 40: for
		// example, a 404 still has resultCode 0 but yields 40.
		if( (resultCode <= 0) && ((httpCode == 200) || (httpCode == 304)) ) {
			cid = 0;
		}

		if( this.handler != null ) {
			this.handler.obtainMessage( 911,
										cid )
						.sendToTarget();
		}
	}

	private void sendResult( long startTime, ProbeRequest result )
	{
		Message message = new Message();
		message.what = 322;
		Bundle data = new Bundle();

		data.putLong( "TASK_INIT_TS", startTime );
		data.putParcelable( "CONN_RESULT", result );

		message.setData( data );

		if( this.handler != null ) {
			// Because this send is delayed, the 911 message posted right after this call reaches
			// the handler about 3000 ms earlier than this result.
			this.handler.sendMessageDelayed( message, 3000 );
		}
	}

	@Override
	public void interrupt()
	{
		this.running = false;
	}

}

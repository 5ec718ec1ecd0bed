/*
 * Downloads one fixed test file from the given server and discards its bytes, then posts message
 * 320 with no object. The read loop stops at end of stream, on a stop request, or on an error.
 * interrupt() clears the flag, closes the stream and disconnects so a blocked read can end. Errors
 * are only logged, and nothing about the outcome reaches the handler.
 */
package com.tm.speedtest.task;

import android.os.Handler;

import com.tm.monitoring.CoreMediator;
import com.tm.util.DataCodec;
import com.tm.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class PreDownloadTask extends SpeedTestTask {

	private volatile boolean	running		= true;

	private InputStream	input		= null;

	private final String url;

	private HttpURLConnection	connection	= null;

	private final Handler		handler;

	public PreDownloadTask(	Handler handler,
							String downloadTestUrl )
	{
		// Appends a random int as the query value, so the request URL usually differs from one
		// task to the next.
		this.url = downloadTestUrl + "/testfolder/testvec_00512.bin?param=" + new Random().nextInt();
		this.handler = handler;

	}

	@Override
	public void run()
	{
		byte[] buf = new byte[131072];
		Thread thisThread = Thread.currentThread();
		URL url = null;

		// At most one pass, since every path breaks or clears the flag at the bottom.
		while( !thisThread.isInterrupted() && this.running ) {

			try {
				url = new URL( this.url );
				this.connection = (HttpURLConnection) url.openConnection();
				this.connection.setRequestMethod( "GET" );
				this.connection.connect();

				this.input = this.connection.getInputStream();
			} catch( Exception e ) {
				this.running = false;
				Logger.logException( "RO.PreDLMultiTask", e );
				HttpURLConnection conn = this.connection;
				if( conn != null ) {
					conn.disconnect();
				}
				this.connection = null;
				break;
			}

			try {
				// Bytes are read into the buffer and dropped; none are counted or kept.
				int bytesRead = this.input.read( buf );

				while( bytesRead > 0 && !thisThread.isInterrupted() && this.running ) {
					bytesRead = this.input.read( buf );
				}
			} catch( Exception e ) {
				this.running = false;
				DataCodec.closeQuietly( this.input );
				HttpURLConnection conn = this.connection;
				if( conn != null ) {
					conn.disconnect();
				}
				this.connection = null;
				break;
			}


			DataCodec.closeQuietly( this.input );

			if( this.connection != null ) {
				try {
					this.connection.disconnect();
				} catch( NullPointerException e ) {
					CoreMediator.reportException( e );
				}
				this.connection = null;
			}

			this.running = false;
		}

		// Sent on every path, including after a failure or an interrupt.
		this.handler.obtainMessage( 320, null ).sendToTarget();
		Logger.info( "Speedtest_Speed", "Init DL done" );
	}

	@Override
	public void interrupt()
	{
		this.running = false;

		Logger.debug( "RO.PreDLMultiTask", "Interrupt()" );

		DataCodec.closeQuietly( this.input );

		if( this.connection != null ) {
			Logger.debug( "RO.PreDLMultiTask", "Disconnect HttpURLConnection." );
			try {
				this.connection.disconnect();
				this.connection = null;
			} catch( Exception e ) {
				Logger.error( "RO.PreDLMultiTask", e, "Could not disconnect.", false );
			}
		}

		Logger.debug( "RO.PreDLMultiTask", "Interrupt done." );
	}

}

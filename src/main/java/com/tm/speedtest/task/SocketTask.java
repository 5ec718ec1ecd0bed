/*
 * Sends one request built by RouterRequestBuilder to the gateway host on the port it supplies.
 * Whatever text came back is posted to the handler as STConstants.UPNP_QUERY. The connect and each
 * read are limited to 1000 ms. After a failure or timeout, the bytes read so far are still posted,
 * and these can be an empty string.
 */
package com.tm.speedtest.task;

import android.os.Handler;

import com.tm.connectivity.router.RouterRequestBuilder;
import com.tm.speedtest.STConstants;
import com.tm.util.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketTask extends SpeedTestTask {

	private volatile boolean		running		= true;

	private final Handler handler;
	private final String host;

	public SocketTask( Handler handler,
					   String gw )
	{
		this.handler = handler;
		this.host = gw;
	}

	@Override
	public void run()
	{
		String headerBuffer = null;

		//Router request
		int upnpPort = RouterRequestBuilder.getUpnpPort();
		String msg = RouterRequestBuilder.buildUpnpRequest( this.host );

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while( this.running ) {
			Socket socket = new Socket();
			InputStream input = null;
			OutputStream output = null;
			try {
				socket.setSoTimeout( 1000 );
				socket.connect( new InetSocketAddress( this.host,
													   upnpPort ),
								1000 );
				socket.setReceiveBufferSize( 8192 );
				socket.setKeepAlive( false );

				input = socket.getInputStream();
				output = socket.getOutputStream();

				output.write( msg.getBytes() );
				output.flush();

				byte[] buffer = new byte[1024];
				int read = input.read( buffer );
				// Reads until the peer closes (-1). If the peer keeps the connection open, the
				// next read times out after 1000 ms with an IOException, and the loop ends through
				// the catch.
				while( read > 0 ) {
					baos.write( buffer, 0, read );

					read = input.read( buffer );
				}


				this.running = false;

			} catch( IOException e ) {
				this.running = false;
			} finally {
				DataCodec.closeQuietly( input );
				DataCodec.closeQuietly( output );

				if( socket != null ) {
					try {
						socket.close();
					} catch( IOException e ) {
						//ULTRA-SILENCE
					}
				}
			}

			this.running = false;
		}

		// Decoded with the platform default charset, as the request was encoded when written.
		headerBuffer = baos.toString();
		DataCodec.closeQuietly( baos );

		this.handler.obtainMessage( STConstants.UPNP_QUERY,
									headerBuffer ).sendToTarget();
	}

	@Override
	public void interrupt()
	{
		this.running = false;
	}

}

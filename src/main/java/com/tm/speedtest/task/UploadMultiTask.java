/*
 * Runs one chunked HTTP upload to the given URL, writing 1 KB slices of a random buffer and timing
 * each write into the sample buffer. Writing continues until the task is stopped or the collector
 * reports it is finished. Device-wide sent-byte counts are stored in the collector at checkpoints
 * 0 to 4 during setup, and added twice more while the server reply is read and dropped. The
 * resolved host address and DNS servers go into the caller's list and set. onTaskDone receives
 * code 0 on success, or 501, 502, 504 or 505 for the failing stage.
 */
package com.tm.speedtest.task;

import android.net.TrafficStats;

import com.tm.network.probe.PingHelper;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.Logger;
import com.tm.util.NetworkDns;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;

public final class UploadMultiTask extends SpeedTestTask {

	private volatile boolean	running		= true;

	private OutputStream		output		= null;

	private InputStream			input		= null;

	private HttpURLConnection	connection	= null;

	private final String		url;

	private final SpeedCollector collector;

	private final SpeedCollector.SampleBuffer progressListener;

	private final ArrayList<String> ipList;

	private Set<InetAddress> addresses;

	UploadMultiTask( SpeedCollector collector,
					 SpeedCollector.SampleBuffer progressListener,
					 String url,
					 ArrayList<String> ipList,
					 Set<InetAddress> addresses )
	{
		this.collector = collector;
		this.progressListener = progressListener;
		this.url = url;
		this.ipList = ipList;
		this.addresses = addresses;
	}

	@Override
	public void run()
	{
		Logger.debug( "RO.ULMultiTask", "run()" );

		Thread thisThread = Thread.currentThread();
		URL url = null;
		// 25 * 1024 * 24 = 614400 bytes, filled once with random data seeded from the current
		// timestamp.
		byte[] buf = new byte[25 * 1024 * 24];
		int result = 0;
		String message = "";

		Random random = new Random( SystemInfo.getCurrentTimestamp() );
		random.nextBytes( buf );

		while( !thisThread.isInterrupted() && this.running ) {

			// READ: Traffic
			long t1 = SystemInfo.getStatsCounterD();
			long traffic = TrafficStats.getTotalTxBytes();
			this.collector.setSample( 0, t1, traffic );

			try {
				Logger.debug( "RO.ULMultiTask", "URL=" + this.url );
				url = new URL( this.url );

				// More traffic
				t1 = SystemInfo.getStatsCounterD();
				traffic = TrafficStats.getTotalTxBytes();
				this.collector.setSample( 1, t1, traffic );

			} catch( Exception e ) {
				result = 501;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.ULMultiTask", e );
				break;
			}

			try {
				this.connection = (HttpURLConnection) url.openConnection();
				this.connection.setDoOutput( true );
				// A chunk length of 0 selects HttpURLConnection's default chunk size, so the body
				// is sent without a known length.
				this.connection.setChunkedStreamingMode( 0 );

				// More traffic
				t1 = SystemInfo.getStatsCounterD();
				traffic = TrafficStats.getTotalTxBytes();
				this.collector.setSample( 2, t1, traffic );

				this.connection.connect();

				// More traffic
				t1 = SystemInfo.getStatsCounterD();
				traffic = TrafficStats.getTotalTxBytes();
				this.collector.setSample( 3, t1, traffic );

			} catch( Exception e ) {
				result = 502;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.ULMultiTask", e );
				break;
			}

			this.ipList.add( PingHelper.resolveHostAddress( url ) );
			this.addresses.addAll( NetworkDns.getDnsServers() );

			try {
				this.output = this.connection.getOutputStream();

				// More traffic
				t1 = SystemInfo.getStatsCounterD();
				traffic = TrafficStats.getTotalTxBytes();
				this.collector.setSample( 4, t1, traffic );

			} catch( Exception e ) {
				result = 504;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.ULMultiTask", e );
				break;
			}

			try {
				t1 = SystemInfo.getStatsCounterD();
				this.output.write( buf, 0, 1024 );
				long t2 = SystemInfo.getStatsCounterD();
				// The first 1 KB goes out before the loop, which therefore starts at offset 1024.
				this.progressListener.add( t1, t2, 1024 );

				// Write the random buffer in 1 KB chunks, wrapping around at its end
				for( int idx = 1024; !thisThread.isInterrupted() && this.running; ) {
					t1 = SystemInfo.getStatsCounterD();
					this.output.write( buf, idx, 1024 );
					t2 = SystemInfo.getStatsCounterD();

					this.progressListener.add( t1, t2, 1024 );

					idx += 1024;
					// Resets before a slice would reach the end. For example, after writing at
					// 612352, idx becomes 613376, and 613376 + 1024 = 614400 is not below the
					// length, so the next write starts again at 0.
					if( (idx + 1024) >= buf.length ) {
						idx = 0;
					}

					if( this.collector.checkFinished() ) {
						break;
					}
				}
			} catch( Exception e ) {
				result = 505;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.ULMultiTask", e );
				break;
			}

			try {
				// Asking for the reply finishes sending the chunked body. The reply bytes are read
				// and dropped, and failures here are only logged, leaving result at 0.
				this.input = this.connection.getInputStream();
				byte[] buffer = new byte[10];

				// More traffic
				t1 = SystemInfo.getStatsCounterD();
				traffic = TrafficStats.getTotalTxBytes();
				this.collector.addSample( t1, traffic );

				while( this.input.read( buffer ) > 0 ) {
				}

				// More traffic
				t1 = SystemInfo.getStatsCounterD();
				traffic = TrafficStats.getTotalTxBytes();
				this.collector.addSample( t1, traffic );

			} catch( Exception e ) {
				Logger.logException( "RO.ULMultiTask", e );
			}

			DataCodec.closeQuietly( this.output );

			if( this.connection != null ) {
				this.connection.disconnect();
				this.connection = null;
			}

			this.running = false;
			break;
		}

		// Covers the early exits at 502, 504 and 505, which skip the cleanup above. After a normal
		// pass, connection is already null.
		DataCodec.closeQuietly( this.output );

		HttpURLConnection conn = this.connection;
		if( conn != null ) {
			conn.disconnect();
			this.connection = null;
		}

		this.collector.onTaskDone( result, message );
	}

	@Override
	public void interrupt()
	{
		// Clearing the flag stops the write loop at its next check. Closing the streams and
		// disconnecting can make a blocked write fail, which run() then reports as 505.
		this.running = false;

		Logger.debug( "RO.ULMultiTask", "Interrupt()" );

		DataCodec.closeQuietly( this.input );
		DataCodec.closeQuietly( this.output );

		if( this.connection != null ) {
			Logger.debug( "RO.ULMultiTask", "Disconnect HttpURLConnection." );
			try {
				this.connection.disconnect();
				this.connection = null;
			} catch( Exception e ) {
				Logger.logError( "RO.ULMultiTask", e, "Could not disconnect." );
			}
		}

		Logger.debug( "RO.ULMultiTask", "Interrupt done." );
	}
}

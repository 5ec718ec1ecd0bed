/*
 * Runs one HTTP GET of the given URL and times every read of the body into the sample buffer.
 * Device-wide received-byte counts are stored in the collector at five setup checkpoints. The
 * single pass opens the connection, then records the resolved host address and the DNS servers
 * into the caller's list and set. It then reads 128 KB blocks until end of stream, a stop request,
 * or the collector reporting it is finished. Each failing stage ends the pass with its own code,
 * and onTaskDone receives the final code and message, which are 0 and an empty text on success.
 */
package com.tm.speedtest.task;

import android.net.TrafficStats;

import com.tm.monitoring.CoreMediator;
import com.tm.network.probe.PingHelper;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.Logger;
import com.tm.util.NetworkDns;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

public class DownloadMultiTask extends SpeedTestTask {

	private volatile boolean					running		= true;

	private InputStream						inputStream	= null;

	private HttpURLConnection				connection	= null;

	private final String					url;

	/**
	 * Receives one (start, end, bytes) entry for each read of the body.
	 */
	private final SpeedCollector.SampleBuffer	progressListener;

	private final SpeedCollector			collector;

	/**
	 * Owned by the caller: each pass adds one resolved host address here and the current DNS
	 * servers to addresses.
	 */
	private final ArrayList<String>			ipList;

	private final Set<InetAddress>			addresses;

	DownloadMultiTask( SpeedCollector collector,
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
		byte[] buf = new byte[131072];
		URL url = null;
		Thread thisThread = Thread.currentThread();
		int result = 0;
		String message = "";

		// At most one pass, since every path breaks or clears running at the bottom. The
		// checkpoint indices 0 to 4 are passed to setSample in setup order.
		while( !thisThread.isInterrupted() && this.running ) {

			// Read: Traffic
			long tsV1 = SystemInfo.getStatsCounterD();
			long traffic = TrafficStats.getTotalRxBytes();
			this.collector.setSample( 0, tsV1, traffic );

			try {
				url = new URL( this.url );

				// More traffic
				traffic = TrafficStats.getTotalRxBytes();
				tsV1 = SystemInfo.getStatsCounterD();
				this.collector.setSample( 1, tsV1, traffic );

			} catch( Exception e ) {
				result = 501;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.DLMultiTask", e );
				break;
			}

			try {
				this.connection = (HttpURLConnection) url.openConnection();
				this.connection.setRequestMethod( "GET" );

				// More traffic
				traffic = TrafficStats.getTotalRxBytes();
				tsV1 = SystemInfo.getStatsCounterD();
				this.collector.setSample( 2, tsV1, traffic );

				this.connection.connect();

			} catch( Exception e ) {
				result = 502;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.DLMultiTask", e );
				break;
			}

			this.ipList.add( PingHelper.resolveHostAddress( url ) );
			this.addresses.addAll( NetworkDns.getDnsServers() );

			try {
				// More traffic
				traffic = TrafficStats.getTotalRxBytes();
				tsV1 = SystemInfo.getStatsCounterD();
				this.collector.setSample( 3, tsV1, traffic );

				//Reads content

				this.inputStream = this.connection.getInputStream();

				// More traffic
				traffic = TrafficStats.getTotalRxBytes();
				tsV1 = SystemInfo.getStatsCounterD();
				this.collector.setSample( 4, tsV1, traffic );

			} catch( Exception e ) {
				result = 503;
				message = e.getMessage();
				this.running = false;
				Logger.logException( "RO.DLMultiTask", e );
				HttpURLConnection conn = this.connection;
				if( conn != null ) {
					conn.disconnect();
					this.connection = null;
				}
				break;
			}

			try {
				tsV1 = SystemInfo.getStatsCounterD();
				// The first read happens before the loop, so a body that is empty from the start
				// (read returns -1) skips the loop. Every read, including the final -1, is passed
				// to add.
				int bytesRead = this.inputStream.read( buf );
				long tsV2 = SystemInfo.getStatsCounterD();

				this.progressListener.add( tsV1, tsV2, bytesRead );

				while( bytesRead > 0 && !thisThread.isInterrupted() && this.running ) {
					tsV1 = SystemInfo.getStatsCounterD();
					bytesRead = this.inputStream.read( buf );
					tsV2 = SystemInfo.getStatsCounterD();

					this.progressListener.add( tsV1, tsV2, bytesRead );

					// Lets the collector end the reads early. The stream is then closed below, as
					// at a normal end of stream.
					if( this.collector.checkFinished() ) {
						break;
					}
				}
			} catch( Exception e ) {
				result = 505;
				message = e.getMessage();
				this.running = false;
				DataCodec.closeQuietly( this.inputStream );
				HttpURLConnection conn = this.connection;
				if( conn != null ) {
					conn.disconnect();
					this.connection = null;
				}
				break;
			}

			DataCodec.closeQuietly( this.inputStream );

			if( this.connection != null ) {
				try {
					this.connection.disconnect();
				} catch( Exception e ) {
					CoreMediator.reportException( e );
				}
				this.connection = null;
			}

			this.running = false;
		}

		// result stays 0 with an empty message unless a stage failed: 501 for the URL, 502 for the
		// connect, 503 for the response stream, 505 for the reads.
		this.collector.onTaskDone( result, message );
	}

	@Override
	public void interrupt()
	{
		// Clearing the flag stops both loops at their next check. Closing the stream and
		// disconnecting let a blocked read end, and if that read throws, run() reports 505.
		this.running = false;

		Logger.debug( "RO.DLMultiTask", "Interrupt()" );

		DataCodec.closeQuietly( this.inputStream );

		if( this.connection != null ) {
			Logger.debug( "RO.DLMultiTask", "Disconnect HttpURLConnection." );
			try {
				this.connection.disconnect();
				this.connection = null;
			} catch( Exception e ) {
				Logger.error( "RO.DLMultiTask", e, "Could not disconnect.", false );
			}
		}

		Logger.debug( "RO.DLMultiTask", "Interrupt done." );
	}
}

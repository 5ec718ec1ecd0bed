/*
 * Runs one streamed HTTP GET download, timing each buffer read into a shared sample list, and
 * reports its end to the collector. run records stage samples 0 to 4 around parsing the URL,
 * connecting and opening the stream, then reads until the stream ends, the limit is hit or the
 * task is stopped. interrupt, called from another thread, clears running and releases the stream
 * and connection that run publishes in is and conn.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.tm.util.LOG;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DLMultiTask extends STTask
{
	static final String TAG = "RO.DLMultiTask";
	
	final private STCollector collector;
	final private STCollector.STEntryList list;
	
	// Stream download URL
	final private String url;
	
	
	private volatile boolean running =  true;
	/**
	 * Published so interrupt can close them from another thread; run sets them to null after its
	 * own cleanup.
	 */
	private volatile InputStream is = null;
	private volatile HttpURLConnection conn = null;
	
	
	public DLMultiTask( STCollector collector, STCollector.STEntryList list, String url )
	{
		this.collector = collector;
		this.list = list;
		this.url = url;
	}
	
	
	@Override
	public void run()
	{	int error = 0;
		String errorMsg = "";
		final Thread thread = Thread.currentThread();
		final byte[] buffer = new byte[ 128*1024 ];
		for (;;)
		{	if ( thread.isInterrupted() || !running ) break;
			
			long t1;
			long t2;
			long rx;
			
			
			// (1) Get traffic stats
			{	rx = TrafficStats.getTotalRxBytes();
				t1 = SystemClock.elapsedRealtime();
				collector.apiSamples(0, t1, rx);
			}
			
			
			URL netURL;
			try
			{	netURL = new URL( url );				
				
				// (2) Get traffic stats
				{	rx = TrafficStats.getTotalRxBytes();
					t1 = SystemClock.elapsedRealtime();
					collector.apiSamples(1, t1, rx);
				}				
			}
			catch ( Exception error_ )
			{	error = 501;
				errorMsg = error_.getMessage();
				running = false;
				LOG.stackTrace( TAG, error_ );
				break;
			}
			
			
			HttpURLConnection c;
			InputStream in;
			try
			{	conn = c = (HttpURLConnection)netURL.openConnection();
				c.setRequestMethod( "GET" );
				// (3) Get traffic stats
				{	rx = TrafficStats.getTotalRxBytes();
					t1 = SystemClock.elapsedRealtime();
					collector.apiSamples(2, t1, rx);
				}				
				
				c.connect();
			}
			catch ( Exception error_ )
			{	error = 502;
				errorMsg = error_.getMessage();
				running = false;
				LOG.stackTrace( TAG, error_ );
				break;
			} 
			
			try
			{	rx = TrafficStats.getTotalRxBytes();
				t1 = SystemClock.elapsedRealtime();
				
				// (4A) Get traffic stats				
				t1 = SystemClock.elapsedRealtime();
				collector.apiSamples(3, t1, rx);
									
				is = in = c.getInputStream();				
				
				rx = TrafficStats.getTotalRxBytes();
				t1 = SystemClock.elapsedRealtime();
				// (4B) Get traffic stats				
				t1 = SystemClock.elapsedRealtime();
				collector.apiSamples(4, t1, rx);
			}
			catch ( Exception error_ )
			{	error = 503;
				c.disconnect();
				errorMsg = error_.getMessage();
				running = false;
				LOG.stackTrace( TAG, error_ );
				break;
			} 
			
			try
			{	// Read data
				// The first read is recorded before the loop so the loop test can use its count; a
				// final count of 0 or -1 is still added to the list.
				t1 = SystemClock.elapsedRealtime();
				int dn = in.read( buffer );
				t2 = SystemClock.elapsedRealtime();
				list.add( t1, t2, dn );
				for (;;)
				{	if ( dn<=0 || thread.isInterrupted() || !running ) break;
					t1 = SystemClock.elapsedRealtime();
					dn = in.read( buffer );
					t2 = SystemClock.elapsedRealtime();
					list.add( t1, t2, dn );
					// The limit check comes after the sample is added, so the read that reaches
					// the limit is kept.
					if ( collector.isLimitReached() ) break;
				}				
			}
			catch ( Exception error_ )
			{	error = 505;
				// The break skips the cleanup below, so a failed read closes the stream and
				// disconnects here.
				try
				{	in.close();
				}
				catch ( Exception close_ )
				{	LOG.stackTrace( TAG, close_ );
				}
				c.disconnect();
				errorMsg = error_.getMessage();
				running = false;				
				break;
			} 
			
			try
			{	if ( in != null )
				{	in.close();
					is = null;
				}
				
			}
			catch ( Exception error_ )
			{	LOG.stackTrace(TAG, error_ );
			}
			
			if ( c != null )
			{	c.disconnect();
				conn = null;
			}
			
			running = false;
		}
		
		collector.decrement( error, errorMsg );
	}
	

	
	@Override
	public void interrupt()
	{	running = false;
		LOG.ii(TAG, "Interrupt()" );
		
		try
		{	final InputStream s = is;
			if ( s != null )
			{	LOG.ii(TAG, "Close input stream." );
				s.close();
				is = null;
			}
		} 
		catch ( Exception error )
		{	LOG.stackTrace(TAG, error, "Could not close input stream.", false );
		} 
		
		if ( conn != null )
		{	
			LOG.ii(TAG, "Disconnect HttpURLConnection." );
			try
			{	final HttpURLConnection c = conn;
				if ( c != null ) c.disconnect();
				conn = null;
			}
			catch ( Exception error )
			{	LOG.stackTrace(TAG, error, "Could not disconnect.", false );
			} 
		}
				
		LOG.ii(TAG, "Interrupt done." );
	}
}

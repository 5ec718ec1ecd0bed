/*
 * Runs one HTTP upload of random data for a speed test and reports its timing to a shared
 * STCollector. run opens a chunked upload connection and writes 1 KB slices of a fixed random
 * block. It records each write's start, end and size in the entry list until the collector's limit
 * is reached, the thread is interrupted or running is cleared. It then drains the response and
 * closes. interrupt, called from another thread, clears running and closes the streams and
 * connection; the fields are volatile so both threads see the same values.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.tm.util.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class ULMultiTask extends STTask {

	static final String TAG = "RO.ULMultiTask";
	private final String					url;
	private final STCollector				collector;
	private final STCollector.STEntryList	list;
	private volatile boolean							running	= true;
	private volatile OutputStream					out		= null;
	private volatile InputStream						is 			= null;
	private volatile HttpURLConnection				conn	= null;

	public ULMultiTask(final STCollector _collector, final STCollector.STEntryList _list, final String _url) {
		collector = _collector;
		list = _list;
		
		url = _url;
	}

	public void run() {

		String errorMsg = "";
		
		LOG.ii(TAG, "run()");

		long stamp; 
		long txBytes;
		
		int error = 0;
	
		final Thread thread = Thread.currentThread();

		// 614400 random bytes, filled once; the upload cycles through this block instead of
		// generating new data for each write.
		final int uploadBlockSize = 3 * 200 * 1024;
		final byte[] chunk = new byte[uploadBlockSize];
	
			
		final Random rnd = new Random(System.currentTimeMillis());
		rnd.nextBytes(chunk);
	
		while (!thread.isInterrupted() && running) {

			int fullChunkSize;
		
			
			stamp = SystemClock.elapsedRealtime();			
			txBytes = TrafficStats.getTotalTxBytes();
			// Phase markers 0 to 4 pair the device's total transmitted byte count with a timestamp
			// at each setup step. This lets the collector see setup cost separately from the data
			// writes.
			collector.apiSamples(0, stamp, txBytes);

			URL server;
			try{
				LOG.ii(TAG, "URL=" + url);
				server = new URL(url);
				txBytes = TrafficStats.getTotalTxBytes();
				stamp = SystemClock.elapsedRealtime();			
				collector.apiSamples(1, stamp, txBytes);
			}catch(Exception e){		
				// Each failing step sets its own code (501 URL, 502 connect, 504 stream, 505
				// write) and breaks out. collector.decrement then receives the code after the
				// loop, or 0 when no step failed.
				error = 501;
				errorMsg = e.getMessage();
				running = false;
				LOG.stackTrace(TAG, e);
				break;
			}
			
			int chunkSize = -1;
			
			try{
				conn = (HttpURLConnection) server.openConnection();
				conn.setDoOutput(true);
				// Chunk length 0 selects the default chunk size and streams the body as it is
				// written. Write timings therefore follow the network rather than filling a local
				// buffer.
				conn.setChunkedStreamingMode(0);
				txBytes = TrafficStats.getTotalTxBytes();
				stamp = SystemClock.elapsedRealtime();			
				collector.apiSamples(2, stamp, txBytes);
				conn.connect();
				txBytes = TrafficStats.getTotalTxBytes();
				stamp = SystemClock.elapsedRealtime();			
				collector.apiSamples(3, stamp, txBytes);
			}catch (Exception e) {
				error = 502;
				errorMsg = e.getMessage();
				running = false;
				LOG.stackTrace(TAG, e);
				break;
			}
			
			try{				
				out = conn.getOutputStream();
				txBytes = TrafficStats.getTotalTxBytes();
				stamp = SystemClock.elapsedRealtime();			
				collector.apiSamples(4, stamp, txBytes);
				chunkSize = 1024;
				fullChunkSize = 0;
			}catch (Exception e) {
				error = 504;
				// The volatile field is read once into a local, so an interrupt that nulls it
				// concurrently can't turn the disconnect into a null dereference.
				final HttpURLConnection c = conn;
				if (c != null)
					c.disconnect();
				errorMsg = e.getMessage();
				running = false;
				LOG.stackTrace(TAG, e);
				break;
			} 
			
			try{
				long stampBegin = SystemClock.elapsedRealtime();

				// Each write is timed separately and recorded with its size; throughput is later
				// derived from these list entries.
				out.write(chunk, fullChunkSize, chunkSize);

				long stampEnd = SystemClock.elapsedRealtime();

				list.add(stampBegin, stampEnd, chunkSize);

				fullChunkSize += chunkSize;
				
				while(!thread.isInterrupted() && running){
					stampBegin = SystemClock.elapsedRealtime();
					out.write(chunk, fullChunkSize, chunkSize);
					stampEnd = SystemClock.elapsedRealtime();
					list.add(stampBegin, stampEnd, chunkSize);

					fullChunkSize += chunkSize;

					// wrap around to the start of the random data block
					if (fullChunkSize + chunkSize >= chunk.length)
						fullChunkSize = 0;

					// The limit is checked only after writes, so at least one slice goes out
					// before it can stop the upload.
					if (collector.isLimitReached()) {
						break;
					}
				
				}

			}catch(Exception e){
				// Any failure while writing is reported as 505, after the stream is closed and the
				// connection disconnected.
				error = 505;
				try {
					out.close();
				} catch (Exception e2) {
				}
				final HttpURLConnection c = conn;
				if (c != null)
					c.disconnect();
				errorMsg = e.getMessage();
				running = false;
				LOG.stackTrace(TAG, e);
				break;
			
			}
			
			try {
				is = conn.getInputStream();

				final byte[] buf = new byte[10];

				txBytes = TrafficStats.getTotalTxBytes();
				// The drain is bracketed by two-argument apiSamples calls, unlike the numbered
				// setup phases. A failure while reading the response is only logged and sets no
				// error code.
				collector.apiSamples(SystemClock.elapsedRealtime(), txBytes);

				// drain the server response
				while (is.read(buf) > 0) {
				}

				txBytes = TrafficStats.getTotalTxBytes();
				collector.apiSamples(SystemClock.elapsedRealtime(), txBytes);
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}


			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (Exception e) {
					LOG.stackTrace(TAG, e, "Could not close output stream.");
				}
			}
			final HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
				conn = null;
			}
			
			// Clearing running ends the outer loop after one request, so each run performs a
			// single upload.
			running = false;

		}

		collector.decrement(error, errorMsg);

	}

	/**
	 * Clearing running stops both loops at their next check. Closing the streams and disconnecting
	 * can also end a write or read that is blocked. Each field is nulled after a successful close,
	 * so a repeated call skips it.
	 */
	public void interrupt() {
		running = false;
		LOG.ii(TAG, "Interrupt()");
		if (out != null) {
			LOG.ii(TAG, "Close output stream.");
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				LOG.stackTrace(TAG, e, "Could not close output stream.");
			}
		}
		if (is != null) {
			LOG.ii(TAG, "Close input stream.");
			try {
				is.close();
				is = null;
			} catch (IOException e) {
				LOG.stackTrace(TAG, e, "Could not close input stream.");
			}
		}
		if (conn != null) {
			LOG.ii(TAG, "Disconnect HttpURLConnection.");
			try {
				conn.disconnect();
				conn = null;
			} catch (Exception e) {
				LOG.stackTrace(TAG, e, "Could not disconnect.");
			}
		}
		LOG.ii(TAG, "Interrupt done.");
	}

}

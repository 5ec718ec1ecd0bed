/*
 * Runs the system ping command against one host, collects everything it writes to standard output,
 * and posts the parsed record to the handler as message 304. Message 302 is sent once the process
 * has started. A failure to start the process or to wait for it gives code 506, and a failure to
 * read its output gives 503. The code and text go to PingHelper.parsePingResult with whatever
 * output was gathered, and the target type passed in is stored on the record.
 */
package com.tm.speedtest.task;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tm.speedtest2.SpeedTestConfig;
import com.tm.network.probe.PingHelper;
import com.tm.router.query.CellRecord;
import com.tm.util.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class PingTask extends SpeedTestTask {

	public enum PingTargetType {
		ICMP_URL, ICMP_GATEWAY
	};

	private final Handler				handler;

	private String						host;

	private boolean						running	= true;

	private Process						process	= null;

	private InputStream					input	= null;

	private ByteArrayOutputStream		output	= null;

	private PingTargetType				mode;

	/**
	 * Default only: the constructor always replaces it with the configured ping arguments.
	 */
	private String						pingArgs = "-c 5";


	public PingTask(	Handler handler,
						String host,
						PingTargetType pingMode,
						@NonNull SpeedTestConfig speedConfig )
	{
		this.handler = handler;
		this.host = host;
		this.mode = pingMode;

		this.pingArgs = speedConfig.getPingArguments();
	}

	@Override
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		int resultCode = 0;
		String msg = "";

		Runtime runtime = null;

		while( !thisThread.isInterrupted() && this.running ) {
			runtime = Runtime.getRuntime();

			try {
				this.process = runtime.exec( new String[] { "ping", this.pingArgs, this.host } );

			} catch( Exception e1 ) {
				resultCode = 506;
				msg = e1.getMessage();
				this.running = false;
				break;
			}

			if( this.process != null ) {

				try {
					this.handler.sendEmptyMessage( 302 );

					// Blocks until ping exits, so its output is read only after the command has
					// finished.
					this.process.waitFor();
				} catch( Exception e ) {
					resultCode = 506;
					msg = e.getMessage();
					this.running = false;
					break;
				}

				try {
					this.input = this.process.getInputStream();
				} catch( Exception e ) {
					resultCode = 503;
					msg = e.getMessage();
					this.running = false;
					break;
				}

				byte[] buffer = new byte[1024];

				this.output = new ByteArrayOutputStream();
				int read = 0;

				// Reads until the stream signals end with -1. A read error stops the loop but
				// keeps the output gathered so far.
				while( read > -1 ) {
					try {
						read = this.input.read( buffer );
						if( read > 0 ) {
							this.output.write( buffer, 0, read );
						}
					} catch( Exception e1 ) {
						resultCode = 503;
						msg = e1.getMessage();
						this.running = false;
						break;
					}
				}// End while

				DataCodec.closeQuietly( this.input );
				this.process.destroy();

			} else {
				msg = "Ping failed";
				resultCode = 503;
			}

			this.running = false;
		}

		// output is still null when the process never started, so the parser gets null. The record
		// it returns can be null, and a null record is still posted.
		String result = (this.output != null) ? this.output.toString() : null;
		CellRecord cr = PingHelper.parsePingResult( result, this.host, resultCode, msg );
		if( cr != null ) {
			cr.setTechnology( this.mode );
		}

		this.handler.obtainMessage( 304, cr ).sendToTarget();
	}

	@Override
	public void interrupt()
	{
		this.running = false;

		DataCodec.closeQuietly( this.input );
		DataCodec.closeQuietly( this.output );
		if( this.process != null ) {
			this.process.destroy();
		}
	}

}

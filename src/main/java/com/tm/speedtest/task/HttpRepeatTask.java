package com.tm.speedtest.task;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tm.network.probe.HttpProbe;
import com.tm.network.probe.PingHelper;
import com.tm.router.query.ProbeRequest;
import com.tm.util.NetworkDns;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Repeat-task
 *
 */
public final class HttpRepeatTask extends SpeedTestTask {

	private final Handler	handler;

	private final String	url;

	private final int		count;

	private volatile boolean			running	= true;

	private int				sum		= 0;

	/**
	 * The 310 progress event is sent from the constructing thread before run() starts.
	 */
	public HttpRepeatTask(	Handler handler,
							String url,
							int count )
	{
		this.handler = handler;
		this.url = url;
		this.count = count;

		//Send progress event
		handler.sendEmptyMessage( 310 );
	}

	@Override
	public void run()
	{
		URL u = null;

		// The capacity of 5 is only an initial size; the list grows when there are more runs.
		List<ProbeRequest> results = new ArrayList<ProbeRequest>( 5 );
		ProbeRequest result = null;

		// Stops after count runs, after interrupt(), or after the first failure. A failure still
		// adds its result, so the list ends with the failing entry.
		for( int i = 0; this.running && (i < this.count); ++i ) {

			// build URL
			try {
				u = new URL( this.url );
			} catch( MalformedURLException e ) {
				// No probe exists yet, so the error code goes in the port field and the message in
				// the label of a bare ProbeRequest.
				addErrorResult( results,
								501,
								e.getMessage() );
				break;
			}

			HttpProbe probe = new HttpProbe( u,
											 2000 );

			// connect
			try {
				probe.connect();
			} catch( Exception e ) {
				addFailureResult( results, probe,
								  502,
								  e.getMessage() );
				break;
			}

			// send request for headers and read the headers
			try {
				probe.sendRequest();
				probe.readResponseHeaders();
				probe.parseResponseHeaders();
			} catch( Exception e ) {
				addFailureResult( results, probe,
								  503,
								  e.getMessage() );
				break;
			}

			// send reply to receive content and read the content
			try {
				probe.readContent();
			} catch( Exception e ) {
				addFailureResult( results, probe,
								  504,
								  e.getMessage() );
				break;
			}

			// close and finish
			probe.close();

			//build result
			result = probe.getResult();
			result.setVendor( PingHelper.resolveHostAddress( u ) )
			.setDnsServers( NetworkDns.getDnsServers() );

			// finished!
			results.add( result );

			// Send update
			updateProgress( result, i );
		}

		// Send results and finish
		this.handler.obtainMessage( 312, results ).sendToTarget();
	}

	private void addErrorResult( @NonNull List<ProbeRequest> results, int errorId, String errorMessage )
	{
		ProbeRequest pr = new ProbeRequest();
		pr.setPort( errorId )
		.setLabel( errorMessage );

		results.add( pr );
	}

	private void addFailureResult( @NonNull List<ProbeRequest> results,
								   @NonNull HttpProbe probe,
								   int errorId,
								   String errorMessage )
	{
		probe.close();
		results.add( probe.buildResult( errorId, errorMessage ) );
	}

	private void updateProgress( ProbeRequest r, int i )
	{
		// The average is an integer over all runs so far. For example, counts 40 and 45 give 85 /
		// 2 = 42. The percentage uses the real count: on the third of five runs, 300 / 5 = 60. The division
		// is already integer, so Math.round does not change it.
		++i;//=not zero based
		this.sum += r.getCount();
		int avg = this.sum / i;

		int[] values = new int[3];
		values[0] = Math.round( (i * 100) / this.count );
		values[1] = r.getCount();
		values[2] = avg;

		this.handler.obtainMessage( 311, values ).sendToTarget();
	}

	@Override
	public void interrupt()
	{
		// Only checked between runs, so a probe already in progress completes.
		this.running = false;
	}

}

/*
 * Loads the speed test configuration named in the client config and forwards parts of it to the
 * handler. It first posts SERVER_CONFIG_TASK_UPDATE, then joins the config base URL, a fixed
 * folder and the config file name. That address is passed with 5000 to
 * DataCodec.encodeStringWithMode, and the returned bytes are parsed as JSON. Throughput servers go
 * out as message 2001, ping servers as 2002, and the speedtest_data_notif value as text in message
 * 2000, each only when its key is present. SERVER_CONFIG_TASK_DONE always follows 500 ms later.
 */
package com.tm.speedtest.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.STConstants;
import com.tm.util.DataCodec;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigTask extends SpeedTestTask {

	private final Handler	handler;

	public ServerConfigTask( Handler handler )
	{
		this.handler = handler;
	}


	@Override
	public void run()
	{
		try {
			//Start fetching speedtest config
			this.handler.sendEmptyMessage( STConstants.SERVER_CONFIG_TASK_UPDATE );

			CoreConfig coreConfig = CoreMediator.getClientConfig();
			String configUrl = coreConfig.getCfgUrl();
			String speedTestConfigFileName = coreConfig.getSpeedtestCfg();
			String configData = configUrl + "/mobile_clients/configs/" + speedTestConfigFileName;

			byte[] jsonBytes = DataCodec.encodeStringWithMode( configData, 5000 );

			// An empty result is reported as an IOException, and only the done message is posted.
			if( jsonBytes.length == 0 ) {
				CoreMediator.reportException( new IOException( "Invalid speedtest server config length." ) );
			} else {
				JSONObject jsonObj = ConfigLoader.parseConfig( jsonBytes );

				//Speedtest Servers
				//Update Speedtest Servers (Throughput/Capacity)
				if( jsonObj.has( "speedtest_server_url" ) ) {
					final String[] serverList = DataCodec.getStringArray(	jsonObj,
																			"speedtest_server_url",
																			null );

					// Only a non-empty array is forwarded; a value that yields null or no entries
					// posts nothing.
					if( (serverList != null) && (serverList.length > 0) ) {

						Bundle bundle = new Bundle();
						bundle.putStringArray( "SPEEDTEST_SERVER_TPUT_LIST", serverList );
						Message msg = new Message();
						msg.what = 2001;
						msg.setData( bundle );

						this.handler.sendMessage( msg );
					}

				} else {
					// Only a missing throughput-server key is reported; a missing ping key or
					// notification key is silently skipped.
					CoreMediator.reportException( new JSONException(
																	"Can't update speedtest server config due to missing config key." ) );
				}

				//Ping Servers
				if( jsonObj.has( "speedtest_server_url_ping" ) ) {
					final String[] serverList = DataCodec.getStringArray(	jsonObj,
																			"speedtest_server_url_ping",
																			null );

					if( (serverList != null) && (serverList.length > 0) ) {

						Bundle bundle = new Bundle();
						bundle.putStringArray( "SPEEDTEST_SERVER_PING_LIST", serverList );
						Message msg = new Message();
						msg.what = 2002;
						msg.setData( bundle );
						this.handler.sendMessage( msg );
					}

				}

				//Update data notification message
				if( jsonObj.has( "speedtest_data_notif" ) ) {
					Bundle bundle = new Bundle();
					bundle.putString(	"SPEEDTEST_DISCLAIMER_TEXT",
										jsonObj.get( "speedtest_data_notif" )
												.toString() );
					Message msg = new Message();
					msg.what = 2000;
					msg.setData( bundle );
					this.handler.sendMessage( msg );
				}
			}
		} catch( Exception e ) {
			CoreMediator.reportException( e );
		} finally {
			// Runs on success, on an empty result and after any exception, so the handler always
			// gets the done message.
			this.handler.sendEmptyMessageDelayed( STConstants.SERVER_CONFIG_TASK_DONE,
												  500 );
		}

	}

	/**
	 * There is no stop flag, so once started, run() goes on until it finishes or throws.
	 */
	@Override
	public void interrupt()
	{

	}

}

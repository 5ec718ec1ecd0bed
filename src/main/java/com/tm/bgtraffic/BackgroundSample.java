package com.tm.bgtraffic;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.pm.PackageManager;

import com.tm.util.CellLocationContainer;
import com.tm.util.ToolsApi2String;
import com.tm.util.ToolsTraffic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single sample of an event for background network analysis. Boxing on store and unboxing on
 * reuse for calculation.
 */
public class BackgroundSample 
{
	/**
	 * BackgroundLog and BackgroundBlock only use differences of the byte values between samples,
	 * with TimeStamp in ms.
	 */
	long								TimeStamp;
	long								MobileRxBytes;
	long								MobileTxBytes;
	
	CellLocationContainer 				ServingCell 		= null;
	boolean								Roaming 			= false;
	int 								NetworkType 		= 0;
	String								NetworkOperator 	= "";
	CharSequence						SignalStrength		= null;
	long 								SignalStrengthTimestamp = 0;
	
	//For all applications boxing and unboxing
	List<Integer> 						Apps 				= new ArrayList<Integer>(5);
	/**
	 * Apps, Importance, AppBytes_Rx and AppBytes_Tx are parallel lists with one index per app.
	 * BackgroundBlock addresses them by (sample, position) and relies on their equal length.
	 */
	List<Integer> 						Importance 			= new ArrayList<Integer>(5);
	List<Long>							AppBytes_Rx 		= new ArrayList<Long>(5);
	List<Long>							AppBytes_Tx 		= new ArrayList<Long>(5);
	
	public BackgroundSample() 
	{
		// ServingCell starts non-null because BackgroundBlock.addSamples calls equals on it.
		ServingCell = new CellLocationContainer();
	}
	
	/**
	 * Add all given applications that have traffic
	 * @param _log not used
	 * @param _apps Running applications, only those with traffic will be added
	 */
	public void setForegroundApps(StringBuilder _log, List<ActivityManager.RunningAppProcessInfo> _apps) 
	{		
		if (_apps != null)
		{
			// All apps of one sample are queried with the same request time.
			long tsRequest = System.currentTimeMillis();
			for (ActivityManager.RunningAppProcessInfo appInfo : _apps)
			{
				Long rxBytes = ToolsTraffic.getUidRxBytes(appInfo.uid, tsRequest);
				Long txBytes = ToolsTraffic.getUidTxBytes(appInfo.uid, tsRequest);

				// Apps with no traffic in either direction are left out, so a sample may list no
				// apps at all.
				if (( rxBytes > 0 ) ||(txBytes > 0 ))
				{
					Apps.add( appInfo.uid );
					Importance.add( appInfo.importance );
					AppBytes_Rx.add(rxBytes);
					AppBytes_Tx.add(txBytes);
				}
			}
		}
	}//setForegroundApps
	
	public String getNetworkType()
	{
		return ToolsApi2String.NetworkType2String(NetworkType);
	}//getNetworkType
	
	@SuppressLint("SimpleDateFormat") public void dump(StringBuilder _stream,PackageManager _packMan) 
	{
		SimpleDateFormat df = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss.SSS");
		_stream.append(df.format(new Date(TimeStamp))+";");
		_stream.append(TimeStamp+";");
		_stream.append(MobileRxBytes+";");
		_stream.append(MobileTxBytes+";");
		// Writes name;Rx;Tx for each app, in list order.
		for (int i=0;i<Apps.size();i++) 
		{
			_stream.append(_packMan.getNameForUid(Apps.get(i))+";");

			_stream.append(String.valueOf(AppBytes_Rx.get(i))+";");
			_stream.append(String.valueOf(AppBytes_Tx.get(i))+";");
		}
	}//dump
		
}//Sample

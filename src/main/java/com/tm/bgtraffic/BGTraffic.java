package com.tm.bgtraffic;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidRE;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsApi2String;
import com.tm.wifi.Dataset;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class BGTraffic implements TMMessage, Handler.Callback
{
	private static final int	COUNTER_LIMIT_MOBILE	= 30;
	private final String		header					= "version{8}";
	private static final String	TAG									= "RO.BackgroundLog";
	/**
	 * Three minutes, 180000 ms.
	 */
	static final long					NO_DATA_ACTIVITY_DELAY	= 3 * 60 * 1000;
	static final int	MSG_NO_DATA_ACTIVITY	= 0x1F5;

	private final Handler			mHandler;

	private static final Object	mWarningLock									= new Object();
	static final ArrayList<BackgroundSpeedListener>	mBackgroundSpeedListener	= new ArrayList<BackgroundSpeedListener>();

	private static final int	MAX_SIZE					= 300;
	private final SimpleDateFormat mSdf						= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
	private final IClock		mClock						= AndroidRE.getClock();
	List<BackgroundSample>				mSamples					= null;

	private final BackgroundLog	mBacklog							= new BackgroundLog();

	private CellLocation				mCellcurrent			= null;
	private String				mNetworkOperator						= "";
	private boolean						mIsRoaming				= false;

	protected int								mNetworkType			= TelephonyManager.NETWORK_TYPE_UNKNOWN;
	private int									mCounter					= 0;
	public boolean								isSilent					= true;
	private long								mMobileRx					= 0;
	private long								mMobileTx					= 0;

	protected CharSequence			mSignalStrength			= null;
	protected long					dtSignalStrength		= 0;

	protected Listener				mListener						= new Listener();

	public BGTraffic()
	{
		// The Handler binds to the calling thread's Looper, so construction must happen on a
		// thread that has one.
		mHandler = new Handler(this);
	}

	public static boolean isBgTrafficEnabled()
	{
		return TMCoreMediator.getPermissionModule().isAppsBgThroughputEnabled();
	}

	public void setCellLocation(CellLocation _location, String _NetworkOperator, boolean _isRoaming)
	{
		mCellcurrent = _location;
		mNetworkOperator = _NetworkOperator;
		mIsRoaming = _isRoaming;
	}

	public void setDataConnectionState(int _networkType)
	{
		mNetworkType = _networkType;
	}

	public void restart()
	{
		mCounter = 0;
	}

	public void start()
	{
		if (isBgTrafficEnabled())
		{
			isSilent = false;
			mCounter = 0;

			// Get a handle to the Telephony Manager
			TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(
					Context.TELEPHONY_SERVICE);

			// Start listening for signal strength changes
			tm.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			LOG.dd(TAG, "Registered Signal Strength Listener ");

		}


	}

	public void stop()
	{
		try
		{
			isSilent = true;

			// Get a handle to the Telephony Manager
			TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(
					Context.TELEPHONY_SERVICE);

			// Stop listening for signal strength changes
			tm.listen(mListener, PhoneStateListener.LISTEN_NONE);

			LOG.dd(TAG, "Deregistered Signal Strength Listener ");

			// Storing happens after unregistering, and any failure is reported here so stop()
			// never throws.
			store();
		} catch (Exception e)
		{
			LOG.stackTrace(TAG, e);
			TMCoreMediator.onException(e);
		}
	}

	public boolean hasEntries()
	{
		return mBacklog.hasEntries();
	}

	public int numEntries()
	{
		return mBacklog.numEntries();
	}

	private void appendLogEntry(StringBuilder sb, BackgroundBlock entry,
			PackageManager packMan)
	{
		// Field order inside e{...} is the record format and must match what reads it.
		sb.append("e{");
		TimeZone tz = TimeZone.getDefault();

		// The offset is taken at the entry's own time, so a daylight saving change is applied per
		// entry.
		int tzOffset = tz.getOffset(entry.TimeStamp);
		sb.append(Tools.timeToHex(entry.TimeStamp, tzOffset));

		// duration in milliseconds
		sb.append("|");
		sb.append(entry.Duration_ms);

		sb.append("|");
		sb.append(String.valueOf(entry.MobileRxBytes_kbytes));

		sb.append("|");
		sb.append(String.valueOf(entry.MobileTxBytes_kbytes));

		sb.append("|");
		sb.append(String.valueOf(entry.MobileRxSpeed_kbits));

		sb.append("|");
		sb.append(String.valueOf(entry.MobileTxSpeed_kbits));

		sb.append("|");
		sb.append(entry.ServingCell);

		sb.append("|");
		sb.append(entry.NetworkOperator);

		sb.append("|");
		if (entry.Roaming)
			sb.append("1");
		else
			sb.append("0");

		sb.append("|");
		sb.append(entry.NetworkType);

		// SigApp of -1 means no app was attributed, and all app fields are left out.
		if (entry.SigApp != -1)
		{
			sb.append("|");
			sb.append(packMan.getNameForUid(entry.SigApp));

			sb.append("|");
			sb.append(ToolsApi.getImportance(entry.Importance));

			sb.append("|");
			sb.append(entry.SigAppRxBytes_kbytes);

			sb.append("|");
			sb.append(entry.SigAppTxBytes_kbytes);

			sb.append("|");
			sb.append(entry.SigAppRxSpeed_kbits);

			sb.append("|");
			sb.append(entry.SigAppTxSpeed_kbits);

			Integer[] top5 = entry.getTop5();
			if (top5 != null)
			{
				// stop at the first non-positive value
				for (int i=0; i<top5.length-1 && top5[i]>0;i++)
				{
					sb.append("|"+top5[i]);
				}
			}
		}
		sb.append("}");

			if(entry.SignalStrength!=null)
			{
				long time_diff = entry.TimeStamp- entry.SignalStrengthTimestamp;
				if (time_diff!=0)
				{
					// Age of the signal reading in whole seconds, truncated: 4500 ms gives
					// sigt{4}.
					sb.append("sigt{"+time_diff/1000+"}");
				}
				sb.append(entry.SignalStrength);
			}
		Dataset wifi = Dataset.getInstance();
		if (wifi!=null)
		{
			sb.append(wifi.getSummary());
			sb.append("ws{"+wifi.getWifiState()+"}");
		}
	}

	private void store()
	{
		// Samples must be dumped and aggregated into blocks before mBlocks is read.
		mBacklog.dump_samples();

		mBacklog.aggregateBlocks();

		StringBuilder sb = new StringBuilder();

		ArrayList<BackgroundBlock> blocks = mBacklog.mBlocks;
		int size = mBacklog.numEntries();

		boolean bEnabled = isBgTrafficEnabled();

		for (int i = 0; i < size; i++)
		{
			BackgroundBlock entry = blocks.get(i);

			if (bEnabled)
			{

				appendLogEntry(sb, entry, TMCoreMediator.getAppContext().getPackageManager());
			}
		}

		// The backlog is cleared even when the feature is off, so disabled periods never carry
		// data into a later store.
		mBacklog.dump_blocks();

		mBacklog.clear();

		if (bEnabled)
			TMCoreMediator.getInstance().store(getTag(), sb.toString());

	}

	public boolean takeSnapShot_short()
	{
		boolean bCont = true;

		// At most 30 snapshots per run, and none without a serving cell; returning false tells the
		// caller to stop, and restart() grants another 30.
		if (mCounter < COUNTER_LIMIT_MOBILE && mCellcurrent != null)
		{
			// Get current information
			addBackgroundSample();
		}
		else
		{
			// Stop background sample log
			bCont = false;

			// Stop Listening
			stop();
		}
		return bCont;
	}

	void addBackgroundSample()
	{
		StringBuilder sb = new StringBuilder();

		isSilent = false;
		mCounter++;

		long mobileRx = TrafficStats.getMobileRxBytes();
		long mobileTx = TrafficStats.getMobileTxBytes();
		// A sample is recorded only when the mobile counters changed since the last recorded
		// sample, but mCounter grows on every call.
		if (mobileRx != mMobileRx || mobileTx != mMobileTx)
		{
			
			BackgroundSample entry = new BackgroundSample();

			entry.TimeStamp = mClock.currentTimeMillis();

			entry.MobileRxBytes = mobileRx;
			entry.MobileTxBytes = mobileTx;

			entry.ServingCell.setCellLocation(mCellcurrent);
			entry.NetworkOperator = mNetworkOperator;
			entry.Roaming = mIsRoaming;
			entry.SignalStrength = mSignalStrength;
			entry.SignalStrengthTimestamp = dtSignalStrength;

			entry.NetworkType = mNetworkType;
			
			
			
			DecimalFormat decf = new DecimalFormat("###,###.###");
			sb.append(getClass().getSimpleName());
			sb.append(".takeSnapShot_Short: [ ");
			sb.append(decf.format(mobileRx));
			sb.append(" / ");
			sb.append(decf.format(mobileTx));
			sb.append(" ]");
			sb.append(" " + ToolsApi2String.CellLocation2ServerStringS(mCellcurrent));
			sb.append("  SigStrength: " + mSignalStrength);
			sb.append("  NetworkType:" + ToolsApi2String.NetworkType2String(mNetworkType));

			sb.append("\n  RunningApps : ");

			Context c = TMCoreMediator.getAppContext();
			ActivityManager activityMan = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> apps = activityMan.getRunningAppProcesses();

			entry.setForegroundApps(sb, apps);

			LOG.ii(TAG, sb.toString());

			mBacklog.add(entry);

			if (mSamples == null)
			{
				mSamples = new ArrayList<BackgroundSample>();
			}

			mSamples.add(entry);

			calculateCurrentSpeed();

			mMobileRx = mobileRx;
			mMobileTx = mobileTx;
		}
	}

	public BackgroundLog getBacklog()
	{
		return mBacklog;
	}

	@Override
	public String getTag()
	{
		return "BGT";
	}

	@Override
	public String getHeader()
	{
		return header;
	}

	@Override
	public CallBack getCallBack()
	{
		return null;
	}
	
	private boolean calculateCurrentSpeed()
	{
		if (mSamples.size() < 2)
		{
			return false;
		}

		final BackgroundSample first = mSamples.get(0);
		final BackgroundSample last = mSamples.get(mSamples.size() - 1);

		// A window starting at time 0 has no usable reference and is dropped.
		if (first.TimeStamp == 0)
		{
			mSamples.clear();
			return false;
		}

		// Evaluate only once the samples span more than 10 seconds
		if (last.TimeStamp - first.TimeStamp > 10000)
		{
			int s = mSamples.size();
			int[] downloadSpeeds= new int[s];
			int[] uploadSpeeds= new int[s];

			// get the speeds between consecutive samples
			for (int i = s - 1; i > 0; i--)
			{
				BackgroundSample preSample = mSamples.get(i);
				BackgroundSample nextSample = mSamples.get(i - 1);

				long deltaSamples = preSample.TimeStamp - nextSample.TimeStamp;

				boolean isdownload;
				
				if ((preSample.MobileRxBytes - nextSample.MobileRxBytes) > (preSample.MobileTxBytes - nextSample.MobileTxBytes))
				{
					isdownload= true;
				}
				else
				{
					isdownload = false;
				}
				
				if (isdownload)
				{
					// Bytes times 8 over milliseconds gives kbit/s, since one bit per millisecond
					// is one kbit/s; 125000 bytes in 1000 ms gives 1000 kbit/s.
					downloadSpeeds[i]=(int) (8*(preSample.MobileRxBytes - nextSample.MobileRxBytes) / deltaSamples);
				}
				else
				{
					uploadSpeeds[i]=(int) (8*(preSample.MobileTxBytes - nextSample.MobileTxBytes) / deltaSamples);
				}
			}
			
			// Index 0 is never written and stays 0, so after sorting the last element is the
			// highest interval speed, or 0 if none was positive.
			Arrays.sort(downloadSpeeds);
			Arrays.sort(uploadSpeeds);
			
			int MobileRxSpeed_kbits= downloadSpeeds[downloadSpeeds.length-1];
			int MobileTxSpeed_kbits = uploadSpeeds[uploadSpeeds.length-1];
			
			boolean isdownload;
			
			// Download is reported only when the whole window received more than it sent;
			// otherwise a positive upload peak is reported instead.
			if ((last.MobileRxBytes - first.MobileRxBytes) > (last.MobileTxBytes - first.MobileTxBytes))
			{
				isdownload = true;
			}
			else
			{
				isdownload = false;
			}

			if (MobileRxSpeed_kbits > 0 && isdownload==true)
			{
				BGTraffic.onDLSpeedChanged(new Integer[]
				{ MobileRxSpeed_kbits });
			}
			else if (MobileTxSpeed_kbits > 0)
			{
				BGTraffic.onULSpeedChanged(new Integer[]
				{ MobileTxSpeed_kbits });
			}

			if (MobileRxSpeed_kbits > 0 || MobileTxSpeed_kbits > 0)
			{
				// Any activity re-arms a single pending timeout, so listeners' notifications are
				// cancelled only after three minutes without traffic.
				if (mHandler.hasMessages(BGTraffic.MSG_NO_DATA_ACTIVITY))
				{
					mHandler.removeMessages(BGTraffic.MSG_NO_DATA_ACTIVITY);
				}

				mHandler.sendEmptyMessageDelayed(BGTraffic.MSG_NO_DATA_ACTIVITY, BGTraffic.NO_DATA_ACTIVITY_DELAY);
			}

			// The last sample is kept as the start of the next window so no interval is lost
			// between evaluations.
			mSamples.clear();
			mSamples.add(last);

			return true;
		}

		return false;
	}

	private class Listener extends PhoneStateListener
	{
		public Listener()
		{
			super();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength _signalStrength)
		{
			// The reading is interpreted with the network type known at the time of the callback.
			mSignalStrength = ToolsApi.getSignalStrength2(_signalStrength, mNetworkType);
			dtSignalStrength = mClock.currentTimeMillis();

			LOG.dd(TAG, "Signal Strength: " + mSignalStrength);

		}
	}

	public static void addListener(BackgroundSpeedListener listener)
	{
		synchronized (mWarningLock)
		{
			// Adding the same listener twice has no effect.
			if (!mBackgroundSpeedListener.contains(listener))
			{
				mBackgroundSpeedListener.add(listener);
			}
		}
	}

	public static void onDLSpeedChanged(Integer[] rxSpeeds)
	{
		synchronized (mWarningLock)
		{
			// Listeners run while the lock is held, so a callback must not block and must not call
			// addListener, which would change the list during iteration.
			for (BackgroundSpeedListener listener : mBackgroundSpeedListener)
			{
				listener.onDLSpeedChanged(rxSpeeds);
			}
		}
	}

	public static void onULSpeedChanged(Integer[] txSpeeds)
	{
		synchronized (mWarningLock)
		{
			for (BackgroundSpeedListener listener : mBackgroundSpeedListener)
			{
				listener.onULSpeedChanged(txSpeeds);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// no data activity for a while: cancel the listeners' notifications
		if (msg.what == MSG_NO_DATA_ACTIVITY)
		{
			synchronized (mWarningLock)
			{
				for (BackgroundSpeedListener listener : mBackgroundSpeedListener)
				{
					listener.cancelNotification();
				}
			}
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}

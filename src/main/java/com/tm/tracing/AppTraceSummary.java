/*
 * Keeps one app's traffic totals, split into mobile and Wi-Fi and into received and sent bytes,
 * together with the app's UID, optional display info, an optional list of per-period traces and an
 * expanded flag for the UI. The four counters are filled through the addBytes overloads from
 * single trace entries, data blocks or other summaries. They can be overwritten with setBytes,
 * reduced with subtractBytes and then clamped with lowerBoundAllBytesToZero. compareTo orders
 * summaries by a chosen metric, the _txt getters format totals through Tools.ToDataUnitString, and
 * print_file writes a semicolon-separated export.
 */
package com.tm.tracing;

import android.graphics.drawable.Drawable;

import com.tm.traffic2.AppDisplayInfo;
import com.tm.util.Tools;

import java.io.PrintWriter;
import java.util.List;

public class AppTraceSummary
{
	/**
	 * Null when the three-argument constructor is used; print_file then writes nothing.
	 */
	private final List<ViewAppTrace_ListElement> mAggregatedTraces;
	private final AppDisplayInfo mAppDisplayInfo;
	private final boolean isDebug;
	private final int UID;

	/**
	 * Package-visible UI state, read through isExpanded and changed by setExpanded or toogle; it
	 * does not affect any byte counter.
	 */
	boolean expanded = false;

	private long RxBytes_Mobile = 0;
	private long TxBytes_Mobile = 0;
	private long RxBytes_Wifi = 0;
	private long TxBytes_Wifi = 0;

	public AppTraceSummary(final int _uid, final boolean _isDebug, final AppDisplayInfo _appDisplayInfo)
	{
		this(_uid, _isDebug, _appDisplayInfo, null);
	}
	
	public AppTraceSummary(final int _uid, final boolean _isDebug, final AppDisplayInfo _appDisplayInfo, final List<ViewAppTrace_ListElement> _aggregatedTraces)
	{
		UID = _uid;
		isDebug = _isDebug;
		mAppDisplayInfo = _appDisplayInfo;
		mAggregatedTraces = _aggregatedTraces;
	}

	public int getUID()
	{
		return UID;
	}

	public boolean isDebug()
	{
		return isDebug;
	}
	
	public List<ViewAppTrace_ListElement> getAggregatedTimePeriods()
	{
		return mAggregatedTraces;
	}

	public String getDisplayName()
	{
		// The display getters return null instead of failing when no display info was supplied.
		return mAppDisplayInfo != null ? mAppDisplayInfo.getName() : null;
	}
	
	public String getPackageName()
	{
		return mAppDisplayInfo != null ? mAppDisplayInfo.getPackageName() : null;
	}

	public Drawable getDisplayIcon()
	{
		return mAppDisplayInfo != null ? mAppDisplayInfo.getIcon() : null;
	}
	
	public void addBytes(AppTraceEntry _entry)
	{
		// The entry's network flag sends both deltas to one pair only, so a single entry never
		// counts toward both mobile and Wi-Fi.
		if(_entry.isMobile)
		{
			RxBytes_Mobile += _entry.getDeltaRxBytes();
			TxBytes_Mobile += _entry.getDeltaTxBytes();
		}
		else
		{
			RxBytes_Wifi += _entry.getDeltaRxBytes();
			TxBytes_Wifi += _entry.getDeltaTxBytes();
		}
	}

	public void setBytes(AppTraceSummary _sum)
	{
		RxBytes_Mobile = _sum.RxBytes_Mobile;
		TxBytes_Mobile = _sum.TxBytes_Mobile;
		RxBytes_Wifi = _sum.RxBytes_Wifi;
		TxBytes_Wifi = _sum.TxBytes_Wifi;
	}

	public void addBytes(AppTraceSummary _sum)
	{
		RxBytes_Mobile += _sum.RxBytes_Mobile;
		TxBytes_Mobile += _sum.TxBytes_Mobile;
		RxBytes_Wifi += _sum.RxBytes_Wifi;
		TxBytes_Wifi += _sum.TxBytes_Wifi;
	}

	/**
	 * Counters can go negative here, e.g. 100 minus 150 leaves -50; lowerBoundAllBytesToZero can
	 * be called afterwards to reset such values to 0.
	 */
	public void subtractBytes(AppTraceSummary _sum)
	{
		RxBytes_Mobile -= _sum.RxBytes_Mobile;
		TxBytes_Mobile -= _sum.TxBytes_Mobile;
		RxBytes_Wifi -= _sum.RxBytes_Wifi;
		TxBytes_Wifi -= _sum.TxBytes_Wifi;
	}

	public void addBytes(DataBlock _block)
	{
		RxBytes_Mobile += _block.RxBytesMobile;
		TxBytes_Mobile += _block.TxBytesMobile;
		RxBytes_Wifi += _block.RxBytesWifi;
		TxBytes_Wifi += _block.TxBytesWifi;
	}

	/**
	 * Each counter is clamped on its own, so a negative Wi-Fi value does not change the mobile
	 * values.
	 */
	public void lowerBoundAllBytesToZero()
	{
		if(RxBytes_Mobile < 0)
			RxBytes_Mobile = 0;
		if(TxBytes_Mobile < 0)
			TxBytes_Mobile = 0;
		if(RxBytes_Wifi < 0)
			RxBytes_Wifi = 0;
		if(TxBytes_Wifi < 0)
			TxBytes_Wifi = 0;
	}

	/**
	 * The order constant picks the metric: mobile sum, Wi-Fi sum, both combined, or display name
	 * ignoring case. An unknown order leaves both sums at 0 and so reports the summaries as equal.
	 */
	protected int compareTo(AppTraceSummary other, int _order)
	{
		long sum0 = 0, sum1 = 0;
		if(AppTraceSummaryComparator.MOBILE == _order)
		{
			sum0 = RxBytes_Mobile + TxBytes_Mobile;
			sum1 = other.RxBytes_Mobile + other.TxBytes_Mobile;
		}
		else if(AppTraceSummaryComparator.WIFI == _order)
		{
			sum0 = RxBytes_Wifi + TxBytes_Wifi;
			sum1 = other.RxBytes_Wifi + other.TxBytes_Wifi;
		}
		else if(AppTraceSummaryComparator.WIFI_AND_MOBILE == _order)
		{
			sum0 = RxBytes_Wifi + RxBytes_Mobile + TxBytes_Wifi + TxBytes_Mobile;
			sum1 = other.RxBytes_Wifi + other.RxBytes_Mobile + other.TxBytes_Wifi + other.TxBytes_Mobile;
		}
		else if(AppTraceSummaryComparator.ALPHABETIC == _order)
		{
			return getDisplayName().compareToIgnoreCase(other.getDisplayName());
		}

		// Descending order: a larger sum returns -1 and sorts first, e.g. 300 against 200 gives
		// -1, and 200 against 300 gives 1.
		return sum0 > sum1 ? -1 : (sum0 == sum1) ? 0 : 1;
	}

	public long getRxBytes_Mobile()
	{
		return RxBytes_Mobile;
	}

	public void addRxBytes_Mobile(long _bytes)
	{
		RxBytes_Mobile+=_bytes;
	}

	public long getTxBytes_Mobile()
	{
		return TxBytes_Mobile;
	}

	public void addTxBytes_Mobile(long _bytes)
	{
		TxBytes_Mobile+=_bytes;
	}
	
	public long getRxBytes_Wifi()
	{
		return RxBytes_Wifi;
	}

	public void addRxBytes_Wifi(long _bytes)
	{
		RxBytes_Wifi+=_bytes;
	}

	public long getTxBytes_Wifi()
	{
		return TxBytes_Wifi;
	}

	public void addTxBytes_Wifi(long _bytes)
	{
		TxBytes_Wifi+=_bytes;
	}
	
	public String getRxBytes_Mobile_txt()
	{
		return Tools.ToDataUnitString(RxBytes_Mobile);
	}
	
	public String getTxBytes_Mobile_txt()
	{
		return Tools.ToDataUnitString(TxBytes_Mobile);
	}

	public String getRxTxBytes_Mobile_txt()
	{
		return Tools.ToDataUnitString(RxBytes_Mobile + TxBytes_Mobile);
	}
	
	public String getRxBytes_Wifi_txt()
	{
		return Tools.ToDataUnitString(RxBytes_Wifi);
	}
	
	public String getTxBytes_Wifi_txt()
	{
		return Tools.ToDataUnitString(TxBytes_Wifi);
	}

	public String getRxTxBytes_Wifi_txt()
	{
		return Tools.ToDataUnitString(RxBytes_Wifi + TxBytes_Wifi);
	}

	/**
	 * These _txtI getters format the same totals as the _txt getters, but pass
	 * Tools.Format.INTEGER to the formatter.
	 */
	public String getRxBytes_Mobile_txtI()
	{
		return Tools.ToDataUnitString(RxBytes_Mobile, Tools.Format.INTEGER);
	}
	
	public String getTxBytes_Mobile_txtI()
	{
		return Tools.ToDataUnitString(TxBytes_Mobile, Tools.Format.INTEGER);
	}

	public String getRxTxBytes_Mobile_txtI()
	{
		return Tools.ToDataUnitString(RxBytes_Mobile + TxBytes_Mobile, Tools.Format.INTEGER);
	}
	
	public String getRxBytes_Wifi_txtI()
	{
		return Tools.ToDataUnitString(RxBytes_Wifi, Tools.Format.INTEGER);
	}
	
	public String getTxBytes_Wifi_txtI()
	{
		return Tools.ToDataUnitString(TxBytes_Wifi, Tools.Format.INTEGER);
	}

	public String getRxTxBytes_Wifi_txtI()
	{
		return Tools.ToDataUnitString(RxBytes_Wifi + TxBytes_Wifi, Tools.Format.INTEGER);
	}

	public long getMobileBytes()
	{
		return (RxBytes_Mobile + TxBytes_Mobile);
	}
	
	public String getMobileBytes_txt()
	{
		final long Bytes_Mobile = RxBytes_Mobile + TxBytes_Mobile;
		return Tools.ToDataUnitString(Bytes_Mobile);
	}

	/**
	 * Writes the app name and package name as the first two fields, writing an empty field for
	 * each null value, then one row per aggregated period. Each row holds the timespan, Wi-Fi
	 * total, Wi-Fi received, Wi-Fi sent, mobile total, mobile received and mobile sent.
	 */
	public void print_file(PrintWriter pw)
	{
		if(mAggregatedTraces == null)
			return;

		// AppName
		String result = mAppDisplayInfo.getName();
		if (result != null)
		{
			pw.print(result + ";");
		}
		else
		{
			pw.print(";");
		}


		// PackageName
		result = mAppDisplayInfo.getPackageName();
		if (result != null)
		{
			pw.print(result + ";");
		}
		else
		{
			pw.print(";");
		}

		// Each row starts on a new line with two empty fields, so its columns sit after the name
		// and package columns of the header line.
		for(ViewAppTrace_ListElement elem : mAggregatedTraces)
		{
			pw.print("\n;;" +
					elem.Timespan +
					";" +
					elem.getTotalBytesWifi() +
					";" +
					elem.getRxBytesWifi() +
					";" +
					elem.getTxBytesWifi() +
					";" +
					elem.getTotalBytesMobile() +
					";" +
					elem.getRxBytesMobile() +
					";" +
					elem.getTxBytesMobile() +
					";");
		}

		// Ends the last row so that the next app's output starts on a fresh line.
		pw.print("\n");
	}
	
    public boolean isExpanded() {
        return expanded;
    }
 
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    
    /**
     * Flips the expanded flag each time it is called.
     */
    public void toogle()
    {
    	this.expanded = !this.expanded;
    }
}

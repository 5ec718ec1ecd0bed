package com.tm.tracing;

import com.tm.util.Tools;

/** One row of an app's traffic history: the bytes of one period, with the foreground ratios. */
public class ViewAppTrace_ListElement extends DataBlock {

	public enum TimeSpan { TODAY, YESTERDAY, CURRENTMONTH, LASTMONTH }

	public TimeSpan Timespan = TimeSpan.TODAY;
	private int ratioForegroundWifi = -1;
	private int ratioForegroundMobile = -1;

	public void addBytes(final DataBlock _block) {
		RxBytesMobile += _block.RxBytesMobile;
		TxBytesMobile += _block.TxBytesMobile;
		RxBytesWifi += _block.RxBytesWifi;
		TxBytesWifi += _block.TxBytesWifi;
	}

	@Override
	public void addBytes(final long _rxBytes, final long _txBytes, final boolean _isMobile) {
		super.addBytes(_rxBytes, _txBytes, _isMobile);
	}

	public String getTimeSpan() { return Timespan.name(); }

	public double getTotalBytesWifi_d() { return RxBytesWifi + TxBytesWifi; }
	public double getTotalBytesMobile_d() { return RxBytesMobile + TxBytesMobile; }
	public String getTotalBytesWifi() { return Tools.ToDataUnitString(getTotalBytesWifi_d()); }
	public String getTotalBytesMobile() { return Tools.ToDataUnitString(getTotalBytesMobile_d()); }
	public String getRxBytesWifi() { return Tools.ToDataUnitString(RxBytesWifi); }
	public String getTxBytesWifi() { return Tools.ToDataUnitString(TxBytesWifi); }
	public String getRxBytesMobile() { return Tools.ToDataUnitString(RxBytesMobile); }
	public String getTxBytesMobile() { return Tools.ToDataUnitString(TxBytesMobile); }

	public int getRatioForegroundWifi() { return ratioForegroundWifi; }
	public void setRatioForegroundWifi(final int _ratio) { ratioForegroundWifi = _ratio; }
	public int getRatioForegroundMobile() { return ratioForegroundMobile; }
	public void setRatioForegroundMobile(final int _ratio) { ratioForegroundMobile = _ratio; }
}

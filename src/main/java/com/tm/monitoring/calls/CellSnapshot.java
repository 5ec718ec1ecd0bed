/*
 * Captures the serving cell, signal reading and service types at one moment and writes them either
 * as a brace-tagged record for the call log or as a readable line through toString. The
 * constructor reads from the cell, so the cell must not be null. The signal may be null, in which
 * case the bit error rate, operator and signal blocks are left out and networkType is 0.
 */
package com.tm.monitoring.calls;

import android.text.TextUtils;

import com.tm.cell.CellData;
import com.tm.signal.SignalInfo;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CellSnapshot
{

	private long timestamp;
	private String mccMnc;
	private boolean flag;
	private CellData cell;
	private SignalInfo signal;
	private int cellCode;
	private Integer bitErrorRate = null;
	private int networkType;
	private HashSet<com.tm.cell.CellSnapshot.ServiceType> serviceTypes;


	CellSnapshot(long timestamp, boolean isNetOpChanged, CellData cell, SignalInfo signal)
	{
		this.timestamp = timestamp;
		this.mccMnc = cell.getNetwork().getMccMnc();
		this.flag = isNetOpChanged;
		this.cell = cell;
		this.cellCode = cell.getNetworkType();
		this.serviceTypes = new HashSet<>();
		// Copying into a new set means later changes to the collection the cell returned do not
		// alter this snapshot.
		this.serviceTypes.addAll(cell.getServiceTypes());

		this.signal = signal;
		this.bitErrorRate = (signal != null ? signal.getDefault() : null);
		this.networkType = (signal == null ? 0 : signal.getNetworkType());
	}

	public void appendTo(StringBuilder sb)
	{
		// Output form is H{i{<hexTime>|<mccMnc>|<0 or 1>|<cell>|<cellCode>}ber{..}sigop{..}<signal
		// log>st{..}}, where the ber, sigop, signal and st parts appear only when their values
		// exist.
		sb.append("H{");
		sb.append("i{").append(buildIdentity()).append("}");
		if (bitErrorRate != null)
		{
			sb.append("ber{").append(bitErrorRate).append("}");
		}
		if (signal != null)
		{
			sb.append("sigop{").append(signal.getLocation().getMccMnc()).append("}");
			sb.append(signal.toLogString());
		}
		sb.append(describeServiceTypes());
		sb.append("}");
	}

	private String buildIdentity()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(DateHelper.formatHexTime(timestamp)).append("|").append(mccMnc);
		if (flag)
		{
			sb.append("|1|");
		} else
		{
			sb.append("|0|");
		}
		sb.append(cell.toString()).append("|").append(cellCode);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append("TimeStamp: ").append(DateHelper.formatDateTime(timestamp));
		sb.append(" MCC/MNC: ").append(mccMnc == null ? "NULL" : mccMnc);
		sb.append(" Cell: ").append(cell == null ? "NULL" : cell.toString());
		sb.append(" Signal: ").append(signal == null ? "NULL" : signal.toString());
		sb.append(" NetworkType: ").append(networkType);
		sb.append(" GsmBitErrorRate: ").append(bitErrorRate == null ? "NULL" : bitErrorRate);
		sb.append(" Service type: ").append(describeServiceTypes());
		return sb.toString();
	}

	/**
	 * Values come out in HashSet iteration order, which is not defined, so types 1 and 3 may give
	 * "st{1#3}" or "st{3#1}". An empty set yields "", so no st block is written.
	 */
	private String describeServiceTypes()
	{
		if (serviceTypes != null && !serviceTypes.isEmpty())
		{
			List<Integer> values = new ArrayList<>(serviceTypes.size());
			for (com.tm.cell.CellSnapshot.ServiceType st : serviceTypes)
			{
				values.add(st.getValue());
			}
			return "st{" + TextUtils.join("#", values) + "}";
		}
		return "";
	}
}

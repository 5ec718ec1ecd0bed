/*
 * Holds a comparable snapshot of the current cell: its CellData, the operator, the network type
 * code and a validity flag. update fills it from fresh CellData and copyFrom takes another
 * snapshot's values. equals and hashCode combine all four fields. The static buildKey and
 * getCurrentKey build a separate semicolon-joined text key from a location, the operator, roaming
 * state and network type.
 */
package com.tm.util;

import android.support.annotation.NonNull;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.CellData;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.system.ConnectivityUtil;

public class CellSnapshot
{
	public int cellCode = 0;
	private CellData cellData = new CellData();
	
	/**
	 * update stores only the operator here, not the composite text that buildKey produces.
	 */
	private String cellKey = "0";
	public boolean valid;
	
    public CellSnapshot()
    {
        cellCode = 0;
        valid = false;
    }
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof CellSnapshot)
		{
			CellSnapshot other = (CellSnapshot)o;
			boolean equalCellData = cellData.equals(other.cellData);			
			return equalCellData				
				&& cellKey.equals(other.cellKey)
				&& cellCode == other.cellCode
				&& valid == other.valid;
		}
		return false;
	}
	
	public void update(@NonNull CellData data, boolean valid)
	{
		this.cellData = data;
		this.cellKey = data.getNetwork().getOperator();
		this.cellCode = data.getNetworkType();
		this.valid = valid;
	}
	
	public void copyFrom(CellSnapshot other)
	{
		// Assigns the other snapshot's CellData reference, so both snapshots then point at the
		// same instance.
		this.cellData = other.cellData;
		this.cellKey = other.cellKey;
		this.cellCode = other.cellCode;
		this.valid = other.valid;
	}

	@Override
	public String toString()
	{
		return cellKey + "|" + cellData + "|" + cellCode + "|" + (valid ? "1" : "0");
	}
	
	public static String buildKey(CellLocation cellLocation, String operator, int networkType)
	{
		StringBuilder cellKey = new StringBuilder();
		
		cellKey.append(operator);
		cellKey.append(";");
		
		// Example with operator op, network type 13 and no roaming: a GSM location with LAC 100
		// and CID 200 gives op;100;200;13. A null or other location type gives op;;;13.
		if (cellLocation != null && cellLocation instanceof GsmCellLocation)
		{
			GsmCellLocation gcl = (GsmCellLocation)cellLocation;
			
			cellKey.append(gcl.getLac()); // FOR GSM
			cellKey.append(";");
			cellKey.append(gcl.getCid()); // FOR GSM
			cellKey.append(";");
		}
		else if (cellLocation != null && cellLocation instanceof CdmaCellLocation)
		{
			CdmaCellLocation gcl = (CdmaCellLocation)cellLocation;
			
			cellKey.append(gcl.getSystemId()); // FOR CDMA
			cellKey.append(";");
			cellKey.append(gcl.getNetworkId()); // FOR CDMA
			cellKey.append(";");
			cellKey.append(gcl.getBaseStationId()); // FOR CDMA
			cellKey.append(";");
		}
		else // fallback: empty separators
		{
			cellKey.append(";;");
		}

		// The r sits directly before the network type, so the roaming GSM example becomes
		// op;100;200;r13.
		if (ConnectivityUtil.isRoaming())
		{
			cellKey.append("r");
		}

		cellKey.append(networkType);
		return cellKey.toString();
	}
	
	public static String getCurrentKey()
    {
    	CellData cellData = CoreMediator.getCellData(ServiceLocator.getSubscription());
    	if (cellData != null)
    	{
    		return buildKey(cellData.getLocation(), cellData.getNetwork().getOperator(), cellData.getNetworkType());
    	}
    	else
    	{
    		// An empty key means there is no cell data for the current subscription.
    		return "";
    	}
    }
	
	@Override
	public int hashCode()
	{
		int hash = 23;
		hash = hash * 31 + cellKey.hashCode();
		hash = hash * 31 + (cellData == null ? 0 : cellData.hashCode());
		hash = hash * 31 + cellCode;				
		return hash * 32 + (valid ? 1 : 0);
	}
}

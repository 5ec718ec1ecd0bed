/*
 * Builds a cell description from a CellLocation, a CellInfo or a stored string, choosing the
 * subclass by the input type or by the number of "#"-separated parts. When no subclass fits, it
 * returns a plain instance that holds the current network, the current timestamp and the UNKNOWN
 * service type, and that stays invalid. Subclasses rely on this constructor running first and then
 * overwrite the fields they know.
 */
package com.tm.cell;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.CellSnapshot.ServiceType;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceLocator;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.cell.CellLocation2;

import java.util.HashSet;

public class CellData {

	CellLocation2 network;
	CellLocation location;
	NetworkTypes.NetworkType networkType = NetworkTypes.NetworkType.UNKNOWN;
	HashSet<ServiceType> serviceTypes = new HashSet<>();
	boolean valid = false;
	long timeStamp;

	public static CellData fromCellLocation(CellLocation location, CellLocation2 network) {
		if (location instanceof GsmCellLocation) {
			return new GsmCellData((GsmCellLocation) location, network);
		} else if (location instanceof CdmaCellLocation) {
			return new CdmaCellData((CdmaCellLocation) location);
		}
		return new CellData();
	}

	public static CellData fromCellInfo(CellInfo cellInfo) {
		// Below JELLY_BEAN_MR2 or for a null CellInfo nothing is read; every non-CDMA CellInfo
		// goes to GsmCellData, which handles the GSM, LTE and WCDMA forms.
		if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo != null) {
			if (cellInfo instanceof CellInfoCdma) {
				return new CdmaCellData(cellInfo);
			} else {
				return new GsmCellData(cellInfo);
			}
		}
		return new CellData();
	}

	public static CellData fromString(String cellData) {
		if (cellData != null && !cellData.equals("")) {
			String[] parts = cellData.split("\\#");

			// The split count picks the type: "12#345" gives two parts and a GSM cell, "1#2#3#4#5"
			// gives five and a CDMA cell, and three or four parts give a plain invalid instance.
			if (parts.length == 2) {
				// A GsmCell would split resulting in length of 2 (lac and cid)
				return new GsmCellData(parts);
			} else if (parts.length >= 5) {
				// A CdmaCell would split in 5 parts (systemId, networkId,
				// baseStationId, longitude, latitude)
				return new CdmaCellData(parts);
			} else
				return new CellData();
		} else
			return new CellData();
	}

	public CellData() {
		// Every subclass inherits this entry; a subclass that assigns a new set replaces it.
		serviceTypes.add(ServiceType.UNKNOWN);
		timeStamp = SystemInfo.getCurrentTimestamp();
		// Captured at construction; subclasses may replace it with their own location.
		network = ConnectivityUtil.getCurrentNetwork();
	}

	public CellLocation getLocation() {
		return location;
	}

	public CellLocation2 getNetwork() {
		return network;
	}

	public int getNetworkType() {
		return networkType.getValue();
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Same result as getNetwork.
	 */
	public CellLocation2 getOperator() {
		return getNetwork();
	}

	public long getTimestamp() {
		return getTimeStamp();
	}

	public HashSet<ServiceType> getServiceTypes() {
		return serviceTypes;
	}

	public boolean hasServiceType(ServiceType type) {
		return !serviceTypes.isEmpty() && serviceTypes.contains(type);
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("null");
		// A cell with no identifiers prints as the literal text "null".
		return sb.toString();
	}
}

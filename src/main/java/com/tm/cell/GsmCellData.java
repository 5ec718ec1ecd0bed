/*
 * Holds one GSM-family cell (GSM, LTE or WCDMA) as location area code and cell id, plus the mobile
 * country and network codes, filled from a GsmCellLocation and network, from a CellInfo, or from a
 * "lac#cid" string. Each source sets the ids, decides the service types and network type, and
 * caches isValid into valid. Identity for equals and hashCode is the lac and cid pair alone, so
 * the same cell seen on different networks or radio types compares equal.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.CellSnapshot.ServiceType;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkType;
import com.tm.platform.ServiceLocator;
import com.tm.cell.CellLocation2;
import com.tm.sim.ServiceTypeResolver;

public class GsmCellData extends CellData {

	private int lac;
	private int cid;
	private int mcc;
	private int mnc;

	private GsmCellData() {
		serviceTypes.add(ServiceType.VOICE);
		serviceTypes.add(ServiceType.DATA);
		serviceTypes.add(ServiceType.SMS);
	}

	GsmCellData(GsmCellLocation gsmLocation, CellLocation2 network) {
		// The implicit base constructor has already set the current network and timestamp; both
		// location and network are replaced here with the caller's values.
		location = gsmLocation;
		this.network = network;
		networkType = NetworkType.fromValue(NetworkTypes.getCurrentType());
		lac = gsmLocation.getLac();
		cid = gsmLocation.getCid();
		location = gsmLocation;
		// Copies mcc and mnc from network when it is non-null.
		applyNetwork(network);
		// Replaces the inherited set, dropping the UNKNOWN entry the base constructor added.
		serviceTypes = ServiceTypeResolver.getServices(network);
		valid = isValid();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	GsmCellData(CellInfo cellInfo) {
		// Below JELLY_BEAN_MR2 every field keeps its base-constructor value and the cell stays
		// invalid.
		if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			if (cellInfo instanceof CellInfoGsm) {
				CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
				if (cellIdentity == null) {
					// An early return here and in the branches below leaves the ids at zero,
					// location null and valid false.
					return;
				}
				networkType = NetworkType.GSM;
				mcc = cellIdentity.getMcc();
				mnc = cellIdentity.getMnc();
				lac = cellIdentity.getLac();
				cid = cellIdentity.getCid();
			} else if (cellInfo instanceof CellInfoLte) {
				CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
				if (cellIdentity == null) {
					return;
				}
				networkType = NetworkType.LTE;
				mcc = cellIdentity.getMcc();
				mnc = cellIdentity.getMnc();
				// LTE tracking area code and cell identity are stored in the lac and cid slots.
				lac = cellIdentity.getTac();
				cid = cellIdentity.getCi();
			} else if (cellInfo instanceof CellInfoWcdma) {
				CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
				if (cellIdentity == null) {
					return;
				}
				networkType = NetworkType.UMTS;
				mcc = cellIdentity.getMcc();
				mnc = cellIdentity.getMnc();
				lac = cellIdentity.getLac();
				cid = cellIdentity.getCid();
			}
			// Any other CellInfo subtype reaches here with zero ids and an UNKNOWN type, so the
			// result is invalid; the codes are written onto the network object set by the base
			// constructor.
			network.setMcc(mcc).setMnc(mnc);
			serviceTypes = ServiceTypeResolver.getServices(network);
			buildLocation();
			valid = isValid();
			timeStamp = cellInfo.getTimeStamp();
		}
	}

	GsmCellData(String[] parts) {
		this();
		// Only exactly two parts are parsed; a bad number resets both to zero. Example: "12#345"
		// gives lac 12 and cid 345, which is valid.
		if (parts != null && parts.length == 2) {
			try {
				lac = Integer.parseInt(parts[0]);
				cid = Integer.parseInt(parts[1]);
			} catch (Exception e) {
				lac = 0;
				cid = 0;
			}
		}
		mcc = 0;
		mnc = 0;
		// A stored string carries no country, network or radio type, so these are reset to zero
		// and UNKNOWN.
		networkType = NetworkType.UNKNOWN;
		buildLocation();
		valid = isValid();
	}

	private void buildLocation() {
		GsmCellLocation gsmCell = new GsmCellLocation();
		gsmCell.setLacAndCid(lac, cid);
		location = gsmCell;
	}

	@Override
	public boolean isValid() {
		// Either id positive is enough; mcc and mnc play no part.
		return cid > 0 || lac > 0;
	}

	private void applyNetwork(CellLocation2 network) {
		if (network == null) {
			return;
		}
		mcc = network.getMcc();
		mnc = network.getMnc();
	}

	@Override
	public String toString() {
		// Writes only lac and cid, in the order the String[] constructor reads them.
		return new StringBuilder().append(lac).append("#").append(cid).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GsmCellData))
			return false;
		if (o == this)
			return true;
		GsmCellData data = (GsmCellData) o;
		if (lac != data.lac || cid != data.cid)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + lac;
		result = 31 * result + cid;
		return result;
	}
}

/*
 * Describes a GSM cell by lac, cid, mcc and mnc, plus the ARFCN where available. The legacy
 * GsmCellLocation has no country or network codes, so that constructor takes them from the caller;
 * the CellIdentityGsm constructor reads all of them itself. Values that cannot be read stay at -1.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.gsm.GsmCellLocation;

public class GsmCellIdentity extends CellIdentity {

	private int arfcn = -1;

	private GsmCellIdentity() {
		super();
		radioType = RadioType.GSM;
	}

	public GsmCellIdentity(GsmCellLocation cdma, int mcc, int mnc) {
		this();
		this.mcc = mcc;
		this.mnc = mnc;
		// With a null location, cid and lac stay -1 while mcc and mnc are still set.
		if (cdma != null) {
			cid = cdma.getCid();
			lac = cdma.getLac();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public GsmCellIdentity(CellIdentityGsm identityGsm) {
		this();
		if (identityGsm != null) {
			mcc = identityGsm.getMcc();
			mnc = identityGsm.getMnc();
			cid = identityGsm.getCid();
			lac = identityGsm.getLac();
			// getArfcn exists only from Android N, so on older versions arfcn stays -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				arfcn = identityGsm.getArfcn();
			}
		}
	}

	public int getArfcn() {
		return arfcn;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Tag "t{2}" marks GSM; example: lac 100, cid 200, mcc 262, mnc 1 and no ARFCN give
		// "t{2}lc{100}ci{200}cc{262}nc{1}".
		builder.append("t{2}");
		builder.append("lc{");
		builder.append(lac);
		builder.append("}");
		builder.append("ci{");
		builder.append(cid);
		builder.append("}");
		builder.append("cc{");
		builder.append(mcc);
		builder.append("}");
		builder.append("nc{");
		builder.append(mnc);
		builder.append("}");
		// A default of -1, or zero, leaves the frequency part out.
		if (arfcn > 0) {
			builder.append("f{");
			builder.append(arfcn);
			builder.append("}");
		}
		return builder.toString();
	}
}

/*
 * Describes a WCDMA cell by lac, mcc, mnc and UARFCN, and keeps the raw cell id next to its split
 * form. splitRawCid runs right after the raw id is read on both construction paths, because it
 * fills the inherited cid and the rnc that getCid and getRnc report. The string form prints the
 * raw id, not the split parts.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityWcdma;
import android.telephony.gsm.GsmCellLocation;

public class WcdmaCellIdentity extends CellIdentity {

	private int uarfcn = -1;
	private int rawCid = -1;
	private int rnc = -1;

	private WcdmaCellIdentity() {
		super();
		radioType = RadioType.WCDMA;
	}

	public WcdmaCellIdentity(GsmCellLocation cdma, int mcc, int mnc) {
		this();
		this.mcc = mcc;
		this.mnc = mnc;
		if (cdma != null) {
			rawCid = cdma.getCid();
			lac = cdma.getLac();
			// Runs only when a location was given; otherwise cid and rnc keep their -1 defaults.
			splitRawCid();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public WcdmaCellIdentity(CellIdentityWcdma identityGsm) {
		this();

		if (identityGsm != null) {
			mcc = identityGsm.getMcc();
			mnc = identityGsm.getMnc();
			rawCid = identityGsm.getCid();
			lac = identityGsm.getLac();
			splitRawCid();
			// getUarfcn exists only from Android N; before that uarfcn stays -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uarfcn = identityGsm.getUarfcn();
			}
		}
	}

	public int getUarfcn() {
		return uarfcn;
	}

	public int getRnc() {
		return rnc;
	}

	private void splitRawCid() {
		// Example: raw 0x12ABCD (1223629) gives cid 0xABCD (43981) and rnc 0x12 (18); raw 500 fits
		// in 16 bits, so cid is 500 and rnc is -1; a negative raw id sets both to -1.
		if (rawCid >= 0) {
			cid = (rawCid & 0xFFFF);
			if (cid != rawCid) {
				// rawCid is non-negative here, so the shift brings in no sign bits.
				rnc = (rawCid & 0xFFFF0000) >> 16;
			} else {
				rnc = -1;
			}
		} else {
			cid = -1;
			rnc = -1;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Tag "t{3}" marks WCDMA; the ci part carries the unsplit raw id, and rnc is not printed.
		builder.append("t{3}");
		builder.append("lc{");
		builder.append(lac);
		builder.append("}");
		builder.append("ci{");
		builder.append(rawCid);
		builder.append("}");
		builder.append("cc{");
		builder.append(mcc);
		builder.append("}");
		builder.append("nc{");
		builder.append(mnc);
		builder.append("}");
		if (uarfcn > 0) {
			builder.append("f{");
			builder.append(uarfcn);
			builder.append("}");
		}
		return builder.toString();
	}
}

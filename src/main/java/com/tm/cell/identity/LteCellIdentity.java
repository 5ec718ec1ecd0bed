/*
 * Describes an LTE cell by mcc, mnc, cell identity, physical cell id, tracking area code and
 * EARFCN. Values come either from a GsmCellLocation, whose cid and lac are read as ci and tac, or
 * from a CellIdentityLte. The cell identity is further split into a 24-bit upper part and an 8-bit
 * lower part, and can also be printed as hex.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.CellIdentityLte;
import android.telephony.gsm.GsmCellLocation;

public class LteCellIdentity extends CellIdentity {

	private int ci = -1;
	private int pci = -1;
	private int tac = -1;
	private int earfcn = -1;

	private LteCellIdentity() {
		super();
		radioType = RadioType.LTE;
	}

	/**
	 * No null check is made here, so the location must be non-null; pci and earfcn stay -1 on this
	 * path.
	 */
	public LteCellIdentity(@NonNull GsmCellLocation cdma, int mcc, int mnc) {
		this();
		this.mcc = mcc;
		this.mnc = mnc;
		ci = cdma.getCid();
		tac = cdma.getLac();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public LteCellIdentity(CellIdentityLte identityGsm) {
		this();

		if (identityGsm != null) {
			mcc = identityGsm.getMcc();
			mnc = identityGsm.getMnc();
			ci = identityGsm.getCi();
			pci = identityGsm.getPci();
			tac = identityGsm.getTac();
			// getEarfcn exists only from Android N; before that earfcn stays -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				earfcn = identityGsm.getEarfcn();
			}
		}
	}

	public int getTac() {
		return tac;
	}

	public int getEarfcn() {
		return earfcn;
	}

	public int getCi() {
		return ci;
	}

	public String getCellIdHex() {
		// Pads to seven uppercase hex digits; ci 27440068 gives "1A2B3C4", while the default -1
		// prints as "FFFFFFFF".
		return String.format("%07X", getCi());
	}

	public int getEnodebId() {
		// The mask after the shift drops sign extension; ci 27440068 gives 107187 (0x1A2B3), and
		// ci -1 gives 0xFFFFFF.
		return (ci >> 8) & 0x00FFFFFF;
	}

	public int getSectorId() {
		// Keeps the low eight bits; ci 27440068 gives 196 (0xC4), and ci -1 gives 255.
		return ci & 0x000000FF;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Tag "t{4}" marks LTE; the frequency part appears only for a positive EARFCN.
		builder.append("t{4}");
		builder.append("cc{");
		builder.append(mcc);
		builder.append("}");
		builder.append("nc{");
		builder.append(mnc);
		builder.append("}");
		builder.append("ci{");
		builder.append(ci);
		builder.append("}");
		builder.append("pi{");
		builder.append(pci);
		builder.append("}");
		builder.append("tc{");
		builder.append(tac);
		builder.append("}");
		if (earfcn > 0) {
			builder.append("f{");
			builder.append(earfcn);
			builder.append("}");
		}
		return builder.toString();
	}
}

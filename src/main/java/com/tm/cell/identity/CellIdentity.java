/*
 * Base for the radio-specific cell identities, holding shared mcc, mnc, cid and lac fields that
 * default to -1 until a subclass fills them. At construction it also captures the cellular type,
 * the active subtype and whether the connection is mobile, so each snapshot reflects the state of
 * the moment it was created.
 */
package com.tm.cell.identity;

import com.tm.network.NetworkTypes;
import com.tm.system.ConnectivityUtil;

public class CellIdentity {

	public enum RadioType {GSM, WCDMA, LTE, CDMA, NOT_SPECIFIED}
	RadioType radioType = RadioType.NOT_SPECIFIED;

	int mcc = -1;
	int mnc = -1;
	int cid = -1;
	int lac = -1;

	private int networkTypeTag = 0;
	private int networkTypeCode = 0;
	private boolean hasMobileCountry = false;

	public CellIdentity() {
		networkTypeTag = NetworkTypes.getCellularType();
		networkTypeCode = NetworkTypes.getActiveSubtype();
		hasMobileCountry = ConnectivityUtil.isMobileConnection(true);
	}

	public int getMcc() {
		return mcc;
	}

	public int getCid() {
		return cid;
	}

	public int getLac() {
		return lac;
	}

	public String describe() {

		// Wraps the captured network flags around the subclass's toString; example: type 1,
		// subtype 2 and a mobile connection give "cid{ntt{1}ntc{2}mc{1}" followed by that text and
		// a closing "}".
		return "cid{" + "ntt{" + networkTypeTag + "}" + "ntc{" + networkTypeCode + "}" +
				"mc{" + (hasMobileCountry ? '1' : '0') + "}" + toString() + "}";
	}
}

package com.tm.cell;

/**
 * Operator and cell ids of one network: the registered network, the SIM operator or the serving
 * cell, as told by its type. Missing values are zero.
 */
public class CellLocation2 {

	public enum Type {
		NETWORK,
		SIM,
		CELL
	}

	private final Type type;
	private int mcc;
	private int mnc;
	private int mncDigits = 2;
	private int lac;
	private int cid;
	private String name = "";

	public CellLocation2(Type type) {
		this.type = type;
	}

	/**
	 * Takes the numeric "mccmnc" code the telephony service reports, e.g. "26201".
	 */
	public CellLocation2(Type type, String operatorCode, String name) {
		this(type);
		setOperatorCode(operatorCode);
		if (name != null) {
			this.name = name;
		}
	}

	public CellLocation2 setOperatorCode(String operatorCode) {
		if (operatorCode != null && operatorCode.length() > 3) {
			try {
				mcc = Integer.parseInt(operatorCode.substring(0, 3));
				mnc = Integer.parseInt(operatorCode.substring(3));
				mncDigits = operatorCode.length() - 3;
			} catch (NumberFormatException e) {
				mcc = 0;
				mnc = 0;
			}
		}
		return this;
	}

	public Type getType() {
		return type;
	}

	public int getMcc() {
		return mcc;
	}

	public CellLocation2 setMcc(int mcc) {
		this.mcc = mcc;
		return this;
	}

	public int getMnc() {
		return mnc;
	}

	public int mcc() {
		return mcc;
	}

	public int mnc() {
		return mnc;
	}

	public CellLocation2 setMnc(int mnc) {
		this.mnc = mnc;
		return this;
	}

	public int getLac() {
		return lac;
	}

	public int getAreaCode() {
		return lac;
	}

	public int getCid() {
		return cid;
	}

	public CellLocation2 setLacAndCid(int lac, int cid) {
		this.lac = lac;
		this.cid = cid;
		return this;
	}

	/**
	 * The country part of the operator code (MCC), as compared by the roaming groups.
	 */
	public int getCode() {
		return mcc;
	}

	public String getOperatorCode() {
		if (mcc <= 0) {
			return "";
		}
		return String.format("%03d%0" + mncDigits + "d", mcc, mnc);
	}

	public String getOperator() {
		return getOperatorCode();
	}

	public String getMccMnc() {
		return getOperatorCode();
	}

	public String getId() {
		return getOperatorCode();
	}

	public String getName() {
		return name;
	}

	public String getNetworkName() {
		return name;
	}

	public CellLocation2 setName(String name) {
		this.name = name != null ? name : "";
		return this;
	}

	/**
	 * Operator text for display: the name, or the code when no name is known.
	 */
	public String getCellInfo() {
		return name.length() > 0 ? name : getOperatorCode();
	}

	public boolean isValid() {
		return mcc > 0;
	}

	public String toLogString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getOperatorCode());
		if (type == Type.CELL) {
			sb.append("|").append(lac).append("|").append(cid);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toLogString();
	}
}

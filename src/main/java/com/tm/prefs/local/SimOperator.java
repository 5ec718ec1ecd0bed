package com.tm.prefs.local;

/** The SIM's operator code, operator name and country, as stored and as read from the SIM. */
public class SimOperator {
	public String sSimOp;
	public String sSimOpName;
	public String sSimCountryIso;

	public boolean isEqual(SimOperator _other) {
		return _other != null && eq(sSimOp, _other.sSimOp) && eq(sSimOpName, _other.sSimOpName)
				&& eq(sSimCountryIso, _other.sSimCountryIso);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}

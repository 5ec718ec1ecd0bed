package com.tm.util;

/**
 * An access point name of the device: its APN, its name and whether it is a current (2) or the
 * preferred (1) one.
 */
public class APN {
	private String apn;
	private String name;
	private int type = 1;

	public void setApn(String _apn) {
		apn = _apn;
	}

	public void setName(String _name) {
		name = _name;
	}

	public void setType(int _type) {
		type = _type;
	}

	/** Appends the entry as "apn<index>{type|apn|name}". */
	public void toMessage(StringBuilder _sb, int _index) {
		_sb.append("apn").append(_index).append('{').append(type).append('|').append(apn).append('|').append(name).append('}');
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof APN)) return false;
		APN other = (APN) o;
		return type == other.type && String.valueOf(apn).equals(String.valueOf(other.apn))
				&& String.valueOf(name).equals(String.valueOf(other.name));
	}

	@Override
	public int hashCode() {
		return (String.valueOf(apn) + '|' + name).hashCode() * 31 + type;
	}
}

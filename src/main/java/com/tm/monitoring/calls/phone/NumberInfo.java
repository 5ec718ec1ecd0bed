package com.tm.monitoring.calls.phone;

/**
 * Result of NumberParser: scope, line type and national destination code of a number.
 */
public class NumberInfo {

	private final NumberParser.CallScope scope;
	private final NumberParser.PhoneType numberType;
	private final String number;

	NumberInfo(NumberParser.CallScope scope, NumberParser.PhoneType numberType, String number) {
		this.scope = scope;
		this.numberType = numberType;
		this.number = number;
	}

	public NumberParser.CallScope getScope() {
		return scope;
	}

	public NumberParser.PhoneType getNumberType() {
		return numberType;
	}

	public String getNumber() {
		return number;
	}
}

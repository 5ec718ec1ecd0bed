package com.tm.util.format;

/**
 * How the middle generation's formatter writes a byte count: in whole units or with decimals.
 */
public enum FormatType {
	INTEGER,
	DECIMAL
}

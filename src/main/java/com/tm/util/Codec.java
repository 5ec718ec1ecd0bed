package com.tm.util;

/** Encodes the parameters of a feedback request as the feedback servers read them. */
public final class Codec {

	private Codec() {
	}

	public static byte[] encode(String data) {
		return DataCodec.encodeWithChecksum(data);
	}
}

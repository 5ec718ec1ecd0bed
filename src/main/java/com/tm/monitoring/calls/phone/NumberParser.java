package com.tm.monitoring.calls.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Classifies a dialled or calling number against the country of the phone's network: whether the
 * call stays in that country, which kind of line it reaches and its destination code.
 */
public class NumberParser {

	public enum CallScope {
		UNKNOWN(-1),
		NATIONAL(0),
		INTERNATIONAL(1);

		private final int code;

		CallScope(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public enum PhoneType {
		UNKNOWN(-1),
		FIXED_LINE(0),
		MOBILE(1),
		FIXED_LINE_OR_MOBILE(2),
		TOLL_FREE(3),
		PREMIUM_RATE(4),
		SHARED_COST(5),
		VOIP(6),
		PERSONAL_NUMBER(7),
		PAGER(8),
		UAN(9),
		VOICEMAIL(10);

		private final int code;

		PhoneType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

	/**
	 * @param number      the number as the call log holds it
	 * @param countryCode ISO country code of the network, e.g. "DE"
	 * @return the classification; UNKNOWN values when the number cannot be parsed
	 */
	public NumberInfo parse(String number, String countryCode) {
		try {
			Phonenumber.PhoneNumber parsed = util.parse(number, countryCode);
			String region = util.getRegionCodeForNumber(parsed);
			CallScope scope = region == null ? CallScope.UNKNOWN
					: region.equalsIgnoreCase(countryCode) ? CallScope.NATIONAL : CallScope.INTERNATIONAL;
			PhoneType type = toPhoneType(util.getNumberType(parsed));
			String significant = util.getNationalSignificantNumber(parsed);
			int ndcLength = util.getLengthOfNationalDestinationCode(parsed);
			String ndc = ndcLength > 0 && ndcLength <= significant.length() ? significant.substring(0, ndcLength) : "";
			return new NumberInfo(scope, type, ndc);
		} catch (NumberParseException e) {
			return new NumberInfo(CallScope.UNKNOWN, PhoneType.UNKNOWN, "");
		}
	}

	private static PhoneType toPhoneType(PhoneNumberUtil.PhoneNumberType type) {
		try {
			return PhoneType.valueOf(type.name());
		} catch (IllegalArgumentException e) {
			return PhoneType.UNKNOWN;
		}
	}
}

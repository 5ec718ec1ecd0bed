/*
 * Saves each kind of limit as a JSON array string in preferences and rebuilds limit objects from
 * that string. Loading parses the stored string, falls back to an empty array when the string is
 * empty or invalid, and fills a new limit per element through fromJson. Saving calls toJson on
 * each limit and collects its json field. Clearing writes an empty string, which loads as no
 * limits.
 */
package com.tm.limit;

import com.tm.monitoring.CoreMediator;
import com.tm.storage.prefs.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class LimitStore {
	List<DataLimit> loadDataLimits() {
		JSONArray limitArray = parseJsonArray(Prefs.getDataLimitsJson());
		List<DataLimit> limits = new ArrayList<DataLimit>();
		try {
			limits = new ArrayList<DataLimit>();
			// If an element is not an object, the exception stops the loop and the limits parsed
			// so far are returned.
			for (int i = 0; i < limitArray.length(); i++) {
				DataLimit limit = new DataLimit();
				limit.fromJson(limitArray.getJSONObject(i));
				limits.add(limit);
			}
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
		return limits;
	}

	List<SmsLimit> loadSmsLimits() {
		JSONArray limitArray = parseJsonArray(Prefs.getSmsLimitsJson());
		List<SmsLimit> limits = new ArrayList<SmsLimit>();
		try {
			limits = new ArrayList<SmsLimit>();
			for (int i = 0; i < limitArray.length(); i++) {
				SmsLimit limit = new SmsLimit();
				limit.fromJson(limitArray.getJSONObject(i));
				limits.add(limit);
			}
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
		return limits;
	}

	List<CallLimit> loadCallLimits() {
		JSONArray limitArray = parseJsonArray(Prefs.getCallLimitsJson());
		List<CallLimit> limits = new ArrayList<CallLimit>();
		try {
			limits = new ArrayList<CallLimit>();
			for (int i = 0; i < limitArray.length(); i++) {
				CallLimit limit = new CallLimit();
				limit.fromJson(limitArray.getJSONObject(i));
				limits.add(limit);
			}
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
		return limits;
	}

	// save
	void saveDataLimits(List<DataLimit> limits) {
		// Saving a null or empty list leaves the stored string as it was; LimitManager calls the
		// clear methods for that case.
		if (limits != null && !limits.isEmpty()) {
			JSONArray jSms = new JSONArray();
			for (DataLimit l : limits) {
				// toJson must run before json is read, because it rebuilds that field.
				l.toJson();
				jSms.put(l.json);
			}
			Prefs.setDataLimitsJson(jSms.toString());
		}
	}

	void saveCallLimits(List<CallLimit> limits) {
		if (limits != null && !limits.isEmpty()) {
			JSONArray jCall = new JSONArray();
			for (CallLimit l : limits) {
				l.toJson();
				jCall.put(l.json);
			}
			Prefs.setCallLimitsJson(jCall.toString());
		}
	}

	public void saveSmsLimits(List<SmsLimit> limits) {
		if (limits != null && !limits.isEmpty()) {
			JSONArray jSms = new JSONArray();
			for (SmsLimit l : limits) {
				l.toJson();
				jSms.put(l.json);
			}
			Prefs.setSmsLimitsJson(jSms.toString());
		}
	}

	// clear
	void clearDataLimits() {
		Prefs.setDataLimitsJson("");
	}

	void clearCallLimits() {
		Prefs.setCallLimitsJson("");
	}

	void clearSmsLimits() {
		Prefs.setSmsLimitsJson("");
	}

	// internal
	private JSONArray parseJsonArray(String prefLimit) {
		JSONArray limitArray;

		limitArray = new JSONArray();
		if (prefLimit != null && prefLimit.length() > 0) {

			try {
				limitArray = new JSONArray(prefLimit);
			} catch (JSONException e) {
				CoreMediator.reportException(e);
			}
		}
		return limitArray;
	}
}

/*
 * Keeps two integer values per package name, one for mobile and one for wifi, for either the
 * installed-apps list or the top list, as chosen by the installed flag. update() fills the data
 * from a server JSON object, store() writes it to LocalPreferences as three Base64 strings of
 * pipe-joined text, and load() reads those strings back. appFeedbackRequest() builds the Base64
 * query that goes with a request, from the traced packages, the country code and the rounded
 * location. Every instance swaps its index map and value arrays under one static lock, so readers
 * see them change together. The lookups return 0 for unknown packages.
 */
package com.tm.monitoring;

import android.location.Location;
import android.util.Base64;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TMFeedback {

	/**
	 * Selects both the preference slot used by load and store and the JSON key read by update
	 * ("fbk" when true, "top" when false).
	 */
	private final boolean installed;

	private String[] packages;
	/**
	 * Maps a package name to its position in mobileValues and wifiValues; update and load replace
	 * the map together with the arrays.
	 */
	private HashMap<String, Integer> indexes;

	private int[] mobileValues;
	private int[] wifiValues;

	/**
	 * Static, so every instance, and the static load, store and update, share one monitor.
	 */
	private static final Object lock = new Object();

	public TMFeedback(boolean installed) {

		this.installed = installed;

		// Starting empty makes lookups made before load or update return 0 rather than fail.
		this.indexes = new HashMap<String, Integer>();
		this.mobileValues = new int[0];
		this.wifiValues = new int[0];

	}

	public static String appFeedbackRequest() {

		String[] packages = null;

		// The monitor and its trace may both be absent; with no packages the method returns an
		// empty string.
		if (TMCoreMediator.sME.monitor != null && TMCoreMediator.sME.monitor.mAppDataTrace != null) {
			List<String> tmp = TMCoreMediator.sME.monitor.mAppDataTrace.getPackages();
			if (tmp != null && tmp.size() > 0) {
				packages = new String[tmp.size()];
				tmp.toArray(packages);
			}
		}

		String request = "";

		if (packages == null || packages.length == 0) {
			return request;
		}

		int l = packages.length;

		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < l; i++) {
			if (packages[i] != null)
				buffer.append(packages[i]);
			// The separator is appended even for a null entry, so positions are kept: ["a", null,
			// "b"] gives "a||b".
			buffer.append("|");
		}

		// Drops the trailing separator, so "a|b|" becomes "a|b".
		if (buffer.length() > 1)
			buffer.setLength(buffer.length() - 1);

		String pkgs = buffer.toString();
		// request key derived from the package list, truncated to 16 bytes
		final String key = pkgs + "01067";
		byte[] rand = Tools.randomKey(key.getBytes());
		byte[] rand16 = new byte[16];
		// Keeps only the first 16 bytes of the Tools.randomKey result; this copy sits outside the
		// try block, so a shorter result would throw from here.
		System.arraycopy(rand, 0, rand16, 0, 16);
		buffer.setLength(0);
		buffer.append("c=");
		buffer.append(ToolsApi.getCountryCode());
		buffer.append("&k=");
		buffer.append(new String(rand16));
		buffer.append("&p=");
		buffer.append(pkgs);
		buffer.append("&t=a");
		Location loc = TMCoreMediator.getLatestLocation();
		if (loc != null) {
			// Locale.US keeps a dot as the decimal mark, and two decimals round 48.1372 to
			// "48.14".
			buffer.append("&lat=" + String.format(Locale.US, "%.2f", loc.getLatitude()));
			buffer.append("&lon=" + String.format(Locale.US, "%.2f", loc.getLongitude()));
		}

		pkgs = buffer.toString();

		try {

			// The whole query is Base64-encoded without line breaks; if this throws, the method
			// returns the empty string.
			pkgs = Base64.encodeToString(pkgs.getBytes(), Base64.NO_WRAP);

			buffer.setLength(0);

			buffer.append(pkgs);

			request = buffer.toString();

		} catch (Exception exc) {

		}

		return request;

	}

	public static void load(TMFeedback feedback) {

		try {

			// Expects index 0 to hold the packages, index 1 the mobile values and index 2 the wifi
			// values, each as Base64 of pipe-joined text.
			String[] values = LocalPreferences.getAppFeedbackPkgs(feedback.installed);

			if (values == null || values.length <= 0) {
				return;
			}

			if (values[0] == null || values[0].length() <= 0) {
				return;
			}

			// String.split takes a regex, so the pipe is escaped here, while store appends a
			// literal "|".
			String regex = "\\|";

			HashMap<String, Integer> indexes = new HashMap<String, Integer>();

			byte[] pkgsB = Base64.decode(values[0], Base64.NO_WRAP);
			String pkgs = new String(pkgsB);

			byte[] mobV = Base64.decode(values[1], Base64.NO_WRAP);
			String mobS = new String(mobV);

			byte[] wifiV = Base64.decode(values[2], Base64.NO_WRAP);
			String wifiS = new String(wifiV);

			String[] cpkgs = pkgs.split(regex);

			int l = cpkgs.length;

			String[] packages = new String[l];

			for (int i = 0; i < l; i++) {

				packages[i] = cpkgs[i];
				// If a name appears twice, the later position wins in the map.
				indexes.put(cpkgs[i], i);

			}

			cpkgs = mobS.split(regex);
			l = cpkgs.length;

			int[] mobileValues = new int[l];

			for (int i = 0; i < l; i++) {

				// A non-numeric entry throws NumberFormatException, which is caught below before
				// any field is replaced.
				mobileValues[i] = Integer.parseInt(cpkgs[i]);

			}

			cpkgs = wifiS.split(regex);
			l = cpkgs.length;

			int[] wifiValues = new int[l];
			for (int i = 0; i < l; i++) {

				wifiValues[i] = Integer.parseInt(cpkgs[i]);

			}

			// New data is assigned only after all three strings have parsed, so a failed load
			// keeps the previous state; the packages field is left unchanged.
			synchronized (lock) {

				feedback.indexes = indexes;
				feedback.mobileValues = mobileValues;
				feedback.wifiValues = wifiValues;

			}

		} catch (Exception exc) {

			TMCoreMediator.onException(exc);

		}

	}

	public static void store(TMFeedback feedback) {

		try {

			synchronized (lock) {

				// Used only with append, so the pipe needs no escaping here.
				String regex = "|";

				StringBuilder buffer = new StringBuilder();

				// The length of packages bounds all three loops, so each value array must have at
				// least that many entries.
				int l = feedback.packages.length;

				for (int i = 0; i < l; i++) {

					buffer.append(feedback.packages[i]);
					buffer.append(regex);

				}

				if (buffer.length() > 1)
					buffer.setLength(buffer.length() - 1);

				String pkgs = buffer.toString();

				pkgs = Base64.encodeToString(pkgs.getBytes(), Base64.NO_WRAP);

				buffer.setLength(0);

				for (int i = 0; i < l; i++) {

					buffer.append(String.valueOf(feedback.mobileValues[i]));
					buffer.append(regex);

				}

				if (buffer.length() > 1)
					buffer.setLength(buffer.length() - 1);

				String mobV = buffer.toString();

				mobV = Base64.encodeToString(mobV.getBytes(), Base64.NO_WRAP);

				buffer.setLength(0);

				for (int i = 0; i < l; i++) {

					buffer.append(String.valueOf(feedback.wifiValues[i]));
					buffer.append(regex);

				}

				if (buffer.length() > 1)
					buffer.setLength(buffer.length() - 1);

				String wifiV = buffer.toString();

				wifiV = Base64.encodeToString(wifiV.getBytes(), Base64.NO_WRAP);

				// The array order here matches the indexes that load reads back.
				LocalPreferences.updateAppFeedbackPkgs(new String[] { pkgs, mobV, wifiV }, feedback.installed);

			}

		} catch (Exception exc) {

			TMCoreMediator.onException(exc);

		}

	}

	public static boolean update(TMFeedback feedback, JSONObject feedbackJSON) {

		boolean ret = false;

		String[] packages = null;

		try {

			final String sattr = "top";
			final String iattr = "fbk";

			String id = feedback.installed ? iattr : sattr;

			// Returns false without touching the current data when the object is empty or lacks
			// the key for this list.
			if (feedbackJSON.length() == 0 || !feedbackJSON.has(id)) {
				return false;
			}

			JSONArray array = feedbackJSON.getJSONArray(id);

			int l = array.length();

			if (feedback.installed) {

				if (TMCoreMediator.sME.monitor != null && TMCoreMediator.sME.monitor.mAppDataTrace != null) {

					List<String> tmp = TMCoreMediator.sME.monitor.mAppDataTrace.getPackages();
					if (tmp != null && tmp.size() > 0) {
						packages = new String[tmp.size()];
						tmp.toArray(packages);
					}

				}

				// For the installed list, names are taken from the trace by position, so the
				// server array must be exactly as long as the traced package list.
				if (packages == null || packages.length != l) {
					return false;
				}

			}

			ArrayList<Integer> mv = new ArrayList<Integer>(l);
			ArrayList<Integer> wv = new ArrayList<Integer>(l);

			ArrayList<String> p = new ArrayList<String>(l);

			for (int i = 0; i < l; i++) {

				JSONObject tmp = array.getJSONObject(i);

				// Skipped entries shrink the result while i still picks names by position: with
				// three entries and the second one empty, the stored list is [pkg0, pkg2] at
				// indexes 0 and 1.
				if (tmp == null || tmp.length() <= 0)
					continue;

				String pkg;

				if (feedback.installed && packages != null)
					pkg = packages[i];
				else
					pkg = tmp.getString("id");

				// A missing "m" or "w" throws JSONException, which ends the whole update with
				// false and keeps the previous data.
				int m = tmp.getInt("m");
				int w = tmp.getInt("w");

				mv.add(m);
				wv.add(w);
				p.add(pkg);

			}

			l = p.size();

			String[] packagesL = new String[l];
			int[] mobileValuesL = new int[l];
			int[] wifiValuesL = new int[l];

			HashMap<String, Integer> indexes = new HashMap<String, Integer>();

			p.toArray(packagesL);

			for (int i = 0; i < l; i++) {

				mobileValuesL[i] = mv.get(i);
				wifiValuesL[i] = wv.get(i);
				indexes.put(packagesL[i], i);

			}

			synchronized (lock) {

				feedback.packages = packagesL;
				feedback.mobileValues = mobileValuesL;
				feedback.wifiValues = wifiValuesL;
				ret = true;
				feedback.indexes = indexes;

			}

		} catch (Exception exc) {

			TMCoreMediator.onException(exc);

		}

		return ret;

	}

	/**
	 * The result runs parallel to the argument; a package that is not indexed keeps 0 in its slot.
	 */
	public int[] getMobileValues(String[] packages) {

		int[] values;

		if (packages == null || packages.length <= 0) {
			return new int[0];
		}

		int l = packages.length;

		values = new int[l];

		int i;

		synchronized (lock) {

			for (i = 0; i < l; i++) {

				Integer in = indexes.get(packages[i]);
				if (in != null) {

					int index = in.intValue();
					// The bounds check covers an index map that is longer than the value arrays,
					// as load can produce from mismatched strings.
					if (index >= 0 && index < mobileValues.length) {
						values[i] = mobileValues[index];
					}

				}

			}

		}

		return values;

	}

	public int[] getWifiValues(String[] packages) {

		int[] values;

		if (packages == null || packages.length <= 0) {
			return new int[0];
		}

		int l = packages.length;

		values = new int[l];

		int i;

		synchronized (lock) {

			for (i = 0; i < l; i++) {

				Integer in = indexes.get(packages[i]);
				if (in != null) {

					int index = in.intValue();
					if (index >= 0 && index < wifiValues.length) {
						values[i] = wifiValues[index];
					}

				}

			}

		}

		return values;

	}

	/**
	 * Returns 0 when the package is unknown or its index lies outside the value array.
	 */
	public int getMobileValue(String packageName) {

		int value = 0;

		synchronized (lock) {

			Integer in = indexes.get(packageName);
			if (in != null) {

				int index = in.intValue();
				if (index >= 0 && index < mobileValues.length) {
					value = mobileValues[index];
				}

			}

		}

		return value;

	}

	public int getWifiValue(String packageName) {

		int value = 0;

		synchronized (lock) {

			Integer in = indexes.get(packageName);
			if (in != null) {

				int index = in.intValue();
				if (index >= 0 && index < wifiValues.length) {
					value = wifiValues[index];
				}

			}

		}

		return value;

	}

	/**
	 * The count comes from the mobile values alone.
	 */
	public int size() {

		synchronized (lock) {

			if (mobileValues != null) {
				return mobileValues.length;
			}

		}

		return 0;

	}

}

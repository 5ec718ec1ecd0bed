/*
 * Base record for a usage limit, holding a random id, a location, a period with its start day and
 * length, a warning percentage, and the warning and limit-reached flags. The start time is cut
 * back to the start of its day and, together with the period, yields the end time that bounds the
 * usage window LimitManager sums. toJson rebuilds the package-visible json field, which LimitStore
 * reads right after calling it. fromJson restores the fields, and subclasses layer their own keys
 * on top.
 */
package com.tm.limit;

import com.tm.monitoring.CoreMediator;
import com.tm.util.DateHelper;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Limit implements Cloneable {

	public enum Period {
		NUMBER_OF_DAYS, MONTH, WEEK, DISABLED
	}

	public enum Location2 {
		TOTAL, NON_ROAMING, ROAMING, HOME, WORK
	}

	public enum LimitType {
		DATA, VOICE, SMS
	}

	/**
	 * Set by each subclass constructor, and overwritten from the "type" key by fromJson.
	 */
	LimitType type;

	// location and time
	private Location2 location = Location2.NON_ROAMING;
	private long startTime;
	private Period period = Period.MONTH;
	private int numDays;

	private long id = 0;
	private int warnPercent = -1;

	/**
	 * Filled only by toJson: it is null until toJson first runs, and it reflects the state at its
	 * last call.
	 */
	JSONObject json;
	/**
	 * LimitManager sets and clears these flags so that each crossing notifies once per period;
	 * they are saved as 1 or 0.
	 */
	boolean warnReached = false;
	boolean limitReached = false;
	private final String typeKey = "type";
	private final String locationKey = "loc";
	private final String periodKey = "bs";
	private final String startTimeKey = "startts";
	private final String numDaysKey = "numday";
	private final String idKey = "id";
	private final String warnPercentKey = "warnperc";
	private final String warnReachedKey = "warnreached";
	private final String limitReachedKey = "limitreached";

	/**
	 * Ctor, set id to automatically generated random id
	 */
	public Limit() {
		super();

		// generate random id
		Random gen = new Random();
		// Random 64-bit id. fromJson replaces it with the stored id, or with 0 if the key is
		// missing.
		id = gen.nextLong();
	}

	public LimitType getType() {
		return type;
	}

	/**
	 * @return time in millis
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return start day of the month, or day of the week for weekly periods
	 */
	public int getStartDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);

		if (period == Period.MONTH) {
			return cal.get(Calendar.DAY_OF_MONTH);
		} else if (period == Period.WEEK) {
			// Calendar is 1-7 by default
			return cal.get(Calendar.DAY_OF_WEEK);
		} else {
			// NUMBER_OF_DAYS and DISABLED periods report the day of the month.
			return cal.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * @param startTime
	 *            time in millisecond
	 */
	public void setStartTime(long startTime) {
		// Truncating the time means a start set in the middle of a day still covers that whole
		// first day.
		this.startTime = DateHelper.getStartOfDay(startTime);		
	}

	/**
	 * @return time in millis
	 */
	public long getEndTime() {
		if (period == Period.MONTH) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startTime);

			// The date moves one month on, then back one day; a start of 15 March gives 14 April,
			// which is then closed at its end-of-day time.
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			return DateHelper.getEndOfDay(cal.getTimeInMillis());
		} else if (period == Period.WEEK) {
			// Seven calendar days: the start day plus six more, ending at the end of the last day.
			// The int product 518,400,000 fits without overflow.
			return DateHelper.getEndOfDay(startTime + 6 * 24 * 3600 * 1000);
		} else {
			// Covers numDays days including the start day: numDays 3 from day D ends at the end of
			// day D+2. The long literals keep the product from overflowing. DISABLED also reaches
			// this branch.
			return DateHelper.getEndOfDay(startTime + (numDays - 1)
					* 24l * 3600l * 1000l);
		}
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	public Location2 getLocation() {
		return location;
	}

	/**
	 * @return the duration in days of this limit
	 */
	public int getDurationDays() {
		if (period == Period.NUMBER_OF_DAYS) {
			return numDays;
		} else {
			// The span from the start time to the end time is rounded to the nearest whole number
			// of days.
			return Math
					.round((getEndTime() - startTime) / (24f * 3600f * 1000f));
		}
	}

	/**
	 * @param numDays
	 *            the duration in days of this limit
	 */
	public void setNumDays(int numDays) {
		this.numDays = numDays;
	}

	/**
	 * @return the warnPercent, warnings are disabled unless it is positive
	 */
	public int getWarnPercent() {
		return warnPercent;
	}

	/**
	 * Setup warning percentage
	 * @param warnPercent
	 *            the warnPercent to set
	 */
	public void setWarnPercent(int warnPercent) {
		this.warnPercent = warnPercent;
	}

	/**
	 * A zero or negative percentage disables warnings, so the default of -1 starts with warnings
	 * off.
	 */
	public boolean isWarnEnabled() {
		return warnPercent > 0;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}

	void toJson() {
		json = new JSONObject();
		try {
			json.put(typeKey, type.ordinal());
			json.put(locationKey, location.ordinal());
			json.put(periodKey, period.ordinal());
			json.put(startTimeKey, startTime);
			json.put(numDaysKey, numDays);
			json.put(idKey, id);
			json.put(warnPercentKey, warnPercent);
			json.put(warnReachedKey, warnReached ? 1 : 0);
			json.put(limitReachedKey, limitReached ? 1 : 0);
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
	}

	void fromJson(JSONObject obj) {
		if (obj != null) {
			type = LimitType.values()[obj.optInt(typeKey, 0)];
			location = Location2.values()[obj.optInt(locationKey, 0)];
			period = Period.values()[obj.optInt(periodKey, 0)];

			startTime = obj.optLong(startTimeKey, 0);
			// A missing numDays or warnPercent reads as 0, so a restored record without
			// warnPercent has warnings disabled.
			numDays = obj.optInt(numDaysKey);
			id = obj.optLong(idKey, 0);

			warnPercent = obj.optInt(warnPercentKey);
			warnReached = obj.optInt(warnReachedKey, 0) == 1;
			limitReached = obj.optInt(limitReachedKey, 0) == 1;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy through Object.clone: the json reference is shared with the copy.
		return super.clone();
	}
}

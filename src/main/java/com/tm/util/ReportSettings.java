/*
 * Holds the options for one report as a mutable builder: each preset or setter changes fields and
 * returns this, so calls can be chained. The constructor sets defaults (enabled, DAILY, level 101,
 * auto-send on). The presets useSpeedtest, useIncidents, useSpeedtestIncidents, optIn and optOut
 * overwrite the type together with level or revision. Later calls overwrite earlier ones, so a
 * setter after a preset wins. Most fields are package-private, so code in this package reads them
 * without getters.
 */
package com.tm.util;

public class ReportSettings {

	/**
	 * Each type carries a numeric code. fromValue maps 1 to 15 back to their types, and any other
	 * value, including -1, to UNKNOWN.
	 */
	public enum ReportType {
		UNKNOWN(-1),
		DAILY(1),
		SPEEDTEST(2),
		AUTOSPEEDTEST(3),
		INCIDENTS(4),
		DEBUG(5),
		APP_UPDATE(6),
		OPT_IN(7),
		OPT_OUT(8),
		HEART_BEAT_ON(9),
		HEART_BEAT_ACTIVE(10),
		HEART_BEAT_OFF(11),
		ANONYMISATION_ON(12),
		ANONYMISATION_OFF(13),
		TAG_SERVICE_REQUEST(14),
		ANONYMISATION_UPDATE(15);

		private int value = -1;

		ReportType(final int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}

		static ReportType fromValue(final int value) {
			switch (value) {
				case 1:
					return DAILY;
				case 2:
					return SPEEDTEST;
				case 3:
					return AUTOSPEEDTEST;
				case 4:
					return INCIDENTS;
				case 5:
					return DEBUG;
				case 6:
					return APP_UPDATE;
				case 7:
					return OPT_IN;
				case 8:
					return OPT_OUT;
				case 9:
					return HEART_BEAT_ON;
				case 10:
					return HEART_BEAT_ACTIVE;
				case 11:
					return HEART_BEAT_OFF;
				case 12:
					return ANONYMISATION_ON;
				case 13:
					return ANONYMISATION_OFF;
				case 14:
					return TAG_SERVICE_REQUEST;
				case 15:
					return ANONYMISATION_UPDATE;
				default:
					return UNKNOWN;
			}
		}
	}

	boolean enabled;
	String tag;
	String subtag;
	int level;
	int revision;
	ReportType reportType;
	boolean verbose;
	boolean autoSend;
	int sampleCount;

	private String token;
	private boolean optedIn;
	/** The server the report goes to, instead of the report servers of the config. */
	String url;

	/**
	 * These counters start at 0 and have no setters here.
	 */
	int retryCount;
	long lastTimestamp;
	int errorCount;

	public ReportSettings(final Settable listener) {
		enabled = true;
		tag = "";
		subtag = "";
		level = 101;
		revision = 0;
		reportType = ReportType.DAILY;
		verbose = false;
		autoSend = true;
		sampleCount = 0;

		retryCount = 0;
		lastTimestamp = 0;
		errorCount = 0;

		// listener may be null; the no-argument constructor passes null. url is left null.
		this.listener = listener;
		this.token = null;
		this.optedIn = false;
	}

	public ReportSettings() {
		this(null);
	}

	public ReportSettings useSpeedtest() {
		level = 102;
		reportType = ReportType.SPEEDTEST;
		return this;
	}

	public ReportSettings useIncidents() {
		revision = 26200;
		reportType = ReportType.INCIDENTS;
		return this;
	}

	public ReportSettings useDebug() {
		reportType = ReportType.DEBUG;
		return this;
	}

	/**
	 * Gives the same result as useSpeedtest().useIncidents(): level 102, revision 26200, type
	 * INCIDENTS.
	 */
	public ReportSettings useSpeedtestIncidents() {
		level = 102;
		revision = 26200;
		reportType = ReportType.INCIDENTS;
		return this;
	}

	public ReportSettings optIn() {
		this.reportType = ReportType.OPT_IN;
		this.level = 102;
		// optIn and optOut set the optedIn flag along with the type, so a later setOptedIn can
		// make the two disagree.
		this.optedIn = true;
		return this;
	}

	public ReportSettings optOut() {
		this.reportType = ReportType.OPT_OUT;
		this.level = 102;
		this.optedIn = false;
		return this;
	}

	public ReportSettings setEnabled(final boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public ReportSettings setTag(final String tag) {
		this.tag = tag;
		return this;
	}

	public ReportSettings setSubtag(final String subtag) {
		this.subtag = subtag;
		return this;
	}

	public ReportSettings setLevel(final int level) {
		this.level = level;
		return this;
	}

	public ReportSettings setRevision(final int revision) {
		this.revision = revision;
		return this;
	}

	public ReportSettings setReportType(final ReportType reportType) {
		this.reportType = reportType;
		return this;
	}

	public ReportSettings setVerbose(final boolean verbose) {
		this.verbose = verbose;
		return this;
	}

	public ReportSettings setAutoSend(final boolean autoSend) {
		this.autoSend = autoSend;
		return this;
	}

	public ReportSettings setSampleCount(final int sampleCount) {
		this.sampleCount = sampleCount;
		return this;
	}

	public ReportSettings setToken(final String token) {
		this.token = token;
		return this;
	}

	public ReportSettings setOptedIn(final boolean optedIn) {
		this.optedIn = optedIn;
		return this;
	}

	/** Reports are always posted. */
	public ReportSettings post() {
		return this;
	}

	public ReportSettings body(final String body) {
		// body and setSubtag write the same field, so whichever is called last wins.
		return setSubtag(body);
	}

	public ReportSettings url(final String url) {
		this.url = url;
		return this;
	}

	public String getToken() {
		return this.token;
	}

	public boolean isOptedIn() {
		return optedIn;
	}

	Settable listener;
}

package com.tm.monitoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidRE;
import com.tm.bgtraffic.BackgroundSpeedListener;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTrace;
import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.Calls;
import com.tm.qos.QOS;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.tracing.Trace;
import com.tm.traffic.IODetector;
import com.tm.traffic2.TotalTraffic;
import com.tm.util.DataHelper;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.wifi.Dataset;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * The oldest generation's monitoring engine. It listens to the phone's service, signal, cell and
 * call state and to locations, holds the parts that trace app traffic, calls, SMS, connection
 * setups, locations and service quality, runs their periodic update (message 12 of its handler),
 * checks the user's data, call and SMS limits and packs the collected records into the messages
 * sent to the server. {@link TMCoreMediator#register(TMMonitor)} wires it to the system.
 */
public class TMMonitor extends PhoneStateListener implements LocationListener, GpsStatus.Listener, Handler.Callback {

	private static final String TAG = "RO.TMMonitor";
	static final int MSG_TICK = 12;
	static final int MSG_CONFIG = 25;
	static final int MSG_TASKS = 28;
	static final int MSG_TASKDEF = 29;
	static final int MSG_NOTIFICATIONS = 30;

	private static final int[] CALL_ATTEMPTS = {0, 5, 8, 11};
	private static final int[] CALL_DURATION = {1, 6, 9, 12};
	private static final int[] CALL_FAILED = {2, 7, 10, 13};

	private static final List<BackgroundSpeedListener> speedListeners = new ArrayList<BackgroundSpeedListener>();
	private static final List<TMUpdateListener> updateListeners = new ArrayList<TMUpdateListener>();

	final Handler handler;
	final Context context;
	final TMSms tmSMS = new TMSms();
	final TMCalls tmCalls;
	final Calls mCalls;
	final Trace mAppDataTrace;
	final TotalTraffic mTotalTraffic;
	final QOS mQOS = new QOS();
	final SignalStrengthHistogram mSignalHistogram = new SignalStrengthHistogram();
	final Dataset mNetworks;
	final LocationTrace mLocationTrace;
	final LocTrafficMediator mLocTraffic;
	final TMConnectivity mConnectivity = new TMConnectivity();
	final TMFeedback feedbackInst = new TMFeedback(true);
	final TMFeedback feedbackTopN = new TMFeedback(true);
	@SuppressWarnings("deprecation")
	final TMFeedbackQuality networkQuality = new TMFeedbackQuality();
	final BatteryInfo battery = new BatteryInfo();
	final SharedPreferences prefs;
	private final TMFeedbackTicketTrace ticketTrace;

	boolean bUserInitiatedShutDown;
	private ServiceState serviceState = new ServiceState();
	private SignalStrength signalStrength;
	private long signalStrengthTs;
	private final long rtMonitorStart = SystemClock.elapsedRealtime();
	private long dtTokenLastTestSequenceStarted;

	public TMMonitor(final Context _context) {
		context = _context;
		handler = new Handler(Looper.getMainLooper(), this);
		prefs = LocalPreferences.getSharedPreferences();
		final DataHelper data = TMCoreMediator.getDataHelper();
		tmCalls = new TMCalls();
		mAppDataTrace = new Trace();
		mTotalTraffic = CoreMediator.getInstance() != null ? CoreMediator.getInstance().getNetworkState() : null;
		mNetworks = Dataset.getInstance();
		mLocationTrace = new LocationTrace(mSignalHistogram, mNetworks);
		mLocTraffic = new LocTrafficMediator(AndroidRE.getClock(), AndroidRE.getWifiManager(),
				AndroidRE.getTelephonyManager(), mAppDataTrace, prefs);
		mCalls = new Calls(mLocationTrace, mSignalHistogram, mNetworks, new IODetector(_context), mLocTraffic);
		ticketTrace = new TMFeedbackTicketTrace(data);
		if (data != null) {
			mAppDataTrace.deserialize_locked(data);
			mLocTraffic.restore_db(data);
		}
		TMFeedback.load(feedbackInst);
		networkQuality.load(_context);
	}

	/** Registers with the mediator, which wires telephony, location and the alarm to it. */
	public void start() {
		TMCoreMediator.getInstance().register(this);
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) tm.listen(mCalls, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/** Saves the traces and lets go of the system. */
	public void stop() {
		handler.removeCallbacksAndMessages(null);
		serializeAppDataTrace();
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) tm.listen(mCalls, PhoneStateListener.LISTEN_NONE);
		TMCoreMediator.getInstance().unregister(this);
	}

	public static void addListener(final BackgroundSpeedListener _listener) {
		synchronized (speedListeners) {
			if (!speedListeners.contains(_listener)) speedListeners.add(_listener);
		}
	}

	public static void addListener(final TMUpdateListener _listener) {
		synchronized (updateListeners) {
			if (!updateListeners.contains(_listener)) updateListeners.add(_listener);
		}
	}

	/** Tells the update listeners that the app was installed fresh or updated. */
	static void notifyAppUpdate(final boolean _newInstall) {
		synchronized (updateListeners) {
			for (final TMUpdateListener l : updateListeners) {
				if (_newInstall) l.onAppNewInstalled(); else l.onAppUpdate();
			}
		}
	}

	// ----- handler: the periodic update and the server's replies

	@Override
	public boolean handleMessage(final Message msg) {
		try {
			switch (msg.what) {
				case MSG_TICK:
					// The next tick is set first, so a failing round does not end the periodic update.
					handler.sendEmptyMessageDelayed(MSG_TICK, TMConstants.TRAFFIC_SNAPSHOT_INTERVAL * 60);
					update();
					return true;
				case MSG_CONFIG:
					TMCoreMediator.getInstance().onConfigUpdate((Long) msg.obj);
					return true;
				case MSG_TASKS:
					TMScheduler.store((JSONArray) msg.obj);
					TMCoreMediator.getInstance().scheduler.load();
					return true;
				case MSG_TASKDEF:
					TMCoreMediator.getInstance().onTaskdefUpdate((Long) msg.obj);
					return true;
				case MSG_NOTIFICATIONS:
					TMNotification.handleNotification((JSONArray) msg.obj);
					return true;
				case TMConstants.CONNECTIVITY_FINISHED:
					mConnectivity.stop((com.tm.speedtest.STHttpConnectionResult) msg.obj);
					return true;
				default:
					return false;
			}
		} catch (final Exception e) {
			TMCoreMediator.onException(e);
			return true;
		}
	}

	/** One round of the periodic work: traffic, places, service quality, connection test, limits. */
	void update() {
		final long now = System.currentTimeMillis();
		mAppDataTrace.update_locked(new ArrayList<Integer>(), now, com.tm.util.ToolsApi.isCurrentConnectionMobile());
		mLocTraffic.update();
		if (mTotalTraffic != null) mTotalTraffic.recordToday();
		mQOS.update();
		mConnectivity.update(now);
		Traffic_checkLimitDay();
		Traffic_checkLimitWeek();
		Traffic_checkLimitMonth();
		Traffic_checkLimitCustom();
		Voice_checkLimitDay();
		Voice_checkLimitWeek();
		Voice_checkLimitMonth();
		Voice_checkLimitCustom();
		SMS_checkLimitDay();
		SMS_checkLimitWeek();
		SMS_checkLimitMonth();
		SMS_checkLimitCustom();
		TMCoreMediator.getInstance().onTraceChanged();
	}

	// ----- phone and location events

	@Override
	public void onServiceStateChanged(final ServiceState _serviceState) {
		serviceState = _serviceState;
		mQOS.onServiceStateChanged(_serviceState.getState());
		mCalls.onServiceStateChanged(_serviceState.getState());
	}

	@Override
	public void onSignalStrengthsChanged(final SignalStrength _signalStrength) {
		signalStrength = _signalStrength;
		signalStrengthTs = System.currentTimeMillis();
	}

	@Override
	public void onCellLocationChanged(final CellLocation _location) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) mCalls.onCellLocationChanged(_location, tm.getNetworkOperator(), tm.isNetworkRoaming());
		mLocTraffic.onCellLocationChanged(_location);
	}

	@Override
	public void onLocationChanged(final Location _location) {
		mLocationTrace.addLocation(_location);
		TMCoreMediator.getInstance().scheduler.update(_location.getTime(), _location.getLatitude(), _location.getLongitude());
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onGpsStatusChanged(final int event) {
		mLocationTrace.onGpsStatusChanged(event);
	}

	public ServiceState getLatestServiceState() {
		return serviceState;
	}

	public SignalStrength getLastSignalStrength() {
		return signalStrength;
	}

	public long getTimestampLastSignalStrength() {
		return signalStrengthTs;
	}

	public LocationTrace getLocationTrace() {
		return mLocationTrace;
	}

	public Trace getAppDataTrace() {
		return mAppDataTrace;
	}

	public TMFeedbackTicketTrace getTMFeedbackTicketTrace() {
		return ticketTrace;
	}

	public long getRtLatestMonitorStart() {
		return rtMonitorStart;
	}

	// ----- records and messages

	/** Keeps a record for the next message. */
	void store(final String tag, final String msg) {
		TMCoreMediator.getInstance().store((tag + ";" + msg).getBytes());
	}

	/** Sends the collected records, with the app traffic and location trace, as one message. */
	void packAndSend(final boolean _all, final int _type, final String _extra) {
		final StringBuilder sb = new StringBuilder(50000);
		sb.append("b{");
		if (_extra != null) sb.append("x{").append(_extra).append("}");
		mAppDataTrace.toServerMessage_locked(sb);
		if (_all) mLocationTrace.toServerMesssage_locked(sb, true);
		TMCoreMediator.appendPersistentMessageTo(sb);
		TMCoreMediator.appendErrorsToMessage(sb);
		sb.append("}");
		ServerHelper.sendToServer(sb.toString(), ServerHelper.ID_SERVICE_POST_PLAIN, TMConstants.SERVICE_ZONE_DEFAULT, _type);
	}

	/** Appends the records that go with a speed test or ticket: signal, locations and stored records. */
	public void pack_Speedtest(final StringBuilder _sb) {
		mSignalHistogram.toSeverMesssage(_sb);
		TMCoreMediator.appendLocationTraceTo(_sb, mLocationTrace);
	}

	/** Sends the current traces now, as the daily message would. */
	public void dbgForceTriggerAndSendTraceToServer() {
		update();
		packAndSend(true, TMConstants.MSG_TYPE_DEBUG, null);
	}

	void serializeAppDataTrace() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		if (data == null) return;
		if (mAppDataTrace.createCopyforDB()) mAppDataTrace.store_db(data);
		if (mLocTraffic.createCopyforDB()) mLocTraffic.store_db(data);
	}

	void clearQOS() {
		mQOS.clear();
	}

	void clearConnectionSetups() {
		mConnectivity.clearAllConnSetups();
	}

	void clearTrafficInMemory() {
		mAppDataTrace.clear_locked();
		if (mTotalTraffic != null) mTotalTraffic.clear();
	}

	public void clearAppTrafficAndUpdate() {
		mAppDataTrace.clear_locked();
		update();
	}

	void OnTrafficAggregationChanged() {
		mAppDataTrace.OnTrafficAggregationChanged();
	}

	void OnTrafficSortChanged() {
		mAppDataTrace.setSortOrder(Integer.parseInt(prefs.getString(LocalPreferences.PREFKEY_TRAFFIC_SORT, "0")));
		mAppDataTrace.updateListeners();
	}

	/** The CDRs of the latest stored call. */
	CdrData[] getLastCall() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		if (data == null) return new CdrData[0];
		final long last = data.getLastCDRTs(0, CALL_DURATION);
		return data.getCDRValues(last, last + 1, CALL_DURATION);
	}

	/** A call ended: books it and tells the widgets. */
	public int onCallReceived() {
		return tmCalls.onCallReceived();
	}

	public void setStartTraffic(final long _value, final boolean _ismobile) {
		mAppDataTrace.setStartTraffic(_value, _ismobile);
	}

	public long getStartTraffic(final boolean _ismobile) {
		return mAppDataTrace.getStartTraffic(_ismobile);
	}

	// ----- background speed test sequences

	/** Starts a new sequence of background speed tests unless one started within the hour. */
	public boolean startNewTestSequence() {
		final long now = System.currentTimeMillis();
		if (now - dtTokenLastTestSequenceStarted < TMConstants.CONN_SETUP_INTERVAL) return false;
		dtTokenLastTestSequenceStarted = now;
		return true;
	}

	/** Whether a background speed test holds the test sequence token (it clears it when done). */
	public boolean existInstanceOfBackgroundSpeedtest() {
		return dtTokenLastTestSequenceStarted != 0;
	}

	public void setDtTokenLastTestSequenceStarted(final long _ts) {
		dtTokenLastTestSequenceStarted = _ts;
	}

	// ----- counts

	/** Outgoing count, duration (s), failed, then the same for incoming, in [fromTs, toTs). */
	public static int[] getNumOfCalls(final long fromTs, final long toTs) {
		final DataHelper data = TMCoreMediator.getDataHelper();
		final int[] values = new int[6];
		if (data == null) return values;
		final int[][] kinds = {CALL_ATTEMPTS, CALL_DURATION, CALL_FAILED};
		for (int k = 0; k < 3; ++k) {
			values[k] = data.getCDRValue(fromTs, toTs, kinds[k], 0);
			values[k + 3] = data.getCDRValue(fromTs, toTs, kinds[k], 1);
		}
		return values;
	}

	public static int[] getNumOfCalls() {
		return getNumOfCalls(0, Long.MAX_VALUE);
	}

	/** Sent and received SMS in [fromTs, toTs). */
	public static int[] getNumOfSMS(final long fromTs, final long toTs) {
		return new int[] {TMSmsReader.getNumOfSent(fromTs, toTs), TMSmsReader.getNumOfReceived(fromTs, toTs)};
	}

	public static int[] getNumOfSMS() {
		return getNumOfSMS(0, Long.MAX_VALUE);
	}

	/**
	 * Call counts of the month (period 0, from the start day) or week (from the start day of the
	 * week) and of today: outgoing and incoming calls of the period, then of today, then the failed
	 * ones in the same order. The calendars are set to the period's start and end.
	 */
	public int[] getCount(final int _period, final Calendar _current, final Calendar _next, final int _startDay, final int _startWeek) {
		final IClock clock = AndroidRE.getClock();
		final long from = _period == 0 ? DateHelper.getMonthStart(clock, _startDay) : DateHelper.getWeekStart(clock, _startWeek);
		_current.setTimeInMillis(from);
		_next.setTimeInMillis(from);
		_next.add(Calendar.DATE, _period == 0 ? DateHelper.getMonthLength(clock, _startDay) : 7);
		final long today = Tools.currentDayTs(clock.currentTimeMillis());
		final int[] period = getNumOfCalls(from, _next.getTimeInMillis());
		final int[] day = getNumOfCalls(today, today + 86400000L);
		return new int[] {period[0], period[3], day[0], day[3], period[2], period[5], day[2], day[5]};
	}

	/**
	 * Outgoing (Series_0) and incoming (Series_1) call seconds of the month (period 0, from the
	 * voice start day) or week: one row per day up to today, {day start, running total}. The
	 * calendars are set to the period's start and end.
	 */
	public Hashtable<String, Hashtable<String, Object>> getCallDuration(final int _period, final Calendar _current, final Calendar _next) {
		return getDailySeries(ToolsTraffic.getPeriodRange(_period == 0 ? ToolsTraffic.sBillingPeriodMonth : ToolsTraffic.sBillingPeriodWeek, "_VOICE"), _current, _next, false);
	}

	/** As above, from the given start day of the month or of the week. */
	public Hashtable<String, Hashtable<String, Object>> getCallDuration(final int _period, final Calendar _current, final Calendar _next, final int _startDay, final int _startWeek) {
		final IClock clock = AndroidRE.getClock();
		final long from = _period == 0 ? DateHelper.getMonthStart(clock, _startDay) : DateHelper.getWeekStart(clock, _startWeek);
		final Calendar end = new GregorianCalendar();
		end.setTimeInMillis(from);
		end.add(Calendar.DATE, _period == 0 ? DateHelper.getMonthLength(clock, _startDay) : 7);
		return getDailySeries(new long[] {from, end.getTimeInMillis()}, _current, _next, false);
	}

	/** Sent (Series_0) and received (Series_1) SMS of the month or week, rows as in getCallDuration. */
	public Hashtable<String, Hashtable<String, Object>> getSMSCount(final int _period, final Calendar _current, final Calendar _next) {
		return getDailySeries(ToolsTraffic.getPeriodRange(_period == 0 ? ToolsTraffic.sBillingPeriodMonth : ToolsTraffic.sBillingPeriodWeek, "_SMS"), _current, _next, true);
	}

	private static Hashtable<String, Hashtable<String, Object>> getDailySeries(final long[] _range, final Calendar _current, final Calendar _next, final boolean _sms) {
		_current.setTimeInMillis(_range[0]);
		_next.setTimeInMillis(_range[1]);
		final long now = AndroidRE.getClock().currentTimeMillis();
		final List<long[]> out = new ArrayList<long[]>(), in = new ArrayList<long[]>();
		final Calendar day = new GregorianCalendar();
		day.setTimeInMillis(_range[0]);
		while (day.getTimeInMillis() <= now && day.getTimeInMillis() < _range[1]) {
			final long dayStart = day.getTimeInMillis();
			day.add(Calendar.DATE, 1);
			final int[] v = _sms ? getNumOfSMS(_range[0], day.getTimeInMillis()) : getNumOfCalls(_range[0], day.getTimeInMillis());
			out.add(new long[] {dayStart, _sms ? v[0] : v[1]});
			in.add(new long[] {dayStart, _sms ? v[1] : v[4]});
		}
		final Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();
		stats.put("Series_0", series(out));
		stats.put("Series_1", series(in));
		return stats;
	}

	private static Hashtable<String, Object> series(final List<long[]> _rows) {
		final Hashtable<String, Object> series = new Hashtable<String, Object>();
		series.put("values", _rows.toArray(new long[_rows.size()][]));
		return series;
	}

	public static int getNumOfConnSetups() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		return data != null ? data.getNumOfConnSetups(0) : 0;
	}

	public static int getNumOfConnSetupFailed() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		return data != null ? data.getNumOfConnSetupFailed(0) : 0;
	}

	public static int getNumOfConnSetupToday() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		return data != null ? data.getNumOfConnSetups(Tools.currentDayTs(System.currentTimeMillis()) - 1) : 0;
	}

	public static int getNumOfConnSetupFailedToday() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		return data != null ? data.getNumOfConnSetupFailed(Tools.currentDayTs(System.currentTimeMillis()) - 1) : 0;
	}

	public static List<ConnectionSetup> getConnSetupsFailed() {
		final DataHelper data = TMCoreMediator.getDataHelper();
		return data != null ? data.getConnSetupsFailed(0) : new ArrayList<ConnectionSetup>();
	}

	/** Percent of successful connection setups since fromTs, -1 without any. */
	private static int rate(final long fromTs) {
		final DataHelper data = TMCoreMediator.getDataHelper();
		if (data == null) return -1;
		final int all = data.getNumOfConnSetups(fromTs);
		return all > 0 ? 100 * (all - data.getNumOfConnSetupFailed(fromTs)) / all : -1;
	}

	public static int getConnSetupRate() {
		return rate(0);
	}

	public static int getConnSetupRateToday() {
		return rate(Tools.currentDayTs(System.currentTimeMillis()) - 1);
	}

	public static int getConnSetupRateWeek() {
		return rate(System.currentTimeMillis() - 7L * 86400000L);
	}

	public long getLastConnSetupTs() {
		return mConnectivity.startTs;
	}

	public long getLastConnSetupBackup() {
		return mConnectivity.dbTs;
	}

	// ----- limits

	private void notifyLimit(final String _prefix, final long _used, final int _warning, final int _periodMark) {
		final long limit = prefs.getLong(_prefix, 0);
		if (!prefs.getBoolean(_prefix + "_ENABLED", false) || limit <= 0) return;
		final int reached = prefs.getInt(_prefix + "_REACHED", -1);
		final SharedPreferences.Editor editor = prefs.edit();
		if (reached != -1 && reached != _periodMark) {
			editor.putInt(_prefix + "_REACHED", -1).putLong(_prefix + "_TIMESTAMP", -1).commit();
		} else if (reached == -1 && _used >= limit) {
			editor.putInt(_prefix + "_REACHED", _periodMark).putLong(_prefix + "_TIMESTAMP", System.currentTimeMillis()).commit();
			TMCoreMediator.getInstance().onWarning(limit, _warning);
		}
	}

	private static int mark(final long _periodStart) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_periodStart);
		return cal.get(Calendar.DAY_OF_YEAR);
	}

	private void checkVoice(final int _period, final String _prefix, final int _warning) {
		final int[] calls = ToolsTraffic.getNumOfCalls(_period);
		notifyLimit(_prefix, calls[1] / 60, _warning, mark(ToolsTraffic.getPeriodRange(_period, "_VOICE")[0]));
	}

	private void checkSms(final int _period, final String _prefix, final int _warning) {
		final int[] sms = ToolsTraffic.getNumOfSMS(_period);
		notifyLimit(_prefix, sms[0], _warning, mark(ToolsTraffic.getPeriodRange(_period, "_SMS")[0]));
	}

	public void Voice_checkLimitDay() { checkVoice(ToolsTraffic.sBillingPeriodDay, "PREF_VOICELIMIT_DAY", TMConstants.WARNING_VOICE_DAILY); }
	public void Voice_checkLimitWeek() { checkVoice(ToolsTraffic.sBillingPeriodWeek, "PREF_VOICELIMIT_WEEK", TMConstants.WARNING_VOICE_WEEKLY); }
	public void Voice_checkLimitMonth() { checkVoice(ToolsTraffic.sBillingPeriodMonth, "PREF_VOICELIMIT_MONTH", TMConstants.WARNING_VOICE_MONTHLY); }
	public void Voice_checkLimitCustom() { checkVoice(ToolsTraffic.sBillingPeriodCustom, "PREF_VOICELIMIT_CUSTOM", TMConstants.WARNING_VOICE_CUSTOM); }
	public void SMS_checkLimitDay() { checkSms(ToolsTraffic.sBillingPeriodDay, "PREF_SMSLIMIT_DAY", TMConstants.WARNING_SMS_DAILY); }
	public void SMS_checkLimitWeek() { checkSms(ToolsTraffic.sBillingPeriodWeek, "PREF_SMSLIMIT_WEEK", TMConstants.WARNING_SMS_WEEKLY); }
	public void SMS_checkLimitMonth() { checkSms(ToolsTraffic.sBillingPeriodMonth, "PREF_SMSLIMIT_MONTH", TMConstants.WARNING_SMS_MONTHLY); }
	public void SMS_checkLimitCustom() { checkSms(ToolsTraffic.sBillingPeriodCustom, "PREF_SMSLIMIT_CUSTOM", TMConstants.WARNING_SMS_CUSTOM); }

	public void Traffic_checkLimitDay() { mAppDataTrace.checkLimit_day(); }
	public void Traffic_checkLimitWeek() { mAppDataTrace.checkLimit_week(); }
	public void Traffic_checkLimitMonth() { mAppDataTrace.checkLimit_month(); }
	public void Traffic_checkLimitCustom() { mAppDataTrace.checkLimit_custom(); }

	/** Hands the data limit settings to the trace before it checks them. */
	public void updateTrafficLimit_day() {
		mAppDataTrace.setmTrafficLimitDay(prefs.getLong("PREF_TRAFFICLIMIT_DAY", 0));
		mAppDataTrace.setmTrafficLimitDay_enabled(prefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false));
		mAppDataTrace.setmTrafficLimitDay_reached(prefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1));
	}

	public void updateTrafficLimit_week() {
		mAppDataTrace.setmTrafficLimitWeek(prefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0));
		mAppDataTrace.setmTrafficLimitWeek_enabled(prefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false));
		mAppDataTrace.setmTrafficLimitWeek_reached(prefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1));
		mAppDataTrace.setStartDayOfWeek(prefs.getInt("PREF_STARTDAY_WEEK", 1) + 1);
	}

	public void updateTrafficLimit_month() {
		mAppDataTrace.setmTrafficLimitMonth(prefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
		mAppDataTrace.setmTrafficLimitMonth_enabled(prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		mAppDataTrace.setmTrafficLimitMonth_reached(prefs.getInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1));
		mAppDataTrace.setTrafficStartDay(prefs.getInt("PREF_STARTDAY_MONTH", 1));
	}

	public void updateTrafficLimit_custom() {
		mAppDataTrace.setmTrafficLimitCustom(prefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0));
		mAppDataTrace.setmTrafficLimitCustom_enabled(prefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false));
		mAppDataTrace.setmTrafficLimitCustom_reached(prefs.getInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", -1));
		mAppDataTrace.setStartDayCustom(prefs.getInt("PREF_STARTDAY_CUSTOM", 1));
	}

	/** Keeps the trace's marker of a reached data limit in the settings. */
	public void setTrafficDayLimitReached() {
		prefs.edit().putInt("PREF_TRAFFICLIMIT_DAY_REACHED", mAppDataTrace.getmTrafficLimitDay_reached())
				.putLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", mAppDataTrace.getTrafficLimitDay_reached_ts()).commit();
	}

	public void setTrafficWeekLimitReached() {
		prefs.edit().putInt("PREF_TRAFFICLIMIT_WEEK_REACHED", mAppDataTrace.getmTrafficLimitWeek_reached())
				.putLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", mAppDataTrace.getTrafficLimitWeek_reached_ts()).commit();
	}

	public void setTrafficMonthLimitReached() {
		prefs.edit().putInt("PREF_TRAFFICLIMIT_MONTH_REACHED", mAppDataTrace.getmTrafficLimitMonth_reached())
				.putLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", mAppDataTrace.getTrafficLimitMonth_reached_ts()).commit();
	}

	public void setTrafficCustomLimitReached() {
		prefs.edit().putInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", mAppDataTrace.getmTrafficLimitCustom_reached())
				.putLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", mAppDataTrace.getTrafficLimitCustom_reached_ts()).commit();
	}
}

/*
 * Stores the app's monitoring data in one SQLite database. The data covers per-app traffic traces,
 * speed tests, queued report messages, connection tests, daily service-state durations, traffic
 * totals, call and SMS counters, scheduled tasks, feedback tickets, signal histograms, hourly app
 * usage, battery samples and radio-technology durations. Construction opens the database through
 * the nested helper, which creates or upgrades the schema, and then compiles reusable statements
 * that most save methods bind and execute. Many save methods prune or replace a table's rows
 * inside one transaction before inserting, so a failure rolls the whole batch back. Most methods
 * catch exceptions and report them through CoreMediator, then fall back to an empty result, -1,
 * false or no change.
 */
package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.tm.network.NetworkTypes.NetworkFilter;
import com.tm.history.StateDurations;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.ConnectionInfo;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.battery.BatteryStates;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.signal.SignalHistogram;
import com.tm.signal.SignalTraceEntry;
import com.tm.speedtest2.model.NetworkType;
import com.tm.system.SystemInfo;
import com.tm.rules.EventTask;
import com.tm.traffic.LocationTraffic.LocationType;
import com.tm.traffic2.RatTraceEntry;
import com.tm.traffic2.TrafficCounters;
import com.tm.traffic2.TrafficRule;
import com.tm.usage.facetime.FaceTimeEntry;
import com.tm.stlib.ROSpeedTest.ThroughputCalculationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Holds one SQLiteDatabase connection and the statements compiled against it. Every statement
 * field is valid only after prepareStatements has run on an open connection. Each statement is
 * shared by every call that uses it, so a method must bind all of its parameters before each
 * execution.
 */
public class DataStore {
	private final CoreConfig settings;
	private final Context context;
	/**
	 * Replaced only by openDatabase, and only when it is null or closed; every statement field
	 * belongs to this connection.
	 */
	private SQLiteDatabase database;
	private SQLiteStatement selectPackageNameStatement;
	private SQLiteStatement selectApplicationNameStatement;
	private SQLiteStatement selectFlagsStatement;
	private SQLiteStatement selectTraceUidStatement;
	private SQLiteStatement updateTraceUidStatement;
	private SQLiteStatement countTraceStatement;
	private SQLiteStatement countTraceEntriesStatement;
	private SQLiteStatement insertTraceStatement;
	private SQLiteStatement updateTraceEntriesUidStatement;
	private SQLiteStatement updateAggregationsUidStatement;
	/**
	 * Public so that code outside this class can bind and run them on the same connection; no
	 * method in this class executes either of them.
	 */
	public SQLiteStatement insertTraceEntryStatement;
	public SQLiteStatement insertTraceAggregationStatement;
	private SQLiteStatement insertSpeedtestStatement;
	private SQLiteStatement countSpeedtestStatement;
	private SQLiteStatement countTxMessagesStatement;
	private SQLiteStatement insertTxMessageStatement;
	private SQLiteStatement insertConnectTestStatement;
	private SQLiteStatement insertQosStatement;
	private SQLiteStatement insertTotalTrafficStatement;
	private SQLiteStatement insertFeedbackTicketStatement;
	private SQLiteStatement insertSignalStrengthStatement;
	private SQLiteStatement insertFtStatement;
	private SQLiteStatement insertBatteryStatement;
	private SQLiteStatement insertRatDurationStatement;

	/**
	 * Opens the database and compiles all statements at once, so the store is usable right after
	 * construction unless opening failed.
	 */
	public DataStore(Context context, CoreConfig settings) {
		this.context = context;
		this.settings = settings;
		this.prepareStatements();
	}

	/**
	 * True while the database is open.
	 */
	public boolean isOpen() {
		return this.database != null && this.database.isOpen();
	}

	/**
	 * Returns at once while the connection is open, so repeated calls keep the existing statement
	 * objects. After the connection was closed, a call reopens it and recompiles every statement,
	 * replacing the old objects.
	 */
	public void prepareStatements() {
		if (this.database != null && this.database.isOpen())
			return;

		// Compiling needs an open connection; if opening fails, openDatabase only reports it and
		// database keeps its previous value.
		this.openDatabase();

		// Bindings on a compiled statement persist between executions until they are rebound,
		// which is why each save method rebinds every parameter it relies on.
		this.countTraceEntriesStatement = this.database
				.compileStatement("SELECT COUNT(*) FROM TraceEntries where uid = ?");
		this.insertTraceEntryStatement = this.database
				.compileStatement("insert into TraceEntries(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)");
		this.insertTraceAggregationStatement = this.database
				.compileStatement("insert into TraceAggregations(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)");
		this.countTraceStatement = this.database
				.compileStatement("SELECT COUNT(id) FROM Trace");
		this.insertTraceStatement = this.database
				.compileStatement("insert into Trace(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)");
		this.selectPackageNameStatement = this.database
				.compileStatement("SELECT PackageName FROM Trace where id = ?");
		this.selectApplicationNameStatement = this.database
				.compileStatement("SELECT ApplicationName FROM Trace where id = ?");
		this.selectFlagsStatement = this.database
				.compileStatement("SELECT iFlags FROM Trace where id = ?");
		this.selectTraceUidStatement = this.database
				.compileStatement("SELECT uid FROM Trace where id = ?");
		this.updateAggregationsUidStatement = this.database
				.compileStatement("UPDATE TraceAggregations SET uid = ? where uid = ?");
		this.updateTraceEntriesUidStatement = this.database
				.compileStatement("UPDATE TraceEntries SET uid = ? where uid = ?");
		// Besides moving the uid, this sets iFlags to 5, which loadTrace reads back as mobile,
		// system and only-system all set.
		this.updateTraceUidStatement = this.database
				.compileStatement("UPDATE Trace SET uid = ?,iFLags = 5 where uid = ?");
		// Placeholder n here lines up with cursor column n in loadSpeedtests, because id takes
		// column 0 of Speedtest and placeholders count from 1; bindSpeedtest uses the same
		// numbering.
		this.insertSpeedtestStatement = this.database
				.compileStatement("INSERT INTO Speedtest(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,filesize_upload,speed_upload,website,website_size,website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail,networktype,networksubtype,networkprovider,videotitle,videoqual,videores,videolength,videoloadtime,videothroughput,videodata,videostallcnt,videostalltime,videofbstalltime,videofbloadtime,config,videofbthroughput,throughputcalc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		this.countSpeedtestStatement = this.database
				.compileStatement("select count(*) from Speedtest");
		this.countTxMessagesStatement = this.database
				.compileStatement("SELECT COUNT(id) FROM TxMessages");
		this.insertTxMessageStatement = this.database
				.compileStatement("insert into TxMessages(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) values (?,?,?,?,?,?)");
		this.insertConnectTestStatement = this.database
				.compileStatement("insert into ConnectTest(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay,iResponseCode, iErrorCode, iNwTypePre) values (?,?,?,?,?,?,?,?,?,?)");
		this.insertQosStatement = this.database
				.compileStatement("insert into QOS(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff) values (?,?,?,?,?)");
		this.insertTotalTrafficStatement = this.database
				.compileStatement("insert into TotalTraffic(iDay, rxmobile, txmobile, rxwifi, txwifi, iType) values (?,?,?,?,?,?)");
		this.insertFeedbackTicketStatement = this.database
				.compileStatement("INSERT INTO FeedbackTickets(ts, ticket_id, lat, lon, type, comment, state,provider, providername) values (?,?,?,?,?,?,?,?,?)");
		this.insertSignalStrengthStatement = this.database
				.compileStatement("INSERT INTO SignalStrength(date, id, dBm_value, count) values (?,?,?,?)");
		this.insertFtStatement = this.database
				.compileStatement("INSERT INTO FT(date, starts, duration, name, uid ) values (?,?,?,?,? )");
		this.insertBatteryStatement = this.database
				.compileStatement("INSERT INTO Battery(ts, level, status, voltage, temperature, display, dozemode, powersavemode, batteryoptimization ) values (?,?,?,?,?,?,?,?,? )");
		// INSERT OR REPLACE: a row with an existing (ts, rat, display) key overwrites the stored
		// row instead of failing, so saveRatDurations can write the same entries again.
		this.insertRatDurationStatement = this.database
				.compileStatement("INSERT OR REPLACE INTO RATDuration(ts, rat, display, duration) values (?,?,?,?)");
	}

	/**
	 * Open the data base for read/write access
	 */
	public void openDatabase() {
		Logger.debug("RO.DataHelper", "open database");
		try {
			// A second call on an open connection does nothing, so the statements compiled against
			// it stay valid.
			if (this.database != null && this.database.isOpen()) {
				Logger.debug("RO.DataHelper",
						"db already open => exit method.");
				return;
			}
			// getWritableDatabase creates the file if needed and runs DatabaseHelper.onCreate or
			// onUpgrade before it returns.
			this.database = new DatabaseHelper(this.context,
					this.settings.getDbName()).getWritableDatabase();
		} catch (Exception e) {
			// On failure database keeps its old value, possibly null, and isOpen then reports
			// false.
			CoreMediator.reportException(e);
			Logger.error("RO.DataHelper", "open(): " + e.toString());
		}
	}

	public boolean isWritable() {
		return this.database != null && !this.database.isReadOnly();
	}

	/**
	 * Passes straight through to SQLiteDatabase.query. The caller owns the returned cursor and
	 * must close it, and an empty or null selection matches every row.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return this.database.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	/**
	 * Adds one Trace row and returns its new row id, or -1 on any failure. The values are bound as
	 * strings; the INTEGER affinity of uid and iFlags stores them as numbers.
	 */
	public long insertTrace(int uid, String packagename, String applicationname,
			boolean ismobile, boolean isWlan, boolean hasSystem,
			boolean onlySystem) {
		try {
			this.insertTraceStatement.bindString(1, Integer.toString(uid));
			this.insertTraceStatement.bindString(2, packagename);
			this.insertTraceStatement.bindString(3, applicationname);
			// ismobile sets bit 1, isWlan bit 2 and hasSystem bit 4, while onlySystem ORs in 5,
			// that is bits 1 and 4. For example, isWlan plus onlySystem gives 2 | 5 = 7.
			int iFlags = 0;
			if (ismobile)
				iFlags |= 1;
			if (isWlan)
				iFlags |= 2;
			if (hasSystem)
				iFlags |= 4;
			if (onlySystem)
				iFlags |= 5;
			this.insertTraceStatement.bindString(4, Integer.toString(iFlags));
			return this.insertTraceStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return -1;
	}

	/**
	 * Reads the Trace row with primary key id through four single-value queries, fills tr's names
	 * and flag booleans, and returns the stored uid. A missing row makes simpleQueryForString
	 * throw SQLiteDoneException before tr is touched, and the catch turns that into -1.
	 */
	public int loadTrace(TrafficRule tr, int id) {
		try {
			String trid = Integer.toString(id);
			this.selectPackageNameStatement.bindString(1, trid);
			String PackageName = this.selectPackageNameStatement
					.simpleQueryForString();
			this.selectApplicationNameStatement.bindString(1, trid);
			String ApplicationName = this.selectApplicationNameStatement
					.simpleQueryForString();
			tr.setNames(PackageName, ApplicationName);
			this.selectFlagsStatement.bindString(1, trid);
			String selectFlags = this.selectFlagsStatement
					.simpleQueryForString();
			// iFlags is read as text and parsed, so a stored value that is not a plain integer
			// ends in the catch with -1.
			int iFlags = Integer.parseInt(selectFlags);
			tr.isMobile = (iFlags & 1) != 0;
			tr.isWlan = (iFlags & 2) != 0;
			tr.hasSystem = (iFlags & 4) != 0;
			// onlySystem needs bits 1 and 4 together. Stored flags 5 therefore read back as
			// isMobile, hasSystem and onlySystem, while flags 4 give hasSystem alone.
			tr.onlySystem = (iFlags & 5) == 5;
			this.selectTraceUidStatement.bindString(1, trid);
			return (int) this.selectTraceUidStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return -1;
	}

	/**
	 * Row count of Trace, or -1 when the query fails.
	 */
	public int getTraceCount() {
		try {
			return (int) this.countTraceStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return -1;
	}

	// preserve existing Trace-Entries and -Aggregations for new UID
	public void updateTraceUid(int oldUid, int newUid) {
		// The three uid moves run in one transaction. If any of them throws,
		// setTransactionSuccessful is skipped and endTransaction rolls all three back, so the
		// tables never disagree on the uid.
		try {
			this.database.beginTransaction();
			this.updateAggregationsUidStatement.bindLong(1, newUid);
			this.updateAggregationsUidStatement.bindLong(2, oldUid);
			this.updateAggregationsUidStatement.execute();
			this.updateTraceEntriesUidStatement.bindLong(1, newUid);
			this.updateTraceEntriesUidStatement.bindLong(2, oldUid);
			this.updateTraceEntriesUidStatement.execute();
			this.updateTraceUidStatement.bindLong(1, newUid);
			this.updateTraceUidStatement.bindLong(2, oldUid);
			this.updateTraceUidStatement.execute();
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
			CoreMediator.reportException(e);
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * Removes every row but keeps the table. It does nothing when the connection is missing or
	 * read-only or when table is null, and errors are reported rather than thrown.
	 */
	private void deleteTable(String table) {
		if (this.database != null && !this.database.isReadOnly()) {
			try {
				if (table != null)
					this.database.delete(table, null, null);
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.traceException("RO.DataHelper", e, "delete table " + table);
			}
		}
	}

	/**
	 * Empties the three trace tables. It has no catch of its own, so a failing delete reaches the
	 * caller; inside saveUsageEntries that exception ends in its catch and the transaction rolls
	 * back.
	 */
	public void deleteEntries2() {
		if (this.database != null && !this.database.isReadOnly()) {
			Logger.trace("RO.DataHelper", "deleteEntries() started");
			this.database.delete("Trace", null, null);
			this.database.delete("TraceEntries", null, null);
			this.database.delete("TraceAggregations", null, null);
			Logger.trace("RO.DataHelper", "deleteEntries() finished");
		}
	}

	public void deleteTotalTraffic() {
		deleteTable("TotalTraffic");
	}

	public void deleteFeedbackTickets() {
		deleteTable("FeedbackTickets");
	}

	public void deleteSchedTasks() {
		deleteTable("SchedTasks");
	}

	public void deleteFt() {
		deleteTable("FT");
	}

	public void deleteSignalStrength() {
		deleteTable("SignalStrength");
	}

	/**
	 * Deletes the call counters: types 0, 1, 2 and 5 to 13. This set matches loadCallStatistics,
	 * and together with the SMS set of deleteTotalSms it covers every type from 0 to 16.
	 */
	public void deleteTotalCalls() {
		try {
			if (this.database != null && !this.database.isReadOnly()) {
				this.database.delete("CdrStatistics",
						"iType = " + String.valueOf(0)
								+ " or iType = "
								+ String.valueOf(1)
								+ " or iType = "
								+ String.valueOf(2)
								+ " or iType = "
								+ String.valueOf(5)
								+ " or iType = "
								+ String.valueOf(11)
								+ " or iType = "
								+ String.valueOf(8)
								+ " or iType = "
								+ String.valueOf(6)
								+ " or iType = "
								+ String.valueOf(12)
								+ " or iType = "
								+ String.valueOf(9)
								+ " or iType = "
								+ String.valueOf(7)
								+ " or iType = "
								+ String.valueOf(13)
								+ " or iType = "
								+ String.valueOf(10),
						null);
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.traceException("RO.DataHelper", e, "delete Total Call");
		}
	}

	public void deleteTotalSms() {
		try {
			if (this.database != null && !this.database.isReadOnly()) {
				// SMS counters are types 3, 4, 14, 15 and 16, the same set loadSmsStatistics
				// reads.
				this.database.delete("CdrStatistics",
						"iType = " + String.valueOf(3)
								+ " or iType = "
								+ String.valueOf(4)
								+ " or iType = "
								+ String.valueOf(15)
								+ " or iType = "
								+ String.valueOf(14)
								+ " or iType = "
								+ String.valueOf(16),
						null);

			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.traceException("RO.DataHelper", e, "delete Total SMS");
		}
	}

	public void deleteQos() {
		deleteTable("QOS");
	}

	public void deleteBattery() {
		deleteTable("Battery");
	}

	public void deleteRatDurations() {
		deleteTable("RATDuration");
	}

	public void deleteSpeedtests() {
		deleteTable("Speedtest");
	}

	/**
	 * Removes every speed test row stored with this test's date, not just one. A null test or a
	 * date of 0 or below deletes nothing.
	 */
	public void deleteSpeedtest(NetworkType info) {
		try {
			if (info != null && info.getDate() > 0) {
				long date = info.getDate();
				if (this.database != null && !this.database.isReadOnly()) {
					this.database.delete("Speedtest", "date = " + String.valueOf(date), null);
				}
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.traceException("RO.DataHelper", e, "delete speedtest entry");
		}
	}

	/**
	 * Deletes in one statement with one bound placeholder per test. For example, three tests give
	 * date IN (?,?,?) with their three dates as arguments, while a null or empty list deletes
	 * nothing.
	 */
	public void deleteSpeedtestList(List<NetworkType> searchSpeedTestList) {
		try {
			if (searchSpeedTestList != null && !searchSpeedTestList.isEmpty()) {
				// time stamps of the speedtests being deleted
				String[] dates = new String[searchSpeedTestList.size()];
				for(int i = 0; i<searchSpeedTestList.size(); i++){
					dates[i] = String.valueOf(searchSpeedTestList.get(i).getDate());
				}
				if (this.database != null && !this.database.isReadOnly()) {
					// nCopies builds exactly one ? per date, so the placeholder count always
					// equals the length of the argument array.
					String placeholders = TextUtils.join(",", Collections.nCopies(dates.length,"?"));
					String clause = String.format("date IN (%s)", placeholders);
					this.database.delete("Speedtest", clause, dates);
				}
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.traceException("RO.DataHelper", e, "delete speedtest entry");
		}
	}

	private int getSpeedtestCount() {
		try {
			return (int) this.countSpeedtestStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return -1;
	}

	/**
	 * Keeps the Speedtest table bounded and returns the number of rows deleted. It returns 0 when
	 * below the threshold or on error.
	 */
	private int trimSpeedtests() {
		int iRows = 0;
		try {
			CoreConfig conf = this.settings;
			int nLimit = conf.getSpeedTestConfig().getMaxStoredResults();
			int nThresh;
			// A configured maximum outside 5 to 500 falls back to 100; the threshold is always the
			// limit plus 10.
			if (nLimit < 5 || nLimit > 500) {
				nLimit = 100;
				nThresh = nLimit + 10;
			} else
				nThresh = nLimit + 10;
			// Pruning waits for that headroom and then keeps only the limit highest ids. With a
			// limit of 50, the 60th stored result triggers the delete of 10 rows, back to 50, so
			// trimming runs once per 10 results rather than on every save.
			if (getSpeedtestCount() >= nThresh) {
				iRows += this.database.delete("Speedtest",
						"id not in ( select id from Speedtest order by id desc limit ? )",
						new String[] { String.valueOf(nLimit) });
				Logger.debug("RO.DataHelper", "Deleted " + iRows + " rows from table Speedtest.");
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return iRows;
	}

	/**
	 * Save speedtests to DB.
	 * Deletes all entries before saving.
	 * 
	 * @param items Items to store in DB.
	 */
	public void saveSpeedtests(NetworkType[] items) {
		// Replaces the table with items. Null or empty input leaves the table untouched rather
		// than clearing it. There is no transaction, so an insert that throws after the delete
		// leaves only the rows written before it.
		if (items != null && items.length > 0) {
			try {
				deleteTable("Speedtest");

				for (NetworkType item : items) {
					bindSpeedtest(item);
					insertSpeedtestStatement.executeInsert();
				}

			} catch (Exception e) {
				CoreMediator.reportException(e);
			}
		}
	}

	/**
	 * Appends one result and then trims; trimSpeedtests runs even when the insert failed.
	 */
	public void saveSpeedtest(NetworkType st) {
		try {
			bindSpeedtest(st);
			insertSpeedtestStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		trimSpeedtests();
	}

	/**
	 * Only binds st into insertSpeedtestStatement; the caller runs executeInsert. Some INTEGER
	 * columns are bound as strings and others as longs, and column affinity stores both as
	 * integers. The min, avg, max and stddev columns each hold two values packed by
	 * encodeCoordinate.
	 */
	private void bindSpeedtest(NetworkType st) {
		insertSpeedtestStatement.bindString(1, String.valueOf(st.getFileSize()));
		insertSpeedtestStatement.bindString(2, String.valueOf(st.getSpeed()));
		insertSpeedtestStatement.bindLong(4, st.getDate());
		insertSpeedtestStatement.bindDouble(5, encodeCoordinate(st.getMinPrimary(), st.getMinSecondary()));
		insertSpeedtestStatement.bindDouble(6, encodeCoordinate(st.getAvgPrimary(), st.getAvgSecondary()));
		insertSpeedtestStatement.bindDouble(7, encodeCoordinate(st.getMaxPrimary(), st.getMaxSecondary()));
		insertSpeedtestStatement.bindDouble(8, encodeCoordinate(st.getStdDevPrimary(), st.getStdDevSecondary()));
		insertSpeedtestStatement.bindDouble(9, st.getLongitude());
		insertSpeedtestStatement.bindDouble(10, st.getLatitude());
		insertSpeedtestStatement
				.bindString(11, String.valueOf(st.getFileSizeUpload()));
		insertSpeedtestStatement
				.bindString(12, String.valueOf(st.getSpeedUpload()));
		// bindString throws IllegalArgumentException on null, so each nullable string is replaced
		// by an empty string before binding.
		insertSpeedtestStatement
				.bindString(13, st.getWebsite() != null ? st.getWebsite() : "");
		insertSpeedtestStatement.bindString(14, String.valueOf(st.getWebsiteSize()));
		insertSpeedtestStatement.bindString(15, String.valueOf(st.getWebsiteTime()));
		insertSpeedtestStatement.bindString(16, String.valueOf(st.getFeedbackDownload()));
		insertSpeedtestStatement.bindString(17, String.valueOf(st.getFeedbackUpload()));
		insertSpeedtestStatement.bindString(18, String.valueOf(st.getFeedbackPing()));
		insertSpeedtestStatement.bindLong(20, st.getNetworkType());
		insertSpeedtestStatement.bindLong(21, st.getNetworkSubtype());
		insertSpeedtestStatement.bindString(22, st.getNetworkProvider() != null ? st.getNetworkProvider() : "");
		insertSpeedtestStatement.bindString(23, st.getVideoTitle() != null ? st.getVideoTitle() : "");
		insertSpeedtestStatement.bindString(24, st.getVideoQuality() != null ? st.getVideoQuality() : "");
		insertSpeedtestStatement.bindString(25, st.getVideoResolution() != null ? st.getVideoResolution() : "");
		insertSpeedtestStatement.bindLong(26, st.getVideoLength());
		insertSpeedtestStatement.bindLong(27, st.getVideoLoadTime());
		insertSpeedtestStatement.bindDouble(28, st.getVideoThroughput());
		insertSpeedtestStatement.bindLong(29, st.getVideoData());
		insertSpeedtestStatement.bindLong(30, st.getVideoStallCount());
		insertSpeedtestStatement.bindLong(31, st.getVideoStallTime());
		insertSpeedtestStatement.bindLong(32, st.getVideoFbStallTime());
		insertSpeedtestStatement.bindLong(33, st.getVideoFbLoadTime());
		insertSpeedtestStatement.bindLong(34, st.getConfig());
		insertSpeedtestStatement.bindLong(35, st.getVideoFbThroughput());
		// Stored as an integer code; loadSpeedtests turns it back with
		// ThroughputCalculationMethod.fromInteger.
		insertSpeedtestStatement.bindLong(36, st.getThroughputCalculationMethod().toInteger());
	}

	/**
	 * Returns every stored result, or with idThresh above 0 only rows whose id is greater than it.
	 * The array is filled from its last slot backwards, so it holds the rows in reverse cursor
	 * order. An empty table gives an empty array; a failure after the array was sized leaves the
	 * unfilled slots at the front null.
	 */
	public NetworkType[] loadSpeedtests(int idThresh) {
		NetworkType m_speedinfo[] = new NetworkType[0];
		String where = "";
		if (idThresh > 0)
			where = "id > " + String.valueOf(idThresh);
		Cursor cursor = null;
		try {
			cursor = this.query("Speedtest", null, where, null, null, null,
					null, null);
			int count = cursor.getCount();
			if (count > 0) {
				m_speedinfo = new NetworkType[count];
				cursor.moveToFirst();
				int index = count - 1;
				do {

					// Column 4 is date, the value deleteSpeedtest and deleteSpeedtestList match
					// on.
					NetworkType info = new NetworkType(
							cursor.getLong(4));
					info.setFileSize(cursor.getInt(1));
					info.setSpeed(cursor.getInt(2));
					double[] dLon;
					double[] dLat;
					// Columns 5 to 8 each hold a pair packed by encodeCoordinate; index 0 of the
					// decoded array is the first value and index 1 the second.
					dLon = decodeCoordinate(cursor.getDouble(5));
					info.setMinPrimary(dLon[0]);
					info.setMinSecondary(dLon[1]);
					dLat = decodeCoordinate(cursor.getDouble(6));
					info.setAvgPrimary(dLat[0]);
					info.setAvgSecondary(dLat[1]);
					dLon = decodeCoordinate(cursor.getDouble(7));
					info.setMaxPrimary(dLon[0]);
					info.setMaxSecondary(dLon[1]);
					dLat = decodeCoordinate(cursor.getDouble(8));
					info.setStdDevPrimary(dLat[0]);
					info.setStdDevSecondary(dLat[1]);
					info.setLongitude(cursor.getDouble(9));
					info.setLatitude(cursor.getDouble(10));
					info.setFileSizeUpload(cursor.getInt(11));
					info.setSpeedUpload(cursor.getInt(12));
					info.setWebsite(cursor.getString(13));
					info.setWebsiteSize(cursor.getInt(14));
					info.setWebsiteTime(cursor.getInt(15));
					info.setFeedbackDownload(cursor.getInt(16));
					info.setFeedbackUpload(cursor.getInt(17));
					info.setFeedbackPing(cursor.getInt(18));
					info.setNetworkType(cursor.getInt(20));
					info.setNetworkSubtype(cursor.getInt(21));
					info.setNetworkProvider(cursor.getString(22));
					info.setVideoTitle(cursor.getString(23));
					info.setVideoQuality(cursor.getString(24));
					info.setVideoResolution(cursor.getString(25));
					info.setVideoLength(cursor.getLong(26));
					info.setVideoLoadTime(cursor.getLong(27));
					info.setVideoThroughput(cursor.getLong(28));
					info.setVideoData(cursor.getLong(29));
					info.setVideoStallCount(cursor.getInt(30));
					info.setVideoStallTime(cursor.getLong(31));
					info.setVideoFbStallTime(cursor.getInt(32));
					info.setVideoFbLoadTime(cursor.getInt(33));
					info.setConfig(cursor.getInt(34));
					info.setVideoFbThroughput((long) cursor.getInt(35));
					info.setThroughputCalculationMethod(ThroughputCalculationMethod.fromInteger(cursor.getInt(36)));
					m_speedinfo[index--] = info;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
		return m_speedinfo;
	}

	/**
	 * Packs two values into one double as first * 100000 + second; for example, 12 and 3.5 give
	 * 1200003.5. decodeCoordinate gets both back only when first is a whole number and second lies
	 * from 0 up to below 100000. Otherwise part of the second value comes back in the first.
	 */
	private Double encodeCoordinate(double lat, double lon) {
		return lat * 100000 + lon;
	}

	/**
	 * Reverses the packing by integer division. For 1200003.5, (int)(1200003.5 / 100000) = 12 and
	 * the remainder 3.5 is the second value. A null input gives {0, 0}.
	 */
	private double[] decodeCoordinate(Double coded) {
		double[] decoded = { 0, 0 };
		if (coded != null) {
			int nLatOffset = (int) (coded / 100000);
			double dLonOffset = coded - (nLatOffset * 100000);
			decoded[0] = Double.valueOf(nLatOffset);
			decoded[1] = dLonOffset;
		}
		return decoded;
	}

	/**
	 * Row count of TxMessages, or -1 when the query fails.
	 */
	int getTxMessageCount() {
		try {
			return (int) this.countTxMessagesStatement.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return -1;
	}

	/**
	 * Returns true even when no row had this id; false only when the delete throws.
	 */
	boolean deleteTxMessage(int id) {
		try {
			Logger.log("RO.DataHelper",
					"TxMessages: delete row with primary key = " + id);
			this.database.delete("TxMessages", "id=" + String.valueOf(id), null);
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
			return false;
		}
		return true;
	}

	/**
	 * Overwrites iTxFlags, the column saveTxMessage fills from errorCount. Returns true even when
	 * no row had this id.
	 */
	boolean updateTxAttempts(int id, int iTxAttempts) {
		Logger.debug("RO.DataHelper", "TxMessages: set tx attempts of id "
				+ id + " to " + iTxAttempts);
		try {
			ContentValues insert = new ContentValues();
			insert.put("iTxFlags", iTxAttempts);
			this.database.update("TxMessages", insert,
					"id=" + String.valueOf(id), null);
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
			return false;
		}
		return true;
	}

	/**
	 * Keeps only messages created within nMaxWindow of the stats clock on either side. With now =
	 * 1,000,000 and a window of 1,000, rows before 999,000 and after 1,001,000 are deleted.
	 * Returns the number deleted, or -1 when either delete throws, even if the first delete
	 * already removed rows.
	 */
	int deleteTxMessagesOutsideWindow(long nMaxWindow) {
		int nDeleted = -1;
		try {
			long lNow = SystemInfo.getStatsDate().getTime();
			long lOlder = lNow - nMaxWindow;
			long lYounger = lNow + nMaxWindow;
			nDeleted = 0;
			nDeleted += this.database.delete("TxMessages", "dtCreated < "
					+ lOlder, null);
			nDeleted += this.database.delete("TxMessages", "dtCreated > "
					+ lYounger, null);
		} catch (Exception e) {
			CoreMediator.reportException(e);
			nDeleted = -1;
			Logger.logException("RO.DataHelper", e);
		}
		return nDeleted;
	}

	/**
	 * Loads one TxMessages row, with no ordering, into los and reports whether one existed. Column
	 * 0 is the row id, which goes into retryCount. Columns 1 to 6 are the values saveTxMessage
	 * binds, in the same order. Exceptions from the query or the column reads reach the caller.
	 */
	boolean loadTxMessage(ReportSettings los) {
		Cursor cursor = this.query("TxMessages", null, null, null, null, null,
				null, "1");
		boolean hasMore = cursor.moveToFirst();
		if (hasMore) {
			los.retryCount = cursor.getInt(0);
			los.lastTimestamp = cursor.getLong(1);
			los.errorCount = cursor.getInt(2);
			los.level = cursor.getInt(3);
			los.subtag = cursor.getString(4);
			los.revision = cursor.getInt(5);
			los.reportType = ReportSettings.ReportType.fromValue(cursor.getInt(6));
		}
		cursor.close();
		return hasMore;
	}

	/**
	 * Stores los as one new row and returns its id, or -1 on failure. The fields map to columns as
	 * follows: lastTimestamp to dtCreated, errorCount to iTxFlags, level to iIdService, subtag to
	 * sMessageGzipped, revision to iZone, and the reportType value to iType.
	 */
	long saveTxMessage(ReportSettings los) {
		try {
			this.insertTxMessageStatement.bindString(1,
					Long.toString(los.lastTimestamp));
			this.insertTxMessageStatement.bindString(2,
					Integer.toString(los.errorCount));
			this.insertTxMessageStatement.bindString(3,
					Integer.toString(los.level));
			this.insertTxMessageStatement.bindString(4, los.subtag);
			this.insertTxMessageStatement.bindString(5,
					Integer.toString(los.revision));
			this.insertTxMessageStatement.bindString(6,
					Integer.toString(los.reportType.getValue()));
			return this.insertTxMessageStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return -1;
	}

	/**
	 * Reads every SMS counter row and returns them in reverse cursor order, because the array is
	 * filled from the end. Columns 0 to 3 are dtTs, iType, iDir and iValue; an empty or failed
	 * query gives an empty array.
	 */
	public CdrData[] loadSmsStatistics() {
		CdrData[] list = new CdrData[0];
		Cursor cursor = null;
		try {
			cursor = this.query(
					"CdrStatistics",
					null,
					"iType = " + String.valueOf(3)
							+ " or iType = " + String.valueOf(14)
							+ " or iType = " + String.valueOf(15)
							+ " or iType = " + String.valueOf(16)
							+ " or iType = " + String.valueOf(4),
					null, null, null, null, null);
			int count = cursor.getCount();
			if (count > 0) {
				list = new CdrData[count];
				cursor.moveToFirst();
				int index = count - 1;
				do {
					CdrData stat = new CdrData();
					stat.setTimestamp(cursor.getLong(0));
					stat.setType(cursor.getInt(1));
					stat.setDirection(cursor.getInt(2));
					stat.setValue(cursor.getInt(3));
					list[index--] = stat;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
		return list;
	}

	/**
	 * Same procedure as loadSmsStatistics for the call types 0, 1, 2 and 5 to 13, again in reverse
	 * cursor order.
	 */
	public CdrData[] loadCallStatistics() {
		CdrData[] list = new CdrData[0];
		Cursor cursor = null;
		try {
			cursor = this.query("CdrStatistics",
					null,
					"iType = " + String.valueOf(0)
							+ " or iType = " + String.valueOf(1)
							+ " or iType = " + String.valueOf(2)
							+ " or iType = " + String.valueOf(5)
							+ " or iType = " + String.valueOf(11)
							+ " or iType = " + String.valueOf(8)
							+ " or iType = " + String.valueOf(6)
							+ " or iType = " + String.valueOf(12)
							+ " or iType = " + String.valueOf(9)
							+ " or iType = " + String.valueOf(7)
							+ " or iType = " + String.valueOf(13)
							+ " or iType = " + String.valueOf(10),
					null, null, null, null, null);
			int count = cursor.getCount();
			if (count > 0) {
				list = new CdrData[count];
				cursor.moveToFirst();
				int index = count - 1;
				do {
					CdrData stat = new CdrData();
					stat.setTimestamp(cursor.getLong(0));
					stat.setType(cursor.getInt(1));
					stat.setDirection(cursor.getInt(2));
					stat.setValue(cursor.getInt(3));
					list[index--] = stat;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
		return list;
	}

	/**
	 * Puts one StateDurations per stored day into qos, keyed by dtDay, and overwrites keys already
	 * present. Returns true only when at least one loaded day replaced an existing map entry, so
	 * loading into an empty map returns false.
	 */
	public boolean loadQos(TreeMap<Integer, StateDurations> qos) {
		Cursor cursor = null;
		boolean m_bLoaded = false;
		try {
			cursor = this.query("QOS", null, null, null, null, null, null,
					null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					StateDurations info = new StateDurations();
					// Columns 2 to 5 are iInService, iOutofService, iEmergencyOnly and iPowerOff,
					// and saveQos binds the same four getters in the same order.
					info.setFirstServiceSec(cursor.getInt(2));
					info.setNoServiceSec(cursor.getInt(3));
					info.setLastServiceSec(cursor.getInt(4));
					info.setPowerOffSec(cursor.getInt(5));
					Integer nDays = cursor.getInt(1);
					if (qos.containsKey(nDays))
						m_bLoaded = true;
					qos.put(nDays, info);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
		return m_bLoaded;
	}

	/**
	 * Prunes old days and replaces the row for iDay in one transaction, then returns whether it
	 * committed. Days are numbered within a year, so the keep window wraps.
	 */
	public boolean saveQos(StateDurations qos, int iDay, int iDaysToStore) {
		if (qos == null)
			return false;
		boolean success = false;
		long lOldTs = iDay - iDaysToStore;
		Logger.trace("RO.QOSMS", "saveQOS() last day of year: " + lOldTs);
		try {
			this.database.beginTransaction();
			try {
				String condDelete = null;
				// With iDay 100 and 30 days kept, rows with dtDay <= 70 are deleted. With iDay 10
				// and 30 days, lOldTs is -20 and days 11 to 345 are deleted, keeping 1 to 10 and
				// 346 onwards from the year before.
				if (lOldTs < 1)
					condDelete = "(dtDay <= " + (lOldTs + 365)
							+ " and dtDay > " + iDay + ")";
				else
					condDelete = "(dtDay <= " + lOldTs + ")";
				if (condDelete != null)
					condDelete += " or ( dtDay = " + iDay + ")";
				Logger.trace("RO.QOSMS", "saveQOS() where clause: "
						+ condDelete);
				this.database.delete("QOS", condDelete, null);

				this.insertQosStatement.bindLong(1, iDay);
				this.insertQosStatement.bindLong(2, qos.getFirstServiceSec());
				this.insertQosStatement.bindLong(3, qos.getNoServiceSec());
				this.insertQosStatement.bindLong(4, qos.getLastServiceSec());
				this.insertQosStatement.bindLong(5, qos.getPowerOffSec());
				this.insertQosStatement.execute();
				this.database.setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		return success;
	}

	/**
	 * Loads the iType 1 rows into aTraffic keyed by iDay, overwriting keys already present.
	 * Columns 1 to 4 (rxmobile, txmobile, rxwifi, txwifi) land in rxForeground, rxBackground,
	 * txForeground and txBackground. saveTotalTraffic binds those fields to the same columns, so
	 * each value returns to where it came from.
	 */
	public void loadTotalTraffic(Map<Integer, TrafficCounters> aTraffic) {
		Cursor cursor = null;
		Integer trimmed = 0;
		try {
			cursor = this.query("TotalTraffic", null, "iType = 1", null, null, null,
					null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					trimmed = cursor.getInt(0);
					TrafficCounters traffic = new TrafficCounters();
					traffic.rxForeground = cursor.getLong(1);
					traffic.rxBackground = cursor.getLong(2);
					traffic.txForeground = cursor.getLong(3);
					traffic.txBackground = cursor.getLong(4);
					aTraffic.put(trimmed, traffic);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Rewrites only the iType 1 set: it deletes those rows and inserts every map entry with iType
	 * 1 in one transaction, so any failure keeps the old rows. Rows of location types 2 to 5 are
	 * left alone.
	 */
	public void saveTotalTraffic(TreeMap<Integer, TrafficCounters> aTraffic) {
		if (aTraffic == null)
			return;
		try {
			this.database.beginTransaction();
			try {
				TrafficCounters traffic;
				this.database.delete("TotalTraffic", "iType = 1", null);
				for (Map.Entry<Integer, TrafficCounters> item : aTraffic
						.entrySet()) {
					traffic = item.getValue();
					insertTotalTrafficStatement.bindString(1, item.getKey()
							.toString());
					insertTotalTrafficStatement.bindLong(2,
							traffic.rxForeground);
					insertTotalTrafficStatement.bindLong(3,
							traffic.rxBackground);
					insertTotalTrafficStatement.bindLong(4,
							traffic.txForeground);
					insertTotalTrafficStatement.bindLong(5,
							traffic.txBackground);
					insertTotalTrafficStatement
							.bindLong(6, 1L);
					insertTotalTrafficStatement.execute();
				}
				this.database.setTransactionSuccessful();
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	/**
	 * Replaces all trace data. The three trace tables are emptied and each non-null rule writes
	 * itself through tr.saveTo(this), all in one transaction, so a failure in either step keeps
	 * the previous contents. A null ruleSet just empties the tables. Returns true only when the
	 * transaction committed.
	 */
	public boolean saveUsageEntries(Hashtable<Integer, TrafficRule> ruleSet) {
		boolean m_bSaved = false;
		try {
			this.database.beginTransaction();
			try {
				deleteEntries2();
				if (ruleSet != null) {
					Enumeration<Integer> enuKey = ruleSet.keys();
					while (enuKey.hasMoreElements()) {
						TrafficRule tr = ruleSet.get(enuKey.nextElement());
						if (tr != null)
							tr.saveTo(this);
					}
				}
				this.database.setTransactionSuccessful();
				m_bSaved = true;
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return m_bSaved;
	}

	/**
	 * Load totals of traffic from DB table 'TotalTraffic'.
	 */
	public void loadTotalTrafficByType(TreeMap<Integer, TrafficCounters> aTraffic, LocationType type) {
		// Fills aTraffic with the rows of one location type, keyed by iDay, with the same
		// column-to-field mapping as loadTotalTraffic.
		Cursor cursor = null;
		Integer trimmed = 0;

		// The location types map to iType 2 (SPENT_OUT), 3 (HOME), 4 (WORK) and 5 (ROAMING), the
		// same numbers saveTotalTrafficByType writes. Any other type returns without touching
		// aTraffic.
		String where;
		switch (type) {
			case SPENT_OUT:
				where = "iType = 2";
				break;

			case HOME:
				where = "iType = 3";
				break;

			case WORK:
				where = "iType = 4";
				break;

			case ROAMING:
				where = "iType = 5";
				break;

			default:
				// iType 1 is handled by loadTotalTraffic.
				return;
		}

		try {
			cursor = this.query("TotalTraffic", null, where, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					trimmed = cursor.getInt(0);
					TrafficCounters traffic = new TrafficCounters();
					traffic.rxForeground = cursor.getLong(1);
					traffic.rxBackground = cursor.getLong(2);
					traffic.txForeground = cursor.getLong(3);
					traffic.txBackground = cursor.getLong(4);
					aTraffic.put(trimmed, traffic);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Save totals of traffic into DB table 'TotalTraffic'.
	 */
	public void saveTotalTrafficByType(TreeMap<Integer, TrafficCounters> aTraffic, LocationType type) {
		if (aTraffic == null)
			return;

		// The delete condition and the iType written must name the same number, or the next save
		// would leave earlier rows behind next to the new ones.
		String where;
		int dbLocationTypeId;
		switch (type) {
			case SPENT_OUT:
				where = "iType = 2";
				dbLocationTypeId = 2;
				break;

			case HOME:
				where = "iType = 3";
				dbLocationTypeId = 3;
				break;

			case WORK:
				where = "iType = 4";
				dbLocationTypeId = 4;
				break;

			case ROAMING:
				where = "iType = 5";
				dbLocationTypeId = 5;
				break;

			default:
				// iType 1 is handled by saveTotalTraffic.
				return;
		}

		Set<Map.Entry<Integer, TrafficCounters>> entries = aTraffic.entrySet();
		Iterator<Map.Entry<Integer, TrafficCounters>> it = entries.iterator();

		Map.Entry<Integer, TrafficCounters> item;
		TrafficCounters traffic;

		try {
			// Only rows of this location type are replaced, and the delete and all inserts commit
			// together or not at all.
			this.database.beginTransaction();
			try {
				this.database.delete("TotalTraffic", where, null);
				while (it.hasNext()) {
					item = it.next();
					traffic = item.getValue();
					insertTotalTrafficStatement.bindString(1, item.getKey().toString());
					insertTotalTrafficStatement.bindLong(2, traffic.rxForeground);
					insertTotalTrafficStatement.bindLong(3, traffic.rxBackground);
					insertTotalTrafficStatement.bindLong(4, traffic.txForeground);
					insertTotalTrafficStatement.bindLong(5, traffic.txBackground);
					insertTotalTrafficStatement.bindLong(6, dbLocationTypeId);
					insertTotalTrafficStatement.execute();
				}
				this.database.setTransactionSuccessful();
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	/**
	 * Appends every stored ticket to aTickets without clearing it first. Columns follow the table
	 * order, so summary is read from provider and tag from providername, which are the columns
	 * saveFeedbackTickets writes them to.
	 */
	public void loadFeedbackTickets(List<IncidentTicket> aTickets) {
		Cursor cursor = null;
		try {
			cursor = this.query("FeedbackTickets", null, null, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					IncidentTicket ticket = new IncidentTicket();
					ticket.setTimestamp(cursor.getLong(0));
					ticket.setTicketId(cursor.getString(1));
					ticket.setLatitude(cursor.getDouble(2));
					ticket.setLongitude(cursor.getDouble(3));
					ticket.setType(cursor.getInt(4));
					ticket.setComment(cursor.getString(5));
					ticket.setStatus(cursor.getInt(6));
					ticket.setSummary(cursor.getString(7));
					ticket.setTag(cursor.getString(8));

					aTickets.add(ticket);
				} while (cursor.moveToNext());
		
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Replaces the whole table with the list in one transaction. ts is the primary key, so two
	 * tickets with the same timestamp make execute throw and the transaction roll back, keeping
	 * the old tickets. The ticket id, comment, summary and tag must be non-null because bindString
	 * rejects null.
	 */
	public void saveFeedbackTickets(List<IncidentTicket> aTickets) {
		if (aTickets == null) {
			return;
		}
		
		Iterator<IncidentTicket> it = aTickets.iterator();
		IncidentTicket ticket;
		
		try {
			this.database.beginTransaction();
			try {
				
				this.database.delete("FeedbackTickets", null, null);
				
				while (it.hasNext()) {
					ticket = it.next();					

					insertFeedbackTicketStatement.bindLong(1, ticket.getTimestamp());
					insertFeedbackTicketStatement.bindString(2, ticket.getTicketId());
					insertFeedbackTicketStatement.bindDouble(3, ticket.getLatitude());
					insertFeedbackTicketStatement.bindDouble(4, ticket.getLongitude());
					insertFeedbackTicketStatement.bindLong(5, ticket.getType());
					insertFeedbackTicketStatement.bindString(6, ticket.getComment());					
					insertFeedbackTicketStatement.bindLong(7, ticket.getStatus());
					insertFeedbackTicketStatement.bindString(8, ticket.getSummary());
					insertFeedbackTicketStatement.bindString(9, ticket.getTag());
					insertFeedbackTicketStatement.execute();
				}
				
				this.database.setTransactionSuccessful();
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}
		
	/**
	 * Appends one connection-test row, storing the cell as its toString text. Any exception,
	 * including a null network operator rejected by bindString, is reported and the row is
	 * dropped.
	 */
	public void saveConnectTest(ConnectionInfo cn) {
		try {
			this.insertConnectTestStatement.bindLong(1, cn.getTimestamp());			
			this.insertConnectTestStatement.bindString(2, cn.getNetworkOperator());		
			this.insertConnectTestStatement.bindLong(3, cn.getNetworkType());			
			this.insertConnectTestStatement.bindString(4, cn.getCell().toString());
			this.insertConnectTestStatement.bindLong(5, cn.getLocation());	
			this.insertConnectTestStatement.bindLong(6, cn.getSignal());
			this.insertConnectTestStatement.bindLong(7, cn.getDelay());
			this.insertConnectTestStatement.bindLong(8, cn.getResponseCode());
			this.insertConnectTestStatement.bindLong(9, cn.getErrorCode());
			this.insertConnectTestStatement.bindLong(10, cn.getPreviousNetworkType());
			this.insertConnectTestStatement.executeInsert();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
	}

	/**
	 * Counts tests after run that failed. A test fails when its response code is none of 200, 304
	 * and -1 while its error code is not -1, or when its error code is above 0. For example, code
	 * 500 with error 0 counts, code 200 with error 0 does not, and code -1 with error 5 counts.
	 */
	public int countConnectTestFailures(long run, NetworkFilter netTypeFilter) {
		int failures = 0;
		String where = "select count(*) from ConnectTest where dtTs > ? AND ((iResponseCode != 200 AND iResponseCode != 304 AND iResponseCode != -1 AND iErrorCode != -1) OR iErrorCode > 0)";
		// MOBILE keeps rows whose iNwTypePre is above -1 and WIFI rows where it is -1; any other
		// filter, including null, counts all rows.
		if (netTypeFilter == NetworkFilter.MOBILE)
			where += " AND iNwTypePre > -1 ";
		else if (netTypeFilter == NetworkFilter.WIFI)
			where += " AND iNwTypePre == -1";
		try {
			// Compiled per call because the SQL text depends on the filter, and closed after the
			// single query.
			SQLiteStatement query = this.database
					.compileStatement(where);
			query.bindLong(1, run);
			failures += query.simpleQueryForLong();
			query.close();
		} catch (SQLiteDoneException e) {
			// no result row: count stays 0
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return failures;
	}

	/**
	 * Uses the same time window and network filter as countConnectTestFailures but without the
	 * failure condition, so the two counts cover the same set of tests.
	 */
	public int countConnectTests(long run, NetworkFilter netTypeFilter) {
		int invocations = 0;
		String where = "select count(*) from ConnectTest where dtTs > ?";
		if (netTypeFilter == NetworkFilter.MOBILE)
			where += " AND iNwTypePre > -1 ";
		else if (netTypeFilter == NetworkFilter.WIFI)
			where += " AND iNwTypePre == -1";
		try {
			SQLiteStatement query = this.database
					.compileStatement(where);
			query.bindLong(1, run);
			invocations += query.simpleQueryForLong();
			query.close();
		} catch (SQLiteDoneException e) {
			// no result row: count stays 0
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		return invocations;
	}

	public void deleteConnectTests() {
		deleteTable("ConnectTest");
	}

	/**
	 * The cutoff is local midnight iDaysToKeep days back. With a +2 h zone and 01:00 UTC, shifting
	 * gives 03:00 local, truncation gives local 00:00 of that day, and 7 kept days move that 7
	 * days earlier. Returns the rows deleted, or -1 on error.
	 */
	public int deleteOldConnectTests(int iDaysToKeep) {
		int iDeletedRows = -1;
		try {
			long lDay = SystemInfo.getCurrentTimestamp();
			TimeZone tzDevice = TimeZone.getDefault();
			lDay += tzDevice.getOffset(lDay);
			lDay -= lDay % 86400000L;
			// The L suffix makes the product a long, so large day counts cannot overflow int
			// arithmetic.
			lDay -= iDaysToKeep * 86400000L;
			iDeletedRows = 0;
			iDeletedRows += database.delete("ConnectTest", "dtTs < ? ",
					new String[] { String.valueOf(lDay) });
		} catch (Exception e) {
			CoreMediator.reportException(e);
			iDeletedRows = -1;
			Logger.logException("RO.DataHelper", e);
		}
		return iDeletedRows;
	}

	/**
	 * Stores each counter whose value is above 0; zero and negative values neither create nor
	 * update a row.
	 */
	public void saveCdrStatistics(CdrData stats[]) {
		if (stats == null || stats.length <= 0)
			return;
		for (CdrData item : stats)
			if (item.getValue() > 0)
				saveCdrStatistic(item);
	}

	/**
	 * Sets iValue on the row with the same (dtTs, iType, iDir) key and returns the number of rows
	 * changed, 0 when none exists. There is no catch, so SQLite errors reach the caller.
	 */
	public int updateCdrStatistic(CdrData stat) {
		ContentValues values = new ContentValues(1);
		values.put("iValue", (long) stat.getValue());
		return database.update("CdrStatistics", values,
				"dtTs = ? AND iType = ? AND iDir = ?",
				new String[] { String.valueOf(stat.getTimestamp()),
						String.valueOf(stat.getType()),
						String.valueOf(stat.getDirection()) });
	}

	/**
	 * Update first, insert only when no row matched. Because the three key columns form the
	 * primary key, there is at most one row per timestamp, type and direction; an exception from
	 * the update is not caught here.
	 */
	public void saveCdrStatistic(CdrData stat) {
		if (updateCdrStatistic(stat) <= 0) {
			// we need a new entry in the table
			ContentValues values = new ContentValues(4);
			values.put("dtTs", stat.getTimestamp());
			values.put("iType", stat.getType());
			values.put("iDir", stat.getDirection());
			values.put("iValue", stat.getValue());
			try {
				database.insert("CdrStatistics", null, values);
			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			}
		}
	}

	/**
	 * Sums iValue for rows with dtTs in [start, end), direction mode and any of the given types,
	 * with one placeholder per type. For aType {1, 2} the SQL ends in AND ( iType = ? OR iType =
	 * ?) and the binds are start, end, mode, 1, 2. aType[0] is bound unconditionally, so the array
	 * needs at least one element; errors are reported and give 0.
	 */
	public int sumCdrValues(long start, long end, int[] aType, int mode) {
		int iSum = 0;
		SQLiteStatement querySum = null;
		try {
			int iBindIndex = 1;
			String szStat = "select sum(iValue) from CdrStatistics where dtTs >= ? AND dtTs < ? AND iDir = ?";
			szStat += " AND ( iType = ?";
			if (aType != null && aType.length > 1)
				for (int i = 1; i < aType.length; i++)
					szStat += " OR iType = ?";
			szStat += ")";
			querySum = database.compileStatement(szStat);
			querySum.bindLong(iBindIndex++, start);
			querySum.bindLong(iBindIndex++, end);
			querySum.bindLong(iBindIndex++, mode);
			querySum.bindLong(iBindIndex++, aType[0]);
			if (aType != null && aType.length > 1)
				for (int i = 1; i < aType.length; i++)
					querySum.bindLong(iBindIndex++, aType[i]);
			iSum = (int) querySum.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (querySum != null)
			querySum.close();
		return iSum;
	}

	/**
	 * Returns rows with dtTs in [start, end) and iType in aType in cursor order; unlike
	 * loadCallStatistics, it does not reverse them. Type list and bounds go into the SQL text as
	 * numbers, so {3, 4} becomes IN  (3,4).
	 */
	public CdrData[] loadCdrStatistics(long start, long end, int[] aType) {
		CdrData[] aStatRes = new CdrData[0];
		StringBuilder sbType = new StringBuilder();
		for (int t : aType) {
			sbType.append(t);
			sbType.append(",");
		}
		int len = sbType.length();
		// Each entry adds at least two characters, so any non-empty list passes this test and
		// loses exactly its trailing comma.
		if (len > 1) {
			// remove last comma
			sbType.setLength(len - 1);
		}
		String szType = sbType.toString();
		Cursor cursor = null;
		try {
			String szStat = "SELECT * FROM CdrStatistics WHERE dtTs >= " + start
					+ " AND dtTs < " + end + " AND iType IN  (" + szType + ")";
			cursor = database.rawQuery(szStat, null);
			int count = cursor.getCount();
			if (count > 0 && cursor.moveToFirst()) {
				aStatRes = new CdrData[count];
				int index = 0;
				do {
					long dtTs = cursor.getLong(0);
					int iType = cursor.getInt(1);
					int iDir = cursor.getInt(2);
					int iValue = cursor.getInt(3);
					aStatRes[index] = new CdrData(dtTs, iType, iDir, iValue);
					index++;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (cursor != null)
			cursor.close();
		return aStatRes;
	}

	/**
	 * Returns the newest dtTs after nStart among the given types, or 0 when the query fails.
	 */
	public long getLatestCdrTimestamp(long nStart, int[] aType) {
		long lLatest = 0;
		StringBuilder sbType = new StringBuilder();
		for (int t : aType) {
			sbType.append(t);
			sbType.append(",");
		}
		int len = sbType.length();
		if (len > 1) {
			// remove last comma
			sbType.setLength(len - 1);
		}
		String szType = sbType.toString();
		SQLiteStatement latestTsMax = null;
		try {
			// the type list holds numbers only, so it is put into the statement directly
			String szStatMax = "select max(dtTs) from CdrStatistics where dtTs > ? AND  iType IN (" + szType + ")";
			latestTsMax = database.compileStatement(szStatMax);
			latestTsMax.bindLong(1, nStart);
			lLatest = latestTsMax.simpleQueryForLong();
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}
		if (latestTsMax != null)
			latestTsMax.close();
		return lLatest;
	}

	/**
	 * Same local-midnight cutoff as deleteOldConnectTests, applied to CdrStatistics; returns the
	 * rows deleted, or -1 on error.
	 */
	public int deleteOldCdrStatistics(int iDaysToKeep) {
		int iDeletedRows = -1;
		try {
			long lDay = SystemInfo.getCurrentTimestamp();
			TimeZone tzDevice = TimeZone.getDefault();
			lDay += tzDevice.getOffset(lDay);
			lDay -= lDay % 86400000L;
			lDay -= iDaysToKeep * 86400000L;
			iDeletedRows = 0;
			iDeletedRows += database.delete("CdrStatistics", "dtTs < ? ",
					new String[] { String.valueOf(lDay) });
		} catch (Exception e) {
			CoreMediator.reportException(e);
			iDeletedRows = -1;
			Logger.logException("RO.DataHelper", e);
		}
		return iDeletedRows;
	}

	/**
	 * Returns the tasks whose time span overlaps the window: rows ending at or after
	 * lNotEndedBefore and starting before lNotStartedAfter. sData (column 6) is Base64-decoded and
	 * passed through DataCodec.xorKeystreamAdd with the constant saveSchedTaskWithState also uses.
	 * The result is parsed as JSON into an EventTask whose state comes from iState (column 7).
	 */
	public EventTask[] loadSchedTasks(long lNotEndedBefore,
			long lNotStartedAfter) {
		EventTask[] aRes = new EventTask[0];
		Cursor cursor = null;
		try {
			String szStat = "SELECT * FROM SchedTasks WHERE dtEnd >= "
					+ lNotEndedBefore + " AND dtStart < " + lNotStartedAfter;
			cursor = database.rawQuery(szStat, null);
			int nCount = cursor.getCount();
			if (nCount > 0 && cursor.moveToFirst()) {
				// The array is sized before decoding starts, so if any row fails to decode or
				// parse, the loop stops and the remaining slots stay null in the returned array.
				aRes = new EventTask[nCount];
				int nIndex = 0;
				do {
					String s = cursor.getString(6);
					byte[] aData = Base64.decode(s.getBytes(),
							Base64.NO_WRAP);
					DataCodec
							.xorKeystreamAdd(aData, 0, aData.length, -8526607216885045059l);
					JSONObject jo = new JSONObject(new String(aData));
					EventTask task = new EventTask(jo);
					task.setState(cursor.getInt(7));
					aRes[nIndex] = task;
					nIndex += 1;
					if (!cursor.moveToNext())
						break;
				} while (true);
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		if (cursor != null)
			cursor.close();
		return aRes;
	}

	public void saveSchedTask(String type, String group, String id,
			long dtStart, long dtEnd, String data) {
		// Stores the task with state 0.
		saveSchedTaskWithState(type, group, id, dtStart, dtEnd, data, 0);
	}

	/**
	 * Encodes data by taking its bytes in the platform default charset, applying
	 * DataCodec.xorKeystream with a fixed constant and Base64-encoding the result without line
	 * breaks. The row is matched by sIdentifier: an update that changes no row, or that throws, is
	 * followed by an insert. The update overwrites every row sharing that identifier.
	 */
	public void saveSchedTaskWithState(String type, String group, String id,
			long dtStart, long dtEnd, String data, int iState) {
		ContentValues values;
		values = new ContentValues(7);
		values.put("sType", type);
		values.put("sName", group);
		values.put("sIdentifier", id);
		values.put("dtStart", dtStart);
		values.put("dtEnd", dtEnd);
		byte[] arrData = data.getBytes();
		DataCodec.xorKeystream(arrData, 0, arrData.length,
				-8526607216885045059l);
		byte[] base64 = Base64.encode(arrData, Base64.NO_WRAP);
		values.put("sData", new String(base64));
		values.put("iState", iState);
		int nUpdated = 0;
		try {
			nUpdated = updateSchedTask(id, values);
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		if (nUpdated <= 0)
			try {
				database.insert("SchedTasks", null, values);
			} catch (Exception e) {
				CoreMediator.reportException(e);
			}
	}

	/**
	 * Updates every row whose sIdentifier equals id and returns the count; errors reach the
	 * caller.
	 */
	public int updateSchedTask(String id, ContentValues values) {
		return database.update("SchedTasks", values, "sIdentifier = ?",
				new String[] { id });
	}

	/**
	 * Deletes tasks that ended before lEndBefore; returns the rows deleted, or 0 on error.
	 */
	public int deleteSchedTasksBefore(long lEndBefore) {
		int nRows = 0;
		try {
			nRows += database.delete("SchedTasks", "dtEnd < ? ",
					new String[] { String.valueOf(lEndBefore) });
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		return nRows;
	}

	/**
	 * Builds an AND filter from the criteria that are set: non-empty strings, times above 0 and a
	 * state other than -1. For type "a" and lEndBefore 500 with the rest unset, the clause is
	 * sType = ? AND dtEnd < ? with the arguments a and 500. type, group and id must be non-null.
	 */
	public int deleteSchedTasksMatching(String type, String group, String id,
			long lStartedAfter, long lEndBefore, int iState) {
		List<String[]> params;
		params = new ArrayList<String[]>();
		if (type.length() > 0)
			params.add(new String[] { "sType = ?", type });
		if (group.length() > 0)
			params.add(new String[] { "sName = ?", group });
		if (id.length() > 0)
			params.add(new String[] { "sIdentifier = ?", id });
		if (lStartedAfter > 0)
			params.add(new String[] { "dtStart > ?",
					String.valueOf(lStartedAfter) });
		if (lEndBefore > 0)
			params.add(new String[] { "dtEnd < ?",
					String.valueOf(lEndBefore) });
		if (iState != -1)
			params.add(new String[] { "iState = ?", String.valueOf(iState) });
		int nParams = params.size();
		String szWhere = "";
		String[] aWhereArgs = new String[nParams];
		int nParam = 0;
		for (String[] aParam : params) {
			if (nParam == 0)
				szWhere = aParam[0];
			else
				szWhere += " AND " + aParam[0];
			aWhereArgs[nParam] = aParam[1];
			nParam += 1;
		}
		int nRows = 0;
		// With no criterion set, szWhere stays empty and SQLiteDatabase.delete removes every task.
		try {
			nRows += database.delete("SchedTasks", szWhere, aWhereArgs);
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		return nRows;
	}

	/**
	 * Inserts each entry within one transaction. Each insert has its own catch, so a failing
	 * entry, for example one whose (date, id, dBm_value) key is already stored, is reported and
	 * skipped while the others still commit.
	 */
	public void saveSignalStrengths(List<SignalTraceEntry> lste) {
		try {
			this.database.beginTransaction();
			try {
				Logger.trace("RO.DataHelper", "Started store SignalStrengthTrace to db");
				for (SignalTraceEntry item : lste) {
					try {
						this.insertSignalStrengthStatement.bindLong(1, item.getDate());
						this.insertSignalStrengthStatement.bindLong(2, item.getTypeId());
						this.insertSignalStrengthStatement.bindLong(3, item.getDbmValue());
						this.insertSignalStrengthStatement.bindLong(4, item.getCount());
						this.insertSignalStrengthStatement.executeInsert();
						Logger.trace("RO.DataHelper", "insert SignalEntity: " + item.toString());
					} catch (Exception ex) {
						Logger.logException("RO.DataHelper", ex);
						CoreMediator.reportException(ex);
					}
				}
				this.database.setTransactionSuccessful();
				Logger.trace("RO.DataHelper", "Finished SignalStrengthTrace to db");

			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	/**
	 * Merges stored rows with date at or after lOlderThan into stats, one histogram per network
	 * label. Counts for a label already in the map are added to that histogram. Values are read as
	 * strings and parsed, so a non-numeric value stops the load at that row.
	 */
	public void loadSignalStrengths(HashMap<String, SignalHistogram> stats,
			long lOlderThan) {

		Cursor cursor = null;
		try {
			//query for mobile and wifi
			cursor = query("SignalStrength", null, "date >= ?",
					new String[] { String.valueOf(lOlderThan) }, null, null,
					null, null);

			if (cursor.moveToFirst()) {

				do {

					SignalTraceEntry ste = new SignalTraceEntry(
							Long.parseLong(cursor.getString(0)),
							Integer.parseInt(cursor.getString(1)),
							Integer.parseInt(cursor.getString(2)),
							Integer.parseInt(cursor.getString(3)));

					Logger.trace("RO.DataHelper", "load SignalEntity:   " + ste.toString());

					// Type ids 1 to 4 map to the four labels below; any other id is counted under
					// "off".
					String nettype = "off";
					if (ste.getTypeId() == 1) {
						nettype = "mobile GSM";
					} else if (ste.getTypeId() == 2) {
						nettype = "mobile LTE";
					} else if (ste.getTypeId() == 3) {
						nettype = "wifi GSM";
					} else if (ste.getTypeId() == 4) {
						nettype = "wifi LTE";
					}

					SignalHistogram existing = stats.get(nettype);

					if (existing == null) {
						SignalHistogram sh = new SignalHistogram();
						sh.addCount(ste.getDbmValue(), ste.getCount(), 0);
						stats.put(nettype, sh);
					} else {
						existing.addCount(ste.getDbmValue(), ste.getCount(), 0);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}

		if (cursor != null) {
			cursor.close();
		}

	}

	/**
	 * Removes rows with date below lOlderThan, which is exactly what loadSignalStrengths skips for
	 * the same value. There is no catch, so errors reach the caller.
	 */
	public void deleteSignalStrengthsBefore(long lOlderThan) {
		Logger.trace("RO.DataHelper", "Hello from deleteSST");
		this.database.delete("SignalStrength", "date < ?",
				new String[] { String.valueOf(lOlderThan) });
	}
	/**
	 * Replaces the FT table with one row per package and hour slot. Column date holds the slot's
	 * hour key, starts and duration hold its counters, name holds the package and uid is 0. The
	 * primary key (date, name) allows one row per hour per package; a failing insert is reported
	 * and skipped while the rest commit.
	 */
	public void saveFacetime(HashMap<String, FaceTimeEntry> stats){
		try {
			this.database.beginTransaction();
			try {
				this.database.delete("FT", null, null);//delete before inserting new
				Logger.trace("RO.DataHelper", "Started store Facetime to db");
				for (FaceTimeEntry ste : stats.values()) {
					SparseArray<FaceTimeEntry.HourSlot> s = ste.getSlots();
					for(int i = 0 ; i<s.size() ; i++){
						FaceTimeEntry.HourSlot slot = s.valueAt(i);
						Integer hour =  s.keyAt(i);
						try {
							Logger.trace("RO.DataHelper", "insert Facetime entry: " + ste.getPackageName() + "|"+hour +"|" + slot.starts+"|" + slot.durationSeconds);

							this.insertFtStatement.bindLong(1, hour);
							this.insertFtStatement.bindLong(2, slot.starts);
							this.insertFtStatement.bindLong(3,  slot.durationSeconds);
							this.insertFtStatement.bindString(4, ste.getPackageName());
							this.insertFtStatement.bindLong(5, 0); //uid
							this.insertFtStatement.executeInsert();
						} catch (Exception ex) {
							Logger.logException("RO.DataHelper", ex);
							CoreMediator.reportException(ex);
						}
					}
				}
				this.database.setTransactionSuccessful();
				Logger.trace("RO.DataHelper", "Finished SignalStrengthTrace to db");

			} catch (Exception e) {
				CoreMediator.reportException(e);
				Logger.logException("RO.DataHelper", e);
			} finally {
				this.database.endTransaction();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	/**
	 * Groups FT rows by package name into new FaceTimeEntry objects and adds each row as an hour
	 * slot. An empty table gives an empty map; a failure keeps the entries read so far.
	 */
	public HashMap<String, FaceTimeEntry> loadFacetime(){

		HashMap<String, FaceTimeEntry> map = new HashMap<>();
		Cursor cursor = null;
		try {
			cursor = query("FT", null, null,null, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				do {
					int hour = (int)cursor.getLong(0);
					int starts = (int)cursor.getLong(1);
					int dur = (int)cursor.getLong(2);
					String pkg  = cursor.getString(3);
					long  uid  = cursor.getLong(4);
					FaceTimeEntry entry = map.get(pkg);
					if(entry==null) {
						entry = new FaceTimeEntry(pkg);
						map.put(pkg, entry);
					}
					// putSlot takes the duration before the start count, the reverse of the column
					// order read above.
					entry.putSlot(hour,dur,starts);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
			Logger.logException("RO.DataHelper", e);
		}

		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

    /**
     * Prunes samples older than iDaysToStore days before now and inserts every entry, in one
     * transaction. The insert is a plain INSERT on the ts primary key, so an entry whose timestamp
     * is already stored makes execute throw. The whole save, pruning included, then rolls back and
     * false is returned; true only on commit.
     */
    public boolean saveBatteryTrace2(TreeMap<Long, BatteryTraceEntry> aTrace, int iDaysToStore)
    {
        boolean m_bSaved = false;
        if (aTrace == null)
            return false;
        long lCurrentTime = SystemInfo.getCurrentTimestamp();
        // The L suffix keeps the day arithmetic in long; for 7 days the cutoff is 604,800,000 ms
        // before now.
        long lOldTs = lCurrentTime - iDaysToStore * 86400000L;
        Logger.trace("RO.BatteryTrace MS", "saveBatteryTrace() last timestamp: "
               + DateHelper.formatDateTime(lOldTs));
        try {
            database.beginTransaction();
            try {
                String condDelete = null;
                condDelete = "(ts <= " + lOldTs + ")";
                Logger.trace("RO.BatteryTrace MS", "saveBatteryTrace() where clause: "
                        + condDelete);
                database.delete("Battery", condDelete, null);
                for (BatteryTraceEntry batteryTraceEntry : aTrace.values()) {
                    insertBatteryStatement.bindLong(1, batteryTraceEntry.getTimestamp());
                    insertBatteryStatement.bindLong(2, batteryTraceEntry.getLevel());
                    insertBatteryStatement.bindLong(3, batteryTraceEntry.getStatus());
                    insertBatteryStatement.bindLong(4, batteryTraceEntry.getVoltage());
                    insertBatteryStatement.bindLong(5, batteryTraceEntry.getTemperature());
                    insertBatteryStatement.bindLong(6, batteryTraceEntry.getDisplayState());
                    insertBatteryStatement.bindLong(7, batteryTraceEntry.getDozeMode().getValue());
                    insertBatteryStatement.bindLong(8, batteryTraceEntry.getPowerSaveMode().getValue());
                    insertBatteryStatement.bindLong(9, batteryTraceEntry.getBatteryOptimization().getValue());
                    insertBatteryStatement.execute();
                }
                database.setTransactionSuccessful();
                m_bSaved = true;
            } catch (Exception e) {
                CoreMediator.reportException(e);
                Logger.logException("RO.DataHelper", e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return m_bSaved;
    }

    /**
     * Returns every stored sample keyed and ordered by timestamp. The three mode columns are
     * mapped back through each enum's fromValue, and an empty table gives an empty map.
     */
    public TreeMap<Long, BatteryTraceEntry> loadBatteryTrace()
    {
        TreeMap<Long,BatteryTraceEntry> entries = new TreeMap<Long,BatteryTraceEntry>();
        Cursor cursor = null;
        try {
            cursor = query("Battery", null, null, null, null, null,
                    null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    long key = cursor.getLong(0);
                    int iLevel = cursor.getInt(1);
                    int iStatus = cursor.getInt(2);
                    int iVoltage = cursor.getInt(3);
                    int iTemperature = cursor.getInt(4);
                    int iDisplay = cursor.getInt(5);
                    int iDozeMode = cursor.getInt(6);
                    int iPowerSaveMode = cursor.getInt(7);
                    int iBatteryOptimization = cursor.getInt(8);
                    BatteryStates.DozeMode dozeMode = BatteryStates.DozeMode.fromValue(iDozeMode);
                    BatteryStates.PowerSaveMode powerSaveMode = BatteryStates.PowerSaveMode.fromValue(iPowerSaveMode);
                    BatteryStates.BatteryOptimization batteryOptimization = BatteryStates.BatteryOptimization.fromValue(iBatteryOptimization);
                    BatteryTraceEntry battery = new BatteryTraceEntry(key, iLevel, iStatus, iVoltage, iTemperature, iDisplay, dozeMode, powerSaveMode, batteryOptimization);
                    entries.put(Long.valueOf(key), battery);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            CoreMediator.reportException(e);
            Logger.logException("RO.DataHelper", e);
        }
        if (cursor != null)
            cursor.close();
        return entries;
    }

    /**
     * Reads rows from local start of day (days - 1) days back onward. days 1 means today only, and
     * days 3 starts at midnight two days ago.
     */
    public List<RatTraceEntry> loadRatDurations(int days)
    {
        List<RatTraceEntry> entries = new ArrayList<RatTraceEntry>();
        String where = "";
        long startOfDay = DateHelper.getStartOfDay(SystemInfo.getCurrentTimestamp());
        long olderThan = startOfDay - (days-1)*86400000L;
        where += "(ts >= " + olderThan + ")";
        Cursor cursor = null;
        try {
            cursor = query("RATDuration", null, where, null, null, null,
                    null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    RatTraceEntry trace = new RatTraceEntry();
                    trace.timestamp = cursor.getLong(0);
                    trace.ratType = cursor.getInt(1);
                    // The display column is read into wifi; any value above 0 counts as true,
                    // matching the 1 or 0 that saveRatDurations writes.
                    trace.wifi = cursor.getInt(2) > 0;
                    trace.durationMs = cursor.getLong(3);
                    entries.add(trace);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            CoreMediator.reportException(e);
            Logger.logException("RO.DataHelper", e);
        }
        if (cursor != null)
            cursor.close();
        return entries;
    }

    /**
     * Prunes rows at or before start of day minus iDaysToStore days, then writes every entry with
     * INSERT OR REPLACE in one transaction, so existing entries are updated. For the same day
     * count this keeps one day more than loadRatDurations reads. Returns true only on commit.
     */
    public boolean saveRatDurations(List<RatTraceEntry> aTrace, int iDaysToStore)
    {
        boolean m_bSaved = false;
        if (aTrace == null)
            return false;
        long startOfDay = DateHelper.getStartOfDay(SystemInfo.getCurrentTimestamp());
        long olderThan = startOfDay - iDaysToStore*86400000L;
        try {
            database.beginTransaction();
            try {
                String condDelete = "";
                condDelete += "(ts <= " + olderThan + ")";
                database.delete("RATDuration", condDelete, null);
                for (RatTraceEntry ratTrace : aTrace) {
                    insertRatDurationStatement.bindLong(1, ratTrace.timestamp);
                    insertRatDurationStatement.bindLong(2, ratTrace.ratType);
                    insertRatDurationStatement.bindLong(3, ratTrace.wifi?1:0);
                    insertRatDurationStatement.bindLong(4, ratTrace.durationMs);
                    insertRatDurationStatement.execute();
                }
                database.setTransactionSuccessful();
                m_bSaved = true;
            } catch (Exception e) {
                CoreMediator.reportException(e);
                Logger.logException("RO.DataHelper", e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return m_bSaved;
    }

	/**
	 * Opens the database named by the settings at schema version 31. It creates the current schema
	 * on first use and steps older files forward in onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String db_name) {
			super(context, db_name, null, 31);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.debug("RO.DataHelper", "create data base tables");
			db.execSQL("CREATE TABLE IF NOT EXISTS Trace(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceEntries(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TraceAggregations(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");
			db.execSQL("CREATE TABLE IF NOT EXISTS Speedtest(id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING, networktype INTEGER, networksubtype INTEGER, networkprovider STRING,videotitle TEXT,videoqual TEXT,videores TEXT,videolength INTEGER,videoloadtime INTEGER,videothroughput REAL,videodata INTEGER,videostallcnt INTEGER,videostalltime INTEGER,videofbstalltime INTEGER,videofbloadtime INTEGER, config INTEGER,videofbthroughput INTEGER,throughputcalc INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER, iResponseCode INTEGER, iErrorCode INTEGER, iNwTypePre INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))");
			db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
			db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING, iState INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER, provider STRING, providername STRING)");
			db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, PRIMARY KEY (date,name) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS Battery(ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, temperature INTEGER, display INTEGER, dozemode INTEGER, powersavemode INTEGER, batteryoptimization INTEGER, PRIMARY KEY (ts) )");
			db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration(ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, PRIMARY KEY (ts,rat,display) )");
		}

		// Applies one version step, then recurses to the next one until no step is left.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.info("RO.DataHelper", "Upgraded database from Version " +
					oldVersion);
			// Example: from version 28 the calls run steps 28, 29 and 30, then the call with 31
			// hits default and returns. "Database upgrade finished" is logged once per completed
			// step as the recursion unwinds. A new version needs a case for the previous number
			// here, a higher version in the constructor and the new layout in onCreate.
			switch (oldVersion) {
				case 1:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
					break;

				case 2:
					// Created without iZone and iType; step 14 adds them, so the recursion ends at
					// the layout onCreate builds.
					db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
					break;

				case 3:
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
					// The old boolean text becomes a type code: false becomes 1 and true becomes
					// 3.
					db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
					db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");
					break;

				case 4: {
					// Reads three settings from the old Configuration table, each in its own try
					// so a missing table or value is ignored. It then applies the preferences
					// editor and drops Configuration.
					PrefsEditor m_prefsEditor = new PrefsEditor();
					Cursor cursor = null;
					try {
						cursor = db.rawQuery(
								"SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'",
								null);
						if (cursor.moveToFirst()) {
							Long.parseLong(cursor.getString(0));
						}
					} catch (Exception e) {
						// ignored
					} finally {
						if (cursor != null)
							cursor.close();
					}
					Cursor cursor2 = null;
					try {
						cursor2 = db.rawQuery(
								"SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'",
								null);
						if (cursor2.moveToFirst()) {
							Integer.parseInt(cursor2.getString(0));
						}
					} catch (Exception e) {
						// ignored
					} finally {
						if (cursor2 != null)
							cursor2.close();
					}
					Cursor cursor3 = null;
					try {
						cursor3 = db.rawQuery(
								"SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'",
								null);
						if (cursor3.moveToFirst()) {
							Boolean.parseBoolean(cursor3
									.getString(0));
						}
					} catch (Exception e) {
						// ignored
					} finally {
						if (cursor3 != null)
							cursor3.close();
					}
					m_prefsEditor.apply();
					db.execSQL("DROP TABLE IF EXISTS Configuration");
					break;
				}

				case 5:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
					break;

				case 6:
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
					break;

				case 7:
					db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
					break;

				case 8:
					db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)");
					break;

				case 9:
					db.execSQL("ALTER TABLE QOS ADD COLUMN iPowerOff INTEGER DEFAULT 0");
					break;

				case 10:
					db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
					break;

				case 11:
					// Adding iType with default 1 tags all existing totals as type 1, the set
					// loadTotalTraffic reads. The table is then copied out and rebuilt, because
					// SQLite cannot change a primary key with ALTER TABLE; the new key is (iDay,
					// iType).
					db.execSQL("ALTER TABLE TotalTraffic ADD COLUMN iType INTEGER DEFAULT 1; ");
					db.execSQL("CREATE TABLE TotalTraffic_temp (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType)); ");
					db.execSQL("INSERT INTO TotalTraffic_temp SELECT * FROM TotalTraffic;");
					db.execSQL("DROP TABLE TotalTraffic;");
					db.execSQL("CREATE TABLE TotalTraffic (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, PRIMARY KEY(iDay,iType));");
					db.execSQL("INSERT INTO TotalTraffic SELECT * FROM TotalTraffic_temp;");
					db.execSQL("DROP TABLE TotalTraffic_temp;");
					break;

				case 12:
					db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
					break;

				case 13:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");
					break;

				case 14:
					db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
					db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");
					break;

				case 15:
					// no schema change in this step
					break;

				case 16:
					db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)");
					break;

				case 17:
					db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER)");
					break;

				case 18:
					db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
					break;

				case 19:
					db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, PRIMARY KEY (date, name) )");
					break;

				case 20:
					db.execSQL("ALTER TABLE SchedTasks ADD COLUMN iState INTEGER");
					break;

				case 21:
					db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN provider STRING");
					db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN providername STRING");
					break;

				case 22:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networktype INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networksubtype INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkprovider STRING");
					break;

				case 23:
					db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iResponseCode INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iErrorCode INTEGER DEFAULT 0");
					break;

				case 24:
					// Created without batteryoptimization, which step 29 adds later.
					db.execSQL("CREATE TABLE IF NOT EXISTS Battery(ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, temperature INTEGER, display INTEGER, dozemode INTEGER, powersavemode INTEGER, PRIMARY KEY (ts) )");
					break;

				case 25:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videotitle TEXT");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoqual TEXT");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videores TEXT");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videolength INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoloadtime INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videothroughput REAL DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videodata INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostallcnt INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostalltime INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbstalltime INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbloadtime INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN config INTEGER DEFAULT 31");
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbthroughput INTEGER DEFAULT -1");
					break;

				case 26:
					db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration(ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, PRIMARY KEY (ts,rat,display) )");
					break;

				case 27:
					// Rows from before this step get iNwTypePre 0, which the MOBILE filter of the
					// connect-test counts includes, since it is above -1.
					db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iNwTypePre INTEGER DEFAULT 0");
					break;

				case 28:
					db.execSQL("DROP TABLE IF EXISTS TraceApps");
					break;

				case 29:
					db.execSQL("ALTER TABLE Battery ADD COLUMN batteryoptimization INTEGER DEFAULT 0");
					break;

				case 30:
					db.execSQL("ALTER TABLE Speedtest ADD COLUMN throughputcalc INTEGER DEFAULT 0");
					break;

				default:
					return;
			}
			// Runs after the step's schema change, so each recursive call sees the layout of the
			// next version.
			onUpgrade(db, oldVersion + 1, newVersion);
			Logger.info("RO.DataHelper", "Database upgrade finished");
		}

	}
}

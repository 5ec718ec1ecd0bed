/*
 * Keeps the app's monitoring data in one SQLite database: app traces, traffic per day and per
 * location type, speed tests, queued outgoing messages, connection setup tests, service quality
 * per day, call and SMS counters, scheduled tasks and feedback tickets. The constructor opens the
 * connection and compiles reusable insert and count statements, which stay tied to that
 * connection. reopen() compiles them again only when the connection is missing or closed. Most
 * save methods replace a whole table, or the rows of one type, inside a transaction, so a failed
 * insert also rolls back the delete. Errors are mostly reported to TMCoreMediator.onException and
 * turned into a neutral result such as -1, 0, false or an empty array rather than thrown, while
 * the nested OpenHelper builds the current schema on a new database and walks older ones up one
 * version at a time.
 */
package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.tm.monitoring.CdrData;
import com.tm.monitoring.ConnectionSetup;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedbackTicket;
import com.tm.monitoring.TMScheduledTask;
import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.QOS_Entry;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.tracing.AppTrace;
import com.tm.tracing.AppTraffic_Entry;
import com.tm.tracing.Trace;
import com.tm.tracing.Traffic_Entry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * One instance owns a single connection in db, and every method uses it directly. After close(),
 * reopen() must run before anything else on the same instance.
 */
public class DataHelper {
	private static final String TAG = "RO.DataHelper";

	/**
	 * Connection shared by all methods; null until open() succeeds, and still non-null after
	 * close(), which is why reopen() checks isOpen() as well.
	 */
	private SQLiteDatabase db;

	/**
	 * Schema version handed to SQLiteOpenHelper. onUpgrade has steps for versions 1 to 17, each
	 * raising the version by one, so a new schema change needs a case 18, this value raised to 19,
	 * and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * The only statements visible outside the class, compiled on the open connection. Their
	 * placeholders follow the column lists of TRACEENTRIES_INSERT_STMT and
	 * TRACEAGGREGATIONS_INSERT_STMT: eleven and seven parameters.
	 */
	public SQLiteStatement TraceEntriesInsertStmt;
	public SQLiteStatement TraceAggregationsInsertStmt;

	/**
	 * Private statements compiled once in reopen() and reused. A compiled statement keeps its
	 * bindings between runs, so each method binds every placeholder again before executing.
	 */
	private SQLiteStatement TraceInsertStmt;
	private SQLiteStatement TracePackageNameStmt;
	private SQLiteStatement TraceApplicationNameStmt;
	private SQLiteStatement TraceUidStmt;
	private SQLiteStatement TraceFlagsStmt;
	private SQLiteStatement TraceEntriesSizeStmt;
	private SQLiteStatement TraceSizeStmt;

	private SQLiteStatement setSpeedTestStmt;
	private SQLiteStatement countSpeedTestStmt;

	private SQLiteStatement TxMessagesSizeStmt;
	private SQLiteStatement TxMessagesInsertStmt;

	private SQLiteStatement insertConnSetupStmt;

	private SQLiteStatement insertQOSStmt;

	private SQLiteStatement insertTotalTraffic;

	private SQLiteStatement insertAppTraffic;

	private SQLiteStatement insertFeedbackTickets;

	/**
	 * Table names shared by the schema statements in OpenHelper and by the queries. Renaming one
	 * here without a matching upgrade step would point the queries at a table that existing
	 * databases don't have.
	 */
	private static final String TABLE_TRACE = "Trace";
	public static final String TABLE_TRACE_ENTRIES = "TraceEntries";
	public static final String TABLE_TRACE_AGGREGATIONS = "TraceAggregations";
	private static final String TABLE_SPEEDTEST = "Speedtest";
	private static final String TABLE_TX_MESSAGES = "TxMessages";
	private static final String TABLE_CONNECT_TEST = "ConnectTest";
	private static final String TABLE_QOS = "QOS";
	private static final String TABLE_TOTALTRAFFIC = "TotalTraffic";
	private static final String TABLE_TRACE_APPS = "TraceApps";
	private static final String TABLE_SCHEDULE = "SchedTasks";
	private static final String TABLE_CDR_STATISTICS = "CdrStatistics";
	private static final String TABLE_FEEDBACK_TICKETS = "FeedbackTickets";

	/**
	 * Single-column lookups by Trace id, used by getTraceEntries. SQLite matches column names
	 * regardless of case, so PackageName and ApplicationName here reach the packagename and
	 * applicationname columns created in onCreate.
	 */
	private static final String TRACE_FLAGS_STMT = "SELECT iFlags FROM Trace where id = ?";

	private static final String TRACEENTRIES_SIZE_SMT = "SELECT COUNT(*) FROM TraceEntries";

	private static final String TRACE_APPLICATION_NAME_STMT = "SELECT ApplicationName FROM Trace where id = ?";

	private static final String TRACE_PACKAGE_NAME_STMT = "SELECT PackageName FROM Trace where id = ?";

	private static final String TRACE_UID_STMT = "SELECT uid FROM Trace where id = ?";

	private static final String TRACE_SIZE_STMT = "SELECT COUNT(id) FROM Trace";

	/**
	 * insertTrace binds all four placeholders as text. The INTEGER columns uid and iFlags turn
	 * numeric text into integers through SQLite type affinity.
	 */
	private static final String TRACE_INSERT_STMT = "insert into Trace(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)";

	/**
	 * Leaves out the older ismobile column, which stays NULL for new rows; the type column took
	 * over its meaning in upgrade step 3.
	 */
	private static final String TRACEENTRIES_INSERT_STMT = "insert into TraceEntries(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)";

	private static final String TRACEAGGREGATIONS_INSERT_STMT = "insert into TraceAggregations(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)";

	/**
	 * Values stored in the iType column of TotalTraffic, which forms the primary key together with
	 * iDay, so one day holds at most one row per type. getLocationTraffic and saveLocationTraffic
	 * map their _Type values 0 to 3 onto 2 to 5.
	 */
	private static final int TOTAL_TRAFFIC = 1;
	private static final int SPENTOUT_TRAFFIC = 2;
	private static final int HOME_TRAFFIC = 3;
	private static final int WORK_TRAFFIC = 4;
	private static final int ROAMING_TRAFFIC = 5;

	/**
	 * Opening happens at construction, so TMCoreMediator must already supply an app context and a
	 * configuration with the database name.
	 */
	public DataHelper() {
		reopen();
	}

	/**
	 * Statements are compiled only when the connection was missing or closed. With an open
	 * connection nothing happens, so repeated calls keep the existing statements.
	 */
	public void reopen() {

		if ((db == null) || (!db.isOpen())) {
			this.open();

			TraceEntriesSizeStmt = db.compileStatement(TRACEENTRIES_SIZE_SMT);
			TraceEntriesInsertStmt = db.compileStatement(TRACEENTRIES_INSERT_STMT);

			TraceAggregationsInsertStmt = db.compileStatement(TRACEAGGREGATIONS_INSERT_STMT);
			TraceSizeStmt = db.compileStatement(TRACE_SIZE_STMT);
			TraceInsertStmt = db.compileStatement(TRACE_INSERT_STMT);

			TracePackageNameStmt = db.compileStatement(TRACE_PACKAGE_NAME_STMT);
			TraceApplicationNameStmt = db.compileStatement(TRACE_APPLICATION_NAME_STMT);
			TraceFlagsStmt = db.compileStatement(TRACE_FLAGS_STMT);
			TraceUidStmt = db.compileStatement(TRACE_UID_STMT);

			// Nineteen placeholders in column order. saveSpeedTest binds them by these positions,
			// so adding a column means changing both lists together.
			String qSetSpeedTest = "INSERT INTO Speedtest(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,"
					+ "filesize_upload,speed_upload,website,website_size,website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			setSpeedTestStmt = db.compileStatement(qSetSpeedTest);

			final String qCountSpeedTest = "select count(*) from " + TABLE_SPEEDTEST;
			countSpeedTestStmt = db.compileStatement(qCountSpeedTest);

			final String qTxMessagesGetSize = "SELECT COUNT(id) FROM " + TABLE_TX_MESSAGES;
			TxMessagesSizeStmt = db.compileStatement(qTxMessagesGetSize);

			// The six placeholders follow dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone,
			// iType, and qTxMessagesInsertRow binds them as text in that order.
			final String qTxMessagesInsert = "insert into " + TABLE_TX_MESSAGES
					+ "(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType)"
					+ " values (?,?,?,?,?,?)";
			TxMessagesInsertStmt = db.compileStatement(qTxMessagesInsert);

			String qInsertConnSetup = "insert into " + TABLE_CONNECT_TEST
					+ "(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay)"
					+ " values (?,?,?,?,?,?,?)";
			insertConnSetupStmt = db.compileStatement(qInsertConnSetup);

			final String qInsertQOS = "insert into " + TABLE_QOS + "(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff)"
					+ " values (?,?,?,?,?)";
			insertQOSStmt = db.compileStatement(qInsertQOS);

			// One statement serves both saveTotalTraffic and saveLocationTraffic. The sixth
			// placeholder carries the traffic type that keeps their rows apart.
			final String qInsertTotalTraffic = "insert into " + TABLE_TOTALTRAFFIC + "(iDay, rxmobile, txmobile, rxwifi, txwifi, iType)"
					+ " values (?,?,?,?,?,?)";
			insertTotalTraffic = db.compileStatement(qInsertTotalTraffic);

			final String qInsertAppsTraffic = "insert into " + TABLE_TRACE_APPS + "(iDay, pkgName, totalmobile, totalwifi)"
					+ " values (?,?,?,?)";
			insertAppTraffic = db.compileStatement(qInsertAppsTraffic);

			final String qInsertFeedbackTickets = "INSERT INTO "+ TABLE_FEEDBACK_TICKETS +
					"(ts, ticket_id, lat, lon, type, comment, state) " + "values (?,?,?,?,?,?,?)";
			insertFeedbackTickets = db.compileStatement(qInsertFeedbackTickets);
		}
	}

	/**
	 * Used only by open(). SQLiteOpenHelper calls onCreate for a new database and onUpgrade when
	 * the stored version is below DATABASE_VERSION.
	 */
	static private class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context _context) {
			// The database file name comes from the configuration, so configurations with
			// different names use separate databases.
			super(_context, TMCoreMediator.getTMConfiguration().getDBName(), null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LOG.ii(TAG, "create data base tables");

			// onCreate builds all twelve tables in their current form, so a new install never runs
			// the upgrade steps; IF NOT EXISTS leaves tables that already exist untouched.
			String query = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACE + "(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)";
			db.execSQL(query);

			// ismobile is still part of the table, as in databases upgraded from older versions,
			// while the code here reads and writes type instead.
			query = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACE_ENTRIES + "(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, "
					+ "stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACE_AGGREGATIONS + "(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER,"
					+ " rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_SPEEDTEST + "(id INTEGER PRIMARY KEY, filesize INTEGER, "
					+ "speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, "
					+ "filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, website_time INTEGER, "
					+ "feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_TX_MESSAGES + "(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_CONNECT_TEST + "(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_QOS + "(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, "
					+ "iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)";
			db.execSQL(query);

			// The composite key (iDay, iType) lets one day hold a total row and location rows side
			// by side.
			query = "CREATE TABLE IF NOT EXISTS " + TABLE_TOTALTRAFFIC + "(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))";
			db.execSQL(query);

			// One counter row per timestamp, type and direction. insertCDR relies on this key when
			// it updates an existing row before inserting.
			query = "CREATE TABLE IF NOT EXISTS " + TABLE_CDR_STATISTICS + "(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACE_APPS + "(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE + "(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)";
			db.execSQL(query);

			// ts is the primary key, so two tickets with the same timestamp can't both be stored,
			// and saveTMFeedbackTickets rolls back when it meets such a pair.
			query = "CREATE TABLE IF NOT EXISTS " + TABLE_FEEDBACK_TICKETS +
					"(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, " +
					"state INTEGER)";
			db.execSQL(query);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String query;
			LOG.logGlobal(TAG, "Upgraded database from Version " + oldVersion);

			// each step upgrades by one version, the rest is done recursively
			switch (oldVersion) {
				case 1:
					// Existing speed tests get 0 in both new upload columns.
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN filesize_upload INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN speed_upload INTEGER DEFAULT 0");
					break;

				case 2:
					// TxMessages is created here without iZone and iType. Step 14 appends them, so
					// their positions 5 and 6 match the new-install schema that
					// qTxMessagesGetFirstEntry reads by index.
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_TX_MESSAGES + "(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)";
					db.execSQL(query);
					break;

				case 3:
					// Existing rows first get type 0. The two updates then turn the old ismobile
					// text 'false' into type 1 and 'true' into type 3, so rows with any other
					// ismobile value keep 0.
					db.execSQL("ALTER TABLE " + TABLE_TRACE_ENTRIES + " ADD COLUMN type INTEGER DEFAULT 0");

					db.execSQL("UPDATE " + TABLE_TRACE_ENTRIES + " SET type = 1" +
							" WHERE ismobile = 'false'");
					db.execSQL("UPDATE " + TABLE_TRACE_ENTRIES + " SET type = 3" +
							" WHERE ismobile = 'true'");
					break;

				case 4:
					// Moves three settings from the old Configuration table into shared
					// preferences before dropping that table. Each lookup has its own try, so a
					// missing row or a parse error costs only that setting, and the finally block
					// writes whichever value it then holds: the parsed one or the default.
					SharedPreferences preferences = LocalPreferences.getSharedPreferences();
					SharedPreferences.Editor editor = preferences.edit();

					// The default limit is 5 × 1024³ = 5,368,709,120 bytes, used when the
					// Traffic_Limit row is missing or not a number.
					long mTrafficLimitMonth = 5L * 1024L * 1024L * 1024L;
					try {
						Cursor cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);
						if (cursor.moveToFirst()) {
							String result = cursor.getString(0);
							cursor.close();
							mTrafficLimitMonth = Long.parseLong(result);
						}
					} catch (Exception e) {
					} finally {
						editor.putLong("PREF_TRAFFICLIMIT_MONTH", mTrafficLimitMonth);
					}

					int mStartdday = 1;
					try {
						Cursor cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);
						if (cursor.moveToFirst()) {
							String result = cursor.getString(0);
							cursor.close();
							mStartdday = Integer.parseInt(result);
						}
					} catch (Exception e) {
					} finally {
						editor.putInt("PREF_STARTDAY_MONTH", mStartdday);
					}

					boolean mWarnCellular = true;
					try {
						Cursor cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'", null);
						if (cursor.moveToFirst()) {
							String result = cursor.getString(0);
							cursor.close();
							mWarnCellular = Boolean.parseBoolean(result);
						}
					} catch (Exception e) {
					}  finally {
						editor.putBoolean("PREF_WARN_CELLULAR", mWarnCellular);
					}

					// commit() writes the preferences synchronously before the table they came
					// from is dropped.
					editor.commit();
					db.execSQL("DROP TABLE IF EXISTS Configuration");
					break;

				case 5:
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN website STRING");
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN website_size INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN website_time INTEGER DEFAULT 0");
					break;

				case 6:
					// Existing entries get usagetime -1, transfercounter 0 and lasttransfer false.
					db.execSQL("ALTER TABLE " + TABLE_TRACE_ENTRIES + " ADD COLUMN usagetime LONG DEFAULT -1");
					db.execSQL("ALTER TABLE " + TABLE_TRACE_ENTRIES + " ADD COLUMN transfercounter INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + TABLE_TRACE_ENTRIES + " ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
					break;

				case 7:
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_CONNECT_TEST + "(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)";
					db.execSQL(query);
					break;

				case 8:
					// QOS starts without iPowerOff; step 9 adds it with default 0.
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_QOS + "(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, "
							+ "iOutofService INTEGER, iEmergencyOnly INTEGER)";
					db.execSQL(query);
					break;

				case 9:
					query = "ALTER TABLE " + TABLE_QOS + " ADD COLUMN iPowerOff INTEGER DEFAULT 0";
					db.execSQL(query);
					break;

				case 10:
					// TotalTraffic starts with iDay as its only key; step 11 widens the key.
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_TOTALTRAFFIC + "(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)";
					db.execSQL(query);
					break;

				case 11:
					// SQLite's ALTER TABLE can't change a primary key, so the table is rebuilt.
					// The new iType column gives every existing row type 1 (TOTAL_TRAFFIC). The
					// rows are copied to a temp table keyed on (iDay, iType), the old table is
					// dropped and recreated with that key, and the rows are copied back.
					query = "ALTER TABLE " + TABLE_TOTALTRAFFIC + " ADD COLUMN iType INTEGER DEFAULT 1; ";
					db.execSQL(query);

					query = "CREATE TABLE " + TABLE_TOTALTRAFFIC + "_temp " + "(iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType)); ";
					db.execSQL(query);

					// SELECT * lines up because the ALTER above appended iType last, so the column
					// order equals the temp table's order.
					query = "INSERT INTO " + TABLE_TOTALTRAFFIC + "_temp" + " SELECT * FROM " + TABLE_TOTALTRAFFIC + ";";
					db.execSQL(query);

					query = "DROP TABLE " + TABLE_TOTALTRAFFIC + ";";
					db.execSQL(query);

					query = "CREATE TABLE " + TABLE_TOTALTRAFFIC + " (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, PRIMARY KEY(iDay,iType));";
					db.execSQL(query);

					query = "INSERT INTO " + TABLE_TOTALTRAFFIC + " SELECT * FROM " + TABLE_TOTALTRAFFIC + "_temp;";
					db.execSQL(query);

					query = "DROP TABLE " + TABLE_TOTALTRAFFIC + "_temp;";
					db.execSQL(query);
					break;

				case 12:
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_CDR_STATISTICS + "(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))";
					db.execSQL(query);
					break;

				case 13:
					// Existing speed tests get 0 for the three feedback values and NULL for
					// networkdetail.
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN feedback_dl INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN feedback_ul INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN feedback_ping INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + TABLE_SPEEDTEST + " ADD COLUMN networkdetail STRING");
					break;

				case 14:
					db.execSQL("ALTER TABLE " + TABLE_TX_MESSAGES + " ADD COLUMN iZone INTEGER");
					db.execSQL("ALTER TABLE " + TABLE_TX_MESSAGES + " ADD COLUMN iType INTEGER");
					break;

				case 15:
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACE_APPS + "(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)";
					db.execSQL(query);
					break;

				case 16:
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE + "(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)";
					db.execSQL(query);

					// After creating SchedTasks, removes TraceApps rows whose package name is the
					// decimal text of one of five uids supplied by Trace. Any failure here is
					// ignored, so the upgrade still goes on to step 17.
					try {
						// delete all debug package names
						String[] strpkgToDelete = {String.valueOf(Trace.getUidTotalTraffic()), String.valueOf(Trace.getUidDebugSetTraffic()), String.valueOf(Trace.getUidDebugMobileTraffic()),
								String.valueOf(Trace.getUidDebugDiffTraffic()), String.valueOf(Trace.getUidDebugAppsumTraffic())};
						db.delete(TABLE_TRACE_APPS, "pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ?", strpkgToDelete);
					} catch (Exception e) {
					}
					break;

				case 17:
					query = "CREATE TABLE IF NOT EXISTS " + TABLE_FEEDBACK_TICKETS +
							"(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, " +
							"state INTEGER)";
					db.execSQL(query);
					break;

				// Reached for 18 and for any version outside 1 to 17, which ends the recursion.
				default:
					return;
			}
			// Each level logs the finish message once as the recursion unwinds.
			onUpgrade(db, oldVersion + 1, newVersion);
			LOG.logGlobal(TAG, "Database upgrade finished");

		}//onUpgrade
	}//OpenHelper

	/**
	 * Does nothing when a connection is already open. On failure the error is reported and db
	 * keeps its previous value, so it may still be null or closed afterwards.
	 */
	public void open() {
		LOG.ii(TAG, "open database");

		try {
			if ((db != null) && (db.isOpen())) {
				LOG.ii(TAG, "db already open => exit method.");
				return;
			}

			final OpenHelper oh = new OpenHelper(TMCoreMediator.getAppContext());
			// getWritableDatabase runs onCreate or onUpgrade as needed before it returns.
			db = oh.getWritableDatabase();

		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.ee(TAG, "open(): "+e.toString());
		}
	}


	/**
	 * Closes the connection but leaves db and the compiled statements in place. Those statements
	 * belong to the closed connection, so reopen() has to run before any other method is used.
	 */
	public void close() {
		LOG.ii(TAG, "close database");
		try {
			db.close();
		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Checks only that a connection object exists and accepts writes; it doesn't test isOpen().
	 */
	public boolean isReady() {
		return ((db != null) && (!db.isReadOnly()));
	}

	/**
	 * Only stamps the stored version with DATABASE_VERSION; the tables themselves come from
	 * OpenHelper.onCreate.
	 */
	public void create() {
		try {
			LOG.ww(TAG, "Creating Database " + db.getPath());
			db.setVersion(DATABASE_VERSION);
		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Apart from the warning log, does exactly what create() does; it drops and deletes nothing.
	 */
	public void upgrade() {
		try {
			LOG.ww(TAG, "Upgrading database " + db.getPath() + " from version " + db.getVersion() + " to " + DATABASE_VERSION + ", which will destroy all old data");
			create();
		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Passes straight through to SQLiteDatabase.query. The caller owns the returned cursor and
	 * must close it, and exceptions are not caught here.
	 */
	public Cursor dbQuery(final String table, final String[] columns, final String selection, final String[] selectionArgs,
	                      final String groupBy, final String having, final String orderBy, final String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Insert data into trace table
	 *
	 * @param uid uid of packagename
	 * @param packagename packagename
	 * @param applicationname application name
	 * @param _isDebug flag indicating a debug trace
	 * @param _isPackageNamevalid flag indicating if package name valid, has PackageName
	 * @param _isApplicationNamevalid flag indicating if application name present
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long insertTrace(final int uid, final String packagename, final String applicationname, final boolean _isDebug,
	                        final boolean _isPackageNamevalid, final boolean _isApplicationNamevalid) {
		long insertID;
		try {
			TraceInsertStmt.bindString(1, Integer.toString(uid));
			TraceInsertStmt.bindString(2, packagename);
			TraceInsertStmt.bindString(3, applicationname);

			// Bit 1 marks a debug trace, bit 2 a valid package name and bit 4 a valid application
			// name. For example, a debug trace with only the application name valid stores 1 | 4 =
			// 5. getTraceEntries decodes the same bits.
			int iFlags = 0;
			if(_isDebug)
				iFlags|= 1;
			if(_isPackageNamevalid)
				iFlags|= 2;
			if(_isApplicationNamevalid)
				iFlags|= 4;
			TraceInsertStmt.bindString(4, Integer.toString(iFlags));

			// Returns the new row id. Any failure, including a null name passed to bindString,
			// which rejects null, yields -1.
			insertID = TraceInsertStmt.executeInsert();
		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
			insertID = -1;
		}

		return insertID;
	}

	/**
	 * Get trace entries from trace table
	 *
	 * @param entry a Trace Entry for the new data from the table
	 * @param id id of trace table entry
	 * @return uid of the newly loaded data
	 */
	public int getTraceEntries(final AppTrace entry, final int id) {
		int uid = -1;
		try {
			// Each column comes from its own single-row query on the id, and iFlags is read back
			// as text and parsed. A missing id makes the first lookup throw SQLiteDoneException,
			// so uid stays -1. A failure after setAppAndPackageName leaves entry partly updated
			// while still returning -1.
			final String sId = Integer.toString(id);

			//get package name
			TracePackageNameStmt.bindString(1, sId);
			final String sPckName = TracePackageNameStmt.simpleQueryForString();
			//get application name
			TraceApplicationNameStmt.bindString(1, sId);
			final String sAppName = TraceApplicationNameStmt.simpleQueryForString();

			entry.setAppAndPackageName(sPckName, sAppName);

			TraceFlagsStmt.bindString(1, sId);
			final int iFlags = Integer.parseInt(TraceFlagsStmt.simpleQueryForString());
			entry.isDebug=((iFlags & 1)!=0);
			entry.isPackageNameValid=((iFlags & 2)!=0);
			entry.isApplicationNameValid=((iFlags & 4)!=0);

			//get uid
			TraceUidStmt.bindString(1, sId);
			// uid is read last, so a result other than -1 means every field of entry was filled.
			uid = (int) TraceUidStmt.simpleQueryForLong();

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}

		return uid;
	}

	/**
	 * Get size from trace table
	 *
	 * @return size rows in the table
	 */
	public int getTraceSize() {
		int traceSize;
		try {
			// -1 tells a failed count apart from an empty table, which gives 0.
			traceSize = (int) TraceSizeStmt.simpleQueryForLong();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
			traceSize = -1;
		}
		return traceSize;
	}

	/**
	 * Get size from trace entries table
	 *
	 * @return size rows in the table
	 */
	public int getTraceEntriesSize() {

		int traceEntriesSize;
		try {
			// As in getTraceSize, -1 means the count failed, not that the table is empty.
			traceEntriesSize = (int) TraceEntriesSizeStmt.simpleQueryForLong();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
			traceEntriesSize = -1;
		}
		return traceEntriesSize;
	}

	/**
	 * Drops every table created in onCreate and skips silently when there is no writable
	 * connection. Nothing here creates the tables again.
	 */
	private void dropAllTables() {
		try {
			if (db == null || db.isReadOnly()) {
				LOG.ii(TAG, "dropAllTables: db is null or read only");
				return;
			}
			LOG.ii(TAG, "dropAllTables: start ...");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACE_ENTRIES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACE_AGGREGATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPEEDTEST);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TX_MESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECT_TEST);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_QOS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOTALTRAFFIC);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACE_APPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CDR_STATISTICS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDBACK_TICKETS);
			LOG.ii(TAG, "... done");
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "dropAllTables");
		}
	}

	/**
	 * Without a configuration every user table is cleared; otherwise only the groups the
	 * configuration asks for are cleared; an SMS or voice reset clears only its own rows of
	 * CdrStatistics. TxMessages, SchedTasks and FeedbackTickets are not touched here.
	 */
	public void deleteAllUserDataInternal() {
		// A null configuration falls back to clearing everything deleteAllUserData clears.
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		if (config == null) {
			deleteAllUserData();
			return;
		}
		try {

			if (config.resetAppTraces()) {
				deleteTable(TABLE_TRACE);
				deleteTable(TABLE_TRACE_ENTRIES);
				deleteTable(TABLE_TRACE_AGGREGATIONS);
				deleteTable(TABLE_TOTALTRAFFIC);
				deleteTable(TABLE_TRACE_APPS);
			}
			if (config.resetSMSData()) {
				deleteSMSData();
			}
			if (config.resetVoiceData()) {
				deleteVoiceData();
			}
			if (config.resetQOSTrace()) {
				deleteTable(TABLE_QOS);
			}
			if (config.resetConnectionSetups()) {
				deleteTable(TABLE_CONNECT_TEST);
			}
			if (config.resetSpeedTestHistory()) {
				deleteTable(TABLE_SPEEDTEST);
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
			TMCoreMediator.onException(e);
		}
	}

	/**
	 * Clears nine tables, including all of CdrStatistics; TxMessages, SchedTasks and
	 * FeedbackTickets keep their rows. Each deleteTable call reports its own errors, so one
	 * failing table doesn't stop the rest.
	 */
	public void deleteAllUserData() {
		try {
			LOG.ii(TAG, "Delete all user data.");
			deleteTable(TABLE_TRACE);
			deleteTable(TABLE_TRACE_ENTRIES);
			deleteTable(TABLE_TRACE_AGGREGATIONS);
			deleteTable(TABLE_TOTALTRAFFIC);
			deleteTable(TABLE_TRACE_APPS);
			deleteTable(TABLE_CONNECT_TEST);
			deleteTable(TABLE_QOS);
			deleteTable(TABLE_CDR_STATISTICS);
			deleteTable(TABLE_SPEEDTEST);
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "deleteAllUserData");
		}
	}

	/**
	 * Deletes every row but keeps the table. A missing or read-only connection, or a null name,
	 * makes it a no-op.
	 */
	private void deleteTable(final String _sTable) {
		if (db == null || db.isReadOnly() || _sTable == null)
			return;

		try {
			db.delete(_sTable, null, null);
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "delete table " + _sTable);
		}
	}
	/**
	 * Unlike deleteTable, errors are not caught here. Inside saveAppTrace a failure therefore
	 * reaches that method's handler and rolls the transaction back.
	 */
	public void deleteAppTrace() {
		// Delete all trace data rows in the database

		if (db == null || db.isReadOnly())
			return;

		db.delete(TABLE_TRACE, null, null);
		db.delete(TABLE_TRACE_ENTRIES, null, null);
		db.delete(TABLE_TRACE_AGGREGATIONS, null, null);
	}

	public void deleteAppTrafficTrace() {
		deleteTable(TABLE_TRACE_APPS);
	}

	// Delete all total and location traffic entries in the database
	public void deleteTotalAndLocationTraffic() {
		deleteTable(TABLE_TOTALTRAFFIC);
	}

	// Delete all feedback tickets in the database
	public void deleteFeedbackTickets() {
		deleteTable(TABLE_FEEDBACK_TICKETS);
	}

	/**
	 * The voice types are every value from 0 to 13 except 3 and 4, which deleteSMSData and
	 * getSMSEntries use, so the two sets never overlap. getVoiceEntries repeats the same list, and
	 * the two have to change together.
	 */
	public void deleteVoiceData() {
		try {

			if (db == null || db.isReadOnly()) {
				return;
			}
			db.delete(TABLE_CDR_STATISTICS, "iType = " + String.valueOf(0) + " or iType = " + String.valueOf(1) + " or iType = " +
							String.valueOf(2) + " or iType = " + String.valueOf(5) + " or iType = " + String.valueOf(11) +
							" or iType = " + String.valueOf(8) + " or iType = " + String.valueOf(6) +
							" or iType = " + String.valueOf(12) + " or iType = " + String.valueOf(9) +
							" or iType = " + String.valueOf(7) + " or iType = " + String.valueOf(13) +
							" or iType = " + String.valueOf(10),
					null);

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "delete Total Call");
		}
	}

	public void deleteSMSData() {
		try {

			if (db == null || db.isReadOnly()) {
				return;
			}


			db.delete(TABLE_CDR_STATISTICS, "iType = " + String.valueOf(3) + " or iType = " +
							String.valueOf(4), null);

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "delete Total SMS");
		}
	}

	// Delete all Quality of Service trace entries in the database
	public void deleteQOSTrace() {

		deleteTable( TABLE_QOS);
	}


	// Delete all Speedtest History entries in the database
	public void deleteSpeedTestHistory() {
		deleteTable(TABLE_SPEEDTEST);
	}

	/* SPEED TESTS */

	private int getSpeedTestCount() {
		int speedTestCount;
		try {
			// -1 on error keeps purgeSpeedTests from deleting, since it never reaches the purge
			// limit.
			speedTestCount = (int) countSpeedTestStmt.simpleQueryForLong();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
			speedTestCount = -1;
		}
		return speedTestCount;
	}

	/**
	 * Purges only when the count reaches the start limit, then keeps the rows with the highest
	 * ids. Without a usable configured size the limits are 110 and 100. A configured size N from 5
	 * to 500 gives N + 10 and N: with N = 50 the table grows to 60 before it is cut back to 50.
	 * The gap of ten means the delete runs about once per ten saves rather than on every save.
	 */
	private int purgeSpeedTests() {
		int nRows = 0;

		int iSpeedTestLimitStartPurge = 110;
		int iSpeedTestLimitPurgeTo = 100;

		try {
			int iCount = TMCoreMediator.getTMConfiguration().getSpeedTestDBSize();
			if (iCount >= 5 && iCount <= 500) {
				iSpeedTestLimitPurgeTo = iCount;
				iSpeedTestLimitStartPurge = iCount + 10;
			}

			if (getSpeedTestCount() >= iSpeedTestLimitStartPurge ) {
				// INTEGER PRIMARY KEY ids normally grow with each insert, so the highest ids are
				// the most recent speed tests.
				nRows += db.delete(TABLE_SPEEDTEST, "id not in ( select id from " + TABLE_SPEEDTEST + " order by id desc limit ? )",
						new String[] { String.valueOf(iSpeedTestLimitPurgeTo) });
				LOG.ii(TAG, "Deleted " + nRows + " rows from table " + TABLE_SPEEDTEST + ".");
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}

		return nRows;
	}

	/**
	 * Insert errors are reported and swallowed, and the purge runs afterwards in either case.
	 */
	public void saveSpeedTest(final SpeedtestEntry entry) {
		try {

			// Numbers are bound as text and stored as numbers by column affinity. A null network,
			// website URL or network detail makes bindString throw, and the row is not inserted.
			setSpeedTestStmt.bindString(1, String.valueOf(entry.getFilesize()));
			setSpeedTestStmt.bindString(2, String.valueOf(entry.getSpeed()));
			setSpeedTestStmt.bindString(3, entry.getNetwork());
			setSpeedTestStmt.bindLong(4, entry.getTime());
			setSpeedTestStmt.bindDouble(5, entry.getMin());
			setSpeedTestStmt.bindDouble(6, entry.getAvg());
			setSpeedTestStmt.bindDouble(7, entry.getMax());
			setSpeedTestStmt.bindDouble(8, entry.getStddev());
			setSpeedTestStmt.bindDouble(9, entry.getLongitude());
			setSpeedTestStmt.bindDouble(10, entry.getLatitude());
			setSpeedTestStmt.bindString(11, String.valueOf(entry.getFilesizeUpload()));
			setSpeedTestStmt.bindString(12, String.valueOf(entry.getSpeedUpload()));
			setSpeedTestStmt.bindString(13, entry.getWebsiteUrl());
			setSpeedTestStmt.bindString(14, String.valueOf(entry.getWebsiteSize()));
			setSpeedTestStmt.bindString(15, String.valueOf(entry.getWebsiteTime()));
			setSpeedTestStmt.bindString(16, String.valueOf(entry.getfbDL()));
			setSpeedTestStmt.bindString(17, String.valueOf(entry.getfbUL()));
			setSpeedTestStmt.bindString(18, String.valueOf(entry.getfbPing()));
			setSpeedTestStmt.bindString(19, entry.getNetworkDetail());

			setSpeedTestStmt.executeInsert();
		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}

		// purge DB if necessary
		purgeSpeedTests();
	}

	/* Store Messages */

	public int qTxMessagesGetSize() {
		int txMessagesSize;
		try {
			// -1 marks a failed count, apart from an empty queue, which gives 0.
			txMessagesSize = (int) TxMessagesSizeStmt.simpleQueryForLong();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
			txMessagesSize = -1;
		}
		return txMessagesSize;
	}

	/**
	 * Returns true whenever the delete ran without error, even if no row had that id.
	 */
	public boolean qTxMessagesDeleteRow(final int _iPrimaryKey) {
		boolean bSuccess = false;
		try {
			db.delete(TABLE_TX_MESSAGES, "id="+_iPrimaryKey, null);
			bSuccess = true;
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}

		return bSuccess;
	}

	/**
	 * Changes only iTxFlags of that row. true means no exception occurred, not that a row matched.
	 */
	public boolean qTxMessagesSetTxFlags(final int _iPrimaryKey, final int _txFlags) {
		boolean bSuccess = false;
		try {
			ContentValues myUpdates = new ContentValues();
			myUpdates.put("iTxFlags",_txFlags);
			db.update(TABLE_TX_MESSAGES, myUpdates, "id="+_iPrimaryKey, null);
			bSuccess = true;
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}

		return bSuccess;
	}
	/**
	 * Deletes messages created before now minus the limit and those stamped more than the limit
	 * ahead of now. With a limit of 86,400,000 ms, only messages within one day either side of now
	 * remain. On error the partial count is dropped and -1 returned.
	 */
	public int qTxMessagesDeleteOutdated(final long maxTimeDiffInMillis) {
		int nRowsDeleted = 0;

		try {
			long dtNow = new Date().getTime();

			nRowsDeleted += db.delete(TABLE_TX_MESSAGES, "dtCreated < " + (dtNow-maxTimeDiffInMillis), null);
			nRowsDeleted += db.delete(TABLE_TX_MESSAGES, "dtCreated > " + (dtNow+maxTimeDiffInMillis), null);
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			nRowsDeleted = -1;
			LOG.stackTrace(TAG, e);
		}

		return nRowsDeleted;
	}

	/**
	 * Columns are read by index in table order: 0 id, 1 dtCreated, 2 iTxFlags, 3 iIdService, 4
	 * sMessageGzipped, 5 iZone, 6 iType. With no ORDER BY, the row is the first one SQLite
	 * returns, and _data changes only when a row exists.
	 */
	public boolean qTxMessagesGetFirstEntry(final TransmitThread.TxMessageData _data) {
		boolean boolEntryFound = false;

		// select all columns, no condition, no grouping, no having, no ordering, 1 row max
		Cursor c = dbQuery(TABLE_TX_MESSAGES, null, null, null, null, null, null, "1");

		if (c.moveToFirst()) {
			_data.iId = c.getInt(0);
			_data.dtCreated = c.getLong(1);
			_data.iTxFlags = c.getInt(2);
			_data.iIdService = c.getInt(3);
			_data.sMessage = c.getString(4);
			_data.iZone = c.getInt(5);
			_data.iType = c.getInt(6);
			boolEntryFound = true;
		}
		c.close();

		return boolEntryFound;
	}

	/**
	 * Returns the new row id, or -1 on error; a null sMessage makes bindString throw and also
	 * leads to -1.
	 */
	public long qTxMessagesInsertRow(final TransmitThread.TxMessageData _data) {
		long insertID;
		try {
			TxMessagesInsertStmt.bindString(1, Long.toString(_data.dtCreated));
			TxMessagesInsertStmt.bindString(2, Integer.toString(_data.iTxFlags));
			TxMessagesInsertStmt.bindString(3, Integer.toString(_data.iIdService));
			TxMessagesInsertStmt.bindString(4, _data.sMessage);
			TxMessagesInsertStmt.bindString(5,Integer.toString(_data.iZone));
			TxMessagesInsertStmt.bindString(6,Integer.toString(_data.iType));
			insertID = TxMessagesInsertStmt.executeInsert();
		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
			insertID = -1;
		}

		return insertID;
	}

	/**
	 * nStartIndex > 0 limits the result to ids above it, so 3 yields ids 4 and up, while 0 or less
	 * returns every row. Column 0 is id, so the fields start at index 1. Entries are written from
	 * the end of the array backwards: rows read as ids 4, 5, 6 end up as [6, 5, 4].
	 */
	public SpeedtestEntry[] getSpeedtestEntries(int nStartIndex) {
		SpeedtestEntry[] values = new SpeedtestEntry[0];

		Cursor cursor = null;

		String strSelection = null;
		if (nStartIndex > 0)
			strSelection = "id" + " > " + String.valueOf(nStartIndex);

		try {
			cursor = dbQuery(TABLE_SPEEDTEST, null, strSelection, null, null, null, null, null);

			int nSize = cursor.getCount();
			if(nSize > 0) {
				values = new SpeedtestEntry[nSize];
				cursor.moveToFirst();

				int mCounter = nSize -1;
				do {
					SpeedtestEntry entry = new SpeedtestEntry();
					entry.setFilesize(cursor.getInt(1));
					entry.setSpeed(cursor.getInt(2));
					entry.setNetwork(cursor.getString(3));
					entry.setTime(cursor.getLong(4));
					entry.setMin(cursor.getDouble(5));
					entry.setAvg(cursor.getDouble(6));
					entry.setMax(cursor.getDouble(7));
					entry.setStddev(cursor.getDouble(8));
					entry.setLongitude(cursor.getDouble(9));
					entry.setLatitude(cursor.getDouble(10));
					entry.setFilesizeUpload(cursor.getInt(11));
					entry.setSpeedUpload(cursor.getInt(12));
					entry.setWebsiteUrl(cursor.getString(13));
					entry.setWebsiteSize(cursor.getInt(14));
					entry.setWebsiteTime(cursor.getInt(15));
					entry.setfbDL(cursor.getInt(16));
					entry.setfbUL(cursor.getInt(17));
					entry.setfbPing(cursor.getInt(18));
					entry.setNetworkDetail(cursor.getString(19));
					values[mCounter--] = entry;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return values;
	}

	// Get all SMS entries
	public CdrData[] getSMSEntries() {
		CdrData[] values = new CdrData[0];

		Cursor cursor = null;
		try {

			cursor = dbQuery(TABLE_CDR_STATISTICS, null,
					"iType = " + String.valueOf(3) + " or iType = " +
							String.valueOf(4), null, null, null, null, null);

			int nSize = cursor.getCount();
			if(nSize > 0) {
				values = new CdrData[nSize];
				cursor.moveToFirst();

				int mCounter = nSize -1;
				do{
					CdrData entry = new CdrData();
					entry.setTimestamp(cursor.getLong(0));
					entry.setType(cursor.getInt(1));
					entry.setDirection(cursor.getInt(2));
					entry.setValue(cursor.getInt(3));
					values[mCounter--] = entry;
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return values;
	}

	// Get all Voice Traffic Entries
	public CdrData[] getVoiceEntries() {
		CdrData[] values = new CdrData[0];

		Cursor cursor = null;
		try {

			cursor = dbQuery(TABLE_CDR_STATISTICS, null,
					"iType = " + String.valueOf(0) + " or iType = " + String.valueOf(1) + " or iType = " +
							String.valueOf(2) + " or iType = " + String.valueOf(5) + " or iType = " + String.valueOf(11) +
							" or iType = " + String.valueOf(8) + " or iType = " + String.valueOf(6) +
							" or iType = " + String.valueOf(12) + " or iType = " + String.valueOf(9) +
							" or iType = " + String.valueOf(7) + " or iType = " + String.valueOf(13) +
							" or iType = " + String.valueOf(10),
					null, null, null, null, null);

			int nSize = cursor.getCount();
			if (nSize > 0) {
				values = new CdrData[nSize];
				cursor.moveToFirst();
				int mCounter = nSize - 1;
				do{
					CdrData entry = new CdrData();

					entry.setTimestamp(cursor.getLong(0));
					entry.setType(cursor.getInt(1));
					entry.setDirection(cursor.getInt(2));
					entry.setValue(cursor.getInt(3));
					values[mCounter--] = entry;
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return values;
	}


	/**
	 * Adds rows to the caller's map rather than replacing it, keyed by dtDay (column 1; column 0
	 * is id). A later row for the same day replaces an earlier entry.
	 */
	public void getQOS(final TreeMap<Integer, QOS_Entry> _qos_perday ) {
		Cursor cursor = null;
		try {


			cursor = dbQuery(TABLE_QOS, null, null,	null, null, null, null, null);

			int nSize = cursor.getCount();
			if(nSize > 0) {
				cursor.moveToFirst();
				do{
					QOS_Entry entry = new QOS_Entry();

					entry.setIn_service_sec(cursor.getInt(2));
					entry.setOutof_service_sec(cursor.getInt(3));
					entry.setEmergency_only_sec(cursor.getInt(4));
					entry.setPowerOff_sec(cursor.getInt(5));
					Integer day = cursor.getInt(1);
					_qos_perday.put(day, entry);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}


	// Save all quality of service traces to db
	public void saveQOS(final TreeMap<Integer, QOS_Entry> _qos_perday) {
		// The delete and every insert share one transaction. If any insert throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back the delete too,
		// leaving the old rows in place.
		if (null == _qos_perday)
			return;

		try {
			// Run all insert statements in one transaction
			db.beginTransaction();
			try {
				db.delete(TABLE_QOS, null, null);

				Set<Map.Entry<Integer, QOS_Entry>> entrySet = _qos_perday.entrySet();
				Iterator<Map.Entry<Integer, QOS_Entry>> iterator = entrySet.iterator();
				while(iterator.hasNext()) {
					Map.Entry<Integer, QOS_Entry> entry = iterator.next();

					QOS_Entry qosEntry = entry.getValue();

					insertQOSStmt.bindLong(1, entry.getKey());
					insertQOSStmt.bindLong(2, qosEntry.getIn_service_sec());
					insertQOSStmt.bindLong(3, qosEntry.getOutof_service_sec());
					insertQOSStmt.bindLong(4, qosEntry.getEmergency_only_sec());
					insertQOSStmt.bindLong(5, qosEntry.getPowerOff_sec());
					insertQOSStmt.execute();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}

	}



	/**
	 * Only TOTAL_TRAFFIC rows are loaded, since location rows share the table. Column 0, iDay,
	 * becomes the map key, and keys already in the caller's map are overwritten.
	 */
	public void getTotalTraffic(final TreeMap<Integer, Traffic_Entry> _totaltraffic_perday ) {
		Cursor cursor = null;
		Integer day = 0;

		try {


			cursor = dbQuery(TABLE_TOTALTRAFFIC, null, "iType = " + TOTAL_TRAFFIC,	null, null, null, null, null);
			int nSize = cursor.getCount();
			if(nSize > 0) {
				cursor.moveToFirst();
				do{
					day = cursor.getInt(0);

					Traffic_Entry entry = new Traffic_Entry();
					entry.mobileRxBytes = cursor.getLong(1);
					entry.mobileTxBytes = cursor.getLong(2);
					entry.wifiRxBytes = cursor.getLong(3);
					entry.wifiTxBytes = cursor.getLong(4);
					_totaltraffic_perday.put(day, entry);


				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}


	// Save all total traffic entries to db
	public void saveTotalTraffic(final TreeMap<Integer, Traffic_Entry> _totaltraffic_perday) {


		// Replaces only the TOTAL_TRAFFIC rows inside one transaction; location rows stay
		// untouched, and a failing insert rolls back the delete.
		if (null == _totaltraffic_perday )
			return;

		try {

			db.beginTransaction();
			try {
				db.delete(TABLE_TOTALTRAFFIC, "iType = " + TOTAL_TRAFFIC, null);

				Set<Map.Entry<Integer, Traffic_Entry>> entrySet = _totaltraffic_perday.entrySet();
				Iterator<Map.Entry<Integer, Traffic_Entry>> iterator = entrySet.iterator();

				while(iterator.hasNext()) {
					Map.Entry<Integer, Traffic_Entry> entry = iterator.next();
					final Traffic_Entry Totalentry = entry.getValue();

					// The day key is bound as text, and the INTEGER iDay column stores it as a
					// number.
					insertTotalTraffic.bindString(1, entry.getKey().toString());
					insertTotalTraffic.bindLong(2, Totalentry.mobileRxBytes);
					insertTotalTraffic.bindLong(3, Totalentry.mobileTxBytes);
					insertTotalTraffic.bindLong(4, Totalentry.wifiRxBytes);
					insertTotalTraffic.bindLong(5, Totalentry.wifiTxBytes);
					insertTotalTraffic.bindLong(6, TOTAL_TRAFFIC);
					insertTotalTraffic.execute();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}

	}

	/**
	 * Appends every TraceApps row to the list without clearing it first; column 0 is the id, so
	 * reading starts at index 1.
	 */
	public void getAppTraffic(final ArrayList<AppTraffic_Entry> _apptraffic_perday ) {
		Cursor cursor = null;


		try {


			cursor = dbQuery(TABLE_TRACE_APPS, null, null,	null, null, null, null, null);
			int nSize = cursor.getCount();
			if(nSize > 0) {
				cursor.moveToFirst();
				do{

					AppTraffic_Entry entry = new AppTraffic_Entry();

					entry.day = cursor.getInt(1);
					entry.pkgName = cursor.getString(2);
					entry.mobileTotalBytes = cursor.getLong(3);
					entry.wifiTotalBytes = cursor.getLong(4);
					_apptraffic_perday.add(entry);


				} while (cursor.moveToNext());
			}


		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}


	// Save all application traffic traces to db
	public void saveAppTraffic(final List<AppTraffic_Entry> _apptraffic_perday ) {


		// An error on a single entry is caught inside the loop, so that entry is skipped and the
		// others are still committed. Only an error outside the loop, such as a null list, rolls
		// back the delete.
		try {


			db.beginTransaction();
			try {
				LOG.dd(TAG, "Started store AppTraffic to db");
				db.delete(TABLE_TRACE_APPS, null, null);

				Iterator<AppTraffic_Entry> iterator = _apptraffic_perday.iterator();

				while(iterator.hasNext()) {
					final AppTraffic_Entry Appentry = iterator.next();
					try {

						insertAppTraffic.bindString(1, Integer.toString(Appentry.day));
						insertAppTraffic.bindString(2, Appentry.pkgName);
						insertAppTraffic.bindLong(3, Appentry.mobileTotalBytes);
						insertAppTraffic.bindLong(4, Appentry.wifiTotalBytes);

						insertAppTraffic.execute();

					} catch (Exception e) {
						LOG.stackTrace(TAG, e);
						TMCoreMediator.onException(e);
					}

				}

				db.setTransactionSuccessful();
			LOG.dd(TAG, "Finished AppTraffic to db");
			} catch (Exception e) {
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}

	}





	/**
	 * Save all {@link AppTrace} entries to the database, replacing the stored traces.
	 *
	 * @param _clonedEntries trace entries to insert
	 *
	 * @return true if performed successfully
	 */
	public boolean saveAppTrace(final Hashtable<Integer, AppTrace> _clonedEntries) {

		// Clears Trace, TraceEntries and TraceAggregations, then lets each AppTrace write itself
		// through serialize(this), all in one transaction. An exception from any entry rolls
		// everything back and returns false, leaving the previous traces. Null entries are
		// skipped.
		boolean bSuccess = true;
		try {
			// Run all insert statements in one transaction
			db.beginTransaction();
			try {
				deleteAppTrace();

				if (_clonedEntries != null) {
					Enumeration<Integer> traceKeysEnumeration = _clonedEntries.keys();
					while (traceKeysEnumeration.hasMoreElements()) {
						Integer nextUID = traceKeysEnumeration.nextElement();
						AppTrace entry = _clonedEntries.get(nextUID);
						if (entry != null) {
							entry.serialize(this);
						}
					}
				}
				db.setTransactionSuccessful();

			} catch (Exception e) {
				bSuccess = false;
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			bSuccess = false;
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}

		return bSuccess;
	}

	public void getLocationTraffic(final TreeMap<Integer, Traffic_Entry> _traffic_perday, final int _Type ) {
		Cursor cursor = null;
		Integer day = 0;

		String where_clause;

		// _Type 0 to 3 selects SPENTOUT_TRAFFIC to ROAMING_TRAFFIC (2 to 5), so 1 reads the
		// HOME_TRAFFIC rows. Any other value returns without touching the map.
		switch (_Type) {
			case 0:
				where_clause = "iType = " + SPENTOUT_TRAFFIC;
				break;

			case 1:
				where_clause = "iType = " + HOME_TRAFFIC;
				break;

			case 2:
				where_clause = "iType = " + WORK_TRAFFIC;
				break;

			case 3:
				where_clause = "iType = " + ROAMING_TRAFFIC;
				break;

			default:
				return;
		}

		try {


			cursor = dbQuery(TABLE_TOTALTRAFFIC, null, where_clause,	null, null, null, null, null);


			int nSize = cursor.getCount();
			if(nSize > 0) {
				cursor.moveToFirst();

				do{
					day = cursor.getInt(0);
					Traffic_Entry entry = new Traffic_Entry();
					entry.mobileRxBytes = cursor.getLong(1);
					entry.mobileTxBytes = cursor.getLong(2);
					entry.wifiRxBytes = cursor.getLong(3);
					entry.wifiTxBytes = cursor.getLong(4);
					_traffic_perday.put(day, entry);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}


	/**
	 * Uses the same _Type mapping as getLocationTraffic, and an unknown type returns before any
	 * change. Only rows of the chosen type are deleted and rewritten, in one transaction, so total
	 * rows and other location types are kept.
	 */
	public void saveLocationTraffic(final TreeMap<Integer, Traffic_Entry> _traffic_perday, final int _Type) {


		if (null == _traffic_perday )
			return;

		String where_clause;
		int dbType;

		switch (_Type) {
			case 0:
				where_clause = "iType = " + SPENTOUT_TRAFFIC;
				dbType = SPENTOUT_TRAFFIC;
				break;

			case 1:
				where_clause = "iType = " + HOME_TRAFFIC;
				dbType = HOME_TRAFFIC;
				break;

			case 2:
				where_clause = "iType = " + WORK_TRAFFIC;
				dbType = WORK_TRAFFIC;
				break;

			case 3:
				where_clause = "iType = " + ROAMING_TRAFFIC;
				dbType = ROAMING_TRAFFIC;
				break;

			default:
				return;
		}


		Set<Map.Entry<Integer, Traffic_Entry>> entrySet = _traffic_perday.entrySet();
		Iterator<Map.Entry<Integer, Traffic_Entry>> iterator = entrySet.iterator();


		try {

			db.beginTransaction();
			try {

				db.delete(TABLE_TOTALTRAFFIC, where_clause, null);


				while(iterator.hasNext()) {

					Map.Entry<Integer, Traffic_Entry> entry = iterator.next();
					final Traffic_Entry Totalentry = entry.getValue();


					insertTotalTraffic.bindString(1, entry.getKey().toString());
					insertTotalTraffic.bindLong(2, Totalentry.mobileRxBytes);
					insertTotalTraffic.bindLong(3, Totalentry.mobileTxBytes);
					insertTotalTraffic.bindLong(4, Totalentry.wifiRxBytes);
					insertTotalTraffic.bindLong(5, Totalentry.wifiTxBytes);
					insertTotalTraffic.bindLong(6, dbType);
					insertTotalTraffic.execute();


				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}

	}



	/**
	 * Columns are read in table order: ts, ticket_id, lat, lon, type, comment, state. Tickets are
	 * appended to the caller's list.
	 */
	public void getTMFeedbackTickets(final List<TMFeedbackTicket> tickets ) {
		Cursor cursor = null;

		try {


			cursor = dbQuery(TABLE_FEEDBACK_TICKETS, null, null,	null, null, null, null, null);
			int nSize = cursor.getCount();
			if(nSize > 0) {
				cursor.moveToFirst();
				do{

					TMFeedbackTicket ticket = new TMFeedbackTicket();

					ticket.setTimestamp(cursor.getLong(0));
					ticket.setTicket_ID(cursor.getString(1));
					ticket.setLat(cursor.getDouble(2));
					ticket.setLon(cursor.getDouble(3));
					ticket.setType(cursor.getInt(4));
					ticket.setComment(cursor.getString(5));
					ticket.setState(cursor.getInt(6));
					tickets.add(ticket);


				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Replaces the whole table in one transaction. Null ticket ids and comments are bound as NULL
	 * because bindString doesn't accept null, and a duplicate timestamp breaks the primary key and
	 * rolls back the whole save.
	 */
	public void saveTMFeedbackTickets(final List<TMFeedbackTicket> tickets) {

		if (null == tickets )
			return;

		try {

			// Run all insert statements in one transaction
			db.beginTransaction();
			try {
				db.delete(TABLE_FEEDBACK_TICKETS, null, null);

				Iterator<TMFeedbackTicket> iterator = tickets.iterator();

				while(iterator.hasNext()) {
					final TMFeedbackTicket ticket = iterator.next();

					insertFeedbackTickets.bindLong(1, ticket.getTimestamp());
					if (ticket.getTicket_ID() != null)
						insertFeedbackTickets.bindString(2, ticket.getTicket_ID());
					else
						insertFeedbackTickets.bindNull(2);
					insertFeedbackTickets.bindDouble(3,ticket.getLat());
					insertFeedbackTickets.bindDouble(4, ticket.getLon());
					insertFeedbackTickets.bindLong(5, ticket.getType());
					if (ticket.getComment() != null)
						insertFeedbackTickets.bindString(6, ticket.getComment());
					else
						insertFeedbackTickets.bindNull(6);
					insertFeedbackTickets.bindLong(7, ticket.getState());
					insertFeedbackTickets.execute();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}

	}

	/**
	 * Appends one row, storing getCell() through its toString(). Any exception, including one from
	 * a null operator name or cell, is reported and the row is dropped.
	 */
	public void saveConnSetup(final ConnectionSetup conn) {
		try {

			insertConnSetupStmt.bindLong(1, conn.getTs());
			insertConnSetupStmt.bindString(2, conn.getNetworkOperator());
			insertConnSetupStmt.bindLong(3, conn.getNetworkType());
			insertConnSetupStmt.bindString(4, conn.getCell().toString());
			insertConnSetupStmt.bindLong(5, conn.getGeoLocation());
			insertConnSetupStmt.bindLong(6, conn.getSignalStrength());
			insertConnSetupStmt.bindLong(7, conn.getDelay());

			insertConnSetupStmt.executeInsert();

		} catch(Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * A setup counts as failed when its iDelay is negative, and only rows with dtTs strictly after
	 * fromTs are read. Column 4, sCell, is not read back, so the returned setups carry no cell.
	 */
	public List<ConnectionSetup> getConnSetupsFailed(final long fromTs) {
		List<ConnectionSetup> setups = new ArrayList<ConnectionSetup>();

		Cursor cursor = null;
		String query;
		try {

			query = "select * from " + TABLE_CONNECT_TEST + " where dtTs > " + fromTs + " AND iDelay < 0";

			cursor = db.rawQuery(query, null);

			int nSize = cursor.getCount();
			if(nSize > 0) {
				if (!cursor.moveToFirst()) {

					return setups;
				}

				do {

					ConnectionSetup setup = new ConnectionSetup();

					long ts = cursor.getLong(1);
					String nwOp = cursor.getString(2);
					int nwType = cursor.getInt(3);
					long loc = cursor.getLong(5);
					int sign = cursor.getInt(6);
					int delay = cursor.getInt(7);

					setup.setTs(ts);
					setup.setNetworkOperator(nwOp);
					setup.setNetworkType(nwType);
					setup.setGeoLocation(loc);
					setup.setSignalStrength(sign);
					setup.setDelay(delay);

					// add to results
					setups.add(setup);
				}
				while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return setups;
	}

	/**
	 * Counts the same rows that getConnSetupsFailed returns, using bound parameters and a
	 * statement compiled per call. SQLiteDoneException gives 0.
	 */
	public int getNumOfConnSetupFailed(final long fromTs) {
		long failed = 0;
		String query;
		try {

			query = "select count(*) from " + TABLE_CONNECT_TEST + " where dtTs > ? AND iDelay < ?";

			SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);
			stmt.bindLong(2, 0);

			failed = stmt.simpleQueryForLong();
			stmt.close();

		} catch (SQLiteDoneException e) {
			failed = 0;
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
		return (int) failed;
	}

	/**
	 * Counts every setup after fromTs, failed or not; SQLiteDoneException gives 0.
	 */
	public int getNumOfConnSetups(final long fromTs) {
		long count = 0;
		String query;
		try {

			query = "select count(*) from " + TABLE_CONNECT_TEST + " where dtTs > ?";

			SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);

			count = stmt.simpleQueryForLong();
			stmt.close();
		} catch (SQLiteDoneException e) {
			count = 0;
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
		return (int) count;
	}

	public void deleteConnSetups() {
		deleteTable(TABLE_CONNECT_TEST);
	}


	/**
	 * Deletes setups stamped before the start of the day that lies days back. The current time is
	 * shifted by the default zone's offset and rounded down to a multiple of 86,400,000 ms: a
	 * shifted time of 10.5 days with days = 2 gives a cutoff at day 8. days becomes long before
	 * the multiplication, so large values don't overflow int. Returns the deleted count, or -1 on
	 * error.
	 */
	public int removeConnSetups(final int days) {
		int iCount = 0;

		try {

			long dayTs = System.currentTimeMillis();

			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(dayTs);
			dayTs += offset;
			// round down to the start of the local day
			dayTs -= dayTs % 86400000L;
			long ts = dayTs - (days * 86400000L);

			iCount += db.delete(TABLE_CONNECT_TEST, "dtTs < ? ", new String[]{String.valueOf(ts)});

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			iCount = -1;
			LOG.stackTrace(TAG, e);
		}

		return iCount;
	}

	/**
	 * Null or empty arrays do nothing. Entries with a value of 0 or less are skipped, so they
	 * never overwrite a stored counter.
	 */
	public void insertCDR(final CdrData[] cdrs) {
		if ((cdrs == null) || (cdrs.length <= 0))
			return;

		for (CdrData cdr : cdrs) {
			if (cdr.getValue() > 0)
				insertCDR(cdr);
		}
	}

	/**
	 * Overwrites iValue of the row with the same timestamp, type and direction and returns how
	 * many rows changed; errors are not caught here.
	 */
	public int updateCDR(final CdrData cdr) {
		ContentValues values = new ContentValues(1);
		values.put("iValue", (long) cdr.getValue());
		return db.update(TABLE_CDR_STATISTICS, values, "dtTs = ? AND iType = ? AND iDir = ?",
				new String[]{String.valueOf(cdr.getTimestamp()), String.valueOf(cdr.getType()), String.valueOf(cdr.getDirection())});
	}

	/**
	 * Works as an upsert: an update that changes no row is followed by an insert. An exception
	 * from updateCDR reaches the caller, while insert errors are reported here.
	 */
	public void insertCDR(final CdrData cdr) {
		int count = 0;
		count = updateCDR(cdr);
		if (count <= 0) {
			ContentValues values = new ContentValues(4);
			values.put("dtTs", cdr.getTimestamp());
			values.put("iType", cdr.getType());
			values.put("iDir", cdr.getDirection());
			values.put("iValue", cdr.getValue());
			try {
				db.insert(TABLE_CDR_STATISTICS, null, values);
			} catch(Exception e) {
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			}
		}
	}

	/**
	 * Sums iValue over dtTs in [fromTs, toTs) for one direction and any of the given types.
	 * Placeholders 1 to 3 hold the range and the direction, so type i goes to index i + 4. For
	 * types {3, 4} the clause ends with two iType placeholders, and 3 is bound at 4 and 4 at 5. An
	 * empty array fails on types[0], which is reported, and 0 is returned.
	 */
	public int getCDRValue(final long fromTs, final long toTs, final int[] types, final int dir) {

		int value = 0;

		SQLiteStatement stmt = null;
		String query;
		try {
			query = "select sum(iValue) from " + TABLE_CDR_STATISTICS + " where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( " +
					"iType = ?";
			if (types.length > 1) {
				for(int i=1; i < types.length; i++) {
					query += " OR iType = ?";
				}
			}
			query += ")";

			stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);
			stmt.bindLong(2, toTs);
			stmt.bindLong(3, dir);
			stmt.bindLong(4, types[0]);
			if (types.length > 1) {
				for(int i=1; i < types.length; i++) {
					stmt.bindLong(i + 4, types[i]);
				}
			}

			value = (int) stmt.simpleQueryForLong();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return value;
	}

	/**
	 * Builds a comma list from types and puts it directly into IN. Unlike the SMS and voice
	 * getters, rows go into the array in cursor order, and every direction is returned.
	 */
	public CdrData[] getCDRValues(final long fromTs, final long toTs, final int[] types) {
		CdrData[] values = new CdrData[0];
		StringBuilder sb = new StringBuilder();
		for (int type : types) {
			sb.append(type);
			sb.append(",");
		}
		// The trailing comma is cut: {3, 4} gives 3,4, then 3,4, and a single type 3 gives 3, of
		// length 2, which becomes 3.
		int len = sb.length();
		if (len > 1)
			sb.setLength(len - 1);

		String inclause = sb.toString();

		Cursor cursor = null;
		try {

			String sql = "SELECT * FROM " + TABLE_CDR_STATISTICS + " WHERE dtTs >= " +
					fromTs + " AND dtTs < " + toTs + " AND iType IN  (" + inclause + ")";

			cursor = db.rawQuery(sql, null);
			int nSize = cursor.getCount();
			if(nSize > 0) {
				if (cursor.moveToFirst()) {
					values = new CdrData[nSize];
					int idx = 0;

					do {
						long ts = cursor.getLong(0);
						int type = cursor.getInt(1);
						int dir = cursor.getInt(2);
						int value = cursor.getInt(3);

						CdrData data = new CdrData(ts, type, dir, value);
						values[idx++] = data;

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return values;
	}

	/**
	 * Returns the newest dtTs after fromTs among the given types, built with the same comma list
	 * as getCDRValues, or 0 when the query fails.
	 */
	public long getLastCDRTs(final long fromTs, final int[] types) {
		long ts = 0;
		StringBuilder sb = new StringBuilder();
		for (int type : types) {
			sb.append(type);
			sb.append(",");
		}
		int len = sb.length();
		if (len > 1)
			sb.setLength(len - 1);

		String inclause = sb.toString();

		String query;
		try {

			// the list holds only integers, so it is put into the query directly
			query = "select max(dtTs) from " + TABLE_CDR_STATISTICS + " where dtTs > ? AND " +
					" iType IN (" + inclause + ")";

			SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);

			ts = stmt.simpleQueryForLong();
			stmt.close();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
		return ts;
	}


	/**
	 * Uses the same local-day cutoff as removeConnSetups on CdrStatistics and returns the deleted
	 * count, or -1 on error.
	 */
	public int removeCDRs(final int days) {
		int iCount = 0;

		try {

			long dayTs = System.currentTimeMillis();

			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(dayTs);
			dayTs += offset;
			// round down to the start of the local day
			dayTs -= dayTs % 86400000L;
			long ts = dayTs - (days * 86400000L);

			iCount += db.delete(TABLE_CDR_STATISTICS, "dtTs < ? ", new String[]{String.valueOf(ts)});

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			iCount = -1;
			LOG.stackTrace(TAG, e);
		}

		return iCount;
	}

	/**
	 * Returns tasks whose interval overlaps [from, to): a task must end at or after from and start
	 * before to. With from = 100 and to = 200, a task from 50 to 100 is included and one from 200
	 * to 300 is not. The array is sized before decoding, so if a row fails, the error is reported
	 * and that slot and every later one stay null.
	 */
	public TMScheduledTask[] getTasks(final long from, final long to) {
		TMScheduledTask[] values = new TMScheduledTask[0];
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + TABLE_SCHEDULE + " WHERE dtEnd >= " + from + " AND dtStart < " + to;
			cursor = db.rawQuery(sql, null);
			int nSize = cursor.getCount();
			if(nSize > 0) {
				if (cursor.moveToFirst()) {
					values = new TMScheduledTask[nSize];
					int idx = 0;
					do {
						// sData (column 6) is Base64-decoded and passed, over its whole length,
						// through Tools.scrambleTable64 with a fixed key; the resulting bytes are
						// then parsed as the task's JSON.
						byte[] buffer = Base64.decode(cursor.getString(6).getBytes(), Base64.NO_WRAP);
						Tools.scrambleTable64(buffer, 0, buffer.length, -8526607216885045059L);
						String data = new String(buffer);
						JSONObject json = new JSONObject(data);

						TMScheduledTask task = new TMScheduledTask(json);
						values[idx++] = task;
					} while(cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return values;
	}

	/**
	 * Deletes every task with that identifier; errors are reported and swallowed.
	 */
	public void removeTask(final String identifier) {
		try {
			db.delete(TABLE_SCHEDULE, "sIdentifier = ?", new String[] { identifier });
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
	}

	/**
	 * Upsert keyed on sIdentifier: every row with the identifier is overwritten, and a new row is
	 * inserted only when none changed or the update failed. data is stored exactly as passed.
	 */
	public void insertTask(final String type, final String name,
			final String identifier, final long start, final long end,
			final String data) {
		ContentValues values = new ContentValues(6);
		values.put("sType", type);
		values.put("sName", name);
		values.put("sIdentifier", identifier);
		values.put("dtStart", start);
		values.put("dtEnd", end);
		values.put("sData", data);

		int updated = 0;
		try {
			updated = updateTask(identifier, values);
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
		if (updated <= 0) {
			try {
				db.insert(TABLE_SCHEDULE, null, values);
			} catch (Exception e) {
				TMCoreMediator.onException(e);
			}
		}
	}

	/**
	 * Returns the number of rows changed. Exceptions reach the caller, which insertTask catches.
	 */
	public int updateTask(final String identifier, final ContentValues values) {
		return db.update(TABLE_SCHEDULE, values, "sIdentifier = ?",
				new String[] { identifier });
	}

	/**
	 * Deletes tasks whose end lies before untilTs and returns the count, or 0 on error.
	 */
	public int removeTasks(final long untilTs) {
		int count = 0;
		try {
			count += db.delete(TABLE_SCHEDULE, "dtEnd < ? ", new String[]{String.valueOf(untilTs)});
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
		return count;
	}
}

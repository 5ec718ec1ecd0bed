package com.tm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.android.ITelephonyManager;
import com.tm.android.IWifiManager;
import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.Trace;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.CellLocationContainer;
import com.tm.util.DataHelper;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.LOG;
import com.tm.util.Roaming;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Tracks which place (SPENT_OUT, HOME, WORK, ROAMING) the device is in and books traffic deltas to
 * that place. Each update() books the change in the trace total since the previous trigger to the
 * state that was active before the change.
 */
public class LocTrafficMediator implements IDBSerialization
{
	private static final String TAG = "RO.LocationTraffic";

	/**
	 * These values are also stored with the database rows in store_db/restore_db and used in the
	 * switches below, so they must stay stable.
	 */
	static public final int SPENT_OUT = 0;
	static public final int HOME = 1;
	static public final int WORK = 2;
	static public final int ROAMING = 3;

	private final IClock mClock; // member variable saves reference

	private final IWifiManager wManager; // member variable saves reference

	protected final ITelephonyManager tManager; // member variable saves reference
	private final Trace mTrace; // member variable saves reference

	final private BroadcastReceiverImpl WifiStateChangedReceiver;
	final private PhoneStateListener PhoneState;

	/**
	 * Static, so the instance constructed last decides which preferences every instance reads and
	 * writes.
	 */
	private static SharedPreferences mSharedPrefs;

	private Calendar mlast_trigger = null;

	private final Calendar temp_time = new GregorianCalendar();

	private String mLastBSSID;
	private int State = SPENT_OUT;
	String BSSID_HOME;
	String BSSID_WORK;
	protected CellLocation lastLocation;
	protected int mLastwifistate;

	// NAMES for HOME/WORK
	String Name_HOME;
	String Name_WORK;

	ArrayList<CellLocationContainer> ServingCells_HOME = new ArrayList<>(5); // just an estimate
	ArrayList<CellLocationContainer> ServingCells_WORK = new ArrayList<>(5); // just an estimate

	final LocTraffic mHOME;
	final LocTraffic mWORK;
	final LocTraffic mSPENT_OUT;
	final LocTraffic mROAMING;

	private Traffic_Entry mLasttraffic; // assigned in the constructor

	/**
	 * Initializes the mediator
	 *
	 * @param _clock
	 * @param wm       WLAN manager
	 * @param tm       Telephony manager
	 * @param _trace   Traffic counters
	 * @param _preferences
	 */
	public LocTrafficMediator(IClock _clock, IWifiManager wm,
			ITelephonyManager tm, Trace _trace, final SharedPreferences _preferences)
	{
		mClock	= _clock;
		wManager = wm;
		tManager = tm;
		mTrace	= _trace;

		mSharedPrefs = _preferences;

		WifiStateChangedReceiver = new BroadcastReceiverImpl(this);
		PhoneState = new PhoneStateListenerImpl(this);

		mHOME		= new LocTraffic();
		mWORK		= new LocTraffic();
		mSPENT_OUT	= new LocTraffic();
		mROAMING	= new LocTraffic();

		// The baseline is taken here, so the first update() books only traffic that happened after
		// construction.
		mlast_trigger = new GregorianCalendar();
		mlast_trigger.setTimeInMillis(mClock.currentTimeMillis());
		mLasttraffic = mTrace.getTotal(mlast_trigger);
	}

	public void onCellLocationChanged(CellLocation _location)
	{
		PhoneState.onCellLocationChanged(_location);
	}

	/**
	 * Works out the state for the given wifi state but does not apply it; callers pass the result
	 * to setState(). While State is ROAMING it always returns ROAMING and still keeps the new wifi
	 * state in mLastwifistate.
	 */
	int setWifiState(int NewWifiState)
	{
		int newstate = SPENT_OUT;
		mLastBSSID = wManager.getBSSID();

		if (State != ROAMING) // do not change when roaming!!!
		{
			switch (NewWifiState)
			{
			case WifiManager.WIFI_STATE_ENABLED:
				// With wifi enabled but no BSSID, newstate stays SPENT_OUT.
				if (mLastBSSID != null)
				{
					if (mLastBSSID.equals(BSSID_HOME))
						newstate = HOME;
					else if (mLastBSSID.equals(BSSID_WORK))
						newstate = WORK;

					// Learns the current cell for HOME or WORK while connected to the matching
					// BSSID. populateServingCells ignores SPENT_OUT, so unmatched networks teach
					// nothing.
					if (lastLocation != null)
					{
						CellLocationContainer cell = new CellLocationContainer();
						cell.setCellLocation(lastLocation);
						populateServingCells(cell, newstate);
					}
				}
				break;

			// Any state other than enabled, including WIFI_STATE_UNKNOWN, falls back to matching
			// the last cell against the learned cells.
			default:
				mLastBSSID = null;
				CellLocationContainer cell = new CellLocationContainer();
				cell.setCellLocation(lastLocation);
				if (containsCell(ServingCells_HOME, cell))
					newstate = HOME;
				else if (containsCell(ServingCells_WORK, cell))
					newstate = WORK;
				else
					newstate = SPENT_OUT;
				break;
			}
		}
		else
			newstate = ROAMING; // do not change while you are in roaming mode
		mLastwifistate = NewWifiState;

		return newstate;
	}

	public void setHOME(String _BSSID, String _Name)
	{
		if (_BSSID != null)
		{
			this.BSSID_HOME = _BSSID;
			this.Name_HOME = _Name;
			// Cells learned for the previous BSSID are dropped, then the state is re-evaluated
			// with the new BSSID.
			this.ServingCells_HOME.clear();
			this.setState(this.setWifiState(this.mLastwifistate));
		}
	}

	public String getHOME()
	{
		return Name_HOME;
	}

	public void clearHOME()
	{
		mHOME.clear();

		this.BSSID_HOME = null;
		this.Name_HOME = null;
		this.ServingCells_HOME.clear();
		// Goes through the listener so that roaming is checked again before the wifi and cell
		// check runs.
		this.onCellLocationChanged(this.lastLocation);
	}
	public void clearHOME_Cells()
	{
		this.ServingCells_HOME.clear();
		this.onCellLocationChanged(this.lastLocation);
	}

	public boolean isHOME()
	{
		// A place counts as configured if it has either a BSSID or at least one learned cell.
		return ((this.BSSID_HOME != null) || (this.ServingCells_HOME.size() > 0));
	}
	public int getHOME_ServingCells()
	{
		return (this.ServingCells_HOME.size());
	}

	public void setWORK(String _BSSID, String _Name)
	{
		if (_BSSID != null)
		{
			BSSID_WORK = _BSSID;
			this.Name_WORK = _Name;
			this.ServingCells_WORK.clear();
			setState(setWifiState(this.mLastwifistate));
		}
	}
	public boolean isWORK()
	{
		return ((this.BSSID_WORK != null) || (this.ServingCells_WORK.size() > 0));
	}
	public String getWORK()
	{
		return Name_WORK;
	}
	public void clearWORK()
	{
		mWORK.clear();

		this.BSSID_WORK = null;
		this.Name_WORK = null;
		this.ServingCells_WORK.clear();
		this.onCellLocationChanged(this.lastLocation);
	}
	public void clearWORK_Cells()
	{
		this.ServingCells_WORK.clear();
		this.onCellLocationChanged(this.lastLocation);
	}
	public int getWORK_ServingCells()
	{
		return (this.ServingCells_WORK.size());
	}

	public boolean isRoaming()
	{
		return mROAMING.hasEntry();
	}

	public PhoneStateListener getPhoneStateListener()
	{
		return PhoneState;
	}

	public BroadcastReceiver getBroadcastReceiver()
	{
		return WifiStateChangedReceiver;
	}

	/**
	 * Adds the cell only if an equal one is not already in the list, so each list holds no
	 * duplicates.
	 */
	protected void populateServingCells(CellLocationContainer _location, int _state)
	{
		boolean found = false;

		// remember the cell for the given state if not yet known
		if (_state == HOME)
		{
			for (CellLocationContainer cell : ServingCells_HOME)
			{
				if (cell.equals(_location) == true)
				{
					found = true;
					break;
				}
			}
			if (found == false)
				ServingCells_HOME.add(_location);
		}
		else if (_state == WORK)
		{
			for (CellLocationContainer cell : ServingCells_WORK)
			{
				if (cell.equals(_location) == true)
				{
					found = true;
					break;
				}
			}
			if (found == false)
				ServingCells_WORK.add(_location);
		}
	}


	public int getState()
	{
		return State;
	}

	/**
	 * update() runs before State changes, so the traffic since the last trigger is booked to the
	 * old state. Swapping these two steps would book it to the new state.
	 */
	void setState(int newstate)
	{
		if (newstate != State)
			update();
		State = newstate;
	}


	private boolean containsCell(ArrayList<CellLocationContainer> Cells, CellLocationContainer _cell)
	{
		boolean result = false;
		if ((Cells != null) && (_cell != null))
		{
			Iterator<CellLocationContainer> it = Cells.iterator();

			while (it.hasNext())
			{
				CellLocationContainer tempcell = null;
				tempcell = it.next();
				if (_cell.equals(tempcell) == true)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * When the day of year differs from the last trigger, the old day gets the delta up to now,
	 * booked at the old timestamp. The new day then gets the whole total that getTotal returns for
	 * today, which becomes the new baseline.
	 */
	public void update()
	{
		// get current timestamp
		long timestamp = mClock.currentTimeMillis();
		temp_time.setTimeInMillis(timestamp);

		// if day has changed, add difference between last update and
		// end of day for "last day" and difference between start of day and
		// now for "now day"
		if (mlast_trigger.get(Calendar.DAY_OF_YEAR) != temp_time.get(Calendar.DAY_OF_YEAR))
		{
			// add to last day

			// get current traces
			Traffic_Entry temp_traffic = mTrace.getTotal(mlast_trigger);

			// calc difference
			calcDelta_and_Shuffle(mLasttraffic, temp_traffic);

			// add traffic
			setTraffic(mlast_trigger.getTimeInMillis(), temp_traffic);

			// now for the new day
			temp_traffic = mTrace.getTotal(temp_time);

			setTraffic(temp_time.getTimeInMillis(), temp_traffic);
			mLasttraffic = temp_traffic;
		}
		else
		{
			// add to "now day"

			// add difference between now and last trigger
			// get current traces
			Traffic_Entry temp_traffic = mTrace.getTotal(temp_time);

			// calc difference
			calcDelta_and_Shuffle(mLasttraffic, temp_traffic);

			// set traffic
			setTraffic(temp_time.getTimeInMillis(), temp_traffic);
		}

		mlast_trigger.setTimeInMillis(timestamp);
	}


	/**
	 * Set the correct traffic
	 *
	 * @param _timestamp
	 * @param _traffic
	 */
	private void setTraffic(long _timestamp, Traffic_Entry _traffic)
	{
		switch (State)
		{
		case HOME:
			mHOME.addTraffic(_timestamp, _traffic);
			break;
		case WORK:
			mWORK.addTraffic(_timestamp, _traffic);
			break;
		case SPENT_OUT:
			mSPENT_OUT.addTraffic(_timestamp, _traffic);
			break;
		case ROAMING:
			mROAMING.addTraffic(_timestamp, _traffic);
		default:
			// unknown state
			break;
		}
	}


	/**
	 * Swap current and last, and calculate delta
	 *
	 * @param _lasttraffic
	 * @param _currenttraffic
	 */

	private static void calcDelta_and_Shuffle(
			Traffic_Entry _lasttraffic, Traffic_Entry _currenttraffic)
	{
		final long mobileRxBytes = _currenttraffic.mobileRxBytes;
		_currenttraffic.mobileRxBytes = (_currenttraffic.mobileRxBytes
				> _lasttraffic.mobileRxBytes)
				? _currenttraffic.mobileRxBytes
						- _lasttraffic.mobileRxBytes
						: 0L;

		_lasttraffic.mobileRxBytes = mobileRxBytes; // temporarily hold old value

		final long mobileTxBytes = _currenttraffic.mobileTxBytes;
		_currenttraffic.mobileTxBytes = (_currenttraffic.mobileTxBytes
				> _lasttraffic.mobileTxBytes)
				? _currenttraffic.mobileTxBytes
						- _lasttraffic.mobileTxBytes
						: 0L;

		_lasttraffic.mobileTxBytes = mobileTxBytes; // temporarily hold old value

		final long wifiRxBytes = _currenttraffic.wifiRxBytes;
		_currenttraffic.wifiRxBytes	= (_currenttraffic.wifiRxBytes
				> _lasttraffic.wifiRxBytes)
				? _currenttraffic.wifiRxBytes
						- _lasttraffic.wifiRxBytes
						: 0L;

		_lasttraffic.wifiRxBytes = wifiRxBytes; // temporarily hold old value

		final long wifiTxBytes = _currenttraffic.wifiTxBytes;
		_currenttraffic.wifiTxBytes	= (_currenttraffic.wifiTxBytes
				> _lasttraffic.wifiTxBytes)
				? _currenttraffic.wifiTxBytes
						- _lasttraffic.wifiTxBytes
						: 0L;

		_lasttraffic.wifiTxBytes = wifiTxBytes; // temporarily hold old value
	}

	/**
	 * returns current traffic
	 * @param _startday
	 * @param _spent
	 * @return
	 */
	public Traffic_Entry get_currentMonth(int _startday, int _spent)
	{
		Traffic_Entry result = null;

		switch (_spent)
		{
		case SPENT_OUT:
			result = mSPENT_OUT.getTotal_currentMonth(_startday, mClock);
			break;
		case WORK:
			result = mWORK.getTotal_currentMonth(_startday, mClock);
			break;
		case HOME:
			result = mHOME.getTotal_currentMonth(_startday, mClock);
			break;
		case ROAMING:
			result = mROAMING.getTotal_currentMonth(_startday, mClock);
			break;
		default:
			break;
		}
		return result;
	}

	public Traffic_Entry getTotal_Today(int _spent)
	{
		Traffic_Entry result = null;
		switch (_spent)
		{
		case SPENT_OUT:
			result = mSPENT_OUT.getTotal_Today(mClock);
			break;
		case WORK:
			result = mWORK.getTotal_Today(mClock);
			break;
		case HOME:
			result = mHOME.getTotal_Today(mClock);
			break;
		case ROAMING:
			result = mROAMING.getTotal_Today(mClock);
			break;
		default:
			break;
		}
		return result;
	}

	public Traffic_Entry getTotal_Week(int _startday, int _spent)
	{
		Traffic_Entry result = null;
		switch (_spent)
		{
		case SPENT_OUT:
			result = mSPENT_OUT.getTotal_currentWeek(_startday, mClock);
			break;
		case WORK:
			result = mWORK.getTotal_currentWeek(_startday, mClock);
			break;
		case HOME:
			result = mHOME.getTotal_currentWeek(_startday, mClock);
			break;
		case ROAMING:
			result = mROAMING.getTotal_currentWeek(_startday, mClock);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * returns total traffic counters
	 */
	public Traffic_Entry get_Total(int _spent)
	{
		Traffic_Entry result = null;
		switch (_spent)
		{
		case SPENT_OUT:
			result = mSPENT_OUT.getTotal();
			break;
		case WORK:
			result = mWORK.getTotal();
			break;
		case HOME:
			result = mHOME.getTotal();
			break;
		case ROAMING:
			result = mROAMING.getTotal();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * @param  dataHelper DB connection
	 */
	public void store_db(DataHelper dataHelper)
	{
		// An exception stops the remaining stores and is only logged.
		try
		{
			mSPENT_OUT.store_db(dataHelper, SPENT_OUT);
			mWORK.store_db(dataHelper, WORK);
			mHOME.store_db(dataHelper, HOME);
			mROAMING.store_db(dataHelper, ROAMING);
		}
		catch (Exception e)
		{
			LOG.stackTrace(TAG, e, "store to database: LocTrafficMediator");
		}
	}

	@Override
	public boolean createCopyforDB()
	{
		SharedPreferences.Editor editor;

		// set up all the state of mediator, in particular the last periods for HOME and WORK
		update();

		// save home and WORK
		editor = mSharedPrefs.edit();
		editor.putString("loctraffic.bssid_home", this.BSSID_HOME);
		editor.putString("loctraffic.name_home", this.Name_HOME);
		StringBuffer cells_home = new StringBuffer();
		// Each cell is followed by "|". restore_db splits on it, so a cell's toString() must not
		// contain "|" and must be readable by parse().
		for (CellLocationContainer tempcell_home:this.ServingCells_HOME)
			cells_home.append(tempcell_home.toString() + "|");
		editor.putString("loctraffic.servingcells_home", cells_home.toString());

		editor.putString("loctraffic.bssid_work", this.BSSID_WORK);
		editor.putString("loctraffic.name_work", this.Name_WORK);
		StringBuffer cells_work = new StringBuffer();
		for (CellLocationContainer tempcell_work:this.ServingCells_WORK)
			cells_work.append(tempcell_work.toString() + "|");
		editor.putString("loctraffic.servingcells_work", cells_work.toString());

		editor.commit();

		mSPENT_OUT.createCopyforDB(mClock);
		mWORK.createCopyforDB(mClock);
		mHOME.createCopyforDB(mClock);
		mROAMING.createCopyforDB(mClock);

		return true;
	}

	@Override
	public void clearCopyforDB()
	{
		mSPENT_OUT.clearCopyforDB();
		mWORK.clearCopyforDB();
		mHOME.clearCopyforDB();
		mROAMING.clearCopyforDB();
	}

	@Override
	public String getTag()
	{
		return TAG;
	}

	/**
	 * Appends to the cell lists without clearing them first.
	 */
	public void restore_db(DataHelper dataHelper)
	{
		// retrieve BSSID_HOME, BSSID_WORK
		this.BSSID_HOME = mSharedPrefs.getString("loctraffic.bssid_home", null);
		this.Name_HOME = mSharedPrefs.getString("loctraffic.name_home", null);
		String servingcells_home = mSharedPrefs.getString("loctraffic.servingcells_home", "");
		if (!"".equals(servingcells_home))
		{
			// separator is | so you must escape it
			String[] servcells_home = servingcells_home.split("\\|");
			for (String tempcell:servcells_home)
			{
				// Skips empty pieces between separators.
				if ((tempcell != null) && !tempcell.isEmpty())
				{
					CellLocationContainer cellloc = new CellLocationContainer();
					cellloc.parse(tempcell);
					ServingCells_HOME.add(cellloc);
				}
			}
		}

		this.BSSID_WORK = mSharedPrefs.getString("loctraffic.bssid_work", null);
		this.Name_WORK = mSharedPrefs.getString("loctraffic.name_work", null);
		String servingcells_work = mSharedPrefs.getString("loctraffic.servingcells_work", "");
		if (!"".equals(servingcells_work))
		{
			// separator is | so you must escape it
			String[] servcells_work = servingcells_work.split("\\|");
			for (String tempcell:servcells_work)
			{
				if ((tempcell != null) && !tempcell.isEmpty())
				{
					CellLocationContainer cellloc = new CellLocationContainer();
					cellloc.parse(tempcell);
					ServingCells_WORK.add(cellloc);
				}
			}
		}

		try
		{
			dataHelper.getLocationTraffic(mSPENT_OUT.mTrace, SPENT_OUT);
			dataHelper.getLocationTraffic(mWORK.mTrace, WORK);
			dataHelper.getLocationTraffic(mHOME.mTrace, HOME);
			dataHelper.getLocationTraffic(mROAMING.mTrace, ROAMING);
		}
		catch (Exception e)
		{
			LOG.stackTrace(TAG, e, "store to database: LocTrafficMediator");
		}
	}

	class BroadcastReceiverImpl extends BroadcastReceiver
	{
		private final LocTrafficMediator mediator;
		public BroadcastReceiverImpl(LocTrafficMediator _mediator)
		{
			mediator = _mediator;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final int WifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			final int state = mediator.setWifiState(WifiState);
			mediator.setState(state);
		}
	}

	class PhoneStateListenerImpl extends PhoneStateListener
	{
		private final LocTrafficMediator mediator;
		public PhoneStateListenerImpl(LocTrafficMediator _mediator)
		{
			mediator = _mediator;
		}

		@Override
		public void onCellLocationChanged(CellLocation location)
		{
			if ((mediator.tManager.isNetworkRoaming() == true) ||
					(Roaming.isRoamingMCC(mediator.tManager.getNetworkMCC(),
							mediator.tManager.getSimMCC()) == true))
			{
				// in roaming case
				mediator.setState(ROAMING);
			}
			else
			{
				// if not roaming, check if HOME or WORK has been reached
				// if yes, is determined by setWifiState, since wifi state stays
				// the same
				// The location argument is not used; the cell is read from tManager. It is
				// assigned before the check below, so that check uses the new cell. It is not
				// updated while roaming.
				LocTrafficMediator.this.lastLocation = TMCoreMediator.getCellLocation(mediator.tManager);
				mediator.setState(SPENT_OUT);
				final int state = mediator.setWifiState(mediator.mLastwifistate);
				mediator.setState(state);
			}
		}
	}
}

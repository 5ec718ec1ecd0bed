/*
 * Keeps a bounded, persisted log of data-connection state changes, each entry stamped with time,
 * active network type, operator, serving cell text, cell network type, roaming, a signal value,
 * service state and connection state. The constructor restores earlier entries from one preference
 * key holding gzip-compressed Base64 text, and saveTrace writes them back in that form.
 * appendTrace drains the entries into an outgoing trace and wipes both the list and the stored
 * copy. Signal updates from the cell listener callback supply the signal value used for new
 * entries.
 */
package com.tm.traffic2;

import android.telephony.ServiceState;
import android.text.format.DateUtils;
import android.util.Base64;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.signal.SignalInfo;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.util.DataCodec;
import com.tm.util.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

public class DataConnectionTrace implements CellListener {

	private static final String LOG_TAG = "RO.Monitor.DataConnectionTrace";

	/**
	 * Copy-on-write, so saveTrace and appendTrace iterate over a snapshot while addEntry may
	 * append; addEntry caps it at 500 entries.
	 */
	private CopyOnWriteArrayList<DataConnectionEntry> traceEntries;

	private static DataConnectionTrace instance = null;

	/**
	 * True only until the first entry is added after construction, so that entry alone is stored
	 * with firstEntry 1; restored entries keep their own flag.
	 */
	private boolean firstEntry;

	/**
	 * Last signal info whose supported types included DATA; stays null until such an update
	 * arrives.
	 */
	private SignalInfo dataCellInfo;

	public static DataConnectionTrace getInstance() {

		if (instance == null)
			instance = new DataConnectionTrace();

		return instance;
	}

	private DataConnectionTrace() {

		firstEntry = false;
		dataCellInfo = null;

		traceEntries = restoreTrace();

		firstEntry = true;

		// This registration routes onSignalStrengthChanged here and so fills dataCellInfo.
		CoreMediator.getInstance().getLocationTracker().registerListener(this);
	}

	/**
	 * Appends an entry unless it repeats the last one: the same state within five minutes is
	 * skipped. With the last entry in state 2 recorded four minutes ago, addEntry(2) adds nothing,
	 * while at six minutes, or with addEntry(3), a new entry is added.
	 */
	public void addEntry(int state) {

		Logger.debug(LOG_TAG, "add entry");
		boolean addEntry = true;

		if (traceEntries != null && !traceEntries.isEmpty()) {

			DataConnectionEntry entry = traceEntries.get(traceEntries.size() - 1);
			int oldState = entry.getState();
			long oldTimeStamp = entry.getTimestamp();
			long timeSinceLastChangeMs = Math.abs(SystemInfo.getCurrentTimestamp() - oldTimeStamp);

			if (oldState == state && timeSinceLastChangeMs <= 5 * DateUtils.MINUTE_IN_MILLIS) {
				addEntry = false;
			}
		}

		if (addEntry) {

			CellData c = CoreMediator.getCellData(ServiceLocator.getSubscription());
			DataConnectionEntry entry = new DataConnectionEntry();
			entry.setTimestamp(SystemInfo.getCurrentTimestamp());
			entry.setState(state);
			entry.setNetworkType(ServiceLocator.getConnectivity().getActiveNetworkType());
			entry.setFirstEntry(firstEntry ? 1 : 0);
			entry.setOperator(c.getNetwork().getOperator());
			entry.setCellInfo(cellToString(c));
			entry.setCellNetworkType(c.getNetworkType());
			entry.setRoaming(ConnectivityUtil.isRoaming());
			entry.setDataCellType(getDataCellType());
			entry.setServiceState(getServiceState());
			entry.setConnectionState(ConnectivityUtil.getConnectionState());
			if (traceEntries != null) {

				// Once 500 entries are held, new ones are dropped until appendTrace empties the
				// list, yet firstEntry is still cleared below.
				if (traceEntries.size() < 500) {

					traceEntries.add(entry);

				}
			}

			if (firstEntry)
				firstEntry = false;
		}
	}

	/**
	 * Expects entries separated by "/", each with eleven "|"-separated fields in setter order; an
	 * entry with another field count or a non-numeric number is skipped alone. Bad Base64 or
	 * failed decompression yields an empty list, any other exception the entries parsed so far.
	 */
	private CopyOnWriteArrayList<DataConnectionEntry> restoreTrace() {

		Logger.debug(LOG_TAG, "restore trace");
		CopyOnWriteArrayList<DataConnectionEntry> traceEntries = new CopyOnWriteArrayList<DataConnectionEntry>();
		try {
			String dataFromSettings = Prefs.getString("KEY_DATACONNECTION_STATE_TRACE", "");

			if (dataFromSettings.length() > 0) {

				byte[] dataCompressed;
				try {
					dataCompressed = Base64.decode(dataFromSettings.getBytes(), Base64.NO_WRAP);
				} catch (IllegalArgumentException e) {
					CoreMediator.reportException(e);
					return traceEntries;
				}
				byte[] data = DataCodec.gzipDecompress(dataCompressed);
				if (data == null)
					return traceEntries;

				String dataString = new String(data);

				if (dataString.length() > 0) {

					String[] entries = dataString.split("/");
					if (entries.length > 0) {

						for (int i = 0; i < entries.length; i++) {
							String[] values = entries[i].split("\\|");
							if (values.length == 11) {
								DataConnectionEntry newEntry = new DataConnectionEntry();
								try {
									newEntry.setTimestamp(Long.valueOf(values[0]).longValue());
									newEntry.setState(Integer.valueOf(values[1]).intValue());
									newEntry.setNetworkType(Integer.valueOf(values[2]));
									newEntry.setFirstEntry(Integer.valueOf(values[3]));
									newEntry.setOperator(values[4]);
									newEntry.setCellInfo(values[5]);
									newEntry.setCellNetworkType(Integer.valueOf(values[6]));
									// Only 1 reads back as roaming; any other number means false.
									newEntry.setRoaming(Integer.valueOf(values[7]) == 1 ? true : false);
									newEntry.setDataCellType(Integer.valueOf(values[8]));
									newEntry.setServiceState(Integer.valueOf(values[9]));
									newEntry.setConnectionState(Integer.valueOf(values[10]));
								} catch (NumberFormatException e) {
									CoreMediator.reportException(e);
									continue;
								}
								traceEntries.add(newEntry);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		return traceEntries;
	}

	/**
	 * Concatenates each entry's toString, gzips it and Base64-encodes it without line breaks; an
	 * empty list leaves the stored value untouched.
	 */
	public void saveTrace() {

		if (traceEntries != null && !traceEntries.isEmpty()) {

			Logger.debug(LOG_TAG, "save trace");
			StringBuilder sb = new StringBuilder();
			for (DataConnectionEntry entry : traceEntries) {

				sb.append(entry.toString());
			}
			byte[] data = DataCodec.gzipCompress(sb.toString().getBytes());
			if (data != null) {
				byte[] dataCompressed = Base64.encode(data, Base64.NO_WRAP);
				PrefsEditor editor = new PrefsEditor();
				editor.putString("KEY_DATACONNECTION_STATE_TRACE", dataCompressed != null ? new String(
						dataCompressed) : "");
				editor.commit();
			}
		}
	}

	private void clearStorage() {

		Logger.debug(LOG_TAG, "clear storage");
		PrefsEditor editor = new PrefsEditor();
		editor.putString("KEY_DATACONNECTION_STATE_TRACE", "");
		editor.commit();
	}

	/**
	 * Writes one DCST{v{2}...} block of every entry's trace string, then empties the list and the
	 * stored copy so the same entries are not sent twice; nothing happens for a null builder or no
	 * entries.
	 */
	public void appendTrace(StringBuilder event) {

		if (event != null && traceEntries != null && !traceEntries.isEmpty()) {

			Logger.debug(LOG_TAG, "add trace");

			event.append("DCST{");
			// version
			event.append("v{");
			event.append(2);
			event.append("}");

			for (final DataConnectionEntry entry : traceEntries) {

				event.append(entry.toTraceString());
			}
			event.append("}");
			traceEntries.clear();
			clearStorage();
		}
	}

	/**
	 * -1 when there is no trace engine or it holds no service state.
	 */
	private int getServiceState() {

		final TraceMonitor monitor = CoreMediator.getEngine();
		if (monitor != null) {

			final ServiceState ss = monitor.getServiceState();
			if (ss != null) {

				return ss.getState();
			}
		}
		return -1;
	}

	/**
	 * Returns the dBm of the last data-capable signal info, or -1 when the data network type is -1
	 * or no such signal has been seen.
	 */
	private int getDataCellType() {

		int dataType = getNetworkSubtype();
		final SignalInfo dataSignal = dataCellInfo;
		if (dataType != -1 && dataSignal != null) {

			return dataSignal.getDbm();
		}
		return -1;
	}

	private String cellToString(CellData c) {

		return c.toString();
	}

	private int getNetworkSubtype() {

		int type = -1;
		NetworkState networkState = ServiceLocator.getSubscription();
		if (networkState != null) {

			return networkState.getDataNetworkType();

		}
		return type;
	}

	@Override
	public void onCellLocationChanged(CellData cellData) {
		// not used
	}

	@Override
	public void onCellInfoChanged(CellSnapshot networkInfo) {
		// not used
	}

	@Override
	public void onSignalStrengthChanged(SignalInfo signalInfo) {

		// Updates without the DATA service type keep the previous signal.
		dataCellInfo = signalInfo.getSupportedTypes().contains(CellSnapshot.ServiceType.DATA) ? signalInfo
				: dataCellInfo;
	}
}

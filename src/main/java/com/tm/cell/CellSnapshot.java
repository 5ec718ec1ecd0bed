/*
 * Bundles one moment's cell reading: a timestamp, a cell identity, the CellData and the
 * SignalInfo, tagged with the source that produced it. Both constructors hand the cell data's
 * network to the signal, so the cell data must exist before the signal is finished. Two snapshots
 * count as equal when their cell data match and their timestamps lie within 1000 of each other,
 * and the hash uses only the cell data so it stays consistent with that rule.
 */
package com.tm.cell;

import android.support.annotation.NonNull;
import android.telephony.CellInfo;

import com.tm.cell.identity.CellIdentity;
import com.tm.signal.SignalInfo;
import com.tm.util.CellInfoWrapper;
import com.tm.util.DateHelper;

public class CellSnapshot {

	public enum ServiceType {
		/**
		 * The int values 0 to 4 follow declaration order and are what getValue reports.
		 */
		VOICE(0), DATA(1), SMS(2), UNKNOWN(3), NOT_IN_SERVICE(4);

		private final int value;

		private ServiceType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	public enum SnapshotSource {
		CELL_INFO(0), CELL_LOCATION(1), SIGNAL_STRENGTH(2);

		private final int value;

		private SnapshotSource(int value) {
			this.value = value;
		}
	};

	private long timeStamp;
	private CellIdentity identity;
	private CellData cellData;
	private SignalInfo signal;
	private SnapshotSource source;

	public CellSnapshot(long timeStamp, CellInfo cellInfo, SnapshotSource source) {
		this.timeStamp = timeStamp;
		// The identity, the cell data and the signal are each derived from the same CellInfo.
		identity = new CellInfoWrapper(cellInfo).getCellIdentity();
		cellData = CellData.fromCellInfo(cellInfo);
		signal = SignalInfo.fromCellInfo(cellInfo);
		this.source = source;
		signal.setLocation(cellData.getNetwork());
	}

	public CellSnapshot(long timeStamp, SignalInfo signal, CellData data, SnapshotSource source) {
		this.timeStamp = timeStamp;
		// A bare CellIdentity keeps every cell value at -1; only the network-type fields from its
		// constructor are filled.
		this.identity = new CellIdentity();
		this.cellData = data;
		this.signal = signal;
		this.source = source;
		// data must be non-null here, since its network is read at once.
		this.signal.setLocation(cellData.getNetwork());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CellSnapshot that = (CellSnapshot) o;

		// Example: timestamps 5000 and 5800 with equal cell data are equal; 5000 and 6001 are not,
		// whatever the cell data.
		return Math.abs(getTimeStamp() - that.getTimeStamp()) > 1000 || !getCellData().equals(that.getCellData()) ? false
				: true;
	}

	@Override
	public int hashCode() {
		// The timestamp is left out because equals accepts timestamps up to 1000 apart.
		int result = 0;
		result = 31 * result + getCellData().hashCode();
		return result;
	}

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @return the cellData
	 */
	@NonNull
	public CellData getCellData() {
		return cellData;
	}

	public boolean matchesSource(SnapshotSource source) {
		// Compares enum constants by identity.
		return this.source == source;
	}

	/**
	 * @return the signal
	 */
	@NonNull
	public SignalInfo getSignal() {
		return signal;
	}

	@NonNull
	public SignalInfo getSignalInfo() {
		return getSignal();
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder(1024);
		sb.append("Time stamp: ");
		sb.append(DateHelper.formatDateTime(timeStamp));

		if (cellData != null) {
			sb.append(" ROCellLocation: ");
			sb.append(cellData.toString());
		}

		if (signal != null) {
			sb.append(" ROSignalStrength: ");
			sb.append(signal.toString());
		}

		return sb.toString();
	}
}

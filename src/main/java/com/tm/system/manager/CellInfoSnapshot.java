package com.tm.system.manager;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import java.util.List;

/**
 * The system manager calls that the middle generation's observers make.
 */
public interface CellInfoSnapshot {
	List<CellInfo> getAllCellInfo();

	CellLocation getCellLocation();

	void listen(PhoneStateListener listener, int events);
}

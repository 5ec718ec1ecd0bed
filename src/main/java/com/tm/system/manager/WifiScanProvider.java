package com.tm.system.manager;

import android.net.wifi.ScanResult;
import java.util.List;

/**
 * The system manager calls that the middle generation's observers make.
 */
public interface WifiScanProvider {
	List<ScanResult> getScanResults();
}

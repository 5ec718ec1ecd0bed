package com.tm.stlib;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.tm.monitoring.CoreMediator;
import com.tm.speedtest2.SpeedTestConfig;
import com.tm.speedtest2.SpeedTestController;

/**
 * Posts speed test requests to its own Handler and handles them on that Handler's thread.
 */
public class ROPerformanceTest implements Handler.Callback{

	/** Flag, set true whenever a request for a test is received */
	boolean testPending = false;

	/** Flag, indicating that a test is running. */
	boolean testRunning = false;

	/**
	 * The speed test configuration used by this test.
	 */
	protected SpeedTestConfig config;

	/**
	 * The context used by this test.
	 */
	protected Context context;

	/**
	 * The message id used to identify a request for a speed test 
	 * at the handler message queue.
	 */
	private static final int MESSAGE_FETCH_TEST_IP = 9999;

	/** The handler used to execute the test routines */
	private final Handler handler = new Handler(this);

	protected ROPerformanceTest(Context _context, SpeedTestConfig _config){
		// Checks the monitoring context, not the given one, so a usable _context alone is not
		// enough.
		if (CoreMediator.getContext() == null) {
			throw new NetPerformException("The NetPerformContext is not initialized!");
		}
		this.context = _context;
		this.config = _config;
	}

	protected boolean start(){
		if(canRun()){
			// The pending flag is cleared before the message is posted.
			testPending = false;
			handler.obtainMessage(MESSAGE_FETCH_TEST_IP).sendToTarget();
			return true;
		}
		return false;
	}

	/** Sets the pending flag to true */
	public void cancel() {
		testPending = true;
		if (NetPerformContext.isDisabledRemotely() || testRunning) {
			return;
		}
	}

	/** Checks whether a test may be run. */
	private boolean canRun() {
		if (NetPerformContext.isDisabledRemotely()) {
			reportSkip(ROSpeedTestListener.SkipReason.DEACTIVATED_REMOTELY);
			return false;
		}
		if (!NetPerformContext.isDataCollectionActive()) {
			reportSkip(ROSpeedTestListener.SkipReason.DATA_COLLECTION_INACTIVE);
			return false;
		}
		if (!isDeviceEligible()) {
			reportSkip(ROSpeedTestListener.SkipReason.MISSING_PERMISSIONS);
			return false;
		}
		return true;
	}

	/** Tells why a test did not start. */
	protected void reportSkip(ROSpeedTestListener.SkipReason reason) {
	}

	protected boolean isRunning() {
		return testRunning;
	}

	/**
	 * Checks whether the device is eligible for a test. Below API 23 it always
	 * is, otherwise a permission check decides.
	 */
	protected boolean isDeviceEligible() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| NetPerformContext.Permissions.hasRequiredPermissionsGranted();
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			// Checked again on delivery, because a remote disable may arrive between posting and
			// handling.
			if (NetPerformContext.isDisabledRemotely()) {
				return false;
			}
			switch (msg.what) {
			case MESSAGE_FETCH_TEST_IP:
				runNextStep();
			default:
				break;
			}
		} catch (Exception e_) {
			CoreMediator.reportException(e_);
		}
		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}

	/**
	 * Runs the test routine if a test is pending.
	 */
	protected void runNextStep() {
		if (testPending) {
		}	
	}

	/**
	 * Loads a SpeedTestConfig from Core Lib, or returns a new
	 * SpeedTestConfig object with default parameters, if none
	 * could be loaded.
	 * @return - valid SpeedTestConfig object
	 */
	protected static SpeedTestConfig loadConfig() {
		SpeedTestConfig config = null;

		if ( CoreMediator.getContext() != null ) {
			try { 
				config = SpeedTestController.getInstance();
			} catch (Exception e_) {
				CoreMediator.reportException(e_);
			}
		}		

		if (config == null) {
			config = new SpeedTestConfig();
		}

		return config;
	}

}

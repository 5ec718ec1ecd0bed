/*
 * Polls TMCoreMediator every 200 ms until getTotalTraffic returns without throwing. It then passes
 * true to the static listener and dismisses the progress dialog given to the constructor. Because
 * the listener is static, it is shared by every instance and must be set before the call succeeds
 * in order to be notified.
 */
package com.tm.monitoring;

import android.app.ProgressDialog;

import com.tm.traffic2.TotalTraffic;
import com.tm.util.LOG;

public class WaitForServiceThread extends Thread {

	TotalTraffic _mTotalTraffic;
	ProgressDialog _progressDialog;
	private static OnVariableChangeListener mOnVariableChangeListener;
	boolean _bStartService;

	public interface OnVariableChangeListener {
		public void onVariableChange(boolean new_value);
	}

	WaitForServiceThread(ProgressDialog progressDialog) {
		_progressDialog = progressDialog;
	}

	public void run() {
		try {
			while (!_bStartService) {
				try {
					_mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
					_bStartService = true;
					if (mOnVariableChangeListener != null) {
						mOnVariableChangeListener.onVariableChange(_bStartService);
					}
				} catch (Exception e) {
					// service not ready yet, retry shortly
					sleep(200);
				}
			}
		} catch (Exception e) {
			LOG.dd("TAG", e.toString());
		}

		// Reached both after success and when the outer catch ends the wait, for example on an
		// interrupt during sleep.
		_progressDialog.dismiss();

	}

	public static void setOnVariableChangeListener(OnVariableChangeListener onVariableChangeListener) {
		mOnVariableChangeListener = onVariableChangeListener;
	}
}

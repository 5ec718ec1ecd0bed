/*
 * Shows a live wireless status screen: a signal strength graph, operator and roaming details from
 * TMCoreMediator's latest service state, and GSM or CDMA cell details from TelephonyManager.
 * onCreate binds the views into static fields and registers a static listener with
 * MobileSignalStrengthMeter; onStart and onResume enable the meter, and onStop and onDestroy
 * disable it. Each meter callback checks for a GSM cell change, adds a sample to the shared stats
 * array through ViewSignalStrengthGraph, and calls getViews to redraw. All screen state lives in
 * static fields, so the listener and getViews work on whichever instance last ran onCreate and
 * onStart.
 */
package com.tm.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.tm.gui.ViewSignalStrengthGraph;
import com.tm.monitoring.TMCoreMediator;
import com.tm.signal.MobileSignalStrengthMeter;
import com.tm.util.LOG;
import com.tm.view.R;

/*
 * Handles the wireless settings menu item.
 */

public class ViewDeviceWireless extends Activity {

	private static final String TAG = "RO.Device";
	/**
	 * Container that receives a newly built graph view on every redraw; set in onStart.
	 */
	private static ViewGroup viewgroup;
	private static TelephonyManager myTelMgr;
	/**
	 * Sample buffer for the graph: replaced by a new 50-element array on each onStart, then by the
	 * array returned from generateDataForSignalStrengthTest after each callback.
	 */
	private static int[] stats;
	/**
	 * Application context used by the static getViews for the graph and for string lookups.
	 */
	private static Context ctx;

	/**
	 * These are static so that the static getViews and the listener can update them without an
	 * activity reference; they are bound in onCreate.
	 */
	static TextView tvOperator;
	static TextView tvOperatorNum;
	static TextView tvRoaming;
	static TextView tvOperatorSelection;

	static TextView tvsymbSignalStrength;
	static TextView tvsymbSignalStrengthPlain;
	static TextView tvtxtSignalStrength;
	static TextView tvtxtSignalStrengthPlain;

	static TextView tvsymbNetworkType;
	static TextView tvtxtNetworkType;

	static TextView tvsymbLAC;
	static TextView tvsymbCId;
	static TextView tvsymbCIdext;

	static TextView tvsymbCDMALongitude;
	static TextView tvsymbCDMALatitude;
	static TextView tvtxtCDMALongitude;
	static TextView tvtxtCDMALatitude;

	static TextView tvLAC;
	static TextView tvCId;
	static TextView tvCIdext;

	/**
	 * Created in onCreate; the lifecycle methods switch its listener on and off.
	 */
	MobileSignalStrengthMeter signalstrengthmeter;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions, for example when onCreate failed before creating the meter, are logged
		// rather than rethrown.
		try {
			signalstrengthmeter.disableListener();
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			signalstrengthmeter.enableListener();
			viewgroup = (ViewGroup) findViewById(R.id.devicesummarywebviewR);
			ctx = getApplicationContext();
			// Each start resets the graph history to 50 zero samples, then draws once with the
			// current static signal values before any callback arrives.
			stats = new int[50];
			getViews(stats, nSignalStrengthPlain, strNetworkType,
					nSignalStrength);
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			signalstrengthmeter.disableListener();
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.device_wireless_summary);

			signalstrengthmeter = new MobileSignalStrengthMeter();
			// The registration is static and is not tied to the meter instance created just above.
			MobileSignalStrengthMeter
					.setOnVariableChangeListener(onVariableChangeListener);
			tvOperator = (TextView) findViewById(R.id.txtOperator);
			tvOperatorNum = (TextView) findViewById(R.id.txtOperatorNum);
			tvRoaming = (TextView) findViewById(R.id.txtRoaming);
			tvOperatorSelection = (TextView) findViewById(R.id.txtOperatorSelection);

			// GSM
			tvLAC = (TextView) findViewById(R.id.txtLAC);
			tvCId = (TextView) findViewById(R.id.txtCI);
			tvCIdext = (TextView) findViewById(R.id.txtCIext);

			tvsymbLAC = (TextView) findViewById(R.id.symbLAC);
			tvsymbCId = (TextView) findViewById(R.id.symbCI);
			tvsymbCIdext = (TextView) findViewById(R.id.symbCIext);

			// CDMA
			tvsymbCDMALongitude = (TextView) findViewById(R.id.symbCDMALongitude);
			tvsymbCDMALatitude = (TextView) findViewById(R.id.symbCDMALatitude);
			tvtxtCDMALongitude = (TextView) findViewById(R.id.txtCDMALongitude);
			tvtxtCDMALatitude = (TextView) findViewById(R.id.txtCDMALatitude);

			// Status
			tvsymbNetworkType = (TextView) findViewById(R.id.symbLoggingNetworkType);
			tvsymbSignalStrength = (TextView) findViewById(R.id.symbLoggingSignalStrength);
			tvsymbSignalStrengthPlain = (TextView) findViewById(R.id.symbLoggingSignalStrengthPlain);

			tvtxtNetworkType = (TextView) findViewById(R.id.txtLoggingNetworkType);
			tvtxtSignalStrength = (TextView) findViewById(R.id.txtLoggingSignalStrength);
			tvtxtSignalStrengthPlain = (TextView) findViewById(R.id.txtLoggingSignalStrengthPlain);

			// Stored statically because both getViews and the listener read the cell location
			// through it.
			myTelMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			/**
			 * Button to open the battery menu item.
			 */
			final View startSpeedTest = findViewById(R.id.start_battery);
			startSpeedTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent startIntent = new Intent(
							getApplicationContext(), ViewDeviceBattery.class);
					startActivity(startIntent);
					// finish closes this screen so the new one replaces it rather than stacking on
					// top.
					ViewDeviceWireless.this.finish();
				}
			});

			/**
			 * Button to open the location menu item.
			 */
			final View startVoice = findViewById(R.id.start_location);
			startVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent startIntent = new Intent(
							getApplicationContext(), ViewDeviceLocation.class);
					startActivity(startIntent);
					ViewDeviceWireless.this.finish();
				}
			});

		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is enabled in both onStart and onResume, which Android calls in that order
		// when the activity becomes visible.
		signalstrengthmeter.enableListener();
	}

	// Redraws the signal graph and fills in the operator and cell details.
	static void getViews(final int[] stats, final int nSignalStrengthPlain,
			final String strNetworkType, final int nSignalStrength) {
		try
		{
			// A failure while clearing is swallowed so that the redraw still goes ahead.
			viewgroup.removeAllViews();
		}
		catch(final Exception e)
		{}
		viewgroup = (ViewGroup) viewgroup.findViewById(R.id.devicesummarywebviewR);
		// A new graph view is built from stats on every call and added after the clear, so old
		// graphs do not pile up.
		viewgroup.addView(ViewSignalStrengthGraph
				.getGraph(ctx, stats));

		// Status
		tvtxtSignalStrength.setText(String.valueOf(nSignalStrength));
		tvtxtSignalStrengthPlain.setText(String.valueOf(nSignalStrengthPlain));
		tvtxtNetworkType.setText(strNetworkType);

		// Operator

		state = TMCoreMediator.getInstance().getLatestServiceState();
		if (state != null) {
			tvOperator.setText(state.getOperatorAlphaLong());
			tvOperatorNum.setText(state.getOperatorNumeric());

			// Roaming
			if (state.getRoaming()) {
				sVal = "yes";
			} else {
				sVal = "no";
			}
			tvRoaming.setText(sVal);

			// Operator selection
			if (state.getIsManualSelection()) {
				sVal = "manual";
			} else {
				sVal = "automatic";
			}
			tvOperatorSelection.setText(sVal);

			// Show the last cell location.
			final CellLocation cloc = myTelMgr.getCellLocation();
			// All three GSM fields show N/A when the location is missing.
			if (cloc == null) {
				tvLAC.setText("N/A");
				tvCId.setText("N/A");
				tvCIdext.setText("N/A");
			} else if (cloc instanceof GsmCellLocation) {
				final GsmCellLocation gsm = (GsmCellLocation) cloc;
				final TMGsmCell c = new TMGsmCell(cloc);
				tvLAC.setText(String.valueOf(gsm.getLac()));
				tvCId.setText(String.valueOf(c.iCellId));
				// nNewCId is also updated here, so a redraw keeps the handover tracker in step
				// with the cell on screen.
				nNewCId = c.iCellId;

				if (c.iCellIdExt >= 0) {
					tvCIdext.setText(String.valueOf(c.iCellIdExt));
				}
			} else if (cloc instanceof CdmaCellLocation) {
				final CdmaCellLocation cdma = (CdmaCellLocation) cloc;

				// The CDMA branch relabels the GSM rows: the LAC, CI and extended CI slots show
				// the base station, network and system ids instead.
				tvsymbLAC
						.setText(R.string.evnedex_device_view_wireless_BaseStationId);
				tvLAC.setText(String.valueOf(cdma.getBaseStationId()));

				tvsymbCId.setText(R.string.evnedex_device_view_wireless_NetworkId);
				tvCId.setText(String.valueOf(cdma.getNetworkId()));

				tvsymbCIdext
						.setText(R.string.evnedex_device_view_wireless_SystemId);
				tvCIdext.setText(String.valueOf(cdma.getSystemId()));

				sVal = ctx
						.getString(R.string.evnedex_general_unknown);
				// Integer.MAX_VALUE marks an unknown CDMA coordinate, so the unknown text stays;
				// e.g. 123456 is shown as "123456".
				int iVal = cdma.getBaseStationLatitude();
				if (iVal != Integer.MAX_VALUE) {
					sVal = String.valueOf(iVal);
				}

				tvsymbCDMALatitude
						.setText(ctx
								.getString(R.string.evnedex_device_view_wireless_BaseStationLatitude));
				tvtxtCDMALatitude.setText(sVal);

				sVal = ctx
						.getString(R.string.evnedex_general_unknown);
				iVal = cdma.getBaseStationLongitude();
				if (iVal != Integer.MAX_VALUE) {
					sVal = String.valueOf(iVal);
				}

				tvsymbCDMALongitude
						.setText(ctx
								.getString(R.string.evnedex_device_view_wireless_BaseStationLongitude));
				tvtxtCDMALongitude.setText(sVal);
			}
		}

	}

	// HANDOVER
	static int nCurrentCId = 0;
	static int nNewCId = 0;
	/**
	 * True for a single graph sample only; the listener clears it right after passing it on.
	 */
	static boolean bIsHandover = false;
	private static final MobileSignalStrengthMeter.OnVariableChangeListener onVariableChangeListener = new MobileSignalStrengthMeter.OnVariableChangeListener() {

		@Override
		public void onVariableChange(final int nSignalStrength,
				final int nSignalStrengthPlain, final String strNetworkType) {

			// HANDOVER detection
			final CellLocation cloc = myTelMgr.getCellLocation();
			// Only GSM locations update nNewCId; for CDMA or a null location the previous id
			// stays, so no handover is reported.
			if (cloc instanceof GsmCellLocation) {
				nNewCId = new TMGsmCell(cloc).iCellId;
			}
			if (nNewCId != nCurrentCId) {
				LOG.dd(TAG, "Handover from " + nCurrentCId + " to " + nNewCId);
				nCurrentCId = nNewCId;
				bIsHandover = true;
			}
			// Makes the strength zero or negative for getViews, while the graph gets the positive
			// size. Example: 85 becomes -85 and the graph receives 85; -90 stays -90 and the graph
			// receives 90.
			int iSignal = nSignalStrength;
			if (iSignal > 0) {
				iSignal = iSignal * -1;
			}
			// The returned array replaces stats, so the next callback builds on the updated
			// history.
			stats = ViewSignalStrengthGraph
					.generateDataForSignalStrengthTest(stats, iSignal * -1,
							bIsHandover, nCurrentCId);
			bIsHandover = false;

			getViews(stats, nSignalStrengthPlain, strNetworkType,
					iSignal);
		}

	};

	/**
	 * Static fields shared by getViews and onStart; nSignalStrength, nSignalStrengthPlain and
	 * strNetworkType are the values onStart passes for its first draw.
	 */
	static String sVal;

	static int nSignalStrength;
	static int nSignalStrengthPlain;
	static String strNetworkType;

	static ServiceState state;
}

package com.tm.monitoring;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.ReadyUser;
import com.tm.cell.CellData;
import com.tm.limit.Limit.Location2;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.traffic.LocationTraffic;
import com.tm.util.incident.IncidentReporter;

import stubs.server.FeedbackServer;
import stubs.server.LocalTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the engine, as TMApp starts it for a set-up user, records from the radio: signal, cell,
 * service state and roaming.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRadioTest {

	private Application app;
	private TelephonyManager tm;

	@Before
	public void startEngine() {
		app = RuntimeEnvironment.getApplication();
		tm = app.getSystemService(TelephonyManager.class);
		ReadyUser.ready();
		assertNotNull(CoreMediator.getEngine());
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static SignalStrength lte(int rsrp) {
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(-60, rsrp, -10, 30, 1, 5, 2), new CellSignalStrengthNr());
	}

	@Test
	public void lteSignalWhileTheScreenIsOnGoesIntoTheSignalQuality() throws Exception {
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		shadowOf(tm).setSignalStrength(lte(-100));
		idle(1);
		// the signal trace times its samples by the wall clock
		Thread.sleep(1200);
		shadowOf(tm).setSignalStrength(lte(-90));
		idle(1);

		assertEquals(-90, CoreMediator.getEngine().getLastSignal().getDbm());
		// 100 s at -100 dBm, in percent (an unread LTE value would count as no signal: -99)
		assertEquals(26.9, CoreMediator.getInstance().getLastSignal(), 0.1);
	}

	@Test
	public void cellChangeWithWifiOffLeavesTheHomeCell() {
		LocationTraffic location = CoreMediator.getEngine().wifiMonitor;
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setBSSID("00:11:22:33:44:55");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(home);
		// on the home Wi-Fi in cell 1#1, which is learned as a home cell
		location.onCellLocationChanged(CellData.fromString("1#1"));
		location.onWifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
		MonitoringManager.getInstance().saveLocation(Location2.HOME, home);
		location.onWifiStateChanged(WifiManager.WIFI_STATE_DISABLED);
		assertEquals(Location2.HOME, MonitoringManager.getInstance().getLocation());

		// Wi-Fi off, the phone moves on to an unknown cell
		location.onCellLocationChanged(CellData.fromString("2#2"));

		assertEquals(Location2.NON_ROAMING, MonitoringManager.getInstance().getLocation());
	}

	private void serviceState(int state) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		shadowOf(tm).setServiceState(serviceState);
	}

	@Test
	public void serviceLossInAForeignNetworkIsReportedWithItsCell() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setNetworkOperator("20801");
		shadowOf(tm).setIsNetworkRoaming(true);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4711, 815);
		shadowOf(tm).setCellLocation(cell);
		serviceState(ServiceState.STATE_IN_SERVICE);
		idle(60);
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		// an outage of more than two minutes counts
		idle(180);
		serviceState(ServiceState.STATE_IN_SERVICE);
		idle(11);

		StringBuilder pending = new StringBuilder();
		CoreMediator.getInstance().appendPending(pending);
		// the loss and the return, each with operator|roaming|time|cell|type
		assertTrue(pending.toString(), pending.toString().matches(
				".*Ser\\{FSL\\{dt\\{[^}]*\\}c\\{[^|]*\\|1\\|[^|]*\\|4711#815\\|[^}]*\\}\\}FS\\{.*"));
	}

	@Test
	public void shortOutageLeavesNothingInTheNextOutagesReport() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		serviceState(ServiceState.STATE_IN_SERVICE);
		idle(60);
		// a short outage with emergency calls only: it is not reported
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		idle(2);
		serviceState(ServiceState.STATE_EMERGENCY_ONLY);
		idle(2);
		serviceState(ServiceState.STATE_IN_SERVICE);
		idle(60);
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		idle(180);
		serviceState(ServiceState.STATE_IN_SERVICE);
		idle(11);

		StringBuilder pending = new StringBuilder();
		CoreMediator.getInstance().appendPending(pending);
		assertTrue(pending.toString(), pending.toString().matches(".*Ser\\{FSL\\{.*FS\\{.*"));
		assertFalse(pending.toString(), pending.toString().contains("LNS{"));
	}

	@Test
	public void shortOutageWhenTheSimBecomesReadyIsNotReported() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		idle(300);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		serviceState(ServiceState.STATE_OUT_OF_SERVICE);
		idle(30);
		serviceState(ServiceState.STATE_IN_SERVICE);
		idle(11);

		StringBuilder pending = new StringBuilder();
		CoreMediator.getInstance().appendPending(pending);
		assertFalse(pending.toString(), pending.toString().contains("Ser{"));
	}

	@Test
	public void openNoServiceIncidentIsResolvedWhenServiceReturns() throws Exception {
		LocalTestServer server = new LocalTestServer();
		server.start();
		try {
			Location here = new Location(LocationManager.NETWORK_PROVIDER);
			here.setLatitude(48.137);
			here.setLongitude(11.575);
			here.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
			shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
			IncidentReporter reporter = new IncidentReporter();
			IncidentTicket noService = reporter.createIncident();
			noService.setType(0);
			reporter.saveIncident(noService);
			serviceState(ServiceState.STATE_IN_SERVICE);
			serviceState(ServiceState.STATE_OUT_OF_SERVICE);
			idle(60);
			assertEquals(0, CoreMediator.getEngine().getTraceRecorder().getTickets().get(0).getStatus());

			serviceState(ServiceState.STATE_IN_SERVICE);
			assertEquals(1, CoreMediator.getEngine().getTraceRecorder().getTickets().get(0).getStatus());
			// the incident and its resolution reach the server
			FreshCore.awaitBackgroundWork();
			assertEquals(2, server.getFeedback().getReports(FeedbackServer.REPORT_INCIDENTS));
		} finally {
			server.stop();
		}
	}
}

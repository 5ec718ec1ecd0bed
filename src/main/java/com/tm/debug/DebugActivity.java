/*
 * Debug screen that shows a plain-text report of the monitoring state, built again on every
 * resume. The report draws on Monitor and its ServiceStats, ServiceMonitor, LocalPrefs, traffic
 * stats and top-app queries. onCreate starts the location view and wires the debug toggle and the
 * trace dump button. onResume refreshes the Monitor, then calls buildDebugReport, which appends
 * buildTopAppsReport at its end. Two public methods taking a View, the signature Android uses for
 * click handlers, share a copy of the database through CachedFileProvider and ask the service
 * monitor for a debug report.
 */
package com.tm.debug;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tm.appusage.AppUsageQuery;
import com.tm.appusage.AppUsageRecord;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.ServiceMonitor;
import com.tm.monitoring.ServiceStats;
import com.tm.monitoring.TrafficStats;
import com.tm.prefs.local.LocalPrefs;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.util.format.FileUtils;
import com.tm.util.format.MemoryReporter;
import com.tm.util.format.NetworkUtils;
import com.tm.util.format.TimeFormatter;
import com.tm.util.settings.CachedFileProvider;
import com.tm.location.DeviceLocationView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DebugActivity extends Activity
{
	private final String			logTag	= "DebugActivity";

	DeviceLocationView				dataCollector;

	/**
	 * Text of the last report shown, replaced on each resume.
	 */
	String							debugInfo;

	/**
	 * Lists the top apps by bytes in six sections: mobile then Wi‑Fi, each for month, week and
	 * day. Each app gets one line such as "name: 1234 B".
	 */
	private static String buildTopAppsReport()
	{
		final StringBuilder sb = new StringBuilder();
		try
		{
			// Without a service monitor only the first header is written and all queries are
			// skipped.
			final ServiceMonitor im = Monitor.getServiceMonitor();
			sb.append("TOP APPS - MOBILE - MONTH \n");

			if (im != null)
			{
				// add top app entries
				final AppUsageQuery query = new AppUsageQuery();

				// Period 0 is printed under MONTH, 1 under WEEK and 2 under DAY. Mobile sections
				// print mobileBytes and Wi‑Fi sections print wifiBytes. A null result leaves its
				// section empty but keeps the header.
				final ArrayList<AppUsageRecord> topMo = query.getTopApps(0, AppUsageQuery.MOBILE);
				if (topMo != null)
				{
					for (AppUsageRecord app : topMo)
					{
						sb.append(app.name + ": " + app.mobileBytes + " B" + " \n");
					}
				}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - MOBILE - WEEK \n");

				final ArrayList<AppUsageRecord> topWe = query.getTopApps(1, AppUsageQuery.MOBILE);
				if (topWe != null)
				{
					for (AppUsageRecord app : topWe)
					{
						sb.append(app.name + ": " + app.mobileBytes + " B" + " \n");
					}
				}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - MOBILE - DAY \n");

				// This second query object serves the remaining four calls. Each call passes its
				// period and network type explicitly.
				final AppUsageQuery query2 = new AppUsageQuery();

				final ArrayList<AppUsageRecord> topDay = query2.getTopApps(2, AppUsageQuery.MOBILE);
				if (topDay != null)
				{
					for (AppUsageRecord app : topDay)
					{
						sb.append(app.name + ": " + app.mobileBytes + " B" + " \n");
					}
				}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - WIFI - MONTH \n");

				final ArrayList<AppUsageRecord> topWiFiMo = query2.getTopApps(0, AppUsageQuery.WIFI);
				if (topWiFiMo != null)
				{
					for (AppUsageRecord app : topWiFiMo)
					{
						sb.append(app.name + ": " + app.wifiBytes + " B" + " \n");
					}
				}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - WIFI - WEEK \n");

				final ArrayList<AppUsageRecord> topWiFiWe = query2.getTopApps(1, AppUsageQuery.WIFI);
				if (topWiFiWe != null)
				{
					for (AppUsageRecord app : topWiFiWe)
					{
						sb.append(app.name + ": " + app.wifiBytes + " B" + " \n");
					}
				}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - WIFI - DAY \n");

				final ArrayList<AppUsageRecord> topWiFiDay = query2.getTopApps(2, AppUsageQuery.WIFI);
				if (topWiFiDay != null)
				{
					for (AppUsageRecord app : topWiFiDay)
					{
						sb.append(app.name + ": " + app.wifiBytes + " B" + " \n");
					}
				}

			}
		}
		catch (final Exception e)
		{
			// Any exception ends the listing. Its text follows whatever was already appended, so a
			// partial report is still returned.
			sb.append(e.toString());
		}
		return sb.toString();
	}

	/**
	 * Builds the report as "label, tab, value" lines grouped by dashed separators. It covers
	 * timing, memory, location, service and alarm counters, backup counters, connection setups,
	 * feedback, traffic, device data and sizes, then the top apps. Any exception stops the rest
	 * and appends its text instead. Building the report is not read-only: it may send feedback, as
	 * noted further down.
	 */
	private static String buildDebugReport()
	{
		final StringBuilder sb = new StringBuilder();
		try
		{
			// A single formatter is used for every timestamp in the report, with the device's
			// default locale and time zone.
			final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

			final ServiceStats serviceStats = Monitor.getServiceStats();

			// time informations

			final long sinceBoot = SystemClock.elapsedRealtime();
			final Date sinceBootDate = new Date();
			// Boot time is now minus the time elapsed since boot. For example, now 12:00:00 with 2
			// h elapsed gives 10:00:00 on the same day.
			sinceBootDate.setTime(sinceBootDate.getTime() - SystemClock.elapsedRealtime());

			final String sinceBootString = df.format(sinceBootDate);

			sb.append("app name:        "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(Monitor.getContext().getPackageName());
			sb.append("\n"); //$NON-NLS-1$

			sb.append("configId:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(Monitor.getConfig().getConfigId());
			sb.append("\n"); //$NON-NLS-1$

			sb.append("taskId:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(Monitor.getTaskId());
			sb.append("\n"); //$NON-NLS-1$

			sb.append("tmplus running:  "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(Monitor.getInstance().isRunning());
			sb.append("\n");

			sb.append("last device start:        "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(sinceBootString);
			sb.append("\n"); //$NON-NLS-1$

			// active time in percentage of total time
			final long activeTimeInPercentage = (SystemClock.uptimeMillis() * 100 / sinceBoot);
			final String activeTimeString = TimeFormatter.formatDuration(SystemClock.uptimeMillis())
					+ " (" + activeTimeInPercentage + "%)"; //$NON-NLS-1$

			sb.append(" => active time:          "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(activeTimeString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastMessageSent = serviceStats.getLastAppStart();
			String lastSentString = "N/A"; //$NON-NLS-1$
			// Every timestamp below follows the same rule: a value above zero is formatted with
			// df, and zero or less prints N/A.
			if (lastMessageSent > 0)
			{
				lastSentString = df.format(new Date(lastMessageSent));
			}
			sb.append("last app start:           "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastSentString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastServiceStart = serviceStats.getLastServiceStart();
			String lastServiceStartString = "N/A"; //$NON-NLS-1$
			if (lastServiceStart > 0)
			{
				lastServiceStartString = df.format(new Date(lastServiceStart));
			}
			sb.append("last service start:       "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastServiceStartString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastServiceStop = serviceStats.getLastServiceStop();
			String lastServiceStopString = "N/A"; //$NON-NLS-1$
			if (lastServiceStop > 0)
			{
				lastServiceStopString = df.format(new Date(lastServiceStop));
			}
			sb.append("last service stop:        "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastServiceStopString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastAlarmSetup = serviceStats.getLastAlarmSetup();
			String lastAlarmSetupString = "N/A"; //$NON-NLS-1$
			if (lastAlarmSetup > 0)
			{
				lastAlarmSetupString = df.format(new Date(lastAlarmSetup));
			}
			sb.append("last alarm setup:         "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastAlarmSetupString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastAlarmTrigger = serviceStats.getLastAlarmTrigger();
			String lastAlarmTriggerString = "N/A"; //$NON-NLS-1$
			if (lastAlarmTrigger > 0)
			{
				lastAlarmTriggerString = df.format(new Date(lastAlarmTrigger));
			}
			sb.append("last alarm trigger:       "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastAlarmTriggerString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastDBRestore = serviceStats.getLastDbRestore();
			String lastDBRestoreString = "N/A"; //$NON-NLS-1$
			if (lastDBRestore > 0)
			{
				lastDBRestoreString = df.format(new Date(lastDBRestore));
			}
			sb.append("last db restore:          "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastDBRestoreString);
			sb.append("\n"); //$NON-NLS-1$

			final long dbRestoreDelay = serviceStats.getDbRestoreDelay();
			// Delays are printed as raw milliseconds, with no N/A case, so zero prints as "0
			// [ms]".
			String dbRestoreDelayString = dbRestoreDelay + " [ms]"; //$NON-NLS-1$
			sb.append("last db restore delay:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(dbRestoreDelayString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastDBBackup = serviceStats.getLastDbBackup();
			String lastDBBackupString = "N/A"; //$NON-NLS-1$
			if (lastDBBackup > 0)
			{
				lastDBBackupString = df.format(new Date(lastDBBackup));
			}
			sb.append("last db backup:           "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastDBBackupString);
			sb.append("\n"); //$NON-NLS-1$

			final long dbBackupDelay = serviceStats.getDbBackupDelay();
			String dbBackupDelayString = dbBackupDelay + " [ms]"; //$NON-NLS-1$
			sb.append("last db backup delay:     "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(dbBackupDelayString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastMessagePacked = serviceStats.getLastMessagePacked();
			String lastMessagePackedString = "N/A"; //$NON-NLS-1$
			if (lastMessagePacked > 0)
			{
				lastMessagePackedString = df.format(new Date(lastMessagePacked));
			}
			sb.append("last message packed:      "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastMessagePackedString);
			sb.append("\n"); //$NON-NLS-1$

			final long messagePackDelay = serviceStats.getMessagePackedDelay();
			String messagePackDelayString = messagePackDelay + " [ms]"; //$NON-NLS-1$
			sb.append("message packed delay:     "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(messagePackDelayString);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("cpu time [ms]:            "); //$NON-NLS-1$
			// CPU time used so far by this process, in milliseconds.
			final long cpuTime = android.os.Process.getElapsedCpuTime();
			sb.append("\t"); //$NON-NLS-1$
			sb.append(cpuTime);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("tx to test box:           "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(String.valueOf(false));
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			sb.append("TMS mem:                  ");
			sb.append("\t");
			// MemoryReporter writes its figures straight into the same builder rather than
			// returning a string.
			MemoryReporter.appendTo(sb, "");
			sb.append("\n");

			sb.append("------------------------------\n");

			final ServiceMonitor im = Monitor.getServiceMonitor();

			// Without a service monitor the trace size shows 0 and the whole location block below
			// is skipped.
			int locationInfoTraceSize = 0;
			if (im != null)
			{
				locationInfoTraceSize = im.getLocationTrace().getSize();
			}
			sb.append("location trace size:      "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(locationInfoTraceSize);
			sb.append("\n"); //$NON-NLS-1$

			Location lastLocation = null;

			if (im != null)
			{
				lastLocation = im.getLocationTrace().getLastLocation();
			}

			if (lastLocation != null)
			{
				sb.append("provider:                 "); //$NON-NLS-1$
				sb.append("\t"); //$NON-NLS-1$
				sb.append(lastLocation.getProvider());
				sb.append("\n"); //$NON-NLS-1$

				// DateFormat.format accepts the long fix time as a Number, read as epoch
				// milliseconds.
				final String timeString = df.format(lastLocation.getTime());
				sb.append("time stamp:                "); //$NON-NLS-1$
				sb.append("\t"); //$NON-NLS-1$
				sb.append(timeString);
				sb.append("\n"); //$NON-NLS-1$

				final double longitude = lastLocation.getLongitude();
				final double latitude = lastLocation.getLatitude();
				// Longitude comes before latitude, each with five decimals. Locale.US forces a dot
				// as the decimal separator whatever the device locale.
				final String longAndLatString = String.format(Locale.US, "%.5f", longitude) //$NON-NLS-1$
						+ " / " + String.format(Locale.US, "%.5f", latitude); //$NON-NLS-1$
				sb.append("long/lat:                 "); //$NON-NLS-1$
				sb.append("\t"); //$NON-NLS-1$
				sb.append(longAndLatString);
				sb.append("\n"); //$NON-NLS-1$

				final String accuracyDebugString = String.valueOf(lastLocation.getAccuracy());
				sb.append("accuracy:                 ");
				sb.append("\t");
				sb.append(accuracyDebugString);
				sb.append("\n");
			}

			// A null country code prints N/A.
			final String countryCode = NetworkUtils.getCountryCode();
			sb.append("country code:                 "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			if (countryCode != null)
			{
				sb.append(countryCode);
			}
			else
			{
				sb.append("N/A"); //$NON-NLS-1$
			}
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			final long lastStartIntent = serviceStats.getLastStartIntentSent();
			String lastStartIntentString = "N/A"; //$NON-NLS-1$
			if (lastStartIntent > 0)
			{
				lastStartIntentString = df.format(new Date(lastStartIntent));
			}
			sb.append("last start intent sent:   "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastStartIntentString);
			sb.append("\n"); //$NON-NLS-1$

			final int startAttempts = serviceStats.getServiceStartAttempts();
			sb.append("# service start attempt:  "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(startAttempts);
			sb.append("\n"); //$NON-NLS-1$

			final int serviceCreated = serviceStats.getServiceCreateSuccess();
			sb.append("# service create success: "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(serviceCreated);
			sb.append("\n"); //$NON-NLS-1$

			final int serviceStarts = serviceStats.getServiceStartSuccess();
			sb.append("# service start success:  "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(serviceStarts);
			sb.append("\n"); //$NON-NLS-1$

			final long lastStopIntent = serviceStats.getLastStopIntentSent();
			String lastStopIntentString = "N/A"; //$NON-NLS-1$
			if (lastStopIntent > 0)
			{
				lastStopIntentString = df.format(new Date(lastStopIntent));
			}
			sb.append("last stop intent sent:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastStopIntentString);
			sb.append("\n"); //$NON-NLS-1$

			final int stopAttempts = serviceStats.getServiceStopAttempts();
			sb.append("# service stop attempt:   "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(stopAttempts);
			sb.append("\n"); //$NON-NLS-1$

			final int serviceStopped = serviceStats.getServiceStopSuccess();
			sb.append("# service stop success:   "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(serviceStopped);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			final int alarmSetups = serviceStats.getAlarmSetups();
			sb.append("# alarm setup:            "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(alarmSetups);
			sb.append("\n"); //$NON-NLS-1$

			final int alarmWake = serviceStats.getServiceWakeByAlarm();
			sb.append("# service waked by alarm: "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(alarmWake);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			final int restoreAttempts = serviceStats.getRestoreAttempts();
			sb.append("# restore attempt:        "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(restoreAttempts);
			sb.append("\n"); //$NON-NLS-1$

			final int restoreFailed = serviceStats.getRestoreFailures();
			sb.append("# restore failed:         "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(restoreFailed);
			sb.append("\n"); //$NON-NLS-1$

			final int backupAttempts = serviceStats.getBackupAttempts();
			sb.append("# backup attempt:         "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(backupAttempts);
			sb.append("\n"); //$NON-NLS-1$

			final int backupFailed = serviceStats.getBackupFailures();
			sb.append("# backup failed:          "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(backupFailed);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");
			final int traceUpdates = serviceStats.getTraceUpdates();
			sb.append("# trace update:           "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(traceUpdates);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			// These counters come from static ServiceMonitor methods, so they print even without a
			// service monitor instance. Each line shows the main count, a slash and the backup
			// count, for example "12/3".
			final int allConnectionSetups = ServiceMonitor.getAllConnectionSetups();
			final int allConnectionSetupsBackup = ServiceMonitor.getAllConnectionSetupsBackup();
			sb.append("connection setups (all):           "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(allConnectionSetups);
			sb.append("/");
			sb.append(allConnectionSetupsBackup);
			sb.append("\n"); //$NON-NLS-1$

			final int todayConnectionSetups = ServiceMonitor.getTodayConnectionSetups();
			final int todayConnectionSetupsBackup = ServiceMonitor.getTodayConnectionSetupsBackup();
			sb.append("connection setups (today):           "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(todayConnectionSetups);
			sb.append("/");
			sb.append(todayConnectionSetupsBackup);
			sb.append("\n"); //$NON-NLS-1$

			// Without a service monitor both last-setup times fall back to 0 and print N/A.
			final long lastConnectionSetup = (im != null) ? im.getLastConnectionSetup() : 0;
			String lastConnectionSetupString = "N/A"; //$NON-NLS-1$
			if (lastConnectionSetup > 0)
			{
				lastConnectionSetupString = df.format(new Date(lastConnectionSetup));
			}
			sb.append("last connection setup:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastConnectionSetupString);
			sb.append("\n"); //$NON-NLS-1$

			final long lastConnectionSetupBackup = (im != null) ? im.getLastConnectionSetupBackup() : 0;
			String lastConnectionSetupBackupString = "N/A"; //$NON-NLS-1$
			if (lastConnectionSetupBackup > 0)
			{
				lastConnectionSetupBackupString = df.format(new Date(lastConnectionSetupBackup));
			}
			sb.append("last conn setup backup:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(lastConnectionSetupBackupString);
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			// When the config asks for it, feedback is sent before its last-sent time is read.
			// This can happen on every resume of this screen, since the report is rebuilt each
			// time.
			if (Monitor.getConfig().shouldSendFeedback())
			{
				Monitor.sendFeedback();
			}
			final long feedbackSent = LocalPrefs.getLastFeedbackSent();
			String feedbackSentString = "N/A"; //$NON-NLS-1$
			if (feedbackSent > 0)
			{
				feedbackSentString = df.format(new Date(feedbackSent));
			}
			sb.append("last app feedback sent:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(feedbackSentString);
			sb.append("\n"); //$NON-NLS-1$

			TrafficStats trafficStats = Monitor.getInstance().getTrafficStats();
			String traffChkApp[] =
			{ "com.tm.widget" };
			// Both calls take an array of package names and return arrays, and only index 0 is
			// used. The count after "#" is shown only when the traffic value is above zero, so a
			// line reads like "340#12" or "N/A#N/A".
			int traffic[] = trafficStats.getMonthlyTrafficKb(traffChkApp);
			int traffCount[] = trafficStats.getMonthlyTrafficCount(traffChkApp);
			sb.append("monthly traffic [kB]:    "); //$NON-NLS-1$
			sb.append("\n"); //$NON-NLS-1$
			sb.append("=> traffic monitor:    "); //$NON-NLS-1$
			sb.append("\t");
			if (traffic[0] > 0)
			{
				sb.append(traffic[0]);
			}
			else
			{
				sb.append("N/A");
			}
			sb.append("#");
			if (traffic[0] > 0)
			{
				sb.append(traffCount[0]);
			}
			else
			{
				sb.append("N/A");
			}
			sb.append("\n");

			trafficStats = Monitor.getInstance().getBrowserTrafficStats();
			// The browser figures come from a separate stats object. These single-package calls
			// return one value each, stored in index 0 of the same arrays so the display rule
			// above applies again.
			traffic[0] = trafficStats.getMonthlyTrafficKb("com.android.browser");
			traffCount[0] = trafficStats.getMonthlyTrafficCount("com.android.browser");
			sb.append("=> android browser:    "); //$NON-NLS-1$
			sb.append("\t");
			if (traffic[0] > 0)
			{
				sb.append(traffic[0]);
			}
			else
			{
				sb.append("N/A");
			}
			sb.append("#");
			if (traffic[0] > 0)
			{
				sb.append(traffCount[0]);
			}
			else
			{
				sb.append("N/A");
			}
			sb.append("\n");

			sb.append("------------------------------\n");

			sb.append("deviceId:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(LocalPrefs.getDeviceId());
			sb.append("\n"); //$NON-NLS-1$

			sb.append("is rooted:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(LocalPrefs.isRooted());
			sb.append("\n"); //$NON-NLS-1$

			// databaseSize is reused below for the app, data and cache sizes, each printed in
			// bytes.
			long databaseSize = Monitor.getDatabaseSize();
			sb.append("database size:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(String.valueOf(databaseSize) + " B");
			sb.append("\n"); //$NON-NLS-1$

			Monitor monitor = Monitor.getInstance();

			databaseSize = monitor.getAppSize();
			sb.append("app size:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(String.valueOf(databaseSize) + " B");
			sb.append("\n"); //$NON-NLS-1$

			databaseSize = monitor.getDataSize();
			sb.append("data size:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(String.valueOf(databaseSize) + " B");
			sb.append("\n"); //$NON-NLS-1$

			databaseSize = monitor.getCacheSize();
			sb.append("cache size:    "); //$NON-NLS-1$
			sb.append("\t"); //$NON-NLS-1$
			sb.append(String.valueOf(databaseSize) + " B");
			sb.append("\n"); //$NON-NLS-1$

			sb.append("------------------------------\n");

			// The top-app sections go last. That method catches its own exceptions, so a failure
			// there only shortens its own part.
			sb.append(buildTopAppsReport());
		}
		catch (final Exception e)
		{
			sb.append(e.toString());
		}
		return sb.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(LayoutIds.activity_debug);

		// The shared location view comes from getInstance and is started once here; the app
		// details screen makes the same call on each resume.
		dataCollector = DeviceLocationView.getInstance(this);
		dataCollector.start();

		setTitle("Debug View"); //$NON-NLS-1$

		final Monitor monitor = Monitor.getInstance();
		final String status = "LocationTraceSize: " + monitor.getLocationTrace().getSize(); //$NON-NLS-1$

		final ToggleButton debugToggle = (ToggleButton) findViewById(IdRes.viewDebug_togglebutton);
		// The toggle is set from DebugSettings before its listener is attached, so this initial
		// setChecked does not fire the listener.
		debugToggle.setChecked(DebugSettings.isEnabled());
		debugToggle.setOnCheckedChangeListener(new DebugToggleListener(this));

		final Button buttonDumpTrace = (Button) findViewById(IdRes.viewDebug_button_dumpTrace);
		// Both listeners get this activity; the report itself is filled in by onResume, not here.
		buttonDumpTrace.setOnClickListener(new DumpTraceListener(this));

	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Refreshing first lets the report read the Monitor's latest figures. The whole report is
		// then rebuilt on the UI thread on every resume.
		Monitor.getInstance().refresh();

		final TextView tv = (TextView) findViewById(IdRes.viewDebug_Test);

		debugInfo = buildDebugReport();
		tv.setText(debugInfo);
	}

	/**
	 * Copies the database file into the cache directory, then offers the copy through a send
	 * intent whose stream is a content URI from CachedFileProvider.
	 */
	public void sendDatabase(View view)
	{
		try
		{
			// The database is copied to the private cache directory under the same name, which
			// CachedFileProvider serves to the app the share intent picks.
			FileUtils.copy(this.getDatabasePath("evnedex.db").getAbsolutePath(), //$NON-NLS-1$
					getCacheDir().getAbsolutePath() + "/evnedex.db"); //$NON-NLS-1$
		}
		catch (final IOException ex)
		{
			// If the copy fails no intent is started and nothing is shown to the user.
			return;
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain"); //$NON-NLS-1$
		// The URI path names the copied file, so it must match the file name used for the copy
		// above.
		i.putExtra(
				Intent.EXTRA_STREAM,
				Uri.parse("content://" + CachedFileProvider.getAuthority() + "/evnedex.db")); //$NON-NLS-1$
		i.putExtra(Intent.EXTRA_SUBJECT, "evnedex.db"); //$NON-NLS-1$
		i.putExtra(Intent.EXTRA_TEXT, "Summary of speedtest history"); //$NON-NLS-1$
		// FLAG_ACTIVITY_NEW_TASK starts the receiving app's activity in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public void sendDebugMessage(View view)
	{
		// The report is triggered only when a service monitor instance exists, even though the
		// trigger itself is a static call.
		final ServiceMonitor im = Monitor.getServiceMonitor();
		if (im != null)
		{
			ServiceMonitor.triggerDebugReport();
		}
	}
}

/*
 * Shows a diagnostics screen. On each resume it rebuilds a multi-line status text from
 * CoreMediator (configuration, boot and uptime figures, latest location, country code) and fills
 * the random-id and scheme-id fields. It also registers itself with the location tracker, which it
 * leaves again on pause. Signal updates arriving through the CellListener callbacks rewrite the
 * network field. Two ButterKnife-bound buttons clear pending trace data or share the database
 * file, and tapping the random id copies it to the clipboard.
 */
package com.tm.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.UsageTrace;
import com.tm.network.NetworkTypes;
import com.tm.permission.BatteryOptimization;
import com.tm.signal.SignalInfo;
import com.tm.system.CountryCodes;
import com.tm.util.TimeFormat;
import com.tm.util.Utils2;
import com.tm.view.LabelTextView;
import com.ixvoza.netperform.NetPerformContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugActivity extends TMActivity implements CellListener {
	/**
	 * Shared by the report for boot, lock and location times; Locale.US keeps the output
	 * independent of the device locale.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.US);

	@BindView(R.id.ltv_Network) LabelTextView networkDetails;

	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);

		// Must follow setContentView, because networkDetails and the two button handlers are
		// looked up in the inflated layout.
		ButterKnife.bind(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// intentionally does not forward to super
	}
	
	@Override
	protected void onResume() {
		super.onResume();


		final TextView textPlayback = findViewById(R.id.viewDebug_Test);
		// Rebuilt on every resume, so the figures reflect the moment the screen returns to the
		// foreground.
		textPlayback.setText(showPlaybackStarted());

		final LabelTextView randomId = findViewById(R.id.ltv_random_id);
		// Read once here; the click listener copies this captured value, not whatever the field
		// shows later.
		final String text = Prefs.getRandomId();
		randomId.setText(text);
		randomId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyToClipboard(text);
			}
		});

		final LabelTextView scenaryDetails = findViewById(R.id.ltv_sceme_id);
		scenaryDetails.setText(""+Prefs.getSchemeId());


		// Paired with the removal in onPause, so tracker callbacks reach this activity only
		// between resume and pause.
		CoreMediator.getInstance().getLocationTracker().addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CoreMediator.getInstance().getLocationTracker().removeListener(this);
	}
	
	private String showPlaybackStarted() {
		final StringBuilder text = new StringBuilder(1024);

		// An exception stops the report early, and the catch appends its text after whatever lines
		// were already written.
		try {
			final UsageTrace usageTrace = CoreMediator.getSettings();

			// Milliseconds since boot, including deep sleep; used below as the denominator of the
			// active-time percentage.
			final long bootTime = SystemClock.elapsedRealtime();

			Date lastBootUpTime = new Date();
			// Subtracting the time since boot from the current wall-clock time gives the boot
			// moment.
			lastBootUpTime.setTime(lastBootUpTime.getTime() - SystemClock.elapsedRealtime());
			final String bootUpTimeStr = dateFormat.format(lastBootUpTime);

			appendLine(text, "app name:        ", CoreMediator.getContext().getPackageName());
			appendLine(text, "NetPerform:    ", CoreMediator.getClientConfig().getBuildVersion());
			appendLine(text, "NetPerform VC: ", CoreMediator.getClientConfig().getVersionCode());
			appendLine(text, "configId:      ", CoreMediator.getClientConfig().getConfigId());


			appendLine(text, "build type:    " , "unsigned");

			appendLine(text, "tx to DebugLZ: ", showTransferDone());

			appendLine(text, "tmplus running: ", CoreMediator.getInstance().isTmPlusInstalled() ? true : false);

			appendLine(text, "usage access:      ",!NetPerformContext.Permissions.isUsageAccessPermissionRequired());

			appendLine(text, "battery whitelist: ", !BatteryOptimization.isBatteryOptimized(this) ? true : false);

			appendLine(text, "taskId:    ", CoreMediator.getTime());

			appendSeparator(text);

			appendLine(text, "last device start: ", bootUpTimeStr);

			final long ct2 = android.os.SystemClock.uptimeMillis();
			// uptimeMillis excludes deep sleep, so this is the share of time since boot spent
			// awake; for example, 3,600,000 ms uptime over 7,200,000 ms elapsed gives 50.
			final long upTimePercent = 100L * ct2 / bootTime;
			appendLine(text, " => active time:          ", formatUptime(ct2) + " (" + upTimePercent + "%)");

			final long t = usageTrace.getLockTime();
			// Non-positive lock times are shown as N/A rather than formatted as an epoch-based
			// date.
			final String lockDate = t > 0 ? dateFormat.format(new Date(t)) : "N/A";
			appendLine(text, "last message packed:      ", lockDate);

			appendLine(text, "cpu time [ms]:            ", android.os.Process.getElapsedCpuTime());

			appendSeparator(text);

			final TraceMonitor traceMonitor = CoreMediator.getEngine();
			// Without an engine, the trace size is reported as 0 and the location block is left
			// out.
			appendLine(text, "location trace size:      ", traceMonitor != null ? traceMonitor.getConnectionMonitor().size() : 0);
			Location location = null;
			if (traceMonitor != null) {
				location = traceMonitor.getConnectionMonitor().getLatestLocation();
			}
			if (location != null) {
				appendLine(text, "provider:                 ", location.getProvider());
				appendLine(text, "time stamp:                ", dateFormat.format(location.getTime()));
				// Coordinates use five decimals, formatted with Locale.US so the decimal separator
				// is a dot.
				appendLine(text, "long/lat:                 ", String.format(Locale.US, "%.5f", location.getLongitude()) + " / " + String.format(Locale.US, "%.5f", location.getLatitude()));
				appendLine(text, "accuracy:                 ", String.valueOf(location.getAccuracy()));
			}

			final String countryCode = CountryCodes.getCountryCode();
			appendLine(text, "country code:                 ", countryCode != null ? countryCode : "N/A");

			appendSeparator(text);
		} catch (Exception e){
			text.append(e.toString());
		}

		return text.toString();
	}
	
	/**
	 * Takes milliseconds and prints the whole-day count followed by formatHms of the full second
	 * count; for example, 90,000,000 ms is 90,000 s, which gives the prefix 1d.
	 */
	private static String formatUptime(final long uptime) {
		final long interval = uptime / 1000;
		return interval / (60L * 60 * 24) + "d" + TimeFormat.formatHms(interval);
	}

	/**
	 * True only when both Lz01 and Lz02 equal LzDebug; if either differs, the result is false.
	 */
	private static boolean showTransferDone() {
		final CoreConfig config = CoreMediator.getClientConfig();
		if (config.getLz01().equals(config.getLzDebug()) && config.getLz02().equals(config.getLzDebug())) {
			return true;
		}
		return false;
	}

	/**
	 * Each overload writes key, tab, value and newline; the key strings carry their own padding
	 * for alignment.
	 */
	private static void appendLine(final StringBuilder builder, final String key, final String value) {
		builder.append(key);
		builder.append("\t");
		builder.append(value);
		builder.append("\n");
	}
	
	private static void appendLine(final StringBuilder builder, final String key, final long value) {
		builder.append(key);
		builder.append("\t");
		builder.append(value);
		builder.append("\n");
	}

	private static void appendLine(final StringBuilder builder, final String key, final boolean value) {
		builder.append(key);
		builder.append("\t");
		builder.append(value);
		builder.append("\n");
	}

	private static void appendSeparator(final StringBuilder builder) {
		builder.append("------------------------------\n");
	}

	@Override
	public SectionHost.Section getSection() {
		return SectionHost.Section.DEBUG;
	}

	@OnClick(R.id.viewDebug_button_sendTrace)
	public void sendDebugMessage() {
		// Clears pending data on the engine, and does nothing when no engine is available.
		final TraceMonitor traceMonitor = CoreMediator.getEngine();
		if(traceMonitor != null) {
			traceMonitor.clearPending();
		}
	}

	@OnClick(R.id.viewDebug_button_export_db)
	public void exportDatabase() {
		// The time stamp only goes into the shared file name; the file itself is the app database,
		// located by the name in the client config.
		final SimpleDateFormat date = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss", Locale.US);
		final String time = date.format(new Date());
		final String sName = "evnedex_" + time + ".db";
		final Utils2.ExportData ex = new Utils2.ExportData();

		ex.text = "Your Database";
		ex.subject = "Traffic Monitor Export: Debug database";
		ex.name = sName;

		final String filepath = getDatabasePath(CoreMediator.getClientConfig().getDbName()).getAbsolutePath();
		ex.file = new File(filepath);

		Utils2.shareExport(ex);
	}

	@Override
	public void onSignalStrengthChanged(SignalInfo si) {

		int networkType = si.getNetworkType();
		// Shows the raw network type number and its readable name, then the full signal info on
		// the next line.
		networkDetails.setText(networkType + " / " + NetworkTypes.getTypeName(networkType) + "\n" + si.toString());

	}

	/**
	 * Cell info and cell location events are received but not displayed.
	 */
	@Override
	public void onCellInfoChanged(CellSnapshot cellSnapshot) {

	}

	@Override
	public void onCellLocationChanged(CellData cdata) {

	}

	protected void copyToClipboard(final String text) {
		final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service, the copy is skipped silently and no toast appears.
		if (clipboard == null) {
			return;
		}
		final ClipData clip = ClipData.newPlainText("TM.DebugActivity", text);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(this, "copied to clipboard", Toast.LENGTH_SHORT).show();
	}
}

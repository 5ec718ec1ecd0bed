/*
 * Shows the device's own signal and data quality beside community values as icon levels, and loads
 * a coverage map into a WebView. onCreate sets up the views, registers a signal listener and
 * starts an asynchronous config task that reports back through the handler. In handleMessage, code
 * 200 or 500 picks a coverage base URL and loads the map. Code 19, onResume and focus changes
 * refresh the icons while signal monitoring is enabled; otherwise the monitoring rows are hidden
 * and the listener is dropped. The chosen coverageUrl is kept so onResume can reload the map.
 */
package com.tm.quality;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;

import com.tm.cell.CellInfoReader;
import com.tm.cell.CellInfoSource;
import com.tm.data.DataSignalSource;
import com.tm.location.DeviceLocationView;
import com.tm.utils.ActivityLauncher;
import com.tm.utils.DialogBuilder;
import com.tm.utils.DialogHelper;
import com.tm.utils.NetworkUtils;
import com.tm.res.DrawableIds;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.monitoring.Monitor;
import com.tm.prefs.local.LocalPrefs;
import com.tm.signal.SignalListener;
import com.tm.signal.SignalManager;

import org.json.JSONArray;

public class QualityActivity extends Activity implements Handler.Callback {
	protected final String logTag = "RO.QualityActivity";

	Handler handler;
	SignalListener signalListener;
	String coverageUrl;
	Runnable refreshTask;
	DataSignalSource dataSignalSource;
	Monitor monitor;
	private ImageView signalMeView;
	private ImageView signalOthersView;
	private ImageView dataMeView;
	private ImageView dataOthersView;
	WebView webView;
	ProgressBar progressBar;

	/**
	 * Maps a percentage to one of six icons by strict thresholds, so exactly 90 gives level 4, and
	 * 10 or less, negatives included, gives level 0.
	 */
	private Drawable getQualityIcon(final double quality) {
		return quality > 90 ? getResources().getDrawable(DrawableIds.ic_network_5) :
				quality > 70 ? getResources().getDrawable(DrawableIds.ic_network_4) :
						quality > 50 ? getResources().getDrawable(DrawableIds.ic_network_3) :
								quality > 30 ? getResources().getDrawable(DrawableIds.ic_network_2) :
										quality > 10 ? getResources().getDrawable(DrawableIds.ic_network_1) :
												getResources().getDrawable(DrawableIds.ic_network_0);
	}

	/**
	 * A null or -99 own signal value counts as unknown and shows the calc placeholder.
	 */
	void updateSignalIcons() {
		Double signalQualityPercent = monitor.getSignalQuality();
		if (signalQualityPercent != null && signalQualityPercent != -99)
			signalMeView.setImageDrawable(getQualityIcon(signalQualityPercent));
		else
			signalMeView.setImageDrawable(getResources().getDrawable(DrawableIds.calc));

		double[] vals = monitor.getCommunityQuality().getSignalValues();
		if (vals != null) {
			// The community value at index 1 is a fraction scaled to a percentage, so 0.75 becomes
			// 75 and shows level 4.
			double valueFromUpToDate = (vals[1] * 100);
			signalOthersView.setImageDrawable(getQualityIcon(valueFromUpToDate));
		} else
			signalOthersView.setImageDrawable(getResources().getDrawable(DrawableIds.calc));
	}

	private void loadCoverageMap(String coverageServiceUrl) {
		// The parameters are built as plain text and later Base64-encoded, URL-safe and unwrapped,
		// so the query is a single token after the question mark.
		String urlParameters = "legendoff=0";

		Location L = Monitor.getLastLocation();
		if (L != null) {
			double lat = L.getLatitude();
			double lon = L.getLongitude();
			// A coordinate of exactly zero on either axis is taken as unknown and left out.
			if (lat != 0. && lon != 0.)
				urlParameters += "&lat=" + lat + "&lon=" + lon;
		}
		int[] mccAndMnc = NetworkUtils.getMccMnc();
		// MCC and MNC are added only when both are positive.
		if (mccAndMnc[0] > 0 && mccAndMnc[1] > 0)
			urlParameters += "&mcc=" + mccAndMnc[0] + "&mnc=" + mccAndMnc[1];

		if (urlParameters.length() > 0)
			urlParameters = "?" + Base64.encodeToString(urlParameters.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

		// With no network the map is not requested; a dialog explains why and the progress bar is
		// hidden.
		if (NetworkUtils.isNetworkAvailable()) {
			if (webView != null)
				webView.loadUrl(coverageServiceUrl + "/index.html" + urlParameters);
		} else {
			DialogBuilder db = new DialogBuilder();
			db.setTitle(getString(StringIds.evnedex_apps_nodataavailable));
			db.setMessage(getString(StringIds.evnedex_network_coverage_dialog_content));
			db.setButton(DialogHelper.defaultButton());
			DialogHelper.showDialog(this, db);
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * Entries look like "code;url;..." and need at least three fields. The current MCC comes from
	 * NetworkUtils and is replaced by the cell-info MCC when that parses as a number. The first
	 * matching entry wins. Any exception is logged and the default URL is returned.
	 */
	private static String parseCoverageUrl(String configData) {
		String coverageServiceUrl = "http://maps.example/maps/coverage";
		try {
			if (configData != null && configData.length() > 0) {
				int cmcc = NetworkUtils.getMccMnc()[0];
				if (NetworkUtils.isCellInfoAvailable()) {
					CellInfoSource infos = new CellInfoReader(Monitor.getContext());
					try {
						cmcc = Integer.valueOf(infos.getMcc());
					} catch (NumberFormatException exception) {
					}
				}
				JSONArray array = new JSONArray(configData);
				for (int i = 0; i < array.length(); i++) {
					String[] arr = array.get(i).toString().split(";");
					if (arr.length > 2) {
						// For example, "310316" covers 310 to 316, so an MCC of 312 returns that
						// entry's URL.
						if (arr[0].length() > 4) { // MCC range: first three digits are the start, the rest the end
							int mccs = Integer.parseInt(arr[0].substring(0, 3));
							int mcce = Integer.parseInt(arr[0].substring(3));
							if (cmcc >= mccs && cmcc <= mcce)
								return arr[1];
						} else {
							if (Integer.parseInt(arr[0]) == cmcc)
								return arr[1];
						}
					}
				}
			}
		} catch (Exception exc) {
			Monitor.logException(exc);
		}
		return coverageServiceUrl;
	}

	void updateDataIcons() {
		Double dataQualityPercent = dataSignalSource.getDataQuality();
		if (dataQualityPercent != null)
			dataMeView.setImageDrawable(getQualityIcon(dataQualityPercent));
		else
			dataMeView.setImageDrawable(getResources().getDrawable(DrawableIds.calc));

		double[] vals = monitor.getCommunityQuality().getDataValues();
		if (vals != null) {
			// The community data value is inverted, so a fraction of 0.2 becomes 80 and shows
			// level 4.
			double valueFromUpToDate = (100 - vals[1] * 100);
			dataOthersView.setImageDrawable(getQualityIcon(valueFromUpToDate));
		} else
			dataOthersView.setImageDrawable(getResources().getDrawable(DrawableIds.calc));
	}

	private void hideTableRows() {
		findViewById(IdRes.tableRow3).setVisibility(TableRow.GONE);
		findViewById(IdRes.tableRow4).setVisibility(TableRow.GONE);
		// Clearing the listener stops signal updates from arriving while monitoring is off.
		SignalManager.setListener(null);
	}

	/**
	 * Codes: 19 refreshes the icons, 200 carries the coverage config, 500 reports that fetching it
	 * failed. Every path returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 19: // monitoring update
				if (LocalPrefs.isSignalMonitoringEnabled()) {
					updateSignalIcons();
					updateDataIcons();
				} else
					hideTableRows();
				break;
			case 200: // coverage configuration received
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("KEY_CONFIG_DATA")) {
					String configData = bundle.getString("KEY_CONFIG_DATA");
					coverageUrl = parseCoverageUrl(configData);
					loadCoverageMap(coverageUrl);
				} else
					loadCoverageMap("http://maps.example/maps/coverage");
				break;
			case 500: // coverage configuration failed
				loadCoverageMap("http://maps.example/maps/coverage");
				break;
			default:
		}
		return false;
	}

	public void onClickUserQualityFeedback(View view) {
		Intent intent = new Intent(getApplicationContext(), QualityUserFeedback.class);
		startActivity(intent);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityLauncher.init();

		// The handler runs on this activity's thread and is passed to the config task, so its
		// results are handled here.
		handler = new Handler(this);

		setContentView(LayoutIds.activity_quality);
		signalMeView = (ImageView) findViewById(IdRes.quality_signal_me_iv);
		signalOthersView = (ImageView) findViewById(IdRes.quality_signal_others_iv);
		dataMeView = (ImageView) findViewById(IdRes.quality_data_me_iv);
		dataOthersView = (ImageView) findViewById(IdRes.quality_data_others_iv);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// 178 of 255 makes the community icons about 70 percent opaque.
			signalOthersView.setAlpha(178);
			dataOthersView.setAlpha(178);
		}

		if (!Monitor.getSettings().isOwnQualityShown()) {
			((TableRow) findViewById(IdRes.tableRow1)).setVisibility(TableRow.GONE);
			((TableRow) findViewById(IdRes.tableRow2)).setVisibility(TableRow.GONE);
		}

		progressBar = (ProgressBar) findViewById(IdRes.progressBar);
		monitor = Monitor.getInstance();
		// The signal listener is registered only when a Monitor instance exists.
		if (monitor != null) {
			signalListener = new SignalStateListener(this);
			SignalManager.setListener(signalListener);
		}

		webView = (WebView) findViewById(IdRes.webview_heatmap);

		if (webView != null) {
			// JavaScript is enabled for the map page.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVisibility(WebView.INVISIBLE);
		}

		webView.setWebViewClient(new CoverageWebViewClient(this));

		// The map loads only after the handler receives code 200 or 500.
		new CoverageConfigTask(handler).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Passing true also clears disk-cached files. Setting the field to null makes later
			// loadCoverageMap calls skip the load.
			webView.clearCache(true);
			webView.removeAllViews();
			webView = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		DeviceLocationView.getInstance(this).update();
		new ConnectivityThread(this).start();

		// The data source is fetched here, before updateDataIcons reads it below.
		dataSignalSource = DataSignalSource.getInstance();

		if (LocalPrefs.isSignalMonitoringEnabled()) {
			SignalManager.setListener(signalListener);

			updateSignalIcons();
			updateDataIcons();
		} else
			hideTableRows();

		if (webView != null && progressBar != null)
			progressBar.setVisibility(ProgressBar.VISIBLE);

		// Reuses the URL chosen from the earlier config, so returning to the screen reloads the
		// map without fetching the config again.
		if (coverageUrl != null && coverageUrl.length() > 0)
			loadCoverageMap(coverageUrl);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Refreshes the icons when the window gains or loses focus, but only while monitoring is
		// enabled.
		if (LocalPrefs.isSignalMonitoringEnabled()) {
			updateSignalIcons();
			updateDataIcons();
		}
	}
}

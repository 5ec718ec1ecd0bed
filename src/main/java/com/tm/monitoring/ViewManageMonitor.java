/*
 * Shows a list of per-app traffic summaries taken from TMCoreMediator. Tapping a row opens that
 * app's trace screen, and a left-to-right fling closes this screen. onResume builds the list: with
 * no monitor it tries to start the service and relaunches this activity, otherwise it refreshes
 * the summaries and installs a new adapter, which onPause drops again. Touches on the list pass
 * through OnTouchListener into a GestureDetector driven by MyGestureDetector. The options menu
 * opens device, debug and preference screens, or info and help dialogs whose controls cancel the
 * dialog through the listener classes.
 */
package com.tm.monitoring;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.device.TabViewDeviceInfo;
import com.tm.device.ViewDebug;
import com.tm.device.ViewDeviceBattery;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.tracing.AppTraceSummary;
import com.tm.tracing.ViewAppTrace;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.List;

public class ViewManageMonitor extends ListActivity {

	// Debug
	private static final String TAG = "RO.Monitor";

	/**
	 * Action set on the intent that opens ViewAppTrace for a tapped row.
	 */
	public static String APP_START = "StartViewManageMonitor";

	// Variables for the GestureDetector.
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Vertical drift in pixels beyond which a fling is no longer treated as a horizontal swipe.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, needed
	 * to close the screen.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	protected GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	protected AlertDialog mResetDialog;
	protected AlertDialog infoDialog;
	protected ListView m_listView;

	private View infoLayout;

	/**
	 * Rebuilt on every onResume and cleared in onPause, so it only lives while the screen is in
	 * the foreground.
	 */
	private ViewManageMonitor_ArrayAdapter aa;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// Any failure here is only logged, so gestureDetector can stay null; onTouchEvent
			// checks for that.
			setContentView(com.tm.view.R.layout.lv_main_trace_app_summary);

			m_listView = getListView();
			m_listView.setTextFilterEnabled(true);
			m_listView.setOnItemClickListener(new ViewManageMonitor.OnItemClickListener());

			gestureDetector = new GestureDetector(new MyGestureDetector());
			gestureListener = new OnTouchListener(gestureDetector);

			// Put on the list itself so that flings over rows reach the detector; list scrolling
			// keeps working because the listener reports a touch as consumed only when the
			// detector does.
			m_listView.setOnTouchListener(gestureListener);

		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

	}

	class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The position is looked up in the mediator's summary list; the adapter's list came
			// from the same getter in onResume, so indexes line up unless the summaries were
			// updated in between.
			TMCoreMediator appTraceTM = TMCoreMediator.getInstance();
			List<AppTraceSummary> tl = appTraceTM.getAppTraceSummaries();

			Intent configIntent = new Intent(getApplicationContext(), ViewAppTrace.class);
			configIntent.setAction(APP_START);
			configIntent.putExtra("UID", tl.get(position).getUID());

			startActivity(configIntent);
		}
	};

	class OnTouchListener implements View.OnTouchListener {
		private final GestureDetector mGestureDetector;

		public OnTouchListener(GestureDetector _gestureDetector) {
			mGestureDetector = _gestureDetector;
		}

		/**
		 * Exceptions from the detector are logged and the touch is reported as not consumed,
		 * letting the list handle it normally.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			boolean bConsumed = false;
			try {
				if (mGestureDetector.onTouchEvent(event)) {
					bConsumed = true;
				}
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
			return bConsumed;
		}
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// left to right swipe
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					finish();
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			TMCoreMediator tmCore = TMCoreMediator.getInstance();

			// With no monitor the service is not running yet. Start it (only if the EULA is
			// accepted) and, once started, relaunch this screen instead of showing an empty list.
			TMMonitor monitor = TMCoreMediator.getMonitor();
			if (monitor == null) {
				boolean started = tmCore.startServiceIfEulaAccepted();

				// Relaunching from the application context rather than the activity is why
				// FLAG_ACTIVITY_NEW_TASK is added.
				Intent intent = new Intent(getApplicationContext(), this.getClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					if (started) getApplicationContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				// Runs whether or not the service started, so without an accepted EULA the screen
				// simply closes.
				finish();
			} else {

				// Refreshed before being read so the new adapter shows current counts each time
				// the screen returns.
				tmCore.updateAppTraceSummaries();

				List<AppTraceSummary> summary = tmCore.getAppTraceSummaries();
				TMFeedback tmf = tmCore.getFeedback();

				aa = new ViewManageMonitor_ArrayAdapter(getApplicationContext(), R.layout.lv_item_trace_app_summary, summary, tmf);

				setListAdapter(aa);
			}

		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

	}

	/**
	 * Receives touches that no view consumed; gestureDetector is null when onCreate failed before
	 * creating it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Dismissed before teardown so a dialog still open when the activity is destroyed is not
		// left attached to a dead window.
		if (infoDialog != null)
			infoDialog.dismiss();
		super.onDestroy();
		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");
	}

	@Override
	public void onPause() {
		super.onPause();
		LOG.dd(TAG, getClass().getSimpleName() + ".onPause() started");

		if (mResetDialog != null)
			mResetDialog.dismiss();

		// Dropped here and recreated by onResume from fresh summaries.
		aa = null;
	}

	class CancelDialog_Listener implements View.OnClickListener {
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void onClick(View v) {
			mDialog.cancel();
		}
	}

	/**
	 * Closes the info dialog first, then hands the activity to Tools.sendEmail as the context for
	 * composing mail.
	 */
	class MailTo_Listener implements View.OnClickListener {
		private final AlertDialog mDialog;
		private final ViewManageMonitor mVms;

		public MailTo_Listener(AlertDialog dialog, ViewManageMonitor vms) {
			mDialog = dialog;
			mVms = vms;
		}

		@Override
		public void onClick(View v) {
			mDialog.cancel();
			Tools.sendEmail(mVms);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent myIntent = null;
		// Fetched up front because both the info and help branches inflate dialog layouts with it.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		int itemId = item.getItemId();
		if (R.id.menu_debug == itemId) {
			myIntent = new Intent(getApplicationContext(), ViewDebug.class);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			// Each branch launches its screen and then returns whatever the superclass reports for
			// the item.
			return super.onOptionsItemSelected(item);
		} else if (R.id.menu_software_info == itemId) {
			myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3); // "3" is
																		// the
																		// Tabnumber
																		// for
																		// Software
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		} else if (R.id.device_device_stats == itemId) {
			myIntent = new Intent(getApplicationContext(), ViewDeviceBattery.class);
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		} else if (R.id.device_network_stats == itemId) {
			myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2); // "2" is
																		// the
																		// Tabnumber
																		// for
																		// Network
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		} else if (R.id.preferences == itemId) {
			myIntent = new Intent(getApplicationContext(), PreferenceSettings.class);
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		} else if (R.id.info == itemId) {
			infoLayout = inflater.inflate(R.layout.info_dialog, (ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			String sVersionName;
			// If the package lookup throws, the code stays 0 and the name becomes "unknown". For
			// example, name 2.1 and code 21 give "version 2.1 (vc 21)".
			int iVersionCode = 0;

			try {
				PackageManager pm = TMCoreMediator.getAppContext().getPackageManager();
				PackageInfo pi = pm.getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);
				sVersionName = pi.versionName;
				iVersionCode = pi.versionCode;
			} catch (Exception e) {
				sVersionName = "unknown";
			}

			infoDialog = builder.create();

			TextView versionView = (TextView) infoLayout.findViewById(R.id.app_version_long);

			if (versionView != null) {
				versionView.setText("version " + sVersionName + " (vc " + iVersionCode + ")");
			}

			infoDialog.show();
			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			// The OK button cancels the dialog.
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));
			RelativeLayout lMailTo = (RelativeLayout) infoLayout.findViewById(R.id.email);
			// Tapping the email row closes the dialog and starts composing mail.
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog, this));

			return super.onOptionsItemSelected(item);
		} else if (R.id.help == itemId) {
			// The help dialog reuses infoLayout and infoDialog, so onDestroy dismisses whichever
			// dialog was opened last.
			infoLayout = inflater.inflate(R.layout.help_dialog_symbols, (ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);
			infoDialog = builder.create();

			infoDialog.show();
			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

}

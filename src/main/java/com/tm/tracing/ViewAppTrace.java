/*
 * Shows the traffic history of one app, picked by the "UID" intent extra, as a list of aggregated
 * time periods under a header with the app's name and icon. onCreate looks up the matching
 * AppTraceSummary from TMCoreMediator and builds the header text. When no aggregated data exists
 * it shows only an explanatory header; otherwise it binds the periods to
 * ViewAppTrace_ArrayAdapter. The displayhelp flag set in onCreate decides in onCreateOptionsMenu
 * whether the help item appears, and the info and help items share the infoDialog field that
 * onDestroy dismisses. A left-to-right fling finishes the activity.
 */
package com.tm.tracing;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.device.TabViewDeviceInfo;
import com.tm.device.ViewDebug;
import com.tm.device.ViewDeviceBattery;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.view.R;

import java.util.List;


public class ViewAppTrace extends ListActivity {

	// tags
	private static final String TAG = "RO.DataTrace";

	// gesture support
	protected GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Fling thresholds checked by MyGestureDetector.onFling: distance and vertical drift in
	 * pixels, velocity in pixels per second as GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// params
	public static String APP_START = "AppStart";

	// data members
	protected int UID;
	protected String PackageName;
	protected AlertDialog infoDialog;
	private View infoLayout;
	/**
	 * Cleared in onCreate when no aggregated periods exist; onCreateOptionsMenu, which runs after
	 * onCreate, then hides the help item.
	 */
	private boolean displayhelp = true;

	protected PackageManager pm;



	private ViewAppTrace_ArrayAdapter aa;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before the try block, so the service start is attempted even if building the
		// views below fails.
		TMCoreMediator.getInstance().startServiceIfEulaAccepted();

		// Any failure below is only logged; the activity stays open with whatever views were set
		// up before it.
		try {
			RelativeLayout newView = new RelativeLayout(this);
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(R.layout.lv_app_trace_timeperiods_header, newView, true);

			setTitle(R.string.evnedex_app_history_window_title);
			TextView header = (TextView) newView.findViewById(R.id.TrafficViewHeader);

			pm = getPackageManager();
			Resources res = getResources();

			ListView lv = getListView();

			// prepare input and output
			UID = getIntent().getIntExtra("UID", 0);
			String sName;

			// find the summary belonging to this uid
			List<AppTraceSummary> list = TMCoreMediator.getInstance().getAppTraceSummaries();
			AppTraceSummary mySummary = null;

			// The first summary with an equal UID wins; if none matches, mySummary stays null and
			// the fallback header below is used.
			for (AppTraceSummary sum : list) {
				if (sum.getUID() == UID) {

					mySummary = sum;
					break;
				}
			}

			if (mySummary == null || mySummary.getAggregatedTimePeriods() == null) {
				// Without aggregated data only the header is shown and the adapter is null, so the
				// list has no rows; UID 6 gets the fixed system traffic text, any other UID the
				// could-not-resolve message.
				if (UID == 6) { // system traffic category
					sName = "System Traffic\r\n\r\nThe \"System Traffic\" category summarizes system internal traffic as e.g. Youtube streams transferred by the media server, since a per-application analysis of such traffic is not available on most Android platforms.\r\n\r\nAggregations over different time periods are not supported for this category.";
				} else {
					sName = "Could not resolve package name for uid " + UID + ".";
				}
				header.setText(sName);
				header.setTextColor(res.getColor(R.color.white));

				lv.addHeaderView(newView);
				lv.setTextFilterEnabled(true);
				lv.setAdapter(null);
				displayhelp = false;

			} else {
				PackageName = mySummary.getPackageName();

				if (UID < 9) { // low uids only show the summary's display name
					sName = mySummary.getDisplayName();
				} else {
					String sUidName;
					// For UID 9 and up the header starts with the package manager's name for the
					// UID; if that is null, the summary's package and display name are used
					// instead, e.g. "pkg\r\nUID = 10050\r\n-Label".
					if (pm != null) {
						sUidName = pm.getNameForUid(UID);
					} else {
						sUidName = null;
					}

					if (sUidName == null) {
						sName = PackageName + "\r\n" + "UID = " + UID + "\r\n-" + mySummary.getDisplayName();
					} else {
						sName = pm.getNameForUid(UID) + "\r\n" + "UID = " + UID;

						try {
							// append the labels of all installed applications sharing this uid
							for (ApplicationInfo ai : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
								if (ai.uid == UID) {
									try {
										sName = sName + "\r\n-" + pm.getApplicationLabel(ai);
									} catch (Exception ex1) {
										sName = sName + "\r\n-" + ex1.toString(); // and continue
									}
								}
							}
						} catch (Exception ex2) {
							sName = sName + "\r\n   " + ex2.toString(); // and continue
						}
					}
				}
				header.setText(sName);

				// Grey marks UIDs that Trace.isSystem reports as system, orange all others.
				if (Trace.isSystem(UID)) {
					header.setTextColor(res.getColor(R.color.grey));
				} else {
					header.setTextColor(res.getColor(R.color.evnedex_orange));
				}

				// A missing icon view or icon is only logged at info level; the header text still
				// shows.
				try {
					ImageView image = (ImageView) newView.findViewById(R.id.ImageTrafficView);
					image.setImageDrawable(mySummary.getDisplayIcon());
				} catch (Exception ex) {
					LOG.ii(TAG, this.getClass().getSimpleName() + ".onCreate: " + ex.toString());
				}

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (pm == null) {
							return;
						}
						// Position 0 is the header view added below; the details settings open
						// only when the UID maps to exactly one package, since a shared UID has no
						// single app to show.
						String[] packages = pm.getPackagesForUid(UID);

						// the header opens the app details settings if the uid maps to a single package
						if (position == 0 && UID > 9 && packages != null && packages.length == 1) {
							ToolsApi.startIntentAppDetailsSettings(getApplicationContext(), packages[0]);
						}
					}
				});

				// implement gesture support
				gestureDetector = new GestureDetector(new MyGestureDetector());
				gestureListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (gestureDetector != null) {
							return gestureDetector.onTouchEvent(event);
						}
						return false;
					}
				};

				// add the header
				lv.addHeaderView(newView);

				// supply data to the list view
				aa = new ViewAppTrace_ArrayAdapter(this, R.layout.lv_app_trace_timeperiods, mySummary.getAggregatedTimePeriods());
				lv.setAdapter(aa);
				lv.setTextFilterEnabled(true);

				lv.setOnTouchListener(gestureListener);
			}

		} catch (Exception ex) {
			LOG.stackTrace(TAG, ex, "onCreate");
		}
	}

	@Override
	public void onDestroy() {
		// Dismissed first so an open info or help dialog does not outlive the activity's window.
		if (infoDialog != null)
			infoDialog.dismiss();
		super.onDestroy();
		// detach the app icons from their callbacks
		List<AppTraceSummary> list = TMCoreMediator.getInstance().getAppTraceSummaries();
		for (AppTraceSummary sum : list) {
			Drawable icon = sum.getDisplayIcon();
			if (icon != null) {
				icon.setCallback(null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// gestureDetector is null when onCreate took the no-data branch or failed early, so
		// touches then go unhandled.
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		}
		return false;
	}

	// menu related
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu); // Inflate the menu; this adds items to the action bar if it is present.

		if (displayhelp == false) { // help is only offered for the aggregated views
			menu.findItem(R.id.help).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int itemId = item.getItemId();
		// Each branch starts its screen and returns the superclass result; the contentselector
		// extra picks the content shown by TabViewDeviceInfo, 3 for software and 2 for network
		// information.
		if (R.id.menu_debug == itemId) {
			// start ViewDebug
			Intent myIntent = new Intent(getApplicationContext(), ViewDebug.class);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		}
		if (R.id.menu_software_info == itemId) {
			// software information
			Intent myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3); // int view = software information
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		}
		if (R.id.device_device_stats == itemId) {
			// device battery statistics
			Intent myIntent = new Intent(getApplicationContext(), ViewDeviceBattery.class);
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		}
		if (R.id.device_network_stats == itemId) {
			// network information
			Intent myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2); // int view = network information
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		}
		if (R.id.preferences == itemId) {
			// preferences
			Intent myIntent = new Intent(getApplicationContext(), PreferenceSettings.class);
			startActivity(myIntent);
			return super.onOptionsItemSelected(item);
		}
		if (R.id.info == itemId) {
			// display the info box
			infoLayout = inflater.inflate(R.layout.info_dialog, (ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			String sVersionName;
			// If the package lookup fails the text reads "version unknown (vc 0)"; on success,
			// name 2.1 and code 21 give "version 2.1 (vc 21)".
			int iVersionCode = 0;
			try {
				PackageInfo packageInfo = TMCoreMediator.getAppContext().getPackageManager().getPackageInfo(
						TMCoreMediator.getAppContext().getPackageName(), 0);

				sVersionName = packageInfo.versionName;
				iVersionCode = packageInfo.versionCode;

			} catch (Exception ex) {
				sVersionName = "unknown";
			}

			infoDialog = builder.create();
			TextView tv = (TextView) infoLayout.findViewById(R.id.app_version_long);
			if (tv != null) {
				tv.setText("version " + sVersionName + " (vc " + iVersionCode + ")");
			}

			// The buttons are wired after show(); each listener keeps its own dialog instance, so
			// a later dialog replacing infoDialog does not change them.
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			// register functionality

			// - mail to
			RelativeLayout lMailTo = (RelativeLayout) infoLayout.findViewById(R.id.email);
			// Tapping the email row cancels the dialog before Tools.sendEmail runs with this
			// activity.
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog, this));

			return super.onOptionsItemSelected(item);
		}
		if (R.id.help == itemId) {
			// display the help box
			infoLayout = inflater.inflate(R.layout.help_dialog_symbols_apptrace, (ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			infoDialog = builder.create();

			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	
	// helpers related to the options menu functionality
	class CancelDialog_Listener implements android.view.View.OnClickListener {
		/**
		 * Dialog closed with cancel() on click; used by the OK button of both the info and the
		 * help dialog.
		 */
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			this.mDialog = dialog;
		}

		@Override
		public void onClick(View v) {
			this.mDialog.cancel();
		}
	}

	class MailTo_Listener implements android.view.View.OnClickListener {
		private final AlertDialog mDialog;

		/**
		 * Activity handed to Tools.sendEmail on click.
		 */
		private final ViewAppTrace mVms;

		public MailTo_Listener(AlertDialog dialog, ViewAppTrace vms) {
			this.mDialog = dialog;
			this.mVms = vms;
		}

		@Override
		public void onClick(View v) {
			this.mDialog.cancel();
			Tools.sendEmail(this.mVms);
		}
	}

	// helper functionality for the gesture handling
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling drifting more than SWIPE_MAX_OFF_PATH vertically is ignored; otherwise,
				// moving from x=100 to x=300 (200 > 120) at 500 px/s (> 200) finishes the
				// activity, while the mirrored right-to-left swipe does nothing.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// right to left swipe
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					finish();
				}
			} catch (Exception ex) {
				// nothing
			}
			// The fling is always reported as unhandled, even after finish(); any exception from
			// the event data is swallowed above.
			return false;
		}
	}

}

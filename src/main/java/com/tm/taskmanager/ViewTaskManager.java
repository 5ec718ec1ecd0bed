/*
 * Lists the user-app processes that are running in the background or as services, with their
 * memory use, and lets the user select and kill them. getItemsThread shows a progress dialog and
 * runs getItems on a new thread. getItems builds a fresh list sorted by label and swaps it into
 * m_ItemList. It then calls updateListView, which posts UpdateListView to the UI thread to refill
 * the adapter, dismiss the dialog and show free memory. The kill button kills the selected entries
 * and then reloads the list this way, and the navigation buttons open other screens and close this
 * one.
 */
package com.tm.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.device.TabViewDeviceInfo;
import com.tm.device.ViewDebug;
import com.tm.device.ViewDeviceBattery;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.ViewManageMonitorSummary;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.speedtest.SpeedTest;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;
import com.tm.voice.ViewVoice;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewTaskManager extends ListActivity {

	// not static
	protected ListView m_listView;

	protected List<AppProcess_ListItem> m_ItemList;
	protected AppProcess_ArrayAdapter m_ArrayAdapter;
	protected ProgressDialog m_ProgressDialog = null;
	
	/**
	 * Counts every running process, including those filtered out of the list; shown only in the
	 * fallback header text.
	 */
	protected int iTotalTasks;
	/**
	 * Sum of the listed items' memory in kB, rebuilt on each getItems pass.
	 */
	protected int iTotalMemorykBytes;

	private static final String TAG = "RO.TaskManager";
	
	private Runnable viewItems;
	
	// Dialog
	protected AlertDialog infoDialog;
	
	// View for the info and help dialogs
	private View infoLayout;	
	
	/**
	 * Orders items ascending by application label using the default locale's collation rules.
	 */
	protected static final Comparator<AppProcess_ListItem> ComparatorTitle = new Comparator<AppProcess_ListItem>() {
		private final Collator collator = Collator.getInstance();

		public int compare(AppProcess_ListItem _rhs, AppProcess_ListItem _lhs) {
			return collator.compare(_rhs.sApplicationLabel, _lhs.sApplicationLabel);
		}
	};

	/**
	 * Orders items ascending by memory size in kB.
	 */
	protected static final Comparator<AppProcess_ListItem> ComparatorSize = new Comparator<AppProcess_ListItem>() {
		private final Collator collator = Collator.getInstance();

		public int compare(AppProcess_ListItem _rhs, AppProcess_ListItem _lhs) {
			return Integer.valueOf(_rhs.iMemSizekBytes).compareTo(Integer.valueOf(_lhs.iMemSizekBytes));
		}
	};
	
	// Main start action
	public static final String APP_START =
			"ViewTaskManager.Start";

	/**
	 * Lets the start_options view open the menu that onCreateOptionsMenu inflates.
	 */
	@Override
	public void onAttachedToWindow() {
		View optionsMenu = findViewById(R.id.start_options);
		optionsMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openOptionsMenu();
			}
		});
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, since Android rejects window
		// features requested after content is added.
		super.onCreate(savedInstanceState);

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// get the data we display here
		m_ItemList = new ArrayList<AppProcess_ListItem>();

		// Set the main view
		setContentView(R.layout.lv_main_taskmanager);

		// create the adapter for the list box and assign it to the list box
		m_ArrayAdapter = new AppProcess_ArrayAdapter(getApplicationContext(), R.layout.lv_item_taskmanager_app_process, m_ItemList);
		setListAdapter(m_ArrayAdapter);

		// get the list in order to set the array adapter
		m_listView = getListView();
		m_listView.setItemsCanFocus(false);
		// Multiple choice lets several processes be marked at once for the kill button.
		m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// add the click listener to the button in order to clear all selected items
		Button btClear = (Button) findViewById(R.id.button_clear);
		// Clears the selection flags on the items themselves and redraws through updateListView.
		btClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_ItemList == null)
					return;
				for (AppProcess_ListItem item : m_ItemList) {
					item.IsSelected = false;
				}
				updateListView();
			}
		});

		// add the click listener to the button in order to kill all selected
		// items
		Button btKill = (Button) findViewById(R.id.button_kill);
		btKill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is reloaded after killing so that killed processes drop out and the
				// memory totals are recomputed.
				killSelectedApps();
				getItemsThread(true);
			}
		});

		View startMonitor = findViewById(R.id.start_traffic);
		startMonitor.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		
		// A failure while starting the first load is only logged, so the buttons below are still
		// wired.
		try {
			getItemsThread(true);
		}
		catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

		View startSpeedTest = findViewById(R.id.start_speedtest);
		startSpeedTest.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Each navigation button starts its target screen and then calls finish,
						// so this screen is not left on the back stack.
						Intent startIntent = new Intent(
								getApplicationContext(), 
								SpeedTest.class);
						startActivity(startIntent);
						finish();
					}
				});

		View startTraffic = findViewById(R.id.start_traffic);
		startTraffic.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent startIntent = new Intent(
								getApplicationContext(), 
								ViewManageMonitorSummary.class);
						startActivity(startIntent);
						finish();
					}
				});
		
		View startVoice = findViewById(R.id.start_voice);
		startVoice.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent startIntent = new Intent(
								getApplicationContext(), 
								ViewVoice.class);
						startActivity(startIntent);
						finish();
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu);
		return true;
	}

	/**
	 * Respond to options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		Intent myIntent = null;
		AlertDialog.Builder builder = null;
		boolean rtn;

		int id = item.getItemId();
		if (R.id.menu_debug == id) {
			myIntent = new Intent(getApplicationContext(),
					ViewDebug.class);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			rtn = super.onOptionsItemSelected(item);
		} 
		else if (R.id.menu_software_info == id) {
			myIntent = new Intent(getApplicationContext(), 
						TabViewDeviceInfo.class);
			// The extra's value selects which content TabViewDeviceInfo shows: 3 here for software
			// info, 2 for network stats below.
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			rtn = super.onOptionsItemSelected(item);
		} 
		else if (R.id.device_device_stats == id) {

			myIntent = new Intent(getApplicationContext(), 
						ViewDeviceBattery.class);
			startActivity(myIntent);
			rtn = super.onOptionsItemSelected(item);
		} 
		else if (R.id.device_network_stats == id) {

			myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			rtn = super.onOptionsItemSelected(item);
		} 
		else if (R.id.preferences == id) {

			myIntent = new Intent(getApplicationContext(),
					PreferenceSettings.class);
			startActivity(myIntent);
			rtn = super.onOptionsItemSelected(item);
		} 
		else if (R.id.info == id) {

			infoLayout = inflater.inflate(R.layout.info_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			String sVersionName;
			// If the package lookup throws, the name becomes "unknown" and the code stays 0,
			// giving "version unknown (vc 0)".
			int iVersionCode = 0;
			try {
				PackageInfo packageInfo = TMCoreMediator.getAppContext()
						.getPackageManager()
						.getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);
				sVersionName = packageInfo.versionName;
				iVersionCode = packageInfo.versionCode;
			} catch (Exception e) {
				sVersionName = "unknown";
			}

			infoDialog = builder.create();
			TextView tv = (TextView) infoLayout
					.findViewById(R.id.app_version_long);
			if (tv != null) {
				tv.setText("version " + sVersionName + " (vc " + iVersionCode
						+ ")");
			}
			// The dialog is shown before its buttons get listeners, which works because the
			// buttons are looked up in infoLayout, the view already set on the builder.
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			RelativeLayout lMailTo = (RelativeLayout) infoLayout
					.findViewById(R.id.email);
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog, this));
			rtn = super.onOptionsItemSelected(item);
		} 
		else if (R.id.help == id) {

			infoLayout = inflater.inflate(R.layout.help_dialog_taskmanager,
					(ViewGroup) findViewById(R.id.layout_root));
			builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			infoDialog = builder.create();
			infoDialog.show();

			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));
			rtn = super.onOptionsItemSelected(item);
		} 
		else {
			rtn = super.onOptionsItemSelected(item);
		}

		// Every branch returns the superclass result rather than true.
		return rtn;
	}

	/**
	 * Kills all user-added applications that are selected in the list.
	 */
	protected void killSelectedApps() {
		// Items are killed one at a time; a failure on one item is logged and the loop moves on to
		// the next.
		if (m_ItemList == null)
			return;
		for (AppProcess_ListItem item : m_ItemList) {
			if (!item.IsSelected) {
				continue;
			}
			try {
				// The app's own process is skipped with a toast instead of being killed.
				if (android.os.Process.myPid() == item.m_rapi.pid) {
					Toast.makeText(getBaseContext(),
							"Cannot kill own process.", Toast.LENGTH_LONG)
							.show();
					continue;
				}
				ActivityManager activityManager;
				activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				String sPackageName = null;
				// get the package name
				if (item.m_appInfo != null) {
					// Package name sources are tried in this order: ApplicationInfo, the first
					// entry of the process's package list, the single package for its uid, and
					// finally the process name.
					sPackageName = item.m_appInfo.packageName;
				} else {
					LOG.ww(TAG, "Task Killer: Could not get package name via ApplicationInfo.");
					// the package name was null. maybe it could not get ApplicationInfo
					// 1. check the package names
					if (item.m_rapi.pkgList == null || item.m_rapi.pkgList.length < 1) {
						// 2. check the user id
						PackageManager pm = getPackageManager();
						int myUid = item.m_rapi.uid;
						String[] sPackages = pm.getPackagesForUid(item.m_rapi.uid);
						// If a uid is shared by several packages or maps to none, no single
						// package can be chosen, so the process name is used instead.
						if (sPackages == null || sPackages.length != 1) {
							sPackageName = item.m_rapi.processName;
							LOG.ww(TAG, "   => did not get unique package name for uid " + myUid + ", use process name " + sPackageName);
						} else {
							if (sPackages.length == 1) {
								sPackageName = sPackages[0];
							}
						}
					} else {
						// just take first package name
						sPackageName = item.m_rapi.pkgList[0];
					}
				}
				// kill background processes
				activityManager.killBackgroundProcesses(sPackageName);
			} catch (Exception e) {
				LOG.ii(TAG, "Could not kill " + item.sApplicationLabel);
			}
		}
	}

	protected void updateListView() {
		// getItems runs on a worker thread, so the adapter update is posted to the UI thread.
		runOnUiThread(UpdateListView);
	}

	/**
	 * Refills the adapter from m_ItemList, dismisses the progress dialog and writes a memory
	 * summary into the header.
	 */
	private final Runnable UpdateListView = new Runnable() {
		public void run() {
			// if the list exists: refill the adapter with its entries
			if (m_ItemList != null) {
				// update array-adapter
				m_ArrayAdapter.notifyDataSetChanged();
				// Detaches the old items' icon drawables before the adapter drops them, so the
				// drawables no longer hold a callback to a view.
				for (AppProcess_ListItem item: m_ArrayAdapter.m_Items) {
					if (item.ApplicationIcon != null) {
						item.ApplicationIcon.setCallback(null);
					}
				}
				m_ArrayAdapter.clear();
				for (int i = 0; i < m_ItemList.size(); i++) {
					m_ArrayAdapter.add(m_ItemList.get(i));
				}
			}
			// remove progress dialog
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			// notify list adapters
			m_ArrayAdapter.notifyDataSetChanged();

			TextView tv = (TextView) ViewTaskManager.this.findViewById(R.id.tv_lv_general_header_left_2);
			String sMem;
			try {
				ActivityManager actvityManager = (ActivityManager) ViewTaskManager.this
						.getBaseContext().getSystemService(
								Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
				actvityManager.getMemoryInfo(mInfo);
				// availMem is divided by 1048576 in integer arithmetic, so 157286400 bytes shows
				// as "free memory: 150 MB"; Math.round has nothing left to round.
				sMem = "free memory: "
						+ Math.round((double) (mInfo.availMem / 1048576L))
						+ " MB";
				tv.setText(sMem);
			} catch (Exception en) {
				// Fallback summary; for example, 12 processes and 51200 kB gives "12 Tasks, 50
				// MB".
				sMem = "" + iTotalTasks + " Tasks, " + (iTotalMemorykBytes / 1024) + " MB";
				tv.setText(sMem);
			}
		}
	};

	/**
	 * Starts a new thread that will update the list view.
	 * 
	 * @param bShowProgressDialog
	 *            if set, the progress dialog will be displayed.
	 */
	protected void getItemsThread(boolean bShowProgressDialog) {
		// Passing false reloads without a dialog, but UpdateListView still checks
		// m_ProgressDialog, so a dialog must have been created earlier.
		if (bShowProgressDialog) {
			this.m_ProgressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data ...", true);
		}
		viewItems = new Runnable() {
			public void run() {
				getItems();
			}
		};
		// getItems runs off the UI thread because querying processes and building items can be
		// slow.
		Thread thread = new Thread(null, viewItems, "MagentoBackground");
		thread.start();
	}

	/**
	 * Updates the list of items.
	 */
	protected void getItems() {
		// new item list
		try {
			ArrayList<AppProcess_ListItem> newItems = new ArrayList<AppProcess_ListItem>();
			PackageManager pm = getPackageManager();
			ActivityManager actvityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> rapis = actvityManager.getRunningAppProcesses();
			// Counted before filtering, so this includes system and foreground processes that are
			// not listed.
			iTotalTasks = rapis.size();
			iTotalMemorykBytes = 0;
			for (ActivityManager.RunningAppProcessInfo rapi : rapis) {
				if (rapi == null) {
					continue;
				}
				try {
					// Uids from 10000 upward belong to installed applications on Android; lower
					// uids are system processes.
					if (rapi.uid >= 10000) { // consider only user task
						if (rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
						 || rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
							// Only background and service processes are listed, so visible and
							// foreground apps are never offered for killing.
							AppProcess_ListItem item = new AppProcess_ListItem(pm, actvityManager, rapi);
							newItems.add(item);
							iTotalMemorykBytes += item.iMemSizekBytes;
						}
					}
				}
				catch (Exception en) {
					// An item that fails to build is skipped, and the rest of the list is still
					// produced.
					LOG.stackTrace(TAG, en, "could not create item");
				}
			}
			// sort by title
			Collections.sort(newItems, ComparatorTitle);
			// update item list
			m_ItemList = newItems;
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "could not get entries");
		}

		// Runs even when loading failed, so the progress dialog is still dismissed and the header
		// refreshed.
		updateListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the icon callbacks of the last loaded items when the screen is destroyed, as
		// UpdateListView does for the adapter's items before clearing it.
		for (AppProcess_ListItem item : m_ItemList) {
			if (item.ApplicationIcon != null) {
				item.ApplicationIcon.setCallback(null);
			}
		}
	}

	/**
	 * Closes the dialog it was built with when its button is clicked.
	 */
	class CancelDialog_Listener implements View.OnClickListener {

		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			this.mDialog = dialog;
		}

		// Cancel the dialog.
		public void onClick(View v) {
			this.mDialog.cancel();
		}
	}

	// E-Mail support
	class MailTo_Listener implements View.OnClickListener {

		private final AlertDialog mDialog;
		private final ViewTaskManager mVms;

		public MailTo_Listener(AlertDialog dialog, ViewTaskManager vms) {
			this.mDialog = dialog;
			this.mVms = vms;
		}

		public void onClick(View v) {
			this.mDialog.cancel();
			Tools.sendEmail(this.mVms);
		}
	}

}

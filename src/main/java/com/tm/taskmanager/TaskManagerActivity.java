package com.tm.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.tm.location.DeviceLocationView;
import com.tm.ui.ActivityLauncher;
import com.tm.ui.DialogBuilder;
import com.tm.ui.DialogHelper;
import com.tm.resources.IdRes;
import com.tm.resources.LayoutIds;
import com.tm.resources.StringIds;
import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This activity frames the task manager graphical user interface GUI.
 */
public class TaskManagerActivity extends ListActivity {
	/** Comparator used to sort the process list */
	protected final static Comparator primaryComparator = new ImportanceComparator();
	/** Alternative process comparator */
	protected final static Comparator secondaryComparator = new MemoryComparator();

	/** Adapter used to handle the main list view */
	protected ProcessAdapter adapter;
	/** Main process list */
	protected List processes;
	/** Main list view */
	protected ListView listView;
	/** Progress dialog used to give feedback whilst a job is taking place */
	protected AlertDialog progressDialog = null;

	/** Number of running processes */
	protected int processCount;

	/** Total memory usage for statistical purposes */
	protected int totalMemory;

	// Updates the list on the UI thread
	private final Runnable refreshAction = new UiRefreshRunnable(this);

	/**
	 * Kept so the runnable given to the worker thread stays reachable from the activity.
	 */
	private Runnable backgroundTask;

	// What the background task will be doing, used by the progress dialog so we
	// know what it's doing
	private int waitAction = 1, processingAction = 2;

	// Starts a new background task showing the progress dialog
	private void startBackgroundTask(int action) {

		// Any other action value shows no dialog but still starts the loader.
		DialogBuilder db = new DialogBuilder();

		if (action == waitAction) {
			db.setMessage(getString(StringIds.evnedex_speedo_wait_for_feedback));
			db.setIndeterminate();
			progressDialog = DialogHelper.createDialog(this, db);
			progressDialog.show();
		} else if (action == processingAction) {
			db.setMessage(getString(StringIds.evnedex_taskmanager_processing));
			db.setIndeterminate();
			progressDialog = DialogHelper.createDialog(this, db);
			progressDialog.show();
		}
		backgroundTask = new BackgroundLoader(this);
		// always use background thread
		new Thread(null, backgroundTask, "MagentoBackground").start();
	}

	// Notifies UI that it needs to be updated
	private void updateList() {
		// Views may only be touched on the UI thread, so callers on other threads go through this.
		this.runOnUiThread(refreshAction);
	}

	// Loads the running processes into the class as a list
	protected final void loadProcesses() {
		try {
			final List process = new ArrayList();
			final PackageManager pm = getPackageManager();
			final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
			// Counts every reported process, including system and null entries, while the list
			// below keeps only the filtered ones.
			processCount = apps.size();
			totalMemory = 0;
			for (ActivityManager.RunningAppProcessInfo appProcess : apps) {
				if (appProcess == null)
					continue;
				try {
					// Process is from an application
					if (appProcess.uid >= android.os.Process.FIRST_APPLICATION_UID && (appProcess.importance == 400 || appProcess.importance == 300)) {
						final RunningProcess runningProcess = new RunningProcess(pm, activityManager, appProcess);
						// Add to List
						process.add(runningProcess);
						// Sum the memory
						totalMemory += runningProcess.memory;
					}
				} catch (Exception e) {
				}
			}
			// Sorted before publishing, so the list is always seen in primary order.
			Collections.sort(process, primaryComparator);
			processes = process;
		} catch (Exception e) {
		}
		// Runs even when loading failed, leaving the previous list in place.
		updateList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before the adapter is created below, which receives this list.
		processes = new ArrayList();
		setContentView(LayoutIds.activity_taskmanager);

		ActivityLauncher.init();
		DialogHelper.init(this);

		if (!Monitor.getInstance().isEnabled()) {
			DialogHelper.showStartDialog(this);
		}

		final ImageView refresh = (ImageView) findViewById(IdRes.evnedex_tasks_refresh_iv);
		final ImageView stop = (ImageView) findViewById(IdRes.evnedex_tasks_stop_iv);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 0.8 * 255 truncates to 204, matching the 0xCC alpha of the color filter.
			refresh.setAlpha((int) (0.8 * 255));
			stop.setAlpha((int) (0.8 * 255));
		} else {
			refresh.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
			stop.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
		}

		DeviceLocationView.getInstance(TaskManagerActivity.this).refresh();

		// Load the UI
		adapter = new ProcessAdapter(getApplicationContext(), LayoutIds.lv_item_taskmanager_app_process, processes);
		setListAdapter(adapter);
		listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Gets the processes
		try {
			startBackgroundTask(waitAction);
		} catch (Exception e) {
		}

		// The launcher is started only when monitoring is disabled, after the start dialog has
		// been requested.
		if (!Monitor.getInstance().isEnabled()) {
			new ActivityLauncher();
			ActivityLauncher.launch(this);
		}
	}

	// Detaches the drawable callbacks of the process icons
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the callbacks stops the icons from holding references to views of this
		// activity. Every element must be a RunningProcess.
		for (RunningProcess task : (List<RunningProcess>) processes) {
			if (task.icon != null)
				task.icon.setCallback(null);
		}
	}

	/** OnClick method deselects all processes of the list view */
	public void onclick_delete(View view) {
		final List processes = this.processes;
		if (processes != null) {
			// The loop header clears each selected flag, so the body is empty.
			for (final Iterator iterator = processes.iterator(); iterator.hasNext(); ((RunningProcess) iterator.next()).selected = false) {
			}
			updateList();
		}
	}

	/** OnClick method Stops running processes */
	public void onlick_stop(View view) {

		final List processes = this.processes;
		if (processes != null) {
			for (final Iterator iterator = processes.iterator(); iterator.hasNext();) {
				final RunningProcess process = (RunningProcess) iterator.next();
				if (process.selected) {
					try {
						// Stopping the own process would end this activity, so it is skipped with
						// a notice.
						if (android.os.Process.myPid() == process.info.pid) {
							Toast.makeText(this.getBaseContext(), "Cannot kill own process.", Toast.LENGTH_LONG).show();
							continue;
						}
						final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						String pkgName = null;
						// Package lookup order: application info, then the first package of the
						// process, then the uid's package if exactly one exists, else the process
						// name.
						if (process.appInfo != null) {
							pkgName = process.appInfo.packageName;
						} else if (process.info.pkgList != null && process.info.pkgList.length > 0) {
							pkgName = process.info.pkgList[0];
						} else {
							final PackageManager pm = getPackageManager();
							final String uid = process.info.uid + "";
							String [] pkgs = pm.getPackagesForUid(process.info.uid);
							if (pkgs != null && pkgs.length == 1) {
								pkgName = pkgs[0];
							} else {
								pkgName = process.info.processName;
								String debug = "   => did not get unique package name for uid " + uid + ", use process name " + pkgName;
							}
						}
						// Needs the KILL_BACKGROUND_PROCESSES permission and only affects
						// background processes.
						activityManager.killBackgroundProcesses(pkgName);
					} catch (final Exception exception) {
						String s = "Could not kill " + process.name;
					}
				}
			}

		}
		// Reloads the list afterwards, even when nothing was selected.
		this.startBackgroundTask(processingAction);
	}
}

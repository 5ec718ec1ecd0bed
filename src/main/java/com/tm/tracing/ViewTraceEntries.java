/*
 * Shows the detailed trace entries of one app, picked by the "UID" intent extra, as a list under a
 * header of debug statistics. onCreate asks the monitor's Trace for the entries of that UID and
 * looks up the app's package, name and icon in the AppTraceSummary list. It builds the header from
 * entry counts and the latest database restore and backup times and info. The entries are bound to
 * ViewTraceEntries_ArrayAdapter; a tap on the header opens the app's details settings and a
 * left-to-right fling finishes the activity.
 */
package com.tm.tracing;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.ToolsApi;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.List;


public class ViewTraceEntries extends ListActivity {

	// tags
	private static final String TAG = "RO.DataTrace";

	// gesture support
	protected GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// params
	public static String APP_START = "AppStart";

	// data members
	protected int UID;
	protected String PackageName;

	private ViewTraceEntries_ArrayAdapter aa;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prepare input and output
		Trace myTrace = TMCoreMediator.getMonitor().getAppDataTrace();
		Intent intent = getIntent();
		UID = intent.getIntExtra("UID", 0);
		String sAppName = null;
		List<ViewTraceEntries_ListElement> myTraceEntries;
		// A null result leaves the activity without header, adapter or gesture support;
		// gestureDetector then stays null, which onTouchEvent checks.
		myTraceEntries = myTrace.dbgGetAppDump_ListView(UID);

		if (myTraceEntries != null) {
			Drawable sAppIcon = null;
			// Reset before the lookup; if no summary matches, PackageName, sAppName and the icon
			// all stay null.
			PackageName = null;

			List<AppTraceSummary> list = TMCoreMediator.getInstance().getAppTraceSummaries();
			for (AppTraceSummary sum : list) {
				if (sum.getUID() == UID) {
					PackageName = sum.getPackageName();
					sAppName = sum.getDisplayName();
					sAppIcon = sum.getDisplayIcon();
					break;
				}
			}

			ListView lv = getListView();

			// configure rich list view
			// - header will remain the same
			RelativeLayout newView = new RelativeLayout(this);
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(R.layout.lv_app_trace_timeperiods_header, newView, true);

			Resources res = getResources();

			TextView header = (TextView) newView.findViewById(R.id.TrafficViewHeader);

			// add additional info here
			String sHeaderText;
			String sInfo;
			String sDate;
			// One pattern for both restore and backup times; a null time is shown as the literal
			// "null".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A null sAppName is printed as "null" by string concatenation; 12 entries for this
			// UID out of 300 in total give " detailed entries: 12 / 300 [this / total]".
			sHeaderText = sAppName;
			sHeaderText = sHeaderText + "\r\n detailed entries: " + myTraceEntries.size() + " / " + myTrace.dbgCountDetailedTraceEntries()
					+ " [this / total]";
			sHeaderText = sHeaderText + "\r\n traced apps: " + myTrace.getAppTracesSummaries().size() + " / " + myTrace.getSize()
					+ " [visble / total]";

			if (myTrace.dbgGetTimeLatestDataBaseRestore() != null) {
				sDate = df.format(myTrace.dbgGetTimeLatestDataBaseRestore());
			} else {
				sDate = "null";
			}
			sHeaderText = sHeaderText + "\r\n latest DB restore:\t" + sDate;
			sInfo = myTrace.dbgGetInfoLatestDataBaseRestore();
			// Restore and backup info lines are appended only when present, each under its own
			// time.
			if (sInfo != null) {
				sHeaderText = sHeaderText + "\r\n  => " + sInfo;
			}

			if (myTrace.dbgGetTimeLatestDataBaseBackup() != null) {
				sDate = df.format(myTrace.dbgGetTimeLatestDataBaseBackup());
			} else {
				sDate = "null";
			}
			sHeaderText = sHeaderText + "\r\n latest DB backup:\t" + sDate;
			sInfo = myTrace.dbgGetInfoLatestDataBaseBackup();
			if (sInfo != null) {
				sHeaderText = sHeaderText + "\r\n  => " + sInfo;
			}
			header.setText(sHeaderText);

			if (Trace.isSystem(UID)) {
				int color1 = res.getColor(R.color.grey);
				header.setTextColor(color1);
			} else {
				int color1 = res.getColor(R.color.evnedex_orange);
				header.setTextColor(color1);
			}

			try {
				ImageView image = (ImageView) newView.findViewById(R.id.ImageTrafficView);
				image.setImageDrawable(sAppIcon);
			} catch (Exception ex) {
				// the icon is optional
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// the header opens the app details settings for regular uids
					if (position == 0 && UID > 9) {
						// PackageName is the one found in the summary lookup above.
						ToolsApi.startIntentAppDetailsSettings(getApplicationContext(), PackageName);
					}
				}
			});

			// implement gesture support
			gestureDetector = new GestureDetector(new MyGestureDetector());
			gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Null events are also filtered here before they reach the detector.
					if (gestureDetector != null && event != null) {
						return gestureDetector.onTouchEvent(event);
					}
					return false;
				}
			};

			// add the header
			lv.addHeaderView(newView);

			// supply data to the list view
			aa = new ViewTraceEntries_ArrayAdapter(this, R.layout.lv_app_trace_entries_debug, myTraceEntries);
			lv.setAdapter(aa);
			lv.setTextFilterEnabled(true);

			lv.setOnTouchListener(gestureListener);
		}
	}

	@Override
	public void onDestroy() {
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
		if (gestureDetector != null && event != null) {
			return gestureDetector.onTouchEvent(event);
		}
		return false;
	}

	// helper functionality for the gesture handling
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling drifting more than 250 px vertically is ignored; only a left-to-right
				// move over 120 px at more than 200 px/s finishes the activity.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// right to left swipe
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					finish();
				}
			} catch (Exception e) {
				// nothing
			}
			// The fling is always reported as unhandled; exceptions from the event data are
			// swallowed above.
			return false;
		}
	}

}

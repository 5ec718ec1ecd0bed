/*
 * Builds and shows three kinds of AlertDialog from inflated layouts: a general hint with title,
 * text and an OK button; a list of what's-new entries filled after the dialog is set up; and a
 * speed test summary built from a Bundle of extras, with a checkbox for the speed notification
 * setting. The static mDialogGeneralHint field is the shared state. Each general hint call
 * overwrites it, and the default cancel listener and getDialog read it.
 */
package com.tm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.view.R;
import com.tm.widget.SpeedNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Dialog {
	/**
	 * Holds only the most recently created general hint; earlier ones are no longer reachable
	 * through this class.
	 */
	private static AlertDialog mDialogGeneralHint;

	public static void showDialogGeneralHint(Activity activity, String title, String content) {
		// With the default listener, tapping OK cancels the dialog stored in mDialogGeneralHint.
		showDialogGeneralHint(activity, title, content, getGeneralCancelListener());
	}

	public static void showDialogGeneralHint(Activity activity, String title, String content,
			View.OnClickListener onClickListener) {
		final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater
				.inflate(R.layout.dialog_quality_general_hint, (ViewGroup) activity.findViewById(R.id.layout_root));

		mDialogGeneralHint = adb.create();
		// Zero spacing on all four sides lets the inflated layout fill the dialog to its edges.
		mDialogGeneralHint.setView(layout, 0, 0, 0, 0);
		mDialogGeneralHint.show();

		// Texts are set after show(); this still works because the views belong to the layout
		// object the dialog displays.
		TextView tv = (TextView) layout.findViewById(R.id.title);
		tv.setText(title);
		TextView tvContent = (TextView) layout.findViewById(R.id.hint_content_0);
		tvContent.setText(content);

		Button btnOk = (Button) layout.findViewById(R.id.info_ok);
		btnOk.setOnClickListener(onClickListener);

	}

	public static View.OnClickListener getGeneralCancelListener() {
		// The listener reads the static field when clicked, not when created, so it cancels
		// whichever hint was shown last; if none was shown yet it does nothing.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialogGeneralHint != null) {
					mDialogGeneralHint.cancel();
				}
			}
		};
	}

	/**
	 * Returns null until the first general hint has been shown.
	 */
	public static AlertDialog getDialog() {
		return mDialogGeneralHint;
	}

	public static void showWhatsNewDialog(final Activity activity) {

		// Button text comes from the application context, while inflation and resources use the
		// activity.
		final Context ctx = TMCoreMediator.getAppContext();
		final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View infoLayout = inflater.inflate(R.layout.dialog_settings_whats_new,
				(ViewGroup) activity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		Button btnOK = (Button) infoLayout.findViewById(R.id.info_ok);
		btnOK.setText(ctx.getString(R.string.evnedex_general_ok));
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoDialog != null) {
					infoDialog.cancel();
				}
			}
		});

		// Configure list layout and add content
		ListView lv = (ListView) infoLayout.findViewById(R.id.list);
		// The transparent cache hint and selector, together with zero divider height, keep entries
		// from drawing highlights or separators.
		lv.setCacheColorHint(activity.getResources().getColor(android.R.color.transparent));
		lv.setDividerHeight(0);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setSelector(activity.getResources().getDrawable(android.R.color.transparent));
		lv.setTextFilterEnabled(true);

		final WhatsNew_ArrayAdapter adapter = new WhatsNew_ArrayAdapter(activity,
				R.layout.elem_settings_whats_new_entry);
		lv.setAdapter(adapter);
		// Entries are loaded in a Runnable posted to the list's UI queue, so the dialog setup and
		// show() finish first and the list fills afterwards.
		lv.post(new Runnable() {
			@Override
			public void run() {
				WhatsNew_Content content = new WhatsNew_Content();
				List<WhatsNew_Entry> entries = content.getEntries();
				// Change notifications are off during the bulk add, so the list redraws once, on
				// the explicit notify after the loop, rather than once per entry.
				adapter.setNotifyOnChange(false);
				for (WhatsNew_Entry en : entries)
					adapter.add(en);
				adapter.setNotifyOnChange(true);
				adapter.notifyDataSetChanged();
			}
		});

		lv.invalidate();

		infoDialog.show();
	}

	public static void showSpeedNotificationDialog(final Activity activity, Bundle extras) {
		final Context ctx = TMCoreMediator.getAppContext();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

		// Missing extras fall back to 0, or to -1 for the network type, and each non-positive
		// value hides the part of the dialog that depends on it.
		long timeStamp = extras.getLong("EXTRA_SPEED_TEST_TIME", 0);
		int networkType = extras.getInt("EXTRA_SPEED_TEST_RAT", -1);
		int dlSpeed = extras.getInt("EXTRA_DOWNLINK_SPEED_VALUE", 0);
		int ulSpeed = extras.getInt("EXTRA_UPLINK_SPEED_VALUE", 0);

		String result = "";

		// With no timestamp the result starts empty, so a known network type gives a summary that
		// begins with a space.
		if (timeStamp > 0) {
			result = df.format(new Date(timeStamp));
		}

		if (networkType > 0) {
			// The result has the form " label: generation (type name)", with generation and name
			// both derived from the same networkType.
			result += " "
					+ ctx.getResources().getString(R.string.evnedex_device_view_location_network)
					+ ": "
					+ SpeedNotification.getNetworkGeneration(networkType)
					+ " ("
					+ ToolsApi.getNetworkTypeName(networkType) + ")";
		}

		final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View infoLayout = inflater.inflate(R.layout.dialog_speed_notification_option,
				(ViewGroup) activity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		Button btnOK = (Button) infoLayout.findViewById(R.id.info_ok);
		btnOK.setText(ctx.getString(R.string.evnedex_general_ok));
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoDialog != null) {
					infoDialog.cancel();
				}
			}
		});

		// Speed Summary
		if (dlSpeed > 0 || ulSpeed > 0) {
			// The summary line and the perform label are made visible only when at least one speed
			// is positive; otherwise they keep the visibility set in the layout.
			TextView tv = (TextView) infoLayout.findViewById(R.id.speedSummary);
			tv.setVisibility(View.VISIBLE);
			tv.setText(result);

			TextView tvPerform = (TextView) infoLayout.findViewById(R.id.performSpeed);
			tvPerform.setVisibility(View.VISIBLE);
		}
		// Download Speed
		if (dlSpeed > 0) {
			RelativeLayout rlt = (RelativeLayout) infoLayout.findViewById(R.id.downloadSpeed);
			rlt.setVisibility(View.VISIBLE);

			TextView tv = (TextView) infoLayout.findViewById(R.id.downloadSpeedValue);
			tv.setText(SpeedNotification.getResult(dlSpeed));

			if (networkType > 0) {
				// The needle is drawn against a maximum chosen per network type, so an unknown
				// type shows the number but leaves the needle image as in the layout.
				ImageView iv = (ImageView) infoLayout.findViewById(R.id.downloadSpeedNeedle);
				iv.setImageResource(SpeedNotification.getNeedleImage(
						SpeedNotification.getMaxValueForRATDL(networkType), dlSpeed));
			}
		}

		// Upload Speed
		if (ulSpeed > 0) {
			RelativeLayout rlt = (RelativeLayout) infoLayout.findViewById(R.id.uploadSpeed);
			rlt.setVisibility(View.VISIBLE);

			TextView tv = (TextView) infoLayout.findViewById(R.id.uploadSpeedValue);
			tv.setText(SpeedNotification.getResult(ulSpeed));

			if (networkType > 0) {
				// Same scaling as the download needle, but it uses the uplink maximum for the
				// network type.
				ImageView iv = (ImageView) infoLayout.findViewById(R.id.uploadSpeedNeedle);
				iv.setImageResource(SpeedNotification
						.getNeedleImage(SpeedNotification.getMaxValueForRATUL(networkType), ulSpeed));
			}
		}

		// Enable Speed Notification
		CheckBox cb = (CheckBox) infoLayout.findViewById(R.id.enable_speed_notification);
		// The stored setting is applied before the listener is attached, so setting the initial
		// state does not write the preference or touch the notification.
		cb.setChecked(LocalPreferences.showSpeedNotification());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The preference is saved first, then the notification is updated to match it.
				// Enabling refreshes it with null for both indexes 0 and 1 and records the time it
				// was switched on.
				LocalPreferences.updateSpeedNotification(isChecked);
				SpeedNotification notification = SpeedNotification.getInstance(ctx);
				if (isChecked) {
					notification.updateNotification(null, 0);
					notification.updateNotification(null, 1);
					LocalPreferences.updateSpeedNotificationInstalledTs(System.currentTimeMillis());
				} else {
					notification.disableNotification();
				}

			}
		});

		infoDialog.show();
	}
}

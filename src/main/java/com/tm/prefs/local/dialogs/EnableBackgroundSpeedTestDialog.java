/*
 * Speed-notification settings dialog with a custom layout. A checkbox turns the notification on or
 * off and shows or hides the style table. Three spinners are bound to stored selections, and their
 * listeners get both the dialog and the shared NotificationController. A custom OK button replaces
 * the standard dialog buttons. restoreSelections can later push the stored indexes back into
 * whichever spinners have already been bound.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.tm.res.Arrays;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.prefs.local.LocalPrefs;
import com.tm.widget.NotificationController;

public class EnableBackgroundSpeedTestDialog extends DialogPreference {
	/**
	 * Kept from the constructor and used for the notification controller and the spinner adapters.
	 */
	Context context;

	/**
	 * These spinners are null until onBindDialogView runs, hence the null checks in
	 * restoreSelections.
	 */
	Spinner iconSizeSpinner;
	Spinner iconStyleSpinner;
	Spinner notificationStyleSpinner;

	public EnableBackgroundSpeedTestDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		setDialogLayoutResource(LayoutIds.dialog_settings_enable_backgroundspeed);
	}

	// Re-applies the stored selections to the spinners that have been bound
	static void restoreSelections(EnableBackgroundSpeedTestDialog dialog) {
		if (dialog.iconSizeSpinner != null) {
			dialog.iconSizeSpinner.setSelection(LocalPrefs.getIconSizeSelection());
		}
		if (dialog.iconStyleSpinner != null) {
			dialog.iconStyleSpinner.setSelection(LocalPrefs.getIconStyleSelection());
		}
		if (dialog.notificationStyleSpinner != null) {
			dialog.notificationStyleSpinner.setSelection(LocalPrefs.getNotificationStyleSelection());
		}
	}

	@Override
	public void onBindDialogView(View view) {
		final NotificationController notificationController = NotificationController.getInstance(context);

		final TableLayout notificationStyle = (TableLayout) view.findViewById(IdRes.notification_style);

		final CheckBox enableSpeednot = (CheckBox) view.findViewById(IdRes.enable_speed_notification);

		// The stored value is applied before the listener is attached, so this initial setChecked
		// is not delivered to it.
		enableSpeednot.setChecked(LocalPrefs.isSpeedNotificationEnabled());
		enableSpeednot.setOnCheckedChangeListener(new SpeedNotificationToggleListener(this, notificationStyle, notificationController));

		// The style table is visible only while the notification is enabled; the toggle listener
		// receives the table so it can change it later.
		if (LocalPrefs.isSpeedNotificationEnabled() == false) {
			notificationStyle.setVisibility(View.GONE);
		} else {
			notificationStyle.setVisibility(View.VISIBLE);
		}

		iconSizeSpinner = (Spinner) view.findViewById(IdRes.spinner_notification_icon_size);

		// Items come from a string array resource, so the stored selection index must lie within
		// that array's length.
		ArrayAdapter<CharSequence> iconSizeArrayAdapter = ArrayAdapter.createFromResource(
				context, Arrays.evnedex_notification_icon_size, LayoutIds.elem_settings_wizzard_simple_spinner_item);
		iconSizeArrayAdapter.setDropDownViewResource(LayoutIds.elem_settings_wizzard_custom_spinner);
		iconSizeSpinner.setAdapter(iconSizeArrayAdapter);

		// The selection is set before the listener is attached, so this assignment itself is not
		// reported to the listener.
		iconSizeSpinner.setSelection(LocalPrefs.getIconSizeSelection());

		iconSizeSpinner.setOnItemSelectedListener(new IconSizeSelectedListener(this, notificationController));

		iconStyleSpinner = (Spinner) view.findViewById(IdRes.spinner_notification_icon_style);

		ArrayAdapter<CharSequence> iconStyleArrayAdapter = ArrayAdapter.createFromResource(
				context, Arrays.evnedex_notification_icon_style, LayoutIds.elem_settings_wizzard_simple_spinner_item);
		iconStyleArrayAdapter.setDropDownViewResource(LayoutIds.elem_settings_wizzard_custom_spinner);
		iconStyleSpinner.setAdapter(iconStyleArrayAdapter);

		iconStyleSpinner.setSelection(LocalPrefs.getIconStyleSelection());

		iconStyleSpinner.setOnItemSelectedListener(new IconStyleSelectedListener(this, notificationController));

		notificationStyleSpinner = (Spinner) view.findViewById(IdRes.spinner_notification_style);

		ArrayAdapter<CharSequence> notificationStyleArrayAdapter = ArrayAdapter.createFromResource(
				context, Arrays.evnedex_notification_style, LayoutIds.elem_settings_wizzard_simple_spinner_item);
		notificationStyleArrayAdapter.setDropDownViewResource(LayoutIds.elem_settings_wizzard_custom_spinner);
		notificationStyleSpinner.setAdapter(notificationStyleArrayAdapter);

		notificationStyleSpinner.setSelection(LocalPrefs.getNotificationStyleSelection());

		notificationStyleSpinner.setOnItemSelectedListener(new NotificationStyleSelectedListener(this, notificationController));

		Button info_ok = (Button) view.findViewById(IdRes.info_ok);
		// This button stands in for the standard buttons removed in onPrepareDialogBuilder.
		info_ok.setOnClickListener(new InfoOkListener(this));

		// The base binding runs last, after all custom views have been configured.
		super.onBindDialogView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// An empty title and null buttons strip the standard dialog chrome, leaving the layout's
		// own OK button as the way to close.
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}

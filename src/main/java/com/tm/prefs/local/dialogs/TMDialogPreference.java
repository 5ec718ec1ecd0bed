/*
 * Base for preferences whose dialog is one inflated body with its own title and OK and cancel
 * buttons, used in place of the AlertDialog's. onCreateDialogView builds that body, keeps it for
 * getDialogView and routes both buttons to onClick.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;

public abstract class TMDialogPreference extends DialogPreference implements View.OnClickListener
{
	private View	dialogView;

	public TMDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(true);
	}

	/**
	 * 
	 * @return the view created for the dialog
	 */
	public final View getDialogView()
	{
		return dialogView;
	}

	@Override
	public void onClick(View v)
	{
		// OK reports a positive close to onDialogClosed before dismissing; cancel only dismisses.
		if (v.getId() == IdRes.button_ok)
			onDialogClosed(true);
		getDialog().dismiss();
	}

	@Override
	protected View onCreateDialogView()
	{
		dialogView = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_body, null);
		((TextView) dialogView.findViewById(IdRes.dialog_title)).setText(getDialogTitle());
		dialogView.findViewById(IdRes.button_cancel).setOnClickListener(this);
		dialogView.findViewById(IdRes.button_ok).setOnClickListener(this);
		return dialogView;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Cleared because the inflated body carries the title and the buttons.
		builder.setTitle(null);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}

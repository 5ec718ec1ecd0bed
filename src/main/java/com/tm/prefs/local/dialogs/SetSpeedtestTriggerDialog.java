/*
 * Preference dialog for the speedtest trigger value, which is chosen on a NumberPicker.
 * onCreateDialogView takes the layout the superclass inflates and sets the picker to
 * LocalPrefs.getSpeedtestTriggerValue(). onBindDialogView wires the save and cancel buttons to
 * listeners that receive this preference. The builder's title and buttons are cleared so the
 * layout's own controls stand in for them.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.belvelio.android.picker.NumberPicker;
import com.tm.prefs.local.LocalPrefs;
import com.tm.res.IdRes;

public class SetSpeedtestTriggerDialog extends DialogPreference
{
	String		logTag									= "RO.SetSpeedtestTriggerDialog";

	Context		context 								= null;
	
	
	public SetSpeedtestTriggerDialog(final Context context , final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onBindDialogView(final View view)
	{
		final Button cancelButton = (Button) view.findViewById(IdRes.info_cancel);
		cancelButton.setOnClickListener(new TriggerCancelListener(this));
		
		final Button saveButton = (Button) view.findViewById(IdRes.info_ok);
		saveButton.setOnClickListener(new TriggerOkListener(this));
	}
	
	@Override
	protected View onCreateDialogView()
	{
		// The picker must be part of the layout DialogPreference inflates here, or the lookup
		// below yields null.
		final View view = super.onCreateDialogView();
		NumberPicker p = (NumberPicker) view.findViewById(IdRes.number_picker);
		p.setCurrent(LocalPrefs.getSpeedtestTriggerValue());
		return view;
	}	
	

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}

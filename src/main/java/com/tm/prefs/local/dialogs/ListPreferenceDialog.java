/*
 * Replaces ListPreference's single-choice alert with a custom layout holding a title, a ListView
 * of radio rows and a cancel button. A tap on a row both selects and confirms, with no separate OK
 * step. onPrepareDialogBuilder seeds selectedIndex with the stored value's index, onItemClick
 * overwrites it with the tapped row, and onDialogClosed commits the entry value at that index.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;

public class ListPreferenceDialog extends ListPreference implements AdapterView.OnItemClickListener
{
	private CharSequence	dialogTitle;
	private int				selectedIndex;

	public ListPreferenceDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ListPreferenceDialog(Context context)
	{
		super(context);
	}

	@Override
	public void onBindDialogView(View view)
	{
		final Button cancelButton = (Button) view.findViewById(IdRes.info_cancel);
		cancelButton.setOnClickListener(new ListCancelListener(this));
	}

	@Override
	protected View onCreateDialogView()
	{
		final View mView = View.inflate(getContext(), LayoutIds.dialog_settings_list, null);
		dialogTitle = getDialogTitle();
		if (dialogTitle == null)
			dialogTitle = getTitle();

		final TextView title = (TextView) mView.findViewById(IdRes.dialog_title);
		title.setText(dialogTitle);
		final ListView lv = (ListView) mView.findViewById(android.R.id.list);
		final ArrayAdapter< ? > sad;
		sad = new ArrayAdapter<Object>(getContext(), LayoutIds.elem_settings_btn_radio, getEntries());
		lv.setAdapter(sad);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The stored value's row starts checked; none is checked if the value matches no entry.
		final int checkedIndex = findIndexOfValue(getValue());
		if (checkedIndex >= 0)
			lv.setItemChecked(checkedIndex, true);
		lv.setOnItemClickListener(this);
		return mView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Passing false keeps ListPreference from committing through its own click index, which
		// this class never sets. The value is written below from selectedIndex instead: with entry
		// values {a, b, c}, a tap on row 1 stores "b" if the change listener accepts it.
		super.onDialogClosed(false);
		if (positiveResult && (selectedIndex >= 0) && (getEntryValues() != null))
		{
			String value = getEntryValues()[selectedIndex].toString();
			if (callChangeListener(value))
				setValue(value);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		selectedIndex = position;
		// Recording the positive button makes DialogPreference pass true to onDialogClosed when
		// the dismiss below closes the dialog.
		onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog dialog = getDialog();
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		if ((getEntries() != null) && (getEntryValues() != null))
		{
			// This is -1 when the stored value matches no entry, a case the selectedIndex >= 0
			// check in onDialogClosed guards.
			selectedIndex = findIndexOfValue(getValue());
			builder.setTitle(null);
			builder.setPositiveButton(null, null);
		} else
			super.onPrepareDialogBuilder(builder);
	}
}

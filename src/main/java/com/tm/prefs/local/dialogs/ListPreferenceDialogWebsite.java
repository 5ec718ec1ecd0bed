/*
 * Works like the plain list dialog preference, where a tap on a row commits its entry through
 * onClick with the positive button and then onDialogClosed. It adds one branch: tapping the last
 * row of the st_pages array also opens a separate Dialog whose edit field is prefilled from
 * LocalPrefs.getSpeedtestWebsite(). That Dialog's cancel listener is given this preference and the
 * Dialog, and its OK listener also gets the edit field.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.prefs.local.LocalPrefs;
import com.tm.res.Arrays;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;

public class ListPreferenceDialogWebsite extends ListPreference implements AdapterView.OnItemClickListener
{
	private CharSequence	dialogTitle;
	private int				selectedIndex;
	/**
	 * The constructor context; the custom-website Dialog is built on it, and the st_pages length
	 * is read through it.
	 */
	private Context			context				= null;
	

	public ListPreferenceDialogWebsite(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public ListPreferenceDialogWebsite(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	public void onBindDialogView(View view)
	{
		final Button cancelButton = (Button) view.findViewById(IdRes.info_cancel);
		cancelButton.setOnClickListener(new WebsiteCancelListener(this));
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
		lv.setItemChecked(findIndexOfValue(getValue()), true);
		lv.setOnItemClickListener(this);
		return mView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// False stops ListPreference's own commit; the entry value at selectedIndex is committed
		// below once the change listener accepts it.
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
		
		// the last entry lets the user enter a custom website
		if (position == context.getResources().getStringArray(Arrays.st_pages).length-1)
		{
			// The last row is found by the length of st_pages, not of getEntries(): with five
			// pages, position 4 opens this editor.
			final Dialog d = new Dialog(context);
			d.setContentView(LayoutIds.dialog_settings_engineering_speedtest_website_custom);
			
			String website = LocalPrefs.getSpeedtestWebsite();

			final EditText  ssidEditText = (EditText) d.findViewById(IdRes.edit_text);
			ssidEditText.setText(website);

			final Button cancelButton = (Button) d.findViewById(IdRes.info_cancel);
			cancelButton.setOnClickListener(new WebsiteCustomCancelListener(this, d));

			final Button okButton = (Button) d.findViewById(IdRes.info_ok);
			okButton.setOnClickListener(new WebsiteCustomOkListener(this, ssidEditText, d));
			d.show();
		}
		
		// This runs for the custom row too, so the list dialog closes and the tapped entry is
		// committed while the editor Dialog stays open on its own.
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
			// Seeds the selection with the stored value's index, which is -1 when the value
			// matches no entry.
			selectedIndex = findIndexOfValue(getValue());
			builder.setTitle(null);
			builder.setPositiveButton(null, null);
		} else
			super.onPrepareDialogBuilder(builder);
	}
}

/*
 * Shows a list preference as a single-choice dialog with its own layout and title and no builder
 * buttons, and applies a choice as soon as a row is tapped. onCreateDialogView fills the list from
 * the entries and checks the row of the current value. onItemClick records the tapped index, and
 * onDialogClosed turns that index into the stored value through the change listener. Tapping the
 * row at the last index of the st_pages array also opens a second dialog for editing a custom page
 * address kept in LocalPreferences.
 */
package com.tm.prefs.local;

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

import com.tm.view.R;

public class ListPreferenceDialogWebsite extends ListPreference implements AdapterView.OnItemClickListener {
    public static final String TAG = "RO.ListPreferenceDialog";

    private CharSequence mDialogTitle;
    /**
     * Index of the tapped row, seeded from the current value when the builder is prepared and read
     * in onDialogClosed; findIndexOfValue gives -1 when the value is not among the entry values,
     * and onDialogClosed skips negative indexes.
     */
    private int mClickedDialogEntryIndex;
    private Context mctx;

    public ListPreferenceDialogWebsite(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
    }

    public ListPreferenceDialogWebsite(Context context) {
        super(context);
        mctx = context;
    }

    @Override
    protected View onCreateDialogView() {
        View view = View.inflate(getContext(), R.layout.dialog_settings_list, null);
        mDialogTitle = getDialogTitle();
        // Falls back to the preference title when no dialog title is set, because the title is
        // drawn by the layout's own view.
        if (mDialogTitle == null) mDialogTitle = getTitle();
        ((TextView) view.findViewById(R.id.dialog_title)).setText(mDialogTitle);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.elem_settings_btn_radio, getEntries());
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the row of the stored value; findIndexOfValue gives -1 when the value has no
        // matching entry.
        list.setItemChecked(findIndexOfValue(getValue()), true);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clears both builder buttons, so a choice is made only by tapping a row, and the layout's
        // cancel button is the only other way out.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        // With both entries and entry values present, the tapped index is seeded from the current
        // value; otherwise the ListPreference builder setup runs instead.
        if (getEntries() != null && getEntryValues() != null) {
            mClickedDialogEntryIndex = findIndexOfValue(getValue());
            builder.setTitle(null);
            builder.setPositiveButton(null, null);
        } else {
            super.onPrepareDialogBuilder(builder);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mClickedDialogEntryIndex = position;
        // the last entry of the website list lets the user set a custom page
        final String[] mindex = mctx.getResources().getStringArray(R.array.st_pages);
        // The tapped position is compared with the last index of st_pages, so that array and the
        // list rows must share length and order; with a five-entry array, position 4 opens the
        // custom page dialog.
        if (position == mindex.length - 1) {
            //show custom website dialog
            final Dialog customwebsite = new Dialog(mctx);
            customwebsite.setContentView(R.layout.dialog_settings_engineering_speedtest_website_custom);

            String website = LocalPreferences.getSpeedtestCustomPage();
            final EditText text = (EditText) customwebsite.findViewById(R.id.edit_text);
            text.setText(website);

            Button cancel = (Button) customwebsite.findViewById(R.id.info_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customwebsite.dismiss();
                }
            });
            Button ok = (Button) customwebsite.findViewById(R.id.info_ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves whatever text is entered, even an empty string, then closes both this
                    // dialog and the list dialog.
                    final String address = text.getText().toString();
                    LocalPreferences.setSpeedtestCustomPage(address);
                    customwebsite.dismiss();
                    // also close the list dialog
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            customwebsite.show();
        }
        // Every tap, including the custom row, is reported as a positive click and the list is
        // then dismissed, so onDialogClosed stores the value at the tapped index; an opened custom
        // page dialog stays on screen after the list closes.
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Passes false so the parent applies no result of its own; the value comes from the tapped
        // index instead, and a negative index or missing entry values leave it unchanged.
        super.onDialogClosed(false);
        if (positiveResult && mClickedDialogEntryIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            // A change listener returning false vetoes the new value.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public void onBindDialogView(View view) {
        // Closing through this button gives no positive click, so onDialogClosed stores nothing.
        Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    getDialog().dismiss();
                }
            }
        });
    }
}

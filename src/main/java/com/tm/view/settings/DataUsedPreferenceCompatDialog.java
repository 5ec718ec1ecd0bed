/*
 * Settings dialog that lets the user overwrite the recorded used-data total. onCreate takes the
 * current DataUsage record from DataUsageManager, and building the dialog shows that total in MB
 * or GB. Pressing OK parses the typed number in the checked unit, saves it on the record through
 * LocationStore, then refreshes the manager and the monitoring tracker. showCurrentUsage reads
 * usageRecord, so it depends on onCreate running before the dialog builder is prepared.
 */
package com.tm.view.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.model.DataUsage;
import com.tm.monitoring.LocationStore;
import com.tm.monitoring.MonitoringService;
import com.tm.util.DataUnit;
import com.tm.util.format.DataUnitConverter;
import com.tm.util.usage.DataUsageManager;

import java.util.ArrayList;
import java.util.List;

public class DataUsedPreferenceCompatDialog extends PreferenceDialogFragmentCompat {

    /**
     * This field and dataUnit stay null until ButterKnife binds them in onPrepareDialogBuilder.
     */
    @BindView(R.id.et_data)
    EditText dataUsed;
    @BindView(R.id.rg_data_type)
    RadioGroup dataUnit;
    private DataUsageManager usageManager;
    private DataUsage usageRecord;

    public static DialogFragment newInstance(String key) {
        final DataUsedPreferenceCompatDialog fragment = new DataUsedPreferenceCompatDialog();
        final Bundle bundle = new Bundle();
        // "key" is the argument PreferenceDialogFragmentCompat reads to find the preference it
        // belongs to.
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usageManager = DataUsageManager.getInstance();
        usageRecord = usageManager.getDataUsage();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Moves the cursor past the prefilled number, so the user edits at the end instead of
        // before it.
        dataUsed.setSelection(dataUsed.getText().length());
    }

    @Override
    protected boolean needInputMethod() {
        // Returning true asks the preference dialog to show the soft keyboard for the number
        // field.
        return true;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            long usedBytes = readUsedBytes();
            // A negative value counts as unreadable input and only shows a toast. readUsedBytes
            // gives -1 when neither unit is checked.
            if (usedBytes >= 0) {
                // If no usage record was found, valid input is silently dropped.
                if (usageRecord != null) {
                    usageRecord.setUsedBytes(usedBytes);

                    List<DataUsage> listDataUsage = new ArrayList<>();
                    listDataUsage.add(usageRecord);

                    // The store is written first, so the manager refresh and the tracker update
                    // that follow run after the new total is saved.
                    LocationStore.getInstance().updateDataUsage(listDataUsage);

                    usageManager.refresh();

                    MonitoringService.getInstance().getDataUsageTracker().update();
                }
            } else {
                Toast.makeText(getContext(), "Invalid input", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private long readUsedBytes() {
        // Only the MB and GB buttons are recognised. Any other checked id, or none, yields -1.
        final int checkedId = dataUnit.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_data_type_mb) {
            return DataUnitConverter.parseBytes(dataUsed.getText().toString(), DataUnit.MB);
        } else if (checkedId == R.id.rb_data_type_gb) {
            return DataUnitConverter.parseBytes(dataUsed.getText().toString(), DataUnit.GB);
        }

        return -1;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_settings_data_used, null);

        builder.setView(view);

        // Binding must come after the inflate and before showCurrentUsage, which writes into both
        // bound views.
        ButterKnife.bind(this, view);

        showCurrentUsage();

        // Registering this fragment for both buttons lets it record which one was pressed, and
        // that choice becomes positiveResult in onDialogClosed.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
    }

    private void showCurrentUsage() {
        long currentTotal = usageRecord != null ? usageRecord.getUsedBytes() : 0;
        // A null record shows 0 in MB. Totals below DataUnit.GB_BYTES are shown in MB, and larger
        // ones in GB with that radio button checked.
        if (currentTotal < DataUnit.GB_BYTES) {
            dataUsed.setText(DataUnitConverter.formatBytes(currentTotal, DataUnit.MB));
            dataUnit.check(R.id.rb_data_type_mb);
        } else {
            dataUsed.setText(DataUnitConverter.formatBytes(currentTotal, DataUnit.GB));
            dataUnit.check(R.id.rb_data_type_gb);
        }
    }
}

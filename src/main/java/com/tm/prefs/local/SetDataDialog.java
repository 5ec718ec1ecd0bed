/*
 * Lets the user view and edit the starting traffic amounts for Wi-Fi and mobile, using a number
 * picker and a unit picker for each. onCreateDialogView reads both values from the TMMonitor and
 * splits each into a scaled number and a unit with Tools. The OK button joins the picked number
 * and unit back into one value with Tools.getTraffic_Limit and writes it to the monitor. The
 * boolean passed to getStartTraffic and setStartTraffic selects the network: false for the Wi-Fi
 * pickers and true for the mobile ones.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.belvelio.android.picker.NumberPicker;
import com.belvelio.android.picker.UnitPicker;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

public class SetDataDialog extends DialogPreference {
    public final String TAG = "SetDataDialog";
    Context _ctx;
    /**
     * Fetched once at construction; when it is null the pickers start at 0 and OK saves nothing.
     */
    TMMonitor monitor;

    public SetDataDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        _ctx = context;
        monitor = TMCoreMediator.getMonitor();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clears the builder's title and buttons so only the layout's OK and cancel buttons act.
        builder.setTitle("");
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button okBtn = (Button) view.findViewById(R.id.info_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getKey();

                    // The pickers are found through the dialog, which holds the view inflated and
                    // seeded in onCreateDialogView.
                    NumberPicker traffic_number_wifi = (NumberPicker) getDialog().findViewById(R.id.number_picker_wifi);
                    UnitPicker traffic_unit_wifi = (UnitPicker) getDialog().findViewById(R.id.unit_picker_wifi);
                    // Joins the picked number and unit into one traffic value, the reverse of the
                    // split done in onCreateDialogView.
                    long value = Tools.getTraffic_Limit(traffic_number_wifi.getCurrent(), traffic_unit_wifi.getCurrentUnit());
                    if (monitor != null) {
                        monitor.setStartTraffic(value, false);
                    }

                    NumberPicker traffic_number_mobile = (NumberPicker) getDialog().findViewById(R.id.number_picker_mobile);
                    UnitPicker traffic_unit_mobile = (UnitPicker) getDialog().findViewById(R.id.unit_picker_mobile);
                    value = Tools.getTraffic_Limit(traffic_number_mobile.getCurrent(), traffic_unit_mobile.getCurrentUnit());
                    if (monitor != null) {
                        monitor.setStartTraffic(value, true);
                    }

                } catch (Exception e) {
                    // Any failure, such as a missing picker, is logged and the dialog still
                    // closes; a Wi-Fi value written before the failure stays written.
                    LOG.stackTrace(TAG, e);
                }
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    getDialog().dismiss();
                }
            }
        });
        super.onBindDialogView(view);
    }

    @Override
    protected View onCreateDialogView() {
        // The pickers are seeded here, right after inflation and before binding, so they show the
        // stored values when the dialog opens.
        View view = super.onCreateDialogView();

        NumberPicker traffic_number_wifi = (NumberPicker) view.findViewById(R.id.number_picker_wifi);
        UnitPicker traffic_unit_wifi = (UnitPicker) view.findViewById(R.id.unit_picker_wifi);
        // Starts at 0 so both pickers show zero when no monitor exists; the mobile pickers reuse
        // this variable and keep 0 for the same reason.
        long value = 0;
        if (monitor != null) {
            value = monitor.getStartTraffic(false);
        }

        traffic_number_wifi.setCurrent(Tools.getTraffic_Limit_Scaled(value));
        traffic_unit_wifi.setCurrent(Tools.getTraffic_Limit_Unit(value));

        NumberPicker traffic_number_mobile = (NumberPicker) view.findViewById(R.id.number_picker_mobile);
        UnitPicker traffic_unit_mobile = (UnitPicker) view.findViewById(R.id.unit_picker_mobile);
        if (monitor != null) {
            value = monitor.getStartTraffic(true);
        }
        traffic_number_mobile.setCurrent(Tools.getTraffic_Limit_Scaled(value));
        traffic_unit_mobile.setCurrent(Tools.getTraffic_Limit_Unit(value));

        return view;
    }
}

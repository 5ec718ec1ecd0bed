/*
 * Gates app widget placement on acceptance of the EULA. onCreate reads the widget id from the
 * launching intent and finishes at once if the id is missing or zero. If the EULA is already
 * accepted, it returns RESULT_OK with that id and finishes. Otherwise it sets RESULT_CANCELED and
 * opens a non-cancelable dialog whose buttons get this activity. onEulaResult then refreshes
 * MonitorWidget, reports success only if acceptance is now recorded, and finishes. onDestroy drops
 * the static dialog references and kills the process when restartRequired is set.
 */
package com.tm.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tm.util.ActivityLauncher;
import com.tm.monitoring.Monitor;

public class MonitorWidgetConfigure extends Activity {
    /**
     * These two are static, so they live beyond any one activity instance; onDestroy sets both to
     * null so they do not keep this activity's views reachable.
     */
    private static View dialogView;
    static AlertDialog eulaDialog;
    /**
     * When this is true at destroy time, onDestroy ends the whole app process instead of only this
     * activity.
     */
    boolean restartRequired = false;
    /**
     * Zero means the launching intent held no usable widget id, and onCreate then finishes without
     * setting any result.
     */
    int widgetId = 0;


    private boolean showEula(Context context) {
        boolean bDialogShowing;
        if (!Monitor.getInstance().isEulaAccepted()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // This is set on the builder before create(), so the dialog it makes ignores back
                // presses and outside touches.
                builder.setCancelable(false);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                dialogView = inflater.inflate(com.tm.R.layout.dialog_eula, (ViewGroup) findViewById(com.tm.R.id.layout_root));
                eulaDialog = builder.create();
                eulaDialog.setView(dialogView, 0, 0, 0, 0);
                ((TextView) dialogView.findViewById(com.tm.R.id.info_txt))
                        .setText(ActivityLauncher.readAsset(context.getAssets(), "Eula.txt").toString());
                Button ok = dialogView.findViewById(com.tm.R.id.info_ok);
                // Both listeners are given this activity so that they can reach back into it when
                // the user chooses.
                ok.setOnClickListener(new EulaOkListener(MonitorWidgetConfigure.this));
                Button cancel = dialogView.findViewById(com.tm.R.id.info_cancel);
                cancel.setOnClickListener(new EulaCancelListener(MonitorWidgetConfigure.this));
                builder.setOnCancelListener(new EulaDismissListener(MonitorWidgetConfigure.this));
                eulaDialog.show();
                return false;
            } catch (Exception e) {
                String str = "showByContext: " + e.toString();
                return false;
            }
        }
        bDialogShowing = true;
        return bDialogShowing;
    }

    private void sendResult() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        // The widget host keeps the new widget only when RESULT_OK comes back with the same widget
        // id it launched this activity with.
        setResult(RESULT_OK, resultValue);
    }

    final protected void onEulaResult(String result) {
        String str = "EULA result: " + result;
        AppWidgetManager.getInstance(this);
        MonitorWidget.refresh();
        // Acceptance is checked again here instead of trusting the result string, so a cancel or a
        // failure leaves the earlier RESULT_CANCELED in place.
        if (Monitor.getInstance().isEulaAccepted()) {
            sendResult();
        }
        finish();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    0);
        }
        if (widgetId == 0) {
            finish();
            return;
        }
        try {
            if (Monitor.getInstance().isEulaAccepted()) {
                sendResult();
                finish();
            } else {
                // This is set before the dialog appears, so leaving the activity by any path other
                // than acceptance counts as a cancelled setup.
                setResult(RESULT_CANCELED);
                showEula(this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dialogView = null;
        eulaDialog = null;
        if (restartRequired) {
            Process.killProcess(Process.myPid());
        }
    }
}

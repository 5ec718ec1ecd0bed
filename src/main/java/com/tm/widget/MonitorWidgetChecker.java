/*
 * Acts as the configuration activity for placing a widget and reports success only once the EULA
 * counts as accepted. onCreate marks the result as cancelled, reads the widget id, and finishes at
 * once when the id is missing or the feature is already enabled. Otherwise the superclass EULA
 * screen stays up, and its accept and refuse callbacks set the result.
 */
package com.tm.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.tm.activities.EULAActivity;
import com.tm.util.Utils2;

public class MonitorWidgetChecker extends EULAActivity {

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancelled result is set first, so leaving by back or by any early finish cancels the
        // widget placement.
        setResult(RESULT_CANCELED);
        if (getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        finishIfEulaAccepted();
    }

    private void finishIfEulaAccepted() {
        if (Utils2.isFeatureEnabled()) {
            setResultOk();
            finish();
        }
    }

    private void setResultOk() {
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
    }

    private void setResultCancelled() {
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultValue);
    }

    /**
     * Pushes a fresh RemoteViews of the widget's declared initial layout to this one widget id
     * only.
     */
    private void refreshWidget() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        final int initialLayout = appWidgetInfo.initialLayout;
        final RemoteViews updateViews = new RemoteViews(getPackageName(), initialLayout);
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    @Override
    protected void onEulaAccept() {
        super.onEulaAccept();
        setResultOk();
        refreshWidget();
        finish();
    }

    @Override
    protected void onEulaRefuse() {
        super.onEulaRefuse();
        // Only the result is set here; this override does not call finish.
        setResultCancelled();
    }
}

/*
 * Concrete application class that turns on monitoring and SMS logging and registers the
 * home-screen widgets with the widget update broadcaster.
 */
package com.tm;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.permission.FeatureFlags;
import com.tm.widget.MonitorWidget;
import com.tm.widget.MonitorWidgetData;
import com.tm.widget.MonitorWidgetDetails;
import com.tm.widget.MonitorWidgetSms;
import com.tm.widget.MonitorWidgetVoice;
import com.tm.widget.WidgetUpdateBroadcaster;

public class TMApp extends AbstractTMApp {

    @Override
    void configureMonitor(CoreConfig clientConfig) {
        if (clientConfig != null) {
            clientConfig.setMonitorEnabled(true);
        }
    }

    @Override
    void configurePermission(FeatureFlags permissions) {
        if (permissions != null) {
            permissions.setSmsLogEnabled(true);
        }
    }

    @Override
    void initWidgets() {
        // MonitorWidget is registered for data, voice and SMS updates, and each other widget for
        // one kind.
        WidgetUpdateBroadcaster broadcaster = WidgetUpdateBroadcaster.getInstance(getApplicationContext());

        // Data Widgets
        broadcaster.registerDataWidget(MonitorWidget.class);
        broadcaster.registerDataWidget(MonitorWidgetDetails.class);
        broadcaster.registerDataWidget(MonitorWidgetData.class);
        // Voice Widgets
        broadcaster.registerVoiceWidget(MonitorWidget.class);
        broadcaster.registerVoiceWidget(MonitorWidgetVoice.class);
        // SMS Widgets
        broadcaster.registerSmsWidget(MonitorWidget.class);
        broadcaster.registerSmsWidget(MonitorWidgetSms.class);

        // Because initServices runs after registerListeners in onCreate, the broadcaster joins the
        // task queue after those listeners and receives the same monitoring events.
        CoreMediator.getTaskQueue().addListener(broadcaster);
    }
}

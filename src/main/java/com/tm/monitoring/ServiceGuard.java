/*
 * Decides by checking running services against configured packages. It returns true when the
 * client config is the TmPlus variant, false when any running service belongs to one of the
 * configured message packages, and true otherwise, including when no packages are configured.
 */
package com.tm.monitoring;

import android.app.ActivityManager;

import com.tm.platform.ServiceLocator;

import java.util.List;

/**
 * Run necessary checks if service should be active.
 */
public abstract class ServiceGuard {

    public static boolean isNoBlockingServiceRunning() {
        final CoreConfig config = CoreMediator.getClientConfig();
        if (config.isTmPlus()) {
            return true;
        }

        String[] msgTransPkgs = config.getMsgTransPkgs();

        if (msgTransPkgs != null && msgTransPkgs.length > 0) {
            try {
                // Integer.MAX_VALUE asks for every running service. If the lookup throws, the
                // exception is reported and the method falls through to true.
                List<ActivityManager.RunningServiceInfo> services = ServiceLocator.getActivityManager().getRunningServices(Integer.MAX_VALUE);

                for (ActivityManager.RunningServiceInfo rsi : services) {
                    for (String pkg : msgTransPkgs) {
                        if (pkg.equals(rsi.service.getPackageName())) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        }

        return true;
    }
}

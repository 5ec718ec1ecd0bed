/*
 * Exposes AppOpsManager.checkOpNoThrow through AppOpsAccess. Before KitKat the service is never
 * requested and every check returns MODE_DEFAULT.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public class AppOpsWrapper implements com.tm.platform.api.AppOpsAccess {

    private Context context;
    private AppOpsManager appOps;

    AppOpsWrapper(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private AppOpsManager getAppOps() {
        // While appOps is null the lookup runs again on each call, so a missing service is not
        // cached.
        if (appOps == null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        return appOps;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int checkOp(String op, int uid, String packageName) {
        if (getAppOps() != null) {
            return appOps.checkOpNoThrow(op, uid, packageName);
        }
        return AppOpsManager.MODE_DEFAULT;
    }
}

/*
 * Checks runtime permissions for one feature. It combines the core library's own required set with
 * the permission names that a subclass adds to requiredPermissions in its constructor. From
 * Android M on, both sources are queried, through NetPerformContext and ContextCompat. Below M the
 * check always passes and the missing list is empty.
 */
package com.tm.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class BasePermissions implements PermissionCheck {

    /**
     * Filled by subclass constructors; when it is empty, only the core library's check decides the
     * result.
     */
    @NonNull
    List<String> requiredPermissions = new ArrayList<>();

    @Override
    public boolean hasRequiredPermissions(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean coreHasPermissions = NetPerformContext.Permissions.hasRequiredPermissionsGranted();
            boolean requiredPermissionsGranted = true;
            for (String permission : requiredPermissions) {
                // The &= evaluates checkSelfPermission for every entry without stopping at the
                // first denial, and the result stays true only if every entry is granted.
                requiredPermissionsGranted &= (ContextCompat
                        .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
            }
            return (requiredPermissionsGranted && coreHasPermissions);
        }
        else {
            return true;
        }
    }

    @Override
    @NonNull
    public List<String> listMissingPermissions(@NonNull Context context) {
        List<String> missingPermissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Collections.emptyList is immutable, so callers must not add to the result on
            // platforms below M.
            missingPermissions = Collections.emptyList();
        }
        else {
            missingPermissions = new ArrayList<>();
            String[] coreMissing = NetPerformContext.Permissions.getRequiredPermissionsNotGranted();
            if (coreMissing != null) {
                // Core permissions come first, then the subclass ones; nothing removes duplicates,
                // so a permission named by both sources appears twice.
                Collections.addAll(missingPermissions, coreMissing);
            }
            for (String permission : requiredPermissions) {
                if (ContextCompat
                        .checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions;
    }
}

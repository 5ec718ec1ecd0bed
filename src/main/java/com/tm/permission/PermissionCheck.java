/*
 * Contract for checking runtime permissions against a Context and listing the ones not yet
 * granted.
 */
package com.tm.permission;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

public interface PermissionCheck {
    boolean hasRequiredPermissions(@NonNull Context context);

    @NonNull
    List<String> listMissingPermissions(@NonNull Context context);
}

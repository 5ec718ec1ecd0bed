/*
 * Permission check that requires READ_SMS in addition to the core library's permissions.
 */
package com.tm.permission;

import android.Manifest;

public class SmsPermissions extends BasePermissions {

    public SmsPermissions() {
        requiredPermissions.add(Manifest.permission.READ_SMS);
    }
}

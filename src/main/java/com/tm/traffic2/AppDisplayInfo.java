/*
 * Resolves a UID into a display name, an optional icon and a package name, and holds them as an
 * immutable value. forUid handles system UIDs through SystemInfo first. For other UIDs it asks the
 * PackageManager for the UID's packages and uses the app label and icon only when exactly one
 * package owns the UID. Otherwise it falls back to getNameForUid, and then to the fixed "unknown"
 * entry.
 */
package com.tm.traffic2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.tm.system.SystemInfo;
import com.tm.util.Logger;

public class AppDisplayInfo {
   private final String name;
   private final Drawable icon;
   private final String packageName;

   /**
    * Name-only form: icon and package name stay null, so AppTraffic's icon and package getters can
    * return null for such entries.
    */
   public AppDisplayInfo(String name) {
      this(name, null, null);
   }


   public AppDisplayInfo(String name, Drawable icon, String packageName) {
      this.name = name;
      this.icon = icon;
      this.packageName = packageName;
   }

   public String getName() {
      return name;
   }

   public String getPackageName() {
      return packageName;
   }

   public Drawable getIcon() {
      return icon;
   }

   /**
    * Returns null only when the fallback steps themselves throw; the inner try swallows failures
    * of the package lookup so the getNameForUid fallback still runs.
    */
   public static AppDisplayInfo forUid(Context context, int uid) {
      PackageManager packageManager = context.getPackageManager();
      if (SystemInfo.isSystemUid(uid)) {
         return new AppDisplayInfo(SystemInfo.getUidDescription(uid), null, SystemInfo.getProcessName(packageManager, uid));
      }
      try {
         try {
            String[] packageNames = packageManager.getPackagesForUid(uid);
            // A shared UID maps to several packages, so no single label or icon fits it; such UIDs
            // and UIDs with no packages drop through to getNameForUid.
            if (packageNames != null && packageNames.length == 1) {
               ApplicationInfo app = packageManager.getApplicationInfo(packageNames[0], PackageManager.GET_META_DATA);
               if (app != null) {
                  Drawable icon = null;
                  // If loading the icon runs out of memory, the entry is built without an icon
                  // instead of failing.
                  try {
                     icon = packageManager.getApplicationIcon(app);
                  } catch (OutOfMemoryError e) {
                     // Ignore
                  }
                  CharSequence label = packageManager.getApplicationLabel(app);
                  // A null label skips to the getNameForUid fallback even though the package was
                  // found.
                  if (label != null) {
                     return new AppDisplayInfo(label.toString(), (icon), packageNames[0]);
                  }
               }
            }
         } catch (Exception e) {
            Logger.logError("AppDisplayInfo", e.getMessage());
         }
         String name = packageManager.getNameForUid(uid);
         if (name != null) {
            return new AppDisplayInfo(name);
         }
         return new AppDisplayInfo("unknown", null, "unknown");
      } catch (Exception e) {
         Logger.logError("AppDisplayInfo", e.getMessage());
      }
      return null;
   }
}

/*
 * Holds a process-wide version name and version code in static fields, which updateComponentInfo
 * sets together and the getters read back. hasInfo tells whether either field has moved off its
 * starting value.
 */
package com.ixvoza.netperform.data;

import android.support.annotation.NonNull;

import com.tm.util.TextUtil;
import com.ixvoza.netperform.NetPerformException;

public class NetPerformComponent {

    @NonNull
    private static String version = "";

    private static int versionCode = -1;

    public static void updateComponentInfo(@NonNull final String version, final int versionCode)
        throws NetPerformException {

        NetPerformComponent.version = TextUtil.validateArgument(version, "version");
        NetPerformComponent.versionCode = versionCode;
    }

    public static String getVersion() {
        return version;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Either field alone is enough: with version still empty and versionCode 12, this returns
     * true. It stays false only while both keep their initial values.
     */
    public static boolean hasInfo() {
        return !version.isEmpty() || versionCode != -1;
    }
}

/*
 * Stores a Parcelable in a Bundle under the same key that names the Bundle extra, and
 * getParcelable2 reads it back along that same two-level path.
 */
package com.tm.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class IntentUtils {

    public static Intent putParcelable(Intent intent, String root, Parcelable parcelable){
        Bundle bundle = new Bundle();
        bundle.putParcelable(root, parcelable);
        return intent.putExtra(root, bundle);
    }

    @Nullable
    public static <T extends Parcelable> T getParcelable2(Intent intent, String root) {
        T data = null;
        try {
            // If the extra is missing, getBundleExtra returns null and the resulting exception is
            // logged, so the method returns null.
            data = intent.getBundleExtra(root).getParcelable(root);
        }
        catch (Exception e){
            Logger.warn("IntentUtils", e.getMessage());
        }
        return data;
    }
}

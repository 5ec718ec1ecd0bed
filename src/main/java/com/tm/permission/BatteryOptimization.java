/*
 * Decides when to ask the user to exempt the app from battery optimization, opens the system
 * exemption dialog, and reacts to the answer. shouldPromptBatteryExemption uses isBatteryOptimized
 * and a PreferenceStore counter so that only every third check while optimized asks to prompt.
 * onBatteryPromptResult resets that counter unless the dialog was canceled.
 */
package com.tm.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.tm.PreferenceStore;
import com.tm.util.Utils2;

public class BatteryOptimization
{
    /**
     * Counts the requests while the app is battery optimized and prompts on every third one.
     * @param context App context
     * @return whether to request battery optimization exemption
     */
    public static boolean shouldPromptBatteryExemption(@NonNull Context context)
    {
        // The counter advances only while the app is optimized, so checks made while exempt never
        // move it toward the next prompt.
        if (isBatteryOptimized(context))
        {
            int requests = PreferenceStore.incrementAppOptimizationRequestCount();
            // Returned counts 1, 2, 3, 4 give false, false, true, false.
            return requests % 3 == 0;
        }
        return false;
    }


    /***
     * @param context App context
     * @return true is application is battery optimized
     */
    public static boolean isBatteryOptimized(@NonNull final Context context)
    {
        // Below Android N, or when the Utils2 check returns true, the app counts as not optimized
        // and no prompt is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return false;
        }

        if(Utils2.isSamsungSmartManagerPresent())
        {
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
        {
            return false;
        }
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestIgnoreBatteryOptimizations(@NonNull Activity activity)
    {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The data URI has the form package:<package name> and tells the system dialog which app
        // to exempt.
        intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
        activity.startActivityForResult(intent, 12894);
    }

    public static void onBatteryPromptResult(int resultCode)
    {
        if (resultCode != Activity.RESULT_CANCELED)
        {
            PreferenceStore.resetAppOptimizationRequestCount();
        }
    }
}

/*
 * Builds the localized entries of the startup "what's new" dialog. Version notes come first,
 * newest first. A promotion entry sits between them and ends with general entries for the new UI,
 * the task manager and feedback. Most strings go through getStringSafe, so a missing resource
 * gives empty text instead of an exception. Entries that carry an intent open a store page or an
 * app activity.
 */
package com.tm.util.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.evnedex.tmplus.R;
import com.tm.activities.BugReportingActivity;
import com.tm.activities.SpeedTestActivity;
import com.tm.ui.MenuItem2;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide localised items about new app features for announcement on startup dialog
 */

public class WhatsNewContent {
    /**
     * Log tag for missing-resource warnings.
     */
    private final static String tag = "RO.WhatsNewContent";

    public static List<MenuItem2> getWhatsNewItems(@NonNull Context context) {
        List<MenuItem2> options = new ArrayList<>();

        // Each version number is put into the shared title format. The generic minor-update
        // summary is reused for 8.5.2, 8.2.4 and 8.1.
        options.add(createVersionItem(context, "8.6.0", R.string.startup_v860_summary));
        options.add(createVersionItem(context, "8.5.2", R.string.startup_minor_update_summary));
        options.add(createVersionItem(context, "8.5.0", R.string.startup_v850_summary));
        options.add(createVersionItem(context, "8.4.2", R.string.startup_v842_summary));
        options.add(createVersionItem(context, "8.4.0", R.string.startup_v840_summary));
        options.add(createVersionItem(context, "8.2.4", R.string.startup_minor_update_summary));
        options.add(createVersionItem(context, "8.2", R.string.startup_v820_summary));

        // Reads its strings with context.getString, so a missing resource here throws out of the
        // method. The intent opens a store page through ACTION_VIEW.
        options.add(new MenuItem2.Builder()
                .setTitle(context.getString(R.string.startup_signalmonitor_title))
                .setSubtitle(context.getString(R.string.startup_signalmonitor_summary))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.monitor")))
                .setIconRes(R.drawable.header_signalmon)
                .build());

        options.add(createVersionItem(context, "8.1", R.string.startup_minor_update_summary));

        options.add(createVersionItem(context, "8.0.2", R.string.startup_v801_summary));
        options.add(createVersionItem(context, "8.0.0", R.string.startup_v800_summary));

        // Has a subtitle and icon but no title, and opens SpeedTestActivity.
        options.add(new MenuItem2.Builder()
                .setIconRes(R.drawable.ic_whats_new)
                .setSubtitle(getStringSafe(context, R.string.startup_whatsnew_ui))
                .setIntent(new Intent(context, SpeedTestActivity.class))
                .build());

        // Added only on Android 5.0 (API 21) and later. It has no intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            options.add(new MenuItem2.Builder()
                    .setTitle(getStringSafe(context, R.string.startup_whatsnew_taskmanager_title))
                    .setSubtitle(getStringSafe(context, R.string.startup_whatsnew_taskmanager_summary))
                    .build()
            );
        }

        // Opens BugReportingActivity.
        options.add(new MenuItem2.Builder()
                .setTitle(getStringSafe(context, R.string.startup_whatsnew_feedback_title))
                .setSubtitle(getStringSafe(context, R.string.startup_whatsnew_feedback_summary))
                .setIntent(new Intent(context, BugReportingActivity.class))
                .build()
        );

        return options;
    }

    /**
     * Only Resources.NotFoundException is caught. It is logged as a warning and replaced by an
     * empty string.
     */
    private static String getStringSafe(@NonNull Context context, @StringRes int resId) {
        String result;
        try {
            result = context.getString(resId);
        } catch (Resources.NotFoundException notFoundException) {
            Logger.warn(tag, notFoundException.getMessage());
            result = "";
        }

        return result;
    }

    /**
     * If the title format resource is missing, String.format gets an empty pattern and returns an
     * empty title, ignoring the version argument.
     */
    private static MenuItem2 createVersionItem(@NonNull Context context, String version, @StringRes int subtitleRes) {

        return new MenuItem2.Builder()
                .setTitle(String.format(getStringSafe(context, R.string.startup_minor_update_title), version))
                .setSubtitle(getStringSafe(context, subtitleRes))
                .build();
    }
}

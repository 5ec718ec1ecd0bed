/*
 * Groups unrelated helpers: reading an asset into text, checking whether a vendor app appears in
 * the monitoring manager's entries, sharing an export through the system chooser, and small
 * feature and threading checks. shareExport is the only multi-step path: it writes the export's
 * text or copies its file into the app cache under the export's name, then attaches a content URI
 * built from CachedFileProvider's authority and that name.
 */
package com.tm.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tm.vendor.Vendor;
import com.tm.collection.DataCollectionToggle;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.util.settings.CachedFileProvider;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * Misc utilities
 *
 */
public class Utils2 {

    /**
     * Each line gets '\n' appended, so a non-empty result always ends with a newline; any failure,
     * including a missing asset, returns an empty string instead of throwing. The whole content is
     * also written to the info log.
     */
    public static CharSequence readAssetFile(AssetManager assetManager, String filename) {
        CharSequence res;
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(assetManager.open(filename)));
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            res = sb;
            Logger.info("Utils", sb.toString());
        } catch (Exception e) {
            res = "";
            Logger.error("Utils", "readFile: " + e.toString());
        } finally {
            closeQuietly(br);
        }
        return res;
    }

    /**
     * Close failures are swallowed so cleanup never hides the caller's own result or exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean isSamsungSmartManagerPresent() {
        return hasInstalledVendor(Vendor.VendorApp.SAMSUNG_SMART_MANAGER);
    }

    /**
     * Returns false when there is no manager or refreshCellTracker fails, so an unavailable
     * tracker reads as not installed.
     */
    private static boolean hasInstalledVendor(Vendor.VendorApp vendorApp) {
        MonitoringManager manager = MonitoringManager.getInstance();

        if (manager == null) {
            return false;
        }

        if (!manager.refreshCellTracker()) {
            return false;
        }

        List<Vendor.VendorEntry> vendors = manager.getCellTrackerEntries();
        if (!vendors.isEmpty()) {
            for (Vendor.VendorEntry vendor : vendors) {
                if (vendor.getVendorApp() == vendorApp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null subject or text become empty extras. An attachment is added only when isValid passes;
     * the cache file and the URI share export.name, so when both content and file are set the
     * copied file overwrites the written text.
     */
    public static void shareExport(ExportData export) {
        if (export == null) {
            return;
        }

        try {
            Context context = CoreMediator.getContext();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, export.subject != null ? export.subject : "");
            sendIntent.putExtra(Intent.EXTRA_TEXT, export.text != null ? export.text : "");
            if (export.isValid()) {
                if (export.content != null && export.content.length() > 0) {
                    // Example: a default ExportData with name "log.txt" is valid because content
                    // is "" rather than null, yet nothing is written here and the URI is still
                    // attached.
                    writeTextToCache(context, export.name, export.content);
                }
                if (export.file != null) {
                    copyFileToCache(context, export.name, export.file);
                }
                Uri contentUri = Uri.parse("content://" + CachedFileProvider.getAuthority() + "/" + export.name);
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            }
            Intent share = Intent.createChooser(sendIntent, "Export:");
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(share);
        } catch (Exception e) {
            Log.e("Utils", "Failed to share export", e);
            CoreMediator.reportException(e);
        }
    }

    /**
     * Copies in 4096-byte chunks. If the source cannot be opened the output is closed and the
     * IOException is rethrown; an error mid-copy is only reported and leaves a partial file.
     * Errors from the final flush or close do reach the caller.
     */
    private static void copyFileToCache(Context context, String name, File file) throws IOException {
        File tf = new File(context.getCacheDir() + File.separator + name);
        tf.createNewFile();
        FileOutputStream out = new FileOutputStream(tf);
        FileInputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            closeQuietly(out);
            throw e;
        }
        byte[] buffer = new byte[4096];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            closeQuietly(in);
            out.flush();
            out.close();
        }
    }

    /**
     * Writes the text as UTF-8 plus a trailing line separator, replacing any earlier cache file of
     * the same name.
     */
    private static void writeTextToCache(Context context, String name, String content) throws IOException {
        File tf = new File(context.getCacheDir() + File.separator + name);
        tf.createNewFile();
        FileOutputStream fos = new FileOutputStream(tf);
        OutputStreamWriter os = new OutputStreamWriter(fos, "UTF8");
        PrintWriter pw = new PrintWriter(os);
        pw.println(content);
        pw.flush();
        pw.close();
    }

    public static boolean isFeatureEnabled() {
        // True when either the stored state or the data collection toggle is on.
        return StateStore.readState() || DataCollectionToggle.isEnabled();
    }

    public static void runOnMainThread(Runnable r) {
        // Always posts, so r runs later even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class ExportData {
        public String subject;
        public String text;

        public String name;
        public String content;
        public File file;

        public ExportData() {
            this.subject = "";
            this.text = "";

            this.name = "";
            this.content = "";
            this.file = null;
        }

        /**
         * Requires a non-empty name and either content or a file; with the constructor defaults
         * only the name decides, since content starts as "" rather than null.
         */
        private boolean isValid() {
            return (content != null || file != null) && name != null && name.length() > 0;
        }
    }
}

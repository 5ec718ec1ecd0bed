/*
 * Exports the stored speed test history to a document the user picks, and imports it back, through
 * the storage access framework on KitKat and later. Export builds a JSON object holding a
 * "sthistory" array, Base64-encodes it into fileContent, and asks for a target with request code
 * 43. Import asks for a source with code 42. The activity must pass its results to
 * handleActivityResult on the same instance, because the export text is kept only in that
 * instance's fields between the two calls. Import decodes the file, merges entries whose
 * timestamps are new, and saves the sorted list.
 */
package com.tm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.system.SystemInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryExporter {

    /**
     * Produces an underscore plus 14 digits for year, month, day, hour, minute and second;
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private final SimpleDateFormat fileNameFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.US);

    private ExportType exportType;
    private String fileName = "";
    /**
     * Holds the Base64 text between createDocument and the export result; an empty value means
     * there is nothing to write.
     */
    private String fileContent = "";

    public enum ExportType {
        SPEEDTEST_HISTORY
    }

    public HistoryExporter(ExportType type) {
        this.exportType = type;
    }

    public void createDocument(@NonNull Activity activity) {
        // ACTION_CREATE_DOCUMENT exists only from KitKat, so older devices get no picker and never
        // reach handleActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (exportType == ExportType.SPEEDTEST_HISTORY) {
            fileName = "tm_sthistory" + generateFileName();
            fileContent = buildHistoryJson();
        }
        // Base64 of an empty string is empty, so an empty history or a reported JSON error
        // launches no picker at all.
        fileContent = encodeBase64(fileContent);
        if (fileContent.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            intent.setType("text/plain");
            // Code 43 marks the export; handleActivityResult writes the stored fileContent once
            // the user has chosen a target.
            activity.startActivityForResult(intent, 43);
        }
    }

    public void openDocument(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        // Code 42 marks the import result in handleActivityResult.
        activity.startActivityForResult(intent, 42);
    }

    /**
     * Returns true only when a chosen document was written or imported; a cancelled picker or any
     * other request code gives false, so the activity can route other results itself.
     */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 43) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                return writeToUri(activity.getContentResolver(), uri, fileContent);
            }
        } else if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    return importFromUri(activity.getContentResolver(), uri);
                }
            }
        }
        return false;
    }

    /**
     * Only read and Base64 failures return false. JSON errors are reported inside importHistory
     * and still count as success.
     */
    private boolean importFromUri(@NonNull ContentResolver contentResolver, @NonNull Uri uri) {
        try {
            String importText = readText(contentResolver, uri);
            importText = decodeBase64(importText);
            if (exportType == ExportType.SPEEDTEST_HISTORY) {
                importHistory(importText);
            }
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Joins the lines with no separator, so Base64 text split over several lines still decodes as
     * one string; the reader is closed even when reading throws.
     */
    private static String readText(@NonNull ContentResolver contentResolver, @NonNull Uri uri) throws IOException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                stringBuilder.append(currentLine);
            }
            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Returns true only after the bytes are written and both the stream and the descriptor are
     * closed; I/O errors are printed and give false.
     */
    private static boolean writeToUri(@NonNull ContentResolver contentResolver, Uri uri, String text) {
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                try {
                    fileOutputStream.write(text.getBytes());
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                pfd.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @VisibleForTesting
    @NonNull
    static String encodeBase64(@NonNull String s) {
        // NO_WRAP keeps the output on a single line, with no line breaks inserted into long text.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @VisibleForTesting
    @NonNull
    static String decodeBase64(@NonNull String s) {
        // Malformed Base64 throws IllegalArgumentException, which importFromUri turns into a false
        // result.
        return new String(Base64.decode(s.getBytes(), Base64.NO_WRAP));
    }

    @SuppressLint("SystemTimeDetected")
    private String generateFileName() {
        return fileNameFormat.format(new Date(System.currentTimeMillis())) + ".txt";
    }

    /**
     * Returns an empty string when the store has no entries or a JSONException was reported;
     * otherwise the "sthistory" array, with entries in store order.
     */
    private String buildHistoryJson(){
        String historyString = "";
        List<NetworkType> historyList = loadHistory();
        try {
            if (!historyList.isEmpty()) {
                JSONArray historyArray = new JSONArray();
                for (NetworkType entry : historyList) {
                    JSONObject node = entry.toJson();
                    historyArray.put(node);
                }
                JSONObject historyObject = new JSONObject();
                historyObject.put("sthistory", historyArray);
                historyString = historyObject.toString();
            }
        } catch (JSONException e) {
            CoreMediator.reportException(e);
        }
        return historyString;
    }

    private void importHistory(String jsonText){
        try {
            JSONObject historyJson = new JSONObject(jsonText);
            if (historyJson.has("sthistory")) {
                JSONArray historyArray = historyJson.getJSONArray("sthistory");
                List<NetworkType> historyList = loadHistory();
                // Works on a copy, so historyList keeps its old size for the save check below.
                List<NetworkType> newHistoryList = new ArrayList<>();
                newHistoryList.addAll(historyList);
                for (int i = 0; i < historyArray.length(); i++) {
                    // Each entry starts with the current timestamp before fromJson fills it from
                    // its node.
                    NetworkType importEntry = new NetworkType(SystemInfo.getCurrentTimestamp());
                    JSONObject node = historyArray.getJSONObject(i);
                    importEntry.fromJson(node);
                    boolean isUnique = true;
                    // The copy also holds entries added earlier in this loop, so duplicates inside
                    // the file are dropped too. Example: stored 100 and 200, file 200, 300, 300
                    // adds a single 300.
                    for (NetworkType entry : newHistoryList) {
                        if (entry.getTimestamp() == importEntry.getTimestamp()) {
                            isUnique = false;
                            break;
                        }
                    }
                    if (isUnique) {
                        newHistoryList.add(importEntry);
                    }
                }
                // Saves only when at least one entry was added, with the merged list sorted by
                // ascending timestamp.
                if (newHistoryList.size() > historyList.size()) {
                    Collections.sort(newHistoryList, new TimestampComparator());
                    SpeedTestResultStore.saveResults(newHistoryList.toArray(new NetworkType[newHistoryList.size()]));
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    @NonNull
    private static List<NetworkType> loadHistory(){
        return SpeedTestResultStore.getResults();
    }

    /**
     * Orders NetworkType entries by ascending timestamp, comparing the values instead of
     * subtracting them, so a large gap between two longs cannot overflow an int result.
     */
    static class TimestampComparator implements Comparator {
        @Override
        public int compare(@NonNull Object o1, @NonNull Object o2) {
            // The raw Comparator casts both arguments, so any other element type throws
            // ClassCastException.
            return compareByTimestamp((NetworkType) o1, (NetworkType) o2);
        }

        public int compareByTimestamp(@NonNull NetworkType nt1, @NonNull NetworkType nt2) {
            long t1 = nt1.getTimestamp();
            long t2 = nt2.getTimestamp();
            if (t1 == t2) {
                return 0;
            } else if (t1 > t2){
                return 1;
            } else {
                return -1;
            }
        }
    }
}

/*
 * Records timed API calls as JSON events in a local file and later drains them into an export
 * string. logCallWithDetail turns enter and return times into a timestamp and a duration, record
 * caps the stored count at 1000, and persist encodes each event and writes it to FILE_TEMP_NAME.
 * The count lives both in logCount and in preferences through LogCounter, and is loaded once,
 * lazily. appendLogs reads and deletes the file, resets the count to zero and appends the records;
 * writes and this drain share the same ReentrantLock.
 */
package com.tm.util.apilog;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.permission.FeatureFlags;
import com.tm.util.FileStore;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ApiLogger {
    static final String FILE_TEMP_NAME = "ro_logs.dat";

    @VisibleForTesting
    static int logCount = -1;

    private static ReentrantLock lock = new ReentrantLock();

    @VisibleForTesting
    static LogCounter counter = new LogCounter();

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private static boolean isEnabled() {
        FeatureFlags permissions = CoreMediator.getPermissions();
        if (permissions == null) {
            return true;
        }
        return permissions.isLogServerEnabled();
    }

    public synchronized static void logCall(@NonNull String category,
                                            @NonNull String eventName,
                                            long enterTime, long returnTime) {

        logCallWithDetail(category, eventName, null, enterTime, returnTime);
    }

    public synchronized static void logCallWithDetail(@NonNull String category,
                                                      @NonNull String eventName,
                                                      @Nullable String details,
                                                      long enterTime, long returnTime) {
        try {
            if (isEnabled()) {
                long elapsedMillis = 0L;
                // enterTime and returnTime are read as elapsedRealtime values; the duration stays
                // 0 when enterTime is unset or returnTime is not later, e.g. enter 1000 and return
                // 1250 give 250.
                if (returnTime > enterTime && enterTime > 0L) {
                    elapsedMillis = returnTime - enterTime;
                }

                // The timestamp is moved back to the moment of entry: with enterTime 1000 and
                // elapsedRealtime now 1500, 500 ms is subtracted from the current wall-clock time.
                long eventTimeMillis = 0L;
                if (enterTime > 0L) {
                    eventTimeMillis = getElapsedRealtime() - enterTime;
                }
                long currentTimeMillis = System.currentTimeMillis() - eventTimeMillis;

                String message = details == null ? eventName : eventName + "#" + details;

                ApiEvent event = new ApiEvent(ApiEvent.EventType.API_CALL, currentTimeMillis, category, message, elapsedMillis);

                record(event);
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    private static void record(ApiEvent event) {
        if (event == null) {
            return;
        }

        initCount();
        // Once 1000 events are stored, further events are dropped until appendLogs resets the
        // count.
        if (isFull()) return;
        try {
            lock.lock();
            writeEvent(event);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            lock.unlock();
        }
    }

    private static void initCount() {
        if (logCount < 0) {
            logCount = counter.getCount();
        }
    }

    private static void writeEvent(ApiEvent event) {
        persist(event.getTag(), event.toJson());
        counter.setCount(++logCount);
    }


    static void reset() {
        try {
            lock.lock();
            logCount = 0;
            counter.setCount(logCount);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            lock.unlock();
        }
    }

    private static boolean isFull() {
        return logCount >= 1000;
    }

    private static void persist(String tag, String jsonString) {
        if (tag == null || jsonString == null) return;

        // The stored form is tag{base64 of the JSON}, for example e{...}, then packed by FileStore
        // with the record key apilogs.
        String value = tag + "{" + new String(Base64.encode(jsonString.getBytes(), Base64.NO_WRAP)) + "}";
        byte[] valueBytes = value.getBytes();
        byte[] packed = FileStore.packRecord("apilogs".getBytes(), valueBytes);

        if (packed != null) {
            FileStore.writeFile(packed, FILE_TEMP_NAME);
        }
    }

    /**
     * Persisted logs contained in FILE_TEMP_NAME
     * must be appended to the export stream.
     */
    public static void appendLogs(StringBuilder sb) {
        try {
            lock.lock();
            initCount();
            // When logging has been turned off, stored events are discarded instead of exported.
            if (!isEnabled() && logCount > 0) {
                FileStore.readAndDelete(FILE_TEMP_NAME);
                reset();
                return;
            }

            HashMap<String, ByteArrayOutputStream> logRecords = loadLogs();
            if (logRecords == null || logRecords.isEmpty()) {
                return;
            }

            // reset re-acquires the lock already held here, which ReentrantLock permits; the count
            // goes to 0 because the file has just been read and deleted.
            reset();

            Set<Map.Entry<String, ByteArrayOutputStream>> recordSet = logRecords.entrySet();

            // The output shape is APILogs{v{1}...}, with each record's bytes appended through the
            // stream's toString between the header and the closing brace.
            sb.append("APILogs").append("{");
            sb.append("v").append("{").append(1).append("}");
            for (Map.Entry<String, ByteArrayOutputStream> record : recordSet) {
                sb.append(record.getValue());
            }
            sb.append("}");
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    private static HashMap<String, ByteArrayOutputStream> loadLogs() {
        byte[] packed = FileStore.readAndDelete(FILE_TEMP_NAME);
        if (packed == null || packed.length == 0) {
            return null;
        }
        return FileStore.unpackRecords(packed);
    }
}

/*
 * Sends one report to the server on a background thread and retries earlier unsent reports kept in
 * the local store. run takes a global send lock, stamps the report's errorCount with the app code
 * and a rolling sequence number, and prepends a header or tag. It then hands the report to
 * sendSingleMessage2, which encodes it once and posts it to each candidate host until one accepts.
 * A successful send is followed by draining stored messages through sendStoredMessages; a skipped
 * or failed send can instead be compressed and saved, up to 30 stored messages. Results and errors
 * go to the report's listener and the shared NetworkRequests listeners under a second lock, and
 * the store state loaded at the start is saved back before the send lock is released.
 */
package com.tm.util;

import android.support.annotation.NonNull;

import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.StoreState;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.VersionTracker;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Prepare and send message, internal use only
 *
 */
class MessageSender implements Runnable {

    /**
     * The report being sent; run edits its errorCount and subtag in place, and clearPayload nulls
     * the subtag once the run ends.
     */
    private ReportSettings report = null;
    /**
     * Static, so all MessageSender instances in the process send, store messages and update the
     * store state one at a time.
     */
    private static final Object SEND_LOCK = new Object();
    /**
     * Static guard shared by every notify method and by the clearing of a report's listener, so
     * callbacks never interleave with that reset.
     */
    private static final Object CALLBACK_LOCK = new Object();

    /**
     * @param report value object
     */
    MessageSender(@NonNull ReportSettings report) {
        this.report = report;
    }

    /**
     * clears the message payload after sending
     */
    private void clearPayload() {
        this.report.subtag = null;
    }

    /**
     * With no payload (subtag null) the run only retries stored messages; otherwise it builds,
     * sends and possibly stores this report. Whatever happens inside, the store state is saved,
     * and after the lock is released the payload is cleared and notifyResult runs.
     */
    @Override
    public void run() {
        boolean success = false;
        DataStore ds = CoreMediator.getUtilities();
        int appcode = CoreMediator.getAppCode();
        synchronized (SEND_LOCK) {
            try {
                boolean saveInDB = false;
                StoreState prefs = Prefs.loadStoreState();
                try {
                    if (report.subtag == null) {
                        sendStoredMessages(prefs);
                    } else {
                        final Date timestamp = SystemInfo.getStatsDate();
                        if (report.level != 103) {
                            // The top byte of errorCount is the app code when it fits in 1..255,
                            // else 255.
                            if (appcode > 0 && appcode <= 0xff) {
                                report.errorCount = appcode;
                            } else {
                                report.errorCount = 0xff;
                            }
                            // Layout of errorCount: bits 24-31 app code, bits 8-23 the low 16 bits
                            // of prefs.sequence, bits 0-7 an attempt counter starting at 0.
                            // Example: app code 5 and sequence 0x1234 give 0x05123400, and the
                            // sequence advances to 0x1235; a sequence of 0xffff wraps to 0. Level
                            // 103 reports keep the errorCount they came with.
                            report.errorCount <<= 24;
                            if (prefs != null) {
                                report.errorCount |= (prefs.sequence & 0xffff) << 8;
                                prefs.sequence++;
                                prefs.sequence &= 0xffff;
                            }
                        }
                        // Without a store state nothing is prepended; otherwise a report with
                        // enabled set gets a built header, and one without it gets its tag when
                        // the tag is non-empty.
                        if (prefs != null) {
                            if (report.enabled) {
                                report.subtag = SystemInfoBuilder.buildHeader(true, timestamp) + report.subtag;
                            } else if (report.tag != null && report.tag.length() > 0) {
                                report.subtag = report.tag + report.subtag;
                            }
                        }
                        saveInDB = report.autoSend;
                        // A report is sent now when the device is connected, or regardless of
                        // connectivity at level 102, and never when verbose is set.
                        boolean doSend = (ConnectivityUtil.isConnected() || report.level == 102) & !report.verbose;
                        if (doSend) {
                            // Raises the attempt byte to 1 for this first try; a report stored
                            // without any send keeps 0 there.
                            report.errorCount++;
                            if (sendSingleMessage2(report, timestamp, prefs, false)) {
                                // A working connection is used to drain the backlog, and this
                                // report no longer needs storing.
                                sendStoredMessages(prefs);
                                success = true;
                                saveInDB = false;
                            }
                        }

                        Logger.debug("RO.ServerHelper", "messages stored in db: " + ds.getTxMessageCount() );
                        if (saveInDB) {
                            Logger.debug("RO.ServerHelper", "transmission skipped or failed => dump message to db for later transmission");
                            // Outdated rows are purged first, so the 30-message cap counts only
                            // messages still inside the retention window.
                            purgeOutdated(prefs);
                            if (ds.getTxMessageCount() < 30) {
                                report.lastTimestamp = timestamp.getTime();
                                // Only stored copies are compressed; sendStoredMessages
                                // decompresses them before resending.
                                report.subtag = ByteCodec.compress(report.subtag);
                                ds.saveTxMessage(report);
                                Logger.debug("RO.ServerHelper", "  => messages in db: " + ds.getTxMessageCount());
                            } else {
                                Logger.debug("RO.ServerHelper", "  => max messages in db (drop current): " + ds.getTxMessageCount());
                                if (prefs != null) {
                                    prefs.dropped++;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures here are reported but do not stop the store state from being saved
                    // below.
                    CoreMediator.reportException(e);
                }

                if (prefs != null) {
                    Logger.debug("RO.ServerHelper", "store prefs: " + prefs.successes + ", " + prefs.failures + ", " + prefs.dropped);
                }

                Prefs.saveStoreState(prefs, CoreMediator.getSettings());
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        }

        clearPayload();
        notifyResult(success);
    }

    /**
     * send a single message to server
     *
     * @param report report
     * @param timestamp message timestamp
     * @param prefs store state
     * @param fromDB message loaded from DB
     * @return false if not send, true otherwise
     */
    private boolean sendSingleMessage2(ReportSettings report, Date timestamp, final StoreState prefs, boolean fromDB) {

        // Tries the report's own URL, else each URL from getUrls in order, and stops at the first
        // accepted response. Returns false when every host failed or an exception escaped. The
        // report's listener is cleared on return either way.
        boolean success = false;
        // The payload is encoded once before the loop and the same string is posted to every host.
        // Level 103 turns off compression, the detailed header and store-state counting together,
        // since all three flags test the same condition.
        try {
            Logger.trace("RO.ServerHelper", "TxThread single message started");
            final String[] urls = report.url != null ? new String[] { report.url } : NetworkRequests.getUrls(report.revision);
            boolean updateStatePrefs = report.level != 103;
            boolean isNormalMessage = report.level != 103;
            boolean isCompressed = report.level != 103;
            String message = report.subtag == null ? "null" : report.subtag;
            // Messages loaded from the store get a detailed header, built with the current
            // timestamp, prepended before encoding.
            if (isNormalMessage && fromDB) {
                message = SystemInfoBuilder.buildDetailedHeader(true, timestamp) + message;
            }
            final String msgstr = ByteCodec.encode(message, true, isCompressed, isNormalMessage, prefs, report.errorCount, report.reportType);
            Logger.verbose("RO.ServerHelper", "=> L-plain=" + (report.subtag == null ? "null" : report.subtag.length()) + ", L-enc=" + msgstr.length() + " (characters)");

            for (String url : urls) {
                try {
                    byte[] resp = null;
                    JSONObject jsonResponse;
                    // Listeners are reset before each host attempt, so they end up holding only
                    // the last host's outcome.
                    notifyReset(report.listener);
                    Logger.info("RO.ServerHelper", "TransmitThread: Send message (" + report.level + ") to host: " + url);

                    String errormsg = "";
                    try {
                        // The report's sampleCount goes along with the post; stored messages
                        // always send 0.
                        resp = NetworkRequests.post(url + "PostPlain", msgstr, report.sampleCount);
                    } catch (IOException e) {
                        errormsg = e.getMessage();
                        CoreMediator.reportException(e);
                    }
                    String json = "";
                    // An empty response leaves json empty, which yields a null jsonResponse and
                    // status -1, so the attempt counts as failed.
                    if (resp != null) {
                        json = new String(resp);
                    }

                    json = DataCodec.unescapeJson(json);
                    if (json != null && json.length() > 0) {
                        jsonResponse = new JSONObject(json);
                    } else {
                        jsonResponse = null;
                    }

                    int status = -1;
                    int length = -1;
                    if (jsonResponse != null) {
                        status = jsonResponse.optInt("status", -1);
                        length = jsonResponse.optInt("length", -1);
                    }

                    // A host is accepted only when status is 10 or 100, no IOException message was
                    // recorded and length is present and not negative; {"status":10,"length":0}
                    // passes, but {"status":10} fails because length defaults to -1.
                    success = (status == 10 || 100 == status) && (errormsg.length() == 0) && length > -1;
                    if (success) {
                        notifyResponse(report.listener, jsonResponse);
                        applyServerResponse(report, jsonResponse);
                        // a message was successfully send to at least one host, we exit
                        // and do not try other hosts
                        break;
                    } else {
                        notifyError(report.listener, errormsg);
                    }
                } catch (Exception e) {
                    Logger.error("RO.ServerHelper", "Exception in sendSingleMessage()" + e.getMessage());
                    CoreMediator.reportException(e);
                    notifyError(report.listener, "caught " + e.getClass().getSimpleName() + " exception");
                }
            }
            // A successful normal message resets the counters to one success with no failures or
            // drops. A failure adds one failure, and also one drop once the attempt byte has
            // reached 3.
            if (prefs != null) {
                if (updateStatePrefs) {
                    if (success) {
                        if (isNormalMessage) {
                            prefs.successes = 1;
                            prefs.failures = 0;
                            prefs.dropped = 0;
                        } else {
                            prefs.successes++;
                        }
                    } else {
                        prefs.failures++;
                        if ((report.errorCount & 0xff) >= 3) {
                            prefs.dropped++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        // Clearing the listener under CALLBACK_LOCK keeps it from being cleared while a notify
        // call is using it.
        synchronized (CALLBACK_LOCK) {
            report.listener = null;
        }
        return success;
    }

    /**
     * apply server response values to client
     * 
     * @param response response
     * @param responseData server response
     */
    private void applyServerResponse(ReportSettings response, JSONObject responseData) {
        // config and taskdef are read and forwarded separately, so a malformed config value does
        // not stop taskdef from reaching the listeners.
        if (responseData != null) {
            if (responseData.has("config")) {
                try {
                    long config = responseData.getLong("config");
                    notifyConfig(response.listener, config);
                } catch (Exception e) {
                    CoreMediator.reportException(e);
                }
            }
            if (responseData.has("taskdef")) {
                try {
                    long taskdef = responseData.getLong("taskdef");
                    notifyTaskDef(response.listener, taskdef);
                } catch (Exception e) {
                    CoreMediator.reportException(e);
                }
            }
        }
    }

    /**
     * send all stored messages from the database to server
     *
     * @param prefs store state
     */
    private void sendStoredMessages(final StoreState prefs) {
        // Resends stored messages one at a time until the store is empty, a send fails, 30
        // iterations pass or the post budget runs out: 20 posts on a fast connection, 5 otherwise.
        try {
            final DataStore ds = CoreMediator.getUtilities();

            Logger.debug("RO.ServerHelper", "sent messages stored in db: " + ds.getTxMessageCount());

            purgeOutdated(prefs);

            int maxPost = ConnectivityUtil.isFastConnection() ? 20 : 5;

            final int maxMsg = 30;

            int tx = 0;
            int lastRetryCount = -1;
            while (tx < maxMsg && maxPost > 0 && ds.getTxMessageCount() > 0) {
                tx++;

                ReportSettings set;

                set = new ReportSettings();
                if (ds.loadTxMessage(set)) {
                    // retryCount serves as the row key here; loading the same key twice in a row
                    // means the previous row was not removed, so the loop stops instead of
                    // resending it.
                    if (tx > 1 && lastRetryCount == set.retryCount) {
                        break;
                    }
                    lastRetryCount = set.retryCount;
                    // rtxc is this attempt's number, and the attempt byte only grows while below
                    // 255, so it never carries into the sequence bits. Example: a stored byte of 1
                    // becomes 2 with rtxc 2, and a failure only updates the row; a byte of 2 gives
                    // rtxc 3, and a failure deletes the row.
                    int rtxc = (set.errorCount & 0xff) + 1;
                    int maxRetry = 3;
                    if (rtxc < 256) {
                        set.errorCount++;
                    }
                    maxPost--;

                    set.subtag = ByteCodec.decompress(set.subtag);
                    set.sampleCount = 0;

                    // Any failed send ends the batch, after the row is either updated with its new
                    // attempt count or, from the third attempt on, deleted.
                    if (!sendSingleMessage2(set, SystemInfo.getStatsDate(), prefs, true)) {
                        if (rtxc >= maxRetry) {
                            ds.deleteTxMessage(set.retryCount);
                        } else {
                            ds.updateTxAttempts(set.retryCount, set.errorCount);
                        }
                        break;
                    }
                    // A sent message whose row cannot be deleted stops the batch, so the same row
                    // is not sent again in this run.
                    if (!ds.deleteTxMessage(set.retryCount)) {
                        break;
                    }
                } else {
                    Logger.warn("RO.ServerHelper", "tx stored messages: did not get message from db");
                    break;
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * notify the trace monitor and update the stored version code
     *
     * @param success true if message published
     */
    private void notifyResult(boolean success) {
        // Only INCIDENTS reports at revision 26200 touch the trace monitor: a success increments
        // its trace count and a failure requests a flush.
        if (26200 == report.revision && ReportSettings.ReportType.INCIDENTS == report.reportType) {
            TraceMonitor traceMonitor = CoreMediator.getEngine();
            if (traceMonitor != null) {
                if (success) {
                    traceMonitor.incrementTraceCount();
                } else {
                    traceMonitor.requestTraceFlush();
                }
            }
        }

        // Runs after every send attempt, successful or not; when VersionTracker reports an update,
        // the new version code is saved to prefs and passed to CoreMediator as the app code.
        VersionTracker.UpdateState updateState = VersionTracker.checkUpdate();
        if (updateState == VersionTracker.UpdateState.UPDATED) {
            int versionCode = CoreMediator.getClientConfig().getVersionCode();
            Prefs.setVersionCode(versionCode);
            CoreMediator.setAppCode(versionCode);
            Logger.info("RO.ServerHelper.Version", "version code changed: message sent, updated version code");
        }
    }

    private static void purgeOutdated(StoreState prefs) {
        DataStore ds = CoreMediator.getUtilities();
        // Purging happens only when something is stored, and each deleted row counts as one drop
        // in the store state.
        if (ds.getTxMessageCount() > 0) {
            // 30 days in milliseconds
            final int count = ds.deleteTxMessagesOutsideWindow(2592000000L);
            if (count > 0) {
                if (prefs != null) {
                    prefs.dropped += count;
                }
            }
            if (count != 0) {
                Logger.debug("RO.ServerHelper", "deleted " + count + " outdated messages from re-transmission database.");
            }
        }
    }

    /**
     * reset values when send started
     * @param set result callback
     */
    private void notifyReset(Settable set) {
        // Each notify method calls the given report listener, if any, and then every listener in
        // NetworkRequests.listeners, all under CALLBACK_LOCK; this one resets them before a host
        // attempt.
        synchronized (CALLBACK_LOCK) {
            if (set != null) {
                set.reset();
            }
            if (NetworkRequests.listeners != null && !NetworkRequests.listeners.isEmpty()) {
                for (Settable s : NetworkRequests.listeners) {
                    s.reset();
                }
            }
        }
    }

    /**
     * set response json in result callback
     * @param set result callback
     * @param resp server response
     */
    private void notifyResponse(Settable set, JSONObject resp) {
        // Delivers the accepted JSON response through setJson.
        synchronized (CALLBACK_LOCK) {
            if (set != null) {
                set.setJson(resp);
            }
            if (NetworkRequests.listeners != null && !NetworkRequests.listeners.isEmpty()) {
                for (Settable s : NetworkRequests.listeners) {
                    s.setJson(resp);
                }
            }
        }
    }

    /**
     * set configuration timestamp
     * @param set result callback
     * @param timestamp server configuration timestamp
     */
    private void notifyConfig(Settable set, long timestamp) {
        // Forwards the server's config value through setTimestamp.
        synchronized (CALLBACK_LOCK) {
            if (set != null) {
                set.setTimestamp(timestamp);
            }
            if (NetworkRequests.listeners != null && !NetworkRequests.listeners.isEmpty()) {
                for (Settable s : NetworkRequests.listeners) {
                    s.setTimestamp(timestamp);
                }
            }
        }
    }

    /**
     * set task timestamp
     * @param set result callback
     * @param timestamp server task definition timestamp
     */
    private void notifyTaskDef(Settable set, long timestamp) {
        // Forwards the server's taskdef value through setDuration.
        synchronized (CALLBACK_LOCK) {
            if (set != null) {
                set.setDuration(timestamp);
            }
            if (NetworkRequests.listeners != null && !NetworkRequests.listeners.isEmpty()) {
                for (Settable s : NetworkRequests.listeners) {
                    s.setDuration(timestamp);
                }
            }
        }
    }

    /**
     * notify error message
     * @param set result callback
     * @param msg error message
     */
    private void notifyError(Settable set, String msg) {
        // Delivers the error text through setName; it is an empty string when a host gave a bad
        // status without an IOException.
        synchronized (CALLBACK_LOCK) {
            if (set != null) {
                set.setName(msg);
            }
            if (NetworkRequests.listeners != null && !NetworkRequests.listeners.isEmpty()) {
                for (Settable s : NetworkRequests.listeners) {
                    s.setName(msg);
                }
            }
        }
    }

}

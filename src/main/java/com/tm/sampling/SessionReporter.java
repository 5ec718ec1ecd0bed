/*
 * Builds one text record from a SessionTask whose analysis has finished and hands it to
 * CoreMediator under the task's key. report() checks the monitoring permission first.
 * appendSession then reads the fields that SessionTask.analyze filled in, so it must run only
 * after analyze has returned true. The record is a brace-wrapped, pipe-separated group, followed
 * by an optional signal group, an optional wifi group and three groups that are always written.
 */
package com.tm.sampling;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.ProcessInfo;
import com.tm.util.SystemInfoBuilder;
import com.tm.wifi.Dataset;

class SessionReporter {

    /**
     * Passed unchanged to sendReport as the report key; SessionTask supplies the tracker's tag
     * here.
     */
    private String key;
    private SessionTask task;

    SessionReporter(SessionTask task, String key) {
        this.key = key;
        this.task = task;
    }


    /**
     * Appends the summary to the queue
     */
    void report() {
        if (!TrafficSampler.isMonitoringEnabled()) return;

        StringBuilder builder = new StringBuilder();
        appendSession(builder);

        CoreMediator.getInstance().sendReport(key, builder.toString());
    }

    /**
     * Appends the session reporting data to the string builder
     */
    private void appendSession(StringBuilder dest) {
        // Both are set by analyze; if either is missing nothing is appended, and report() still
        // sends an empty body.
        if (task.firstSample == null || task.lastSample == null) {
            return;
        }

        dest.append("e{");
        dest.append(DateHelper.formatHexTime(task.firstSample.timestamp));
        dest.append("|");
        // A raw timestamp difference, unlike the hex-formatted start time; analyze only lets
        // through spans above 2000.
        dest.append(task.lastSample.timestamp - task.firstSample.timestamp);
        dest.append("|");
        dest.append(String.valueOf(task.totalRxKb));
        dest.append("|");
        dest.append(String.valueOf(task.totalTxKb));
        dest.append("|");
        dest.append(String.valueOf(task.rxBitrate));
        dest.append("|");
        dest.append(String.valueOf(task.txBitrate));
        dest.append("|");
        dest.append(task.firstSample.stats);
        dest.append("|");
        dest.append(task.firstSample.detail);
        dest.append("|");
        if (task.firstSample.active) {
            dest.append("1");
        } else {
            dest.append("0");
        }
        dest.append("|");
        dest.append(task.firstSample.sampleCount);
        dest.append("|");
        dest.append(task.firstSample.flag ? "1" : "0");

        // After analyze, a reported session has either a dominant UID (zero or above) or -2, so
        // this block is written only in the dominant-UID case.
        if (task.uid > -1) {
            dest.append("|");
            dest.append(SystemInfoBuilder.escapeSpecialChars(SystemInfo.getProcessName(CoreMediator.getContext().getPackageManager(), task.uid)));
            dest.append("|");
            dest.append(ProcessInfo.mapImportance(task.importance));
            dest.append("|");
            dest.append(task.uidRxKb);
            dest.append("|");
            dest.append(task.uidTxKb);
            dest.append("|");
            dest.append(task.uidRxBitrate);
            dest.append("|");
            dest.append(task.uidTxBitrate);

            // pollLast drains the set from highest to lowest, so rates appear in descending order
            // and zero or negative rates are skipped; the set is empty afterwards, so a second
            // call would write none.
            while (task.topBitrates != null && !task.topBitrates.isEmpty()) {
                Integer tmp = task.topBitrates.pollLast();
                if (tmp == null) {
                    break;
                }

                if (tmp > 0) {
                    dest.append("|");
                    dest.append(tmp);
                }
            }
        }

        dest.append("}");

        if (task.firstSample.label != null) {
            // The difference is divided by 1000 with integer truncation, so 5,500 gives 5 and
            // -1,500 gives -1; a zero difference omits the group, but the label is still written.
            long t = task.firstSample.timestamp - task.firstSample.timeOffset;
            if (t != 0) {
                dest.append("sigt{");
                dest.append(t / 1000);
                dest.append("}");
            }
            dest.append(task.firstSample.label);
        }

        // When no Dataset instance exists, the wifi summary and its state group are left out.
        Dataset wifi = Dataset.getInstance();
        if (wifi != null) {
            dest.append(wifi.getSummary());
            dest.append("ws{");
            dest.append(wifi.getWifiState());
            dest.append("}");
        }

        dest.append("aud{");
        dest.append(task.peakNetworkType);
        dest.append("}");
        dest.append("dis{");
        dest.append(task.screenState);
        dest.append("}");
        dest.append("state{");
        dest.append(task.screenOffCount);
        dest.append("}");
    }
}

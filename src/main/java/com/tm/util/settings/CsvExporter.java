/*
 * Builds semicolon-separated CSV text for four kinds of history: speed tests, per-app traffic,
 * voice records and SMS records. Each export writes a header and then one row per record, with
 * CRLF line ends. It then passes the text, a file name with a time suffix and localized share
 * strings to Utils2.shareExport. The traffic export waits for an asynchronous
 * TrafficRequestFactory callback; the other three build and share right away. The two date formats
 * are instance fields, so all exports use the same patterns and the default locale.
 */
package com.tm.util.settings;

import android.content.Context;
import android.util.SparseArray;

import com.evnedex.tmplus.R;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.traffic2.AppTraffic;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.util.DateHelper;
import com.tm.util.NetworkFeedback;
import com.tm.util.Utils2;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CsvExporter {
    /**
     * Gives the underscore-separated day, month, year and time suffix added to every file name.
     */
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss");
    /**
     * Used for the date column of every row.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
    private Context context;

    public CsvExporter(Context context) {
        this.context = context;
    }

    /**
     * Any exception, from reading the results or from writing them, is reported and nothing is
     * shared.
     */
    public void exportSpeedTests() {
        try {
            List<NetworkType> speedTestResults = SpeedTestResultStore.getResults();

            writeSpeedTestCsv(speedTestResults);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    public void exportTraffic() {
        // The window ends at the end of today and starts at the start of the day reached 30 days
        // earlier.
        final long endTimestamp = DateHelper.getEndOfDay(System.currentTimeMillis());
        // 30 days in milliseconds
        final long startTimestamp = DateHelper.getStartOfDay(endTimestamp - 2592000000L);

        // Rows are built and shared in the callback, so the export finishes only when the traffic
        // request delivers.
        TrafficRequestFactory.getInstance().createAppTrafficRequest(new TrafficRequestFactory.AppTrafficListener() {
            @Override
            public void onResult(List<AppTraffic> result) {
                Date date = new Date();
                final String filename = "traffic_summary" + fileDateFormat.format(date) + ".csv";

                StringBuilder stringBuilder = new StringBuilder(1024);
                stringBuilder.append("DateStart;DateEnd;App Name;Package Name;DownloadWifi [Bytes];UploadWifi [Bytes];DownloadMobile [Bytes];UploadMobile [Bytes]");
                stringBuilder.append("\r\n");

                // A null or empty result still shares a file that holds only the header.
                if (result != null && !result.isEmpty()) {
                    // Every row shows the same window, formatted once here.
                    String startDateString = timestampFormat.format(new Date(startTimestamp));
                    String endDateString = timestampFormat.format(new Date(endTimestamp));
                    for (AppTraffic item : result) {
                        if (item == null){
                            continue;
                        }

                        stringBuilder.append(startDateString);
                        stringBuilder.append(";");
                        stringBuilder.append(endDateString);
                        stringBuilder.append(";");
                        stringBuilder.append(item.getAppName());
                        stringBuilder.append(";");
                        stringBuilder.append(item.getPackageName());
                        stringBuilder.append(";");
                        stringBuilder.append(String.valueOf(item.getWifiRx()));
                        stringBuilder.append(";");
                        stringBuilder.append(String.valueOf(item.getWifiTx()));
                        stringBuilder.append(";");
                        stringBuilder.append(String.valueOf(item.getMobileRx()));
                        stringBuilder.append(";");
                        stringBuilder.append(String.valueOf(item.getMobileTx()));
                        // Data rows end with a semicolon before the line break; the header has no
                        // trailing semicolon.
                        stringBuilder.append(";");
                        stringBuilder.append("\r\n");
                    }
                }

                Utils2.ExportData exportData = new Utils2.ExportData();
                exportData.text = context.getString(R.string.preferences_export_data_text);
                exportData.subject = context.getString(R.string.preferences_export_data_subject);
                exportData.name = filename;
                exportData.content = stringBuilder.toString();
                Utils2.shareExport(exportData);
            }

            // Not used by this export.
            @Override
            public void showPlaybackStarted() {

            }
        }, startTimestamp, endTimestamp);
    }

    public void exportVoice() {
        // Maps record type codes to location labels. Records of any other type are left out of the
        // file.
        SparseArray<String> voiceLocations = new SparseArray<>();
        // Voice
        voiceLocations.append(1, "non localized");
        voiceLocations.append(6, "home");
        voiceLocations.append(9, "work");
        voiceLocations.append(12, "roaming");
        // getDirection indexes this array, so it must be 0 for outgoing or 1 for incoming.
        final String[] voiceDirections = new String[]{"outgoing", "incoming"};

        // Voice records come from getNeighborCells, and SMS records further down come from
        // getCellsInfo.
        CdrData[] cdrs = CoreMediator.getInstance().getNeighborCells();

        Date date = new Date();
        String filename = "voice_summary" + fileDateFormat.format(date) + ".csv";
        StringBuilder stringBuilder = new StringBuilder(1024);

        stringBuilder.append("Date;Location;Direction;Duration [s];");
        stringBuilder.append("\r\n");

        // With no records, the file holds only the header.
        if (cdrs != null && cdrs.length > 0) {
            int type;
            for (CdrData cdr : cdrs) {
                type = cdr.getType();

                // only records with the certain identifiers
                if (voiceLocations.indexOfKey(type) > -1) {
                    stringBuilder.append(timestampFormat.format(new Date(cdr.getTimestamp())));
                    stringBuilder.append(";");
                    stringBuilder.append(voiceLocations.get(type));
                    stringBuilder.append(";");
                    stringBuilder.append(voiceDirections[cdr.getDirection()]);
                    stringBuilder.append(";");
                    // The record value fills the duration column, in seconds as the header states.
                    stringBuilder.append(String.valueOf(cdr.getValue()));
                    stringBuilder.append(";");
                    stringBuilder.append("\r\n");
                }
            }
        }

        Utils2.ExportData exportData = new Utils2.ExportData();
        exportData.text = context.getString(R.string.preferences_export_voice_text);
        exportData.subject = context.getString(R.string.preferences_export_voice_subject);
        exportData.name = filename;
        exportData.content = stringBuilder.toString();
        Utils2.shareExport(exportData);
    }

    public void exportSms() {
        // Same layout as the voice export, but with the SMS type codes, and the record value is
        // written as a count.
        SparseArray<String> smsLocations = new SparseArray<>();
        // SMS
        smsLocations.append(3, "non localized");
        smsLocations.append(14, "home");
        smsLocations.append(15, "work");
        smsLocations.append(16, "roaming");
        final String[] smsDirections = new String[]{"outgoing", "incoming"};

        // A null or empty array gives a file with only the header.
        CdrData[] cdrs = CoreMediator.getInstance().getCellsInfo();

        Date date = new Date();
        String filename = "sms_summary" + fileDateFormat.format(date) + ".csv";
        StringBuilder stringBuilder = new StringBuilder(1024);

        stringBuilder.append("Date;Location;Direction;Count;");
        stringBuilder.append("\r\n");

        if (cdrs != null && cdrs.length > 0) {
            int type;
            for (CdrData cdr : cdrs) {
                type = cdr.getType();

                // only records with the certain identifiers
                if (smsLocations.indexOfKey(type) > -1) {
                    stringBuilder.append(timestampFormat.format(new Date(cdr.getTimestamp())));
                    stringBuilder.append(";");
                    stringBuilder.append(smsLocations.get(type));
                    stringBuilder.append(";");
                    stringBuilder.append(smsDirections[cdr.getDirection()]);
                    stringBuilder.append(";");
                    stringBuilder.append(String.valueOf(cdr.getValue()));
                    stringBuilder.append(";");
                    stringBuilder.append("\r\n");
                }
            }
        }

        Utils2.ExportData exportData = new Utils2.ExportData();
        exportData.text = context.getString(R.string.preferences_export_sms_text);
        exportData.subject = context.getString(R.string.preferences_export_sms_subject);
        exportData.name = filename;
        exportData.content = stringBuilder.toString();
        Utils2.shareExport(exportData);
    }

    private void writeSpeedTestCsv(List<NetworkType> speedTestResults) {
        // Locale.ROOT keeps the decimal point as a dot on every device locale. Coordinates keep up
        // to 6 fraction digits.
        NumberFormat locationFormat = NumberFormat.getNumberInstance(Locale.ROOT);
        locationFormat.setMaximumFractionDigits(6);
        // Always exactly one fraction digit. It is used for throughput and for load time.
        NumberFormat videoTimeFormat = NumberFormat.getNumberInstance(Locale.ROOT);
        videoTimeFormat.setMinimumFractionDigits(1);
        videoTimeFormat.setMaximumFractionDigits(1);

        Date date = new Date();
        String filename = "tm_speedtest_history" + fileDateFormat.format(date) + ".csv";

        StringBuilder stringBuilder = new StringBuilder(1024);
        // The column order here must match the append order below: ping comes before website time.
        stringBuilder.append("Date;Network;Type;Downloadspeed [kbps];Uploadspeed [kbps];Ping [ms];Website [ms];Video Throughput [kbps];Video Loadtime [s];Latitude;Longitude");
        stringBuilder.append("\r\n");

        for (NetworkType speedTestResult : speedTestResults) {
            String dateString = timestampFormat.format(new Date(speedTestResult.getTimestamp()));
            // A connection type of 0 uses the cellular network type name. Any other value is
            // written as WIFI.
            String networkType = speedTestResult.getConnectionType() == 0
                    ? NetworkTypes.getTypeName(speedTestResult.getNetworkType())
                    : "WIFI";

            boolean speed = !speedTestResult.isVideoTest();
            String type = speed ? "SPEED" : "VIDEO";
            String download = String.valueOf(speedTestResult.getDownloadSpeed());
            String upload = String.valueOf(speedTestResult.getUploadSpeed());
            // Writes the download throughput when NetworkFeedback marks the download side as the
            // bottleneck, and the upload throughput otherwise.
            String throughput = videoTimeFormat.format(NetworkFeedback.isDownloadBottleneck(speedTestResult)
                    ? speedTestResult.getDownloadThroughput()
                    : speedTestResult.getUploadThroughput());
            String ping = String.valueOf(speedTestResult.getPing());
            String latitude = locationFormat.format(speedTestResult.getLatitude());
            String longitude = locationFormat.format(speedTestResult.getLongitude());
            String httpGetResultTimeMs = String.valueOf(speedTestResult.getHttpGetResultTime());
            // Divides by 1000.0 to fit the seconds column. For example, 1200 becomes "1.2".
            String videoLoadTimeMs = videoTimeFormat.format(speedTestResult.getVideoLoadTime() / 1000.0);

            stringBuilder.append(dateString);
            stringBuilder.append(";");
            stringBuilder.append(networkType);
            stringBuilder.append(";");
            stringBuilder.append(type);
            stringBuilder.append(";");
            stringBuilder.append(download);
            stringBuilder.append(";");
            stringBuilder.append(upload);
            stringBuilder.append(";");
            stringBuilder.append(ping);
            stringBuilder.append(";");
            stringBuilder.append(httpGetResultTimeMs);
            stringBuilder.append(";");
            stringBuilder.append(throughput);
            stringBuilder.append(";");
            stringBuilder.append(videoLoadTimeMs);
            stringBuilder.append(";");
            stringBuilder.append(latitude);
            stringBuilder.append(";");
            stringBuilder.append(longitude);
            // The last column ends the row with no trailing semicolon.
            stringBuilder.append("\r\n");
        }

        Utils2.ExportData exportData = new Utils2.ExportData();
        exportData.text = context.getString(R.string.preferences_export_speeds_text);
        exportData.subject = context.getString(R.string.preferences_export_speeds_subject);
        exportData.name = filename;
        exportData.content = stringBuilder.toString();
        Utils2.shareExport(exportData);
    }

}

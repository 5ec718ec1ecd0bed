/*
 * Runs one automatic measurement sequence by reacting to the phase codes the meter delivers to
 * progressUpdate. The stages run as download, upload, HTTP ping, ICMP ping, website load and
 * video. Each completion handler schedules the next start message on the meter's shared handler.
 * The constructor builds the meter configuration from local preferences and registers this object
 * as listener, and startBackgroundSpeedtest begins the sequence while holding a partial wake lock.
 * Per-stage error codes and messages gather in instance fields and are written as one
 * semicolon-separated row, through doneAndRestart on the normal end or restartOnError on failure.
 * Static helpers decide whether automatic tests apply to this device and whether to warn the user.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMService;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SimOperator;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsApi2String;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackgroundSpeedtest implements STProgressListener {

    private static final String TAG = "RO.Monitor.BackgroundSpeedTest";
    /**
     * Status code appended to the last service log entry: 1 when a sequence started, 2 when the
     * monitor blocked it, 3 when no radio was on. It is static, so every instance shares it, and
     * each constructor resets it to 0.
     */
    public static int nLogStartMsg;
    /**
     * Set to 1 only by doneAndRestart; the constructor resets it to 0.
     */
    public static int nLogFinalMsg;
    SpeedoMeter meter;
    PowerManager.WakeLock wl;
    PowerManager pm;
    /**
     * Target file for the result row; set it through setFileName before a sequence reaches
     * writeToLogFile.
     */
    String _strFileName;
    Context _ctx;
    RelativeLayout rel;
    /**
     * Exists only between webStart and webParked; webParked destroys it and sets it back to null.
     */
    WebView webView;
    VideoTest videoTest;
    static SimpleDateFormat df;
    /**
     * Set once in the constructor, so the row's date is when this object was built, not when the
     * sequence finished.
     */
    static Date timestamp;
    String strHeader;
    String strResults;

    // for errorMsg
    String strDownloadError, strDownloadErrorMsg;
    String strUploadError, strUploadErrorMsg;
    String strPingError, strHttpPingError;
    String strWebsiteError, strWebsiteErrorMsg;
    String strPingErrorMsg, strHttpPingErrorMsg;
    String strVideoTestMsg;
    TMMonitor monitor;
    /**
     * Stays "-1" in the row unless webStart picked a URL.
     */
    String websiteUrl = "-1";

    public BackgroundSpeedtest() {

        // The single speedtest flag switches download, upload, ICMP ping and HTTP ping on or off
        // together.
        STConfiguration STConf = new STConfiguration();
        boolean conf = LocalPreferences.getSpeedtest_enabled();
        STConf.setRunDL(conf);
        STConf.setRunUL(conf);
        STConf.setRunPing(conf);
        STConf.setRunHttpPing(conf);
        boolean webconf = LocalPreferences.getWebsitetest_enabled();
        STConf.setRunWebDL(webconf);
        // With only the website test enabled, the web download is forced so it can run without the
        // speed stages.
        if (!conf && webconf) {
            STConf.setForcedWebDL(true);
        }
        boolean Videoconf = LocalPreferences.getVideotest_enabled();
        STConf.setRunVideo(Videoconf);
        STConf.setStoreToDB(true);
        STConf.setSpeedTestType("automatic");

        _ctx = TMCoreMediator.getAppContext();
        meter = SpeedoMeter.createInstance(_ctx, STConf);
        // Registering here routes every phase change into progressUpdate below.
        meter.registerListener(this);
        meter.registerPhoneListener();

        // VideoTest gets the meter's handler, so its messages go through the same loop that drives
        // the other stages.
        videoTest = new VideoTest(meter.handler);

        df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        timestamp = new Date();

        strDownloadError = "";
        strDownloadErrorMsg = "";
        strUploadError = "";
        strUploadErrorMsg = "";
        strPingError = "";
        strHttpPingError = "";
        strWebsiteError = "";
        strWebsiteErrorMsg = "";
        strPingErrorMsg = "";
        strHttpPingErrorMsg = "";
        strVideoTestMsg = "";
        websiteUrl = "-1";

        nLogStartMsg = 0;
        nLogFinalMsg = 0;
        monitor = TMCoreMediator.getMonitor();
    }

    public void setFileName(String strFileName) {
        _strFileName = strFileName;
    }

    public void startBackgroundSpeedtest() {
        try {
            // A null monitor takes the blocked branch, the same as a refused sequence.
            if (monitor != null && monitor.startNewTestSequence()) {
                meter.switchTo(0);
                LOG.ii(TAG, "New test sequence has been started.");
                nLogStartMsg = 1;
                LOG.ii(TAG, "Aquire Wakelock.");
                // The lock is taken before any stage runs and is released by doneAndRestart,
                // restartOnError or the no-radio path of downloadStart.
                acquireWakelock();
                addStateToLogEntry();
                try {
                    // A failure to update the counter is only logged and does not stop the
                    // sequence.
                    LocalPreferences.updateNumberOfSpeedtests(LocalPreferences.getNumberOfSpeedtests() + 1);
                } catch (Exception e) {
                    LOG.stackTrace(TAG, e);
                }

            } else {
                LOG.ww(TAG, "Start of new test sequence has been blocked by SpeedoMeter.");
                nLogStartMsg = 2;
                addStateToLogEntry();
            }
        } catch (Exception e) {
            LOG.ee(TAG, e.toString());
            TMCoreMediator.onException(e);
        }
    }

    private void acquireWakelock() {
        try {
            pm = (PowerManager) _ctx.getSystemService(Context.POWER_SERVICE);
            // The wakelock is created once per instance and reused, and it is acquired without a
            // timeout. It is released when the sequence ends.
            if (wl == null)
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Speedtest wakelock");
            wl.acquire();
        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
        }

    }

    /**
     * Appends ";" plus nLogStartMsg to the newest entry of the shared service log, so "a;b"
     * becomes "a;b;1" on a successful start. On an empty list, get(-1) throws and the exception is
     * caught, leaving the list unchanged.
     */
    private void addStateToLogEntry() {
        try {
            List<String> lLogs = TMService.logs;
            String strLastLog = lLogs.get(lLogs.size() - 1);
            strLastLog = lLogs.get(lLogs.size() - 1) + ";" + nLogStartMsg;
            lLogs.set(lLogs.size() - 1, strLastLog);
        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
        }
    }

    private void downloadParked() {
        int dlSpeed = meter.dlSpeed;
        // Success means error code 0 and no cancel; then upload starts 1000 ms later through
        // clockPark. Otherwise the error is recorded and the sequence ends.
        if (meter.errorCode == 0 && !meter.canceled) {
            LOG.dd(TAG, "download: " + meter.dlSpeed);

            clockPark(STConstants.UL_SAMPLE_START);
        } else {
            strDownloadError = appendErrorMessage()[0];
            strDownloadErrorMsg = appendErrorMessage()[1];
            restartOnError();
        }
    }

    private void uploadParked() {
        int ulSpeed = meter.ulSpeed;
        // Same rule as download; on success the HTTP ping stage is scheduled next.
        if (meter.errorCode == 0 && !meter.canceled) {

            LOG.dd(TAG, "upload: " + meter.ulSpeed);
            clockPark(STConstants.HTTP_PING_START);

        } else {
            strUploadError = appendErrorMessage()[0];
            strUploadErrorMsg = appendErrorMessage()[1];
            restartOnError();
        }
    }

    private void pingParked() {

        // The sequence ends only when both ICMP and HTTP ping failed, or on cancel; a single
        // failure is recorded and the sequence goes on.
        if ((meter.pingError != 0 && meter.httpPingError != 0) || meter.canceled) {
            appendPingErrorMessage();
            restartOnError();
        } else {
            if (meter.pingError != 0)
                appendPingErrorMessage();
            // Picks the smaller nonzero minimum of the two pings. For example pingMin 0 and
            // httpPingMin 35 gives 35, 40 and 35 gives 35, and 20 and 0 gives 20. The value is
            // only logged.
            int min = meter.pingMin;
            if (min == 0 || (meter.httpPingMin > 0 && min > meter.httpPingMin))
                min = meter.httpPingMin;
            LOG.dd(TAG, "ping: " + min);
            // The website stage follows ping after 1000 ms.
            meter.handler.sendEmptyMessageDelayed(STConstants.WEB_LOAD_START, 1000);
        }
    }

    private void httpPingStart() {
        meter.switchTo(5);
    }

    private void httpPingParked() {
        // HTTP ping runs before ICMP ping; unless canceled, the sequence moves on to PING_START
        // after 100 ms even when HTTP ping failed.
        if (meter.canceled) {
            restartOnError();
        } else {
            if (meter.httpPingError != 0)
                appendPingErrorMessage();
            meter.handler.sendEmptyMessageDelayed(STConstants.PING_START, 100);

        }
    }

    private void doneAndRestart() {
        try {
            LOG.ii(TAG, "Release Wakelock.");
            // release and wrapUpValues share one try block, so an exception from release skips the
            // token reset. The row is still written and TASKS_DONE is still sent.
            wl.release();
            wrapUpValues();

        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
        }
        writeToLogFile();
        meter.handler.sendEmptyMessage(STConstants.TASKS_DONE);
        LOG.ii(TAG, "Test sequence has been finished.");
        nLogFinalMsg = 1;
    }

    private void writeToLogFile() {
        try {
            strHeader = "Date;NetworkType;"
                    + "DownloadSpeed_Avg [KBit/s];DownloadSpeed_Best50 [KBit/s];DownloadVolume [Byte];ErrorCode;ErrorMessage;"
                    + "UploadSpeed_Avg [KBit/s];UploadSpeed_Best50 [KBit/s];UploadVolume [Byte];ErrorCode;ErrorMessage;"
                    + "icmp ping min [ms];icmp ping avg [ms];icmp ping max [ms];icmp ping stddev [ms];icmp ping packets send;icmp ping packets received;icmp ping packets lost [%];icmp ping totalduration [ms];";

            // Adds five per-packet ICMP columns, which getPingDetails fills or pads so the row
            // matches the header.
            for (int i = 1; i < 6; i++) {
                strHeader += "icmp ping (" + i + "/5);";
            }

            strHeader += "ErrorCode;ErrorMessage;"
                    + "http ping min [ms];http ping avg [ms];http ping max [ms];http ping stddev [ms];ErrorCode;ErrorMessage;"
                    + "website download [ms];website download volume [kByte];website url;ErrorCode;ErrorMessage;"
                    + "video load time[ms];video duration [ms];video stalls;video errors;"
                    + "Latitude;Longitude";

            // The field order must match strHeader column for column; each stage writes its code
            // through getErrorDescription and then its message.
            strResults = df.format(timestamp) + ";"
                    + getNetworkType(meter.networkType) + ";"
                    + meter.dlSpeed_avg + ";" + meter.dlSpeed_best50 + ";" + meter.dlFilesize + ";" + getErrorDescription(strDownloadError) + ";" + strDownloadErrorMsg + ";"
                    + meter.ulSpeed_avg + ";" + meter.ulSpeed_best50 + ";" + meter.ulFilesize + ";" + getErrorDescription(strUploadError) + ";" + strUploadErrorMsg + ";"
                    + meter.pingMin + ";" + meter.pingDelay + ";" + meter.pingMax + ";" + meter.pingStdDev + ";" + getPingDetails() + getErrorDescription(strPingError) + ";" + strPingErrorMsg + ";"
                    + meter.httpPingMin + ";" + meter.httpPingDelay + ";" + meter.httpPingMax + ";" + meter.httpPingStdDev + ";" + getErrorDescription(strHttpPingError) + ";" + strHttpPingErrorMsg + ";"
                    + strDefault(meter.webDelay) + ";" + strDefault(meter.websitesize) + ";" + websiteUrl + ";" + getErrorDescription(strWebsiteError) + ";" + strWebsiteErrorMsg + ";"
                    + videoTest.getInit_Time() + ";" + videoTest.getDuration() + ";" + videoTest.hasStalls() + ";" + videoTest.getError();

            // Location adds the last two columns, or "N/A" twice when the meter has no fix.
            Location location = meter.getLocation();
            if (location != null) {
                strResults += ";"
                        + location.getLatitude() + ";"
                        + location.getLongitude();
            } else
                strResults += ";N/A;N/A";

            LOG.dd(TAG, strResults);
            // Passes the header, the row and the category "speedtests" to the shared log helper.
            ToolsApi.appendLog(_strFileName, strResults, strHeader, "speedtests");

        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
            TMCoreMediator.onException(e);
        }
    }

    private String getPingDetails() {
        String strDetails;
        try {
            // Starts with four counter fields: sent, received, lost and total duration.
            strDetails = meter.nPacketsSend + ";" + meter.nPacketsReceived + ";" + meter.nPacketsLost + ";" + meter.pingTotalDuration + ";";
            int i = 0;
            for (i = 0; i < meter.strPingDetails.length; i++)
                strDetails += meter.strPingDetails[i] + ";";
            // Adds one empty field for each packet sent but not received, so missing replies keep
            // the column count. For example, 5 sent and 3 received adds 2 empty fields.
            int nDiff = meter.nPacketsSend - meter.nPacketsReceived;
            for (i = 0; i < nDiff; i++)
                strDetails += ";";
        } catch (Exception e) {
            // The fallback holds nine fields, the four counters plus the five detail columns.
            strDetails = "-1;-1;-1;-1;-1;-1;-1;-1;-1;";
        }
        return strDetails;
    }

    private String strDefault(int nValue) {
        // Zero means "skipped" when web access was unavailable and "-1" otherwise; a nonzero value
        // is printed as is, for example 1234 gives "1234".
        return nValue == 0 ? !meter.isWebAvailable() ? "skipped" : "-1" : "" + nValue;
    }

    private static String getNetworkType(int id) {
        String s;
        // 0 stands for a wifi connection
        if (id == 0)
            s = "wifi";
        else {
            // The mobile type is read from the system at write time, not taken from the id passed
            // in.
            TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            s = ToolsApi2String.NetworkType2String(tm.getNetworkType());
        }
        return s;
    }

    /**
     * The error path writes the row, resets the start token and releases the wakelock. It does
     * not set nLogFinalMsg.
     */
    private void restartOnError() {
        // The row is written before the token reset, so it includes the error fields the caller
        // just set.
        writeToLogFile();
        meter.handler.sendEmptyMessage(STConstants.TASKS_DONE);
        LOG.ww(TAG, "Test sequence has been finished (error).");
        wrapUpValues();
        // The release is guarded here, unlike in doneAndRestart.
        if (wl != null && wl.isHeld())
            wl.release();

    }

    void downloadStart() {
        // With speed tests disabled, download is skipped and the website stage starts 1000 ms
        // later.
        if (LocalPreferences.getSpeedtest_enabled()) {
            // With no radio on, the sequence stops early: no row is written and TASKS_DONE is not
            // sent, but the token is reset and the lock released.
            if (!ToolsApi.isRadioOn()) {
                nLogStartMsg = 3;
                addStateToLogEntry();
                Toast toast = Toast.makeText(_ctx, "Please connect to a Network (Mobile/Wifi) to perform a Speed check", Toast.LENGTH_LONG);
                toast.show();
                wrapUpValues();
                if (wl != null && wl.isHeld())
                    wl.release();
            } else
                meter.switchTo(1);
        } else
            meter.handler.sendEmptyMessageDelayed(STConstants.WEB_LOAD_START, 1000);

    }

    private void uploadStart() {
        meter.switchTo(2);
    }

    /**
     * Any positive action code is posted 1000 ms later; zero or a negative code posts nothing.
     */
    private void clockPark(int nextAction) {
        int delay;
        delay = 0;
        if (nextAction > 0) {
            delay += 1000;
            meter.handler.sendEmptyMessageDelayed(nextAction, delay);
        }
    }

    private void webStart() {
        if (LocalPreferences.getWebsitetest_enabled()) {
            LOG.dd(TAG, "webstart");
            // The meter is switched to state 4 before the availability check, so that check
            // follows the switch.
            meter.switchTo(4);
            // If the web is unavailable while speed tests are enabled, the sequence finishes
            // without loading a page.
            if (!meter.isWebAvailable() && LocalPreferences.getSpeedtest_enabled()) {
                doneAndRestart();
            } else {
                // The WebView is built fresh for each run and kept invisible, and its client gets
                // the meter handler.
                rel = new RelativeLayout(_ctx);
                webView = new WebView(_ctx);
                webView.setOnTouchListener(null);
                STDefaultWebClient client = new STDefaultWebClient(meter.handler);
                webView.setWebViewClient(client);
                WebSettings set = webView.getSettings();
                set.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                // Clearing the cache, including its disk files, makes the load fetch the page
                // again instead of reading stored content.
                webView.clearCache(true);

                rel.addView(webView);
                webView.setVisibility(View.INVISIBLE);

                String strWebsite = selectWebsite();
                websiteUrl = strWebsite;

                LOG.dd(TAG, "url: " + strWebsite);

                SpeedtestEntry tentry = meter.getSpeedtestEntry();
                // JavaScript is turned on only when the entry uses a custom website.
                if (tentry != null && tentry.useCustomWebsite()) {
                    webView.getSettings().setJavaScriptEnabled(true);
                }
                webView.loadUrl(strWebsite);
                LOG.dd(TAG, "webload");

            }
        } else if (LocalPreferences.getVideotest_enabled()) {
            // With the website test disabled but video enabled, the stream query is scheduled
            // after 1000 ms; with both disabled the sequence finishes.
            meter.handler.sendEmptyMessageDelayed(STConstants.VIDEO_QUERY_STREAM, 1000);
        } else {
            doneAndRestart();
        }
    }

    private void videoStart() {
        if (LocalPreferences.getVideotest_enabled()) {

            meter.setVideoEnvPre();

            String mes = videoTest.start(meter.video_url, _ctx);
            // A non-null return from start is an error text; any pending VIDEO_LOAD_DONE is
            // dropped so that doneAndRestart runs only once for this stage.
            if (mes != null) {
                meter.handler.removeMessages(STConstants.VIDEO_LOAD_DONE);
                meter.switchTo(7);
                LOG.dd(TAG, "Video Error:" + mes);
                doneAndRestart();
            } else {
                // Polling begins 500 ms after a successful start.
                meter.handler.sendEmptyMessageDelayed(STConstants.VIDEO_POLL, 500);
                LOG.dd(TAG, "Video Start");
            }
        } else {
            doneAndRestart();
        }
    }

    private void videoParked() {
        // The results go to the meter before doneAndRestart, and writeToLogFile reads the video
        // values from videoTest afterward.
        meter.setVideoEnvPost();

        videoTest.endVideo();
        meter.setVideoTestResult(videoTest);
        meter.switchTo(7);
        meter.handler.removeMessages(STConstants.VIDEO_LOAD_DONE);

        doneAndRestart();
        LOG.dd(TAG, "videoParked");
    }

    private void videoPoll() {
        // Records the buffer state every 500 ms until checkEnd reports the end.
        videoTest.storeBufferStatus();
        if (!videoTest.checkEnd()) {
            meter.handler.sendEmptyMessageDelayed(STConstants.VIDEO_POLL, 500);
        }
    }

    private String selectWebsite() {
        long seed = System.currentTimeMillis();
        SpeedtestEntry tentry = meter.getSpeedtestEntry();
        // The entry chooses the URL and selectWebsite returns what the entry then holds.
        tentry.autoselectWebsite();
        return tentry.getWebsiteUrl();
    }

    private void webParked() {
        // The WebView is torn down before the result is checked, so none stays alive on either
        // path.
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            rel.removeView(webView);
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }

        if (meter.errorCode == 0 && !meter.canceled) {
            LOG.dd(TAG, "website: " + meter.webDelay);
        } else {
            strWebsiteError = appendErrorMessage()[0];
            strWebsiteErrorMsg = appendErrorMessage()[1];
            restartOnError();
            return;
        }
        // After a good page load, video runs next if enabled; otherwise the sequence finishes.
        if (LocalPreferences.getVideotest_enabled()) {
            meter.handler.sendEmptyMessageDelayed(STConstants.VIDEO_QUERY_STREAM, 1000);
        } else {
            doneAndRestart();
        }
    }

    private String[] appendErrorMessage() {
        String[] strErrMsg = new String[2];

        // Slot 0 is the meter's code as text, for example "502". Slot 1 is the meter's message,
        // but only when not canceled and non-empty; otherwise it is empty.
        strErrMsg[0] = "" + meter.errorCode;
        if (!meter.canceled && meter.errorMsg != null && meter.errorMsg.length() > 0)
            strErrMsg[1] = "" + meter.errorMsg;
        else
            strErrMsg[1] = "";

        return strErrMsg;
    }

    private void appendPingErrorMessage() {

        // ICMP uses the meter's general errorMsg, while HTTP has its own message. Only a nonzero
        // error overwrites its fields, so earlier values stay.
        if (meter.pingError != 0) {
            strPingError = "" + meter.pingError;

            if (meter.errorMsg != null && meter.errorMsg.length() > 0)
                strPingErrorMsg = "" + meter.errorMsg;
        }
        if (meter.httpPingError != 0) {
            strHttpPingError = "" + meter.httpPingError;
            if (meter.httpPingErrorMsg != null && meter.httpPingErrorMsg.length() > 0)
                strHttpPingErrorMsg = "" + meter.httpPingErrorMsg;
        }

    }

    @Override
    public void progressUpdate(int phase, int sec, int percent) {
        // sec and percent are ignored. PRE_TASK_DONE, 101 and 21 all start the download stage, and
        // unknown phases are dropped.
        switch (phase) {
            case STConstants.PRE_TASK_DONE:
            case 101:
                downloadStart();
                break;
            case 21:
                downloadStart();
                break;
            case STConstants.DL_SAMPLE_DONE:
                downloadParked();
                break;
            case STConstants.UL_SAMPLE_DONE:
                uploadParked();
                break;
            case STConstants.UL_SAMPLE_START:
                uploadStart();
                break;
            case STConstants.PING_DONE:
                pingParked();
                break;
            case STConstants.HTTP_PING_DONE:
                httpPingParked();
                break;
            case STConstants.HTTP_PING_START:
                httpPingStart();
                break;
            case STConstants.WEB_LOAD_DONE:
                webParked();
                break;
            case STConstants.WEB_LOAD_START:
                webStart();
                break;
            case STConstants.VIDEO_LOAD_DONE:
                videoParked();
                break;
            case STConstants.VIDEO_LOAD_START: {
                videoStart();
                break;
            }
            case STConstants.VIDEO_POLL: {
                videoPoll();
                break;
            }
            default:
                break;
        }
    }

    public String getErrorDescription(String strErrorCode) {
        String strErrorDescription = strErrorCode;

        try {
            Map<Integer, String> hmErrorCodes = new HashMap<Integer, String>();

            hmErrorCodes.put(500, "RO.ERROR_CANCEL_BY_USER");

            hmErrorCodes.put(501, "RO.ERROR_BAD_URL");
            hmErrorCodes.put(502, "RO.ERROR_CONNECTION_FAILED");
            hmErrorCodes.put(503, "RO.ERROR_BAD_INPUT_STREAM");
            hmErrorCodes.put(504, "RO.ERROR_BAD_OUTPUT_STREAM");
            hmErrorCodes.put(505, "RO.ERROR_TRANSMISSION_FAILED");

            hmErrorCodes.put(506, "RO.ERROR_PING_FAILED");

            hmErrorCodes.put(507, "RO.ERROR_WEB_LOAD");

            hmErrorCodes.put(508, "RO.ERROR_OPEN_CONN_FAILED");
            hmErrorCodes.put(509, "RO.ERROR_SET_REQUEST_FAILED");
            hmErrorCodes.put(510, "RO.ERROR_ZIP_DEFLATE_FAILED");
            hmErrorCodes.put(511, "RO.ERROR_GET_RES_CODE_FAILED");

            // Only input longer than one character is looked up. An empty string or "0" comes back
            // unchanged, and "502" becomes "502 - RO.ERROR_CONNECTION_FAILED". Non-numeric text
            // makes parseInt throw; that is caught, and the input is returned.
            if (strErrorDescription.length() > 1) {
                int nErrorCode = Integer.parseInt(strErrorDescription);
                if (hmErrorCodes.containsKey(nErrorCode))
                    strErrorDescription += " - " + hmErrorCodes.get(nErrorCode);
            }
        } catch (Exception e) {
            LOG.ee(TAG, "Exception: " + e.getMessage() + ": " + e.getStackTrace()[0]);
        }
        return strErrorDescription;
    }

    public static void initSpeedtestSequenceIfEngApp() {
        // Only for qualifying devices whose trigger is negative; a trigger of 0 is left as it is.
        if (isAutoSpeedtestClient()
                && (LocalPreferences.getSpeedtestTrigger() < 0)) {
            LocalPreferences.updateSpeedtestTrigger(60);
        }
    }

    /**
     * Returns false only for a qualifying device with automatic tests off, outside 9:00 to 17:59
     * local time. Inside that window it raises warning 13 and returns true. For example hour 8
     * gives false, and hour 17 warns and returns true.
     */
    public static boolean notifyUserIfAutomaticSpeedtestIsDisabledInEngApp() {
        boolean bDelayTheNextQuery = true;
        if (isAutoSpeedtestClient()
                && !isAutomaticSpeedtestEnabled()) {
            int nHourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (nHourOfDay >= 9
                    && nHourOfDay < 18) {
                LOG.ii("Engineering", "Automatic speed test shall be enabled.");
                TMCoreMediator.getInstance().onWarning(0L, 13);
            } else {
                bDelayTheNextQuery = false;
            }
        }
        return bDelayTheNextQuery;
    }

    public static boolean isAutoSpeedtestClient() {
        boolean bIsAutoSpeedtestClient = false;
        TMConfiguration tmConfiguration = TMCoreMediator.getTMConfiguration();
        // Both engineering flags must be set. Then the latest SIM operator must equal one of two
        // fixed codes, compared ignoring case. An exception is reported and leaves the result
        // false.
        if (tmConfiguration.isEngineeringApp()
                && tmConfiguration.isEngineeringMode()) {
            try {
                TelephonyManager clsTelephonyMgr = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (clsTelephonyMgr != null) {
                    SimOperator latestSimOperator = LocalPreferences.getLatestSimOperator(clsTelephonyMgr);
                    if (latestSimOperator != null
                            && latestSimOperator.sSimOp.equalsIgnoreCase("26202")) {
                        bIsAutoSpeedtestClient = true;
                    } else if (latestSimOperator != null
                            && latestSimOperator.sSimOp.equalsIgnoreCase("26209")) {
                        bIsAutoSpeedtestClient = true;
                    } else {
                        bIsAutoSpeedtestClient = false;
                    }
                }
            } catch (Exception e) {
                TMCoreMediator.onException(e);
            }
        }
        return bIsAutoSpeedtestClient;
    }

    public static boolean isAutomaticSpeedtestEnabled() {
        // A trigger of 0 or below means automatic tests are off.
        return LocalPreferences.getSpeedtestTrigger() > 0;
    }

    // Resets the start token of the last test sequence
    private void wrapUpValues() {
        // With no monitor this does nothing.
        if (monitor != null)
            monitor.setDtTokenLastTestSequenceStarted(0);
    }
}

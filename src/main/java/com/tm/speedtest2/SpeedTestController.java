/*
 * Runs one network test sequence on Android: it loads the server configuration, picks a test host,
 * then runs download, upload, ICMP ping, HTTP ping, web page load, video playback and a
 * location-based quality lookup. Background tasks and collectors post numbered Messages to a
 * Handler bound to this object, and handleMessage dispatches them by code, stores figures in the
 * NetworkType result and forwards progress to the registered SpeedTestCallback. Each step writes a
 * tagged name{...} segment into phaseBuffer and copies it into logBuffer, which finishTest sends
 * with the report before clearing both. A step starts with handleState(int); a disabled or
 * throttled step falls through at once to the next number in the order 1, 2, 3, 4, 6, 5, 8, 10.
 * Error codes, timing samples and counters are fields shared by all steps and are reset at the
 * start of each step.
 */
package com.tm.speedtest2;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.CellLocation;
import android.text.TextUtils;
import android.util.Base64;

import com.tm.autotest.AutoTestConfig;
import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.connectivity.router.RouterRegistry;
import com.tm.json.JsonWriter;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.UidTraffic;
import com.tm.monitoring.VersionTracker;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.network.NetworkTypes;
import com.tm.permission.FeatureFlags;
import com.tm.platform.ServiceLocator;
import com.tm.cell.CellLocation2;
import com.tm.signal.SignalInfo;
import com.tm.network.probe.GatewayProbe;
import com.tm.network.probe.HeaderFetchTask;
import com.tm.network.probe.LocationTracker;
import com.tm.network.probe.NetworkState;
import com.tm.network.probe.NotificationSettings;
import com.tm.network.probe.PingHelper;
import com.tm.network.probe.TimingSamples;
import com.tm.network.probe.WebLoadTracker;
import com.tm.speedtest.probe.video.UrlVideoSource;
import com.tm.speedtest.probe.video.VideoSource;
import com.tm.router.query.CellRecord;
import com.tm.router.query.ProbeRequest;
import com.tm.router.query.HttpQueryResult;
import com.tm.router.query.RouterQueryResult;
import com.tm.router.query.UpnpQueryResult;
import com.tm.router.query.RouterQueryData;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.speedtest.task.ContentFetchTask;
import com.tm.speedtest.task.HttpRepeatTask;
import com.tm.speedtest.task.PingTask;
import com.tm.speedtest.task.PreDownloadTask;
import com.tm.speedtest.task.ServerConfigTask;
import com.tm.speedtest.task.SocketTask;
import com.tm.speedtest.task.SpeedCollector;
import com.tm.speedtest.task.SpeedTestTask;
import com.tm.speedtest.task.VideoTask;
import com.tm.storage.prefs.Prefs;
import com.tm.system.ConnectivityUtil;
import com.tm.system.CountryCodes;
import com.tm.system.SystemInfo;
import com.tm.traffic.GpsHelper;
import com.tm.util.DateHelper;
import com.tm.util.NetworkDns;
import com.tm.util.Logger;
import com.tm.util.NetworkRequests;
import com.tm.util.NetworkTypeRanker;
import com.tm.util.ReportSettings;
import com.tm.util.SystemInfoBuilder;
import com.tm.video.VideoSpeedTest;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.ROSpeedTest.ThroughputCalculationMethod;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller für die Speedtest-Durchführung.
 * Der Controller bearbeitet einen üblichen Testverlauf:
 * Hostprüfung => Download => Upload => Ping (ICMP, Router) => Ping (HTTP) => Web => Video => Location => Finish
 */
public final class SpeedTestController implements Handler.Callback,
        CellListener,
        QualityRequester.ResponseListener
{
  /**
   * Protokoll des aktuellen Testschritts.
   */
  private final StringBuilder phaseBuffer = new StringBuilder(8192);

  /**
   * Holds the finished segments of every step of the current run; each step copies phaseBuffer
   * into it when it ends, buildResultString appends it to the report, and resetState and
   * finishTest empty it.
   */
  private final StringBuilder logBuffer = new StringBuilder();
  /**
   * Applikationskontext.
   */
  private final Context context;
  /**
   * Konfiguration des Speedtests.
   */
  private final SpeedTestConfig config;
  /**
   * UID des SpeedTests.
   */
  private String uid;
  /**
   * Zeitmessungen des Web-Downloads.
   */
  private final TimingSamples[] timingSamples;
  /**
   *Durchschnittsgeschwindigkeit beim Download.
   */
  private int downloadAverage = -1;
  /**
   * Wert über 50 % hinaus.
   */
  private int downloadB50 = -1;
  /**
   * Wert über 60 % hinaus.
   */
  private int downloadB60 = -1;
  /**
   * Handler für Messages innerhalb des Tests.
   */
  private final Handler handler;
  /**
   * Typ der Verbindung (0 = Wifi, 1 = Mobil)
   */
  private int connectionType = -1;
  /**
   * Hauptergebnis des Downloads.
   */
  private int mainDownloadResult = -1;
  /**
   * Hauptergebnis des Uploads.
   */
  private int mainUploadResult = -1;
  /**
   * Durchschnittlicher Upload-Wert.
   */
  private int uploadAverage = -1;
  /**
   * Upload 50%
   */
  private int uploadB50 = -1;
  /**
   * Upload 60%
   */
  private int uploadB60 = -1;
  /**
   * Durchschnittlicher Ping-Wert.
   */
  private int pingAvg = -1;
  /**
   * Minimaler Pingwert.
   */
  private int pingMin = -1;
  /**
   * Maximaler Pingwert.
   */
  private int pingMax = -1;
  /**
   * Web page load time in milliseconds, set by finishWebDownload and returned by getWebLoadTime
   * despite its name.
   */
  private int pingElapsed = -1;
  /**
   * Average HTTP ping delay from evaluateHttpPing, also written to the result as a double.
   */
  private int avgDelay = -1;
  /**
   * Smallest HTTP ping delay; evaluateHttpPing treats 0 as not yet set, so the first sample seeds
   * it.
   */
  private int minDelay = -1;
  /**
   * Largest HTTP ping delay from evaluateHttpPing.
   */
  private int maxDelay = -1;
  /**
   * Thread, der für den aktuellen Test zuständig ist.
   */
  private Thread thread;
  /**
   * Derzeitige Tasks innerhalb des Tests.
   */
  private SpeedTestTask currentTask;
  /**
   * Ergebnisdaten des Speedtests.
   */
  private NetworkType resultData;
  /**
   * Start-Zeit des derzeitigen Prozessschrittes.
   */
  private long startTime;
  /**
   * Anzahl der gespeicherten Messungen.
   */
  private int timingCount;
  /**
   * Aktueller Zustand des Speedtest-Controllers.
   */
  private int state;

  /**
   * Zeit des Testbeginns.
   */
  private long testTime;

  /**
   * Error-Code.
   */
  private int errorCode;

  /**
   * Copy of errorCode taken at the end of evaluateHttpPing; messages 98, 99 and 304 treat a step
   * as failed only when both this value and httpErrorCode are above 0.
   */
  private int pingErrorCode;
  /**
   * HTTP-Fehlercode.
   */
  private int httpErrorCode;
  /**
   * Fehlermeldung des letzten Testschritts.
   */
  String errorMessage;
  /**
   * Downloadrate des Speedtests.
   */
  private int downloadRate;
  /**
   * Uploadrate des Speedtest.
   */
  private int uploadRate;
  /**
   * Jitter
   */
  private int jitter;
  /**
   * Mittlere Verzögerung ohne die beiden höchsten Werte.
   */
  private int trimmedAverageDelay;
  /**
   * Flag, ob der Test abgebrochen wurde.
   */
  private boolean cancelled;
  /**
   * Ergebnis der Verbindungserkennung.
   */
  private RouterQueryResult queryResult;
  /**
   * Hilfsobjekt für GPS-Positionen.
   */
  private GpsHelper gpsHelper;
  /**
   * Locationtracker.
   */
  private LocationTracker locationTracker;
  /**
   * Adresse des Testservers.
   */
  private String host;
  /**
   * ISO bezeichnung des Testservers.
   */
  private String hostIso;
  /**
   * Aktuelle Verbindungsinformationen.
   */
  private SignalInfo connectionInfo;
  /**
   * Zeitstempel der letzten Signalmessung.
   */
  private long dataCounter;
  /**
   * Per-app received bytes: a snapshot when the web download starts, replaced by the difference
   * when it finishes.
   */
  private long uidRxBytes;
  /**
   * Per-app sent bytes, snapshot then difference, like uidRxBytes.
   */
  private long uidTxBytes;
  /**
   * Mobile received bytes, snapshot then difference; on a cellular link it gives the web volume in
   * kB.
   */
  private long mobileRxBytes;
  /**
   * Mobile sent bytes, snapshot then difference.
   */
  private long mobileTxBytes;
  /**
   * All received bytes, snapshot then difference, used as the web volume when not on cellular; for
   * example 5,000,000 at start and 5,800,000 at the end leave 800,000, stored as 781 kB.
   */
  private long totalRxBytes;
  /**
   * All sent bytes, snapshot then difference.
   */
  private long totalTxBytes;
  /**
   * Daten des Videotasks, der für die Videomessung zuständig ist.
   */
  private VideoTask videoTask = null;
  /**
   * Flag, ob die Ergebnisse gespeichert werden sollen.
   */
  public boolean sendResults = true;
  /**
   * Liste der Verbindungen
   */
  private List<NetworkState> networkStates = new ArrayList<>();

  /**
   * Quality response from the location lookup; reset to an empty object at each run and download
   * start, then replaced by applyServerResponse.
   */
  private JSONObject resultJson;

  /**
   * Wi-Fi connection read by tryFritzBox or tryEasyBox; its BSSID keys the router registry and it
   * is handed to the router query parsers.
   */
  private WifiInfo wifiInfo = null;
  /**
   * Erkannter Routertyp.
   */
  private RouterRegistry.RouterType routerType = RouterRegistry.RouterType.UNKNOWN;
  /**
   * Auswahl der Testserver.
   */
  private GatewayProbe gatewayProbe;

  /**
   * Netzwerktyp
   */
  private int networkType = -1;

  /**
   * Linux UID of this app, needed by UidTraffic to count only this app's bytes during the web
   * download.
   */
  private int appUid;
  /**
   * Empfänger für Fortschrittsmeldungen.
   */
  private SpeedTestCallback callback;

  /**
   * Page URL chosen when the web download starts; getPageUrl rebuilds it from the config while it
   * is still empty.
   */
  private String pageUrl;
  /**
   * Hinweistext passend zum Mobilfunkland.
   */
  private NotificationSettings notificationSettings;

  /**
   * Created on the first download and reused by later runs, so its buffer and throughput method
   * stay as they were at that first creation; cancel asks it to stop.
   */
  private SpeedCollector downloadCollector;
  /**
   * Upload counterpart of downloadCollector, also created once and reused.
   */
  private SpeedCollector uploadCollector;
  /**
   * Player für den VideoTest.
   */
  private MediaPlayer mediaPlayer;
  /**
   * Anzahl der eingegangenen Abschlussmeldungen des Web-Downloads.
   */
  private int pingRecordCount = 0;

  /**
   * Delegates to the plain constructor, then keeps the player that startVideoTest hands to each
   * new VideoTask.
   */
  private SpeedTestController(Context ctx, SpeedTestConfig config, MediaPlayer player)
  {
    this(ctx, config);
    mediaPlayer = player;
  }

  /**
   * Handler(this) binds to the Looper of the calling thread, so the controller must be built on a
   * thread that has one, and all handleMessage work runs there. In the shown code only slot 0 of
   * the 128 timing slots is written.
   */
  private SpeedTestController(Context ctx, SpeedTestConfig config)
  {
    this.context = ctx;
    this.config = config;
    this.handler = new Handler(this);

    this.gatewayProbe = new GatewayProbe(this.config);
    timingSamples = new TimingSamples[128];

    appUid = ctx.getApplicationInfo().uid;
    locationTracker = new LocationTracker();
  }

  /**
   * Keeps only readings that support the data service; connectionInfo then feeds the state
   * snapshots and the dBm value that appendPhaseInfo posts as message 24.
   */
  @Override
  public void onSignalStrengthChanged(SignalInfo signalInfo)
  {
    if (signalInfo != null && signalInfo.supports(CellSnapshot.ServiceType.DATA))
    {
      connectionInfo = signalInfo;
      dataCounter = signalInfo.getTimestamp();
      networkType = signalInfo.getNetworkType();
    }
  }

  /**
   * Erzeugt eine neue Instanz des Controllers.
   *
   * @param ctx Applikationskontext
   *
   * @return Neue Instanz des Controllers
   */
  public static SpeedTestController newInstance(Context ctx, SpeedTestConfig config)
  {
    // Factory for a controller without a media player.
    return new SpeedTestController(ctx, config);
  }

  /**
   * Erzeugt eine neue Instanz des Controllers mit Mediaplayer.
   *
   * @param ctx      Applikationskontext
   * @param player   Player für den VideoTest
   *
   * @return Neue Instanz des Controllers
   */
  public static SpeedTestController newInstanceWithPlayer(Context ctx, SpeedTestConfig config, MediaPlayer player)
  {
    // Factory for a controller whose video step plays through the given player.
    return new SpeedTestController(ctx, config, player);
  }

  /**
   * Gibt den Host des Speedtest Servers zurück.
   *
   * @return Host-Adresse des Servers
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Gibt die UID des Speedtests zurück.
   *
   * @return String mit der Uid
   */
  public String getUid()
  {
    return uid;
  }

  /**
   * Gibt die ISO-Bezeichnung des Servers zurück.
   *
   * @return ISO-Bezeichnung des Servers
   */
  public String getHostIso()
  {
    return hostIso;
  }

  /**
   * Generiert eine UID für den Speedtest.
   */
  private void generateUid()
  {
    // Builds an id of the form android_<14-digit id>_<start time>_<4-digit counter>_<4-digit
    // counter>_<Wi-Fi flag>. Example on Wi-Fi with stored counters A=4 and B=2 from the same day:
    // wifiFlag=1, stCounter=1+4=5, conn=0+2=2, so with id 123 the tail reads
    // 00000000000123_<time>_0002_0005_1. The new counters are written back to Prefs so the next
    // test that day continues from them.
    final int WIFI = 1;
    final int MOBILE = 0;
    final String uidFormat = "android_%014d_%s_%04d_%04d_%d";
    String id;
    long uniqueId = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    id = dateFormat.format(new Date(testTime));
    // The session id is cut to 14 characters to fit the 14-digit field; a null or non-numeric id
    // makes parseLong throw, and the catch leaves 0.
    if (CoreMediator.getClientConfig().useSessionId())
    {
      try
      {
        String sid = ServiceLocator.getDataQueries().getSessionId();

        if (sid != null && sid.length() > 14)
          sid = sid.substring(0, 14);

        uniqueId = Long.parseLong(sid);
      }
      catch (Exception e)
      {
        uniqueId = 0;
      }
    }
    else
    {
      // Taking the remainder by 10^14 keeps at most 14 digits, e.g. 123456789012345678 becomes
      // 56789012345678.
      if (Prefs.getUniqueId() != null)
        uniqueId = Prefs.getUniqueId() % 100000000000000L;
    }

    // The flag is 1 whenever no cellular link is active, and it decides which of the two counters
    // starts at 1.
    int wifiFlag = !ConnectivityUtil.isCellularActive(false) ? WIFI : MOBILE;
    int stCounter = MOBILE;
    int conn = WIFI;
    if (wifiFlag == WIFI)
    {
      stCounter = WIFI;
      conn = MOBILE;
    }

    // Counters only continue within the same calendar day of the last stored test; on a new day
    // they start again at 1 and 0.
    if (DateHelper.getStartOfDay(Prefs.getLastDate()) == DateHelper.getStartOfDay(testTime))
    {
      stCounter += Prefs.getCountA();
      conn += Prefs.getCountB();
    }

    String signalGood = String.format(Locale.US, uidFormat, uniqueId, id, conn, stCounter, wifiFlag);

    uid = signalGood;

    Prefs.setCountA(stCounter);
    Prefs.setCountB(conn);
    Prefs.setLastDate(testTime);
  }

  /**
   * Registriert einen Empfänger für Fortschrittsmeldungen.
   *
   * @param listener Empfänger der Meldungen
   */
  public void registerListener(SpeedTestCallback listener)
  {
    // The first listener is set without locking; later ones are swapped while holding the old
    // listener's lock, so an onUpdate running in handleMessage on the same object finishes first.
    if (callback == null)
    {
      callback = listener;
      return;
    }

    synchronized (callback)
    {
      callback = listener;
    }
  }

  /**
   * Entfernt den Empfänger für Fortschrittsmeldungen.
   */
  public void clearListener()
  {
    // Takes the same lock as handleMessage before dropping the listener, so a running update
    // finishes before the field is cleared.
    if (callback == null)
      return;

    synchronized (callback)
    {
      callback = null;
    }
  }

  /**
   * Löscht alle Meldungen innerhalb des Testschritts.
   */
  public void clearMessages()
  {
    // Drops every pending message, including the 500 ms poll of message 303 and a queued finish
    // message 1.
    if (handler != null)
      handler.removeCallbacksAndMessages(null);
  }

  /**
   * Gibt den Zeitpunkt zurück, an dem der aktuelle Testschritt begann.
   *
   * @return Beginn der Messung in Millisekunden
   */
  public long getStartTime()
  {
    // Start of the current step, reset by each step's start method and by finishVideo.
    return startTime;
  }

  /**
   * Beginnt mit dem nächsten Prozessschritt.
   *
   * @param state Nummer des auszuführenden Schritts
   */
  public void handleState(int state)
  {
    // Starts step state. 0 starts the server configuration thread; 1 host ping; 2 download; 3
    // upload; 4 ICMP ping; 6 HTTP ping; 5 web download; 8 video; 10 location lookup; 9 runs the
    // host and network checks unless the server list is awaited, in which case message 1000 runs
    // them. A skipped step calls the next one at once, so several steps can be skipped in one
    // call; upload, pings, web and video are also gated by applyDelay.
    switch (state)
    {
      case 0:
        startTestThread();

        // The scanner restart runs right after the configuration thread starts, while that thread
        // is still working.
        CoreMediator.getInstance().restartScanner();
        break;

      case 1:
        if (config.isHostPingEnabled())
          startHostPing();
        else
          handleState(2);
        break;

      case 2:
        if (config.isDownloadEnabled())
        {
          // Each step that runs records a network state snapshot first, so finishTest can rank all
          // states of the run with NetworkTypeRanker.
          addResult();
          startDownloadTest();
        }
        else
          handleState(3);
        break;

      case 3:
        if (config.isUploadEnabled() && applyDelay(config.getUploadDelay()))
        {
          addResult();
          startUploadTest();
        }
        else
          handleState(4);
        break;

      case 4:
        if (config.isHostPingEnabled() && applyDelay(config.getPingDelay()))
        {
          addResult();
          startPingTest();
        }
        else
          handleState(6);
        break;

      case 5:
        if (config.isWebEnabled() && applyDelay(config.getWebDelay()))
        {
          addResult();
          startWebDownload();
        }
        else
          handleState(8);
        break;

      case 6:
        if (config.isHttpPingEnabled() && applyDelay(config.getPingDelay()))
        {
          addResult();
          startHttpPing();
        }
        else
          handleState(5);
        break;

      case 8:
        if (config.isVideoEnabled() && applyDelay(config.getVideoDelay()))
        {
          addResult();
          startVideoTest();
        }
        else
          handleState(10);
        break;

      case 9:
        // Without a wait for the server list, the checks and the test start run at once in this
        // call.
        if (!config.waitForServerList())
          runChecks();
        break;

      case 10:
        if (config.isLocationEnabled())
          requestLocation();
        else if (handler != null)
          cancelWithError(false);
        break;

      default:
        break;
    }
  }

  private void addResult()
  {
    // Captures the link type at this moment; the list grows by one entry per started step plus one
    // from resetState.
    NetworkState state = NetworkState.capture(isWifiConnected());

    networkStates.add(state);
  }

  /**
   * Bricht den SpeedTest ab.
   */
  public void cancel()
  {
    // Sets the flag, interrupts the running thread and task and stops the collectors and video. It
    // posts no finish message itself: the finish handlers of the steps see cancelled and then call
    // cancelWithError, whose message 1 runs finishTest.
    Logger.debug("RO.SpeedoMeter", "Test sequence is being cancelled.");

    cancelled = true;

    if (thread != null && thread.isAlive())
    {
      thread.interrupt();

      if (currentTask != null)
      {
        currentTask.interrupt();
        currentTask = null;
      }

      thread = null;
    }

    if (downloadCollector != null)
    {
      downloadCollector.requestStop();
    }

    if (uploadCollector != null)
    {
      uploadCollector.requestStop();
    }

    if (videoTask != null)
    {
      videoTask.stop();
    }
  }

  // setzt alle Kennzahlen auf Anfangswert
  private void resetState()
  {
    // Resets the figures for a new run. Messages are cleared first so stale results from an
    // earlier run cannot reach the new one, and a first network snapshot is added at the end.
    handler.removeCallbacksAndMessages(null);
    state = 0;
    timingCount = 0;
    connectionType = 0;
    mainDownloadResult = 0;
    mainUploadResult = 0;
    pingAvg = 0;
    pingMin = 0;
    pingMax = 0;
    pingElapsed = 0;
    avgDelay = 0;
    minDelay = 0;
    maxDelay = 0;
    errorCode = 0;
    downloadB50 = -1;
    downloadAverage = -1;
    uploadB50 = -1;
    uploadAverage = -1;
    resultJson = new JSONObject();

    Arrays.fill(timingSamples, null);
    logBuffer.setLength(0);
    addResult();
  }

  private void appendConfig()
  {
    // Writes the configuration segment; counters appear as B#A and the flags as 1 or 0 in a fixed
    // order, e.g. cfg{7#1#1#0#1#0#0#1} for config id 7 with download, upload, HTTP ping and
    // location enabled.
    logBuffer.append("SpeedTestConfig{stType{").append(config.getSpeedtestType()).append("}");
    logBuffer.append("stCounter{").append(Prefs.getCountB()).append("#").append(Prefs.getCountA()).append("}");
    logBuffer.append("uid{").append(uid).append("}");
    logBuffer.append("host{").append(host).append("}");
    logBuffer.append("hostIso{").append(hostIso).append("}");

    logBuffer.append("cfg{")
             .append(config.getConfigId())
             .append("#")
             .append(config.isDownloadEnabled() ? 1 : 0)
             .append("#")
             .append(config.isUploadEnabled() ? 1 : 0)
             .append("#")
             .append(config.isHostPingEnabled() ? 1 : 0)
             .append("#")
             .append(config.isHttpPingEnabled() ? 1 : 0)
             .append("#")
             .append(config.isWebEnabled() ? 1 : 0)
             .append("#")
             .append(config.isVideoEnabled() ? 1 : 0)
             .append("#")
             .append(config.isLocationEnabled() ? 1 : 0)
             .append("}");

    logBuffer.append("}");
  }

  /**
   * Startet die Abfrage der Serverkonfiguration.
   */
  private void startTestThread()
  {
    // The configuration task runs on its own thread and reports through the shared handler, so its
    // results arrive in handleMessage on the handler's thread.
    currentTask = new ServerConfigTask(handler);
    thread = new Thread(currentTask);
    thread.start();
  }

  private void startTest()
  {
    // The start time is taken before generateUid, which formats it and compares it with the stored
    // last test day; resultData is replaced so nothing from an earlier run carries over.
    testTime = SystemInfo.getCurrentTimestamp();
    resultData = new NetworkType(testTime);
    resultData.setStartTime(testTime);
    resultData.setCalcMethod(ThroughputCalculationMethod.fromInteger(config.getThroughputMethod()));
    generateUid();

    FeatureFlags permissions = CoreMediator.getPermissions();

    // Only automatic tests start the GPS helper, and only when GPS location is permitted;
    // otherwise an existing helper is stopped and dropped so getLocation ignores it.
    if (config.getSpeedtestType().equals("automatic"))
    {
      if (permissions.isLocationGpsEnabled())
      {
        if (gpsHelper == null)
          gpsHelper = new GpsHelper(context);

        gpsHelper.start("gps");
      }
      else
      {
        if (gpsHelper != null)
          gpsHelper.stop();

        gpsHelper = null;
      }
      CellLocation.requestLocationUpdate();
    }

    if (permissions.hasSpeedtestLocationMode())
    {
      CoreMediator.getInstance().startHeartBeat(permissions.getSpeedtestLocationMode());
    }

    // resetState must run before appendConfig because it empties logBuffer; message 0 then reaches
    // the callback through the default branch with progress 0.
    resetState();
    appendConfig();
    handler.sendEmptyMessage(0);
  }

  private void startDownloadTest()
  {
    cancelled = false;
    state = 2;
    mainDownloadResult = 0;
    mainUploadResult = 0;
    pingAvg = 0;
    pingMin = 0;
    pingMax = 0;
    avgDelay = 0;
    minDelay = 0;
    maxDelay = 0;
    pingElapsed = 0;
    connectionType = 0;
    downloadB50 = -1;
    downloadAverage = -1;
    uploadB50 = -1;
    uploadAverage = -1;
    // The URL depends on the current link type, so it is built before the collector starts.
    String fileUrl = buildHostUrl();
    timingCount = 0;
    errorCode = 0;
    resultJson = new JSONObject();

    Arrays.fill(timingSamples, null);

    phaseBuffer.setLength(0);
    phaseBuffer.append("SpeedTestDL{v{3}");

    // The segment order is version, test type and daily counters, throughput method, then
    // environment snapshots; the header request gets the buffer to add its own fields.
    addSpeedtestInfo();
    sendRequest(fileUrl);

    phaseBuffer.append("tputcalc{" + config.getThroughputMethod() + "}");
    startTime = SystemInfo.getCurrentTimestamp();

    if (downloadCollector == null)
    {
      // The final true tells the collector it measures a download; the upload collector gets
      // false.
      downloadCollector = new SpeedCollector(handler, config.getDownloadBuffer(), ThroughputCalculationMethod.fromInteger(config.getThroughputMethod()), true);
    }

    appendPhase("envInit");
    appendPhase("envPre");

    // The byte budget depends on the link, e.g. 10 MB configured for Wi-Fi gives 10 × 1,048,576 =
    // 10,485,760 bytes.
    downloadCollector.startDownload(fileUrl, getDownloadBufferSize());
  }

  /**
   * Sendet Download HTTP Request zum übegebenen Host.
   *
   * @param url Host-Url
   */
  private void sendRequest(String url)
  {
    // Starts an asynchronous header request to the download URL that gets phaseBuffer to write
    // into.
    new HeaderFetchTask(url, phaseBuffer).execute();
  }

  /**
   * Bereitet den Host sowie weitere Standorte für die Abfragen vor.
   *
   * @return Flag, ob der Host gesetzt wurde.
   */
  private boolean prepareHost()
  {
    // Loads the server entries and takes the first pair; a host that is null, empty or only blank
    // counts as missing.
    gatewayProbe.load();

    host = gatewayProbe.getPrimaryUrl();
    hostIso = gatewayProbe.getPrimaryHost();

    return host != null && host.trim().length() > 0;
  }

  /**
   * Startet die Test-Routinen
   */
  private void runChecks()
  {
    // Both checks run before either is reported, so messages 1002 and 1003 can both be posted; on
    // failure finishTest runs at once and no step starts.
    boolean hasHost = prepareHost();
    boolean hasPermission = checkPermissions();

    if (!hasHost || !hasPermission)
    {
      if (!hasHost)
        handler.sendEmptyMessage(1002);

      if (!hasPermission)
        handler.sendEmptyMessage(1003);

      finishTest();
    }
    else
      startTest();
  }

  /**
   * Prüft, ob der Test im aktuellen Netzwerkzustand erlaubt ist.
   *
   * @return Status der Netzwerkprüfung
   */
  private boolean checkPermissions()
  {
    // A missing config or a config that needs no check allows the test; otherwise the result comes
    // straight from the readiness and signal checks.
    if (config == null)
      return true;

    if (config.isNoCheckNeeded())
      return true;

    return !ConnectivityUtil.isNetworkReady() || !ConnectivityUtil.isSignalGood();
  }

  private void startUploadTest()
  {
    // Upload keeps the download's metrics and only resets its own; errorCode is set later from the
    // collector in finishUploadTest.
    state = 3;
    mainUploadResult = 0;
    timingCount = 0;

    Arrays.fill(timingSamples, null);

    phaseBuffer.setLength(0);
    phaseBuffer.append("SpeedTestUL{v{3}");
    phaseBuffer.append("tputcalc{" + config.getThroughputMethod() + "}");

    startTime = SystemInfo.getCurrentTimestamp();

    if (uploadCollector == null)
    {
      uploadCollector = new SpeedCollector(handler, config.getUploadBuffer(), ThroughputCalculationMethod.fromInteger(config.getThroughputMethod()), false);
    }

    appendPhase("envInit");
    appendPhase("envPre");

    // The upload targets the bare host, without the link-specific suffix that buildHostUrl adds
    // for the download.
    uploadCollector.startUpload(host, getUploadBufferSize());
  }

  private void startPingTest()
  {
    // ICMP ping to the secondary host; its result comes back as message 304, where the address is
    // compared with getHost2 to tell it apart from the gateway ping.
    phaseBuffer.setLength(0);
    state = 4;
    pingAvg = 0;
    pingMin = 0;
    pingMax = 0;
    jitter = 0;
    timingCount = 0;

    Arrays.fill(timingSamples, null);
    currentTask = new PingTask(handler, gatewayProbe.getHost2(), PingTask.PingTargetType.ICMP_URL, config);
    thread = new Thread(currentTask);
    startTime = SystemInfo.getCurrentTimestamp();

    phaseBuffer.setLength(0);
    phaseBuffer.append("PingICMP{v{3}");
    // The logged command mirrors what is run, i.e. ping, the configured options and the host, and
    // dt holds the start in hex form.
    phaseBuffer.append("url{");
    phaseBuffer.append(gatewayProbe.getHost2());
    phaseBuffer.append("}");
    phaseBuffer.append("cmd{");
    phaseBuffer.append("ping");
    phaseBuffer.append(" ");
    phaseBuffer.append(config.getPingOptions());
    phaseBuffer.append(" ");
    phaseBuffer.append(gatewayProbe.getHost2());
    phaseBuffer.append("}");
    phaseBuffer.append("dt{");
    phaseBuffer.append(DateHelper.formatHexTime(startTime));
    phaseBuffer.append("}");
    appendPhase("envPre");

    thread.start();
  }

  /**
   * Wenn die WLAN-Verbindung aktiv ist, wird ein HostPing durchgeführt. Bei einer Mobilfunkverbindung
   * wird der Schritt übersprungen und der nächste Schritt gestartet.
   */
  private void startHostPing()
  {
    // Reuses the existing result object if there is one, then sets its start to the test time.
    resultData = createNetworkType();
    resultData.setStartTime(testTime);

    // The pre-download runs only on Wi-Fi; on other links message 320 is posted at once and
    // reaches the callback through the default branch, so the caller sees the step end either way.
    if (isWifiConnected())
    {
      currentTask = new PreDownloadTask(handler, host);
      thread = new Thread(currentTask);
      thread.start();
    }
    else
      handler.obtainMessage(320, null).sendToTarget();
  }

  /**
   * Startet den Gateway Ping
   */
  private void startGatewayPing()
  {
    // The gateway result also arrives as message 304, but its address differs from getHost2, so
    // handleMessage logs it with appendHttpResult and goes on to router probing.
    String gatewayAddress = ConnectivityUtil.getGatewayAddress();
    currentTask = new PingTask(handler, gatewayAddress, PingTask.PingTargetType.ICMP_GATEWAY, config);
    thread = new Thread(currentTask);
    startTime = SystemInfo.getCurrentTimestamp();

    phaseBuffer.setLength(0);
    phaseBuffer.append("PingGW{v{3}");
    phaseBuffer.append("url{");
    phaseBuffer.append(gatewayAddress);
    phaseBuffer.append("}");
    phaseBuffer.append("cmd{");
    phaseBuffer.append("ping");
    phaseBuffer.append(" ");
    phaseBuffer.append(config.getPingOptions());
    phaseBuffer.append(" ");
    phaseBuffer.append(gatewayAddress);
    phaseBuffer.append("}");
    phaseBuffer.append("dt{");
    phaseBuffer.append(DateHelper.formatHexTime(startTime));
    phaseBuffer.append("}");

    appendPhase("envPre");
    thread.start();
  }

  private boolean tryFritzBox()
  {
    // Probes the gateway when the BSSID's router type is unknown and detection is enabled, or when
    // it is already known as this type. Returning true means a probe thread is running and the
    // caller must wait for its message instead of going on.
    wifiInfo = ServiceLocator.getTelephonyManager().getConnectionInfo();

    if (wifiInfo != null)
    {
      String connectedBss = wifiInfo.getBSSID();
      routerType = RouterRegistry.getInstance().getRouterType(connectedBss);

      if ((routerType == RouterRegistry.RouterType.UNKNOWN && config.isRouterDetectionEnabled()) || routerType == RouterRegistry.RouterType.FRITZBOX)
      {
        final String HOST = ConnectivityUtil.getGatewayAddress();
        currentTask = new SocketTask(handler, HOST);
        thread = new Thread(currentTask);
        thread.start();

        return true;
      }
    }

    return false;
  }

  /**
   * Logs the raw XML as Base64 inside UPnP{...} so braces in it cannot break the segment format. A
   * successful parse of an unknown router registers the BSSID as FRITZBOX, so later tests probe
   * only that type: tryEasyBox then reads FRITZBOX and returns false.
   */
  private void checkUpnp(String xml)
  {
    if (logBuffer != null && xml != null && xml.length() > 0)
    {
      String base64 = Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP);
      logBuffer.append("UPnP{").append(base64).append("}");
    }

    queryResult = new UpnpQueryResult(wifiInfo);
    boolean hasResult = queryResult.parse(xml);

    if (resultData != null && hasResult)
      resultData.setQueryResult(queryResult);

    if (wifiInfo != null && hasResult && routerType == RouterRegistry.RouterType.UNKNOWN)
      RouterRegistry.getInstance().registerRouter(wifiInfo.getBSSID(), RouterRegistry.RouterType.FRITZBOX);
  }

  /**
   * Same as tryFritzBox but for the EASYBOX type, fetching the gateway's web content instead of
   * opening a socket.
   */
  private boolean tryEasyBox()
  {
    wifiInfo = ServiceLocator.getTelephonyManager().getConnectionInfo();

    if (wifiInfo != null)
    {
      String connectedBss = wifiInfo.getBSSID();
      routerType = RouterRegistry.getInstance().getRouterType(connectedBss);

      if ((routerType == RouterRegistry.RouterType.UNKNOWN && config.isRouterDetectionEnabled()) || routerType == RouterRegistry.RouterType.EASYBOX)
      {
        final String HOST = ConnectivityUtil.getGatewayAddress();
        currentTask = new ContentFetchTask(handler, HOST);
        thread = new Thread(currentTask);
        thread.start();

        return true;
      }
    }

    return false;
  }

  /**
   * Logs the HTML as Base64 inside IADHttp{...}. For an unknown router, success registers EASYBOX
   * and failure registers NOT_SUPPORTED; NOT_SUPPORTED matches neither probe's type check, so
   * later tests skip both probes for that BSSID.
   */
  private void checkIadHttp(String html)
  {
    if (logBuffer != null && html != null && html.length() > 0)
    {
      String base64 = Base64.encodeToString(html.getBytes(), Base64.NO_WRAP);
      logBuffer.append("IADHttp{").append(base64).append("}");
    }

    queryResult = new HttpQueryResult(wifiInfo);
    boolean hasResult = queryResult.parse(html);

    if (resultData != null && hasResult)
      resultData.setQueryResult(queryResult);

    if (wifiInfo != null)
    {
      if (hasResult && routerType == RouterRegistry.RouterType.UNKNOWN)
        RouterRegistry.getInstance().registerRouter(wifiInfo.getBSSID(), RouterRegistry.RouterType.EASYBOX);
      else if (!hasResult && routerType == RouterRegistry.RouterType.UNKNOWN)
        RouterRegistry.getInstance().registerRouter(wifiInfo.getBSSID(), RouterRegistry.RouterType.NOT_SUPPORTED);
    }
  }

  /**
   * Startet HTTP Ping Test.
   */
  private void startHttpPing()
  {
    // Runs five HTTP requests, which is the case that evaluateHttpPing averages after dropping the
    // two slowest; progress arrives as message 311 and the result list as 312.
    state = 6;
    avgDelay = 0;
    minDelay = 0;
    maxDelay = 0;
    trimmedAverageDelay = 0;
    pingErrorCode = 0;
    httpErrorCode = 0;
    timingCount = 0;
    Arrays.fill(timingSamples, null);

    String url = gatewayProbe.getUrl();

    currentTask = new HttpRepeatTask(handler, url, 5);
    thread = new Thread(currentTask);
    startTime = SystemInfo.getCurrentTimestamp();

    phaseBuffer.setLength(0);
    phaseBuffer.append("PingHTTP{v{3}");
    phaseBuffer.append("url{");
    phaseBuffer.append(url);
    phaseBuffer.append("}");
    phaseBuffer.append("dt{");
    phaseBuffer.append(DateHelper.formatHexTime(startTime));
    phaseBuffer.append("}");

    appendPhase("envPre");
    thread.start();
  }

  /**
   * The tracker shares this controller's handler, so whatever it posts is dispatched by
   * handleMessage.
   */
  public WebLoadTracker createTaskHandler()
  {
    return new WebLoadTracker(handler);
  }

  /**
   * Only prepares the web step: counters, the segment header and traffic snapshots. The timing
   * itself comes from messages 402 (load start times) and 403 (load end).
   */
  private void startWebDownload()
  {
    state = 5;
    timingCount = 0;
    pingRecordCount = 0;
    Arrays.fill(timingSamples, null);
    startTime = SystemInfo.getCurrentTimestamp();

    phaseBuffer.setLength(0);
    if (resultData != null)
    {
      phaseBuffer.append("WebDownload{v{1}");
      phaseBuffer.append("dt{");
      phaseBuffer.append(DateHelper.formatHexTime(startTime));
      phaseBuffer.append("}");

      appendPhase("envPre");
      phaseBuffer.append("skipped{");

      // Writes skipped{true} and closes the segment when isDownloadCapable is false; no traffic
      // snapshot is taken then.
      boolean skip = !isDownloadCapable();

      phaseBuffer.append(skip);
      phaseBuffer.append("}");

      if (skip)
      {
        phaseBuffer.append("}");
        logBuffer.append(phaseBuffer.toString());
        return;
      }

      long timestamp = SystemInfo.getCurrentTimestamp();

      uidRxBytes = UidTraffic.getRxBytes(appUid, timestamp);
      uidTxBytes = UidTraffic.getTxBytes(appUid, timestamp);
      mobileRxBytes = TrafficStats.getMobileRxBytes();
      mobileTxBytes = TrafficStats.getMobileTxBytes();
      totalRxBytes = TrafficStats.getTotalRxBytes();
      totalTxBytes = TrafficStats.getTotalTxBytes();
      pageUrl = buildPageUrl();

      resultData.setPageUrl(pageUrl);
    }
  }

  /**
   * Uses the network location unless passive tracking is active, then the GPS location; a fix from
   * the test's own GPS helper replaces it when CountryCodes rates it better.
   */
  public Location getLocation()
  {
    Location result;

    if (!locationTracker.isPassiveActive())
    {
      result = CoreMediator.getNetworkLocation();
    }
    else
    {
      result = CoreMediator.getGpsLocation();
    }

    if (gpsHelper != null)
    {
      Location gps = gpsHelper.getLocation();

      if (CountryCodes.isBetterLocation(gps, result))
        result = gps;
    }

    return result;
  }

  /**
   * Returns the location only when its age is 300 (5 * 60) or less; older or missing fixes give
   * null, so the result keeps no coordinates.
   */
  public Location getRecentLocation()
  {
    Location result = getLocation();

    if (result != null && CountryCodes.getLocationAge(result) <= 5 * 60)
      return result;
    else
      return null;
  }

  /**
   * Ends a run: stops location sources, stores the result when storing is enabled, and always
   * sends a report while a result object exists. The report is verbose when an error code is set
   * and the run was not cancelled. Buffers and counters are cleared only after buildResultString
   * has read logBuffer, and removeMessages(1) drops further queued finish requests.
   */
  private void finishTest()
  {
    CoreMediator.getInstance().onTestFinished();

    locationTracker.stop();

    if (gpsHelper != null)
      gpsHelper.stop();

    if (resultData != null)
    {
      Location temp = getRecentLocation();

      if (temp != null)
      {
        resultData.setLatitude(temp.getLatitude());
        resultData.setLongitude(temp.getLongitude());
      }

      VersionTracker.persist();

      if (config.isUploadResults() && sendResults)
      {
        // The best network type is ranked from every snapshot taken during the run.
        resultData.setBestType(NetworkTypeRanker.selectBest(networkStates));
        resultData.setDownloadEnabled(config.isDownloadEnabled());
        resultData.setUploadEnabled(config.isUploadEnabled());
        resultData.setHttpEnabled(config.isHttpPingEnabled());
        resultData.setPingEnabled(config.isHostPingEnabled());
        resultData.setSecondaryEnabled(config.isWebEnabled());
        resultData.setVideoEnabled(config.isVideoEnabled());

        SpeedTestResultStore.store(resultData);
      }

      // Send result
      ReportSettings reportSettings = new ReportSettings().useSpeedtest();

      if (config.getSpeedtestType().equals("automatic"))
        reportSettings.setReportType(ReportSettings.ReportType.AUTOSPEEDTEST);

      if (!cancelled && (errorCode != 0 || httpErrorCode != 0 || pingErrorCode != 0))
        reportSettings.setVerbose(true);

      reportSettings.setSubtag(buildResultString());

      NetworkRequests.runAsync(reportSettings);
    }

    phaseBuffer.setLength(0);
    logBuffer.setLength(0);
    cancelled = false;
    errorCode = 0;
    timingCount = 0;

    Arrays.fill(timingSamples, null);
    Logger.debug("RO.SpeedoMeter", "Test sequence has been finished.");
    handler.removeMessages(1);
  }

  /**
   * Puts the monitor trace, or the network state when no engine exists, in front of logBuffer; for
   * auto tests the auto-test results are appended to logBuffer first, so they end up at its end.
   */
  private String buildResultString()
  {
    if (config instanceof AutoTestConfig)
    {
      TraceMonitor engine = CoreMediator.getEngine();

      if (engine != null)
        engine.getAutoTest().appendResult(logBuffer);
    }

    StringBuilder appendBuffer = new StringBuilder(50_000);
    TraceMonitor engine = CoreMediator.getEngine();

    if (engine != null)
    {
      engine.appendTrace(appendBuffer);
    }
    else
    {
      CoreMediator.appendNetworkState(appendBuffer, locationTracker.getCollector());
    }

    return appendBuffer.append(logBuffer).toString();
  }

  /**
   * Fordert die Bewertung der Messwerte für den aktuellen Standort an.
   */
  private void requestLocation()
  {
    // Sends the coordinates, or 0,0 without a fix, along with 2000 to the quality requester; with
    // no result object it posts an empty 601 so the sequence still moves on.
    Location location = getLocation();

    if (resultData != null)
    {
      double latitude = 0.0D;
      double longitude = 0.0D;

      if (location != null)
      {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
      }

      new QualityRequester().requestSpeedtest(this, latitude, longitude, 2000);
    }
    else
    {
      handler.obtainMessage(601, new JSONObject()).sendToTarget();
    }
  }

  /**
   * Reads the feedback list with key w when connectionType is 0 and m otherwise. The res field
   * must exist: getInt throws without it and skips all entries. Example entry {"t":"d","w":54.7}
   * on Wi-Fi sets downloadRate to 54, truncated by the cast. An exception keeps the entries
   * already applied and drops the rest; 602 is posted in every case.
   */
  private void applyServerResponse(JSONObject obj)
  {
    resultJson = obj;
    String strKey;

    if (connectionType == 0)
    {
      strKey = "w";
    }
    else
    {
      strKey = "m";
    }

    if (resultJson != null && resultJson.length() > 0)
    {
      try
      {
        resultJson.getInt("res");
        JSONArray arr;
        JSONObject array;

        arr = resultJson.getJSONArray("fbk");

        for (int i = 0; i < arr.length(); i++)
        {
          array = arr.getJSONObject(i);
          String type = array.getString("t");
          int tempValue;

          if ("d".equals(type))
          {
            tempValue = (int) array.getDouble(strKey);
            downloadRate = tempValue;
            resultData.setDownloadRate(downloadRate);
          }
          else if ("u".equals(type))
          {
            tempValue = (int) array.getDouble(strKey);
            uploadRate = tempValue;
            resultData.setUploadRate(uploadRate);
          }
          else if ("p".equals(type))
          {
            tempValue = (int) array.getDouble(strKey);
            resultData.setPacketLoss(tempValue);
          }
          else if ("vl".equals(type))
          {
            tempValue = (int) array.getDouble(strKey);
            resultData.setVideoLoss(tempValue);
          }
          else if ("vs".equals(type))
          {
            tempValue = (int) array.getDouble(strKey);
            resultData.setVideoStart(tempValue);
          }
          else if ("vtp".equals(type))
          {
            long tempValue2 = array.getLong(strKey);
            resultData.setVideoTime(tempValue2);
          }
        }
      }
      catch (Exception ex)
      {
      }
    }

    handler.sendEmptyMessage(602);
  }

  /**
   * Prüft, ob eine WLAN-Verbindung aktiv ist.
   *
   * @return Status der Netzwerkverbindung
   */
  private boolean isWifiConnected()
  {
    // Any failure while reading the active network counts as not Wi-Fi.
    boolean result = false;

    try
    {
      NetworkInfo info = ServiceLocator.getConnectivity().getActiveNetworkInfo();

      if (info != null)
        result = (ConnectivityManager.TYPE_WIFI == info.getType());
    }
    catch (Exception e)
    {
    }

    return result;
  }

  /**
   * True only when the current network type falls into the 4G class; failures give false.
   */
  private boolean is4GConnected()
  {
    boolean result = false;

    try
    {
      result = (NetworkTypes.NetworkClass.CLASS_4G == NetworkTypes.getNetworkClass(NetworkTypes.getCurrentType()));
    }
    catch (Exception e)
    {
    }

    return result;
  }

  /**
   * Wi-Fi uses the Wi-Fi size, a 4G cellular link the LTE size, any other link the other size,
   * each in MB times 1,048,576; e.g. 20 MB on LTE gives 20,971,520 bytes.
   */
  private int getDownloadBufferSize()
  {
    if (isWifiConnected())
    {
      return config.getWifiDownloadMb() * 1048576;
    }
    else
    {
      if (is4GConnected())
      {
        return config.getLteDownloadMb() * 1048576;
      }
      else
      {
        return config.getOtherDownloadMb() * 1048576;
      }
    }
  }

  /**
   * Appends the suffix for the same link classes as the buffer sizes, so download URL and volume
   * always match one class.
   */
  private String buildHostUrl()
  {
    String url = host;

    if (isWifiConnected())
    {
      url = url + config.getWifiSuffix();
    }
    else
    {
      if (is4GConnected())
      {
        url = url + config.getLteSuffix();
      }
      else
      {
        url = url + config.getOtherSuffix();
      }
    }
    return url;
  }

  private int getUploadBufferSize()
  {
    if (isWifiConnected())
    {
      return config.getWifiUploadMb() * 1048576;
    }
    else
    {
      if (is4GConnected())
      {
        return config.getLteUploadMb() * 1048576;
      }
      else
      {
        return config.getOtherUploadMb() * 1048576;
      }
    }
  }

  /**
   * Prüft, ob ein Testschritt anhand des letzten Download-Ergebnisses ausgeführt wird.
   * Ohne Schwellwert oder bei einem älteren Ergebnis (über zwei Stunden) wird der Schritt immer ausgeführt.
   *
   * @param threshold Schwellwert für das letzte Download-Ergebnis
   *
   * @return Flag, ob der Schritt ausgeführt wird
   */
  private boolean applyDelay(long threshold)
  {
    // Decides whether a gated step runs from the last stored download result. Example with
    // threshold 1000: a stored 800 from 30 minutes ago skips the step; the same value from three
    // hours ago runs it, as does any threshold of 0 or less. The absolute difference also treats a
    // stored time in the future as old once it lies more than 2 hours (7,200,000 ms) away.
    if (threshold <= 0L)
      return true;

    long lastThroughput = Prefs.getLastDownloadThroughput();
    long lastTime = Prefs.getLastDownloadTime();

    if (Math.abs(SystemInfo.getCurrentTimestamp() - lastTime) > 7200000L)
      return true;

    return lastThroughput > threshold;
  }

  /**
   * A set skip flag makes this return true, so the web step runs without the size checks.
   * Otherwise width must be at least 200, height at least 100, maximum area at least 153600 and
   * minimum area at least 76800.
   */
  private boolean isDownloadCapable()
  {
    if (config.isSkipDownload())
      return true;

    if (resultData == null)
      return false;

    return !(resultData.getWidth() < 200 || resultData.getHeight() < 100 || resultData.getMaxArea() < 153600 || resultData.getMinArea() < 76800);
  }

  /**
   * Prefers the URL chosen at web start; before that, or when it is empty, it builds one from the
   * config.
   */
  public String getPageUrl()
  {
    if (pageUrl != null && pageUrl.length() > 0)
      return pageUrl;
    else
      return buildPageUrl();
  }

  public RouterQueryResult getResultProvider()
  {
    return queryResult;
  }

  /**
   * Subscribes this controller to signal updates, which reach onSignalStrengthChanged;
   * unregisterListener must balance it.
   */
  public void registerListener()
  {
    CoreMediator.getInstance().getLocationTracker().registerListener(this);
  }

  public void unregisterListener()
  {
    CoreMediator.getInstance().getLocationTracker().unregisterListener(this);
  }

  /**
   * Cell changes are not used; only signal strength updates are kept.
   */
  @Override
  public void onCellInfoChanged(CellSnapshot cellData)
  {
  }

  @Override
  public void onCellLocationChanged(CellData cellData)
  {
  }

  /**
   * Full state snapshot in its own builder, handed to the video task instead of being written to
   * phaseBuffer.
   */
  private String buildPhaseInfo(String event)
  {
    StringBuilder builder = new StringBuilder(2048);
    appendPhaseInfo(event, builder, false);

    return builder.toString();
  }

  private void appendPhase(String event)
  {
    appendPhaseInfo(event, phaseBuffer, true);
  }

  /**
   * Requests a fresh cell location first, then writes either the legacy snapshot named after event
   * or the full one. For envPre and envPost with a known signal it also posts message 24 carrying
   * the dBm value, which handleMessage forwards as INSTANT_MEASURE.
   */
  private void appendPhaseInfo(String event, StringBuilder appendBuffer, boolean useAltName)
  {
    CellLocation.requestLocationUpdate();
    if (useAltName)
      SystemInfoBuilder.appendLegacyState(appendBuffer, event, testTime, connectionInfo, getLocation());
    else
      SystemInfoBuilder.appendFullState(appendBuffer, testTime, connectionInfo, getLocation());

    if ("envPre".equals(event) || "envPost".equals(event))
    {
      if (connectionInfo != null && handler != null)
      {
        Message msg = new Message();
        msg.what = 24;
        msg.arg1 = connectionInfo.getDbm();

        handler.sendMessage(msg);
      }
    }
  }

  /**
   * Hängt Testtyp und Tageszähler an.
   */
  private void addSpeedtestInfo()
  {
    // Writes speedtestType{...} and speedtestCounter{A#B}. The daily counters restart when the
    // stored day of month differs from today's. A Wi-Fi link increments B and a mobile link
    // increments A, e.g. a third Wi-Fi test after two mobile ones gives 2#3. Failures are logged
    // and the closing brace is still written.
    try
    {
      phaseBuffer.append("speedtestType{");

      try
      {
        phaseBuffer.append(config.getSpeedtestType());
      }
      catch (Exception e)
      {
        Logger.error("RO.SpeedoMeter", e);
      }
      phaseBuffer.append("}");
    }
    catch (Exception e)
    {
      Logger.error("RO.SpeedoMeter", e);
    }

    phaseBuffer.append("speedtestCounter{");

    try
    {
      Calendar calendar = java.util.Calendar.getInstance();

      calendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());

      int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);

      if (Prefs.getLastDay() != day)
      {
        Prefs.setDailyA(0);
        Prefs.setDailyB(0);
      }

      // Without an active network this throws inside the try, so no count is written and the last
      // day stays unchanged.
      int type = ServiceLocator.getConnectivity().getActiveNetworkInfo().getType();

      if (type == ConnectivityManager.TYPE_WIFI)
        Prefs.setDailyB(Prefs.getDailyB() + 1);

      if (type == ConnectivityManager.TYPE_MOBILE)
        Prefs.setDailyA(Prefs.getDailyA() + 1);

      phaseBuffer.append(Prefs.getDailyA()).append("#").append(Prefs.getDailyB());
      Prefs.setLastDay(day);
    }
    catch (Exception e)
    {
      Logger.error("RO.SpeedoMeter", e);
    }

    phaseBuffer.append("}");
  }

  /**
   * Cancellation takes precedence and logs 500 without a message; otherwise a positive error code
   * is logged with its message, braces stripped so, e.g., timeout {x} becomes timeout x.
   */
  private void appendError()
  {
    if (errorCode > 0 || cancelled)
    {
      phaseBuffer.append("errorCode{");

      if (cancelled)
        phaseBuffer.append(500);
      else
        phaseBuffer.append(errorCode);

      phaseBuffer.append("}");

      if (!cancelled && errorMessage != null && errorMessage.length() > 0)
      {
        phaseBuffer.append("errorMsg{");

        String msg = errorMessage;

        msg = msg.replace("{", "").replace("}", "");
        phaseBuffer.append(msg);
        phaseBuffer.append("}");
      }
    }
  }

  /**
   * Closes an ICMP ping segment with the response and, when the record's level is above 0 or the
   * run is cancelled, an error code, then copies the segment to logBuffer.
   */
  private void appendHttpResult(CellRecord task)
  {
    appendPhase("envPost");

    String resp = task.getName();

    phaseBuffer.append("resp{");
    phaseBuffer.append(resp);
    phaseBuffer.append("}");

    if (task.getSignalLevel() > 0 || cancelled)
    {
      phaseBuffer.append("errorCode{");

      if (cancelled)
        phaseBuffer.append(500);

      else
        phaseBuffer.append(task.getSignalLevel());

      phaseBuffer.append("}");

      if (!cancelled && errorMessage != null && errorMessage.length() > 0)
      {
        phaseBuffer.append("errorMsg{");

        String Msg = errorMessage;

        Msg = Msg.replace("{", "").replace("}", "");
        phaseBuffer.append(Msg);
        phaseBuffer.append("}");
      }
    }

    phaseBuffer.append("}");

    logBuffer.append(phaseBuffer.toString());
  }

  /**
   * Keeps the HTTP error code and message even on failure, but only a clean run updates the
   * figures: latitude holds the minimum, accuracy the average, longitude the maximum and altitude
   * the jitter. Otherwise nothing is appended for this ping.
   */
  private void applyResult(CellRecord task)
  {
    httpErrorCode = task.getSignalLevel();
    errorMessage = task.getProvider();

    if (!cancelled && errorCode == 0)
    {
      task.getName();
      int tempValue;

      if (resultData != null)
      {
        tempValue = (int) task.getLatitude();
        resultData.setPingMin(pingMin = tempValue);

        tempValue = (int) task.getAccuracy();
        resultData.setPingAvg(pingAvg = tempValue);

        tempValue = (int) task.getLongitude();
        resultData.setPingMax(pingMax = tempValue);

        tempValue = (int) task.getAltitude();
        resultData.setJitter(tempValue);
      }

      // The jitter field takes the same altitude value that is passed to resultData.
      jitter = (int) task.getAltitude();
      appendHttpResult(task);
    }
  }

  /**
   * Wertet die Ergebnisse des HTTP-Pings aus und protokolliert sie.
   *
   * @param results Einzelergebnisse des HTTP-Pings
   *
   * @return Durchschnittliche Verzögerung
   */
  private int evaluateHttpPing(List<ProbeRequest> results)
  {
    // Summarises the repeated requests. Example delays 40, 42, 45, 60, 90: sum 277, average 55;
    // dropping the two largest gives (277−60−90)/3 = 42; squared deviations add to 1744, so the
    // deviation is √348.8 ≈ 18.68 and the log reads delay{40#42#45#60#90#55#18.68}. Any result
    // with a positive port sets errorCode, the last one winning, and that suppresses the delay
    // part of the log.
    int size = results.size();
    int[] delays = new int[size];
    int[] lengths = new int[size];
    List<String> remoteIps = new ArrayList<>(size);
    Set<InetAddress> addresses = new HashSet<>(size);
    int min = 0;
    int max = 0;
    int sum = 0;

    for (int i = 0; i < size; i++)
    {
      ProbeRequest result = results.get(i);
      remoteIps.add(result.getVendor());
      addresses.addAll(result.getDnsServers());
      int delay = result.getCount();

      if (min == 0)
        min = delay;

      min = Math.min(delay, min);
      max = Math.max(delay, max);

      if (result.getPort() > 0)
      {
        errorCode = result.getPort();
        errorMessage = result.getLabel();
      }

      delays[i] = delay;
      // The length is the TTL when positive, otherwise max hops minus payload size.
      lengths[i] = result.getTtl() > 0 ? result.getTtl() : result.getMaxHops() - result.getPayloadSize();
      sum += delay;
    }

    double stdDev;
    int trimmedAverage;
    int average;

    if (size > 0)
    {
      double count = size;
      average = (int) (sum / count);
      double squares = 0.0;

      for (int i = 0; i < size; i++)
      {
        int diff = delays[i] - average;
        squares += (double) (diff * diff);
      }

      stdDev = Math.sqrt(squares / count);

      // bei fünf Messungen: Mittelwert der drei niedrigsten Werte
      if (size == 5)
      {
        int[] sorted = new int[size];
        System.arraycopy(delays, 0, sorted, 0, size);
        Arrays.sort(sorted);
        trimmedAverage = (int) ((sum - sorted[3] - sorted[4]) / 3.0);
      }
      else
        trimmedAverage = 0;
    }
    else
    {
      average = 0;
      trimmedAverage = 0;
      stdDev = 0.0;
    }

    // Captured before errorCode is cleared below, so the error stays visible to the router steps
    // in messages 98, 99 and 304.
    pingErrorCode = errorCode;

    if (!cancelled && errorCode == 0)
    {
      appendPhase("envPost");
      phaseBuffer.append("delay{");

      for (int i = 0; i < size; i++)
      {
        phaseBuffer.append(delays[i]);
        phaseBuffer.append("#");
      }

      if (size > 0)
      {
        phaseBuffer.append(average);
        phaseBuffer.append("#");
        phaseBuffer.append(String.format(Locale.US, "%.2f", stdDev));
      }

      phaseBuffer.append("}");

      if (size > 0)
      {
        phaseBuffer.append("len{");

        for (int i = 0; i < size; i++)
        {
          phaseBuffer.append(lengths[i]);
          phaseBuffer.append("#");
        }

        phaseBuffer.append("}");
      }

      for (int i = 0; i < size; i++)
      {
        phaseBuffer.append("conn{");
        ProbeRequest result = results.get(i);
        phaseBuffer.append(result.getHost());
        phaseBuffer.append("}");
      }
    }

    appendRemoteIps(remoteIps);
    NetworkDns.appendDnsServers(phaseBuffer, addresses);
    appendError();
    errorCode = 0;
    errorMessage = "";
    phaseBuffer.append("}");
    logBuffer.append(phaseBuffer.toString());

    // The figures below are still stored after a cancellation, but the queued message 1 ends the
    // run.
    if (cancelled)
      cancelWithError(false);

    avgDelay = average;
    minDelay = min;
    maxDelay = max;
    // The deviation is truncated to an int before it is stored, so 18.68 becomes 18.0.
    int deviation = (int) stdDev;
    trimmedAverageDelay = trimmedAverage;

    if (resultData != null)
    {
      resultData.setDelayAvg((double) avgDelay);
      resultData.setDelayMin((double) minDelay);
      resultData.setDelayMax((double) maxDelay);
      resultData.setDelayStdDev((double) deviation);
    }

    return average;
  }

  /**
   * Reads the collector's rates and error, logs the segment and stores the main rate and time in
   * Prefs, which applyDelay uses for the following steps and tests. connectionType is set here and
   * later picks the w or m key in applyServerResponse. A positive error code ends the run as an
   * error; a cancellation ends it without a reason.
   */
  private int finishDownloadTest()
  {
    SpeedCollector collector = this.downloadCollector;
    mainDownloadResult = collector.getRate();
    downloadAverage = collector.getRateAll();
    downloadB50 = collector.getRateSkip10Worst40();
    downloadB60 = collector.getRateSkip10Worst30();
    int transferSize = collector.getTotalBytes();
    errorCode = collector.getErrorCode();
    errorMessage = collector.getErrorMessage();
    boolean failed = true;

    if (resultData != null)
    {
      resultData.setDownloadThroughput(mainDownloadResult);
      resultData.setDownloadTransferSize(transferSize);
      Prefs.setLastDownloadThroughput((long) mainDownloadResult);
      Prefs.setLastDownloadTime(resultData.getDownloadTime());
      connectionType = !ConnectivityUtil.isCellularActive(false) ? 0 : 1;

      appendPhase("envPost");
      phaseBuffer.append("maxDurationSec{").append(collector.getFixedWindow()).append("}");
      phaseBuffer.append("maxDataVolumeMB{").append(collector.getTargetMb()).append("}");
      phaseBuffer.append("url{").append(collector.getBaseUrl()).append("}");
      appendRemoteIps(collector.getHostNames());
      NetworkDns.appendDnsServers(phaseBuffer, collector.getAddresses());
      phaseBuffer.append("clientResultMain{").append(mainDownloadResult).append("}");
      phaseBuffer.append("clientResultAvg{").append(downloadAverage).append("}");
      phaseBuffer.append("clientResultB50{").append(downloadB50).append("}");
      phaseBuffer.append("clientResultB60{").append(downloadB60).append("}");
      collector.writeReport(phaseBuffer);
      appendError();
    }

    phaseBuffer.append("}");
    logBuffer.append(phaseBuffer.toString());

    if (errorCode <= 0)
      failed = false;

    if (failed || cancelled)
      cancelWithError(failed);

    return mainDownloadResult;
  }

  /**
   * Same as finishDownloadTest for the upload; the limit is logged in kB, e.g. 5 MB gives
   * 5,242,880 / 1024 = 5120, and Prefs is not updated.
   */
  private int finishUploadTest()
  {
    SpeedCollector collector = uploadCollector;
    mainUploadResult = collector.getRate();
    uploadAverage = collector.getRateAll();
    uploadB50 = collector.getRateSkip10Worst40();
    uploadB60 = collector.getRateSkip10Worst30();
    int transferSize = collector.getTotalBytes();
    errorCode = collector.getErrorCode();
    errorMessage = collector.getErrorMessage();

    if (resultData != null)
    {
      resultData.setUploadThroughput(mainUploadResult);
      resultData.setUploadTransferSize(transferSize);

      appendPhase("envPost");

      int maxKBytes = getUploadBufferSize() / 1024;

      phaseBuffer.append("maxkBytes{");
      phaseBuffer.append(maxKBytes);
      phaseBuffer.append("}");
      phaseBuffer.append("url{").append(collector.getBaseUrl()).append("}");
      appendRemoteIps(collector.getHostNames());
      NetworkDns.appendDnsServers(phaseBuffer, collector.getAddresses());
      phaseBuffer.append("clientResultMain{").append(mainUploadResult).append("}");
      phaseBuffer.append("clientResultAvg{").append(uploadAverage).append("}");
      phaseBuffer.append("clientResultB50{").append(uploadB50).append("}");
      phaseBuffer.append("clientResultB60{").append(uploadB60).append("}");
      collector.writeReport(phaseBuffer);
      appendError();
    }

    phaseBuffer.append("}");
    logBuffer.append(phaseBuffer.toString());

    boolean failed;

    if (errorCode > 0)
      failed = true;
    else
      failed = false;

    if (failed || cancelled)
      cancelWithError(failed);

    return mainUploadResult;
  }

  /**
   * Closes the web step; handleMessage calls it only for the first 403, and the counter increment
   * blocks later ones. Example: the first 402 start at 1000 ms and this end at 3500 ms give 2500
   * ms. URL offsets are relative to the step start, and the volume comes from the mobile counter
   * on cellular, otherwise from the total counter. Without any recorded start only the snapshot
   * and error are logged and the old load time is returned.
   */
  private int finishWebDownload(long endTime)
  {
    pingRecordCount++;

    if (timingCount > 0)
    {
      TimingSamples[] samples = this.timingSamples;
      TimingSamples sample = samples[0];

      if (sample.getCount() > 0)
      {
        sample.getSecondaryValues()[sample.getCount() - 1] = endTime;
        pingElapsed = (int) (sample.getSecondaryValues()[sample.getCount() - 1] - sample.getPrimaryValues()[0]);

        if (resultData != null)
        {
          resultData.setWebLoadTime(pingElapsed);

          long timestamp = SystemInfo.getCurrentTimestamp();

          uidRxBytes = UidTraffic.getRxBytes(appUid, timestamp) - uidRxBytes;
          uidTxBytes = UidTraffic.getTxBytes(appUid, timestamp) - uidTxBytes;
          mobileRxBytes = TrafficStats.getMobileRxBytes() - mobileRxBytes;
          mobileTxBytes = TrafficStats.getMobileTxBytes() - mobileTxBytes;
          totalRxBytes = TrafficStats.getTotalRxBytes() - totalRxBytes;
          totalTxBytes = TrafficStats.getTotalTxBytes() - totalTxBytes;

          if (ConnectivityUtil.isCellularActive(false))
          {
            resultData.setWebVolumeKb((int) (mobileRxBytes / 1024L));
            resultData.calculateWebThroughput();
          }
          else
          {
            resultData.setWebVolumeKb((int) (totalRxBytes / 1024L));
            resultData.calculateWebThroughput();
          }

          phaseBuffer.append("urld{");
          phaseBuffer.append("c{");
          phaseBuffer.append(sample.getCount());
          phaseBuffer.append("}");

          for (int index = 0; index < sample.getCount(); index++)
          {
            phaseBuffer.append("u");
            phaseBuffer.append(index);
            phaseBuffer.append("{");
            phaseBuffer.append(resultData.getPageUrl());
            phaseBuffer.append("#");

            int offset = (int) (sample.getPrimaryValues()[index] - startTime);

            phaseBuffer.append(offset);
            phaseBuffer.append("}");
          }

          phaseBuffer.append("}");
          phaseBuffer.append("stopt{");
          phaseBuffer.append(pingElapsed);
          phaseBuffer.append("}");
          phaseBuffer.append("rxUid{").append(uidRxBytes).append("}");
          phaseBuffer.append("txUid{").append(uidTxBytes).append("}");
          phaseBuffer.append("rxM{").append(mobileRxBytes).append("}");
          phaseBuffer.append("txM{").append(mobileTxBytes).append("}");
          phaseBuffer.append("rxW{").append(totalRxBytes).append("}");
          phaseBuffer.append("txW{").append(totalTxBytes).append("}");
        }
      }
    }

    appendPhase("envPost");
    appendError();
    phaseBuffer.append("}");
    logBuffer.append(phaseBuffer.toString());

    return pingElapsed;
  }

  /**
   * Dispatches every task message on the handler's thread. The code in what may be rewritten, so
   * 98 and 99 reach the callback as 304. Result messages report progress 100, status messages 0.
   * Early return false skips the callback while a follow-up task is running, and any exception is
   * reported so the Looper keeps running.
   */
  @Override
  public boolean handleMessage(Message message)
  {
    try
    {
      int what = message.what;
      Bundle bundle = new Bundle();
      boolean failed = true;
      int progress = 100;

      switch (what)
      {
        // Finish request from sendCancel; an arg1 of 0 or more is passed on as CANCEL_REASON, and
        // -1 means none.
        case 1:
          if (message.arg1 >= 0)
            bundle.putInt("CANCEL_REASON", message.arg1);

          finishTest();
          progress = 0;
          break;

        case 24:
          bundle.putInt("INSTANT_MEASURE", message.arg1);
          progress = 0;
          break;

        // Router HTML result: after logging, 300 is posted, and the step fails only when both the
        // HTTP and the ping error code are above 0.
        case 98:
          checkIadHttp((String) message.obj);
          handler.sendEmptyMessage(300);

          if (httpErrorCode <= 0 || pingErrorCode <= 0)
            failed = false;

          if (failed || cancelled)
            cancelWithError(failed);

          what = 304;
          break;

        case 99:
          checkUpnp((String) message.obj);

          // Runs the second probe when the UPnP probe did not register a type; tryEasyBox reads
          // the registry again, so a router just registered as FRITZBOX gives false here and the
          // step ends.
          if (tryEasyBox())
            return false;

          handler.sendEmptyMessage(300);

          if (httpErrorCode <= 0 || pingErrorCode <= 0)
            failed = false;

          if (failed || cancelled)
            cancelWithError(failed);

          what = 304;
          break;

        case 101:
        case 201:
        {
          // Progress messages carry [progress, current, average].
          int[] values = (int[]) message.obj;
          progress = values[0];
          bundle.putLong("INSTANT_MEASURE", values[1]);
          bundle.putLong("AVERAGE_MEASURE", values[2]);
          break;
        }

        case 102:
        case 103:
          // Download end; obj carries the last instant value as an Integer.
          bundle.putLong("AVERAGE_MEASURE", finishDownloadTest());
          bundle.putLong("INSTANT_MEASURE", ((Integer) message.obj).intValue());
          break;

        case 202:
        case 203:
          // Upload end, same layout as the download end.
          bundle.putLong("AVERAGE_MEASURE", finishUploadTest());
          bundle.putLong("INSTANT_MEASURE", ((Integer) message.obj).intValue());
          break;

        case 301:
          startPingTest();
          progress = 0;
          break;

        // Starts a 500 ms poll: each 303 posts the next one and notifies the callback with
        // progress 0 until message 304 removes it.
        case 302:
          handler.sendEmptyMessageDelayed(303, 500L);
          progress = 0;
          break;

        case 303:
          handler.sendEmptyMessageDelayed(303, 500L);
          progress = 0;
          break;

        // An ICMP result for the secondary host leads to the gateway ping when a gateway exists;
        // any other address is the gateway result, which is logged and followed by router probing.
        case 304:
        {
          handler.removeMessages(303);

          CellRecord record = (CellRecord) message.obj;

          if (gatewayProbe.getHost2().equals(record.getAddress()))
          {
            httpErrorCode = record.getSignalLevel();
            applyResult(record);

            if (ConnectivityUtil.hasGateway())
            {
              startGatewayPing();
              return false;
            }
          }
          else
          {
            appendHttpResult(record);

            // While a probe runs the method returns, and the probe's result message 98 or 99
            // finishes the step instead.
            if (tryFritzBox() || tryEasyBox())
              return false;
          }

          handler.sendEmptyMessage(300);

          if (httpErrorCode <= 0 || pingErrorCode <= 0)
            failed = false;

          if (failed || cancelled)
            cancelWithError(failed);
          break;
        }

        case 311:
        {
          int[] values = (int[]) message.obj;
          progress = values[0];
          bundle.putLong("INSTANT_MEASURE", values[1]);
          bundle.putLong("AVERAGE_MEASURE", values[2]);
          break;
        }

        case 312:
          if (message.obj != null)
          {
            try
            {
              // Failures while evaluating are swallowed, and the callback still gets an empty
              // bundle with progress 100.
              bundle.putLong("INSTANT_MEASURE", evaluateHttpPing((ArrayList<ProbeRequest>) message.obj));
            }
            catch (Exception e)
            {
            }
          }
          break;

        // Collects up to ten load start times in slot 0 without notifying the callback; once ten
        // are stored, further starts are dropped and notify with progress 50.
        case 402:
        {
          TimingSamples sample;

          if (timingCount == 0)
          {
            sample = new TimingSamples(10);
            timingSamples[timingCount] = sample;
            timingCount++;
          }
          else
            sample = timingSamples[0];

          if (sample.getCount() >= 0 && sample.getCount() < sample.getPrimaryValues().length)
          {
            sample.getPrimaryValues()[sample.getCount()] = (Long) message.obj;
            sample.setCount(sample.getCount() + 1);
            return false;
          }

          progress = 50;
          break;
        }

        // Only the first end message closes the web step; later ones return without notifying.
        case 403:
          if (pingRecordCount == 0)
          {
            bundle.putLong("INSTANT_MEASURE", finishWebDownload(((Long) message.obj).longValue()));
            break;
          }
          return false;

        case 501:
        case 502:
        case 503:
        case 505:
        case 506:
        case 507:
        case 509:
          // The message code becomes the error code, e.g. 505 stores 505, which appendError later
          // logs together with the message text.
          errorCode = message.what;
          errorMessage = (String) message.obj;
          progress = 0;
          break;

        case 600:
          requestLocation();
          progress = 0;
          break;

        case 601:
          applyServerResponse((JSONObject) message.obj);
          progress = 0;
          break;

        case 700:
        case 718:
        case 719:
        case 720:
        case 724:
          // Video progress values arrive as Long.
          bundle.putLong("INSTANT_MEASURE", (Long) message.obj);
          progress = 0;
          break;

        case 706:
          if (message.obj != null)
          {
            try
            {
              // A play failure is reported and turned into 725, which finishes the video through
              // finishVideo; a missing source does the same.
              playVideo((VideoSource) message.obj);
              progress = 0;
              break;
            }
            catch (Exception e)
            {
              CoreMediator.reportException(e);
              handler.sendEmptyMessage(725);
              progress = 0;
              break;
            }
          }

          handler.sendEmptyMessage(725);
          progress = 0;
          break;

        case 709:
        case 722:
        case 723:
        case 725:
          // The end code is stored as the video's finish reason.
          finishVideo(what);
          progress = 0;
          break;

        case 716:
        case 717:
        case 721:
          // These video values arrive as Integer, unlike the Long ones above.
          bundle.putLong("INSTANT_MEASURE", ((Integer) message.obj).intValue());
          progress = 0;
          break;

        case 1000:
          // Counterpart of state 9: with a wait for the server list, the checks start only when
          // this message arrives.
          if (config.waitForServerList())
            runChecks();

          progress = 0;
          break;

        case 2000:
          if (message.getData() != null)
            applyDisclaimer(message.getData());

          progress = 0;
          break;

        case 2001:
          // Server entries from the configuration replace the gateway probe's lists.
          if (gatewayProbe != null && message.getData() != null)
            gatewayProbe.setPrimaryEntries(message.getData().getStringArray("SPEEDTEST_SERVER_TPUT_LIST"));

          progress = 0;
          break;

        case 2002:
          if (gatewayProbe != null && message.getData() != null)
            gatewayProbe.setSecondaryEntries(message.getData().getStringArray("SPEEDTEST_SERVER_PING_LIST"));

          progress = 0;
          break;

        default:
          progress = 0;
          break;
      }

      if (callback != null)
      {
        // Locks on the listener so registerListener and clearListener cannot swap it during the
        // update.
        synchronized (callback)
        {
          callback.onUpdate(what, progress, bundle);
        }
      }
    }
    catch (Exception e)
    {
      CoreMediator.reportException(e);
    }

    return false;
  }

  /**
   * Beendet die Testsequenz ohne Abbruchgrund.
   */
  public void finish()
  {
    // Posts message 1 without a reason, so the run finishes normally.
    sendCancel(-1);
  }

  /**
   * Posts the finish message first; the flag is set before the handler handles it, so an error run
   * counts as cancelled and finishTest sends a non-verbose report.
   */
  private void cancelWithError(boolean error)
  {
    sendCancel(error ? ROSpeedTest.CancelReason.CANCELED_ERROR.toInteger() : -1);

    if (error)
      cancelled = true;
  }

  /**
   * Posts message 1 with the given reason, which reaches the callback as CANCEL_REASON.
   */
  public void cancel(ROSpeedTest.CancelReason reason)
  {
    sendCancel(reason.toInteger());
  }

  /**
   * Finishing always goes through the handler, so finishTest runs on the handler's thread after
   * the messages already queued.
   */
  private void sendCancel(int reason)
  {
    Message message = new Message();
    message.what = 1;
    message.arg1 = reason;

    if (handler != null)
      handler.sendMessage(message);
  }

  public int getUploadThroughput()
  {
    return mainUploadResult;
  }

  public int getUploadAverage()
  {
    return uploadAverage;
  }

  public int getUploadB50()
  {
    return uploadB50;
  }

  public int getDownloadThroughput()
  {
    return mainDownloadResult;
  }

  public int getDownloadAverage()
  {
    return downloadAverage;
  }

  public int getDownloadB50()
  {
    return downloadB50;
  }

  public int getMinDelay()
  {
    return minDelay;
  }

  public int getAvgDelay()
  {
    return avgDelay;
  }

  public int getJitter()
  {
    return jitter;
  }

  public int getTrimmedAverageDelay()
  {
    return trimmedAverageDelay;
  }

  public int getPingMin()
  {
    return pingMin;
  }

  public int getPingAvg()
  {
    return pingAvg;
  }

  /**
   * Returns the web load time in milliseconds, held in pingElapsed.
   */
  public int getWebLoadTime()
  {
    return pingElapsed;
  }

  public long getTestTime()
  {
    return testTime;
  }

  public NetworkType createNetworkType()
  {
    if (resultData == null)
      // keyed by the test time, which getTestTime hands to the result screens
      resultData = new NetworkType(testTime);

    return resultData;
  }

  /**
   * Uses the configured page URL if one is set, else the first configured page below the host,
   * else host plus /testpage_km/; e.g. host H with pages [p1, p2] gives H/p1/.
   */
  private String buildPageUrl()
  {
    String url = host + "/testpage_km/";

    if (config.hasWebPageUrl())
    {
      url = config.getWebPageUrl();
    }
    else
    {
      String[] pages = config.getWebPages();

      if (pages != null && pages.length > 0)
        url = host + "/" + pages[0] + "/";
    }

    return url;
  }

  /**
   * Message 708 notifies the callback before playback; a new VideoTask is made for each run.
   */
  private void startVideoTest()
  {
    handler.sendEmptyMessage(708);
    videoTask = new VideoTask(config, handler, mediaPlayer);
    videoTask.start();
  }

  /**
   * Takes the pre snapshot right before playback; a refused start posts 723, which ends the video
   * step through finishVideo.
   */
  private void playVideo(VideoSource source)
  {
    if (videoTask != null && source != null)
    {
      videoTask.setPreInfo(buildPhaseInfo("envPre"));

      if (!videoTask.play(source, context))
        handler.sendEmptyMessage(723);
    }
  }

  /**
   * Records the end code and post snapshot, then writes the task's JSON into logBuffer and copies
   * the figures into the result; failures are reported instead of thrown.
   */
  private void finishVideo(int reason)
  {
    try
    {
      if (videoTask != null)
      {
        videoTask.setFinishReason(reason);
        videoTask.setPostInfo(buildPhaseInfo("envPost"));
        startTime = SystemInfo.getCurrentTimestamp();
        appendVideoLog(logBuffer, videoTask);
        applyVideoResult(videoTask, resultData);
      }
    }
    catch (Exception e)
    {
      CoreMediator.reportException(e);
    }
  }

  private void appendVideoLog(@NonNull StringBuilder builder, @NonNull VideoTask task)
  {
    JsonWriter writer = new JsonWriter();
    task.writeTo(writer);
    builder.append(writer.toString());
  }

  /**
   * Copies source details and playback figures; the resolution is written as width x height, e.g.
   * 1280x720, and an empty format is not set.
   */
  private void applyVideoResult(@NonNull VideoTask task, @NonNull NetworkType result)
  {
    VideoSource source = task.getSource();

    if (source != null)
    {
      if (source instanceof UrlVideoSource)
        result.setVideoUrl(((UrlVideoSource) source).getUrl());

      if (source.getResolution() != null)
        result.setVideoResolution(source.getResolution().getWidth() + "x" + source.getResolution().getHeight());

      if (source.getFormat().length() > 0)
        result.setVideoFormat(source.getFormat());
    }

    result.setVideoPlayTime(task.getPlayTime());
    result.setVideoInitialBuffering(task.getInitialBuffering());
    result.setVideoRebuffering(task.getRebuffering());
    result.setVideoStallCount(task.getStallCount());
    result.setVideoBufferTime(task.getBufferTime());
    result.setVideoBitrate(task.getBitrate());
  }

  /**
   * Changes the shared configuration, so it affects the next video step that reads it.
   */
  public void setVideoUri(Uri uri, boolean local)
  {
    config.setVideoUrl(uri.toString());
    config.setVideoLocal(local);
  }

  public void setVideoOption(VideoSpeedTest.VideoQuality option)
  {
    config.setVideoOption(option.getResolutionCode());
  }

  public void setVideoReference(String reference)
  {
    config.setVideoReference(reference);
  }

  /**
   * The video task itself serves as the result data; before any video run it is null.
   */
  public RouterQueryData getVideoResult()
  {
    if (videoTask != null)
      return videoTask;

    return null;
  }

  /**
   * Wählt den Hinweistext passend zum MCC aus, ersatzweise den Eintrag mit MCC 0.
   *
   * @param bundle Daten mit den Hinweistexten
   */
  private void applyDisclaimer(Bundle bundle)
  {
    // Picks the entry whose mcc equals the current cell's MCC and stops there; entries with mcc 0
    // serve as fallback, the last one winning. Example: entries 0, 262, 232 on MCC 232 select the
    // third. Entries without mcc are ignored, and a bundle without the key leaves empty settings.
    notificationSettings = new NotificationSettings();

    if (bundle != null && bundle.containsKey("SPEEDTEST_DISCLAIMER_TEXT"))
    {
      try
      {
        CellLocation2 cellLocation = ConnectivityUtil.getCurrentCellLocation();
        JSONArray array = new JSONArray(bundle.getString("SPEEDTEST_DISCLAIMER_TEXT"));

        if (array.length() > 0)
        {
          JSONObject selected = null;

          for (int i = 0; i < array.length(); i++)
          {
            JSONObject entry = (JSONObject) array.get(i);

            if (entry.has("mcc"))
            {
              int mcc = entry.optInt("mcc", 0);

              if (mcc == cellLocation.getMcc())
              {
                selected = entry;
                break;
              }

              if (mcc == 0)
                selected = entry;
            }
          }

          notificationSettings.parse(selected);
        }
      }
      catch (JSONException e)
      {
        CoreMediator.reportException(e);
      }
    }
  }

  public NotificationSettings getNotificationSettings()
  {
    return notificationSettings;
  }

  /**
   * Writes remIP{a#b} only for a non-empty list.
   */
  private void appendRemoteIps(List<String> ipArray)
  {
    if (ipArray != null && !ipArray.isEmpty())
    {
      String ips = TextUtils.join("#", ipArray);

      if (phaseBuffer != null)
        phaseBuffer.append("remIP").append("{").append(ips).append("}");
    }
  }

  /**
   * Each of the three responses posts 601, so the location step always ends through
   * applyServerResponse and 602.
   */
  @Override
  public void onResponse(JSONObject response)
  {
    handler.obtainMessage(601, response).sendToTarget();
  }

  @Override
  public void onError()
  {
    handler.obtainMessage(601, new JSONObject()).sendToTarget();
  }

  @Override
  public void onFailure()
  {
    handler.obtainMessage(601, new JSONObject()).sendToTarget();
  }

  /**
   * Falls back to a new default config when no client config exists or reading it fails, so
   * callers never get null.
   */
  @NonNull
  public static SpeedTestConfig getInstance()
  {
    SpeedTestConfig config = null;

    if (CoreMediator.getInstance() != null && CoreMediator.getClientConfig() != null && CoreMediator.getClientConfig().getSpeedTestConfig() != null)
    {
      try
      {
        config = CoreMediator.getClientConfig().getSpeedTestConfig();
      }
      catch (Exception e)
      {
        CoreMediator.reportException(e);
      }
    }

    if (config != null)
      return config;

    return new SpeedTestConfig();
  }
}

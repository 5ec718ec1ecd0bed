/*
 * Runs a sequence of network measurements (server configuration, a pre-task, multi-stream download
 * and upload, ICMP and HTTP pings, a web page load and a video test) and sends one combined text
 * report to the server. Each stage is started by switchTo or by a handler message, runs on a
 * worker thread or STCollector, and reports back through messages to the Handler whose callback is
 * this class. A stage opens a brace-tagged record in msgBuilder, and its exit method closes it and
 * appends it to finalMsgBuilder; finish() sends that buffer when TASKS_DONE arrives. Results go
 * into fields and a SpeedtestEntry, and most handled messages are relayed to the registered
 * STProgressListener. ACTION_INIT fetches the server configuration first, and its completion
 * message calls init(), which resets state before any measurement stage runs.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidRE;
import com.tm.location.SingleLocationListener;
import com.tm.monitoring.STTarget;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.feedback.TMFeedbackImmediate;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMService;
import com.tm.permission.PermissionModule;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsTraffic;
import com.tm.speedtest.task.ServerConfigTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Handler.Callback, so handleMessage runs on the looper thread of the handler built in
 * the constructor, and stage results are applied to the fields on that thread.
 */
public final class SpeedoMeter implements Handler.Callback
{
	static final String TAG = "RO.SpeedoMeter";
	/**
	 * Capacity of the samples array; the web stage only ever fills slot 0.
	 */
	static final int MAX_SAMPLES = 128;

	/**
	 * Holds the record of the stage now running; each stage start clears it and each exit copies
	 * it into finalMsgBuilder.
	 */
	private final StringBuilder msgBuilder = new StringBuilder(8192); 
	/**
	 * Accumulates the config header plus every finished stage record; reset() and finish() clear
	 * it, so it holds one run's report.
	 */
	private final StringBuilder finalMsgBuilder = new StringBuilder();

	/**
	 * Stage codes for switchTo. ACTION_VIDEO_QUERY has no case there; the video query is started
	 * by the VIDEO_QUERY_STREAM message instead.
	 */
	public static final int ACTION_INIT = 0;
	public static final int ACTION_DL = 1;
	public static final int ACTION_UL = 2;
	public static final int ACTION_PING = 3;
	public static final int ACTION_WEB_DL = 4;
	public static final int ACTION_HTTP_PING = 5;
	public static final int ACTION_VIDEO_QUERY = 6; 
	public static final int ACTION_VIDEO = 7;
	
	/**
	 * App uid for the per-uid traffic counters, read once in the constructor.
	 */
	int mUid;
	/**
	 * web() stores a start snapshot here and webExit() replaces it with the difference, so the
	 * field is a baseline before the load and a delta after it.
	 */
	long mRxBytes_uid;
	long mTxBytes_uid;
	
	/**
	 * Same snapshot-then-delta scheme for the mobile interface counters.
	 */
	long mRxBytes_mobile;
	long mTxBytes_mobile;
	
	/**
	 * Same scheme, but filled from the TrafficStats total counters, which cover every interface
	 * and not only Wi-Fi.
	 */
	long mRxBytes_wifi;
	long mTxBytes_wifi;

	final Context context;
	final STConfiguration stconfig;
	final Handler handler;
	/**
	 * Timing samples, used by the web stage; sampleCount is the number of slots in use, and each
	 * stage start clears both.
	 */
	final STSample[] samples;
	int sampleCount;
	/**
	 * Last error code, 0 meaning none; collector exits and error messages set it, and httpPingExit
	 * and finish() put it back to 0.
	 */
	int errorCode;
	String errorMsg;
	/**
	 * Created once in the constructor; finish() terminates it and reads its location trace when no
	 * monitor exists.
	 */
	STEnviroment stEnv;
	
	int action;
	/**
	 * 0 after a Wi-Fi download and 1 after a mobile one; extractFeedback picks the w or m feedback
	 * column from it.
	 */
	int networkType = -1;
	/**
	 * -1 means not measured by this instance; reset() and multiDownload() set these to 0 before
	 * measuring.
	 */
	int dlSpeed = -1;
	int ulSpeed = -1;
	int pingDelay = -1;
	int pingMin = -1;
	int pingMax = -1;
	int httpPingDelay = -1;
	int httpPingMin = -1;
	int httpPingMax = -1;
	int httpPingStdDev = -1;
	int webDelay = -1;
	/**
	 * Feedback values copied from the server JSON by extractFeedback; fbValid is false when the
	 * JSON was empty or failed to parse.
	 */
	public int fbDL, fbUL, fbPing;
	public boolean fbValid;
	int fbRes;
	/**
	 * Counts handled WEB_LOAD_FINISHED messages; only the first one per web stage runs webExit,
	 * and web() resets it.
	 */
	int webFinishedCalls = 0;
	private SpeedtestEntry entry;
	long sampleTs;
	int dlFilesize = -1;
	int ulFilesize = -1;
	int pingStdDev = -1;
	int websitesize=-1;
	

	/**
	 * Filled by extractPingDetails from the ICMP summary line, only in engineering mode.
	 */
	int nPacketsSend=0;
	int nPacketsReceived=0;
	int nPacketsLost=0;
	double pingTotalDuration=0;

	/**
	 * finish() counts the run as successful when at least one of these is 0, and the ping handlers
	 * end the sequence when both are above 0.
	 */
	int pingError, httpPingError;
	String httpPingErrorMsg="";

	/**
	 * -1 until an exit computes them; the best50 values are set only when the collector gathered
	 * more than 15 values.
	 */
	int dlSpeed_best50=-1;
	int dlSpeed_avg=-1;
	int ulSpeed_best50=-1;
	int ulSpeed_avg=-1;


	/**
	 * Mean of the three lowest of five delays, 0 when not computed.
	 */
	int pingBest3Of5;
	int httpPingBest3Of5;

	/**
	 * Current worker and its thread, interrupted by cancel(); collectors and the video query
	 * thread are not held here.
	 */
	private com.tm.speedtest.task.SpeedTestTask task;
	private Thread thread;
	private STCollector collectorDL, collectorUL;
	String baseURL;
	String countryCode;
	String speedTestUID;
	private STProgressListener listener;
	/**
	 * Set by cancel(); exit methods then report error code 500 and post TASKS_DONE, and finish()
	 * sends the bare records. Cleared by multiDownload() and finish().
	 */
	boolean canceled;
	
	/**
	 * Default stream address; replaced when VIDEO_OBTAIN_STREAM delivers a VideoStream, and
	 * written into the url tag by video().
	 */
	public String video_url = "rtsp://v5.cache5.c.youtube.com/CiILENy73wIaGQkogdGxobqyeRMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp";
	/** Results of the manual video test, set by the speed test screen when the video ends. */
	public int video_load_time, video_play_time, video_stall_time, video_length, video_playout_time;
	public String video_codec, video_error;
	
	/**
	 * Stream chosen by the video query; its quality, fallback host, type and HTTP response go into
	 * the video record.
	 */
	VideoStream stream = null;
	
	/**
	 * Created lazily for automatic runs; getLocation() prefers its fix and finish() removes its
	 * updates.
	 */
	private SingleLocationListener gpsListener;
	/**
	 * Server feedback; replaced by reset(), multiDownload() and extractFeedback().
	 */
	public JSONObject jsonFeedback;
	
	/**
	 * One reply line per received packet, filled by extractPingDetails.
	 */
	String strPingDetails[];
	/**
	 * Environment snapshots taken by setVideoEnvPre/Post and appended at the end of the video
	 * record; reset() clears them.
	 */
	String videoEnvPre,videoEnvPost;
	
	/**
	 * Gives baseURL and the country code; reset() and multiDownload() read it again from
	 * TMCoreMediator.
	 */
	STTarget speedTestTarget;
	/**
	 * Start time of the run, set by init(); it feeds the UID timestamp and the same-day counter
	 * check.
	 */
	long speedTestTs;
	/**
	 * Time of the run before this one, read from preferences by newuid and moved forward by
	 * appendSpeedtestInfo.
	 */
	private long previousSpeedTestTs;
	
	/**
	 * Video player results; video() writes the LE, LT, PT, POT and ST tags only when this is set.
	 */
	STVideoTestResult videotest;
	
	/**
	 * Only way to obtain an instance, since the constructor is private.
	 */
	public static SpeedoMeter createInstance(Context context, STConfiguration stconfig)
	{
		SpeedoMeter speedTest = new SpeedoMeter(context, stconfig);

		return speedTest;
	}
	
	
	public String getBaseURL()
	{
		return baseURL;
	}
	
	public String getUID()
	{
		return this.speedTestUID;
	}
	
	public String getCountryCode()
	{
		return this.countryCode;
	}

	/**
	 * Builds the run identifier from ToolsApi.imei, the start time and per-day test counts, then
	 * stores the counts and time in preferences. Example: stored counts mobile 5 and Wi-Fi 2 from
	 * earlier today, with this run not on mobile, give "..._0005_0003_1"; a stored time from
	 * another day ignores the old counts and gives "..._0000_0001_1". speedTestTs must be set
	 * before calling.
	 */
	private void newuid()
	{
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		final String time = formatter.format(new Date(speedTestTs));
		
		final long imei = ToolsApi.imei(context);
		// Any connection that is not mobile is counted as WLAN here.
		final boolean isWLan = ToolsApi.isCurrentConnectionMobile() == false;
		int numOfWifeTests = isWLan ? 1 : 0;
		int numOfMobileTest = isWLan ? 0 : 1;

		long previousTs = LocalPreferences.getSpeedTestTs();
		this.previousSpeedTestTs = previousTs;

		// Earlier counts are added only when the stored time falls on the same day as this run.
		if (Tools.currentDayTs(previousTs) == Tools.currentDayTs(speedTestTs))
		{
			numOfWifeTests += LocalPreferences.getNumOfSpeedTestWifi();
			numOfMobileTest += LocalPreferences.getNumOfSpeedTestMobile();
		}
		
		// Fields: number zero-padded to 14 digits, yyyyMMdd_HHmmss time, 4-digit mobile count,
		// 4-digit non-mobile count, then 1 for non-mobile or 0 for mobile.
		this.speedTestUID = String.format(Locale.US, "android_%014d_%s_%04d_%04d_%d", imei, (time), numOfMobileTest, numOfWifeTests, (isWLan ? 1 : 0));

		LocalPreferences.updateNumOfSpeedTestWifi(numOfWifeTests);
		LocalPreferences.updateNumOfSpeedTestMobile(numOfMobileTest);
		LocalPreferences.updateSpeedTestTs(speedTestTs);
	}

	/**
	 * When a listener is already set, the swap happens while holding that old listener's monitor,
	 * the same lock handleMessage takes around progressUpdate.
	 */
	public void registerListener(STProgressListener listener)
	{
		if (this.listener == null)
		{
			this.listener = listener;
		}
		else
		{
			synchronized (this.listener)
			{
				this.listener = listener;
			}
		}
	}
	
	/**
	 * Drops the listener under the same lock; handleMessage then skips progress updates.
	 */
	public void removeListener()
	{
		if (this.listener != null)
		{
			synchronized (this.listener)
			{
				this.listener = null;
			}
		}
	}

	public long getSampleTs()
	{
		return sampleTs;
	}
	
	/** Wechseln in den gewünschten Prozess */
	public void switchTo(final int process)
	{
		// Each stage method starts asynchronous work and returns at once; its result arrives later
		// in handleMessage. Unknown codes do nothing.
		switch(process)
		{
			case ACTION_INIT:
				getServerConfig();
				break;

			case ACTION_DL:
				multiDownload();
				break;
					
			case ACTION_UL:
				multiUpload();
				break;
				
			case ACTION_PING:
				ping();
				break;

			case ACTION_WEB_DL:
				web();
				break;
	
			case ACTION_HTTP_PING:
				httpping();
				break;
				
			case ACTION_VIDEO:
				video();
				break;

			default:
				break;
		}
	}

	/** Prozesse die schon laufen abbrechen */
	public void cancel()
	{
		LOG.ii(TAG, "Test sequence is being cancelled.");

		// Set first so exit methods handled afterwards see it; the task is interrupted only while
		// its thread is alive, but both collectors are cancelled whether or not they run.
		this.canceled = true;
		
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
			
			if (task != null)
			{
				task.interrupt();
				task = null;
			}

			thread = null;
		}
		
		if (collectorDL != null)
		{
			collectorDL.cancel();
		}
		if (collectorUL != null)
		{
			collectorUL.cancel();
		}
	}
	
	private void reset()
	{
		// Drops every queued message, including the repeating PING_RUNNING tick and the delayed
		// video messages, so nothing from an earlier run reaches this one.
		this.handler.removeCallbacksAndMessages(null);
		
		this.action = ACTION_INIT;
		this.sampleCount = 0;
		this.errorCode = 0;
		this.dlSpeed = 0;
		this.ulSpeed = 0;
		this.pingDelay = 0;
		this.pingMin = 0;
		this.pingMax = 0;
		this.httpPingDelay =0;
		this.httpPingMin=0;
		this.httpPingMax=0;
		this.webDelay = 0;
		this.networkType = 0;
		this.dlSpeed_best50 = -1;
		this.dlSpeed_avg =-1;
		this.ulSpeed_best50 =-1;
		this.ulSpeed_avg= -1;
		this.videoEnvPre = null;
		this.videoEnvPost =null;
		
		// A fresh entry per run; its time selects the base URL below.
		this.entry = new SpeedtestEntry();
		
		TMCoreMediator core = TMCoreMediator.getInstance();
		this.speedTestTarget = core.getSTTarget();
		
		this.baseURL = speedTestTarget.getBaseURL(entry.time);
		this.countryCode = this.speedTestTarget.getCountryCode();
		
		this.sampleCount = 0;
		this.errorCode = 0;
		
		this.jsonFeedback = new JSONObject();
		
		Arrays.fill(samples, null);
		// Because the report buffer is cleared here, the config header must be written after
		// reset().
		finalMsgBuilder.setLength(0);
		
		
	}
	
	/**
	 * Writes the SpeedTestConfig header: type, stored mobile#wifi counts, UID, host, host country,
	 * then the config version and seven 1/0 flags joined by '#' in the order DL, UL, ping, HTTP
	 * ping, web, video, feedback, e.g. cfg{<version>#1#1#0#1#0#0#1} when DL, UL, HTTP ping and
	 * feedback are on.
	 */
	private void appendSpeedTestConfig()
	{
		this.finalMsgBuilder.append("SpeedTestConfig{");
		this.finalMsgBuilder.append("stType{").append(stconfig.getSpeedTestType()).append("}");
		this.finalMsgBuilder.append("stCounter{").append(LocalPreferences.getNumOfSpeedTestMobile()).append("#").append(LocalPreferences.getNumOfSpeedTestWifi()).append("}");
		
		this.finalMsgBuilder.append("uid{").append(speedTestUID).append("}");
		this.finalMsgBuilder.append("host{").append(baseURL).append("}");
		this.finalMsgBuilder.append("hostIso{").append(countryCode).append("}");
			
		this.finalMsgBuilder.append("cfg{")
			.append(stconfig.getSpeedTestCfgVersion()).append("#")
			.append(stconfig.isRunDL() ? 1 : 0).append("#")
			.append(stconfig.isRunUL() ? 1 : 0).append("#")
			.append(stconfig.isRunPing() ? 1 : 0).append("#")
			.append(stconfig.isRunHttpPing() ? 1 : 0).append("#")
			.append(stconfig.isRunWebDL() ? 1 : 0).append("#")
			.append(stconfig.isRunVideo() ? 1 : 0).append("#")
			.append(stconfig.isQueryFeedback() ? 1 : 0)
			.append("}")
		.append("}");
		
	}

	/**
	 * Fetches the server configuration on a worker; its messages 2001 and SERVER_CONFIG_TASK_DONE
	 * come back to handleMessage, the latter calling init().
	 */
	void getServerConfig()
	{
		this.task = new ServerConfigTask(this.handler);
		this.thread = new Thread(this.task);
		this.thread.start();
	}
	
	/**
	 * Prepares a run: stamps the start time, builds the UID, starts location requests, resets
	 * state, writes the config header and starts PreTask on a worker. newuid needs speedTestTs,
	 * and the header must follow reset(), which clears finalMsgBuilder.
	 */
	void init()
	{
		this.speedTestTs = System.currentTimeMillis();
		
		this.newuid();
		
		/**if TestType Automatic start GPS*/
		if(stconfig.getSpeedTestType().equals("automatic")){
			
			// The GPS listener is kept and reused by later automatic runs.
			if (this.gpsListener == null)
			{
				this.gpsListener = new SingleLocationListener(this.context);
			}
			
			this.gpsListener.request("gps");
			CellLocation.requestLocationUpdate();
		}
		
		TMCoreMediator core = TMCoreMediator.getInstance();
		// Network location is refreshed for every run type, not only automatic ones.
		core.updateLocation("network");
		
		this.reset();
		
		this.appendSpeedTestConfig();
		
		final int preTaskMax = this.stconfig.getPreTaskMaxRange();
		
		
			
		this.task = new PreTask(this.handler, preTaskMax);
		this.thread = new Thread(this.task);
		this.thread.start();

	}

	/** Start MultiDownload */
	private void multiDownload()
	{
		// Repeats most of reset()'s clearing and builds a new entry, so a download stage always
		// begins a fresh result set; canceled is cleared here as well as in finish().
		this.canceled = false;
		this.action = ACTION_DL;
		this.dlSpeed = 0;
		this.ulSpeed = 0;
		this.pingDelay = 0;
		this.pingMin = 0;
		this.pingMax = 0;
		this.httpPingDelay =0;
		this.httpPingMin=0;
		this.httpPingMax=0;
		this.webDelay = 0;
		this.networkType = 0;
		this.dlSpeed_best50 = -1;
		this.dlSpeed_avg =-1;
		this.ulSpeed_best50 =-1;
		this.ulSpeed_avg= -1;
		
		this.entry = new SpeedtestEntry();
		
		this.speedTestTarget = TMCoreMediator.getInstance().getSTTarget();
		this.baseURL = speedTestTarget.getBaseURL(entry.time);
		this.countryCode = this.speedTestTarget.getCountryCode();
		
		// getDLAddr reads baseURL, so it must run after the target lookup above.
		final String url = getDLAddr();
		this.sampleCount = 0;
		this.errorCode = 0;

		this.jsonFeedback = new JSONObject();
		
		Arrays.fill(samples, null);
		
		msgBuilder.setLength(0);
		msgBuilder.append("SpeedTestDL{v{3}");
		// Adds speedtestType and the daily counters, which also bumps the stored counter for the
		// current network.
		this.appendSpeedtestInfo();
		
		this.sampleTs = System.currentTimeMillis();

		// Built once and reused by every later download stage.
		if(collectorDL == null){
			
			collectorDL = new STCollector(this.handler, true); 
		}

		// envInit and envPre go into the DL record before the transfer starts; envPost is added by
		// multiDownloadExit.
		this.appendEnv("envInit");
		this.appendEnv("envPre");
		this.collectorDL.download(url, getDLDataMax());
	}
	
	/** Start MultiUpload */
	private void multiUpload()
	{
		// Keeps the entry and download results, so the entry holds both directions when
		// isWebAvailable checks them; the record is closed in multiUploadExit.
		this.action = ACTION_UL;
		this.ulSpeed = 0;
		this.sampleCount = 0;
		
		Arrays.fill(samples, null);
		
		msgBuilder.setLength(0);
		msgBuilder.append("SpeedTestUL{v{3}");
		
		this.sampleTs = System.currentTimeMillis();

		if(collectorUL == null){
				collectorUL = new STCollector(this.handler, false);
		}
		this.appendEnv("envInit");
		this.appendEnv("envPre");
		this.collectorUL.upload(baseURL, getULDataMax());
	}
	
	/** Start Ping */
	void ping()
	{
		msgBuilder.setLength(0);
		
		this.action = ACTION_PING;
		this.pingDelay = 0;
		this.pingMin = 0;
		this.pingMax = 0;
		this.pingBest3Of5 = 0;
		this.sampleCount = 0;
		Arrays.fill(samples, null);
		// PING_FINISHED compares result.url with this same literal to tell the host ping from the
		// gateway ping.
		final String url = "www.google.com";		
		this.task = new STPingTask(this.handler, url);
		this.thread = new Thread(this.task);
		this.sampleTs = System.currentTimeMillis();
		
		this.msgBuilder.setLength(0);
		
		msgBuilder.append("PingICMP{v{3}");

		this.msgBuilder.append("url{");
		this.msgBuilder.append(url);
		this.msgBuilder.append("}");
		
		// The cmd tag is report text built from the host; the record is closed by appendPing when
		// the result arrives.
		this.msgBuilder.append("cmd{");
		this.msgBuilder.append("ping").append(" ");
		this.msgBuilder.append("-c 5").append(" ");
		this.msgBuilder.append(url);
		this.msgBuilder.append("}");

		
		this.msgBuilder.append("dt{");
		this.msgBuilder.append(Tools.timeToHex(sampleTs));
		this.msgBuilder.append("}");
		
		this.appendEnv("envPre");
		
		this.thread.start();
	}

	/**
	 * Pings the default gateway, called from PING_FINISHED on Wi-Fi after the host ping; ping
	 * result fields are not cleared, so the host ping values stay.
	 */
	void pingGateway()
	{
		String url = ToolsApi.gatewayAddress(context);
		
		this.task = new STPingTask(this.handler, url);
		this.thread = new Thread(this.task);
		this.sampleTs = System.currentTimeMillis();
		
		this.msgBuilder.setLength(0);
		
		msgBuilder.append("PingGW{v{3}");

		this.msgBuilder.append("url{");
		this.msgBuilder.append(url);
		this.msgBuilder.append("}");
		
		this.msgBuilder.append("cmd{");
		this.msgBuilder.append("ping").append(" ");
		this.msgBuilder.append("-c 5").append(" ");
		this.msgBuilder.append(url);
		this.msgBuilder.append("}");

		
		this.msgBuilder.append("dt{");
		this.msgBuilder.append(Tools.timeToHex(sampleTs));
		this.msgBuilder.append("}");
		
		this.appendEnv("envPre");
		
		this.thread.start();
	}

	/**
	 * Starts a UPnP query against the gateway when the current Wi-Fi BSSID is enabled for it;
	 * returning true makes PING_FINISHED wait for UPNP_QUERY instead of posting PING_DONE itself.
	 */
	boolean queryUPnP()
	{
		WifiInfo wInfo = ToolsApi.getWifiInfo();
		
		if (wInfo != null)
		{
			String bssid = wInfo.getBSSID();
			
			if (UPnPQuery.isQueryEnabled(bssid))
			{
				String url = ToolsApi.gatewayAddress(context);
				
				this.task = new UPnPQueryTask(this.handler, bssid, url);
				this.thread = new Thread(this.task);
				this.thread.start();
				
				return true;
			}
		}
		return false;
	}
	
	private void appendUPnP(final String resp)
	{
		// The response text is inserted as-is between the braces.
		this.finalMsgBuilder.append("UPnP{").append(resp).append("}");
	}
	
	/** Start HttpPing */
	void httpping()
	{
		this.action = ACTION_HTTP_PING;
		this.httpPingDelay = 0;
		this.httpPingMin = 0;
		this.httpPingMax = 0;
		this.httpPingBest3Of5 = 0;
		this.httpPingError = 0;
		// Clearing pingError here means an ICMP result recorded before this call no longer counts
		// in finish()'s success test.
		this.pingError = 0;

		this.sampleCount = 0;
		Arrays.fill(samples, null);
		final String url = "http://www.google.com/favicon.ico";
		// Five requests; their results arrive as one list in HTTP_PING_FINISHED and the record is
		// closed in httpPingExit.
		this.task = new HttpPingTask(this.handler, url, 5);
		this.thread = new Thread(this.task);
		this.sampleTs = System.currentTimeMillis();

		msgBuilder.setLength(0);

		msgBuilder.append("PingHTTP{v{3}");

		msgBuilder.append("url{");
		msgBuilder.append(url);
		msgBuilder.append("}");

		msgBuilder.append("dt{");
		msgBuilder.append(Tools.timeToHex(this.sampleTs));
		msgBuilder.append("}");

		this.appendEnv("envPre");

		this.thread.start();
	}
	
	public void setVideoEnvPre() // Environment @ start video
	{
		// Kept as strings built in a separate buffer, so they can be added when video() builds its
		// record later.
		this.videoEnvPre = getEnv("envPre");
	}
	
	public void setVideoEnvPost() // Environment @ end video
	{
		this.videoEnvPost =  getEnv("envPost");
	}
	
	/**
	 * Writes values separated by '|', stopping at the first 0 at an index of at least minlength,
	 * which ends without a trailing '|'. Example: {5,3,0,0} with minlength 2 gives "5|3|0"; with
	 * minlength 3 it gives "5|3|0|0". If no such 0 occurs, every value gets a trailing '|'.
	 */
	private static void appendVector(StringBuilder _msgBuilder, String _tag, int _vector[], int _minlength)
	{
		_msgBuilder.append(_tag + "{");

		for (int i = 0; i < _vector.length; ++i)
		{
			int value = _vector[i];

			if (value == 0 && i >= _minlength)
			{
				_msgBuilder.append(value);
				break;
			}

			_msgBuilder.append(value + "|");
		}

		_msgBuilder.append("}");
	}

	/** Start Video */
	void video()
	{
		// Builds the whole video record in one call from results set beforehand and appends it
		// straight to finalMsgBuilder; no exit method closes it. Empty strings stand for a missing
		// URL, quality, fallback or type.
		this.sampleTs = System.currentTimeMillis();

		msgBuilder.setLength(0);
		msgBuilder.append("Video{v{4}");

		String url = "";
		String quality = "";
		String fallback = "";
		String type = "";
		
		if(this.video_url != null)
		{
			url = this.video_url;
		}
		
		if(this.stream != null)
		{
			if(this.stream.Quality != null)
				quality = this.stream.Quality;
			
			if(this.stream.Fallback_Host != null)
				fallback = this.stream.Fallback_Host;
			
			if(this.stream.Type != null)
				type = this.stream.Type;
		}
		
		msgBuilder.append("dt{" + Tools.timeToHex(this.sampleTs) + "}"); 
		msgBuilder.append("url{" + url + "}");
		msgBuilder.append("qal{" + quality + "}");
		msgBuilder.append("fb{" + fallback + "}");
		msgBuilder.append("ty{" + type + "}");

		// The resolution tag is written only in engineering mode.
		if (LocalPreferences.getEngineeringModeState() == 1)
		{
			int res = LocalPreferences.getVideotestResolution();
			msgBuilder.append("res{" + res + "}");
		}

		if (this.videotest != null)
		{
			int vlen = this.videotest.getVideoLength();
			msgBuilder.append("LE{" + vlen + "}");
			int loadtime = this.videotest.getLoadTime();
			msgBuilder.append("LT{" + loadtime + "}");
			msgBuilder.append("PT{" + this.videotest.getPlayTime() + "}");

			int poTime = this.videotest.getPlayoutTime();
			msgBuilder.append("POT{" + poTime + "}");
			msgBuilder.append("ST{" + this.videotest.getStallTime() + "}");
			
			String error = this.videotest.getError();
			
			if(error != null)
				msgBuilder.append("er{" + error + "}");

			int bufferStatusVector[] = this.videotest.getBufferStatus_vector();
			int playoutTimeVector[] = this.videotest.getPlayout_time_vector();
			int playTimeVector[] = this.videotest.getPlay_time_vector();
			int timeVector[] = this.videotest.getTime_vector();

			// Vector tags are written only when all four vectors exist.
			if (bufferStatusVector != null && playoutTimeVector != null && playTimeVector != null && timeVector != null)
			{
				int i = 0;
				msgBuilder.append("BUF_VEC{");
				
				// The buffer vector stops at the first 100, and i keeps that index, or the length
				// when no 100 appears; the other vectors are printed at least that far. Example:
				// {20,60,100,100} gives "20|60|100" and i = 2, so an all-zero playout vector
				// prints "0|0|0".
				for (i = 0; i < bufferStatusVector.length; ++i)
				{
					int value = bufferStatusVector[i];
					
					if(value == 100){
						
						msgBuilder.append(value);
						break;
					}
					
					msgBuilder.append(value + "|");
				}
					
				msgBuilder.append("}");

				appendVector(msgBuilder, "POT_VEC", playoutTimeVector, i);
				appendVector(msgBuilder, "PT_VEC", playTimeVector, i);
				appendVector(msgBuilder, "T_VEC", timeVector, i);
			}
		}
		
		if (this.stream != null && this.stream.HTTPQueryResponse != null){
			msgBuilder.append("HTTP_RES{");
			msgBuilder.append(this.stream.HTTPQueryResponse);
			msgBuilder.append("}");
		}

		if (this.videoEnvPre != null)
			msgBuilder.append(this.videoEnvPre); 	// Environment @ start video

		if (this.videoEnvPost != null)		
			msgBuilder.append(this.videoEnvPost); 	// Environment @ end video

		msgBuilder.append("}");

		finalMsgBuilder.append(msgBuilder);
	}
	
	/**only for queryUrl to download*/
	void web()
	{
		// Opens the WebDownload record; when isWebAvailable says no, it writes skipped{true} and
		// closes the record here, otherwise it snapshots traffic counters and leaves the record
		// open for webExit. Nothing is written when entry is null.
		boolean skip = true;
		
		this.action = ACTION_WEB_DL;
		this.sampleCount = 0;
		this.webFinishedCalls = 0;
		
		Arrays.fill(samples, null);
		this.sampleTs = System.currentTimeMillis();
		
		msgBuilder.setLength(0);
		if(this.entry != null)
		{
			msgBuilder.append("WebDownload{v{1}");
			msgBuilder.append("dt{");
			// This stage stamps the date with Tools.dateToHex, unlike the others, which use
			// timeToHex.
			this.msgBuilder.append(Tools.dateToHex(new Date(this.sampleTs)));
			msgBuilder.append("}");
	
			this.appendEnv("envPre");
			
			msgBuilder.append("skipped{");

			skip = this.isWebAvailable() == false;
			
			msgBuilder.append(skip);
			msgBuilder.append("}");

			if (skip)
			{
				msgBuilder.append("}");
				this.finalMsgBuilder.append(msgBuilder.toString());
			}
			else
			{
				// Baselines for the deltas webExit computes; the page load reports back through
				// WEB_LOAD_INIT and WEB_LOAD_FINISHED.
				final long now = System.currentTimeMillis();
				
				mRxBytes_uid = ToolsTraffic.getUidRxBytes(mUid, now);
				mTxBytes_uid = ToolsTraffic.getUidTxBytes(mUid, now);

				mRxBytes_mobile = TrafficStats.getMobileRxBytes();
				mTxBytes_mobile = TrafficStats.getMobileTxBytes();

				mRxBytes_wifi = TrafficStats.getTotalRxBytes();
				mTxBytes_wifi = TrafficStats.getTotalTxBytes();
			}

		}
	}

	public Location getLocation()
	{
		// Uses the latest cached location when stEnv.activateListener is false, else
		// TMCoreMediator.getLocation(); a GPS fix from this run's listener overrides either. The
		// result may be null.
		Location loc;

		if (this.stEnv.activateListener == false)
		{
			loc = TMCoreMediator.getLatestLocation();
		}
		else
		{
			loc = TMCoreMediator.getLocation();
		}
		
		if(this.gpsListener != null)
		{
			Location loc2 = TMCoreMediator.getGPSLocation(this.gpsListener);
			
			if (loc2 != null)
			{
				loc = loc2;
			}

		}
		return loc;
	}
	
	void finish()
	{
		// Ends the run: stops location updates, stores the coordinates in the entry, sends the
		// report and clears per-run state.
		TMCoreMediator mediator = TMCoreMediator.getInstance();
		mediator.removeLocationUpdate();

		this.stEnv.ternminate();
		
		if (this.gpsListener != null)
		{
			this.gpsListener.remove();
		}
		
		if (this.entry != null)
		{
			Location loc = this.getLocation();
			
			if (loc != null)
			{
				this.entry.setLatitude(loc.getLatitude());
				this.entry.setLongitude(loc.getLongitude());
			}
			
			// 2 by default and 3 for the automatic type, passed as the last sendToServer argument.
			int iType = 2;
			
			if(this.stconfig.getSpeedTestType().equals("automatic")){
				iType = 3;
			}
				
			// Success needs no cancel, no pending error code and at least one ping stage without
			// error.
			if (!this.canceled && this.errorCode == 0 && (this.pingError == 0 || this.httpPingError == 0))
			{
				//send success
				if (this.stconfig.isStoreToDB())
				{
					TMCoreMediator.getInstance().saveSpeedTest(this.entry);
				}
				try{
					// Automatic runs attach TMService.logs as "[entry]" items inside LOG{...} and
					// clear them; an exception is only logged and sending goes on.
					if(this.stconfig.getSpeedTestType().equals("automatic")){
						List<String> lLogs = TMService.logs;
						String strlog = "";
						for(int i=0;i<lLogs.size();i++){
							strlog += "[" + lLogs.get(i) + "]";
						}
						strlog = "LOG{" + strlog + "}";
						finalMsgBuilder.append(strlog);
						TMService.logs = null;
						TMService.ncounter = 0;
					}
				}catch(Exception ex){
					LOG.stackTrace(TAG, ex);
				}
				//Senden an den server
				final StringBuilder message = new StringBuilder(50*1000);
				
				// The success report starts with the monitor's pack_Speedtest output, or the
				// location trace when no monitor exists, followed by all stage records.
				TMMonitor monitor = TMCoreMediator.getMonitor();
				
				if (monitor != null)
				{
					monitor.pack_Speedtest(message);	
				}
				else
				{
					TMCoreMediator.appendLocationTraceTo(message, this.stEnv.loctrace);
				}
	
				message.append(this.finalMsgBuilder);
				
				ServerHelper.sendToServer(message.toString(), 102, 0, iType);
					
			}
			else if (this.canceled)
			{
				// A cancelled run sends only the stage records; the error branch below uses the
				// overload with the extra true flag.
				ServerHelper.sendToServer(this.finalMsgBuilder.toString(), 102, 0, iType);
			}
			else
			{
				//Error
				ServerHelper.sendToServer(this.finalMsgBuilder.toString(), 102, true, 0, iType);
			}
		}

		msgBuilder.setLength(0);
		this.finalMsgBuilder.setLength(0);
		
		this.canceled = false;
		this.errorCode = 0;
		this.sampleCount = 0;
		Arrays.fill(samples, null);
		LOG.ii(TAG, "Test sequence has been finished.");

        // Several paths can post TASKS_DONE in one run, such as failed pings or cancelled exits;
        // dropping queued copies keeps finish() from running twice.
        this.handler.removeMessages(STConstants.TASKS_DONE);
	}

	void feedback()
	{
		// Requests immediate feedback at the entry's stored coordinates with this handler as
		// target; without an entry it posts FEEDBACK_REQ_RECEIVED with empty JSON, which
		// extractFeedback treats as invalid.
		if (this.entry != null)
		{
			double latitude = this.entry.getLatitude();
			double longitude = this.entry.getLongitude();
			
			TMFeedbackImmediate fb = new TMFeedbackImmediate(this.handler);
			fb.requestFeedback(latitude, longitude, 0);
		}
		else
		{
			this.handler.obtainMessage(STConstants.FEEDBACK_REQ_RECEIVED, new JSONObject()).sendToTarget();
		}
	}
	
	void extractFeedback(final JSONObject json)
	{
		this.fbValid = true;
		this.jsonFeedback = json;
		// Reads the w column after a Wi-Fi download and m otherwise. Example:
		// {"res":1,"fbk":[{"t":"d","w":12.7,"m":4.1}]} on Wi-Fi gives fbDL = 12, truncated by the
		// cast.
		String wm = "m";
		
		if (this.networkType == 0)
		{
			wm = "w";
		}
		
		if(jsonFeedback != null && jsonFeedback.length() > 0)
		{
			
			try
			{
				fbRes = jsonFeedback.getInt("res");
				
				JSONArray fbks = jsonFeedback.getJSONArray("fbk");
	
				
				
				for (int i = 0; i < fbks.length(); ++i)
				{
					JSONObject fbk = fbks.getJSONObject(i);

					String t = fbk.getString("t");
					
					if("d".equals(t))
					{
						fbDL = (int)fbk.getDouble(wm);
						// entry must be non-null whenever the JSON holds feedback items.
						entry.setfbDL(fbDL);
					}
					else if("u".equals(t))
					{
						fbUL = (int)fbk.getDouble(wm);
						entry.setfbUL(fbUL);
					}
					else if("p".equals(t))
					{
						fbPing = (int)fbk.getDouble(wm);
						entry.setfbPing(fbPing);

					}
				}
			}
			catch (Exception ex)
			{
				// Values parsed before the failure stay set, but fbValid marks the whole set
				// unusable.
				this.fbValid = false;
			}
		}
		else
		{
			this.fbValid = false;
		}
	}
	
	boolean isFastConnection()
    {
		// Wi-Fi and the listed mobile subtypes count as fast; anything else, or any exception,
		// including a null active network making getType throw inside the try, gives false.
		boolean fast = false;
		
		try
		{
			ConnectivityManager conMan = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

			int type = activeNetwork.getType();
			
			if (type == ConnectivityManager.TYPE_WIFI)
			{
				fast = true;
			}
			else
			{
		        int networkType = ToolsApi.getNetworkType(context);
				
				switch (networkType)
				{
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						fast = true;
						break;
				}
			}				
		}
		catch (Exception ex)
		{
		}
		
		return fast;
    }
	
	boolean isWiFiConnection()
	{
		// True only for an active Wi-Fi network; a null network or an exception gives false.
		boolean wifi = false;
		
		try
		{
			ConnectivityManager connMan = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connMan.getActiveNetworkInfo();

			if (activeNetwork != null)
			{
				int type = activeNetwork.getType();
				
				if (ConnectivityManager.TYPE_WIFI == type)
				{
					wifi = true;
				}
			}
		}
		catch (Exception ex)
		{
		}
		return wifi;
	}

	boolean isLTEConnection()
	{
		boolean lte = false;
		
		try
		{
	        int networkType = ToolsApi.getNetworkType(this.context);
			
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
			{
				lte = true;
			}
		}
		catch (Exception ex)
		{
		}
		
		return lte;
	}


	private int getDLDataMax()
	{
		// 50 MiB (52428800 bytes) off Wi-Fi and 100 MiB (104857600) on Wi-Fi, matching the file
		// getDLAddr picks.
		int max = 50 * 1024 * 1024;
		boolean isWLan = isWiFiConnection();
		
		if (isWLan)
		{
			max = 100 * 1024 * 1024;
		}
		
		return max;
	}

	private String getDLAddr()
	{
		// Wi-Fi fetches the larger test file; both files lie under baseURL/testfolder.
		String url  = this.baseURL;
		
		final boolean isWLan = isWiFiConnection();
		
		if (isWLan)
		{
			url += "/testfolder/testvec_100M.bin";
		}
		else
		{
			url += "/testfolder/testvec_51200.bin";
		}
			
		return url;
	}
	
	private int getULDataMax()
	{
		// 25 MiB off Wi-Fi and 100 MiB on Wi-Fi; multiUploadExit reports the same value in kB.
		int max = 25 * 1024 * 1024;
		boolean isWLan = isWiFiConnection();

		if (isWLan)
		{
			max = 100 * 1024 * 1024;
		}
		
		return max;
	}
	
	public boolean isWebAvailable()
	{
		// isForcedWebDL skips every check. The size limits are 150*1024 = 153600 and 75*1024 =
		// 76800, compared with the collectors' byte totals; e.g. speeds 300/150 with 200000/80000
		// bytes pass, while an upload speed of 90 skips the stage.
		boolean available = true;
	
		if (!stconfig.isForcedWebDL())
		{
			if (this.entry == null)
			{
				available = false;
			}
			else
			{
				// website download only after a sufficiently fast and large DL/UL
				available = this.entry.speed >= 200 && this.entry.speedUpload >= 100 && this.entry.filesize >= 150 * 1024 && this.entry.filesizeUpload >= 75 * 1024;
			}
		}
		
		return available;
	}

	public String getWebSiteDownloadURL()
	{
		// Selects a site before reading its URL; entry must be non-null.
		this.entry.autoselectWebsite();

		return this.entry.getWebsiteUrl();
	}

	/**
	 * Caches the latest signal strength and its arrival time for appendEnv and getEnv. It fires
	 * only between registerPhoneListener and removePhoneListener; before the first callback the
	 * strength is null and the time 0.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener()
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			SpeedoMeter.this.signalStrength   = signalStrength;
			SpeedoMeter.this.signalStrengthTs = System.currentTimeMillis();
		}
	};
	
	SignalStrength signalStrength;
	long signalStrengthTs;
	
	public void registerPhoneListener()
	{
		TelephonyManager man = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (man != null)
		{
			man.listen(this.phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}
	
	public void removePhoneListener()
	{
		TelephonyManager man = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

		if (man != null)
		{
			man.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	private void appendEnv(String envTag)
	{
		// Writes into msgBuilder, so the caller's record must be open; a cell location refresh is
		// requested first.
		CellLocation.requestLocationUpdate();
		
		MessageWriter.dumpEnvironmentInfo(msgBuilder, envTag, signalStrength, new Date(signalStrengthTs), this.getLocation(), ToolsApi.getWifimanager());
		
		
		
		// The signal progress update goes out only for envPre or envPost snapshots, with a
		// listener and a known strength.
		if (("envPre".equals(envTag) || "envPost".equals(envTag)) && this.listener != null && signalStrength != null)
		{
			int value = 0;
			
			int nwtype = ToolsApi.getNetworkType(this.context);
			value = ToolsApi.getSignalStrength(signalStrength, nwtype);
			// 24: signal strength progress update
			this.listener.progressUpdate(24, 0, value);
		}
	}
	
	private String getEnv(String envTag){
		
		// Same snapshot as appendEnv but returned as a string, leaving msgBuilder untouched.
		CellLocation.requestLocationUpdate();
		
		StringBuilder strBuilder = new StringBuilder();
				
		MessageWriter.dumpEnvironmentInfo(strBuilder, envTag, signalStrength, new Date(signalStrengthTs), this.getLocation(), ToolsApi.getWifimanager());

		return strBuilder.toString();
	}
	

	private void appendSpeedtestInfo()
	{
		try
		{
			// Writes speedtestType{...} and speedtestCounter{mobile#wifi}, updating the stored
			// counters; each part catches and logs its own exceptions and still closes its tag.
			this.msgBuilder.append("speedtestType{");

			try
			{
				this.msgBuilder.append(stconfig.getSpeedTestType());
			}
			catch (Exception ex)
			{
				LOG.stackTrace(TAG, ex);
			}
			
			this.msgBuilder.append("}");
		}
		catch (Exception ex)
		{
			LOG.stackTrace(TAG, ex);
		}
		

		msgBuilder.append("speedtestCounter{");
		try
		{					
			Calendar cal = Calendar.getInstance();
			IClock clock  = AndroidRE.getClock();
			cal.setTimeInMillis(clock.currentTimeMillis());
			int nCurrentDay = cal.get(Calendar.DAY_OF_MONTH);
		
			// Counters restart when the day differs from the last run.
			if(LocalPreferences.getDayOfLastSpeedtest() != nCurrentDay || (this.previousSpeedTestTs > 0 && Tools.currentDayTs(this.previousSpeedTestTs) != Tools.currentDayTs(cal.getTimeInMillis())))
			{
				LocalPreferences.updateSpeedtestCounterMobile(0);
				LocalPreferences.updateSpeedtestCounterWifi(0);
			}
			
			ConnectivityManager connMan = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connMan.getActiveNetworkInfo();

			// A null active network throws here; the exception is logged and the counter tag is
			// closed empty. Types other than Wi-Fi and mobile leave the counters unchanged.
			int type = activeNetwork.getType();
			
			if(ConnectivityManager.TYPE_WIFI == type)
			{
				int nCounterNetzwerk = LocalPreferences.getSpeedtestCounterWifi()+1;
				LocalPreferences.updateSpeedtestCounterWifi(nCounterNetzwerk);
			}
			
			if(ConnectivityManager.TYPE_MOBILE == type)
			{
				int nCounterNetzwerk = LocalPreferences.getSpeedtestCounterMobile()+1;
				LocalPreferences.updateSpeedtestCounterMobile(nCounterNetzwerk);
			}
			
			msgBuilder.append(LocalPreferences.getSpeedtestCounterMobile()+"#"+LocalPreferences.getSpeedtestCounterWifi());
			
			// Stores today and this time, so later calls compare against this run.
			LocalPreferences.updateDayOfLastSpeedtest(nCurrentDay);
			this.previousSpeedTestTs = cal.getTimeInMillis();
		}
		catch (Exception ex)
		{
			LOG.stackTrace(TAG, ex);

		}
		msgBuilder.append("}");
	}
	
	private void appendErrorCode()
	{
		// Writes 500 for a cancelled run, else the stored code; the message is added only when not
		// cancelled, with braces stripped so the record delimiters stay balanced, e.g. "bad {x}"
		// becomes "bad x".
		if (this.errorCode > 0 || this.canceled)
		{
			msgBuilder.append("errorCode{");
			
			if (this.canceled)
			{
				// error code reported for a cancelled test
				msgBuilder.append(500);
			}
			else
			{
				msgBuilder.append(this.errorCode);
			}
			
			msgBuilder.append("}");
			
			if (!this.canceled && this.errorMsg != null && this.errorMsg.length() > 0)
			{
				msgBuilder.append("errorMsg{");
				msgBuilder.append(this.errorMsg.replace("{", "").replace("}", ""));
				msgBuilder.append("}");
			}
		}
	}
	
	private static int getDuration(final STSample sample)
	{
		// Active transfer time: the span from the first begin to the last end minus the gaps
		// between parts. Example: begins {0,100}, ends {50,200} give 200 - 50 = 150.
		int duration = 0;

		if (sample.count > 0)
		{
			final int last = sample.count - 1;
			duration = (int)(sample.ends[last] - sample.begins[0]);
			
			for (int i = 0; i < last; ++i)
			{
				duration -= (int)(sample.begins[i+1] - sample.ends[i]);
			}
		}
		
		return duration;
	}
	
	static int getSpeed(final STSample sample)
	{
		// Bits per millisecond of active time, e.g. 15000 bytes over 150 ms gives 800; 0 when the
		// duration is not positive.
		int speed = 0;
		int duration = getDuration(sample);
		
		if (duration > 0)
		{
			speed = (int)((sample.bytes * 8.0) / duration);
		}
		
		return speed;
	}
	
	static int getStep(int sampleCount, int current, int max)
	{
		// Percentage of current over max, raised to at least sampleCount and capped at 100; e.g.
		// 30 of 200 is 15, raised to 20 when sampleCount is 20.
		int step = (int)(100.0 * current / max);
		
		return Math.min(100, Math.max(sampleCount, step));
	}
	
	private void appendPing(final STPingResult result)
	{
		// Closes a ping record: envPost, the raw response, then the error from result.error (500
		// when cancelled), with the message text taken from the errorMsg field.
		this.appendEnv("envPost");
		
		String strResponse = result.response;

		this.msgBuilder.append("resp{");
		this.msgBuilder.append(strResponse);
		this.msgBuilder.append("}");
		
		if (result.error > 0 || this.canceled)
		{
			this.msgBuilder.append("errorCode{");
			
			if (this.canceled)
			{
				this.msgBuilder.append(500);
			}
			else
			{
				this.msgBuilder.append(result.error);
			}

			this.msgBuilder.append("}");
		
			if (!this.canceled && errorMsg != null && errorMsg.length() > 0)
			{
				this.msgBuilder.append("errorMsg{");
				this.msgBuilder.append(errorMsg.replace("{", "").replace("}", ""));
				this.msgBuilder.append("}");
			}
		}
		
		this.msgBuilder.append("}");
		
		this.finalMsgBuilder.append(this.msgBuilder.toString());
	}
	
	private void extractPing(final STPingResult result)
	{
		// Error and message are stored first; the values and the record are written only when the
		// run is neither cancelled nor in error.
		this.pingError = result.error;
		this.errorMsg = result.errorMsg;

		if (!this.canceled && this.errorCode == 0)
		{
			String strResponse = result.response;
			
			if (this.entry != null)
			{
				this.pingMin = (int)result.min;
				this.pingDelay = (int)result.avg;
				this.pingMax = (int)result.max;
				this.pingStdDev = (int)result.stddev;

				if(TMCoreMediator.getTMConfiguration().isEngineeringMode())
					this.extractPingDetails(strResponse);
							
				// These add to the entry's fields, which httpPingExit later assigns outright.
				this.entry.min += result.min;
				this.entry.avg += result.avg;
				this.entry.max += result.max;
				this.entry.stddev += result.stddev;
			}
			// Best three of five is computed by STUtils from the raw result.
			this.pingBest3Of5 = (int)STUtils.best3Of5(result);
			this.appendPing(result);
		}
	}
	
	private void extractPingDetails(String strResponse)
	{
		// Parses the summary line after "---\n". Example: "5 packets transmitted, 4 received, 20%
		// packet loss, time 4005ms" gives sent 5 (text before the first 'p'), received 4 (from the
		// first comma to the next 'r'), lost 100 - 400/5 = 20 and duration 4005.0. Failures are
		// logged and leave fields parsed so far set.
		try{
			if(strResponse != null){
				
				int pos = 0;
				int posnext = 0;
				String strPacketSummary;
				
				pos = strResponse.indexOf("---\n");
				
				posnext = strResponse.indexOf('\n', pos+5);
				strPacketSummary = strResponse.substring(pos+4, posnext);
				
				// PacketsSend
				pos = 0;
				posnext = strPacketSummary.indexOf("p");
				this.nPacketsSend = Integer.parseInt(strPacketSummary.substring(pos, posnext).trim());
				
				// PacketsReceived
				pos = strPacketSummary.indexOf(",")+1;
				posnext = strPacketSummary.indexOf("r",pos+1);
				this.nPacketsReceived = Integer.parseInt(strPacketSummary.substring(pos, posnext).trim());
				
				 // perc lost Packets
				this.nPacketsLost = 100-((this.nPacketsReceived*100)/this.nPacketsSend);
				
				// Total Time (ms)
				pos = strPacketSummary.indexOf("time")+4;
				posnext = strPacketSummary.indexOf("ms",pos);
				this.pingTotalDuration = Double.parseDouble(strPacketSummary.substring(pos, posnext).trim());
				
				// Details
				// [64 bytes from 74.125.232.147: icmp_seq=1 ttl=55 time=6.13 ms]
				this.strPingDetails = new String[this.nPacketsReceived];

				int i=0;
				
				while( strResponse.startsWith("-") == false && i <= this.nPacketsReceived){

					posnext = strResponse.indexOf('\n',2);

					if(i > 0){
						this.strPingDetails[i-1] = strResponse.substring(0, posnext);
					}

					strResponse = strResponse.substring(posnext+1, strResponse.length());
					
					i++;
				}
			}
		}catch(Exception ex){
			LOG.stackTrace(TAG, ex);
		}
	}
	
	private int httpPingExit(ArrayList<STHttpConnectionResult> results)
	{
		// Reduces the HTTP ping results to min, max, mean, population deviation and best-3-of-5,
		// then writes the record. Example: delays 40,50,45,100,60 give sum 295, mean 59, deviation
		// sqrt(2320/5) ≈ 21.54, and best3Of5 (295 - 60 - 100)/3 = 45.
		int sum = 0;
		int avg = 0;
		int avg3Of5 = 0;
		double stdDev = 0;
		int min = 0;
		int max = 0;

		int count = results.size();
		int values[] = new int[count];
		int len[] = new int[count];
		
		for (int i = 0; i < count; ++i)
		{
			STHttpConnectionResult result = results.get(i);
			int value = result.handshakeDelay;
			
			// A 0 delay counts as unset, so the next value replaces it as the minimum.
			if (min == 0)
			{
				min = value;
			}
			
			min = Math.min(value, min);
			max = Math.max(value, max);
			
			// When several results fail, the last failing one's code and message remain.
			if (result.errorCode > 0)
			{
				this.errorCode = result.errorCode;
				this.errorMsg = result.errorMsg;
			}

			values[i] = value;
			// Body length falls back to bytes received minus header length when no content length
			// was given.
			len[i] = (result.contentLength > 0) ? result.contentLength : result.byteCount - result.headerLength;
			
			sum += value;
		}
		
		if (count > 0)
		{
			avg = (int)(sum / (double)count);

			for (int i = 0; i < count; ++i)
			{
				int value = values[i];
				stdDev += (value - avg) * (value - avg);
			}

			stdDev = Math.sqrt(stdDev / count);
			
			// Computed only for exactly five results; otherwise it stays 0.
			if (count == 5)
			{
				int sorted[] = new int[count];
				System.arraycopy(values, 0, sorted, 0, count);
				Arrays.sort(sorted);
				avg3Of5 = (int)((sum - sorted[3] - sorted[4]) / 3.0);
			}
		}

		this.httpPingError = this.errorCode;
		this.httpPingErrorMsg = this.errorMsg;
		
		if (!this.canceled && this.errorCode == 0)
		{
			this.appendEnv("envPost");
			
			// Example output: delay{40#50#45#100#60#59#21.54}, then len{...} and one conn{...} per
			// result.
			this.msgBuilder.append("delay{");

			for (int i = 0; i < count; ++i)
			{
				msgBuilder.append(values[i]);
				msgBuilder.append("#");
			}

			if (count > 0)
			{
				msgBuilder.append(avg);
				msgBuilder.append("#");
				msgBuilder.append(String.format(Locale.US, "%.2f", stdDev));
			}

			this.msgBuilder.append("}");

			if (count > 0)
			{
				this.msgBuilder.append("len{");

				for (int i = 0; i < count; ++i)
				{
					msgBuilder.append(len[i]);
					msgBuilder.append("#");
				}

				this.msgBuilder.append("}");
			}

			for (int i = 0; i < count; ++i)
			{
				this.msgBuilder.append("conn{");
				final STHttpConnectionResult result = results.get(i);
				this.msgBuilder.append(result.msg);
				this.msgBuilder.append("}");
			}
		}

		this.appendErrorCode();
		// Cleared so later stages start without this error; httpPingError keeps it.
		this.errorCode = 0;
		this.errorMsg ="";
		this.msgBuilder.append("}");

		this.finalMsgBuilder.append(this.msgBuilder.toString());
		
		if (this.canceled)
		{
			this.handler.sendEmptyMessage(STConstants.TASKS_DONE);
		}

		this.httpPingDelay = avg;   
		this.httpPingMin = min;					
		this.httpPingMax = max;					
		this.httpPingStdDev = (int)stdDev;		
		this.httpPingBest3Of5 = avg3Of5;	
		
		if (this.entry != null)
		{
			// Scaled by 100000 and assigned, replacing any ping values extractPing added; the
			// deviation is truncated before scaling, so 21.54 becomes 2100000.
			this.entry.avg = httpPingDelay * 100 * 1000;		
			this.entry.min = min * 100 * 1000;					
			this.entry.max = max * 100 * 1000;					
			this.entry.stddev = (int)stdDev * 100 * 1000;		
		}
	
		return avg;
	}
	
	private int multiDownloadExit()
	{
		final STCollector dl = collectorDL;
		
		// Always computed and kept for getDownloadSpeedAvg. More than 15 values selects the
		// best-50 speed, up to 15 the mean, and Wi-Fi always uses the mean; e.g. 20 values on
		// mobile report best50.
		this.dlSpeed_avg = dl.getAvgSpeed();
		
		if(dl.valueCount<=15)
		{
			this.dlSpeed = this.dlSpeed_avg;
		}
		if(dl.valueCount>15)
		{
			this.dlSpeed_best50 = dl.getAvgSpeed50();
			this.dlSpeed = this.dlSpeed_best50;
		}
			
		boolean isCurrentConnectionWifi = !ToolsApi.isCurrentConnectionMobile();	
		if(isCurrentConnectionWifi){
			
			this.dlSpeed = this.dlSpeed_avg;	
			}
	
		this.dlFilesize = dl.totalBytes();    	
		// Replaces any error code recorded earlier by the error messages with the collector's own.
		this.errorCode = dl.error();
		this.errorMsg = dl.errorMsg();

		if (this.entry != null)
		{
			this.entry.speed = dlSpeed;
			this.entry.filesize = dlFilesize;
			this.networkType = isCurrentConnectionWifi ? 0 : 1;
			this.entry.network = isCurrentConnectionWifi ? "wlan":"mobile";
			this.entry.network_detail = isCurrentConnectionWifi ? this.getSSID():this.getSubNetworkName();
			this.appendEnv("envPost");
			
			this.msgBuilder.append("url{");
			this.msgBuilder.append(dl.strURL);
			this.msgBuilder.append("}");
						
			dl.appendSamples(this.msgBuilder);

			this.appendErrorCode();
		}

		this.msgBuilder.append("}");
		this.finalMsgBuilder.append(this.msgBuilder.toString());
		
		// An error or cancel ends the sequence here, so later stages do not run.
		if (this.errorCode > 0 || this.canceled)
		{	
			this.handler.sendEmptyMessage(STConstants.TASKS_DONE);
		}		
		return dlSpeed;
	}
	
	private static String getSSID()
	{
		// Empty when SSID access is disabled or no connection info exists; otherwise the value
		// from WifiInfo as returned.
		String ssid = null;
		PermissionModule permMod = TMCoreMediator.getPermissionModule();

		WifiManager wm = ToolsApi.getWifimanager();

		if (wm != null)
		{
			WifiInfo wi = wm.getConnectionInfo();

			if (wi != null && permMod.isSSIDEnabled())
			{
				ssid = wi.getSSID();
			}
		}
		
		if (ssid == null)
		{
			ssid = "";
		}
		
		return (ssid);
	}
	
	private String getSubNetworkName()
	{
		// Subtype name of the active network, such as "LTE"; empty on any failure.
		String subnetwork = null;
		
		try
		{
			ConnectivityManager connMan = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connMan != null)
			{
				NetworkInfo activeNetwork = connMan.getActiveNetworkInfo();

				if (activeNetwork != null)
				{
					subnetwork = activeNetwork.getSubtypeName();
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		if (subnetwork == null)
		{
			subnetwork = "";
		}

		return subnetwork;
	}	
		
	private int multiUploadExit()
	{
		// Same count rule as the download exit. On Wi-Fi the mean is used, but the API speed wins
		// when it is lower yet above half of it: mean 8000 with API 6000 gives 6000, while API
		// 3000 keeps 8000.
		final STCollector ul = collectorUL;
		
		this.ulSpeed_avg = ul.getAvgSpeed();
		
		if(ul.valueCount<=15)
		{
			this.ulSpeed = this.ulSpeed_avg;			
		}
		if(ul.valueCount>15)
		{
			this.ulSpeed_best50 = ul.getAvgSpeed50();
			this.ulSpeed = this.ulSpeed_best50;
		}
		
		boolean isCurrentConnectionWifi = !ToolsApi.isCurrentConnectionMobile();	
	
		if(isCurrentConnectionWifi){
		
			this.ulSpeed = this.ulSpeed_avg;
			
			int apiSpeed = ul.getAvgSpeedAPI();
			
			if (this.ulSpeed > apiSpeed && apiSpeed > this.ulSpeed / 2)
			{
				this.ulSpeed = apiSpeed;
			}
		}
		
		this.ulFilesize = ul.totalBytes();
		this.errorCode = ul.error();   
		this.errorMsg = ul.errorMsg();
		
		if (this.entry != null)
		{
			this.entry.speedUpload = ulSpeed;
			this.entry.filesizeUpload = ulFilesize;
			
			// 100 MiB gives 102400 kB on Wi-Fi and 25 MiB gives 25600 off Wi-Fi.
			int kByte = getULDataMax() / 1024;
			this.msgBuilder.append("maxkBytes{");
			this.msgBuilder.append(kByte);
			this.msgBuilder.append("}");
			
			// The url tag names the fixed upload script under baseURL.
			this.msgBuilder.append("url{").append(this.baseURL).append("/testfolder/ds3jhgs7.php").append("}");
						
			this.appendEnv("envPost");
			ul.appendSamples(msgBuilder);

			this.appendErrorCode();
		}
		
		this.msgBuilder.append("}");
		this.finalMsgBuilder.append(this.msgBuilder.toString());

		if (this.errorCode > 0 || this.canceled)
		{
			this.handler.sendEmptyMessage(STConstants.TASKS_DONE);
		}		
		
		return ulSpeed;
	}

	private int webExit(final long time)
	{
		// Closes the web record: the finish time replaces the last end, and webDelay runs from the
		// first begin to it; e.g. begins {1000,1200} finishing at 3500 give 2500.
		this.webFinishedCalls++;
		
		if (this.sampleCount > 0)
		{
			STSample sample = this.samples[0];

			if (sample.count > 0)
			{
				sample.ends[sample.count-1] = time;
				this.webDelay = (int)(sample.ends[sample.count-1]-sample.begins[0]);
				
				if (this.entry != null)
				{
					this.entry.websiteTime = this.webDelay;		// --> Get time for website	
					
					final long now = System.currentTimeMillis();
					
					mRxBytes_uid = ToolsTraffic.getUidRxBytes(mUid, now) - mRxBytes_uid;
					mTxBytes_uid = ToolsTraffic.getUidTxBytes(mUid, now) - mTxBytes_uid;

					mRxBytes_mobile = TrafficStats.getMobileRxBytes() - mRxBytes_mobile;
					mTxBytes_mobile = TrafficStats.getMobileTxBytes() - mTxBytes_mobile;

					mRxBytes_wifi = TrafficStats.getTotalRxBytes() - mRxBytes_wifi;
					mTxBytes_wifi = TrafficStats.getTotalTxBytes() - mTxBytes_wifi;

					boolean isMobile = ToolsApi.isCurrentConnectionMobile();

					if (isMobile)
					{
						// Page size in KiB from the mobile delta on mobile, else from the
						// total-counter delta; e.g. 512000 bytes gives 500.
						this.entry.websiteSize = (int)(mRxBytes_mobile / 1024);
						this.websitesize = this.entry.websiteSize;
					}
					else
					{
						this.entry.websiteSize = (int)(mRxBytes_wifi / 1024);
						this.websitesize = this.entry.websiteSize;
					}
					
					msgBuilder.append("urld{");
					
					msgBuilder.append("c{");
					msgBuilder.append(sample.count);
					msgBuilder.append("}");
					
					// One u<i> entry per begin, each with the same site URL and its offset from
					// the stage start, e.g. begin 1200 with sampleTs 1000 gives 200.
					for (int i = 0; i < sample.count; ++i)
					{
						msgBuilder.append("u");
						msgBuilder.append(i);
						msgBuilder.append("{");
						msgBuilder.append(this.entry.getWebsiteUrl());
						msgBuilder.append("#");
						int tt = (int)(sample.begins[i]-this.sampleTs);
						msgBuilder.append(tt);
						msgBuilder.append("}");
					}
					
					msgBuilder.append("}");
							
					msgBuilder.append("stopt{").append(this.webDelay).append("}");
					
					this.msgBuilder.append("rxUid{" + mRxBytes_uid + "}");
					this.msgBuilder.append("txUid{" + mTxBytes_uid + "}");

					this.msgBuilder.append("rxM{" + mRxBytes_mobile + "}");
					this.msgBuilder.append("txM{" + mTxBytes_mobile + "}");

					this.msgBuilder.append("rxW{" + mRxBytes_wifi + "}");
					this.msgBuilder.append("txW{" + mTxBytes_wifi + "}");
				}
			}
		}
		
		// Runs even when nothing was sampled, so the record is always closed.
		this.appendEnv("envPost");
		this.appendErrorCode();
		this.msgBuilder.append("}");
		this.finalMsgBuilder.append(this.msgBuilder.toString());
		
		return webDelay;	
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Forwards rslt, step and value to the listener after the switch; some cases translate
		// rslt, and cases that return early skip the listener.
		int rslt = msg.what;

		int step = 0;
		int value = 0;
		
		switch(msg.what)
		{
			case STConstants.TASKS_DONE:
				// finish the test sequence
				this.finish();
				break;

			case STConstants.PRE_TASK_UPDATE:
				// Pre-task and clock progress values are passed through unchanged.
				value = (Integer)msg.obj;
				break;

			case STConstants.CLOCK_UPDATE:
				value = (Integer)msg.obj;
				break;

			case STConstants.ENV_APPEND:
				// environment snapshot requested by a task
				if (msg.obj != null)
				{
					// Adds a snapshot to the record currently open in msgBuilder without notifying
					// the listener.
					this.appendEnv((String)msg.obj);
				}
				return false;

			case STConstants.UPNP_QUERY:
				{
					// UPnP query response, reported as ping finished
					step = 100;
					rslt = STConstants.PING_FINISHED;
					
					String resp = (String)msg.obj;
					this.appendUPnP(resp);
			
					handler.sendEmptyMessage(STConstants.PING_DONE);
					
					// The sequence ends when both ping stages failed or the run was cancelled.
					if ((this.pingError > 0 && this.httpPingError > 0) || this.canceled)
					{
						handler.sendEmptyMessage(STConstants.TASKS_DONE);
					}
					break;
				}

			case STConstants.PING_START:
				this.ping();
				break;

			case STConstants.PING_INIT:
				step = 75;
				// Starts a 500 ms tick that re-posts itself, giving the listener a steady
				// PING_RUNNING update until PING_FINISHED removes it.
				handler.sendEmptyMessageDelayed(STConstants.PING_RUNNING, 500);
				break;
			
			case STConstants.PING_RUNNING:
				handler.sendEmptyMessageDelayed(STConstants.PING_RUNNING, 500);
				break;

			case STConstants.PING_FINISHED:
				{
					// ping finished
					handler.removeMessages(STConstants.PING_RUNNING);
					
					step = 100;
					
					STPingResult result = (STPingResult)msg.obj;
		
					if ("www.google.com".equals(result.url))
					{
						// Host ping result; on Wi-Fi the gateway ping follows and the method
						// returns before PING_DONE or the listener update.
						this.pingError = result.error;
						this.extractPing(result);
						
						if (ToolsApi.isCurrentConnectionWiFi())
						{
							this.pingGateway();
							return false;
						}
					}
					else
					{
						// Gateway result: written as its own record, then an optional UPnP query
						// takes over the ending.
						this.appendPing(result);
						if (this.queryUPnP())
						{
							return false; // --> UPNP
						}
					}

					handler.sendEmptyMessage(STConstants.PING_DONE);
					
					if ((this.pingError > 0 && this.httpPingError > 0) || this.canceled)
					{
						handler.sendEmptyMessage(STConstants.TASKS_DONE);
					}
					
					break;
				}
				
			case STConstants.HTTP_PING_INIT:
				step = 25;
				break;
				
			case STConstants.HTTP_PING_FINISHED:
				// http ping finished
				step = 50;
				if (msg.obj != null)
				{
					try
					{
						@SuppressWarnings("unchecked")
						ArrayList<STHttpConnectionResult> results = (ArrayList<STHttpConnectionResult>)msg.obj;

						value = this.httpPingExit(results);
					}
					catch (Exception ex)
					{
					}
				}

				break;
	
			case STConstants.WEB_LOAD_INIT:
				{
					// website download: request started
					step = 50;
					STSample sample;
					
					// All load starts share one sample with 10 slots; each start is recorded and
					// returns without a listener update, and once the slots are full the message
					// falls through to the listener with step 50.
					if (this.sampleCount == 0)
					{
						sample = new STSample(10);
						this.samples[this.sampleCount] = sample;
						this.sampleCount++;
					}
					else
					{
						sample = this.samples[0];
					}
					
					if (sample.count >= 0 && sample.count < sample.begins.length)
					{
						sample.begins[sample.count] = (Long)msg.obj;
						sample.count++;
						return false;
					}
				}
				break;
	
			case STConstants.WEB_LOAD_FINISHED:
				// website download finished
				if (this.webFinishedCalls == 0)
				{
					step = 100;
					value = this.webExit((Long)msg.obj);
					break;
				}
				return false;
	
			case STConstants.ERROR_BAD_URL:
			case STConstants.ERROR_CONNECTION_FAILED:
			case STConstants.ERROR_BAD_INPUT_STREAM:
			case STConstants.ERROR_TRANSMISSION_FAILED:
			case STConstants.ERROR_PING_FAILED:
			case STConstants.ERROR_WEB_LOAD:
				// Kept until an exit reads or replaces it; download and upload exits overwrite it
				// with their collector's error.
				this.errorCode = msg.what;
				this.errorMsg = (String)msg.obj;
				break;
			
			case STConstants.FEEDBACK_REQ_SENT:
				this.feedback();
				break;
				
			case STConstants.FEEDBACK_REQ_RECEIVED:
				this.extractFeedback((JSONObject)msg.obj);
				break;
	
			case STConstants.VIDEO_QUERY_STREAM:
				this.videoQuery();
				break;
				
			case STConstants.VIDEO_OBTAIN_STREAM:
				if (msg.obj != null)
				{
					try
					{
						this.stream = (VideoStream)msg.obj;
						this.video_url = this.stream.getStreamURL();

						LOG.dd("VideoURL", this.video_url);
					}
					catch (Exception e)
					{
					}
				}
				
				// Scheduled whether or not a stream arrived; both messages only reach the listener
				// in this method.
				this.handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_START, 1000);
				this.handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_DONE, 30 * 1000);
				break;

			case STConstants.DL_MULTI_DONE:
				// Collector codes are translated to the sample codes the listener expects.
				rslt = STConstants.DL_SAMPLE_DONE;
				break;

			case STConstants.DL_MULTI_RECEIVED:
			case STConstants.UL_MULTI_RECEIVED:
				{
					// download/upload progress: {step, value}
					int[] progress = (int[])msg.obj;
					step = progress[0];
					value = progress[1];
					
					if (rslt == STConstants.DL_MULTI_RECEIVED)
					{
						rslt = STConstants.DL_SAMPLE_RECEIVED;
						break;
					}
					rslt = STConstants.UL_SAMPLE_RECEIVED;
					break;
				}

			case STConstants.DL_MULTI_FINISHED:
				rslt = STConstants.DL_SAMPLE_FINISHED;
				step = 100;
				value = this.multiDownloadExit();
				break;

			case STConstants.UL_MULTI_DONE:
				rslt = STConstants.UL_SAMPLE_DONE;
				break;
	
			case STConstants.UL_MULTI_FINISHED:
				rslt = STConstants.UL_SAMPLE_FINISHED;
				step = 100;
				value = this.multiUploadExit();
				break;

			case 2001:
				// the server config's throughput servers replace the speed test targets
				try {
					// Takes the string array from the message bundle and installs it as the speed
					// test server list via updateSTTargets; failures go to onException.
					JSONArray urls = new JSONArray(Arrays.asList(msg.getData().getStringArray("SPEEDTEST_SERVER_TPUT_LIST")));
					TMCoreMediator.getInstance().updateSTTargets(new JSONObject().put("speedtest_server_url", urls));
				} catch (Exception ex) {
					TMCoreMediator.onException(ex);
				}
				break;

			case STConstants.SERVER_CONFIG_TASK_DONE:
				// Server configuration done, so the run is prepared now.
				this.init();
				break;

			default:
				break;
		}

		if (this.listener != null)
		{
			// Same lock as registerListener and removeListener.
			synchronized (this.listener)
			{
				this.listener.progressUpdate(rslt, step, value);
			}
		}

		return false;
	}

	public Handler getHandler()
	{
		return this.handler;
	}
	
	public int getErrorCode()
	{
		return this.errorCode;
	}
	
	public boolean getCanceled() {
		return this.canceled;
	}
	
	public int getUploadSpeed()
	{
		return this.ulSpeed;
	}
	
	public int getUploadSpeedAvg()
	{
		return this.ulSpeed_avg;
	}

	public int getUploadSpeed50()
	{
		return this.ulSpeed_best50;
	}
	
	public int getDownloadSpeed()
	{
		return this.dlSpeed;
	}
	public int getDownloadSpeedAvg()
	{
		return this.dlSpeed_avg;
	}
	public int getDownloadSpeed50()
	{
		return this.dlSpeed_best50;
	}
	
	public int getPingError()
	{
		return this.pingError;
	}
	
	public int getHttpPingError()
	{
		return this.httpPingError;
	}
		
	public int getHttpPingMin()
	{
		return this.httpPingMin;
	}

	public int getHttpPingAvg()
	{
		return this.httpPingDelay;
	}
	
	public int getPingBest3Of5()
	{
		return this.pingBest3Of5;
	}
	
	public int getHttpPingBest3Of5()
	{
		return this.httpPingBest3Of5;
	}
	
	public int getPingMin()
	{
		return this.pingMin;
	}

	public int getPingAvg()
	{
		return this.pingDelay;
	}
	
	public int getWebDelay()
	{
		return this.webDelay;
	}
	
	public SpeedtestEntry getSpeedtestEntry()
	{
		// Creates an empty entry on demand, so callers never get null.
		if(this.entry == null){
			this.entry = new SpeedtestEntry();
		}
		
		return this.entry;
	}
	
	public double getLatitude()
	{
		// entry must be non-null here, unlike getSpeedtestEntry.
		return this.entry.getLatitude();
	}
	
	public double getLongitude()
	{
		return this.entry.getLongitude();
	}

	private SpeedoMeter(Context context, STConfiguration stconfig)
	{
		this.context = context;
		this.stconfig = stconfig;

		// The handler binds to the calling thread's Looper, so the instance must be created on a
		// thread that has one; all stage messages are delivered there.
		this.handler = new Handler(this);
		this.samples = new STSample[MAX_SAMPLES];

		// Read once for the per-uid traffic counters of the web stage.
		mUid = this.context.getApplicationInfo().uid;

		stEnv = new STEnviroment();
	}
	
	private void videoQuery() {
		Runnable streamtask;
		
		// Engineering mode with a resolution other than 5 or 6 uses the engineering query class;
		// the query runs on its own thread and is handed this handler.
		if(LocalPreferences.getEngineeringModeState() > 0){
			
			if(LocalPreferences.getVideotestResolution() != 5 && LocalPreferences.getVideotestResolution() != 6){
				streamtask = new VideostreamQuery_Engineering(this.getHandler(),"http://www.youtube.com/watch?v=ebK6obHRgSg");
			}
			else{
				streamtask = new VideostreamQuery(this.getHandler(),"http://www.youtube.com/watch?v=ebK6obHRgSg");
			}
		}
		else
			streamtask = new VideostreamQuery(this.getHandler(),"http://www.youtube.com/watch?v=ebK6obHRgSg");
		
		
		Thread streamtestthread = new Thread(streamtask);
		streamtestthread.start();
	}
	
	public String getVideo_url() {
		return video_url;
	}

	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}
	
	/**
	 * Must be set before video() runs for the player tags and vectors to appear in the record.
	 */
	public void setVideoTestResult(STVideoTestResult _res){
		
		this.videotest = _res;
	}
}

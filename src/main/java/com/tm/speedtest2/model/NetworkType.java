package com.tm.speedtest2.model;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tm.network.probe.NetworkState;
import com.tm.router.query.RouterQueryResult;
import com.tm.stlib.ROSpeedTest.ThroughputCalculationMethod;
import com.tm.util.LocationFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result record of one speed or video test, as stored in the Speedtest table and shown in the
 * history. The test engine, the table and the screens use different names for one value; those
 * names share one field here (for example the download throughput is the table's "speed").
 * Throughputs are bit/s, times ms, sizes bytes (web volume kB).
 */
public class NetworkType {

	private static final int CONFIG_DOWNLOAD = 1;
	private static final int CONFIG_UPLOAD = 2;
	private static final int CONFIG_HTTP = 4;
	private static final int CONFIG_PING = 8;
	private static final int CONFIG_SECONDARY = 16;
	private static final int CONFIG_VIDEO = 32;

	private long date;
	private long startTime;
	private ThroughputCalculationMethod calcMethod = ThroughputCalculationMethod.SKIP_BEST10_WORST40;

	private double latitude;
	private double longitude;

	private int fileSize;
	private int speed;
	private int fileSizeUpload;
	private int speedUpload;

	// primary: ICMP ping, secondary: HTTP ping
	private double minPrimary;
	private double avgPrimary;
	private double maxPrimary;
	private double stdDevPrimary;
	private double minSecondary;
	private double avgSecondary;
	private double maxSecondary;
	private double stdDevSecondary;

	private String website = "";
	private int websiteSize;
	private int websiteTime;
	private int webThroughput;

	// rating of the location by the server, the best value there
	private int feedbackDownload;
	private int feedbackUpload;
	private int feedbackPing;

	// 0 mobile, 1 Wi-Fi
	private int networkType;
	private int networkSubtype = -1;
	private String networkProvider = "";

	private String videoTitle = "";
	private String videoQuality = "";
	private String videoResolution = "";
	private long videoLength;
	private long videoLoadTime;
	private long videoThroughput;
	private long videoData;
	private int videoStallCount;
	private long videoStallTime;
	private int videoFbStallTime;
	private int videoFbLoadTime;
	private long videoFbThroughput;

	private int config;
	private String routerInfo = "";

	private int width;
	private int height;
	private int maxArea;
	private int minArea;

	public NetworkType(long date) {
		this.date = date;
		readDisplay();
	}

	/**
	 * Screen size of the device in pixels; maxArea is the pixel area, minArea the area in dp. The
	 * web page step needs at least 480 x 320 pixels and 320 x 240 dp.
	 */
	private void readDisplay() {
		try {
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
			maxArea = width * height;
			float density = metrics.density > 0 ? metrics.density : 1f;
			minArea = (int) ((width / density) * (height / density));
		} catch (Exception e) {
			width = 0;
			height = 0;
		}
	}

	public long getDate() {
		return date;
	}

	public long getTimestamp() {
		return date;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Time of the download measurement (the test start), or the record time.
	 */
	public long getDownloadTime() {
		return startTime > 0 ? startTime : date;
	}

	public void setCalcMethod(ThroughputCalculationMethod method) {
		setThroughputCalculationMethod(method);
	}

	public void setThroughputCalculationMethod(ThroughputCalculationMethod method) {
		if (method != null)
			this.calcMethod = method;
	}

	public ThroughputCalculationMethod getThroughputCalculationMethod() {
		return calcMethod;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean hasLocation() {
		return latitude != 0d || longitude != 0d;
	}

	/**
	 * The record keeps coordinates only: the place is named by its latitude and its region by its
	 * longitude.
	 */
	public String getLocationName() {
		return LocationFormat.formatCoordinate(latitude);
	}

	public String getLocationRegion() {
		return LocationFormat.formatCoordinate(longitude);
	}

	public void setBestType(NetworkState state) {
		if (state != null) {
			networkType = state.getConnectionType() == 1 ? 1 : 0;
			networkSubtype = state.getCellId();
			if (state.getNetworkName() != null)
				networkProvider = state.getNetworkName();
		}
	}

	private void setConfigFlag(int flag, boolean enabled) {
		if (enabled)
			config |= flag;
		else
			config &= ~flag;
	}

	public void setDownloadEnabled(boolean enabled) {
		setConfigFlag(CONFIG_DOWNLOAD, enabled);
	}

	public void setUploadEnabled(boolean enabled) {
		setConfigFlag(CONFIG_UPLOAD, enabled);
	}

	public void setHttpEnabled(boolean enabled) {
		setConfigFlag(CONFIG_HTTP, enabled);
	}

	public void setPingEnabled(boolean enabled) {
		setConfigFlag(CONFIG_PING, enabled);
	}

	public void setSecondaryEnabled(boolean enabled) {
		setConfigFlag(CONFIG_SECONDARY, enabled);
	}

	public void setVideoEnabled(boolean enabled) {
		setConfigFlag(CONFIG_VIDEO, enabled);
	}

	public int getConfig() {
		return config;
	}

	public void setConfig(int config) {
		this.config = config;
	}

	// download

	public int getFileSize() {
		return fileSize;
	}

	public int getDownloadFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setDownloadTransferSize(int size) {
		this.fileSize = size;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setDownloadThroughput(int throughput) {
		this.speed = throughput;
	}

	public int getDownloadThroughput() {
		return speed;
	}

	public void setDownloadSpeed(int speed) {
		this.speed = speed;
	}

	public int getDownloadSpeed() {
		return speed;
	}

	// upload

	public int getFileSizeUpload() {
		return fileSizeUpload;
	}

	public int getUploadFileSize() {
		return fileSizeUpload;
	}

	public void setFileSizeUpload(int size) {
		this.fileSizeUpload = size;
	}

	public void setUploadTransferSize(int size) {
		this.fileSizeUpload = size;
	}

	public int getSpeedUpload() {
		return speedUpload;
	}

	public void setSpeedUpload(int speed) {
		this.speedUpload = speed;
	}

	public void setUploadThroughput(int throughput) {
		this.speedUpload = throughput;
	}

	public int getUploadThroughput() {
		return speedUpload;
	}

	public void setUploadSpeed(int speed) {
		this.speedUpload = speed;
	}

	public int getUploadSpeed() {
		return speedUpload;
	}

	// ICMP ping

	public double getMinPrimary() {
		return minPrimary;
	}

	public void setMinPrimary(double value) {
		this.minPrimary = value;
	}

	public double getAvgPrimary() {
		return avgPrimary;
	}

	public void setAvgPrimary(double value) {
		this.avgPrimary = value;
	}

	public double getMaxPrimary() {
		return maxPrimary;
	}

	public void setMaxPrimary(double value) {
		this.maxPrimary = value;
	}

	public double getStdDevPrimary() {
		return stdDevPrimary;
	}

	public double getPingMin() {
		return minPrimary;
	}

	public double getPingAvg() {
		return avgPrimary;
	}

	public double getPingMax() {
		return maxPrimary;
	}

	public double getPingStdDev() {
		return stdDevPrimary;
	}

	public void setStdDevPrimary(double value) {
		this.stdDevPrimary = value;
	}

	public void setPingMin(int value) {
		this.minPrimary = value;
	}

	public void setPingAvg(int value) {
		this.avgPrimary = value;
	}

	public void setPingMax(int value) {
		this.maxPrimary = value;
	}

	public void setJitter(int value) {
		this.stdDevPrimary = value;
	}

	/**
	 * The minimum ICMP delay, or the minimum HTTP delay when there was no ICMP ping.
	 */
	public double getPing() {
		return minPrimary > 0d ? minPrimary : minSecondary;
	}

	public void setPing(double ping) {
		this.minPrimary = ping;
	}

	// HTTP ping

	public double getMinSecondary() {
		return minSecondary;
	}

	public void setMinSecondary(double value) {
		this.minSecondary = value;
	}

	public double getAvgSecondary() {
		return avgSecondary;
	}

	public void setAvgSecondary(double value) {
		this.avgSecondary = value;
	}

	public double getMaxSecondary() {
		return maxSecondary;
	}

	public void setMaxSecondary(double value) {
		this.maxSecondary = value;
	}

	public double getStdDevSecondary() {
		return stdDevSecondary;
	}

	public double getSecondaryPingMin() {
		return minSecondary;
	}

	public double getSecondaryPingAvg() {
		return avgSecondary;
	}

	public double getSecondaryPingMax() {
		return maxSecondary;
	}

	public double getSecondaryPingStdDev() {
		return stdDevSecondary;
	}

	public void setStdDevSecondary(double value) {
		this.stdDevSecondary = value;
	}

	public void setDelayMin(double value) {
		this.minSecondary = value;
	}

	public void setDelayAvg(double value) {
		this.avgSecondary = value;
	}

	public void setDelayMax(double value) {
		this.maxSecondary = value;
	}

	public void setDelayStdDev(double value) {
		this.stdDevSecondary = value;
	}

	// web page

	public String getWebsite() {
		return website;
	}

	public String getWebsiteUrl() {
		return getWebsite();
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getPageUrl() {
		return website;
	}

	public void setPageUrl(String url) {
		this.website = url;
	}

	public int getWebsiteSize() {
		return websiteSize;
	}

	public int getWebsiteDownloadSize() {
		return getWebsiteSize();
	}

	public void setWebsiteSize(int size) {
		this.websiteSize = size;
	}

	public void setWebVolumeKb(int kb) {
		this.websiteSize = kb;
	}

	public int getWebsiteTime() {
		return websiteTime;
	}

	public int getWebsiteDownloadTime() {
		return getWebsiteTime();
	}

	public void setWebsiteTime(int time) {
		this.websiteTime = time;
	}

	public void setWebLoadTime(int time) {
		this.websiteTime = time;
	}

	/**
	 * Load time of the web page (ms).
	 */
	public long getHttpGetResultTime() {
		return websiteTime;
	}

	/**
	 * kbit/s from the page volume (kB) and load time (ms); 0 without a load time.
	 */
	public void calculateWebThroughput() {
		webThroughput = websiteTime > 0 ? (int) (websiteSize * 8000L / websiteTime) : 0;
	}

	public void setQueryResult(RouterQueryResult result) {
		if (result != null)
			routerInfo = result.toString();
	}

	// rating by the server

	public int getFeedbackDownload() {
		return feedbackDownload;
	}

	public void setFeedbackDownload(int value) {
		this.feedbackDownload = value;
	}

	public void setDownloadRate(int value) {
		this.feedbackDownload = value;
	}

	public void setDownloadDelay(int value) {
		this.feedbackDownload = value;
	}

	public int getDownloadQuality() {
		return feedbackDownload;
	}

	public int getDownloadThreshold() {
		return feedbackDownload;
	}

	public int getFeedbackUpload() {
		return feedbackUpload;
	}

	public void setFeedbackUpload(int value) {
		this.feedbackUpload = value;
	}

	public void setUploadRate(int value) {
		this.feedbackUpload = value;
	}

	public void setUploadDelay(int value) {
		this.feedbackUpload = value;
	}

	public int getUploadQuality() {
		return feedbackUpload;
	}

	public int getUploadThreshold() {
		return feedbackUpload;
	}

	public int getFeedbackPing() {
		return feedbackPing;
	}

	public void setFeedbackPing(int value) {
		this.feedbackPing = value;
	}

	public void setPacketLoss(double value) {
		this.feedbackPing = (int) value;
	}

	public void setPingDelay(int value) {
		this.feedbackPing = value;
	}

	public int getPingQuality() {
		return feedbackPing;
	}

	public int getPingThreshold() {
		return feedbackPing;
	}

	// network

	/**
	 * Connection type: 0 mobile, 1 Wi-Fi (the table's networktype).
	 */
	public int getNetworkType() {
		return networkType;
	}

	public void setNetworkType(int type) {
		this.networkType = type;
	}

	public int getConnectionType() {
		return networkType;
	}

	public void setWifi(int wifi) {
		this.networkType = wifi;
	}

	/**
	 * Radio type of a mobile connection (TelephonyManager.NETWORK_TYPE_*), -1 unknown.
	 */
	public int getNetworkSubtype() {
		return networkSubtype;
	}

	public void setNetworkSubtype(int subtype) {
		this.networkSubtype = subtype;
	}

	public int getMobileNetworkType() {
		return networkSubtype;
	}

	public String getNetworkProvider() {
		return networkProvider;
	}

	public void setNetworkProvider(String provider) {
		this.networkProvider = provider != null ? provider : "";
	}

	public void setOperator(String operator) {
		setNetworkProvider(operator);
	}

	public String getNetworkName() {
		return networkProvider;
	}

	// video

	public boolean isVideoTest() {
		return (videoTitle != null && videoTitle.length() > 0) || videoLength > 0;
	}

	public boolean hasVideoTest() {
		return isVideoTest();
	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public void setVideoTitle(String title) {
		this.videoTitle = title;
	}

	public void setVideoUrl(String url) {
		this.videoTitle = url;
	}

	public String getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(String quality) {
		this.videoQuality = quality;
	}

	public void setVideoFormat(String format) {
		this.videoQuality = format;
	}

	public String getVideoResolution() {
		return videoResolution;
	}

	public void setVideoResolution(String resolution) {
		this.videoResolution = resolution;
	}

	public long getVideoLength() {
		return videoLength;
	}

	public long getVideoDuration() {
		return getVideoLength();
	}

	public void setVideoLength(long length) {
		this.videoLength = length;
	}

	public void setVideoPlayTime(long time) {
		this.videoLength = time;
	}

	public long getVideoLoadTime() {
		return videoLoadTime;
	}

	public void setVideoLoadTime(long time) {
		this.videoLoadTime = time;
	}

	public void setVideoInitialBuffering(long time) {
		this.videoLoadTime = time;
	}

	public long getLoadTime() {
		return videoLoadTime;
	}

	public long getVideoThroughput() {
		return videoThroughput;
	}

	public void setVideoThroughput(long throughput) {
		this.videoThroughput = throughput;
	}

	public void setVideoBitrate(long bitrate) {
		this.videoThroughput = bitrate;
	}

	public long getThroughput() {
		return videoThroughput;
	}

	public long getVideoData() {
		return videoData;
	}

	public long getVideoDataVolume() {
		return getVideoData();
	}

	public void setVideoData(long data) {
		this.videoData = data;
	}

	/** The controller's name for the video bytes buffered (VideoTask.getBufferTime). */
	public void setVideoBufferTime(long bytes) {
		this.videoData = bytes;
	}

	public int getVideoStallCount() {
		return videoStallCount;
	}

	public void setVideoStallCount(int count) {
		this.videoStallCount = count;
	}

	public int getStallCount() {
		return videoStallCount;
	}

	public int getNumOfStalls() {
		return getStallCount();
	}

	public long getVideoStallTime() {
		return videoStallTime;
	}

	public void setVideoStallTime(long time) {
		this.videoStallTime = time;
	}

	public void setVideoRebuffering(long time) {
		this.videoStallTime = time;
	}

	public long getStallDuration() {
		return videoStallTime;
	}

	public long getStallTime() {
		return getStallDuration();
	}

	public int getVideoFbStallTime() {
		return videoFbStallTime;
	}

	public void setVideoFbStallTime(int value) {
		this.videoFbStallTime = value;
	}

	public void setVideoLoss(int value) {
		this.videoFbStallTime = value;
	}

	public int getVideoFbLoadTime() {
		return videoFbLoadTime;
	}

	public void setVideoFbLoadTime(int value) {
		this.videoFbLoadTime = value;
	}

	public void setVideoStart(int value) {
		this.videoFbLoadTime = value;
	}

	public int getLoadTimeCategory() {
		return videoFbLoadTime;
	}

	public int getLoadTimeThreshold() {
		return videoFbLoadTime;
	}

	public long getVideoFbThroughput() {
		return videoFbThroughput;
	}

	public void setVideoFbThroughput(long value) {
		this.videoFbThroughput = value;
	}

	public void setVideoTime(long value) {
		this.videoFbThroughput = value;
	}

	public long getThroughputCategory() {
		return videoFbThroughput;
	}

	public long getThroughputThreshold() {
		return videoFbThroughput;
	}

	// screen, for the web page step

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getMaxArea() {
		return maxArea;
	}

	public int getMinArea() {
		return minArea;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("date", date);
		json.put("start", startTime);
		json.put("calc", calcMethod.toInteger());
		json.put("lat", latitude);
		json.put("lon", longitude);
		json.put("dlsize", fileSize);
		json.put("dl", speed);
		json.put("ulsize", fileSizeUpload);
		json.put("ul", speedUpload);
		json.put("pmin", minPrimary);
		json.put("pavg", avgPrimary);
		json.put("pmax", maxPrimary);
		json.put("pdev", stdDevPrimary);
		json.put("hmin", minSecondary);
		json.put("havg", avgSecondary);
		json.put("hmax", maxSecondary);
		json.put("hdev", stdDevSecondary);
		json.put("web", website);
		json.put("websize", websiteSize);
		json.put("webtime", websiteTime);
		json.put("webtput", webThroughput);
		json.put("fbdl", feedbackDownload);
		json.put("fbul", feedbackUpload);
		json.put("fbping", feedbackPing);
		json.put("nwtype", networkType);
		json.put("nwsubtype", networkSubtype);
		json.put("nwprovider", networkProvider);
		json.put("vtitle", videoTitle);
		json.put("vqual", videoQuality);
		json.put("vres", videoResolution);
		json.put("vlength", videoLength);
		json.put("vload", videoLoadTime);
		json.put("vtput", videoThroughput);
		json.put("vdata", videoData);
		json.put("vstallcnt", videoStallCount);
		json.put("vstalltime", videoStallTime);
		json.put("vfbstall", videoFbStallTime);
		json.put("vfbload", videoFbLoadTime);
		json.put("vfbtput", videoFbThroughput);
		json.put("config", config);
		return json;
	}

	/**
	 * Takes the values of an object written by toJson; a missing key keeps the current value.
	 */
	public void fromJson(JSONObject json) {
		date = json.optLong("date", date);
		startTime = json.optLong("start", startTime);
		calcMethod = ThroughputCalculationMethod.fromInteger(json.optInt("calc", calcMethod.toInteger()));
		latitude = json.optDouble("lat", latitude);
		longitude = json.optDouble("lon", longitude);
		fileSize = json.optInt("dlsize", fileSize);
		speed = json.optInt("dl", speed);
		fileSizeUpload = json.optInt("ulsize", fileSizeUpload);
		speedUpload = json.optInt("ul", speedUpload);
		minPrimary = json.optDouble("pmin", minPrimary);
		avgPrimary = json.optDouble("pavg", avgPrimary);
		maxPrimary = json.optDouble("pmax", maxPrimary);
		stdDevPrimary = json.optDouble("pdev", stdDevPrimary);
		minSecondary = json.optDouble("hmin", minSecondary);
		avgSecondary = json.optDouble("havg", avgSecondary);
		maxSecondary = json.optDouble("hmax", maxSecondary);
		stdDevSecondary = json.optDouble("hdev", stdDevSecondary);
		website = json.optString("web", website);
		websiteSize = json.optInt("websize", websiteSize);
		websiteTime = json.optInt("webtime", websiteTime);
		webThroughput = json.optInt("webtput", webThroughput);
		feedbackDownload = json.optInt("fbdl", feedbackDownload);
		feedbackUpload = json.optInt("fbul", feedbackUpload);
		feedbackPing = json.optInt("fbping", feedbackPing);
		networkType = json.optInt("nwtype", networkType);
		networkSubtype = json.optInt("nwsubtype", networkSubtype);
		networkProvider = json.optString("nwprovider", networkProvider);
		videoTitle = json.optString("vtitle", videoTitle);
		videoQuality = json.optString("vqual", videoQuality);
		videoResolution = json.optString("vres", videoResolution);
		videoLength = json.optLong("vlength", videoLength);
		videoLoadTime = json.optLong("vload", videoLoadTime);
		videoThroughput = json.optLong("vtput", videoThroughput);
		videoData = json.optLong("vdata", videoData);
		videoStallCount = json.optInt("vstallcnt", videoStallCount);
		videoStallTime = json.optLong("vstalltime", videoStallTime);
		videoFbStallTime = json.optInt("vfbstall", videoFbStallTime);
		videoFbLoadTime = json.optInt("vfbload", videoFbLoadTime);
		videoFbThroughput = json.optLong("vfbtput", videoFbThroughput);
		config = json.optInt("config", config);
	}
}

package com.tm.speedtest;

import com.tm.monitoring.STTarget;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.view.R;

/**
 * One speed test of the oldest generation as its history stores it: download and upload size and
 * speed, ping statistics, place, web page test and the user's ratings.
 */
public class SpeedtestEntry {

	public int filesize;
	public int speed;
	public String network = "";
	public long time;
	public double min;
	public double avg;
	public double max;
	public double stddev;
	public double longitude;
	public double latitude;
	public int filesizeUpload;
	public int speedUpload;
	public String websiteUrl = "";
	public int websiteSize;
	public int websiteTime;
	public int fbDL;
	public int fbUL;
	public int fbPing;
	public String network_detail = "";
	private boolean customWebsite;

	public int getFilesize() { return filesize; }
	public void setFilesize(int _value) { filesize = _value; }
	public int getSpeed() { return speed; }
	public void setSpeed(int _value) { speed = _value; }
	public String getNetwork() { return network; }
	public void setNetwork(String _value) { network = _value; }
	public long getTime() { return time; }
	public void setTime(long _value) { time = _value; }
	public double getMin() { return min; }
	public void setMin(double _value) { min = _value; }
	public double getAvg() { return avg; }
	public void setAvg(double _value) { avg = _value; }
	public double getMax() { return max; }
	public void setMax(double _value) { max = _value; }
	public double getStddev() { return stddev; }
	public void setStddev(double _value) { stddev = _value; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double _value) { longitude = _value; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double _value) { latitude = _value; }
	public int getFilesizeUpload() { return filesizeUpload; }
	public void setFilesizeUpload(int _value) { filesizeUpload = _value; }
	public int getSpeedUpload() { return speedUpload; }
	public void setSpeedUpload(int _value) { speedUpload = _value; }
	public String getWebsiteUrl() { return websiteUrl; }
	public void setWebsiteUrl(String _value) { websiteUrl = _value; }
	public int getWebsiteSize() { return websiteSize; }
	public void setWebsiteSize(int _value) { websiteSize = _value; }
	public int getWebsiteTime() { return websiteTime; }
	public void setWebsiteTime(int _value) { websiteTime = _value; }
	public int getfbDL() { return fbDL; }
	public void setfbDL(int _value) { fbDL = _value; }
	public int getfbUL() { return fbUL; }
	public void setfbUL(int _value) { fbUL = _value; }
	public int getfbPing() { return fbPing; }
	public void setfbPing(int _value) { fbPing = _value; }
	public String getNetworkDetail() { return network_detail; }
	public void setNetworkDetail(String _value) { network_detail = _value; }

	/**
	 * Chooses the page of the web test: the user's custom page when the settings select the last
	 * entry of the page list, else the test page of the speed test server for this network.
	 */
	public void autoselectWebsite() {
		String[] pages = TMCoreMediator.getAppContext().getResources().getStringArray(R.array.st_pages);
		customWebsite = LocalPreferences.getSpeedtestReferencePage() == pages.length - 1;
		if (customWebsite) {
			websiteUrl = LocalPreferences.getSpeedtestCustomPage().trim();
		} else {
			STTarget target = TMCoreMediator.getInstance().getSTTarget();
			websiteUrl = target == null ? "" : target.getBaseURL(time) + "/testpage_km/";
		}
	}

	/** Whether the last autoselectWebsite chose the user's custom page. */
	public boolean useCustomWebsite() {
		return customWebsite;
	}
}

/*
 * Shows the device's own speed-test results, or crowd-sourced results fetched for its current
 * location, as colored markers on a map, with one marker set per speed rating and connection type.
 * Local samples come from Monitor, are capped at 100 and thinned so that no two kept points lie
 * within 5 m of each other. Crowd feedback arrives as JSON through the Handler callback: 601
 * carries a reply, 502 means nothing could be fetched, and 500 reloads the local samples. The
 * othersSelected flag and the selected state of the others button decide what the back key,
 * onResume and showOthers do next.
 */
package com.tm.speedtest;

import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.tm.location.DeviceLocationView;
import com.tm.util.ActivityLauncher;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;
import com.tm.util.NetworkUtils;
import com.tm.res.Arrays;
import com.tm.res.Colors;
import com.tm.res.DrawableIds;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.map.MapController;
import com.tm.map.MapLayer;
import com.tm.map.MapMarkerOptions;
import com.tm.map.MapUtils;
import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMapActivity extends MapActivity implements Handler.Callback {
	/**
	 * Created in onCreate, and the lifecycle callbacks forward to it without null checks, so they
	 * assume onCreate has run.
	 */
	MapController mapManager;
	Handler uiHandler;
	/**
	 * Replaced by showOthers and requestFeedback, and dismissed when a 601 or 502 message arrives.
	 */
	AlertDialog progressDialog;
	protected final String logTag = "RO.History_MapActivity";
	/**
	 * Radius of the feedback search region, taken from the reply's "res" key. It is read only when
	 * a region circle is drawn and stays 0 until some reply carries that key.
	 */
	int searchRadius;
	Location lastLocation; // last location used to find crowd sourced data

	// speed sample data
	List speedSamples = null;
	/**
	 * Crowd samples from the last parsed reply. Once this is non-null, showOthers redraws them
	 * without a new request; a failed parse sets it back to null.
	 */
	List feedbackSamples = null;
	/**
	 * True while the crowd overlay is shown; onBackPressed and onResume branch on it.
	 */
	boolean othersSelected = false;

	/**
	 * An empty or null cache triggers loadSamples again, so a device with no results queries
	 * Monitor on every call and gets null back.
	 */
	private List getSpeedSamples() {
		if (speedSamples == null || speedSamples.size() <= 0) {
			speedSamples = loadSamples();
		}
		return speedSamples;
	}

	/**
	 * The top-level td/tu/tp values and their "-wifi" variants are averages that get copied into
	 * every sample according to its connection type. The method returns null when the reply has no
	 * "fbk" array or is malformed, and handleMessage treats that as no feedback.
	 */
	private List parseFeedback(String feedback) {
		List crowd = null;

		try {
			JSONObject jSONObject = new JSONObject(feedback);

			if (jSONObject.has("res")) {
				// When "res" is absent, searchRadius keeps its previous value; a non-numeric "res"
				// gives 10000.
				searchRadius = jSONObject.optInt("res", 10000);

			}

			// average measurements for default type (mobile)
			int td = 0;
			if (jSONObject.has("td")) {
				td = jSONObject.optInt("td", 0);
			}
			int tu = 0;
			if (jSONObject.has("tu")) {
				tu = jSONObject.optInt("tu", 0);
			}
			int tp = 0;
			if (jSONObject.has("tp")) {
				tp = jSONObject.optInt("tp", 0);
			}

			// average measurements for wifi type
			int td_wifi = 0;
			if (jSONObject.has("td-wifi")) {
				td_wifi = jSONObject.optInt("td-wifi", 0);
			}
			int tu_wifi = 0;
			if (jSONObject.has("tu-wifi")) {
				tu_wifi = jSONObject.optInt("tu-wifi", 0);
			}
			int tp_wifi = 0;
			if (jSONObject.has("tp-wifi")) {
				tp_wifi = jSONObject.optInt("tp-wifi", 0);
			}

			if (jSONObject.has("fbk")) {
				JSONArray jSONArray = jSONObject.getJSONArray("fbk");
				crowd = new ArrayList();
				JSONObject speedSampleObj;
				int length = jSONArray.length();
				Random generator = new Random();

				// Each array entry becomes one sample, and any key an entry lacks leaves that
				// SpeedSample field at its default.
				for (int i = 0; i < length; i++) {
					speedSampleObj = jSONArray.getJSONObject(i);
					SpeedSample sample = new SpeedSample();

					if (speedSampleObj.has("lat")) {
						sample.setLatitude(speedSampleObj.optDouble("lat", 0.00d));
					}

					if (speedSampleObj.has("lon")) {
						sample.setLongitude(speedSampleObj.optDouble("lon", 0.00d));
					}
					if (speedSampleObj.has("d")) {
						sample.setDownload(speedSampleObj.optInt("d", 0));
					}
					if (speedSampleObj.has("u")) {
						sample.setUpload(speedSampleObj.optInt("u", 0));
					}
					if (speedSampleObj.has("p")) {
						// The single "p" value sets both the minimum and the maximum ping.
						sample.setPingMin(speedSampleObj.optDouble("p", 0.00d));
						sample.setPingMax(speedSampleObj.optDouble("p", 0.00d));
					}
					if (speedSampleObj.has("rat")) {
						sample.setRat(speedSampleObj.getString("rat"));
					}
					if (speedSampleObj.has("mno")) {
						sample.setOperator(speedSampleObj.getString("mno"));
					}

					// current time plus a random offset
					sample.setTimestamp(System.currentTimeMillis()
							+ generator.nextInt(10000));
					// A rat containing ".WIFI" classes the sample as wlan and gives it the wifi
					// averages; every other sample becomes mobile.
					if ((sample.getRat().contains(".WIFI"))) {
						// set connection type to wifi
						sample.setConnectionType("wlan");
						sample.setAverageDownload(td_wifi);
						sample.setAverageUpload(tu_wifi);
						sample.setAveragePing(tp_wifi);
					} else {
						sample.setConnectionType("mobile");
						sample.setAverageDownload(td);
						sample.setAverageUpload(tu);
						sample.setAveragePing(tp);
					}

					crowd.add(sample);
				}
			}
		} catch (JSONException e) {
			// An error part-way through the array discards all the samples collected so far.
			Monitor.handleException(e);
			crowd = null;
		}

		return crowd;
	}

	/**
	 * Filter samples
	 * 
	 * @param speedType
	 *            - speed rating to match (401=green, 402=yellow, 403=red,
	 *            -1=unrated)
	 * @param connectionType
	 *            - connection type to match (406=wifi, 405=mobile, 404=any)
	 */
	private static List filterSamples(List samples, int speedType, int connectionType) {
		List filtered = new ArrayList();
		// A null list yields null rather than an empty list, and that result goes straight to
		// addMarkers.
		if (samples == null){
			return null;
		}
		for (SpeedSample ss : (List<SpeedSample>) samples) {

			// The rating comes from SpeedRating and is compared with speedType exactly.
			int speedVal = SpeedRating.getRating(ss);
			String ct = ss.getConnectionType();
			int connType = 0;
			// Any connection type other than wlan or mobile maps to 404, which never equals a 405
			// or 406 request, so such samples pass only when connectionType is 404.
			if (ct.equals("wlan")) {
				connType = 406;
			} else if (ct.equals("mobile")) {
				connType = 405;
			} else {
				connType = 404;
			}

			// Example: speedType 402 with connectionType 405 keeps only yellow-rated mobile
			// samples, while 402 with 404 keeps yellow samples of every type.
			if (connectionType == 404 && speedVal == speedType) {
				// connectionType = 404 - any connection type
				filtered.add(ss);
			} else if (connectionType == connType && speedVal == speedType) {
				// select specific connection type and specific speed
				// connType = 406-wifi, 405-mobile
				filtered.add(ss);
			}

		}

		return filtered;
	}

	/**
	 * Required by MapActivity; this map draws no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Shows a progress dialog, then fetches crowd feedback for the last known location on a new
	 * thread, handing it the handler to report back to. Without a location it posts 502 itself, so
	 * the dialog is still dismissed and the local samples are shown.
	 */
	private void requestFeedback(Handler uiHandle) {
		DialogBuilder dlg = new DialogBuilder();
		String bodyTxt = getString(StringIds.evnedex_speedo_wait_for_feedback);

		dlg.setMessage(bodyTxt);
		dlg.setStyle(DialogHelper.getProgressStyle());
		progressDialog = DialogHelper.createDialog(this, dlg);
		if (progressDialog != null) {
			progressDialog.show();
		}

		//request feedback
		String rat = null;
		String mno = null;
		double lat = 0d;
		double lon = 0d;

		Location location = Monitor.getLastLocation();
		// Stored before the null check, so a null location is remembered too; onResume compares
		// later locations against this one.
		lastLocation = location;
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();

			// The request sends "mobile" plus the operator name when mobile data is connected, and
			// otherwise "wifi" with no operator.
			if (NetworkUtils.isMobileConnected()) {
				rat = "mobile";
				mno = NetworkUtils.getOperatorName(NetworkUtils
						.getNetworkOperator(getApplicationContext()));
			} else {
				rat = "wifi";
				mno = null;
			}
			new Thread(new FeedbackFetchTask(this, uiHandle, lat, lon, rat,
					mno)).start();
		} else {
			uiHandle.obtainMessage(502, new String()).sendToTarget();
		}

	}

	/**
	 * Resets the others button to unselected and enabled, then draws the given samples with wifi
	 * and cellular markers, zooming to fit them. When Monitor holds no results it clears the map,
	 * disables others and offers to start a speed test, but drawing still runs afterwards.
	 */
	private void showSamplesOnMap(List samples, MapController mapManager) {
		LinearLayout rlOthers = (LinearLayout) findViewById(IdRes.evnedex_maps_others);
		rlOthers.setSelected(false);
		setOthersEnabled(true);
		othersSelected = false;
		
		// The check reads Monitor directly, so whether the dialog appears depends on the stored
		// results, not on the list passed in.
		SpeedSample allSamples[] = Monitor.getInstance().getSpeedSamples();
		boolean nosamples = false;
		if(allSamples == null || allSamples.length <= 0){
			nosamples = true;
		}
		
        if (nosamples) {
        	if (this.mapManager != null)
        		this.mapManager.clearOverlays();
        	//disable others
			setOthersEnabled(false);

			//no samples -> show alert dialog
			StartSpeedClickListener listener = new StartSpeedClickListener(this);
			String supptxt = getString(StringIds.evnedex_speed_notif_dialog_start_speed);
			DialogBuilder dlg = new DialogBuilder();
			dlg.setSupportText(supptxt);
			dlg.setOnClickListener(listener);
			DialogHelper.showDialog(this, dlg);
        } 
		
		MapMarkerOptions options = new MapMarkerOptions();
		options.showWifi();
		options.showCellular();
		options.setOffset(0);
		options.zoomToMarkers();

		drawSamples(samples, mapManager, options);

	}

	/**
	 * Does nothing when mapManager is null. Layer order is satellite, all samples, sorting[1],
	 * sorting[2], so evnedex_config_sorting needs at least three entries.
	 */
	private void drawSamples(List samples, MapController mapManager,
			MapMarkerOptions options) {
		if (mapManager != null) {
			mapManager.hidePopup();

			//redraw samples on map
			drawAllSamples(samples, mapManager, options);

			List layers = new ArrayList();

			//add satellite layers
			MapLayer item = new MapLayer();
			item.setTitle(getString(StringIds.evnedex_device_view_location_gps_satellite));
			item.setIcon(DrawableIds.icon_map_satellite);
			SatelliteClickListener satListener = new SatelliteClickListener(this, mapManager);
			item.setOnClickListener(satListener);
			layers.add(item);

			//add all samples layer
			item = new MapLayer();
			item.setTitle(getString(StringIds.evnedex_speedo_map_selection_all));		
			item.setIcon(DrawableIds.marker_default);
			item.setOnClickListener(new AllSamplesClickListener(this, mapManager, samples, options));

			layers.add(item);

			//get connection types list
			String sorting[] = getResources().getStringArray(
					Arrays.evnedex_config_sorting);
			//add connection type layers
			item = new MapLayer();
			// Every layer listener captures the same samples and options, so choosing a layer
			// redraws this data set, local or crowd, until drawSamples runs again.
			item.setTitle(sorting[1]);
			item.setIcon(DrawableIds.marker_green);
			item.setOnClickListener(new WifiSamplesClickListener(this, mapManager, samples, options));

			layers.add(item);

			item = new MapLayer();
			item.setTitle(sorting[2]);
			item.setIcon(DrawableIds.marker_green_wifi);
			item.setOnClickListener(new MobileSamplesClickListener(this, mapManager, samples, options));

			layers.add(item);
			mapManager.setLayers(layers);
		}
	}

	/**
	 * Alpha 204 of 255 is 80 % opacity and 77 is about 30 %. Before Honeycomb the same levels come
	 * from the alpha bytes of the color filters, CC and 4D.
	 */
	private void setOthersEnabled(boolean state) {
		ImageView ivOthers = (ImageView) findViewById(IdRes.evnedex_maps_others_iv);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ivOthers.setAlpha(state ? 204 : 77);
		} else {
			if (state) {
				ivOthers.setColorFilter(Color.parseColor("#CCFFFFFF"),
						android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				ivOthers.setColorFilter(Color.parseColor("#4DFFFFFF"),
						android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}

		LinearLayout rlOthers = (LinearLayout) findViewById(IdRes.evnedex_maps_others);
		if (state) {
			rlOthers.setClickable(true);
		} else {
			rlOthers.setClickable(false);
		}
	}

	/**
	 * Copies at most the first 100 samples from Monitor and keeps a sample only if it lies at
	 * least 5 m from every sample already kept. Example: with A, then B 3 m from A, then C 10 m
	 * from A, the result is A and C. Returns null when Monitor has no samples.
	 */
	private static List loadSamples() {
		SpeedSample allSamples[] = Monitor.getInstance().getSpeedSamples();
		List samples;
		List cluster;
		Iterator copyIter;
		SpeedSample nextSample;
		GeoPoint geoPt;
		GeoPoint nextGeoPt;
		
		if (allSamples != null && allSamples.length > 0) {
			samples = new ArrayList();
			if (allSamples.length > 100) {
				// take at most 100 samples to display
				for (int i = 0; i < 100; i++) {
					samples.add(allSamples[i]);
				}
			} else {
				for (int i = 0; i < allSamples.length; i++) {
					samples.add(allSamples[i]);
				}
			}
		} else {
			samples = null;
		}

		if (samples == null) {
			return null;
		} else {
			cluster = new ArrayList();

			// make clusters
			for (Iterator iterator1 = samples.iterator(); iterator1
					.hasNext();) {
				nextSample = (SpeedSample) iterator1.next();
				if (cluster.size() == 0) {
					cluster.add(nextSample);
				} else {
					//get coordinates
					geoPt = new GeoPoint(
							(int) (nextSample.getLatitude() * 1E6d),
							(int) (nextSample.getLongitude() * 1E6d));

					//skip the sample if one already kept lies closer than 5 m
					copyIter = cluster.iterator();
					boolean isClose = false;

					while (copyIter.hasNext()) {
						SpeedSample clusterSample = (SpeedSample) copyIter.next();
						//verify distance from samples already in cluster
						nextGeoPt = new GeoPoint(
								(int) (clusterSample.getLatitude() * 1E6d),
								(int) (clusterSample.getLongitude() * 1E6d));

						float dist[] = new float[3];
						// dist[0] receives the distance in meters, computed from coordinates
						// already truncated to whole microdegrees by the GeoPoint round trip.
						Location.distanceBetween(
								(double) geoPt.getLatitudeE6() / 1E6d,
								(double) geoPt.getLongitudeE6() / 1E6d,
								(double) nextGeoPt.getLatitudeE6() / 1E6d,
								(double) nextGeoPt.getLongitudeE6() / 1E6d,
								dist);
						// The int cast truncates, so 4.9 m counts as close while 5.0 m does not.
						if ((int) dist[0] < 5) {
							isClose = true;
							break;
						}
					}

					if (!isClose) {
						cluster.add(nextSample);
					}
				}
			}

			return cluster;

		}
	}

	/**
	 * Turns on region display rather than zooming to the markers, so the draw methods zoom to
	 * searchRadius and circle it.
	 */
	private void showOthersOverlay(List fbkSamples, MapController mapManager) {
		LinearLayout rlOthers = (LinearLayout) findViewById(IdRes.evnedex_maps_others);
		rlOthers.setSelected(true);
		othersSelected = true;
		
		MapMarkerOptions options = new MapMarkerOptions();
		options.showRegion();
		options.setOffset(0);
		
		drawSamples(fbkSamples, mapManager, options);
	}

	/**
	 * Draw only the mobile samples on the map
	 */
	final void drawMobileSamples(List samples, MapController mapManager,
			MapMarkerOptions options) {

		// clear overlay
		mapManager.clearOverlays();

		// One call per rating, where -1 collects the unrated samples; each call passes a fresh
		// filtered list.
		mapManager.addMarkers(filterSamples(samples, 401, 405),
				DrawableIds.marker_green, options);
		mapManager.addMarkers(filterSamples(samples, 402, 405),
				DrawableIds.marker_yellow, options);
		mapManager.addMarkers(filterSamples(samples, 403, 405),
				DrawableIds.marker_red, options);
		mapManager.addMarkers(filterSamples(samples, -1, 405),
				DrawableIds.marker_default, options);

		// Zooms one level past the level MapUtils gives for the radius, while the circle is drawn
		// with the unadjusted level.
		if (options.isRegionShown()) {
			// zoom to and mark the search region
			int regionRadius = searchRadius;
			int zoomLevel = MapUtils
					.getZoomLevelForRegionRadius(regionRadius);
			mapManager.setZoom(zoomLevel + 1);
			mapManager.drawRegionCircle(regionRadius, zoomLevel, getResources()
					.getColor(Colors.map_circle_red));
		}
	}

	/**
	 * Draw wifi and mobile samples on the map
	 */
	final void drawAllSamples(List samples, MapController mapManager,
			MapMarkerOptions options) {

		// clear overlay
		mapManager.clearOverlays();

		//draw all samples
		mapManager.addMarkers(filterSamples(samples, 401, 406),
				DrawableIds.marker_green_wifi, options);
		mapManager.addMarkers(filterSamples(samples, 402, 406),
				DrawableIds.marker_yellow_wifi, options);
		mapManager.addMarkers(filterSamples(samples, 403, 406),
				DrawableIds.marker_red_wifi, options);
		mapManager.addMarkers(filterSamples(samples, -1, 406),
				DrawableIds.marker_default_wifi, options);
		mapManager.addMarkers(filterSamples(samples, 401, 405),
				DrawableIds.marker_green, options);
		mapManager.addMarkers(filterSamples(samples, 402, 405),
				DrawableIds.marker_yellow, options);
		mapManager.addMarkers(filterSamples(samples, 403, 405),
				DrawableIds.marker_red, options);
		mapManager.addMarkers(filterSamples(samples, -1, 405),
				DrawableIds.marker_default, options);

		// Same region handling as in drawMobileSamples and drawWifiSamples; the three copies
		// change together.
		if (options.isRegionShown()) {
			// zoom to and mark the search region
			int regionRadius = searchRadius;
			int zoomLevel = MapUtils
					.getZoomLevelForRegionRadius(regionRadius);
			mapManager.setZoom(zoomLevel + 1);
			mapManager.drawRegionCircle(regionRadius, zoomLevel, getResources()
					.getColor(Colors.map_circle_red));
		}
	}

	/**
	 * Draw only the wifi samples on the map
	 */
	final void drawWifiSamples(List samples, MapController mapManager,
			MapMarkerOptions options) {

		// clear overlay
		mapManager.clearOverlays();

		mapManager.addMarkers(filterSamples(samples, 401, 406),
				DrawableIds.marker_green_wifi, options);
		mapManager.addMarkers(filterSamples(samples, 402, 406),
				DrawableIds.marker_yellow_wifi, options);
		mapManager.addMarkers(filterSamples(samples, 403, 406),
				DrawableIds.marker_red_wifi, options);
		mapManager.addMarkers(filterSamples(samples, -1, 406),
				DrawableIds.marker_default_wifi, options);

		if (options.isRegionShown()) {
			// zoom to and mark the search region
			int regionRadius = searchRadius;
			int zoomLevel = MapUtils
					.getZoomLevelForRegionRadius(regionRadius);
			mapManager.setZoom(zoomLevel + 1);
			mapManager.drawRegionCircle(regionRadius, zoomLevel, getResources()
					.getColor(Colors.map_circle_red));
		}
	}

	/**
	 * msg.obj must be non-null for 601, because its toString() becomes the JSON text. Returning
	 * false lets the Handler's own handleMessage run as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		String dlgtxt = getResources().getString(
				StringIds.evnedex_gui_statstmspeedtestsummary_no_feedback_available);
		if (msg.what == 601) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			feedbackSamples = parseFeedback(msg.obj.toString());
			if (feedbackSamples != null) {
				showOthersOverlay(feedbackSamples, mapManager);
			} else {
				//load local samples and display
				speedSamples = getSpeedSamples();
				showSamplesOnMap(speedSamples, mapManager);
				Toast.makeText(getApplicationContext(), dlgtxt, Toast.LENGTH_LONG).show();
			}
		} else if (msg.what == 502) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			//load local samples and display
			speedSamples = getSpeedSamples();
			showSamplesOnMap(speedSamples, mapManager);
			Toast.makeText(getApplicationContext(), dlgtxt, Toast.LENGTH_LONG).show();
		} else if (msg.what == 500) {
			// enable others
			setOthersEnabled(true);
			// Unlike 601 and 502, this path calls loadSamples directly, replacing the cache even
			// when it is non-empty.
			speedSamples = loadSamples();
			showSamplesOnMap(speedSamples, mapManager);
		} 
		
		return false;
	}

	@Override
	public void onBackPressed() {
		// The back key first closes an open popup, then leaves the crowd view for the local
		// samples, and finishes the activity only from the local view.
		if (mapManager != null && mapManager.isPopupShown()) {
			mapManager.hidePopup();
		} else {
			if (othersSelected) {
				//load local samples and display
				speedSamples = getSpeedSamples();
				showSamplesOnMap(speedSamples, mapManager);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before findViewById; the icons start at 80 % opacity.
		setContentView(LayoutIds.activity_speed_test_mapview);
		ImageView ivHistory = (ImageView) findViewById(IdRes.evnedex_maps_history_iv);
		ImageView ivOthers = (ImageView) findViewById(IdRes.evnedex_maps_others_iv);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ivHistory.setAlpha(204);
			ivOthers.setAlpha(204);
		} else {
			ivHistory.setColorFilter(Color.parseColor("#CCFFFFFF"),
					android.graphics.PorterDuff.Mode.SRC_IN);
			ivOthers.setColorFilter(Color.parseColor("#CCFFFFFF"),
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		mapManager = new MapController(this);
		mapManager.init();

		uiHandler = new Handler(this);
		// The handler is given to MapController before the first draw.
		MapController.setHandler(uiHandler);

		// load speed samples
		speedSamples = getSpeedSamples();
		showSamplesOnMap(speedSamples, mapManager);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		mapManager.onDestroy();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapManager.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		mapManager.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		DeviceLocationView.getInstance(this).refresh();
		mapManager.onResume();

		//when others' results are shown, reload them if the location has changed
		if (othersSelected) {
			Location newLocation = Monitor.getLastLocation();
			// The != compares references, so any different Location instance from Monitor triggers
			// a new request, even one at the same coordinates.
			if (newLocation != lastLocation) {
				requestFeedback(uiHandler);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mapManager.onSaveInstanceState();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Open the list view
	 */
	public void showListView(View view) {

		ActivityLauncher.start(HistoryMapActivity.this, History.class);
	}

	/**
	 * show crowd-sourced samples
	 */
	public void showOthers(View view) {
		// Toggles on the button's selected state: when unselected it shows the crowd view, from
		// cache if possible, and when selected it returns to the local samples.
		List fbkSamples;

		LinearLayout rlOthers = (LinearLayout) findViewById(IdRes.evnedex_maps_others);
		DialogBuilder dlg = new DialogBuilder();
		dlg.setStyle(DialogHelper.getProgressStyle());
		// requestFeedback replaces this dialog with its own before showing anything.
		progressDialog = DialogHelper.createDialog(this, dlg);

		if (!rlOthers.isSelected()) {
			if (feedbackSamples != null) {
				showOthersOverlay(feedbackSamples, mapManager);
			} else {
				requestFeedback(uiHandler);  
			}
		} else {
			//load local samples and display
			fbkSamples = getSpeedSamples();
			showSamplesOnMap(fbkSamples, mapManager);
		}

	}
}

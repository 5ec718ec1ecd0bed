package com.tm.speedtest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.activities.SpeedTestHistoryActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.tm.gui.MapViewOverlay;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Dialog;
import com.tm.view.R;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Map overlay that draws one colored marker per stored speedtest and, on tap, opens a summary
 * bubble and a feedback bar for the nearest one. Which markers appear depends on
 * mSelectedSpeedtests.
 */
public class HistoryMapViewOverlay extends MapViewOverlay {

	private static final String TAG = "RO." + HistoryMapViewOverlay.class.getSimpleName();

	/**
	 * SELECTION_BEST_SPEEDTESTS_ONLY indicates that only speedtests with a good rank shall be
	 * selected
	 */
	public static final int SELECTION_BEST_SPEEDTESTS_ONLY = 401;
	/**
	 * SELECTION_GOOD_SPEEDTESTS_ONLY indicates that only speedtests with a middle rank shall be
	 * selected
	 */
	public static final int SELECTION_GOOD_SPEEDTESTS_ONLY = 402;
	/**
	 * SELECTION_BAD_SPEEDTESTS_ONLY indicates that only speedtests with a bad rank shall be
	 * selected
	 */
	public static final int SELECTION_BAD_SPEEDTESTS_ONLY = 403;

	/**
	 * NO_SPEEDTEST_SELECTION indicates that no filter is applied and all speedtests are drawn
	 */
	public static final int NO_SPEEDTEST_SELECTION = 400;

	/**
	 * These rank values equal the SELECTION_* values, so a selection and the rank it filters for
	 * are the same number.
	 */
	private static final int SPEEDTEST_RANK_GOOD = 402;
	private static final int SPEEDTEST_RANK_BAD = 403;
	private static final int SPEEDTEST_RANK_BEST = 401;

	/**
	 * 400 is NO_SPEEDTEST_SELECTION, so all entries are drawn until drawSelectedEvents changes it.
	 */
	private int mSelectedSpeedtests = 400;

	/** NO_RANKING_POSSIBLE is used when a ranking of a speedtest cannot be calculated **/
	private static final int NO_RANKING_POSSIBLE = -1;

	List<SpeedtestEntry> mEntries;
	private MapController mMapController;
	/**
	 * Field initializers run after super(_activity) returns, so getMapActivity() must already give
	 * the activity by then; mCtx dereferences it on the next line.
	 */
	Activity mActivity = getMapActivity();
	private Context mCtx = mActivity.getApplicationContext();

	RelativeLayout rlt;
	RelativeLayout rlt_feed;

	HistoryMapViewOverlay(Activity _activity) {
		super(_activity);
	}
	
	@Override
	public void addMapController(MapController _mapControl){
		mMapController = _mapControl;
		// With a null controller the map is not centred on the data.
		if (mMapController!=null)
			setMapData();
	}

	/**
	 * Writes in the bitmap on received speedtest-data.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
						long when) {

		super.draw(canvas, mapView, shadow);

		List<SpeedtestEntry> entries;
		// The filter and its rankings are recomputed on every draw, since getDataForMapView does
		// not cache.
		entries = getDataForMapView();

		if (entries != null) {
			Bitmap bmp;
			for (SpeedtestEntry entry : entries) {
				double lat = entry.getLatitude();
				double lon = entry.getLongitude();

				// The cast truncates toward zero, e.g. 48.1234567 becomes 48123456.
				int latE6_helper  = (int) (1000000 * lat);
				int lonE6_helper = (int) (1000000 * lon);

				GeoPoint gp = new GeoPoint(latE6_helper,
						lonE6_helper);

				// A zero coordinate means "no location", so entries on the equator or the prime
				// meridian are not drawn either.
				if (gp.getLatitudeE6() != 0 && gp.getLongitudeE6() != 0) {

					/* Convert the location to screen pixels */
					Point screenPts = new Point();
					mapView.getProjection().toPixels(gp, screenPts);

					// getRanking only returns the four ranks handled in getBitMap, so bmp is never
					// null here. The bitmap is decoded again for every entry on every draw.
					bmp = getBitMap(entry);

					/*
					 * The bitmap is drawn above the location, so that its
					 * bottom edge marks the location
					 */
					canvas.drawBitmap(bmp, screenPts.x,
							screenPts.y - bmp.getHeight(), null);

				}

			}
		}

		return true;
	}

	
	/**
	 * function to add custum layout to overlay
	 * @param touchpoint
	 * @param mapView
	 */
	@Override
	public void openSummary(GeoPoint touchpoint,MapView mapView) {

			List<Double[][]> locations = new ArrayList<Double[][]>();
			List<SpeedtestEntry> entries;

			entries = getDataForMapView();
			if ((entries != null) && (entries.size() != 0)) {

				double lat;
				double lon;

				Double[][] latlon;

				for (SpeedtestEntry entry : entries) {
					// A 1x2 array per entry; index i in locations matches index i in entries.
					int[] dimensions = {1, 2};
					latlon = (Double[][]) Array.newInstance(Double.class, dimensions);
					latlon[0][0] = entry.getLatitude();
					latlon[0][1] = entry.getLongitude();
					locations.add(latlon);
				}
				
				int indexTargetPoint = getClosestLocation(mapView,touchpoint,locations);
				
				// -1 means no location was picked.
				if(indexTargetPoint!=-1){

					// zoom to point once by cliking on bubble
					lat = entries.get(indexTargetPoint).getLatitude();
					lon = entries.get(indexTargetPoint).getLongitude();
					
					int latE6_helper  = (int) (1000000 * lat);
					int lonE6_helper = (int) (1000000 * lon);

					GeoPoint targetPoint = new GeoPoint(
							latE6_helper,
							lonE6_helper);
					
					if (targetPoint != null) {
						
						// Unlike setMapData, one zero coordinate is enough to show the dialog
						// here.
						if ( targetPoint.getLatitudeE6() == 0
								|| targetPoint.getLongitudeE6() == 0) {
							
							showNoLocationDialog();
							
						} else {
							
							rlt = addBubbleSummary(entries.get(indexTargetPoint));
							int verticalOffset = getOverlayOffset();							 
							MapView.LayoutParams lp = new MapView.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT, targetPoint,0,
									verticalOffset, Gravity.CENTER);
							mapView.addView(rlt, lp);

							// Bubble and feedback bar are both anchored to targetPoint and told
							// apart only by their offsets.
							rlt_feed = addFeedbackOption(entries.get(indexTargetPoint), mapView);
							
							int[] nOffsets = getOverlayOffsetForFeedback();
							int nXOffset = nOffsets[0];
							int nYOffset = nOffsets[1];
							MapView.LayoutParams lp1 = new MapView.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT, targetPoint, nXOffset, nYOffset,
									Gravity.CENTER);
							mapView.addView(rlt_feed, lp1);


						}

						// Runs whether or not the dialog was shown.
						calibratedAnimationToPoint(mapView, targetPoint);
						
					}
				}
			}

	}

	/**
	 * This function displays the feedback relative layout in the map view and
	 * sets the listeners.
	 * @param entry		SpeedtestEntry : Information about the selected item.
	 * @return RelativeLayout : feedback view
	 */
	private RelativeLayout addFeedbackOption(final SpeedtestEntry entry, final MapView _mapView) {

		LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout _rlt_feed = (RelativeLayout)inflater.inflate(R.layout.elem_speedtest_mapview_overlay_feedback,null);
		
		/* Bundle with the speedtest details for the feedback */
		Bundle bundle = new Bundle();
		// Speeds and ping are truncated to int for the bundle.
		bundle.putInt("com.tm.speedtest.ul.measure", entry.getSpeedUpload());
		bundle.putInt("com.tm.speedtest.dl.measure", entry.getSpeed());
		bundle.putInt("com.tm.speedtest.ping.measure", (int) getPing(entry));
		bundle.putLong("com.tm.speedtest.time.timestamp", entry.time);

		bundle.putInt("com.tm.speedtest.dl.feedback", entry.getfbDL());
		bundle.putInt("com.tm.speedtest.ul.feedback", entry.getfbUL());
		bundle.putInt("com.tm.speedtest.ping.feedback", entry.getfbPing());

		bundle.putDouble("com.tm.speedtest.location.latitude", entry.getLatitude());
		bundle.putDouble("com.tm.speedtest.location.longitude", entry.getLongitude());

		bundle.putString("com.tm.speedtest.network.info", SpeedTestUtils.getNetworkOperator(entry));

		SpeedTestFeedback feedBack = new SpeedTestFeedback(bundle);

		ImageView ivfacebook = (ImageView) _rlt_feed.findViewById(R.id.facebook_icon);
		feedBack.addFacebookFeed(ivfacebook, mActivity);
		
		ImageView ivtwitter = (ImageView) _rlt_feed.findViewById(R.id.twitter_icon);
		feedBack.addTwitterFeed(ivtwitter);

		ImageView ivDelete = (ImageView) _rlt_feed.findViewById(R.id.trash_icon);
		ivDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				showDeleteEntryDialog(entry, _mapView);

			}
		});
		
		return _rlt_feed;
	}

	/**
	 * This function displays a dialog asking for removing a speedtest-value and removes it on request.
	 *
	 */
	private void showDeleteEntryDialog(final SpeedtestEntry entry, final MapView _mapView) {

		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View infoLayout = inflater.inflate(R.layout.dialog_speed_history_warning,
				(ViewGroup) mActivity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		TextView infoText = (TextView) infoLayout.findViewById(R.id.info_txt);
		infoText.setText(mCtx.getResources().getString(R.string.evnedex_speedo_history_clear_confirm));

		/* OK button*/
		Button btnOk = (Button) infoLayout.findViewById(R.id.info_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Deletion happens before the dialog is dismissed.
				deleteSelectedEntry(entry,_mapView);

				if (infoDialog != null) {
					infoDialog.dismiss();
				}

			}
		});

		/* Cancel button */
		Button btnCancel = (Button) infoLayout.findViewById(R.id.info_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (infoDialog != null) {
					infoDialog.dismiss();
				}

			}
		});

		infoDialog.show();

	}

	/**
	 * This function draws a bubble summary on map regards to key-feature measurements
	 * (Download,Upload,max-PingLatency) of the current entry
	 *
	 * @param entry
	 *            SpeedtestEntry : Information about the selected item.
	 * @return idreturn RelativeLayout : view bubble
	 */
	@SuppressLint("SimpleDateFormat")
	private RelativeLayout addBubbleSummary(final SpeedtestEntry entry) {

		LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout _rlt = (RelativeLayout)inflater.inflate(R.layout.elem_speedtest_mapview_overlay,null);
		
		/* Formater for date/time */
		SimpleDateFormat DATE_FORMATER = new SimpleDateFormat(
				"MMM dd  HH:mm");

		/* Number precision for latency values */
		String numberFormat = "%.1f";

		/* Date (Now use TIME from speedtest value) */
		long time = entry.getTime();
		// Formats in the device's default locale and time zone, e.g. "Mar 05  14:30".
		String strTime = DATE_FORMATER.format(new Date(time));
		TextView tv=(TextView)_rlt.findViewById(R.id.date_map);
		tv.setText(strTime);
		
		/* Network operator */
		String strNetwork = SpeedTestUtils.getNetworkOperator(entry);
		tv=(TextView)_rlt.findViewById(R.id.network_map);
		tv.setText(strNetwork);
		
		/* Max Download Speed */
		String strDownload = String.valueOf(entry.getSpeed());
		tv=(TextView)_rlt.findViewById(R.id.speed_map);
		tv.setText(strDownload);
		tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(entry.getSpeed(), entry.getfbDL(), false));
		
		/* Max Upload Speed */
		String strUpload = String.valueOf(entry.getSpeedUpload());
		tv=(TextView)_rlt.findViewById(R.id.speed_upload_map);
		tv.setText(strUpload);
		tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(entry.getSpeedUpload(), entry.getfbUL(), false));

		/* Ping Latency */
		double pingMin = getPing(entry);
		// Locale.US forces a dot as decimal separator, e.g. 12.5 shows as "12.5". The value is
		// whatever getPing picks, not a minimum.
		String strPingMax = String.format(Locale.US,numberFormat, pingMin);
		tv=(TextView)_rlt.findViewById(R.id.pingmax_map);
		tv.setText(strPingMax);
		// true marks this as a latency, where the color scale differs from the speed ones.
		tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor((int)pingMin, entry.getfbPing(), true));
		
		// set OnClickListener to bubble to show history-details onClick
		View.OnClickListener mapViewBubbleOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens History for the entry's time; the "toogle" key must match what History
				// reads.
				Intent startIntent = new Intent(mCtx, SpeedTestHistoryActivity.class);
				startIntent.putExtra("time",
						entry.getTime());
				startIntent.putExtra("toogle", true);
				mActivity.startActivity(startIntent);

			}

		};

		_rlt.setOnClickListener(mapViewBubbleOnClickListener);
		return _rlt;
	}

	/**
	 * This function displays a bitmap-image on map regards to key-feature measurements
	 * (Download,Upload,max-PingLatency)<br>
	 * 
	 * @param entry
	 *            SpeedtestEntry : Information about the selected item.
	 * @return idreturn Bitmap : bitmap representing the speedtest
	 */
	private Bitmap getBitMap(SpeedtestEntry entry) {
		Bitmap bmp = null;

		int rank = getRanking(entry);

		Resources res = mCtx.getResources();

		if (rank == NO_RANKING_POSSIBLE) {
			bmp = BitmapFactory.decodeResource(res, R.drawable.marker_default);
		}

		else if (rank == SPEEDTEST_RANK_BAD) {
			bmp = BitmapFactory.decodeResource(res, R.drawable.marker_red);

		}

		else if (rank == SPEEDTEST_RANK_GOOD) {
			bmp = BitmapFactory.decodeResource(res, R.drawable.marker_yellow);

		}

		else if (rank == SPEEDTEST_RANK_BEST) {
			bmp = BitmapFactory.decodeResource(res, R.drawable.marker_green);
		}

		return bmp;
	}

	/**
	 * This function gets the ping-latency for each speedtest-measurement of the current entry
	 *
	 * @param entry
	 * @return double ping-latency
	 */
	private double getPing(SpeedtestEntry entry) {

		// getMin() packs two values: the HTTP ping in the multiples of 100000 and the ping in the
		// remainder. E.g. 4200012.5 gives httpPing 42 and pingValue 12.5.
		double combinedValue = entry.getMin();
		int httpPing = (int) (combinedValue / 100000);
		double pingValue = combinedValue - 100000 * httpPing;
		boolean addHttpPing = true;

		/* No ping value available */
		if (pingValue == 0) {
			addHttpPing = false;
		}
		
		/* Check if Ping > HttpPing */
		else if (httpPing > 0) {
			if (pingValue > httpPing) {
				addHttpPing = false;
			}
		}
		
		if (addHttpPing == false) {
			pingValue = httpPing;
		}

		return pingValue;

	}

	/**
	 * This function returns a ranking value regards to the calculated quality by using the 
	 * the measurements for download, upload and ping-latency<br>
	 *
	 * @param entry
	 *            SpeedtestEntry : Information about the selected item.
	 * @return id idreturn int representing the rank <br>
	 * 			(Only used for the history map view to draw correct color-markers)
	 */
	private int getRanking(SpeedtestEntry entry) {

		int nRanking = NO_RANKING_POSSIBLE;

		int nDownloadRanking = SpeedTestUtils.getRanking(
				entry.getSpeed(), entry.getfbDL(), false);
		int nUploadRanking = SpeedTestUtils.getRanking(
				entry.getSpeedUpload(), entry.getfbUL(), false);
		int nPingRanking = SpeedTestUtils.getRanking(
				(int) getPing(entry), entry.getfbPing(), true);

		// The sum is only used when all three rankings are available.
		int nSum = (nDownloadRanking + nUploadRanking + nPingRanking);

		/* We do not add rankings which are not available */
		if (nDownloadRanking == NO_RANKING_POSSIBLE
				|| nUploadRanking == NO_RANKING_POSSIBLE
				|| nPingRanking == NO_RANKING_POSSIBLE) {

			nRanking = NO_RANKING_POSSIBLE;
		}

		/* Sum of all rankings */
		else {

			/* Bad ranking */
			if (nSum <= 2) {
				nRanking = SPEEDTEST_RANK_BAD;
			}

			/* Good ranking */
			else if (nSum <= 6 && nSum > 2) {
				nRanking = SPEEDTEST_RANK_GOOD;
			}
			
			/* Best ranking */
			else if (nSum > 6) {
				nRanking = SPEEDTEST_RANK_BEST;

			}

		}

		return nRanking;
	}

	/**
	 * This function move map to received speedtest-data.
	 */
	private void setMapData(){
		
		List<SpeedtestEntry> entries;
		entries = getDataForMapView();
		
		if (entries!=null && !entries.isEmpty()){
					
			// The map centres on the first entry only.
			int latE6_helper  = (int) (1000000 * entries.get(0).getLatitude());
			int lonE6_helper = (int) (1000000 * entries.get(0).getLongitude());
			
			GeoPoint gp_helper = new GeoPoint(latE6_helper,lonE6_helper);
			mMapController.animateTo(gp_helper);
			
			// The dialog needs both coordinates zero, and animateTo has already run by then.
			if ( gp_helper.getLatitudeE6() == 0
					&& gp_helper.getLongitudeE6() == 0) {
				
				showNoLocationDialog();
				
			} 
			
		}
	}

	/**
	 * This function deletes a selected speedtest from list and from history
	 *
	 */
	private void deleteSelectedEntry(SpeedtestEntry entry, MapView mapView){

		List<SpeedtestEntry> entries = mEntries;

		if (entries != null) {

			/* Remove the selected entry */
			entries.remove(entry);

		}

		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		SpeedtestEntry[] storedEntries = tmCore.getSpeedtestEntries(0);

		/* Reset all speedtests */
		tmCore.resetSpeedTestHistory();

		/* Set the speedtest list */
		boolean removed = false;
		if (storedEntries != null) {
			for (int i = storedEntries.length - 1; i >= 0; i--) {
				SpeedtestEntry indexEntry = storedEntries[i];
				if (!removed && indexEntry.getTime() == entry.getTime()) {
					removed = true;
					continue;
				}
				tmCore.saveSpeedTest(indexEntry);
			}
		}
		
		// Removing all child views closes the open bubble and feedback bar; invalidate redraws the
		// markers without the deleted entry.
		mapView.removeAllViews();
		mapView.invalidate();

	}

	/**
	 * This function set the variable mSelectedSpeedtests indicating which speedtest shall be drawn.
	 *
	 */
	@Override
	public void drawSelectedEvents(List<Integer> selections) {
		
		// Checks run in order, so when several values are present the last match wins (bad over
		// good over best over none). A null or unmatched list leaves the selection unchanged.
		if(selections!=null){
			
			if (selections.contains(NO_SPEEDTEST_SELECTION)) {
				mSelectedSpeedtests = NO_SPEEDTEST_SELECTION;
			}
			
			if (selections.contains(SELECTION_BEST_SPEEDTESTS_ONLY)) {
				mSelectedSpeedtests = SELECTION_BEST_SPEEDTESTS_ONLY;
			}

			if (selections.contains(SELECTION_GOOD_SPEEDTESTS_ONLY)) {
				mSelectedSpeedtests = SELECTION_GOOD_SPEEDTESTS_ONLY;
			}

			if (selections.contains(SELECTION_BAD_SPEEDTESTS_ONLY)) {
				mSelectedSpeedtests = SELECTION_BAD_SPEEDTESTS_ONLY;
			}

		}
		
	}

	/**
	 * This function returns a list of speedtests which shall be drawn regarding the current
	 * selection.<br>
	 * The selection can be i.e. best, good or bad speedtests.<br>
	 * Default: returns all speedtests
	 *
	 * @return List<SpeedtestEntry> : list with selected speedtests
	 */
	private List<SpeedtestEntry> getDataForMapView() {

		List<SpeedtestEntry> entries;

		try {

			switch (mSelectedSpeedtests) {

				case NO_SPEEDTEST_SELECTION: {

					entries = mEntries;

					break;
				}

				case SELECTION_BEST_SPEEDTESTS_ONLY: {

					entries = getSelectedEntries(mEntries, SPEEDTEST_RANK_BEST);
					break;
				}

				case SELECTION_GOOD_SPEEDTESTS_ONLY: {

					entries = getSelectedEntries(mEntries, SPEEDTEST_RANK_GOOD);
					break;
				}

				case SELECTION_BAD_SPEEDTESTS_ONLY: {

					entries = getSelectedEntries(mEntries, SPEEDTEST_RANK_BAD);
					break;
				}

				default:  {

					entries = mEntries;
					break;
				}

			}


		} catch (Exception e) {

				// On any failure the unfiltered list is shown rather than none.
				TMCoreMediator.onException(e);
				entries = mEntries;

		}

		return entries;

	}

	/**
	 * This function returns a list of speedtests which shall be drawn regarding the current
	 * selection<br>
	 * <401> Best speedtests shall be drawn only<br>
	 * <402> Middle rank speedtests shall be drawn only<br>
	 * <403> Bad speedtests shall be drawn only<br>
	 *
	 * @param unselectedEntries List<SpeedtestEntry> : complete list of speedtests
	 * @param nSelectedSpeedtestRank : rank of speedtests which shall be selected <br>
	 * 						In other words this value indicates which speedtests shall be drawn.
	 * @return List<SpeedtestEntry> : list with selected speedtests
	 */
	private List<SpeedtestEntry> getSelectedEntries (
			List<SpeedtestEntry> unselectedEntries,
			int nSelectedSpeedtestRank) {

		List<SpeedtestEntry> selectedEntries = new ArrayList<SpeedtestEntry>();

		// A null input gives null, an empty input gives an empty list.
		if (unselectedEntries == null) {
			selectedEntries = null;
		}else {

			for (SpeedtestEntry entry : unselectedEntries) {

				int rank = getRanking(entry);

				//Only add entries with a ranking equal the selected ranking
				if (rank ==  nSelectedSpeedtestRank) {

					selectedEntries.add(entry);
				}
			}
		}

		return selectedEntries;
	}

	/**
	 * Keeps only stored entries whose time equals ts; the list may end up empty. If nothing is
	 * stored, mEntries is left unchanged.
	 */
	public void setDataSingleItem(long ts) {

		SpeedtestEntry []_entries = TMCoreMediator.getInstance().getSpeedtestEntries(0);

		if(_entries!=null && _entries.length > 0) {
			
			mEntries = new ArrayList<SpeedtestEntry>();

			for(SpeedtestEntry _entry : _entries){
				if ((_entry.getTime() == ts) )
					mEntries.add(_entry);
			}

		}
	}

	/**
	 * Loads at most the first 100 stored entries, dropping any within 5 m of one already kept, so
	 * the earlier entry wins. If nothing is stored, mEntries is left unchanged.
	 */
	public void setData() {
		
		SpeedtestEntry []_entries = TMCoreMediator.getInstance().getSpeedtestEntries(0);

		if(_entries!=null && _entries.length > 0) {
			
			List<SpeedtestEntry> entries = new ArrayList<SpeedtestEntry>();

			if (_entries.length > 100) {
				for(int i=0;i<100;i++)
					entries.add(_entries[i]);
			} else {
				for(int i=0;i<_entries.length;i++)
					entries.add(_entries[i]);
			}

			mEntries = new ArrayList<SpeedtestEntry>();

			for (SpeedtestEntry entry_entries : entries) {

				if (mEntries.size() == 0) {
					mEntries.add(entry_entries);
					continue;
				}

				int latE6_helper = (int) (1000000 * entry_entries.getLatitude());
				int lonE6_helper = (int) (1000000 * entry_entries.getLongitude());

				GeoPoint gp_entries = new GeoPoint(latE6_helper,
						lonE6_helper);

				float[] results = new float[3];

				boolean pointIsAlreadySet = false;

				for (SpeedtestEntry entry_mEntries : mEntries) {

					latE6_helper = (int) (1000000 * entry_mEntries.getLatitude());
					lonE6_helper = (int) (1000000 * entry_mEntries.getLongitude());

					GeoPoint gp_mEntries = new GeoPoint(
							latE6_helper,
							lonE6_helper);

					// Distance is measured in metres on the E6-truncated coordinates; results[0]
					// holds it.
					Location.distanceBetween(
							gp_entries.getLatitudeE6() / 1E6,
							gp_entries.getLongitudeE6() / 1E6,
							gp_mEntries.getLatitudeE6() / 1E6,
							gp_mEntries.getLongitudeE6() / 1E6, results);


					/* Min. distance between two points, otherwise they will not be set */
					final int fMinDistance = (int) (results[0]);

					// The truncated distance is below 5 only when the real distance is under 5.0
					// m, e.g. 4.9 m becomes 4 and is dropped.
					if (fMinDistance < 5) {

						pointIsAlreadySet = true;
						break;
					}

				}

				if (pointIsAlreadySet == false) {
					mEntries.add(entry_entries);

				}
			}
		}
	}
	
	private void showNoLocationDialog() {

		String title = mCtx.getResources().getString(R.string.evnedex_speedo_alert_no_location_title);
		String content = mCtx.getString(R.string.evnedex_speedo_alert_no_location_text);
		Dialog.showDialogGeneralHint(mActivity, title, content);

	}


}

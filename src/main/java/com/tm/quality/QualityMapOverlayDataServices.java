/*
 * Draws the failed connection setups reported by TMMonitor as markers on a map. When a map
 * controller is supplied, setMapData merges entries that lie less than 2 m apart into the first
 * one, counts them, and keeps two lists whose indexes match: the kept setups and their counts.
 * draw puts a marker on each kept entry. openSummary finds the kept entry closest to a touch and
 * opens a bubble with its count and time, so both lists must be filled before a touch can show
 * anything.
 */
package com.tm.quality;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.tm.gui.MapViewOverlay;
import com.tm.monitoring.ConnectionSetup;
import com.tm.monitoring.TMMonitor;
import com.tm.util.Dialog;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class QualityMapOverlayDataServices extends MapViewOverlay
{
	private static final String TAG = "RO.Quality.MapViewOverlayDataServices";
	
	/**
	 * Field initializers run after super(_activity) returns, so these read the activity that the
	 * base class holds at that point.
	 */
	private Activity mActivity = getMapActivity();
	private Context mCtx = getMapActivity().getApplicationContext();
	private MapController mMapController;
	
	/**
	 * Same index as mNumOfOccurence; both stay null until setMapData has found data.
	 */
	private List<ConnectionSetup> mClearedConnectionSetups;
	private List<Integer> mNumOfOccurence;
	
	/**
	 * Month abbreviation, day, two spaces, then 24-hour time, in the default locale.
	 */
	private static final SimpleDateFormat DATE_FORMATER =
		new SimpleDateFormat("MMM dd  HH:mm");
	
	// ///////// Quality Feedback /////////////////////
	QualityMapOverlayDataServices(Activity _activity)
	{
		super(_activity);
	}
	
	@Override
	public void addMapController(MapController _mapControl)
	{
		mMapController = _mapControl;
		// The data is rebuilt each time a non-null controller is passed in; a null controller
		// leaves the earlier lists unchanged.
		if (mMapController != null)
			setMapData();
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		super.draw(canvas, mapView, shadow);
		
		List<ConnectionSetup> setups = getClearedConnectionSetups();
		if (setups != null)
		{
			for (Iterator<ConnectionSetup> it = setups.iterator();
				it.hasNext();)
			{
				ConnectionSetup setup_helper = it.next();
				long geolocationEncoded = setup_helper.getGeoLocation();
				// Decoded degrees are scaled to microdegrees and truncated, e.g. 48.1234567
				// becomes 48123456.
				int latE6_helper = (int)(Tools
					.decodeLat(geolocationEncoded) * 1E6);
				int lonE6_helper = (int)(Tools
					.decodeLon(geolocationEncoded) * 1E6);
				GeoPoint gp = new GeoPoint(latE6_helper, lonE6_helper);
				// check if there is a vaild data
				if (gp.getLatitudeE6() != 0 && gp.getLongitudeE6() != 0)
				{
					// //////// draw icon //////////
					Point screenPts = new Point();
					Projection projection = mapView.getProjection();
					projection.toPixels(gp, screenPts);
					
					Bitmap bmp = getBitMap();
					// Subtracting the bitmap height puts the marker's bottom-left corner on the
					// location.
					canvas.drawBitmap(bmp, screenPts.x, screenPts.y
							- bmp.getHeight(), null);
				}
			}
		}
		return true;
	}
	
	/**
	 * open-up the summary upon spot selection (user touched it)
	 * 
	 * @param touchpoint
	 *            touched point
	 */
	@Override
	public void openSummary(GeoPoint touchpoint, MapView mapView)
	{
		// ///// Enumerate all locations (from data objects) ///////////
		List<Double[][]> locations = new ArrayList<Double[][]>();
		List<ConnectionSetup> setups = getClearedConnectionSetups();
		if (setups != null)
		{
			for (Iterator<ConnectionSetup> it = setups.iterator();
				it.hasNext();)
			{
				ConnectionSetup setup = it.next();
				// Builds a Double[1][2] in which row 0 holds latitude and longitude. Entries are
				// added in list order, so an index into locations is also an index into setups.
				int[] is = { 1, 2 };
				Double[][] latlon =
					(Double[][])Array.newInstance(Double.class, is);
				latlon[0][0] = Tools.decodeLat(setup.getGeoLocation());
				latlon[0][1] = Tools.decodeLon(setup.getGeoLocation());
				locations.add(latlon);
			}
				
			// ///////// Find the location closest to the touched
			// point /////////////
			
			int indexTargetPoint =
				getClosestLocation(mapView, touchpoint, locations);
			
			// -1 means no location was chosen, and no bubble is shown.
			if (indexTargetPoint != -1)
			{
				// ////// pass on the summary data into the bubble
				// ////////////////
				final long targetGeolocation =
					setups.get(indexTargetPoint).getGeoLocation();
				final int latE6_helper = (int)(Tools
					.decodeLat(targetGeolocation) * 1E6);
				final int lonE6_helper = (int)(Tools
					.decodeLon(targetGeolocation) * 1E6);
				final GeoPoint targetPoint =
					new GeoPoint(latE6_helper, lonE6_helper);
				
				if (targetPoint != null)
				{
					// check if there is a vaild data
					if (targetPoint.getLatitudeE6() != 0 &&
						targetPoint.getLongitudeE6() != 0)
					{
						// ////////////// sort data for bubble view when
						// selected
						LayoutInflater inflater =
							(LayoutInflater)mCtx.getSystemService("layout_inflater");
						RelativeLayout rlt = (RelativeLayout)inflater
							.inflate(R.layout.elem_quality_mapview_overlay,
								null);
						// The index is valid for the count list as well, because both lists were
						// filled together in setMapData.
						setBubbleSummary(rlt, indexTargetPoint);
						int verticalOffset = getOverlayOffset();
						// The bubble is anchored at the geographic point, centred and moved
						// vertically by the base class's offset.
						MapView.LayoutParams lp =
							new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT,
								targetPoint, 0, verticalOffset,
								MapView.LayoutParams.CENTER);
						mapView.addView(rlt, lp);
					}
					else
						showNoLocationDialog();
					// Runs whether or not the location was valid.
					calibratedAnimationToPoint(mapView, targetPoint);
				}
			}
		}
	}
	
	/**
	 * fill the summary pop-up view with the spot data
	 * (title, number of occurrences and date)
	 * 
	 */
	private void setBubbleSummary(RelativeLayout rlt, int indexTargetPoint)
	{
		final ConnectionSetup setup =
			getClearedConnectionSetups().get(indexTargetPoint);
		
		// load data
		final long time = setup.getTs();
		// format date
		final String strTime = DATE_FORMATER.format(new Date(time));
		// The number of setups merged into this marker, including the entry itself.
		final int nNumOfOccurence =
			getNumOfOccurence().get(indexTargetPoint);
		
		TextView tv = (TextView)rlt.findViewById(R.id.title);
		tv.setText(mCtx
			.getString(R.string.evnedex_quality_localized_data_failures));
		TextView tv1 = (TextView)rlt.findViewById(R.id.countTxt);
		tv1.setText("" + nNumOfOccurence);
		TextView tv2 = (TextView)rlt.findViewById(R.id.dateTxt);
		tv2.setText(strTime);
	}
	
	private Bitmap getBitMap()
	{
		return BitmapFactory.decodeResource(mCtx.getResources(),
			R.drawable.marker_default);
	}
	
	private void setMapData()
	{
		// get the failed connection setups
		List<ConnectionSetup> setups = getDataForMapView();

		if (setups != null && setups.size() > 0)
		{
			// //////////////////////////////////////////////////////////
			// iterate over all entries and count the occurrence of each
			// identically markers (location is the same)
			// //////////////////////////////////////////////////////////

			List<ConnectionSetup> setupsCleared = new ArrayList<ConnectionSetup>();

			List<Integer> numOfOccurence = new ArrayList<Integer>();
			List<Integer> numOfOccurenceCleared =
				new ArrayList<Integer>();
			List<Integer> InvalidEntries = new ArrayList<Integer>();

			// distanceBetween writes the distance in metres to index 0 and the bearings to 1 and
			// 2.
			float results[] = new float[3];

			int lat_helper;
			int lon_helper;
			int nextlat_helper;
			int nextlon_helper;

			int count;

			for (int i = 0; i < setups.size(); i++)
			{
				// initiate search
				count = 1;
				long geolocationEncoded =
					setups.get(i).getGeoLocation();
				lat_helper =
					(int)(Tools.decodeLat(geolocationEncoded) * 1E6);
				lon_helper =
					(int)(Tools.decodeLon(geolocationEncoded) * 1E6);
				
				// Each entry is compared only with later ones, so the entry at index 0 is never
				// marked and setupsCleared always has at least one element when setups is not
				// empty.
				for (int idx = i + 1; idx < setups.size(); idx++)
				{

					long nextGeolocationEncoded =
						setups.get(idx).getGeoLocation();
					nextlat_helper = (int)(Tools
						.decodeLat(nextGeolocationEncoded) * 1E6);
					nextlon_helper = (int)(Tools
						.decodeLon(nextGeolocationEncoded) * 1E6);

					Location.distanceBetween(lat_helper
						/ 1E6, lon_helper / 1E6, nextlat_helper / 1E6,
						nextlon_helper / 1E6, results);

					// The distance is truncated before the test, so this means less than 2.0 m.
					// Example: B 1 m from A and C 1.5 m from A gives A a count of 3 and marks B
					// and C; B still gets its own count of 2, but it is discarded with B.
					if ((int)results[0] < 2)
					{
						if (!InvalidEntries.contains(idx))
							InvalidEntries.add(idx);
						count++;
					}
				}
				numOfOccurence.add(count);
			}

			try
			{
				//////////////////////////////////////////
				// Eliminate duplicate entries
				//////////////////////////////////////////
				for (int j = 0; j < setups.size(); j++)
				{
					int i = 0;
					// Keeps the first entry of each cluster together with its count.
					if (!InvalidEntries.contains(j))
					{
						numOfOccurenceCleared.add(numOfOccurence
							.get(j));
						setupsCleared.add(setups
							.get(j));
						
						i++;
					}
				}
			}
			catch (Exception e)
			{
				LOG.stackTrace(TAG, e);
			}
			// ////////////////////////////////////////
			
			setClearedConnectionSetups(setupsCleared);
			setNumOfOccurence(numOfOccurenceCleared);

			// Centres the map on the last kept entry.
			final long geolocationEncoded =
				setupsCleared.get(setupsCleared.size() - 1)
					.getGeoLocation();
			final int latE6_helper = (int)(Tools
				.decodeLat(geolocationEncoded) * 1E6);
			final int lonE6_helper = (int)(Tools
				.decodeLon(geolocationEncoded) * 1E6);
			final GeoPoint gp_helper =
				new GeoPoint(latE6_helper, lonE6_helper);
			mMapController.animateTo(gp_helper);
			// check if there is a vaild data
			if (gp_helper.getLatitudeE6() == 0 &&
				gp_helper.getLongitudeE6() == 0)
				showNoLocationDialog();

		}
	}
	
	public List<Integer> getNumOfOccurence()
	{
		return mNumOfOccurence;
	}
	
	public void setNumOfOccurence(List<Integer> _mNumOfOccurence)
	{
		this.mNumOfOccurence = _mNumOfOccurence;
	}
	
	public List<ConnectionSetup> getClearedConnectionSetups()
	{
		return mClearedConnectionSetups;
	}
	
	public void setClearedConnectionSetups(
		List<ConnectionSetup> _mClearedConnectionSetups)
	{
		this.mClearedConnectionSetups = _mClearedConnectionSetups;
	}
	
	private List<ConnectionSetup> getDataForMapView()
	{
		return TMMonitor.getConnSetupsFailed();
	}
	
	/**
	 * Display error because no location was found
	 * 
	 */
	private void showNoLocationDialog()
	{
		final String title =
			mCtx.getResources().getString(
				R.string.evnedex_speedo_alert_no_location_title);
		final String content =
			mCtx.getString(R.string.evnedex_speedo_alert_no_location_text);
		Dialog.showDialogGeneralHint(mActivity, title, content);
	}
}

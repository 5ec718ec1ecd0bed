/*
 * Map overlay that turns a short tap into a call to openSummary with the tapped map position, plus
 * helpers used by map screens: finding which result point lies within a zoom-scaled distance of a
 * position, reading the last known device position as a GeoPoint, choosing offsets by screen
 * density, and animating the map so a point lands offset from the centre. onTouchEvent stores the
 * touch-down time in a field that the matching touch-up reads. openSummary, clearMapViewOverlay
 * and drawSelectedEvents have empty bodies, so a tap does nothing further unless they are
 * overridden.
 */
package com.tm.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.ToolsApi;

import java.util.List;

public class MapViewOverlay extends Overlay {
	private MapController mMapController;
	private Activity mActivity;
	/**
	 * Time of the last touch-down in milliseconds; reset to 0 after every touch-up.
	 */
	private long initialclicktime = 0;
	
	public MapViewOverlay(Activity _activity)
	{
		mActivity = _activity;
	}
	public void addMapController(MapController _mapControl)
	{
		mMapController = _mapControl;
	}
	public Activity getMapActivity()
	{
		return mActivity;
	}
	
	/**
	 * Touch-down removes the map's child views and records the time. A touch-up within 200 ms of
	 * it counts as a tap, and the tap's pixel is converted to a map position. Returning false
	 * leaves the event to other overlays and to the map itself.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// Remove all popups on touch down
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			initialclicktime = System.currentTimeMillis();
		  mapView.removeAllViews();
		}	
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if(System.currentTimeMillis() - initialclicktime < 200)
			{	
				GeoPoint p = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());					
				openSummary(p, mapView);
				initialclicktime = 0;
			}
			else
				initialclicktime = 0;
		}		
		return false;
	}
	
	public void openSummary(GeoPoint _gp, MapView _mapView)
	{	
	}
	
	public void clearMapViewOverlay()
	{	
	}
	
	/**
	 * Returns null for null or empty results, -1 when no point is near enough, and otherwise an
	 * index. Only the first pair of each entry is read, with [0][0] as latitude and [0][1] as
	 * longitude. The threshold starts at 6 metres and doubles for each zoom level below the
	 * maximum: max zoom 21 at zoom 18 gives 6*2^3 = 48 metres.
	 */
	public Integer getClosestLocation(MapView _mapView, GeoPoint _g, List<Double[][]> _results)
	{
		Integer closestPos = null;
		int fMinDistance;
		int maxZoom = _mapView.getMaxZoomLevel();
		int currentZoom = _mapView.getZoomLevel();
		long numPixels = 6;
		long distanceToGeoPoint = numPixels;
		if (Math.abs(maxZoom - currentZoom) >= 1)
		{
			distanceToGeoPoint = numPixels*((long) Math.pow(2, (maxZoom - currentZoom)));	
		}
			   
	    if (_results == null || _results.size() == 0)
	    	return closestPos;
	    
	    // -1 when no location is close enough
	    closestPos = -1;
	    
	    // Coordinates pass through the integer microdegree form, so they are truncated to six
	    // decimal places before the distance is measured.
	    double lat = _results.get(0)[0][0];
	    double lon = _results.get(0)[0][1];
	    int latE6_helper = (int)(lat * 1E6);
	    int lonE6_helper = (int)(lon * 1E6);

	    float results[] = new float[3];
	    Location.distanceBetween(_g.getLatitudeE6()/1E6, _g.getLongitudeE6()/ 1E6, latE6_helper/1E6, lonE6_helper/1E6, results);
	    fMinDistance = (int)results[0];
	    
	    if (fMinDistance  < distanceToGeoPoint)
	    {
	    	closestPos = 0;
	    }
	    	    
	    for (int i = 1; i < _results.size(); i++)
	    {
	    	lat = _results.get(i)[0][0];
		    lon = _results.get(i)[0][1];
		    latE6_helper = (int)(lat * 1E6);
		    lonE6_helper = (int)(lon * 1E6);
		    
			Location.distanceBetween(_g.getLatitudeE6()/1E6, _g.getLongitudeE6()/1E6, latE6_helper/1E6, lonE6_helper/1E6, results);
			// Only a distance strictly smaller than the stored minimum replaces it, and that
			// minimum is truncated to whole metres. The index is recorded only when the new
			// minimum is also under the threshold.
			if (results[0] < fMinDistance)
			{
			    fMinDistance = (int)results[0];	
			    if (fMinDistance  < distanceToGeoPoint)
			    	closestPos = i;			    
			}			
		}
		
	    return closestPos;
	}
	
	public void drawSelectedEvents(List<Integer> _selection)
	{	
	}
	
	public void onBackPressed()
	{
		mActivity.finish();
	}
	
	/**
	 * Null when there is no last known location. Otherwise the location is truncated into
	 * microdegree integers.
	 */
	public GeoPoint getGp_my_current_position()
	{
		GeoPoint gp = null;
		Location currentLocation = ToolsApi.getLastKnownLocation();

		if(currentLocation != null)
	    {
			double lat = currentLocation.getLatitude();
		    double lon = currentLocation.getLongitude();
		    
			int latE6_helper = (int)(lat * 1E6);
			int lonE6_helper = (int)(lon * 1E6);
			
			gp = new GeoPoint(latE6_helper, lonE6_helper);
	    } 
		return gp;
	}	
	
	/**
	 * Picks a negative vertical offset by screen density bucket. Any density other than the five
	 * listed falls back to the XXHIGH value.
	 */
	public static int getOverlayOffset()
	{
		final DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm;
		Context con = TMCoreMediator.getAppContext();
		TMCoreMediator.getAppContext();
		wm = (WindowManager)con.getSystemService(Context.WINDOW_SERVICE);
		
		wm.getDefaultDisplay().getMetrics(metrics);

		switch(metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW: return -67;
			case DisplayMetrics.DENSITY_MEDIUM: return -100;
			case DisplayMetrics.DENSITY_HIGH: return -150;			
			case DisplayMetrics.DENSITY_XHIGH: return -200;			
			case DisplayMetrics.DENSITY_XXHIGH: return -300;
			default: return -300;
		}
	}
	
	/**
	 * Returns a two-element offset pair chosen by density bucket. Unlisted densities share the
	 * XXHIGH pair.
	 */
	public static int[] getOverlayOffsetForFeedback()
	{
		int[] nOffsets = new int[2];
		final DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm;
		Context con = TMCoreMediator.getAppContext();
		TMCoreMediator.getAppContext();
		wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(metrics);

		// get the rounded y-offset
		switch (metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:

				nOffsets[0] = 67;
				nOffsets[1] = 19;				
				break;
			case DisplayMetrics.DENSITY_MEDIUM:

				nOffsets[0] = 90;
				nOffsets[1] = 25;								
				break;
				
			case DisplayMetrics.DENSITY_HIGH: 

				nOffsets[0] = 135;
				nOffsets[1] = 38;								
				break;
				
			case DisplayMetrics.DENSITY_XHIGH: 

				nOffsets[0] = 180;
				nOffsets[1] = 51;								
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH: 
				nOffsets[0] = 270;
				nOffsets[1] = 76;				
				break;
				
			default:
				nOffsets[0] = 270;
				nOffsets[1] = 76;				
				break;
		}

		return nOffsets;
	}
	
	public void calibratedAnimationToPoint(MapView _map, GeoPoint _g)
	{
		// shift the target point by half of the overlay offset before animating to it
		Point p = new Point();		
		_map.getProjection().toPixels(_g, p);
		int verticalOffset_half = getOverlayOffset();
		// The offset is negative, so adding half of it moves the pixel up the screen; at medium
		// density y drops by 50. Centring the map on the shifted point leaves the original point
		// 50 pixels below the centre.
		p.y = p.y + (verticalOffset_half/2);
		GeoPoint gp_new = _map.getProjection().fromPixels(p.x, p.y);
		_map.getController().animateTo(gp_new);
	}
}

/*
 * Shows one saved speed test as a pushpin on a Google map. When the map is built, the entry whose
 * time matches the "date" extra is looked up and kept as the only element of entries, with its
 * point in geopoints at the same index. A MapOverlay then colors the pin from the entry's
 * rankings. On a short tap near the pin it shows a summary bubble and a second bubble with
 * Facebook and Twitter share actions. The overlay reads entries, geopoints, invalidEntries and
 * nSpeedtestEntry, so setMapViewForSinglePoint must fill them before the overlay draws or handles
 * touches.
 */
package com.tm.speedtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.client.PostToWall;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class History_Single_MapView extends MapActivity{
	
	/**
	 * Formats the bubble date in the default locale; the pattern has two spaces between day and
	 * time.
	 */
	private static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("MMM dd  HH:mm");
	/**
	 * Ping is shown with one decimal, formatted with Locale.US so the separator is always a dot.
	 */
	private static String numberFormat = "%.1f";

	private MapView mapView;
	private GeoPoint gp;
	private MapController mapControl;
	private List<GeoPoint> geopoints;
	private ViewGroup viewgroup;
	/**
	 * Position of the matching entry. It stays 0 when no time matches, and the last match wins
	 * when several share the time, because the search loop does not break.
	 */
	private int index;
	protected AlertDialog infoDialog;
    /**
     * Indices of geopoints to skip when drawing and when searching for the closest marker. It only
     * ever holds -1, which matches no index.
     */
    private List<Integer> invalidEntries;
    /**
     * After setup it holds exactly one entry, so entries[i] and geopoints.get(i) always describe
     * the same test.
     */
    SpeedtestEntry[] entries;
	Intent tweetIntent;
	Intent mySpeeds;

	private static final String TAG = "RO.Speedtest.History_Single_MapView";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.speedtest_history_single_mapview);
	}
	@Override
	protected void onStart(){
		super.onStart();
		// onStart runs again after every onStop, so the null check builds and attaches the map
		// only once. Failures are only logged, for example an empty entry list that makes index 0
		// out of range.
		try{
			if(mapView == null)
				setMapViewForSinglePoint();
		}
		catch(Exception e){
			LOG.ee(TAG, e.toString());
		}
	}

	@Override
    public void onBackPressed() {
		finish();		
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Detaches the map before teardown. Exceptions are swallowed because viewgroup or mapView
		// is still null when setup failed in onStart.
		try{
			viewgroup.removeAllViews();
			viewgroup = null;
			mapView.removeAllViews();
			mapView = null;
		}
		catch(Exception e)
		{
		}
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void setMapViewForSinglePoint()
	{
		// Must run first: animateToLastPoint needs mapControl and addMapView needs mapView, both
		// created here.
		configureMapView();
		// read entries for the corresponding date
		long ts = getIntent().getLongExtra("date", 0);
		entries = TMCoreMediator.getInstance().getSpeedtestEntries(0);
		for (int idx=0; idx < entries.length; idx++) 
			if(entries[idx].getTime() == ts)
				index = idx;
		// Re-fetches the list and keeps only the chosen entry, so every later index is 0.
		entries = new SpeedtestEntry[1];
		entries[0] = TMCoreMediator.getInstance().getSpeedtestEntries(0)[index];
		// define geopoints
		geopoints = new ArrayList<GeoPoint>();
       	// GeoPoint stores microdegrees: a latitude of 48.137154 becomes 48137154, and the cast
       	// truncates toward zero.
       	GeoPoint gp_helper =  new GeoPoint(
                (int) (entries[0].getLatitude()  * 1E6), 
                (int) (entries[0].getLongitude() * 1E6));
        geopoints.add(gp_helper);
        // entry valid or not
        invalidEntries = new ArrayList<Integer>();
        // add error to entries
        invalidEntries.add(-1);
		animateToLastPoint();
		addMapView();
	}

	private void animateToLastPoint()
	{
        mapControl.animateTo(geopoints.get(0)); 
        // A point at 0,0 marks a test without a location, so a toast explains the empty map. Here
        // both coordinates must be zero, while draw already skips a point when either one is zero.
        if(geopoints.get(0).getLatitudeE6() == 0 && geopoints.get(0).getLongitudeE6() == 0)
        {
			Toast toast = Toast.makeText( this.getApplicationContext(), 
					this.getString(R.string.evnedex_speedo_alert_no_location_title) + "\r\n" + this.getString(R.string.evnedex_speedo_alert_no_location_text), Toast.LENGTH_LONG);
			toast.show();
        }
	}

	private void addMapView()
	{
    	List<Overlay> listOfOverlays = mapView.getOverlays();
    	// Clearing the overlay list first ensures exactly one MapOverlay is installed.
    	listOfOverlays.clear();
		MapOverlay mapOverlay = new MapOverlay();
    	listOfOverlays.add(mapOverlay);
		mapView.invalidate();
		// The MapView is created in code with the API key, so it is put into the layout's
		// container here rather than inflated.
		viewgroup = (ViewGroup)findViewById(R.id.mapViewLayout);
       	viewgroup.setClickable(true);
		viewgroup.addView(mapView);

	}

    private void configureMapView(){
        String mapApiKey = TMCoreMediator.getTMConfiguration().getGmapReleaseKey();

    	mapView = new MapView(this, mapApiKey);
    	mapView.setClickable(true);
    	mapView.setSatellite(false);
    	mapView.setTraffic(false);
    	mapView.setBuiltInZoomControls(true);
    	mapView.setSatellite(false);

        final View toggleMap = findViewById(R.id.togglemap);
		// Each click flips between satellite and street view, and the button's selected state
		// mirrors the mode.
		toggleMap.setOnClickListener(new View.OnClickListener()
    	{
    		MapView _mapView = mapView;
    		public void onClick(View v)
    		{
    			if(_mapView.isSatellite())
    			{	_mapView.setSatellite(false);
    				toggleMap.setSelected(false);
    			}
    			else
    			{	_mapView.setSatellite(true);
    				toggleMap.setSelected(true);
    			}
    		}
    	});
    	
    	int maxZoom = mapView.getMaxZoomLevel();
    	// Starts four levels below the maximum zoom; for example, a maximum of 21 gives 17.
    	int initZoom = maxZoom - 4;

    	mapControl = mapView.getController();
    	mapControl.setZoom(initZoom);
    }	
	/**
	 * Draws the pin and turns short taps into bubbles. ll and ll_feed are inflated again on every
	 * tap and removed on the next ACTION_DOWN.
	 */
	class MapOverlay extends com.google.android.maps.Overlay
	{
		RelativeLayout ll, ll_feed;
		/**
		 * Time of the last ACTION_DOWN; reset to 0 after each ACTION_UP so a tap can be told from
		 * a drag.
		 */
		long initialclicktime  = 0;
		/**
		 * Index of the tapped marker, read by the bubble and share builders. It stays 0 when no
		 * marker is near, which is also the only valid index.
		 */
		int nSpeedtestEntry = 0;

		@Override
	    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
	    {
	       super.draw(canvas, mapView, shadow);                   
	       
	       //---translate the GeoPoint to screen pixels---
	       for(int idx = geopoints.size() - 1 ; idx >= 0 ; idx--)
	       {
		       gp = geopoints.get(idx);
		       if(gp.getLatitudeE6() == 0 || gp.getLongitudeE6() == 0 || invalidEntries.contains(idx)) 
		       {
			       continue;
			   }
		       Point screenPts = new Point();
		       mapView.getProjection().toPixels(gp, screenPts );
		       
		       //---add the marker---
		       Bitmap bmp = getBitMap(idx);
		       // The pin's left edge sits at the point and its height is centered on it.
		       canvas.drawBitmap(bmp, screenPts.x, screenPts.y - bmp.getHeight()/2, null);         
	       }
	       return true;
	    }

		private Bitmap getBitMap(int i)
		{
    	    Bitmap bmp = null;

    	    int nDownloadRanking = SpeedTestUtils.getRanking(entries[i].getSpeed(), entries[i].getfbDL(), false) ;
    	    int nUploadRanking   = SpeedTestUtils.getRanking(entries[i].getSpeedUpload(), entries[i].getfbUL(), false) ;
    	    int nPingRanking     = SpeedTestUtils.getRanking((int) getPing(i), entries[i].getfbPing(), true ) ;

    	    // A ranking of -1 in any metric gives a gray pin. Otherwise the sum picks the color: 2
    	    // or less is red, 3 to 6 is yellow, and above 6 is green. Rankings 1, 2 and 1 sum to
    	    // 4, which gives yellow.
    	    int nSum = nDownloadRanking + nUploadRanking + nPingRanking;
    	    if(nDownloadRanking == -1 ||
    	    	  nUploadRanking == -1 ||
    	    	     nPingRanking == -1 )
    	    	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin_gray);  
    	    else
    	    {
    	    	if(nSum <= 2)
    	    		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin_red); 
       	        else
       	        if(nSum <= 6 && nSum > 2)
       	        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin_yellow);  
       	        else
       	        if(nSum > 6)
       	        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin_green);  
    	    }
    	    return bmp;
		}
		
		/**
		 * The stored minimum packs two values: multiples of 100000 hold an HTTP ping and the
		 * remainder holds the plain ping. For 2500045, httpPingMin is 25 and the remainder is 45.
		 * Because 45 exceeds 25, the result is 25. For 1200008, the remainder 8 is kept. A
		 * remainder of 0 also falls back to the HTTP value.
		 */
		private double getPing(int i)
		{
	    	double dPingAvg = entries[i].getAvg();
	    	double dPingMax = entries[i].getMax();
	    	double dPingMin = entries[i].getMin();

    	    int httpPingMin = (int)(dPingMin / 100000);
    	    dPingMin = dPingMin - 100000 * httpPingMin;

    	    boolean usePingValue = true;
    	    if (dPingMin == 0 || (httpPingMin > 0 && dPingMin > httpPingMin))
    	        usePingValue = false;
    	    
	    	double dPingStdDev = entries[i].getStddev();

	    	if(!usePingValue)
	    		dPingMin = httpPingMin;
	    	
	    	return dPingMin;
		}

	    /**
	     * Returns the geopoint within 1000 m of p that is closest, or null when none is that
	     * close. Distances are in metres from Location.distanceBetween. The first point is
	     * accepted without checking invalidEntries. Later points must beat the running minimum,
	     * and that minimum is updated even for points that are then rejected.
	     */
	    private GeoPoint getClosestMarker(GeoPoint p, List<GeoPoint> geopoints)
	    {
    	 	GeoPoint gp = null;
    	 	float[] results = new float[3];
    	 	Location.distanceBetween(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, geopoints.get(0).getLatitudeE6()/ 1E6, geopoints.get(0).getLongitudeE6()/ 1E6, results);
    	 	int fMinDistance = (int)results[0];
    	 	if( fMinDistance < 1000)
    	 	{
				nSpeedtestEntry = 0;
    	 		gp = geopoints.get(0);
    	 	}

    	 	for(int i = 1; i < geopoints.size(); i++)
    	 	{
    	 		Location.distanceBetween(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, geopoints.get(i).getLatitudeE6()/ 1E6, geopoints.get(i).getLongitudeE6()/ 1E6, results);
    	 		if(results[0] < fMinDistance)
    	 		{
        	 		fMinDistance = (int)results[0];
        	 		if( fMinDistance < 1000 && !invalidEntries.contains(i))
        	 		{
    	 				nSpeedtestEntry  = 0;
    	 				nSpeedtestEntry  = i;
    	 				gp = geopoints.get(i);
        	 		}
    	 		}
    	 	}
    	 	return gp;
	    }
	    
		@Override
	    public boolean onTouchEvent(MotionEvent event, MapView mapView) 
	    {   
			// A new press removes any bubbles still shown. On the first touch ll is still null,
			// and the swallowed exception covers that.
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
			{	
				initialclicktime  = System.currentTimeMillis();
				try
				{
					ll.setOnClickListener(null);
				}
				catch(Exception e){}
				mapView.removeAllViews();
		    }

			if (event.getAction() == MotionEvent.ACTION_UP) {
				
		         // Only releases within 200 ms of the press count as taps; for example, down at
		         // 1000 ms and up at 1150 ms is a tap. Longer presses are left to panning.
		         if ((System.currentTimeMillis() - initialclicktime) < 200)
		         {
				   GeoPoint p = mapView.getProjection().fromPixels((int)event.getX(),(int)event.getY());
			   	   LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			   	   ll = (RelativeLayout)inflater.inflate(R.layout.speedtest_mapview_overlay, null);
			   	   ll_feed = (RelativeLayout) inflater.inflate(R.layout.speedtest_mapview_overlay_feedback, null);
			   	   
			   	   GeoPoint gp = getClosestMarker(p, geopoints);
			   	   if(gp != null)
			   	   {
			   		   // Either coordinate being zero counts as no location, so a toast is shown
			   		   // instead of the bubbles.
			   		   if(gp.getLatitudeE6() == 0 || gp.getLongitudeE6() == 0)
			   		   {
					   		Toast.makeText(getApplicationContext(), 
					   				getString(R.string.evnedex_speedo_alert_no_location_title) + "\r\n" + 
						   			getString(R.string.evnedex_speedo_alert_no_location_text), 
						   			Toast.LENGTH_LONG).show();
			   		   }
			   		   else
			   		   {
					       setBubbleSummary(ll);
		
					       int verticalOffset = SpeedTestUtils.getDisplayDensity();
					       // Both bubbles are anchored to the marker's GeoPoint, with pixel
					       // offsets from SpeedTestUtils, so they move with the map.
					       MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT,gp, 0,verticalOffset, Gravity.CENTER);
					       mapView.addView(ll, lp);
					       
					       int[] nOffsets = SpeedTestUtils.getDisplayDensityForFeedback();
					       lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,gp, nOffsets[0], nOffsets[1], Gravity.CENTER);
					       mapView.addView(ll_feed, lp);

					       ImageView ivfacebook =(ImageView) ll_feed.findViewById(R.id.facebook_icon);
	                       addFacebookFeed(ivfacebook);
	                       
					       ImageView ivtwitter =(ImageView) ll_feed.findViewById(R.id.twitter_icon);
					       addTwitterFeed(ivtwitter);
			   		   }
			   		   // The map recenters on the marker even when only the toast was shown.
			   		   mapControl.animateTo(gp);
			   	   }
			   	   initialclicktime = 0;
		         }
		         else
		        	 initialclicktime = 0;
			}
		    // Returning false lets the MapView still handle the same touch for panning and
		    // zooming.
		    return false;
	    }

         /**
          * Builds the share Intent for nSpeedtestEntry once per tap; the click only starts it. The
          * stored field means the click always sends the values from the most recent tap.
          */
         private void addFacebookFeed(ImageView ivfacebook){
    		mySpeeds = new Intent(getApplicationContext(),PostToWall.class);
    		mySpeeds.putExtra("dl_measure", entries[nSpeedtestEntry].getSpeed());
    		mySpeeds.putExtra("ul_measure", entries[nSpeedtestEntry].getSpeedUpload());
    		mySpeeds.putExtra("ping_measure", (int) getPing(nSpeedtestEntry));

    		mySpeeds.putExtra("dl_average", entries[nSpeedtestEntry].getfbDL());
    		mySpeeds.putExtra("ul_average", entries[nSpeedtestEntry].getfbUL());
    		mySpeeds.putExtra("ping_average", entries[nSpeedtestEntry].getfbPing());

    		mySpeeds.putExtra("lat",entries[nSpeedtestEntry].getLatitude());
    		mySpeeds.putExtra("lon", entries[nSpeedtestEntry].getLongitude());
    		
    		mySpeeds.putExtra("Comment", getFacebookComment());
    		ivfacebook.setOnClickListener(new View.OnClickListener()
            {

	        public void onClick(View v)
	        {
		        startActivityForResult(mySpeeds, 0);
	        }
                
            });
        } 
	     
	    /**
	     * Uses the same rankings and thresholds as the pin color, then appends the network
	     * operator and a fixed suffix. The result is empty when any ranking is -1.
	     */
	    private String getFacebookComment(){
    		int nDownloadRanking = SpeedTestUtils.getRanking(entries[nSpeedtestEntry].getSpeed(), entries[nSpeedtestEntry].getfbDL(), false);
    		int nUploadRanking   = SpeedTestUtils.getRanking(entries[nSpeedtestEntry].getSpeedUpload(), entries[nSpeedtestEntry].getfbUL(), false);
    		int nPingRanking     = SpeedTestUtils.getRanking((int)getPing(nSpeedtestEntry), entries[nSpeedtestEntry].getfbPing(), true);

    		int nSum = nDownloadRanking + nUploadRanking + nPingRanking;
    		String sRes = "";
    		if(nDownloadRanking == -1 ||
    				nUploadRanking == -1 ||
    				nPingRanking == -1)
    		{
    			sRes = "";
    		}
    		else
    		{
    	        if(nSum <= 2)
    	        	sRes += getString(R.string.evnedex_facebook_share_worse);
    	        else if(nSum > 2 && nSum <=6)
    	        	sRes += getString(R.string.evnedex_facebook_share_good);
    	        else if(nSum > 6)
    	        	sRes += getString(R.string.evnedex_facebook_share_better);

    	        sRes += " " + SpeedTestUtils.getNetworkOperator() + " " + getString(R.string.evnedex_facebook_share_with_tm);
    		}
    		return sRes;
    	}

	    /**
	     * Builds baseURL + strScript + "?res=" + payload. The payload is every measurement joined
	     * as key=value pairs, Base64-encoded without line breaks from the default-charset bytes,
	     * with +, / and = percent-escaped so it survives as a query value. The handset model omits
	     * the maker only when the maker is exactly "HTC".
	     */
	    private String getUrlForFeedbackMessage(String strScript)
	    {
	    	/* find handset model */
	    	String strHandsetModel = "";
	    	try
	    	{
	    		if( android.os.Build.MANUFACTURER.equals("HTC"))
	    			strHandsetModel = android.os.Build.MODEL;
	    		else
	    			strHandsetModel = android.os.Build.MANUFACTURER.toUpperCase() + " " + android.os.Build.MODEL;
	    	}
	        catch (Exception e) 
	        {
	    	    LOG.stackTrace(TAG, e);
	        }
	        
	        /* find Plus */
	    	String strTMPlus = "";
	        TMConfiguration config  = TMCoreMediator.getTMConfiguration();
	    	if (config.isTMPlus())
	    		strTMPlus = "Plus";
	        String strBaseurl = config.getFacebookFeedbackURL();
	    	String strResources = "dlm=" +  entries[nSpeedtestEntry].getSpeed() + 
	    			"&ulm=" + entries[nSpeedtestEntry].getSpeedUpload() + 
	    			           "&pm=" + (int)getPing(nSpeedtestEntry) + 
	    			          "&dla=" + entries[nSpeedtestEntry].getfbDL() + 
	    			          "&ula=" + entries[nSpeedtestEntry].getfbUL() +
	    			           "&pa=" + entries[nSpeedtestEntry].getfbPing() +
	    			           "&tm=" + strTMPlus + 
	    			           "&hm=" + strHandsetModel +
	    			           "&op=" +  SpeedTestUtils.getNetworkOperator() +
	    			           "&lon=" + entries[nSpeedtestEntry].getLongitude() +
	    			           "&lat=" + entries[nSpeedtestEntry].getLatitude();

	    	String strResourcesEncoded = "?res=" + Base64.encodeToString(strResources.getBytes(), Base64.NO_WRAP).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
	        return strBaseurl + strScript + strResourcesEncoded;
	    }

	    /**
	     * The Twitter icon becomes visible only if some activity whose package name starts with
	     * com.twitter.android handles a text/plain ACTION_SEND. The intent is then pinned to that
	     * activity, so no chooser appears. Otherwise the icon keeps its layout visibility and the
	     * miss is only logged.
	     */
	    private void addTwitterFeed(ImageView ivTwitter){
			try
			{
				tweetIntent = new Intent(Intent.ACTION_SEND);
	
				String strMsg = getFacebookComment() + " " + getUrlForFeedbackMessage("index.php");
				tweetIntent.putExtra(Intent.EXTRA_TEXT, strMsg);
				tweetIntent.setType("text/plain");
		
				PackageManager packManager = History_Single_MapView.this.getPackageManager();
				List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);
	
				boolean resolved = false;
				for(ResolveInfo resolveInfo: resolvedInfoList)
				{
					if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android"))
					{
						tweetIntent.setClassName(
								resolveInfo.activityInfo.packageName, 
								resolveInfo.activityInfo.name );
						resolved = true;
						break;
					}
				}
				if(resolved)
				{
					ivTwitter.setVisibility(View.VISIBLE);  
					ivTwitter.setOnClickListener(new View.OnClickListener()
	            	{ 
	            		public void onClick(View v)
	            		{
                    		startActivityForResult(tweetIntent, 0); 
	            		}
	            	}); 
				}
				else
					LOG.dd(TAG, "No TwitterClient found");
				}
        	catch(Exception e){LOG.stackTrace(TAG, e);}
	    }

		/**
		 * Fills the summary bubble for nSpeedtestEntry. The download, upload and ping cells are
		 * each tinted by comparing the value with its fb reference; for ping, the true flag is
		 * passed, as in the ranking calls.
		 */
		private void setBubbleSummary(RelativeLayout ll)
		{
			//Set date
			long time = entries[nSpeedtestEntry].getTime();
			String strTime = DATE_FORMATER.format(new Date(time));
			TextView tv = (TextView)ll.findViewById(R.id.date_map);
			tv.setText( strTime);
			
			/* set the network detail if available */
			String strNetwork = entries[nSpeedtestEntry].getNetwork();
			// Network detail is appended only for networks containing "mobile" and only when the
			// detail is non-empty; "mobile" with detail X becomes "mobile (X)".
			if(entries[nSpeedtestEntry].getNetworkDetail() != null && 
			   entries[nSpeedtestEntry].getNetworkDetail().length() > 0 && 
			   entries[nSpeedtestEntry].getNetwork().contains("mobile"))
			{
				strNetwork = entries[nSpeedtestEntry].getNetwork() + " (" + 
				             entries[nSpeedtestEntry].getNetworkDetail()  + ")";
			}
			tv = (TextView)ll.findViewById(R.id.network_map);
			tv.setText(strNetwork);
			
			//Set speed_download
			String strDownload = String.valueOf(entries[nSpeedtestEntry].getSpeed());
			tv = (TextView)ll.findViewById(R.id.speed_map);
			tv.setText(strDownload);
			tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(entries[nSpeedtestEntry].getSpeed(), entries[nSpeedtestEntry].getfbDL(),false));
			
			//Set speed_upload
			String strUpload = String.valueOf(entries[nSpeedtestEntry].getSpeedUpload());
			tv = (TextView)ll.findViewById(R.id.speed_upload_map);
			tv.setText(strUpload);
	        tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(entries[nSpeedtestEntry].getSpeedUpload(), entries[nSpeedtestEntry].getfbUL(),false));
			
			//Set ping_max
	        double pingMin = getPing(nSpeedtestEntry);
			// The label says maximum, but the value is getPing's minimum; 25 is shown as "25.0",
			// and the int cast decides the tint.
			String strPingMax = String.format(Locale.US, numberFormat, pingMin);			
			tv = (TextView)ll.findViewById(R.id.pingmax_map);
			tv.setText(strPingMax);
	        tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor((int)pingMin, entries[nSpeedtestEntry].getfbPing(), true));
		}
	} 
}

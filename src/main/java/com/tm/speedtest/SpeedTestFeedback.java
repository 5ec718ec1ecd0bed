/*
 * Builds and shares a summary of one speed test result. The constructor copies the result out of a
 * Bundle into static fields, and sendFeedback, getUrlForFeedbackMessage and getFacebookComment
 * read those fields, so an instance must be built before any of them run, and the last one built
 * decides what they all report. sendFeedback shows a dialog with a preview image and an editable
 * comment, and on OK starts SpeedTestFeedbackFacebook with the picture URL, map URL, timestamp and
 * comment. addTwitterFeed and addFacebookFeed attach click handlers to share icons: the first
 * sends to a matched Twitter client, the second opens sendFeedback.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.List;

public class SpeedTestFeedback {
	private static final String TAG = "RO.SpeedTestFeedback";

	/**
	 * Application context taken from TMCoreMediator by the constructor; the share Intents, string
	 * lookups and package queries all go through it.
	 */
	static Context 		mCtx;
	/**
	 * Measured values and their comparison averages, one pair each for upload, download and ping.
	 * Each pair feeds SpeedTestUtils.getRanking and the URL query. A key missing from the Bundle
	 * reads as 0, and a zero average makes that ranking -1.
	 */
	static int 			nUplinkMeasure;
	static int 			nUplinkAverage;
	static int 			nDownlinkMeasure;
	static int 			nDownlinkAverage;
	static int 			nPingMeasure;
	static int 			nPingAverage;
	/**
	 * A location of exactly 0,0 counts as no location in getUrlForFeedbackMessage.
	 */
	static double 		lat;
	static double 		lon;
	static long 		time;
	static String 		strNetworkInfo;
	/**
	 * Comment field of the dialog shown last. The OK handler reads it only when clicked, by which
	 * time sendFeedback has assigned it.
	 */
	static EditText 	input;
	/**
	 * Intent to the Facebook share screen, filled in two stages: URLs and time in sendFeedback,
	 * then the comment on OK.
	 */
	static Intent 		mySpeeds;
	/**
	 * Activity passed to sendFeedback when the Facebook icon is clicked; set by addFacebookFeed.
	 */
	static Activity 	_activity;
	
	/**
	 * Copies one result out of the Bundle into the shared static fields and captures the
	 * application context used by every static method here.
	 */
	SpeedTestFeedback(Bundle bundle) {
		mCtx = TMCoreMediator.getAppContext();

		nUplinkMeasure = bundle.getInt("com.tm.speedtest.ul.measure");
		nUplinkAverage = bundle.getInt("com.tm.speedtest.ul.feedback");
		nDownlinkMeasure = bundle.getInt("com.tm.speedtest.dl.measure");
		nDownlinkAverage = bundle.getInt("com.tm.speedtest.dl.feedback");
		nPingMeasure = bundle.getInt("com.tm.speedtest.ping.measure");
		nPingAverage = bundle.getInt("com.tm.speedtest.ping.feedback");

		time = bundle.getLong("com.tm.speedtest.time.timestamp");
		lat = bundle.getDouble("com.tm.speedtest.location.latitude");
		lon = bundle.getDouble("com.tm.speedtest.location.longitude");
		strNetworkInfo = bundle.getString("com.tm.speedtest.network.info");
	}
	
	
	/**
	 * Shows the share dialog for the current static result. The preview image is loaded in the
	 * background and set once it arrives.
	 */
	public static void sendFeedback(final Activity activity) {
		AlertDialog.Builder adbFeedback = new AlertDialog.Builder(activity);		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with the activity's root view as parent, then set on the dialog
		// with no padding.
		View infoLayout = inflater.inflate(R.layout.dialog_speed_facebook, (ViewGroup) activity.findViewById(R.id.layout_root));
		final AlertDialog infoDialog = adbFeedback.create();
		infoDialog.setView(infoLayout, 0,0,0,0);
		infoDialog.show();
		
		 Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);	
		 // Extras that don't depend on the comment are added now, so the click handler only has to
		 // add the text.
		 mySpeeds = new Intent(mCtx,SpeedTestFeedbackFacebook.class );
		 final String strPictureScript = "picture.php";
		 final String strIndexScript = "index.php";
		 
		 mySpeeds.putExtra("com.tm.speedtest.feedback.picture.url", getUrlForFeedbackMessage(strPictureScript));
		 mySpeeds.putExtra("com.tm.speedtest.feedback.map.url", getUrlForFeedbackMessage(strIndexScript));
		 mySpeeds.putExtra("com.tm.speedtest.time.timestamp", time);
		 
	     ok_button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                // The trimmed comment replaces any comment put by an earlier click on the same
	                // shared Intent.
	                String value = input.getText().toString().trim();
	                mySpeeds.putExtra("com.tm.speedtest.feedback.comment", value);
	                infoDialog.cancel();
	                // NEW_TASK is needed because the start goes through the application context
	                // rather than an Activity.
	                mySpeeds.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		mCtx.startActivity(mySpeeds);  
	            }
	        });
	     
		  Button cancel_button = (Button)infoLayout.findViewById(R.id.info_cancel);
	      cancel_button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                infoDialog.cancel();
	            }
	        });
			final ImageView ivScreen = (ImageView) infoLayout.findViewById(R.id.speedtest_result_min);
			try {		            
	            // The preview asks for a third script. When no location is known,
	            // getUrlForFeedbackMessage swaps it for picture.php, as it does for any script.
	            String img_url = getUrlForFeedbackMessage("picture_black.php");
				LOG.dd(TAG, img_url);
				SpeedTestFeedbackImageTask task = new SpeedTestFeedbackImageTask() {
					@Override
					protected void onPostExecute(Bitmap bmp) {
						super.onPostExecute(bmp);
						ivScreen.setImageBitmap(bmp);
					}
				};
				task.execute(new String[] { img_url });
				// The image is set when the task delivers its result. A failure starting the task
				// is only logged, and the view keeps no image.
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
			
	      // The field is looked up after the listeners are attached. This works because the OK
	      // handler reads the static field only on click. It is prefilled with the ranking-based
	      // comment, which is empty when any ranking is missing.
	      input = (EditText) infoLayout.findViewById(R.id.editComment);
	      input.setText(getFacebookComment());
	}

	/**
	 * Builds baseUrl + script + "?res=" + Base64 of the key=value list, with '+', '/' and '='
	 * percent-encoded for the query. NO_WRAP keeps line breaks
	 * out of the query. For the handset model, HTC devices send the model alone. Others send the
	 * upper-cased manufacturer plus the model, e.g. "samsung" and "X" give "SAMSUNG X".
	 */
	public static String getUrlForFeedbackMessage(String strScript){
		 // Script used instead of the requested one when the result has no location.
		 final String strPictureScript = "picture.php";
		
		String strHandsetModel = "";
		try {
	        // Only a manufacturer string exactly equal to "HTC" takes the short form; any other
	        // casing takes the long form.
	        if (!Build.MANUFACTURER.equals("HTC")){
	    		strHandsetModel =  (Build.MANUFACTURER.toUpperCase()) + " "+Build.MODEL;
	        }else{
	       	   strHandsetModel =  Build.MODEL;
	        }
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
		
		String strTMPlus = "";
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		// The tm value is "Plus" for that configuration and empty otherwise.
		if(config.isTMPlus()){
			strTMPlus="Plus";
		}
		String strBaseurl = config.getFacebookFeedbackURL() ;

		// Values go in unescaped, and a null network info becomes the text null. The Base64 step
		// below turns the whole list into a single query value.
		String strResources = "dlm" + "=" + nDownlinkMeasure + "&" +
							  "ulm" + "=" + nUplinkMeasure + "&" +
							  "pm" + "=" + nPingMeasure + "&" +
							  "dla" + "=" +  nDownlinkAverage + "&" +
							  "ula" + "=" + nUplinkAverage + "&" +
							  "pa" + "=" + nPingAverage + "&" +
							  "tm" + "=" + strTMPlus + "&" +
							  "hm" + "=" + strHandsetModel + "&" +
							  "op" + "=" +strNetworkInfo + "&" +
							  "lon" + "=" + lon + "&" +
							  "lat" + "=" + lat + "&" +
							  "time" + "=" + time;							  

		// getBytes() uses the platform default charset. For example, Base64 output ending "ab+/c="
		// becomes "ab%2B%2Fc%3D".
		String strResourcesEncoded =	 "res" + "=" + Base64.encodeToString( strResources.getBytes(), Base64.NO_WRAP ).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
		String strScriptPath		 =	 "?" + strResourcesEncoded;
	    String script =  strScript;
		
	    // without a location only the picture script can be used
	    if (lon==0 && lat==0){
	        script =  strPictureScript;
	    }
				
		// For example, base URL B, script index.php and encoded list E give B + "index.php?res=" +
		// E.
		String img_url= strBaseurl + script + strScriptPath;
	
		return img_url;
	}

	/**
	 * Each ranking is 0, 1 or 3, and the sum picks the text: up to 2 is worse, 3 to 6 good, 7 or
	 * more better. For example, download 3, upload 3 and ping 1 sum to 7, giving better; 1, 1 and
	 * 0 sum to 2, giving worse. If any average was 0 a ranking is -1 and an empty string is
	 * returned. Otherwise the rating is followed by the network info and the closing share text,
	 * joined by spaces.
	 */
	public static String getFacebookComment(){
		int nDownloadRanking = SpeedTestUtils.getRanking(nDownlinkMeasure, nDownlinkAverage, false);
		int nUploadRanking =  SpeedTestUtils.getRanking(nUplinkMeasure, nUplinkAverage, false);
		int nPingRanking = SpeedTestUtils.getRanking(nPingMeasure, nPingAverage, true);
		int nSum = nDownloadRanking + nUploadRanking + nPingRanking;
		String s = "";
		String sRes ="";
		if (nDownloadRanking != -1 && nUploadRanking != -1 && nPingRanking != -1){
		if(nSum <= 2){
			sRes += mCtx.getString(R.string.evnedex_facebook_share_worse);
		}else if(nSum > 2	&& nSum <= 6){
			sRes += mCtx.getString(R.string.evnedex_facebook_share_good);						
		}else if(nSum > 6){
			sRes += mCtx.getString(R.string.evnedex_facebook_share_better);
		} 
		
		s = sRes + " " + strNetworkInfo + " " + mCtx.getString(R.string.evnedex_facebook_share_with_tm);		
		}

		return s;
	}
	
//share the result via an installed Twitter client
	public void addTwitterFeed(ImageView ivTwitter){

		try{
			
			// A plain-text ACTION_SEND carrying the comment and the map URL. Activities that
			// accept it are then searched for a package starting with com.twitter.android.
			final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			 String strMsg = getFacebookComment() + " " + getUrlForFeedbackMessage("index.php");
			tweetIntent.putExtra(Intent.EXTRA_TEXT , strMsg) ;
			
			tweetIntent.setType("text/plain");
		
			final List<ResolveInfo> resolvedInfoList = mCtx.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

			boolean resolved = false;
			for(final ResolveInfo resolveInfo: resolvedInfoList){
		        // The first match becomes the explicit target, so the share opens that client
		        // directly instead of a chooser.
		        if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
		        	tweetIntent.setClassName(
		                            resolveInfo.activityInfo.packageName,
		                            resolveInfo.activityInfo.name );
		            resolved = true;
		            break;
		       }
		   }
			// The icon is made visible only when a client matched; otherwise its visibility is
			// left as it was. Any exception along the way is only logged.
			if(resolved){
				ivTwitter.setVisibility(View.VISIBLE);
				ivTwitter.setOnClickListener(new View.OnClickListener() {        	
		        	public void onClick(View v) {
		        		tweetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		mCtx.startActivity(tweetIntent);
		             }       	
		        });   
		    }else{
		    	LOG.dd(TAG, "No TwitterClient found");
		 }
			
		}catch (Exception e) {
			LOG.stackTrace(TAG, e); 
		}
	}
	

	/**
	 * Stores the activity in the static field, and a click on the icon opens the share dialog for
	 * it.
	 */
	public void addFacebookFeed(ImageView ivfacebook, Activity activity) {
		final Activity mActivity = activity; 
		_activity = mActivity;
		ivfacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFeedback(_activity);

			}
		});
	}
}

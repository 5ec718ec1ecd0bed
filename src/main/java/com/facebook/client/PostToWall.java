/*
 * Posts speed-test results to the user's Facebook feed. onCreate loads a saved access token from
 * SharedPreferences. If the session is valid it posts at once; otherwise it opens the
 * authorization dialog, and LoginDialogListener saves the new token and then posts.
 * postImageonWall copies the measurements from the launching intent into static fields, packs them
 * with handset model, network operator and location into one Base64 query parameter, and queues an
 * asynchronous POST to /me/feed. Toasts report the outcome and finish() closes the activity.
 */
package com.facebook.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostToWall extends Activity {

	private static String TAG = "RO.Facebook.Client.PostToWall";
    /**
     * Read once when the class loads, so the configuration must already be available the first
     * time this activity is used.
     */
    private static final String APP_ID = TMCoreMediator.getTMConfiguration().getFacebookAppId();
    /**
     * Permissions requested in the authorization dialog.
     */
    private static final String[] PERMISSIONS =
        new String[] {"publish_stream", "read_stream"};
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String KEY = "facebook-credentials";
    private Facebook facebook;
    private String fbPostMessage;
    protected AlertDialog infoDialog;
    public static Context _ctx;
    /**
     * Measurements and location copied from the launching intent on each postImageonWall call;
     * they are static, so each call overwrites the values left by the previous one.
     */
    static int nDownlinkMeasure;
    static int nUplinkMeasure;
    static int nPingMeasure;
    static int nDownlinkAverage;
    static int nUplinkAverage;
    static int nPingAverage;
    static double dLongitude;
    static double dLatitude;
    static String strHandsetModel;
    Intent myIntent;
    static SimpleDateFormat df;
    static Date timestamp;

    /**
     * Writes the current token and expiry to the same preference file and keys that
     * restoreCredentials reads, and returns whether the commit succeeded.
     */
    public boolean saveCredentials(Facebook facebook) {
      SharedPreferences.Editor editor =
          getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
      editor.putString(TOKEN, facebook.getAccessToken());
      editor.putLong(EXPIRES, facebook.getAccessExpires());
      return editor.commit();
    }

    /**
     * Loads what saveCredentials stored. With nothing saved the token is null and the expiry is 0,
     * so isSessionValid returns false and onCreate goes through login.
     */
    public boolean restoreCredentials(Facebook facebook) {
      SharedPreferences sharedPreferences =
          getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
      facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
      facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
      return facebook.isSessionValid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        _ctx = getApplicationContext();
	        LOG.dd(TAG,"App_ID: "+APP_ID);
			facebook = new Facebook(APP_ID);
			restoreCredentials(facebook);
		    fbPostMessage = getIntent().getStringExtra("Comment");
	        myIntent = getIntent();
		    // With a valid stored session the post goes out immediately and the activity finishes;
		    // otherwise login runs first and LoginDialogListener does the posting.
		    if (!facebook.isSessionValid()) {
		    	loginAndPostToWall();
		    } else {
            postImageonWall(fbPostMessage, facebook, myIntent);
            // The toast appears once the request is queued, before the asynchronous response
            // arrives.
            showToast(R.string.evnedex_facebook_message_posted);
            finish();
		    }
        } catch (Exception e) {
        	LOG.stackTrace(TAG, e);
        }
    }
    
    @Override
    protected void onDestroy() {
    	LOG.dd(TAG, TAG+".onDestroy");
    	super.onDestroy();
    }

    /**
     * Reads the results from the intent, builds the link and picture URLs, and queues the feed
     * request; any exception is only logged. It depends on _ctx, which onCreate sets, to resolve
     * the store link strings.
     */
    public static void postImageonWall(String msg, Facebook facebook, Intent intent) {
        try {
	      AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	      df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
	      timestamp = new java.util.Date();
	      nDownlinkMeasure = intent.getIntExtra("dl_measure", 0);
	      nUplinkMeasure = intent.getIntExtra("ul_measure", 0);
	      nPingMeasure = intent.getIntExtra("ping_measure", 0);
	      nDownlinkAverage = intent.getIntExtra("dl_average", 0);
	      nUplinkAverage = intent.getIntExtra("ul_average", 0);
	      nPingAverage = intent.getIntExtra("ping_average", 0);
	      dLongitude = intent.getDoubleExtra("lon", 0);
	      dLatitude = intent.getDoubleExtra("lat", 0);
	      strHandsetModel = "";
	      try {
	    	  // HTC devices use the model alone. For other makers the upper-cased manufacturer is
	    	  // prefixed, so manufacturer abc with model X1 gives ABC X1.
	    	  if (Build.MANUFACTURER.equals("HTC")) {
	    		  strHandsetModel = Build.MODEL;
	    	  }else {
	    		  strHandsetModel = (Build.MANUFACTURER.toUpperCase()) + " " + Build.MODEL;
	    	  }
	      }catch (Exception e) {
	    	  LOG.stackTrace(TAG, e);
	      }
	      String strTMPlus = "";
	      TMConfiguration config = TMCoreMediator.getTMConfiguration();
	      String strBaseurl = config.getFacebookFeedbackURL();
	      if (config.isTMPlus()) {
	    	  strTMPlus = "Plus";
	      }
	      String strPictureScript = "picture.php";
	      String strIndexScript = "index.php";
	      // Example: down 1200, up 300 and ping 45 without the Plus configuration give a string
	      // starting dlm=1200&ulm=300&pm=45, with tm left empty.
	      String strResources = "dlm="+nDownlinkMeasure+"&ulm="+nUplinkMeasure+"&pm="+nPingMeasure+"&dla="+nDownlinkAverage+"&ula="+nUplinkAverage+"&pa="+nPingAverage+"&tm="+strTMPlus+"&hm="+strHandsetModel+"&op="+getNetworkOperator()+"&lon="+dLongitude+"&lat="+dLatitude;
	      // Base64 without line breaks, then +, / and = are percent-escaped so the whole string
	      // travels as a single res query value.
	      String strResourcesEncoded = "?res="+Base64.encodeToString(strResources.getBytes(), Base64.NO_WRAP).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
	      Bundle params = new Bundle();
	         params.putString("message", "My Speedtest Results ("+ df.format(timestamp)+")");
	         // Exactly 0 for both coordinates counts as no location, so the link points to
	         // picture.php instead of index.php. The picture field uses picture.php in both cases.
	         if (dLatitude == 0 && dLongitude == 0) {
	        	 params.putString("link",strBaseurl + strPictureScript + strResourcesEncoded);
	         }else{
	        	 params.putString("link",strBaseurl + strIndexScript + strResourcesEncoded);
	         }
	         params.putString("name", "Evnedex Traffic Monitor "+ strTMPlus);
	         params.putString("caption", " ");
	         params.putString("description", msg);
	         params.putString("picture", strBaseurl + strPictureScript + strResourcesEncoded);
	         JSONArray array = new JSONArray();
	         JSONObject actions = new JSONObject();
	         actions.put("name", "Download Traffic Monitor " + strTMPlus + " for Android");
	         if (config.isTMPlus()) {
	        	 actions.put("link", "http://" + _ctx.getString(R.string.urlgoogleplay));
	         }else {
	        	 actions.put("link", "http://" + _ctx.getString(R.string.urlgoogleplay_tm));
	         }
	         array.put(actions);
	         params.putString("actions", array.toString());
	         // Sent asynchronously; the response reaches SampleUploadListener, which logs it.
	         mAsyncRunner.request("/me/feed", params, "POST", new PostToWall().new SampleUploadListener(), null);
        } catch (Exception e) {
        	LOG.stackTrace(TAG, e);
        }
   }
   
   /**
    * Returns an empty string when there is no active network. On Wi-Fi it returns the type name,
    * or wifi if that name is blank. Otherwise it returns the operator name and subtype, such as X
    * - UMTS, and falls back to mobile when the telephony service or the operator name is
    * unavailable.
    */
   private static String getNetworkOperator() {
	   String s = "";
       TelephonyManager tm = null;
       ConnectivityManager connMgr = (ConnectivityManager)TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo ni = connMgr.getActiveNetworkInfo();
       if (ni == null) {
    	   return s;
       }
       if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
    	   if (ni.getTypeName().length() > 0) {
    		   s = ni.getTypeName();
    	   }else {
    		   s = "wifi";
    	   }
       }else {
    	   try {
			tm = (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			// A failed lookup is reported and leaves tm null, which yields mobile below.
			TMCoreMediator.getInstance().onException(e);
		}
	       if (tm != null) {
	    	   if (tm.getNetworkOperatorName().length() > 0) {
	    		   s = tm.getNetworkOperatorName() + " - " + ni.getSubtypeName();
	    	   }else {
	    		   s = "mobile";
	    	   }
	       }else {
	    	   s = "mobile";
	       }
       }
       return s;
   }

      /**
       * Opens the authorization dialog; LoginDialogListener handles the result.
       */
      public void loginAndPostToWall() {
    	  facebook.authorize(this, PERMISSIONS, -1, new LoginDialogListener());
      }
    
    public abstract class BaseDialogListener implements Facebook.DialogListener {

        public void onFacebookError(FacebookError e) {
          e.printStackTrace();
        }
    
        public void onError(DialogError e) {
          e.printStackTrace();
        }
    
        public void onCancel() {
        }
    }

    /**
     * Handles the login result: on success it saves the token and posts; on failure or cancel it
     * shows a toast and closes the activity.
     */
    class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
          saveCredentials(facebook);
          // Without a Comment extra nothing is posted, and the activity is not finished here.
          if (fbPostMessage != null) {
            postImageonWall(fbPostMessage, facebook, myIntent);
            showToast(R.string.evnedex_facebook_message_posted);
            finish();
          }
        }
        
        public void onFacebookError(FacebookError error) {
          showToast(R.string.evnedex_facebook_auth_failed);
          finish();
        }
        
        public void onError(DialogError error) {
          showToast(R.string.evnedex_facebook_auth_failed);
          finish();
        }
    
        public void onCancel() {
          showToast(R.string.evnedex_facebook_auth_cancelled);
          finish();
        }
    }
    
    /**
     * Counts the dialog as successful only when the result contains a non-null post_id.
     */
    public class PostDialogListener extends BaseDialogListener {
        public void onComplete(Bundle values) {
          final String postId = values.getString("post_id");
          if (postId != null) {
              showToast(R.string.evnedex_facebook_message_posted);
          } else {
              showToast(R.string.evnedex_facebook_post_failed);
          }
        }
    }
    
    public class SampleUploadListener extends BaseRequestListener {

        /**
         * Logs the raw response, shows a fixed toast and closes; the activity is finished even if
         * that step throws.
         */
        public void onComplete(final String response, final Object state) {
            try {
                    LOG.dd(TAG, "Response: " + response.toString());
            	Toast.makeText(getApplicationContext(), "Message Posted",
                        Toast.LENGTH_SHORT).show();
            	finish();
            }
            catch (Exception e) {
                LOG.stackTrace(TAG, e);
            	finish();
            }
        }

        public void onFacebookError(FacebookError e, final Object state) {
        	LOG.dd("FACEBOOKERROR", e.toString());
        }
    }

    /**
     * Formats the resource with an empty argument and shows a toast only when the result is not
     * blank.
     */
    private void showToast(int idRes) {
        final String sToast = getString(idRes, "");
        if ((sToast != null) && (sToast.trim().length() > 0)) {
            Toast.makeText(getApplicationContext(), sToast,
                    Toast.LENGTH_SHORT).show();
        }
    }
}

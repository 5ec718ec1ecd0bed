/*
 * Posts speed-test results to the user's Facebook feed. onCreate reads the comment, picture URL,
 * map URL and timestamp from the launching intent into static fields and restores a stored token
 * from shared preferences. If the session is valid it posts at once and finishes; otherwise it
 * starts authorization with FacebookAuthListener. postToFacebook reads those static fields, so
 * onCreate must fill them before it runs, and saveSession writes the token to the same preferences
 * file that onCreate reads.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.tm.res.StringIds;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share on facebook. Create a post with a message, url, comment and image and
 * publish it on facebook
 * 
 */
public class SpeedTestFeedbackFacebook extends Activity {
	/**
	 * Read once when the class loads, so Monitor's settings must be available by then.
	 */
	private static final String appId = Monitor.getSettings()
			.getFacebookAppId();
	private static final String[] permissions = new String[] {
			"publish_stream", "read_stream" };
	static String logTag = "RO.SpeedTestFeedback.Facebook";
	static String pictureUrl = null;
	static String comment = null;
	static String mapUrl = null;
	static Context appContext = null;
	static Facebook facebook = null;
	static Handler handler = null;
	static Date postDate = null;
	static SimpleDateFormat dateFormat = null;

	/**
	 * post a message on facebook: photo, link, caption, title, comment (text)
	 */
	public final void postToFacebook() {
		// Builds the post parameters and sends them to "/me/feed" asynchronously, with
		// FacebookPostCallback receiving the reply.
		try {
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
			String sVers = "";
			MonitoringSettings settings = Monitor.getSettings();
			if (settings.isPlus()) {
				sVers = "Plus";
			}

			Bundle params = new Bundle();
			// message
			params.putString("message", comment);
			// text below the photo caption
			params.putString("description", "My Speedtest Results" + " ("
					+ dateFormat.format(postDate) + ")");
			// photo link
			params.putString("link", mapUrl);
			// photo name
			params.putString("name", "Examplesoft Traffic Monitor " + sVers);
			// photo caption
			params.putString("caption", " ");
			// photo url
			params.putString("picture", pictureUrl);

			// json encoded string containing a single action
			JSONArray jsArr = new JSONArray();
			JSONObject jsObj = new JSONObject();
			// download text
			jsObj.put("name", "Download Traffic Monitor " + sVers
					+ " for Android");

			// download link
			if (settings.isPlus()) {
				jsObj.put("link", "http://"
						+ appContext.getString(StringIds.urlgoogleplay));
			} else {
				jsObj.put("link", "http://"
						+ appContext.getString(StringIds.urlgoogleplay_tm));
			}
			jsArr.put(jsObj);

			params.putString("actions", jsArr.toString());

			mAsyncRunner.request("/me/feed", params, "POST",
					new FacebookPostCallback(this), null);
		} catch (Exception e) {	
		}
	}

	public final void startPosting(int illegal) {
		final int i = illegal;
		try {
			final PostTask task = new PostTask(this, i);
			try {
				final PostThread thread = new PostThread(this, task);
				thread.start();
				thread.interrupt();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * save facebook credentials in shared preferences
	 */
	public final boolean saveSession(Facebook facebook) {
		// Writes the token and expiry under the keys onCreate reads back; commit() writes
		// synchronously and returns whether it succeeded.
		SharedPreferences.Editor editor = getApplicationContext()
				.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).edit();
		editor.putString("access_token", facebook.getAccessToken());
		editor.putLong("expires_in", facebook.getAccessExpires());
		return editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			appContext = getApplicationContext();
			handler = new Handler();

			facebook = new Facebook(appId);
			Facebook instance = facebook;
			SharedPreferences sharedPrefs = SpeedTestFeedbackFacebook.this
					.getApplicationContext().getSharedPreferences(
							"facebook-credentials", Context.MODE_PRIVATE);
			// Missing keys give a null token and an expiry of 0.
			instance.setAccessToken(sharedPrefs.getString("access_token", null));
			instance.setAccessExpires(sharedPrefs.getLong("expires_in", 0));

			instance.isSessionValid();
			// get intent parameters
			Intent intent = getIntent();

			comment = intent.getStringExtra("com.tm.speedtest.feedback.comment");
			pictureUrl = intent
					.getStringExtra("com.tm.speedtest.feedback.picture.url");
			mapUrl = intent.getStringExtra("com.tm.speedtest.feedback.map.url");
			long timeStamp = intent.getLongExtra(
					"com.tm.speedtest.time.timestamp", 0l);
			dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
			postDate = new Date();
			postDate.setTime(timeStamp);

			// A valid restored session posts and closes immediately; otherwise authorization shows
			// first and its listener continues the flow.
			if (facebook.isSessionValid()) {
				postToFacebook();
				finish();
			} else {
				instance = facebook;
				instance.authorize(SpeedTestFeedbackFacebook.this, permissions,
						-1, new FacebookAuthListener(
								SpeedTestFeedbackFacebook.this));
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

package com.tm.speedtest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tm.util.LOG;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture of a speed test result from the feedback server for the share dialog; null
 * when it cannot be loaded.
 */
class SpeedTestFeedbackImageTask extends AsyncTask<String, Void, Bitmap> {

	@Override
	protected Bitmap doInBackground(String... _urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(_urls[0]).openConnection();
			final InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LOG.stackTrace("RO.SpeedTestFeedbackImageTask", e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}

/*
 * Static helpers for the map screen. They inflate overlay views that show a usage record or a
 * speed test sample, and a share panel that puts a sample's measurements into a Bundle for
 * FeedbackShare. Pixel offsets and overlay sizes come from the default display's density, read
 * through Monitor.getContext(). Samples are found by exact timestamp, and the helpers also give
 * random coordinate jitter, a zoom level for a radius, and bitmap scaling.
 */
package com.tm.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.usage.UsageFormat;
import com.tm.usage.UsageRecord;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.monitoring.Monitor;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.speedtest.FeedbackShare;
import com.tm.speedtest.SpeedRating;
import com.tm.speedtest.SpeedSample;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MapUtils
{
	// Vertical overlay offset in pixels for the screen density
	static int getDpiVerticalOffset()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Monitor.getContext();
		((WindowManager) Monitor.getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
				metrics);
		// Sizes scale with density: medium is -100, high -150 (1.5x) and xhigh -200 (2x). Any
		// density not listed, such as xxxhigh, uses the same -300 as xxhigh.
		int yOffset = -300;
		switch (metrics.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			yOffset = -67;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			yOffset = -100;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			yOffset = -150;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			yOffset = -200;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			yOffset = -300;
			break;
		default:
			yOffset = -300;
		}
		return yOffset;
	}

	static TableLayout createUsageOverlay(Context context, UsageRecord usage)
	{
		// Returns null when usage is null, so callers must check before adding the view.
		TableLayout view = null;
		if (usage != null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (TableLayout) inflater.inflate(
					LayoutIds.elem_netstats_mapview_overlay, null);
			String network = usage.getName();
			String processName = usage.getLabel();
			String traffic = UsageFormat.formatTraffic(usage.getTraffic());
			String upload = usage.getUpload();
			String ping = UsageFormat
					.formatPing(usage.getPing());
			TextView tvDate = (TextView) view.findViewById(IdRes.date1);
			// The heading prefers the label, then the network name, and otherwise shows the uid so
			// the row is never blank.
			if (processName != null && processName.length() > 0)
			{
				tvDate.setText(processName);
			}
			else if (network != null && network.length() > 0)
			{
				tvDate.setText(network);
			}
			else
			{
				tvDate.setText("unknown process (uid: " + usage.getUid() + ")");
			}
			TextView tvNetwork = (TextView) view
					.findViewById(IdRes.network1);
			// With no network name the field is set to an empty string rather than hidden, unlike
			// the speed test overlay.
			if (network != null && network.length() > 0)
				tvNetwork.setText(network);
			else
				tvNetwork.setText("");
			TextView tvTraffic = (TextView) view
					.findViewById(IdRes.speed_map);
			tvTraffic.setText(traffic);

			TextView tvUpload = (TextView) view
					.findViewById(IdRes.speed_upload_map);
			tvUpload.setText(upload);
			TextView tvPing = (TextView) view
					.findViewById(IdRes.pingmax_map);
			tvPing.setText(ping);
		}
		return view;
	}

	static TableLayout createSpeedTestOverlay(Context context,
			SpeedSample speedtest)
	{
		TableLayout view = null;
		if (speedtest != null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (TableLayout) inflater.inflate(
					LayoutIds.elem_speedtest_mapview_overlay, null);
			// The pattern uses the default locale, so the month abbreviation follows the device
			// language.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd  HH:mm");
			String processName = speedtest.getLabel();
			// A labelled sample shows its label in date1 and hides the network row. Otherwise the
			// timestamp and network info fill date_map and network_map.
			if (processName != null && processName.length() > 0)
			{
				TextView tvDate = (TextView) view.findViewById(IdRes.date1);
				tvDate.setText(processName);
				TableRow row = (TableRow) view
						.findViewById(IdRes.row_network);
				row.setVisibility(View.GONE);
			}
			else
			{
				long downloadstartTime = speedtest.getTimestamp();

				String date_str = dateFormat.format(new Date(downloadstartTime));
				TextView tvDate = (TextView) view
						.findViewById(IdRes.date_map);
				tvDate.setText(date_str);
				String network = SpeedRating.getNetworkInfo(speedtest);

				TextView tvNetwork = (TextView) view
						.findViewById(IdRes.network_map);
				tvNetwork.setText(network);
			}
			
			TextView tvTraffic = (TextView) view
					.findViewById(IdRes.speed_map);
			tvTraffic.setText(SpeedRating.formatSpeed(context, speedtest.getDownloadSpeed(), 1));
			// The last argument is false for both speeds and true for the ping further down, where
			// a lower value rates better.
			tvTraffic.setBackgroundColor(SpeedRating.getRatingColor(speedtest.getDownloadSpeed(), speedtest.getDownloadFeedback(), false));

			TextView tvUpload = (TextView) view
					.findViewById(IdRes.speed_upload_map);
			tvUpload.setText(SpeedRating.formatSpeed(context, speedtest.getUploadSpeed(), 1));
			tvUpload.setBackgroundColor(SpeedRating.getRatingColor(speedtest.getUploadSpeed(), speedtest.getUploadFeedback(), false));
			double ms;
			// When hasPing is false the fallback ping value is shown instead.
			if (SpeedRating.hasPing(speedtest))
			{

				ms = speedtest.getPing();
			}
			else
			{
				ms = speedtest.getPingFallback();
			}

			String units = " " + context.getResources().getString(
					StringIds.evnedex_speedo_history_unit_ms);
			// Locale.US keeps a dot as the decimal separator, for example 23.46 becomes "23.5" on
			// any device.
			String value = String.format(Locale.US, "%.1f", ms);
			TextView tvPingMax = (TextView) view
					.findViewById(IdRes.pingmax_map);
			tvPingMax.setText(value + units);
			// The cast truncates before rating, for example 23.9 ms is rated as 23.
			tvPingMax.setBackgroundColor(SpeedRating.getRatingColor((int) ms, speedtest.getPingFeedback(), true));

		}
		return view;
	}

	static SpeedSample findSpeedTestByTime(List<SpeedSample> result,
			long gregorianCalendar)
	{
		SpeedSample record = null;
		// Linear scan that returns the first sample whose timestamp equals the given value
		// exactly; an empty list or no match gives null.
		for (SpeedSample r : result)
		{
			if (r.getTimestamp() == gregorianCalendar)
			{
				record = r;
				break;
			}
		}
		return record;
	}

	static IncidentTicket findMonitorRecordByTime(List<IncidentTicket> result,
			long gregorianCalendar)
	{
		IncidentTicket record = null;
		// Same exact-timestamp scan as findSpeedTestByTime, returning null when nothing matches.
		for (IncidentTicket r : result)
		{
			if (r.getTimestamp() == gregorianCalendar)
			{
				record = r;
				break;
			}
		}
		return record;
	}

	// Overlay width and height in pixels for the screen density
	static int[] getOverlaySize()
	{
		int width = 270;
		int hight=76;

			int[] sizes = new int[2];
	        DisplayMetrics metrics = new DisplayMetrics();
	        Monitor.getContext();
	        ((WindowManager) Monitor.getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
				metrics);
			// Returns {width, height}. Each step scales about linearly from medium 90x25, for
			// example high 135x38 and xhigh 180x51. Unlisted densities get the xxhigh size 270x76.
			switch (metrics.densityDpi) {
			    case DisplayMetrics.DENSITY_LOW:
			        width=67;
			        hight=19;
			        break;
			    case DisplayMetrics.DENSITY_MEDIUM:
			    	width=90;
			    	hight=25;
			        break;
			    case DisplayMetrics.DENSITY_HIGH:
			    	width=135;
			    	hight=38;
			        break;
			    case DisplayMetrics.DENSITY_XHIGH:
			    	width=180;
			    	hight=51;
			        break;
			    case DisplayMetrics.DENSITY_XXHIGH:
			    	width=270;
			    	hight=76;
			        break;
			    default:
			    	width=270;
			    	hight=76;
			    }
			sizes[0] = width;
			sizes[1] = hight;
		return sizes;
	}

	static UsageRecord findUsageRecordByTime(List<UsageRecord> result,
			long gregorianCalendar)
	{
		UsageRecord record = null;
		// Same exact-timestamp scan, returning the first match or null.
		for (UsageRecord r : result)
		{
			if (r.getTimestamp() == gregorianCalendar)
			{
				record = r;
				break;
			}
		}
		return record;
	}

	public static RelativeLayout getFeedbackForSpeedTestsViewOption(
			Activity context, SpeedSample speedtest,
			View.OnClickListener onClickListener)
	{
		RelativeLayout view = null;
		if (speedtest != null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (RelativeLayout) inflater.inflate(
					LayoutIds.elem_speedtest_mapview_overlay_feedback, null);

			// Bundle keys carry the sample's measurements, feedback values, location and network
			// info to FeedbackShare, which wires the two share icons.
			Bundle bundle = new Bundle();
			bundle.putInt("com.tm.speedtest.ul.measure",
					speedtest.getUploadSpeed());
			bundle.putInt("com.tm.speedtest.dl.measure",
					speedtest.getDownloadSpeed());
			int ms;
			if (SpeedRating.hasPing(speedtest))
			{

				// The ping is truncated to an int here, for example 23.9 becomes 23.
				ms = (int) speedtest.getPing();
			}
			else
			{
				ms = (int) speedtest.getPingFallback();
			}

			bundle.putInt("com.tm.speedtest.ping.measure", ms);
			bundle.putLong("com.tm.speedtest.time.timestamp",
					speedtest.getTimestamp());
			bundle.putInt("com.tm.speedtest.dl.feedback",
					speedtest.getDownloadFeedback());
			bundle.putInt("com.tm.speedtest.ul.feedback",
					speedtest.getUploadFeedback());
			bundle.putInt("com.tm.speedtest.ping.feedback",
					speedtest.getPingFeedback());
			bundle.putDouble("com.tm.speedtest.location.latitude",
					speedtest.getLatitude());
			bundle.putDouble("com.tm.speedtest.location.longitude",
					speedtest.getLongitude());
			String network = SpeedRating.getNetworkInfo(speedtest);
			bundle.putString("com.tm.speedtest.network.info", network);
			FeedbackShare fShare = new FeedbackShare(bundle);
			

			ImageView ivFF = (ImageView) view.findViewById(IdRes.facebook_icon);
			fShare.setupFacebookShare(ivFF, context);

			ImageView ivFT = (ImageView) view.findViewById(IdRes.twitter_icon);
			fShare.setupTwitterShare(ivFT);
			// The delete icon stays hidden unless a listener is given; the given listener is
			// wrapped together with the activity in DeleteClickListener.
			if (onClickListener != null)
			{
				final ImageView ivFD = (ImageView) view.findViewById(IdRes.delete_icon);   
				ivFD.setVisibility(View.VISIBLE);
				ivFD.setOnClickListener(new DeleteClickListener(
						onClickListener, context));
			}
		}
		return view;
	}

	public static double getOffsetLat(int minRandom, int maxRandom)
	{
		Random r = new Random();
		// nextInt(max - min + 1) + min gives an integer in [min, max] inclusive, scaled to
		// ten-thousandths. For example min -5 and max 5 give a value from -0.0005 to 0.0005. If
		// max < min, nextInt receives a bound of zero or less and throws IllegalArgumentException.
		return (r.nextInt(maxRandom - minRandom + 1) + minRandom) * 0.0001;
	}

	public static double getOffsetLon(int minRandom, int maxRandom)
	{
		Random r = new Random();
		// Same inclusive range and 0.0001 scaling as getOffsetLat.
		return (r.nextInt(maxRandom - minRandom + 1) + minRandom) * 0.0001;
	}

	public static int getZoomLevelForRegionRadius(int radius)
	{
		int zoomLevel = 0;

		// Between the limits the zoom is round(13 - log2(radius / 10000)). A radius of 10000 gives
		// 13, 40000 gives 11, and 40 gives round(20.97) = 21, matching the lower clamp. A radius
		// of 40000000 gives round(1.03) = 1.
		if (radius < 40)
		{
			zoomLevel = 21;
		}
		else if (radius > 40000000)
		{
			zoomLevel = 0;
		}
		else
		{
			double kk = 10000.0;
			zoomLevel = (int) Math.round((13 - Math.log(radius / kk)
					/ Math.log(2)));
		}
		return zoomLevel;
	}

	public static Drawable scaleImage(Drawable image, float scaleFactor,
			Context context)
	{
		// Non-bitmap drawables and null are returned unscaled.
		if ((image == null) || !(image instanceof BitmapDrawable))
		{
			return image;
		}

		Bitmap b = ((BitmapDrawable) image).getBitmap();

		// The target size is the intrinsic size times the factor, rounded; for example a 48x48
		// image at 1.5 becomes 72x72. Filtering is off, so pixels are not smoothed.
		int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
		int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

		// Passing the resources gives the new drawable the context's display density.
		image = new BitmapDrawable(context.getResources(), bitmapResized);

		return image;
	}
}

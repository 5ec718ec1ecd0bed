/*
 * Builds each history row as a RelativeLayout wrapper around the inflated row layout, reusing a
 * recycled wrapper when Android passes one in. Date, network and both speeds are always filled;
 * then isExpanded chooses between setShort, which hides the detail views and returns at once, and
 * setLong, which shows them, makes the location block open HistoryMapView, and lets getView fill
 * file sizes, ping, website and coordinates. Each ping value packs two figures into one double:
 * whole multiples of 100000 hold the http ping and the remainder holds the other ping.
 */
package com.tm.speedtest;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * History_ArrayAdapter
 * This Adapter class provides the visual view mapping of the provided history data (see SpeedtestEntry) that
 * can be seen on the screen.
 * In particular it maps the data in the SpeedtestEntry class to the corresponding GUI elements
 * Also onClick elements are toggled here
 * 
 * @see android.widget.ArrayAdapter
 */
final class History_ArrayAdapter extends ArrayAdapter<SpeedtestEntry> {

	private static final String				TAG				= "History_ArrayAdapter";

	/**
	 * Shared by all rows and formatted in the device's default locale.
	 */
	private static final SimpleDateFormat	DATE_FORMATER	= new SimpleDateFormat("MMM dd  HH:mm");

	private final int						resource;

	/**
	 * Static, so it holds the position of the last row drawn by any instance of this adapter.
	 */
	private static int						_position;
	/**
	 * One decimal place, always formatted with Locale.US, e.g. 12.345 gives "12.3".
	 */
	private static String					numberFormat	= "%.1f";
	/**
	 * Four decimals with a dot separator on every device; the # integer pattern drops a leading
	 * zero, so 0.5 gives ".5000" and 48.2082 gives "48.2082".
	 */
	private static DecimalFormat			formatLongLat	= new DecimalFormat("###.0000",
			new DecimalFormatSymbols(Locale.US));
	private Context 						_ctx;

	/**
	 * The resource id is used as the row layout inflated into each wrapper; the context is kept
	 * for reading colors.
	 */
	public History_ArrayAdapter(Context _context, int textViewResourceId) {
		super(_context, textViewResourceId);
		resource = textViewResourceId;
		_ctx = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout wrapper;

		this._position = position;

		/**
		 * Data object for each entry
		 */
		final SpeedtestEntry item = getItem(position);

		// A new row inflates the layout with attachToRoot true, so it becomes a child of the fresh
		// wrapper. A recycled convertView is cast back to RelativeLayout, which holds only because
		// this adapter created it.
		if (convertView == null) {
			wrapper = new RelativeLayout(getContext());
			final String inflater = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resource, wrapper, true);

		} else {
			wrapper = (RelativeLayout) convertView;
		}

		/**
		 * Fill the layout with data set in item
		 */

		TextView text = (TextView) wrapper.findViewById(R.id.date);

		long time = item.getTime();

		// The entry time is read as epoch milliseconds.
		java.lang.String date_string = DATE_FORMATER.format(new Date(time));

		text.setText(date_string);

		text = (TextView) wrapper.findViewById(R.id.network);
		text.setText(item.getNetwork());

		text = (TextView) wrapper.findViewById(R.id.network_detail);
		// Null and empty both hide the detail; setShort or setLong below settles its visibility
		// again for recycled rows.
		if (item.getNetworkDetail() == null) {
			text.setVisibility(View.GONE);
		} else if (item.getNetworkDetail().length() == 0) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(item.getNetworkDetail());
		}

		text = (TextView) wrapper.findViewById(R.id.speed);
		text.setText(String.valueOf(item.getSpeed()));

		text = (TextView) wrapper.findViewById(R.id.speed_upload);
		text.setText(String.valueOf(item.getSpeedUpload()));

		final ImageView expand = (ImageView) wrapper.findViewById(R.id.expand);
		final ImageView expanded = (ImageView) wrapper.findViewById(R.id.expanded);

		// Collapsed rows return right after setShort, so their hidden detail fields may still hold
		// a recycled row's values.
		if (item.isExpanded()) {
			setLong(wrapper, item);
			expanded.setVisibility(View.VISIBLE);
			expand.setVisibility(View.GONE);
		} else {
			setShort(wrapper);
			expanded.setVisibility(View.GONE);
			expand.setVisibility(View.VISIBLE);
			return wrapper;
		}

		/**
		 * File size download and upload
		 */
		text = (TextView) wrapper.findViewById(R.id.filesize);
		// Divided by 1024 and truncated toward zero, e.g. 2560 gives "2".
		text.setText(String.valueOf((int) (item.getFilesize() / 1024.0)));

		text = (TextView) wrapper.findViewById(R.id.filesize_upload);
		text.setText(String.valueOf((int) (item.getFilesizeUpload() / 1024.0)));

		/**
		 * ping
		 */

		double combinedValue = item.getAvg();
		// Unpacks the combined value, e.g. 1500023.5 gives http ping 15 and ping 23.5.
		int httpPingDelay = (int) (combinedValue / 100000.0);
		double pingDelay = combinedValue - (httpPingDelay * 100000);

		combinedValue = item.getMax();
		int httpPingMax = (int) (combinedValue / 100000.0);
		double pingMax = combinedValue - (httpPingMax * 100000);

		combinedValue = item.getMin();
		int httpPingMin = (int) (combinedValue / 100000.0);
		double pingMin = combinedValue - (httpPingMin * 100000);

		boolean usePingValue = true;
		// The choice rests on the minimum alone and then applies to avg, max and stddev. Example:
		// min 2000030 gives http 20 and ping 30; because 30 > 20, the http figures are shown for
		// all four.
		if (pingMin == 0 || (httpPingMin > 0 && pingMin > httpPingMin)) {
			// if no pingMin is supported use ping region
			// assumption, pingmin has to be smaller than http ping
			usePingValue = false;
		}

		combinedValue = item.getStddev();
		int httpStddev = (int) (combinedValue / 100000.0);
		double pingStddev = combinedValue - (httpStddev * 100000);

		// If usePingValue is not taken, take the http ping values instead
		if (!usePingValue) {
			pingDelay = httpPingDelay;
			pingMin = httpPingMin;
			pingMax = httpPingMax;
			pingStddev = httpStddev;
		}

		text = (TextView) wrapper.findViewById(R.id.pingmin);
		// A value of zero, packed or after the fallback, is shown as "N/A" rather than "0.0".
		if (pingMin != 0) {
			text.setText(String.format(Locale.US, numberFormat, pingMin));
		} else {
			text.setText("N/A");
		}

		text = (TextView) wrapper.findViewById(R.id.pingavg);
		if (pingDelay != 0) {
			text.setText(String.format(Locale.US, numberFormat, pingDelay));
		} else {
			text.setText("N/A");
		}

		text = (TextView) wrapper.findViewById(R.id.pingmax);
		if (pingMax != 0) {
			text.setText(String.format(Locale.US, numberFormat, pingMax));
		} else {
			text.setText("N/A");
		}

		text = (TextView) wrapper.findViewById(R.id.pingstddev);
		if (pingStddev != 0) {
			text.setText(String.format(Locale.US, numberFormat, pingStddev));
		} else {
			text.setText("N/A");
		}

		/**
		 * website
		 */
		String website = item.getWebsiteUrl();
		text = (TextView) wrapper.findViewById(R.id.website);
		if (website == null || website.equals("")) {
			text.setText("N/A");
		} else {
			text.setText(website.replace("http://", ""));
		}

		int website_val = item.getWebsiteSize();
		text = (TextView) wrapper.findViewById(R.id.website_size);
		// Zero size or time means no value and is shown as "N/A".
		if (website_val == 0) {
			text.setText("N/A");
		} else {
			text.setText(String.valueOf(website_val));
		}

		website_val = item.getWebsiteTime();
		text = (TextView) wrapper.findViewById(R.id.website_time);
		if (website_val == 0) {
			text.setText("N/A");
		} else {
			text.setText(String.valueOf(website_val));
		}

		/**
		 * latitude / longitude
		 */
		double value_long = item.getLongitude();
		double value_lat = item.getLatitude();

		// "N/A" appears only when both coordinates are zero; if just one is zero, both are still
		// formatted and underlined in cyan.
		if (value_long == 0 && value_lat == 0) {
			text = (TextView) wrapper.findViewById(R.id.longitude);
			text.setText("N/A");
			text.setTextColor(Color.WHITE);
			text = (TextView) wrapper.findViewById(R.id.latitude);
			text.setText("N/A");
			text.setTextColor(Color.WHITE);
		} else {
			text = (TextView) wrapper.findViewById(R.id.longitude);
			SpannableString content = new SpannableString(formatLongLat.format(value_long));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			text.setText(content);
			text.setTextColor(_ctx.getResources().getColor(R.color.evnedex_cyan));
			text = (TextView) wrapper.findViewById(R.id.latitude);
			content = new SpannableString(formatLongLat.format(value_lat));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			text.setText(content);
			text.setTextColor(_ctx.getResources().getColor(R.color.evnedex_cyan));
		}

		return wrapper;
	}

	/**
	 * setShort ------------------------------------------
	 * 
	 * Sets the entry to show the short version (location hidden, only date, network and speeds shown)
	 * 
	 */
	private static void setShort(RelativeLayout wrapper) {
		// Hides the location block and every direct child of SpeedtestEntry2. It then shows again
		// the date, network and both speed views, together with their companions whose ids end in
		// 1.
		View loc_info = (View) wrapper.findViewById(R.id.LocationEntry);
		loc_info.setVisibility(View.GONE);

		/**
		 * speedtest info
		 */
		ViewGroup layout = (ViewGroup) wrapper.findViewById(R.id.SpeedtestEntry2);
		// The loop hides only direct children, while findViewById below searches all descendants,
		// so each re-shown view must not sit inside a hidden child.
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setVisibility(View.GONE);
		}

		layout.findViewById(R.id.date).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.date1).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.network).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.network1).setVisibility(View.VISIBLE);

		layout.findViewById(R.id.speed).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.speed1).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.speed_upload).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.speed_upload1).setVisibility(View.VISIBLE);

	}

	/**
	 * setLong ------------------------------------------
	 * 
	 * Makes the entry show the long version (location and all speedtest details)
	 * 
	 */
	private static void setLong(RelativeLayout wrapper, final SpeedtestEntry item) {
		View loc_info = (View) wrapper.findViewById(R.id.LocationEntry);
		loc_info.setVisibility(View.VISIBLE);

		// The listener captures this item. Each expanded getView calls setLong, so a recycled
		// wrapper is rebound to its current entry.
		View.OnClickListener mapView = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the map only when both latitude and longitude are nonzero.
					if (!(item.getLatitude() == 0) && !(item.getLongitude() == 0)) {
						DecimalFormat formatter = new DecimalFormat("###.#######", new DecimalFormatSymbols(Locale.US));
						String arg = formatter.format(item.getLatitude()) + "," + formatter.format(item.getLongitude());
						// This is the intent to launch the map view
						Intent mainIntent = new Intent(TMCoreMediator.getAppContext(), HistoryMapView.class);

						// The entry's time is passed under the key "date".
						mainIntent.putExtra("date", item.getTime());

						// Create the pending intent wrapping the map view intent
						PendingIntent myPendingIntent = PendingIntent.getActivity(TMCoreMediator.getAppContext(), 0,
								mainIntent, 0);

						// PendingIntent.send executes the PendingIntent
						myPendingIntent.send();
						// The PendingIntent is cancelled right after sending, so a later
						// getActivity call with an equal intent gets a new one.
						myPendingIntent.cancel();
					}
				} catch (Exception e) {
					// Any failure, such as a cancelled PendingIntent, is logged and the click does
					// nothing.
					LOG.stackTrace(TAG, e);
				}

			}
		};

		// The click target is the whole location block, not only the coordinate texts.
		loc_info.setOnClickListener(mapView);

		/**
		 * speedtest info
		 */
		ViewGroup layout = (ViewGroup) wrapper.findViewById(R.id.SpeedtestEntry2);
		// Shows every child again, undoing any hiding that setShort did to a recycled wrapper.
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setVisibility(View.VISIBLE);
		}

		// The check is repeated because the loop above has just made the detail view visible.
		final TextView net_detail = (TextView) layout.findViewById(R.id.network_detail);
		if (item.getNetworkDetail() == null) {
			net_detail.setVisibility(View.GONE);
		} else if (item.getNetworkDetail().length() == 0) {
			net_detail.setVisibility(View.GONE);
		} else {
			net_detail.setText(item.getNetworkDetail());
		}
	}

}

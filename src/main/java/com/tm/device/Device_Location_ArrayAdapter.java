/*
 * Shows GPS satellite status and recorded positions as table rows in a list. Each list item is an
 * integer ID. ID_GPS_STATUS renders one block of rows per satellite from the GpsStatus. IDs of 500
 * and up select an entry from the locations list and show its provider, extras, time, coordinates
 * and optional altitude, accuracy, bearing and speed. The rows are built with the inherited addRow
 * helpers.
 */
package com.tm.device;

import android.content.Context;
import android.content.res.Resources;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Device_Location_ArrayAdapter extends Device_ArrayAdapter {
	/**
	 * IDs from 500 up are location indexes. This value must stay below 500 so the two cases do not
	 * overlap.
	 */
	public final static int ID_GPS_STATUS = 101;

	private final List<Location> myLocations;
	private final GpsStatus myGpsStatus;

	public Device_Location_ArrayAdapter(Context _context, int _viewResourceId,
			List<Integer> items, List<Location> _locations, GpsStatus _gpsStatus) {
		super(_context, _viewResourceId, items);
		myLocations = _locations;
		myGpsStatus = _gpsStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout newView;
		// A recycled view already holds the inflated layout. Only a new one needs inflating into a
		// fresh RelativeLayout.
		if (convertView == null) {
			newView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(myResourceId, newView, true);
		} else {
			newView = (RelativeLayout) convertView;
		}
		int currentId = getItem(position).intValue();
		LOG.dd("CURRENTID", "" + currentId);
		LOG.dd("POSITION", "" + position);
		Resources res = myContext.getResources();
		TextView pName = (TextView) newView.findViewById(R.id.Name);
		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);

		pName.setTextSize(TEXT_SIZE);
		// A recycled view still holds the previous item's rows, so they are cleared before new
		// rows are built.
		tl.removeAllViews();

		if (currentId == ID_GPS_STATUS) {
			pName.setText("GPS status");

			if (myGpsStatus == null)
				addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_no_status), "");
			else {
				Iterable<GpsSatellite> mySattelites = myGpsStatus.getSatellites();
				if (mySattelites == null)
					addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_no_satellites));
				else {
					// The counter numbers each satellite label and also detects an empty iterable,
					// which gets the "no satellites" row.
					int i = 0;
					for (GpsSatellite sat : mySattelites) {
						i++;

						int txtcolor = res.getColor(R.color.evnedex_cyan);
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_satellite) + " " + i, txtcolor);
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_azimuth),		String.valueOf((int) sat.getAzimuth()) + "°");
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_elevation), 	String.valueOf((int) sat.getElevation()) + "°");
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_snr),			String.valueOf(sat.getSnr()));
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_prn),			String.valueOf(sat.getPrn()));
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_has_almanac),	String.valueOf(sat.hasAlmanac()));
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_has_ephemeris),	String.valueOf(sat.hasEphemeris()));
					}

					if (i == 0) {
						addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_no_satellites), "");
					}
				}
			}
		} else if (currentId >= 500) {
			try {
				SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm");
				DecimalFormat decf7 = new DecimalFormat("0.0000000");
				DecimalFormat decf1 = new DecimalFormat("0.#");

				if (myLocations == null) {
					addRow(tl, res.getString(R.string.evnedex_device_view_location_notavail), "");
				} else {
					// The ID maps to a list index by subtracting 500. Example: ID 502 reads
					// myLocations.get(2). An index out of range throws and is logged by the outer
					// catch.
					Location loc = myLocations.get(currentId - 500);
					if (loc == null) {
						addRow(tl, res.getString(R.string.evnedex_device_view_location_notavail), "");
					} else {
						if (loc.getProvider().equals(android.location.LocationManager.NETWORK_PROVIDER))
							pName.setText(R.string.evnedex_device_view_location_network);
						else if (loc.getProvider().equals(android.location.LocationManager.GPS_PROVIDER))
							pName.setText("GPS");
						else
							pName.setText(loc.getProvider());

						// Errors in the extras are ignored so the position rows below are still
						// shown.
						try {
							if (loc.getProvider().equals(android.location.LocationManager.GPS_PROVIDER)) {
								Bundle extras = loc.getExtras();
								if (extras != null) {
									for (String s : extras.keySet()) {
										if(s.equals("satellites"))
											addRow(tl, res.getString(R.string.evnedex_device_view_location_gps_satellites), extras.get(s).toString());
										else
											addRow(tl, s, extras.get(s).toString());
									}
								}
							}
						} catch (Exception e) {

						}

						addRow(tl, res.getString(R.string.evnedex_general_date), df.format(new Date(loc.getTime())));
						addRow(tl, res.getString(R.string.evnedex_general_longitude), decf7.format(loc.getLongitude()));
						addRow(tl, res.getString(R.string.evnedex_general_latitude), decf7.format(loc.getLatitude()));

						if (loc.hasAltitude())
							addRow(tl, res.getString(R.string.evnedex_device_view_location_altitude), decf1.format(loc.getAltitude()) + " m");

						if (loc.hasAccuracy())
							addRow(tl, res.getString(R.string.evnedex_device_view_location_accuracy), decf1.format(loc.getAccuracy()) + " m");

						if (loc.hasBearing())
							addRow(tl, res.getString(R.string.evnedex_device_view_location_bearing), decf1.format(loc.getBearing()) + "°");

						if (loc.hasSpeed()) {
							// Speed is in m/s. It is cast to int before formatting, so decimals
							// are dropped. Example: 10 m/s gives 36 km/h and 22 mi/h (from 22.36).
							float speed = loc.getSpeed();
							addRow(tl, res.getString(R.string.evnedex_device_view_location_speed), decf1.format((int) (speed * 3.6f)) + " km/h");
							addRow(tl, "", decf1.format((int) (speed * 2.236f)) + " mi/h");
						}
					}
				}
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
		}
		// Every item ends with a blank spacer row, including IDs that show nothing else.
		addRow(tl, " ", " ");
		return newView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
}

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

/**
 * Array adapter to display the location information for the terminalmap hub
 * view. The local information includes the location manager status and all
 * the locations information created by the Android OS for the different local
 * location providers (i.e. last known locations).
 *
 */
class ViewDeviceInfoArrayAdapterLocation extends ViewDeviceInfoArrayAdapter {

	/**
	 * ID of the Gps status item of the list view
	 */
	public static final int ID_GPS_STATUS = 101;

	/*
	 * Locations of the individual location providers, addressed by item ID minus 500
	 */
	private final List<Location> myLocations;

	/*
	 * Gps status object
	 */
	private final GpsStatus myGpsStatus;

	/**
	 * Default constructor.
	 *
	 * @param _context
	 * 		the context
	 *
	 * @param _viewResourceId
	 * 		the resource ID of the row layout
	 *
	 * @param _objects
	 * 		the objects (i.e. list view items) that should be
	 * 			part of the list view
	 *
	 * @param _locations
	 * 		list of locations of the location providers
	 *
	 * @param _gpsStatus
	 * 		Gps status object
	 *
	 */
	public ViewDeviceInfoArrayAdapterLocation(Context _context, int _viewResourceId, List<Integer> _objects, List<Location> _locations, GpsStatus _gpsStatus) {
		super(_context, _viewResourceId, _objects);

		// Item IDs from 500 upward address this list by ID minus 500. The list may be null, which
		// getView reports as "not available".
		myLocations = _locations;
		myGpsStatus = _gpsStatus;
	}

	/**
	 * Called either to recycle an existing view or to create a new view (incl. various
	 * subviews such as text fields, buttons, etc.). The returned view is displayed in
	 * the ListView control.
	 *
	 * The method first determines the row layout ID. It then retrieves the
	 * details of the row item from the ListView model and fills the table
	 * of the row with the GPS status or the details of a location.
	 *
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/*
		 * This is the outer most layout, which defines the layout ID for this
		 * row in the list view
		 */
		RelativeLayout newView;

		/*
		 * If a view to recycle has not been handed over, create a new view
		 */
		if (convertView == null) {
			newView = new RelativeLayout(getContext());
			String inflater = "layout_inflater";
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(myResourceId, newView, true);

		/*
		 * If a view to recycle has been handed over, use that instead
		 */
		} else {
			// The cast holds only if recycled views are the RelativeLayouts built above by this
			// adapter.
			newView = (RelativeLayout) convertView;
		}

		/*
		 * Retrieve the current item.
		 */
		int currentId = getItem(position).intValue();

		LOG.dd("CURRENTID", Integer.toString(currentId));
		LOG.dd("POSITION", Integer.toString(position));

		/*
		 * Retrieve application resources
		 */
		Resources res = myContext.getResources();

		/*
		 * Find TextView and TableLayout in the row layout
		 */
		TextView pName = (TextView) newView.findViewById(R.id.Name);
		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);

		/*
		 * Ensure sufficient size of the textfield with the longer texts
		 */
		pName.setTextSize(16);
		// A recycled row still holds the table rows of its previous item, so they are cleared
		// before refilling.
		tl.removeAllViews();

        // ID 101 shows the GPS status, IDs of 500 and above show one location each. Any other ID
        // gets only the trailing spacer row.
        if (currentId == ID_GPS_STATUS) {
			pName.setText("GPS status");
			if (myGpsStatus == null) {
				addRow(
						tl,
						res.getString(R.string.evnedex_device_view_location_gps_no_status),
						""
				);

			} else {
				Iterable<GpsSatellite> mySattelites = myGpsStatus.getSatellites();
				if (mySattelites != null) {
					// Counts the satellites and gives each a 1-based label. It stays 0 when the
					// iterable is empty.
					int i = 0;
					for (GpsSatellite sat : mySattelites) {
						i++;
						int txtcolor = res.getColor(R.color.evnedex_orange);
						addRow(
								tl,
								res.getString(R.string.evnedex_device_view_location_gps_satellite) + " " + i,
								txtcolor
						);
		                // The int casts truncate degrees, e.g. an azimuth of 45.9 shows as "45°".
		                addRow(
		                		tl,
								res.getString(R.string.evnedex_device_view_location_gps_azimuth) ,
								String.valueOf((int) sat.getAzimuth()) + "\u00b0"
		                );
		                addRow(
		                		tl,
								res.getString(R.string.evnedex_device_view_location_gps_elevation) ,
								String.valueOf((int) sat.getElevation()) + "\u00b0"
		                );
		                addRow(
		                		tl,
								res.getString(R.string.evnedex_device_view_location_gps_snr) ,
								String.valueOf(sat.getSnr())
		                );
		                addRow(
		                		tl,
								res.getString(R.string.evnedex_device_view_location_gps_prn) ,
								String.valueOf(sat.getPrn())
		                );
		                addRow(
		                		tl,
								res.getString(R.string.evnedex_device_view_location_gps_has_almanac) ,
								String.valueOf(sat.hasAlmanac())
		                );
		                addRow(
		                		tl,
								res.getString(R.string.evnedex_device_view_location_gps_has_ephemeris) ,
								String.valueOf(sat.hasEphemeris())
		                );
					}
					if (i == 0){
						addRow(
								tl,
								res.getString(R.string.evnedex_device_view_location_gps_no_satellites),
								""
						);
					}

				} else {
					addRow(
							tl,
							res.getString(R.string.evnedex_device_view_location_gps_no_satellites)
					);
				}
			}
		} else if ( currentId >= 500) {
			/*
			 * Local locations
			 */

			try {
				/*
				 * Create formatters
				 */
                SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm");
                // decf7 always shows seven decimals, e.g. 8.1234567. decf1 shows at most one, e.g.
                // 12.34 gives "12.3" and 12.0 gives "12".
                DecimalFormat decf7 = new DecimalFormat("0.0000000");
                DecimalFormat decf1 = new DecimalFormat("0.#");

				pName.setText("");

				/*
				 * Check whether location manager information is available
				 */
				if (myLocations == null) {
					addRow(
							tl,
							res.getString(R.string.evnedex_device_view_location_notavail),
							""
					);

				} else {
					// ID 502 shows the third location. An ID beyond the list size throws, and the
					// outer catch logs it.
					Location loc = myLocations.get(currentId - 500);
					if (loc == null) {
						addRow(
								tl,
								res.getString(R.string.evnedex_device_view_location_notavail),
								""
						);

					} else {
						if (loc.getProvider().equals("network")) {
							pName.setText(R.string.evnedex_device_view_location_network);

						} else  if (loc.getProvider().equals("gps")) {
							pName.setText("GPS");

						} else {
							pName.setText(loc.getProvider());
						}

						// A failure while listing the extras skips only the remaining extras. The
						// date, coordinates and optional fields below are still added.
						try {
							/*
			                 * Get extras for GPS
			                 */
							if (loc.getProvider().equals("gps")) {
			                    Bundle extras = loc.getExtras();
			                    if (extras != null) {
			                        for (String s : extras.keySet()) {
			                            // Only the "satellites" extra gets a localized label.
			                            // Other keys are shown under their raw names.
			                            if (s.equals("satellites")) {
			    							addRow(
			    									tl,
			    									res.getString(R.string.evnedex_device_view_location_gps_satellites),
			    									extras.get(s).toString()
			    							);

			                            } else {
			    							addRow(
			    									tl,
			    									s,
			    									extras.get(s).toString()
			    							);
			                            }

			                        }
			                    }
							}

						} catch (Exception ex) {
							// Nothing else to do
						}

						addRow(
								tl,
								res.getString(R.string.evnedex_general_date),
								df.format(new Date(loc.getTime()))
						);
						addRow(
								tl,
								res.getString(R.string.evnedex_general_longitude),
								decf7.format(loc.getLongitude())
						);
						addRow(
								tl,
								res.getString(R.string.evnedex_general_latitude),
								decf7.format(loc.getLatitude())
						);

	                    if (loc.hasAltitude()) {
							addRow(
									tl,
									res.getString(R.string.evnedex_device_view_location_altitude),
									decf1.format(loc.getAltitude()) + " m"
							);
	                    }

	                    if (loc.hasAccuracy()) {
					        addRow(
					        		tl,
									res.getString(R.string.evnedex_device_view_location_accuracy),
									decf1.format(loc.getAccuracy()) + " m"
							);
	                    }

	                    if (loc.hasBearing()) {
							addRow(
									tl,
									res.getString(R.string.evnedex_device_view_location_bearing),
									decf1.format(loc.getBearing()) + "\u00b0"
							);
	                    }

	                    if (loc.hasSpeed()) {
	                    	// 3.6 converts m/s to km/h. The int cast drops the fraction first, so
	                    	// decf1 shows no decimal, e.g. 10.5 m/s gives "37 km/h".
	                    	int speed = (int) (3.6f * loc.getSpeed());
							addRow(
									tl,
									res.getString(R.string.evnedex_device_view_location_speed),
									decf1.format(speed) + " km/h"
							);
							// 2.236 converts m/s to mi/h, e.g. 10 m/s gives 22.36, shown as "22
							// mi/h". The empty label makes this row read as a second speed value.
							speed = (int) (2.236f * loc.getSpeed());
							addRow(
									tl,
									"",
									decf1.format(speed) + " mi/h"
							);
	                    }
					}
				}
			} catch (Exception ex) {
				// Any failure in the location branch is only logged. The row keeps the rows added
				// so far plus the spacer.
				LOG.stackTrace("RO.Device", ex);
			}
		}

		// Every item ends with a blank spacer row.
		addRow(
				tl,
				" ",
				" "
		);

		return newView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}

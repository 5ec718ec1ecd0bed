/*
 * Builds each row of a list showing the phone's current network details. Operator data comes from
 * the latest service state held by TMCoreMediator, and cell-location details come from the
 * TelephonyManager given to the constructor. getView reuses or inflates a RelativeLayout, clears
 * its table, and refills it through addRow on every call. GSM and CDMA locations fill different
 * rows; any other location type adds only the closing blank row.
 */
package com.tm.device;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.view.R;

import java.io.File;
import java.util.List;

/**
 * List to show the wireless device info.
 */

class ViewDeviceInfoArrayAdapterWireless extends ViewDeviceInfoArrayAdapter {

	public final static int ID_NETWORK_INFO = 201;

	/**
	 * Supplied by the caller and asked for the current cell location on every getView call.
	 */
	private final TelephonyManager myTelMgr;

	public ViewDeviceInfoArrayAdapterWireless(Context _context,
			final int _viewResourceId, final List<Integer> _items,
			final TelephonyManager _telephonyManager) {
		super(_context, _viewResourceId, _items);
		myTelMgr = _telephonyManager;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		RelativeLayout newView;
		
		// Inflate a new view if necessary.
		if (convertView == null) {
			// A fresh RelativeLayout is the parent, and inflating with attachToRoot true puts the
			// layout inside it, so the findViewById calls below can reach Name and Table.
			newView = new RelativeLayout(getContext());
			final String inflater = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(inflater);
			vi.inflate(myResourceId, newView, true);
		} else {
			// A recycled view must be a RelativeLayout like the one built above; any other view
			// type makes this cast throw ClassCastException.
			newView = (RelativeLayout) convertView;
		}

		// Fills in the view.
		final Integer currentId = getItem(position);
		final TextView pName = (TextView) newView.findViewById(R.id.Name);
		pName.setTextSize(16);
		final TableLayout tl = (TableLayout) newView
				.findViewById(R.id.Table);
		// The table is cleared first because a recycled view still holds the rows from its
		// previous position.
		tl.removeAllViews();

		final Resources res = myContext.getResources();

		// The network information is shown for every item.
		currentId.intValue();
		pName.setText(R.string.evnedex_device_view_wireless_wireless_network);
		final ServiceState state = TMCoreMediator.getInstance()
				.getLatestServiceState();
		// With no service state yet, a single message row takes the place of the four operator
		// rows.
		if (state == null) {
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_currentServiceStateNotAvailable));
		} else {
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_operator),
					state.getOperatorAlphaLong());
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_operator_numeric),
					state.getOperatorNumeric());

			String sVal;
			if (state.getRoaming()) {
				sVal = "yes";
			} else {
				sVal = "no";
			}
			addRow(tl, res.getString(
					R.string.evnedex_device_view_wireless_roaming), sVal);

			if (state.getIsManualSelection()) {
				sVal = "manual";
			} else {
				sVal = "automatic";
			}
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_operator_selection),
					sVal);

		}

		final CellLocation cloc = myTelMgr.getCellLocation();
		// A null location gives a blank spacer row followed by the not-available message.
		if (cloc == null) {
			addRow(tl, "");
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_currentCellLocationNotAvailable));
		} else if (cloc instanceof GsmCellLocation) {
			final GsmCellLocation gsm = (GsmCellLocation) cloc;
			// The cell id rows use TMGsmCell's fields rather than the GsmCellLocation directly;
			// the extended id row appears only when iCellIdExt is zero or more, so a negative
			// value hides it.
			final TMGsmCell c = new TMGsmCell(cloc);
			addRow(tl, res.getString(R.string.evnedex_device_view_wireless_lac),
					String.valueOf(gsm.getLac()));
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_cellId),
					String.valueOf(c.iCellId));
			if (c.iCellIdExt >= 0) {
				addRow(tl,
						res.getString(R.string.evnedex_device_view_wireless_cellIdExt),
						String.valueOf(c.iCellIdExt));
			}
		} else if (cloc instanceof CdmaCellLocation) {
			final CdmaCellLocation cdma = (CdmaCellLocation) cloc;
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_BaseStationId),
					String.valueOf(cdma.getBaseStationId()));
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_NetworkId),
					String.valueOf(cdma.getNetworkId()));
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_SystemId),
					String.valueOf(cdma.getSystemId()));
			String sVal = res
					.getString(R.string.evnedex_general_unknown);
			// Integer.MAX_VALUE is the platform's marker for an unknown CDMA coordinate, so the
			// row keeps the localized unknown text; any other value is shown as is, e.g. 123456
			// becomes "123456".
			int iVal = cdma.getBaseStationLatitude();
			if (iVal != Integer.MAX_VALUE) {
				sVal = String.valueOf(iVal);
			}
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_BaseStationLatitude),
					sVal);

			// sVal is reset because the latitude step may have replaced the unknown text.
			sVal = res.getString(R.string.evnedex_general_unknown);
			iVal = cdma.getBaseStationLongitude();
			if (iVal != Integer.MAX_VALUE) {
				sVal = String.valueOf(iVal);
			}
			addRow(tl,
					res.getString(R.string.evnedex_device_view_wireless_BaseStationLongitude),
					sVal);
		}
		// Every item's table ends with an empty two-column row, whichever location branch ran.
		addRow(tl, "", "");

		return newView;
	}

	/**
	 * Returns the folder size.
	 * 
	 * @param dir
	 *            The directory that should be calculated.
	 * @return The overall size of the folder.
	 */
	private static long dirSize(final File dir) {
		// Adds file lengths recursively through subfolders; listFiles gives null for a
		// non-directory or unreadable folder, which counts as 0. Example: a 10-byte file plus a
		// subfolder holding a 5-byte file gives 15.
		long result = 0;
		final File[] myFiles = dir.listFiles();
		if (myFiles != null) {
			for (final File f : myFiles) {
				if (f.isDirectory()) {
					result += dirSize(f);
				} else {
					result += f.length();
				}
			}
			return result;
		}
		return result;
	}

	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
	}
}

package com.tm.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.util.LOG;
import com.tm.view.R;

import java.io.File;
import java.util.List;

/**
 * Array adapter to display network information from the network interfaces.
 *
 *
 */
class ViewDeviceInfoArrayAdapterNetwork extends ViewDeviceInfoArrayAdapter {

	/**
	 * ID of the Top view item of the list view
	 */
	public static final int ID_NET_TOP = 101;

	/**
	 * ID of the Statistics view item of the list view
	 */
	public static final int ID_NET_STATISTICS = 102;

	/**
	 * ID of the Wireless view item of the list view
	 */
	public static final int ID_NET_WIRELESS = 103;

	/*
	 * Path to the directory of the network interface
	 */
	private final String myPath;

	/*
	 * name of the network interface
	 */
	private final String myInterface;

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
	 * @param _path
	 * 		path to the directory of the network interface
	 *
	 * @param _interface
	 * 		name of the network interface
	 *
	 */
	public ViewDeviceInfoArrayAdapterNetwork(Context _context, int _viewResourceId, List<Integer> _objects,
			String _path, String _interface) {
		super(_context, _viewResourceId, _objects);

			// myPath is the interface's directory. Each shown value is read from a file named
			// after the property inside it.
			myInterface = _interface;
			myPath = _path;
	}

	/**
	 * Called either to recycle an existing view or to create a new view (incl. various
	 * subviews such as text fields, buttons, etc.). The returned view is displayed in
	 * the ListView control.
	 *
	 * The method first determines the row layout ID. It then retrieves the
	 * details of the row item from the ListView model and fills the table
	 * of the row with the properties or statistics of the interface.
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
			newView = (RelativeLayout) convertView;
		}

		Integer currentId = getItem(position);

		/*
		 * Find TextView and TableLayout in the row layout
		 */
		TextView pName = (TextView) newView.findViewById(R.id.Name);
		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);

		/*
		 * Ensure sufficient size of the textfield with the longer texts
		 */
		pName.setTextSize(16);
		// A recycled row still holds the rows of its previous item, so they are cleared first.
		tl.removeAllViews();

		String sPath;
		switch (currentId) {
		case ID_NET_TOP:
			LOG.ii("RO.Device", myInterface + ": " + currentId);

			pName.setText(R.string.evnedex_interface_properties);

			// The trailing separator lets addRowFileContent append the file name, e.g. path P
			// gives "P/address".
			sPath = myPath + File.separator;

			addRow(
					tl,
					"interface",
					myInterface
			);


			addRowFileContent(tl, sPath, "address");
			addRowFileContent(tl, sPath, "operstate");
			addRowFileContent(tl, sPath, "mtu");
			break;

		// The Wireless item adds no rows and shows an empty name, only the trailing spacer.
		case ID_NET_WIRELESS:
			pName.setText("");
			break;

		case ID_NET_STATISTICS:
			pName.setText(R.string.evnedex_interface_statistics);

			// Counters are read from the statistics subdirectory, e.g. path P gives
			// "P/statistics/rx_bytes".
			sPath = myPath + File.separator + "statistics" + File.separator;

			addRowFileContent(tl, sPath, "rx_packets");
			addRowFileContent(tl, sPath, "tx_packets");
			addRowFileContent(tl, sPath, "rx_bytes");
			addRowFileContent(tl, sPath, "tx_bytes");
			addRowFileContent(tl, sPath, "rx_errors");
			addRowFileContent(tl, sPath, "tx_errors");
			addRowFileContent(tl, sPath, "rx_dropped");
			addRowFileContent(tl, sPath, "tx_dropped");
			addRowFileContent(tl, sPath, "multicast");
			addRowFileContent(tl, sPath, "collisions");
			addRowFileContent(tl, sPath, "rx_length_errors");
			addRowFileContent(tl, sPath, "rx_over_errors");
			addRowFileContent(tl, sPath, "rx_crc_errors");
			addRowFileContent(tl, sPath, "rx_frame_errors");
			addRowFileContent(tl, sPath, "rx_fifo_errors");
			addRowFileContent(tl, sPath, "rx_missed_errors");
			addRowFileContent(tl, sPath, "tx_aborted_errors");
			addRowFileContent(tl, sPath, "tx_carrier_errors");
			addRowFileContent(tl, sPath, "tx_fifo_errors");
			addRowFileContent(tl, sPath, "tx_heartbeat_errors");
			addRowFileContent(tl, sPath, "tx_window_errors");
			addRowFileContent(tl, sPath, "rx_compressed");
			addRowFileContent(tl, sPath, "tx_compressed");
			break;

		// Unknown IDs get only the spacer row.
		default:
			break;
		}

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

package com.tm.device;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.util.Tools;
import com.tm.view.R;

import java.io.File;
import java.util.List;

/**
 * Array adapter to display the memory / file system information for the terminalmap hub view.
 *
 *
 */
class ViewDeviceInfoArrayAdapterMemory extends ViewDeviceInfoArrayAdapter {

    /**
     * Item IDs for the three directories. Any other ID falls through to the Data directory.
     */
    public static final int ID_ENV_DATA_DIR					= 101;
    public static final int ID_ENV_EXTERNAL_STORAGE_DIR		= 102;
    public static final int ID_ENV_DOWNLOAD_CACHE_DIR		= 103;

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
	 * 		list object with item IDs
	 *
	 */
	public ViewDeviceInfoArrayAdapterMemory(Context _context, int _viewResourceId, List<Integer> _objects) {
		super(_context, _viewResourceId, _objects);
	}

	/**
	 * Called either to recycle an existing view or to create a new view (incl. various
	 * subviews such as text fields, buttons, etc.). The returned view is displayed in
	 * the ListView control.
	 *
	 * The method first determines the row layout ID. It then retrieves the
	 * details of the row item from the ListView model and fills the table
	 * of the row with the information of the matching directory.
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

		/*
		 * Retrieve the current item.
		 */
        Integer currentId = getItem(position);

		/*
		 * Find TextView and TableLayout in the row layout
		 */
		TextView pName = (TextView) newView.findViewById(R.id.Name);
		pName.setTextSize(16);

		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);
		// A recycled row still holds the rows of its previous item, so they are cleared first.
		tl.removeAllViews();

		switch (currentId) {
		case ID_ENV_DATA_DIR:
		// Unknown IDs share the Data branch, so every row shows some directory.
		default:
			pName.setText("Data");
			addFileInfo(tl, Environment.getDataDirectory());
			break;

		case ID_ENV_EXTERNAL_STORAGE_DIR:
			pName.setText("External Storage");
			addFileInfo(tl, Environment.getExternalStorageDirectory());
			// Only external storage reports a mount state.
			addRow(
					tl,
					"External storage state:",
					Environment.getExternalStorageState()
			);
			break;

		case ID_ENV_DOWNLOAD_CACHE_DIR:
			pName.setText("Download Cache");
			addFileInfo(tl, Environment.getDownloadCacheDirectory());
			break;
		}

        addRow(tl, "","");

		return newView;
	}

	/**
	 * Returns the directory size in bytes
	 *
	 * @param dir
	 * 	directory
	 *
	 * @return
	 * 	directory size in bytes
	 */
	private static long dirSize(File dir) {
	    // Walks the tree recursively and adds up the file lengths. A null from listFiles adds 0,
	    // which covers a directory that cannot be read or a path that is not a directory.
	    long result = 0;
        File[] myFiles = dir.listFiles();
        if (myFiles != null) {
			for(File f : myFiles) {
				if (f.isDirectory()) {
					result += dirSize(f);
				} else {
					result += f.length();
				}
	        }
	    }
        return result;
	}

	/**
	 * Adds the path and the total size of the given directory to the table.
	 *
	 * @param _tl
	 * 	table Layout
	 *
	 * @param _file
	 * 	file
	 */
	private void addFileInfo(TableLayout _tl, File _file) {
		addRow(
				_tl,
		        "Path:",
				_file.getAbsolutePath()
		);
		// This is the sum of the sizes of the readable files below the directory, not the capacity
		// of the volume.
		addRow(
				_tl,
		        "Total space:",
				Tools.ToDataUnitString(dirSize(_file))
		);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}

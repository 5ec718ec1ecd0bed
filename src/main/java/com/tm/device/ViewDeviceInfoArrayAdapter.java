/*
 * Base adapter for the device-info lists, where each list item is an Integer id. Subclasses supply
 * getView and onItemClick and use these helpers to fill a TableLayout. One helper adds a
 * single-text row spanning two columns, another adds a label/value row, and a third adds a row
 * from a file holding one integer. readFile returns a text file's whole content with lines joined
 * by the platform separator, or null if reading fails.
 */
package com.tm.device;

import android.content.Context;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.util.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.List;

public abstract class ViewDeviceInfoArrayAdapter extends
		ArrayAdapter<Integer> implements AdapterView.OnItemClickListener {

	protected static final String TAG = "RO.Device";

	/**
	 * Kept so subclasses can inflate their item layout; myContext is used to create every row
	 * view.
	 */
	final protected int myResourceId;
	final protected Context myContext;

	protected static final float TEXT_SIZE = 16.0f;

	public ViewDeviceInfoArrayAdapter(final Context _context,
			final int _viewResourceId, final List<Integer> items) {
		super(_context, _viewResourceId, items);
		myResourceId = _viewResourceId;
		myContext = _context;
	}

	protected void addRow(final TableLayout _tl, final String _s1) {
		// A color of 0 means "keep the default text color", so fully transparent black cannot be
		// requested through this parameter.
		addRow(_tl, _s1, 0);
	}

	protected void addRow(final TableLayout _tl, final String _s1,
			final int _txtColor) {
		TableRow tr = new TableRow(myContext);
		tr.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		TextView tv1 = new TextView(myContext);
		tv1.setMaxLines(5);
		tv1.setMaxWidth(200);

		tv1.setText(_s1);
		tv1.setTextSize(TEXT_SIZE);
		tv1.setLayoutParams(new TableRow.LayoutParams(0));
		TableRow.LayoutParams tlPara = new TableRow.LayoutParams();
		// These span-2 params are the ones passed to addView, so the single text covers both the
		// label and value columns that two-cell rows use.
		tlPara.span = 2;
		tv1.setMaxWidth(200);
		tr.addView(tv1, tlPara);
		tv1.setMaxWidth(200);
		if (_txtColor != 0) {
			tv1.setTextColor(_txtColor);
		}
		_tl.addView(tr,
				new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Puts the label in column 0 and the value right-aligned in column 1. A null value shows as
	 * empty.
	 */
	protected void addRow(final TableLayout _tl, final String _s1,
			final String _s2) {
		TableRow tr = new TableRow(myContext);
		tr.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(myContext);
		tv.setTextSize(TEXT_SIZE);
		tv.setLayoutParams(new TableRow.LayoutParams(0));
		tv.setHorizontallyScrolling(false);
		tv.setText(_s1);
		tr.addView(tv);

		String sValue;
		// Only one line ending is stripped, tried as "\r\n", then "\r", then "\n". For example
		// "42\r\n" becomes "42", but "42\n\n" becomes "42\n".
		if (_s2 == null) {
			sValue = "";
		} else {
			sValue = _s2;
			if (sValue.endsWith("\r\n"))
				sValue = sValue.substring(0, sValue.length() - 2);
			if (sValue.endsWith("\r"))
				sValue = sValue.substring(0, sValue.length() - 1);
			if (sValue.endsWith("\n"))
				sValue = sValue.substring(0, sValue.length() - 1);
		}

		tv = new TextView(myContext);
		tv.setTextSize(TEXT_SIZE);
		tv.setLayoutParams(new TableRow.LayoutParams(1));
		tv.setGravity(Gravity.RIGHT);
		tv.setText(sValue);
		tr.addView(tv);
		_tl.addView(tr,
				new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Groups digits with the default locale's symbols; with comma grouping, 1234567 becomes
	 * "1,234,567".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###,###.###");
	
	/**
	 * Path and key are joined directly, so the path must end with a separator: "/a/" and "b" read
	 * "/a/b" and label the row "B: ". A missing file, an empty file or any non-integer text
	 * (including multiple lines) adds no row; parse errors are logged.
	 */
	protected void addRowFileContent(final TableLayout _tl, String _sPath, String _sKey) {
		try {
			String sValue = readFile(_sPath + _sKey);
			if(sValue != null) {
				sValue = DECIMAL_FORMAT.format(Long.valueOf(sValue));
				addRow(_tl, _sKey.toUpperCase() + ": ", sValue);
			}
		} catch (Exception e) {
			LOG.ee(TAG, getClass().getSimpleName() + ".addRowFileContent()" + e.toString());
		}
	}

	protected static String readFile(String sFilePath) {

		StringBuilder contents = new StringBuilder();

		BufferedReader input = null;

		boolean bError = false;
		try {
			File file = new File(sFilePath);
			input = new BufferedReader(new FileReader(file), 1024);
			String line = null;
			
			// The separator goes only between lines, so a trailing newline is dropped: a file
			// holding "5\n" returns "5".
			boolean bHasPreviousLine = false;
			while ((line = input.readLine()) != null) {
				if(bHasPreviousLine) {
					contents.append(System.getProperty("line.separator"));
				}
				bHasPreviousLine = true;
				
				contents.append(line);
			}
		} catch (Exception e) {
			bError = true;
			LOG.stackTrace(TAG, e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				}
			}
		}
		// An empty file yields an empty string, while any read or open failure yields null.
		return (bError ? null : contents.toString());
	}

}

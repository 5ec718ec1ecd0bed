/*
 * Base adapter that builds label/value rows into a TableLayout for device-information list items.
 * Subclasses call addRow to append either a single coloured line spanning two columns or a left
 * label with a right-aligned value. addRowFileContent reads a numeric file through readFile and
 * shows it with digit grouping.
 */
package com.tm.device;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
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

public class Device_ArrayAdapter extends ArrayAdapter<Integer>
{
	protected static final float		TEXT_SIZE	= 16.0f;
    private final static DecimalFormat	DECIMAL_FORMAT	= new DecimalFormat("###,###.###");
    
    /**
     * Subclasses need this context to build views and look up resources.
     */
    protected final Context myContext;
    protected final int myResourceId;
    
   	protected static final String TAG = "RO.Device";

   public Device_ArrayAdapter(Context _context, int _viewResourceId, List<Integer> items)
   {
	   super(_context, _viewResourceId, items);
	   myResourceId = _viewResourceId;
	   myContext 	= _context;
   }

   	/**
   	 * Passing 0 means the text keeps the default colour.
   	 */
   	protected void addRow(TableLayout _tl, final String _s1)
   	{
   		addRow(_tl, _s1, 0);
    }

   	protected void addRow(TableLayout _tl, final String _s1, int _txtColor)
   	{
   		// create row container
   		TableRow 		tr 		= new TableRow(myContext);
   		ViewGroup.LayoutParams 	params	= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   		tr.setLayoutParams(params);
   	
   		ViewGroup.LayoutParams p  = new TableRow.LayoutParams(0);
   		TableRow.LayoutParams p2  = new TableRow.LayoutParams();
   	
   		TextView tv1 = new TextView(myContext);
   		tv1.setMaxLines(5);
   		tv1.setMaxWidth(200);
   		tv1.setText(_s1);
   		tv1.setTextSize(TEXT_SIZE);
   		tv1.setLayoutParams(p);
   		p2.span = 2;
   		tv1.setMaxWidth(200);
   		tr.addView(tv1, p2);
   		tv1.setMaxWidth(200);
   		
   		if(_txtColor != 0 )
   			tv1.setTextColor(_txtColor);
   	
   		// add item at the end of the table
   		_tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
   														TableLayout.LayoutParams.WRAP_CONTENT));
   	}
   	
   	protected void addRow(TableLayout _tl, final String _s1, final String _s2)
   	{
   		// create row container
   		TableRow 		tr 		= new TableRow(myContext);
   		ViewGroup.LayoutParams 	params	= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   		tr.setLayoutParams(params);
   	
   		TextView tv1 = new TextView(myContext);
   		tv1.setTextSize(TEXT_SIZE);
   		tv1.setLayoutParams(new TableRow.LayoutParams(0));
   		tv1.setHorizontallyScrolling(false);
   		// first view
   		tv1.setText(_s1);
   		tr.addView(tv1);

   		String sValue = _s2;
   		// A null value becomes an empty cell so the row still has two columns.
   		if(sValue == null) {
   			sValue = "";
   		}
   		else {
   			// Only one trailing line ending is removed. Example: "42\r\n" becomes "42", while
   			// "abc\n\n" becomes "abc\n".
   			if(sValue.endsWith("\r\n"))
   				sValue = sValue.substring(0, sValue.length()-2);
   			if(sValue.endsWith("\r"))
   				sValue = sValue.substring(0, sValue.length()-1);
   			if(sValue.endsWith("\n"))
   				sValue = sValue.substring(0, sValue.length()-1);
   		}
   		
   		TextView tv2 = new TextView(myContext);
   		tv2.setTextSize(TEXT_SIZE);
   		// The value is placed in column 1 and aligned right, next to the label in column 0.
   		tv2.setLayoutParams(new TableRow.LayoutParams(1));
   		tv2.setGravity(Gravity.RIGHT);
   		// second view
   		tv2.setText(sValue);
   		tr.addView(tv2);
   	
   		// add item at the end of the table
   		_tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
   								TableLayout.LayoutParams.WRAP_CONTENT));
   	}
   
   	protected void addRowFileContent(TableLayout _tl, final String _sPath, final String _sKey)
   	{
   		try {
   			// The file path is built as the directory plus the key, and the key in upper case
   			// becomes the label.
   			String sValue = readFile(_sPath + _sKey);
   			if(sValue != null) {
   				// The content must parse as a long. Example: "1234567" is shown as "1,234,567",
   				// with the grouping separator taken from the locale. An empty file or text that is
   				// not a number throws, and the row is skipped and the error logged.
   				sValue = DECIMAL_FORMAT.format(Long.valueOf(sValue));
   				addRow(_tl, _sKey.toUpperCase() + ": ", sValue);
   			}
   		} catch(Exception e) {
			LOG.ee(TAG, getClass().getSimpleName() + ".addRowFileContent()" + e.toString());
   		}
   	}

   	protected static String readFile(final String sFilePath)
   	{
		boolean bError = false;
		BufferedReader reader = null;

		StringBuilder contents = new StringBuilder();

		try {
			// use buffering, reading one line at a time
			// FileReader always assumes default encoding is OK!
			File file = new File(sFilePath);
			reader = new BufferedReader(new FileReader(file), 1024);
        
			boolean bHasPreviousLine = false;
			
			String line = null;
			// Lines are joined with the platform separator and no separator is added at the end,
			// so a file with one line gives just that line.
			while (( line = reader.readLine()) != null){
				if(bHasPreviousLine) contents.append(System.getProperty("line.separator"));
				
				bHasPreviousLine = true;
				contents.append(line);
			}
		}
		catch (Exception ex){
			// catch FileNotFoundException, IOException
			bError = true; 
			LOG.stackTrace(TAG, ex);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				}
			}
		}

		// Any read error gives null rather than a partial result, so callers must check for null.
		return (bError ? null : contents.toString());
	}
}

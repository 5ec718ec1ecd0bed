/*
 * Exports the speed test history as a semicolon-separated text file in the app's private storage,
 * then passes the file name to Utils.sendMail when the preference is clicked. The listener reads
 * entries through getSpeedtestEntries(0) and writes a timestamp line, a header and one row per
 * entry. It closes the file and then fills the mail body, subject and attachment. Errors are only
 * logged.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.tm.monitoring.TMCoreMediator;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.util.LOG;
import com.tm.util.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportSpeedtestHistoryDialog extends Preference
{

	protected static final String TAG = "ExportSpeedtestHistoryDialog";
	
	protected OnPreferenceClickListenerImpl onPreferenceClick;
	
	public ExportSpeedtestHistoryDialog(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		onPreferenceClick = new OnPreferenceClickListenerImpl(context);
		setOnPreferenceClickListener(onPreferenceClick);
	}
		    
	private class OnPreferenceClickListenerImpl implements OnPreferenceClickListener 
	{
	  private final Context mcontext; 
	  
	  public OnPreferenceClickListenerImpl(Context _context)
	  {
	  	mcontext=_context;
	  }
	
	  public boolean onPreferenceClick(Preference preference) 
	  {      		
	    FileOutputStream  	logfile;			        		
	    SimpleDateFormat 	df;    
	    try
	    {
	    
	    	SpeedtestEntry[] speedtestEntries = TMCoreMediator.getInstance().getSpeedtestEntries(0);
	
		    // The suffix gives names of the form
		    // speedtest_history_day_month_year_hour_minute_second.txt, and MODE_PRIVATE replaces
		    // any existing file with the same name.
		    df = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss");
		    Date timestamp = new Date();	
		        
		    String filename = "speedtest_history" + df.format(timestamp) + ".txt";
		    logfile = mcontext.openFileOutput(filename, Context.MODE_PRIVATE);			    
		    PrintWriter pw = new PrintWriter(logfile);
		    
		    SimpleDateFormat df1 = new SimpleDateFormat("MM.dd.yyyy");
		    pw.print("Date: "+ df1.format(timestamp));
		    SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
		    pw.print("  ;Time: "+ df2.format(timestamp) + "\n");
		    // Keep this header in step with the loop's column order: time, download, upload, the
		    // getAvg value divided by 100000, latitude and longitude.
		    pw.print("Date [ms];Downloadspeed [kbps];Uploadspeed [kbps];Ping [ms];Latitude;Longitude;\n");
		    
		    for (int i=0; i < speedtestEntries.length; i++)
		    {
		    	pw.print(speedtestEntries[i].getTime()  + ";");
		    	pw.print(speedtestEntries[i].getSpeed() + ";");
		    	pw.print(speedtestEntries[i].getSpeedUpload() + ";");
		    	pw.print(speedtestEntries[i].getAvg()/100000 + ";");
		    	pw.print(speedtestEntries[i].getLatitude() + ";");
		    	pw.print(speedtestEntries[i].getLongitude() + ";\n");
		    }
		    
		    pw.println("");
		    pw.println();
		    pw.flush();
		    // The writer is flushed and the stream closed before sendMail, so the attached file is
		    // complete.
		    logfile.close();
		    
		    // send mail: 1 = body, 0 = subject, 2 = attachment
		    SparseArray<String> mailContainer = new SparseArray<String>(3);
		    mailContainer.put(1, "Summary of speedtest history");
		    mailContainer.put(0, "Traffic Monitor - Speedtest History");
		    mailContainer.put(2, filename);
		    Utils.sendMail(mailContainer);
		    
	    }
	    catch(FileNotFoundException e){
	    	LOG.dd(TAG, "DumpTrace could not open logfile ");
	    }
	    catch(IOException io){
	    	LOG.dd(TAG, "Command top could not issued");
	    }
	    catch(Exception io){
	    	LOG.stackTrace(TAG, io,"Could not dump to logfile.");
	    }
	    // Returns true on every path, even after a logged failure, so the click is always reported
	    // as handled.
	    return true;
	  }
	}
}

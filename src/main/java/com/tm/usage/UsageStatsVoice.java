package com.tm.usage;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Data history of all call traffic
 * 
 * 
 */
public class UsageStatsVoice {
	///////////////////////////////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////////////////////////////
	
	/* 
	 * Options for time reference
	 */
	private static int MONTH = 0;
	private static int WEEK  = 1;
	
	
	///////////////////////////////////////////////////////////////////////////
	// methods
	///////////////////////////////////////////////////////////////////////////
	
	/**
     * Will populate given view with call statistics
     * of given time span.
     * 
     * @param nBillingPeriod
     * @param nBillingPeriodLast
     * @param rlt
     */
	public void getSummary(int nBillingPeriod, int nBillingPeriodLast, RelativeLayout rlt) {
		// Slot 1 is incoming and slot 2 outgoing, and the value fields below follow the same
		// assignment.
		ImageView	iv;
		iv = (ImageView) rlt.findViewById(R.id.datatype_1);
		iv.setImageResource(R.drawable.selector_usage_stats_voice_in);
		iv = (ImageView) rlt.findViewById(R.id.datatype_2);
		iv.setImageResource(R.drawable.selector_usage_stats_voice_out);
		Utils.setEntryHeader(nBillingPeriod, rlt);
		
		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		// Without a mediator only the icons and header are set, and the value fields keep their
		// previous text.
		if( tmCore!=null ) {
			int 		outgoing_calls;
			int 		outgoing_calls_dur;
			int 		incoming_calls;
			int 		incoming_calls_dur;
			TextView	tv;
	
			//////////
			// values for selected time span
			//////////

			// load call duration and count
			int[] val 				= ToolsTraffic.getNumOfCalls(nBillingPeriod);
			// Layout of the call array as read here: 0 outgoing count, 1 outgoing duration, 3
			// incoming count, 4 incoming duration. Index 2 is not used.
			outgoing_calls 			= val[0];
			outgoing_calls_dur 		= val[1];
			incoming_calls			= val[3];
			incoming_calls_dur		= val[4];
			
			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan);
			// Each field shows the formatted duration followed by the call count in parentheses,
			// e.g. a count of 3 ends in " (3)".
			tv.setText(Tools.formattedDuration(incoming_calls_dur) + " (" + incoming_calls + ")");
			
			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan);
			tv.setText(Tools.formattedDuration(outgoing_calls_dur) + " (" + outgoing_calls + ")");
			
			//////////
			// values of last billing period
			//////////
			
			// load call duration and count
			val 					= ToolsTraffic.getNumOfCalls(nBillingPeriodLast);
			outgoing_calls 			= val[0];
			outgoing_calls_dur 		= val[1];
			incoming_calls			= val[3];
			incoming_calls_dur		= val[4];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan_last);
			tv.setText(Tools.formattedDuration(incoming_calls_dur) + " (" + incoming_calls + ")");
			
			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan_last);
			tv.setText(Tools.formattedDuration(outgoing_calls_dur) + " (" + outgoing_calls + ")");	
		}
		
	}
	
	/**
     * Will create a data set for the chart of the Call tab in the Usage Stats view
     * 
     * @return Call duration data
     */
	public List<Hashtable<String, Hashtable<String, Object>>> getDataForChart() {
		List<Hashtable<String, Hashtable<String, Object>>> data = new ArrayList<Hashtable<String, Hashtable<String, Object>>>();
		Calendar temp_time_current = new GregorianCalendar();
		Calendar temp_time_next = new GregorianCalendar();
		
		final TMMonitor monitor = TMCoreMediator.getMonitor();
		// With no monitor an empty list is returned. Otherwise index 0 is the month series and
		// index 1 the week series.
		if( monitor!=null ) {
			data.add(monitor.getCallDuration(MONTH, temp_time_current, temp_time_next));
			data.add(monitor.getCallDuration(WEEK, temp_time_current, temp_time_next));
		}
		
		return data;
	}
}

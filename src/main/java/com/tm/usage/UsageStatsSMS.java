package com.tm.usage;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.ToolsTraffic;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Data history of SMS traffic
 * 
 * 
 */
public class UsageStatsSMS {
	 /* 
	 * Options for time reference
	 */
	private static int MONTH = 0;
	/**
	 * Month and week are the time-reference options passed to the monitor. getDataForChart
	 * requests the month series before the week series.
	 */
	private static int WEEK  = 1;
	
	/**
     * Will populate given view with SMS statistics
     * of given time span.
     * 
     * @param nBillingPeriod
     * @param nBillingPeriodLast
     * @param rlt
     */
	public void getSummary(int nBillingPeriod, int nBillingPeriodLast, RelativeLayout rlt) {
		ImageView	iv;
		iv = (ImageView) rlt.findViewById(R.id.datatype_1);
		iv.setImageResource(R.drawable.selector_usage_stats_sms_in);
		iv = (ImageView) rlt.findViewById(R.id.datatype_2);
		iv.setImageResource(R.drawable.selector_usage_stats_sms_out);
		Utils.setEntryHeader(nBillingPeriod, rlt);
		
		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		// Without a mediator only the icons and header are set, and the value fields keep their
		// previous text.
		if( tmCore!=null ) {
			int 		sent_sms;
			int 		received_sms;
			TextView	tv;
	
			
			//////////
			// values for selected time span
			//////////

			// load SMS count
			int[] val = ToolsTraffic.getNumOfSMS(nBillingPeriod);
			// Index 0 holds the sent count and index 1 the received count. Slot 1 shows received
			// and slot 2 shows sent, matching the in and out icons set above.
			sent_sms	 	= val[0];
			received_sms 	= val[1];
			
			
			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan);
			tv.setText(Integer.toString(received_sms));
			
			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan);
			tv.setText(Integer.toString(sent_sms));
			
			//////////
			// values of last billing period
			//////////
			
			// load SMS count
			val = ToolsTraffic.getNumOfSMS(nBillingPeriodLast);
			sent_sms	 	= val[0];
			received_sms 	= val[1];
			

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan_last);
			tv.setText(Integer.toString(received_sms));
			
			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan_last);
			tv.setText(Integer.toString(sent_sms));	
		}
		
	}
	
	/**
     * Will create a data set for the chart of the SMS tab in the Usage Stats view
     * 
     * @return SMS traffic data
     */
	public List<Hashtable<String, Hashtable<String, Object>>> getDataForChart() {
		List<Hashtable<String, Hashtable<String, Object>>> data = new ArrayList<Hashtable<String, Hashtable<String, Object>>>();
		// The same two calendar instances are passed to both the month and the week request.
		Calendar temp_time_current = new GregorianCalendar();
		Calendar temp_time_next = new GregorianCalendar();
		
		final TMMonitor monitor = TMCoreMediator.getMonitor();
		// With no monitor an empty list is returned rather than null. Otherwise index 0 is the
		// month series and index 1 the week series.
		if( monitor!=null ) {
			data.add(monitor.getSMSCount(MONTH, temp_time_current, temp_time_next));
			data.add(monitor.getSMSCount(WEEK, temp_time_current, temp_time_next));
		}
		
		return data;
	}
}

/*
 * Fills list rows for per-application traffic summaries: each row shows a name, an icon, Wi-Fi and
 * mobile byte totals, the download share and, when a TMFeedback source holds entries, extra
 * feedback values. getView inflates or reuses a row. setSummaryView then fills the header, and
 * either setDetailViewLong or setDetailViewShort handles the expandable detail area. Both start
 * from initDetailViewLayouts, which hides the five detail layouts and returns them in a fixed
 * order. setDetailViewLong either hands the item's aggregated periods to setDetailedView, which
 * fills one layout per period, or writes a hint into the last, default layout.
 */
package com.tm.usage;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMFeedback;
import com.tm.tracing.AppTraceSummary;
import com.tm.tracing.Trace;
import com.tm.tracing.ViewAppTrace_ListElement;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsageAppDetails_ArrayAdapter extends ArrayAdapter<AppTraceSummary> {

	Context myContext;
	/**
	 * Layout resource inflated into every newly created row.
	 */
	int resource;
	TMFeedback _tmf;

	boolean hasFeedback;

	private static final String TAG = "RO.Monitor";
	

	public UsageAppDetails_ArrayAdapter(Context context, int textViewResourceId, List<AppTraceSummary> items, TMFeedback tmf) {
		super(context, textViewResourceId, items);
		this.resource = textViewResourceId;
		this.myContext = context;
		this._tmf = tmf;

		// Computed once here, so later changes to the feedback's size are not seen; false for a
		// null or empty feedback, which makes setSummaryView hide the feedback columns.
		hasFeedback = (tmf != null) && (tmf.size() > 0);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppTraceSummary currentTraceSummary;
		RelativeLayout newView;

		currentTraceSummary = getItem(position);

		// A new row wraps the inflated layout in a fresh RelativeLayout (attachToRoot is true). A
		// recycled row is cast back to RelativeLayout, which holds because every row this adapter
		// returns is such a wrapper.
		if (convertView == null) {

			newView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;

			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resource, newView, true);

		} else {
			newView = (RelativeLayout) convertView;
		}

		setSummaryView(newView, currentTraceSummary);

		// Expansion state lives on the item, so a recycled row always rebuilds its detail area
		// from the item it now shows.
		if (currentTraceSummary.isExpanded()) {
			setDetailViewLong(newView, currentTraceSummary);
		} else {
			setDetailViewShort(newView);
		}

		return newView;

	}

	/**
	 * Collapsed state: shows the expand icon, hides the expanded icon and hides all detail
	 * layouts.
	 */
	private void setDetailViewShort(RelativeLayout newView) {
		ImageView expanded = (ImageView) newView.findViewById(R.id.expanded);
		expanded.setVisibility(View.INVISIBLE);

		ImageView expand = (ImageView) newView.findViewById(R.id.expand);
		expand.setVisibility(View.VISIBLE);

		initDetailViewLayouts(newView);
	}

	private void setDetailViewLong(RelativeLayout newView, AppTraceSummary currentTraceSummary) {
		ImageView expanded = (ImageView) newView.findViewById(R.id.expanded);
		expanded.setVisibility(View.VISIBLE);

		ImageView expand = (ImageView) newView.findViewById(R.id.expand);
		expand.setVisibility(View.INVISIBLE);

		List<LinearLayout> llList = initDetailViewLayouts(newView);

		// Periods present go to setDetailedView; otherwise the default layout gets a hint.
		if (currentTraceSummary != null && currentTraceSummary.getAggregatedTimePeriods() != null) {
			List<ViewAppTrace_ListElement> trafficPerUid = new ArrayList<ViewAppTrace_ListElement>();
			trafficPerUid = currentTraceSummary.getAggregatedTimePeriods();

			setDetailedView(llList, trafficPerUid);
		} 
		else {
			// no aggregated periods: show a hint in the default layout instead
			LinearLayout ll_default = llList.get(llList.size() - 1);
			ll_default.setPadding(10, 10, 10, 10);
			ll_default.setVisibility(View.VISIBLE);

			TextView tvHint = new TextView(myContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 10, 10);
			tvHint.setLayoutParams(lp);
			
			// The uncategorized UID gets a fixed explanation; any other UID gets a message that
			// names it.
			int UID = currentTraceSummary.getUID();
			if (UID == Trace.getUidUncategorized()) {
				tvHint.setText("System Traffic\r\n\r\n" +
						"The \"System Traffic\" category summarizes system internal traffic as e.g. Youtube streams transferred by the media server, " +
						"since a per-application analysis of such traffic is not available on most Android platforms.\r\n\r\n" +
						"Aggregations over different time periods are not supported for this category.");
			
			} 
			else{
				tvHint.setText("Could not resolve package name for uid " + UID + ".");
			}
		
			// initDetailViewLayouts removes all children of this layout first, so binding the same
			// row again does not stack hints.
			ll_default.addView(tvHint);
			
		}
	}

	private void setSummaryView(RelativeLayout newView, AppTraceSummary currentTraceSummary) {
		TextView pName = (TextView) newView.findViewById(R.id.ProcessName);
		
		String sName = currentTraceSummary.getDisplayName();
		
		Resources res = myContext.getResources();
		// Debug items get the debug colour and the UID appended, for example "Name (10123)"; all
		// other items, system or not, get the cyan colour.
		if (currentTraceSummary.isDebug()) {
			int color1 = res.getColor(R.color.text_debug_apps);
			pName.setTextColor(color1);
			sName += " (" + String.valueOf(currentTraceSummary.getUID()) + ")";
		} 
		else if (Trace.isSystem(currentTraceSummary.getUID())) {
			int color1 = res.getColor(R.color.evnedex_cyan);
			pName.setTextColor(color1);
		}
		else {
			int color1 = res.getColor(R.color.evnedex_cyan);
			pName.setTextColor(color1);
		}
		if (currentTraceSummary.getUID() < 9) {
		}

		pName.setText(sName);
		// Any exception while setting the icon is logged at info level and an OutOfMemoryError as
		// an error, so the rest of the row is still filled.
		try {
			ImageView image = (ImageView) newView.findViewById(R.id.ApplicationImage);
			image.setAdjustViewBounds(true);
			image.setImageDrawable(currentTraceSummary.getDisplayIcon());

		} catch (Exception e) {
			LOG.ii(TAG, this.getClass().getSimpleName() + ".onCreate: " + e.toString());
		} catch (OutOfMemoryError e) {
			LOG.ee(TAG, e.toString());
		}

		TextView tv = (TextView) newView.findViewById(R.id.txtRxTxW);
		tv.setText(currentTraceSummary.getRxTxBytes_Wifi_txt());

		TextView tv1 = (TextView) newView.findViewById(R.id.txtRxTxM);
		tv1.setText(currentTraceSummary.getRxTxBytes_Mobile_txt());

		TextView tv2 = (TextView) newView.findViewById(R.id.txtRxW);
		long downloadWifi = 0;
		// Integer percent of Wi-Fi bytes that were received: rx 300 and tx 100 give 100*300/400 =
		// 75, truncated by long division; with both zero the division throws and 0 stays, shown as
		// "0 %".
		try {
			downloadWifi = 100 * currentTraceSummary.getRxBytes_Wifi() / (currentTraceSummary.getRxBytes_Wifi() + currentTraceSummary.getTxBytes_Wifi());
		} catch (ArithmeticException e) {
		}

		tv2.setText(downloadWifi + " %");

		TextView tv3 = (TextView) newView.findViewById(R.id.txtRxM);
		long downloadMobile = 0;
		try {
			downloadMobile = 100 * currentTraceSummary.getRxBytes_Mobile() / (currentTraceSummary.getRxBytes_Mobile() + currentTraceSummary.getTxBytes_Mobile());
		} catch (ArithmeticException e) {
		}

		tv3.setText(downloadMobile + " %");

		// Made visible first because a recycled row may still have them GONE; they are hidden
		// again at the end when no feedback value is found.
		TextView tv4 = (TextView)newView.findViewById(R.id.symbTxW);
		tv4.setVisibility(View.VISIBLE);
		
		TextView tv5 = (TextView)newView.findViewById(R.id.symbTxM);
		tv5.setVisibility(View.VISIBLE);
		

		TextView tv6 = (TextView)newView.findViewById(R.id.txtTxW);
		tv6.setVisibility(View.VISIBLE);

		TextView tv7 = (TextView)newView.findViewById(R.id.txtTxM);
		tv7.setVisibility(View.VISIBLE);
		boolean hasValue = false;

		if (hasFeedback) {
			String pkg = currentTraceSummary.getPackageName();

			// Stays "-" unless feedback returns a positive value for the package; that value is
			// multiplied by 1024.0 before formatting, and any exception leaves "-".
			String txtTxW = "-";

			if (pkg != null) {
				try {
					int value = _tmf.getWifiValue(pkg);
					if (value > 0) {
						txtTxW = Tools.ToDataUnitString(value * 1024.0);
						hasValue = true;
					}
				} catch (Exception e) {
				}
			}

			String txtTxM = "-";

			if (pkg != null) {
				try {
					int value = _tmf.getMobileValue(pkg);
					if (value > 0) {
						txtTxM = Tools.ToDataUnitString(value * 1024.0);
						hasValue = true;
					}
				} catch (Exception e) {
				}
			}

			TextView tv8 = (TextView) newView.findViewById(R.id.txtTxW);
			tv8.setText(txtTxW);		
			TextView tv9 = (TextView)newView.findViewById(R.id.txtTxM);
			tv9.setText(txtTxM);		
		}

		// hasValue is true only if the Wi-Fi or the mobile feedback value was positive; otherwise
		// all four Tx views are removed from the layout with GONE.
		if (!hasValue) {
			TextView tv8 = (TextView)newView.findViewById(R.id.symbTxW);
			tv8.setVisibility(View.GONE);
			TextView tv9 = (TextView)newView.findViewById(R.id.symbTxM);
			tv9.setVisibility(View.GONE);	
			TextView tv10 = (TextView)newView.findViewById(R.id.txtTxW);
			tv10.setVisibility(View.GONE);	
			TextView tv11 = (TextView)newView.findViewById(R.id.txtTxM);
			tv11.setVisibility(View.GONE);	
		}

	} // END: setSummaryView

	/**
	 * Returns the layouts in the order today, yesterday, month, last month, default.
	 * setDetailedView fills them by index and setDetailViewLong takes the last one as the default.
	 * All are hidden, and the default one is emptied of child views.
	 */
	private List<LinearLayout> initDetailViewLayouts(RelativeLayout newView) {
		List<LinearLayout> llList = new ArrayList<LinearLayout>();
		LinearLayout ll = (LinearLayout) newView.findViewById(R.id.detailedInfo_today);
		ll.setVisibility(View.GONE);
		llList.add(ll);

		LinearLayout ll1 = (LinearLayout) newView.findViewById(R.id.detailedInfo_yesterday);
		ll1.setVisibility(View.GONE);
		llList.add(ll1);

		LinearLayout ll2 = (LinearLayout) newView.findViewById(R.id.detailedInfo_month);
		ll2.setVisibility(View.GONE);
		llList.add(ll2);

		LinearLayout ll3 = (LinearLayout) newView.findViewById(R.id.detailedInfo_last_month);
		ll3.setVisibility(View.GONE);
		llList.add(ll3);

		LinearLayout ll4 = (LinearLayout) newView.findViewById(R.id.detailedInfo_default);
		ll4.setVisibility(View.GONE);
		ll4.removeAllViews();
		llList.add(ll4);

		return llList;
	}

	/**
	 * The k-th period goes into the k-th layout whatever its time span; the span only picks the
	 * title string and whether the foreground rows show. Any exception, including an index past
	 * the five layouts, ends the loop and is logged, leaving the layouts already filled as they
	 * are.
	 */
	private void setDetailedView(List<LinearLayout> llList, List<ViewAppTrace_ListElement> trafficPerUid) {
		try {
			int i = 0;
			Iterator<ViewAppTrace_ListElement> it = trafficPerUid.iterator();
			while (it.hasNext()) {
				ViewAppTrace_ListElement classInstance = new ViewAppTrace_ListElement();
				classInstance = it.next();

				LinearLayout ll = llList.get(i);
				ll.setVisibility(View.VISIBLE);
				++i;
				String sText = classInstance.getTimeSpan();
				// Upper-casing makes the span match regardless of case, so "currentMonth" matches
				// "CURRENTMONTH".
				sText = sText.toUpperCase();
				int iText = 0;

				// Foreground views are hidden first and shown again only for TODAY and YESTERDAY.
				TextView txtForegroundTraffic = (TextView) ll.findViewById(R.id.txtForegroundTraffic);
				txtForegroundTraffic.setVisibility(View.GONE);
				TextView txtForegroundTraffic_wifi = (TextView) ll.findViewById(R.id.txtForegroundTraffic_wifi);
				txtForegroundTraffic_wifi.setVisibility(View.GONE);
				TextView txtForegroundTraffic_mobile = (TextView) ll.findViewById(R.id.txtForegroundTraffic_mobile);
				txtForegroundTraffic_mobile.setVisibility(View.GONE);

				if (sText.equals("CURRENTMONTH")) {
					iText = R.string.evnedex_app_history_traffic_current_month;
				} else if (sText.equals("LASTMONTH")) {
					iText = R.string.evnedex_app_history_traffic_last_month;
				} else if (sText.equals("YESTERDAY")) {
					iText = R.string.evnedex_app_history_traffic_yesterday;
				} else if (sText.equals("TODAY")) {
					iText = R.string.evnedex_app_history_traffic_today;
				}

				if (sText.equals("TODAY") || sText.equals("YESTERDAY")) {
					TextView txtForegroundTraffic1 = (TextView) ll.findViewById(R.id.txtForegroundTraffic);
					txtForegroundTraffic1.setVisibility(View.VISIBLE);

					TextView txtForegroundTraffic_wifi1 = (TextView) ll.findViewById(R.id.txtForegroundTraffic_wifi);
					txtForegroundTraffic_wifi1.setVisibility(View.VISIBLE);
					int value = classInstance.getRatioForegroundWifi();
					// A negative ratio shows "-"; a value such as 42 shows "42 [%]".
					if (value > -1) {
						txtForegroundTraffic_wifi1.setText(Integer.toString(value) + " [%]");
					} else {
						txtForegroundTraffic_wifi1.setText("-");
					}

					TextView txtForegroundTraffic_mobile1 = (TextView) ll.findViewById(R.id.txtForegroundTraffic_mobile);
					txtForegroundTraffic_mobile1.setVisibility(View.VISIBLE);
					value = classInstance.getRatioForegroundMobile();
					if (value > -1) {
						txtForegroundTraffic_mobile1.setText(Integer.toString(value) + " [%]");
					} else {
						txtForegroundTraffic_mobile1.setText("-");
					}
				}
				TextView Timespan1 = (TextView) ll.findViewById(R.id.Timespan);
				Timespan1.setText(iText);

				TextView TotalBytesWifi = (TextView) ll.findViewById(R.id.txtRxTxW);
				TotalBytesWifi.setText(classInstance.getTotalBytesWifi());
				
				TextView TotalBytesMobile = (TextView) ll.findViewById(R.id.txtRxTxM);
				TotalBytesMobile.setText(classInstance.getTotalBytesMobile());
				
				TextView RxBytesWifi = (TextView) ll.findViewById(R.id.txtRxW);
				RxBytesWifi.setText(classInstance.getRxBytesWifi());

				TextView TxBytesWifi = (TextView) ll.findViewById(R.id.txtTxW);
				TxBytesWifi.setText(classInstance.getTxBytesWifi());
				
				TextView RxBytesMobile = (TextView) ll.findViewById(R.id.txtRxM);
				RxBytesMobile.setText(classInstance.getRxBytesMobile());

				TextView TxBytesMobile = (TextView) ll.findViewById(R.id.txtTxM);
				TxBytesMobile.setText(classInstance.getTxBytesMobile());
			}
		} catch (Exception e) {
			LOG.ee(TAG, this.getClass().getSimpleName() + ".setDetailedView: " + e.toString());
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}

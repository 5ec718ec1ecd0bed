/*
 * Binds one ViewAppTrace_ListElement per row to a RelativeLayout inflated from the layout id given
 * to the constructor. getView reuses convertView when offered, hides the foreground-ratio views,
 * then fills the timespan label and the six Wi-Fi and mobile byte fields. Only TODAY and YESTERDAY
 * rows make the foreground ratios visible again.
 */
package com.tm.tracing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.view.R;

import java.util.List;

public class ViewAppTrace_ArrayAdapter extends ArrayAdapter<ViewAppTrace_ListElement> {

	/**
	 * Layout id kept because getView inflates rows itself instead of using ArrayAdapter's default
	 * view.
	 */
	int resource;

	public ViewAppTrace_ArrayAdapter(Context context, int textViewResourceId, List<ViewAppTrace_ListElement> items) {

		super(context, textViewResourceId, items);

		resource = textViewResourceId;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent)
	{

		ViewAppTrace_ListElement classInstance = getItem(position);
		RelativeLayout newView;
		String sText;
		int iText = 0;


		// A recycled convertView is cast to RelativeLayout, which holds because this adapter only
		// returns RelativeLayout rows.
		if (convertView == null) {
			newView = new RelativeLayout(getContext());

			String inflater = Context.LAYOUT_INFLATER_SERVICE;

			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(resource, newView, true);
		} else {
			newView = (RelativeLayout)convertView;
		}


		// The label is chosen by the upper-cased Timespan constant name, e.g. LASTMONTH selects
		// the last-month string; other names leave iText at 0.
		sText = classInstance.Timespan.name();
		sText = sText.toUpperCase();

		// reset the views in order to avoid side effects due to view recycling
		((TextView)newView.findViewById(R.id.txtForegroundTraffic)).setVisibility(View.GONE);
		((TextView)newView.findViewById(R.id.txtForegroundTraffic_wifi)).setVisibility(View.GONE);
		((TextView)newView.findViewById(R.id.txtForegroundTraffic_mobile)).setVisibility(View.GONE);

		if (sText.equals("CURRENTMONTH")) iText = R.string.evnedex_app_history_traffic_current_month;
		else if (sText.equals("LASTMONTH")) iText = R.string.evnedex_app_history_traffic_last_month;
		else if (sText.equals("YESTERDAY")) iText = R.string.evnedex_app_history_traffic_yesterday;
		else if (sText.equals("TODAY")) iText = R.string.evnedex_app_history_traffic_today;

		if (sText.equals("TODAY") || sText.equals("YESTERDAY")) {
			TextView ratioView;
			int value;
			((TextView)newView.findViewById(R.id.txtForegroundTraffic)).setVisibility(View.VISIBLE);

			// a ratio of -1 means no ratio is available
			ratioView = ((TextView)newView.findViewById(R.id.txtForegroundTraffic_wifi));
			ratioView.setVisibility(View.VISIBLE);
			value = classInstance.getRatioForegroundWifi();
			// Values above -1 are shown as percentages, so 0 gives "0 [%]" and 42 gives "42 [%]",
			// while -1 gives "-".
			if (value > -1) {
				ratioView.setText( Integer.toString(value) + " [%]" );
			} else {
				ratioView.setText("-");
			}

			ratioView = ((TextView)newView.findViewById(R.id.txtForegroundTraffic_mobile));
			ratioView.setVisibility(View.VISIBLE);
			value = classInstance.getRatioForegroundMobile();
			if (value > -1) {
				ratioView.setText(Integer.toString(value) + " [%]");
			} else {
				ratioView.setText("-");
			}
		}


		// Every row fills the timespan label and the same six byte fields, whatever its period.
		TextView timespanView = (TextView)newView.findViewById(R.id.Timespan);
		timespanView.setText(iText);

		TextView totalWifiView = (TextView)newView.findViewById(R.id.txtRxTxW);
		totalWifiView.setText( classInstance.getTotalBytesWifi());

		TextView totalMobileView = (TextView)newView.findViewById(R.id.txtRxTxM);
		totalMobileView.setText( classInstance.getTotalBytesMobile());

		TextView rxWifiView = (TextView)newView.findViewById(R.id.txtRxW);
		rxWifiView.setText( classInstance.getRxBytesWifi());

		TextView txWifiView = (TextView)newView.findViewById(R.id.txtTxW);
		txWifiView.setText( classInstance.getTxBytesWifi());

		TextView rxMobileView = (TextView)newView.findViewById(R.id.txtRxM);
		rxMobileView.setText( classInstance.getRxBytesMobile());

		TextView txMobileView = (TextView)newView.findViewById(R.id.txtTxM);
		txMobileView.setText( classInstance.getTxBytesMobile());

		return newView;
	}


}

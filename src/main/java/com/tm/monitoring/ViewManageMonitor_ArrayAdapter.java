/*
 * Fills one list row per AppTraceSummary: a name coloured by debug or system status, the icon,
 * total Wi‑Fi and mobile traffic, and the download share for each network. Rows reuse convertView
 * when given, or else inflate the row resource into a new RelativeLayout. Per-package Wi‑Fi and
 * mobile values come from TMFeedback and are shown, with their symbols, only when feedback exists
 * and at least one value is positive; otherwise those four views are hidden.
 */
package com.tm.monitoring;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.tracing.AppTraceSummary;
import com.tm.tracing.Trace;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.List;

public class ViewManageMonitor_ArrayAdapter extends ArrayAdapter<AppTraceSummary> {

	int resource;
	Context myContext;

	TMFeedback _tmf;
	/**
	 * Fixed at construction: true only for non-null feedback with at least one entry, so later
	 * changes to the feedback do not switch the extra columns on or off.
	 */
	boolean hasFeedback;

	// initialize adapter
	public ViewManageMonitor_ArrayAdapter(Context context, int _resource, List<AppTraceSummary> items, TMFeedback tmf) {
		super(context, _resource, items);
		resource = _resource;
		myContext = context;
		_tmf = tmf;
		hasFeedback = tmf != null && tmf.size() > 0 ? true : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout newView;

		// holds the current object from our list collection
		AppTraceSummary currentTraceSummary = getItem(position);

		// this is a reused view or not
		if (convertView == null) {
			// Each new row is a RelativeLayout wrapping the inflated resource, which is why a
			// recycled convertView can be cast back to RelativeLayout below.
			newView = new RelativeLayout(getContext());

			// LayoutInflater is responsible for transforming xml files to layout - LayoutInflater's inflate method uses arguments:
			// * 1: resource from xml file - just as defined in resource
			// * 2: root element - just as found on the resource
			// * 3: attach resource to root - set to true!
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resource, newView, true);

		} else {
			newView = (RelativeLayout) convertView;
		}

		// we need to update the view fields
		TextView pName = (TextView) newView.findViewById(R.id.ProcessName);

		String sName = currentTraceSummary.getDisplayName();

		Resources res = myContext.getResources();

		if (currentTraceSummary.isDebug()) {
			int color = res.getColor(R.color.text_debug_apps);
			pName.setTextColor(color);
			// Debug apps show their UID after the name, for example "Name (10123)".
			sName += " (" + String.valueOf(currentTraceSummary.getUID()) + ")";
			
		} else  {
			// Apps that are not debug apps are grey when Trace.isSystem says the UID is a system
			// one, and orange otherwise.
			if (Trace.isSystem(currentTraceSummary.getUID())) {
					int color = res.getColor(R.color.grey);
					pName.setTextColor(color);
			} else {
				int color = res.getColor(R.color.evnedex_orange);
				pName.setTextColor(color);
			}
		}
		
		// Both branches set the typeface explicitly, because a recycled row would otherwise keep
		// the previous item's style; UIDs 0 to 8 get bold italic.
		if (currentTraceSummary.getUID() < 9) {
			pName.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);			
		} else {
			pName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);				
		}

		pName.setText(sName);

		ImageView image = (ImageView) newView.findViewById(R.id.ApplicationImage);
		image.setAdjustViewBounds(true);

		image.setImageDrawable(currentTraceSummary.getDisplayIcon());

		// total traffic for wifi and mobile
		TextView tvRxTxW = (TextView) newView.findViewById(R.id.txtRxTxW);
		tvRxTxW.setText(currentTraceSummary.getRxTxBytes_Wifi_txt());

		TextView tvRxTxM = (TextView) newView.findViewById(R.id.txtRxTxM);
		tvRxTxM.setText(currentTraceSummary.getRxTxBytes_Mobile_txt());

		long lPercent = 0;
		// download share of the wifi traffic
		TextView tvRxW = (TextView) newView.findViewById(R.id.txtRxW);
		try {
			// Integer percentage that truncates: 300 received and 100 sent give 30000 / 400 = 75,
			// while 1 and 2 give 33. With no traffic the division by zero throws, and the row
			// shows 0 %.
			lPercent = 100 * currentTraceSummary.getRxBytes_Wifi() / (currentTraceSummary.getRxBytes_Wifi() + currentTraceSummary.getTxBytes_Wifi());
		} catch (ArithmeticException e) {
			// nothing to show
		}

		tvRxW.setText(String.valueOf(lPercent) + " %");

		// Reset so that a mobile total of zero shows 0 % instead of the Wi‑Fi figure.
		lPercent = 0;

		// download share of the mobile traffic
		TextView tvRxM = (TextView) newView.findViewById(R.id.txtRxM);
		try {
			lPercent = 100 * currentTraceSummary.getRxBytes_Mobile() / (currentTraceSummary.getRxBytes_Mobile() + currentTraceSummary.getTxBytes_Mobile());
		} catch (ArithmeticException e) {
			// nothing to show
		}
		tvRxM.setText(String.valueOf(lPercent) + " %");

		TextView tvSymbTxW = (TextView) newView.findViewById(R.id.symbTxW);
		// All four views are made visible first, because a recycled row may still have them hidden
		// from an earlier item.
		tvSymbTxW.setVisibility(View.VISIBLE);
		TextView tvSymbTxM = (TextView) newView.findViewById(R.id.symbTxM);
		tvSymbTxM.setVisibility(View.VISIBLE);
		TextView tvTxW = (TextView) newView.findViewById(R.id.txtTxW);
		tvTxW.setVisibility(View.VISIBLE);
		TextView tvTxM = (TextView) newView.findViewById(R.id.txtTxM);
		tvTxM.setVisibility(View.VISIBLE);

		boolean bHasValue = false;

		if (hasFeedback) {

			// tx wifi
			// =======
			String sValue = "-";
			// "-" stays in place when the package name is null, when the value is not positive, or
			// when the lookup throws.
			int iValue = 0;

			String pn = currentTraceSummary.getPackageName();

			if (pn != null) {
				try {
					iValue = _tmf.getWifiValue(pn);
					if (iValue > 0) {
						// values are in kbytes
						sValue = Tools.ToDataUnitString(((double) iValue * 1024));
						bHasValue = true;
					}
				} catch (Exception e) {
				}
			}

			// view value
			TextView tvTxW0 = (TextView) newView.findViewById(R.id.txtTxW);
			tvTxW0.setText(sValue);

			// tx mobile
			// =========
			sValue = "-";
			if (pn != null) {
				try {
					iValue = _tmf.getMobileValue(pn);
					if (iValue > 0) {
						sValue = Tools.ToDataUnitString(((double) iValue * 1024));
						bHasValue = true;
					}
				} catch (Exception e) {
				}
			}

			// view value
			TextView tvTxM0 = (TextView) newView.findViewById(R.id.txtTxM);
			tvTxM0.setText(sValue);
		}

		// If only one value is positive, both columns stay visible and the other shows "-"; all
		// four views are hidden only when neither value was set.
		if (!bHasValue) {
			TextView tvSymbTxW0 = (TextView) newView.findViewById(R.id.symbTxW);
			tvSymbTxW0.setVisibility(View.GONE);
			TextView tvSymbTxM0 = (TextView) newView.findViewById(R.id.symbTxM);
			tvSymbTxM0.setVisibility(View.GONE);
			TextView tvTxW0 = (TextView) newView.findViewById(R.id.txtTxW);
			tvTxW0.setVisibility(View.GONE);
			TextView tvTxM0 = (TextView) newView.findViewById(R.id.txtTxM);
			tvTxM0.setVisibility(View.GONE);
		}

		return newView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}

/*
 * Renders battery information as one card with a title and a table. Each getView call reads a
 * fresh BatteryInfo from the shared mediator and rebuilds the rows: level, voltage, temperature,
 * technology, status, plugged state, health and a blank trailing row. The plugged row appears only
 * when that value is nonzero. getView ignores the position, so every item in the list would render
 * the same card. Item clicks do nothing.
 */
package com.tm.device;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.ToolsApi2String;
import com.tm.view.R;

import java.util.List;

class ViewDeviceInfoArrayAdapterBattery extends ViewDeviceInfoArrayAdapter {

	/**
	 * The single item id that ViewDeviceInfo puts in the list for the battery view.
	 */
	public static final int ID_BATTERY_MAIN = 101;

	public ViewDeviceInfoArrayAdapterBattery(final Context _context,
			final int _viewResourceId, final List<Integer> items) {
		super(_context, _viewResourceId, items);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		RelativeLayout newView;

		// A recycled view is assumed to be a RelativeLayout built here earlier; a new one gets the
		// item layout inflated directly into it.
		if (convertView == null) {
			newView = new RelativeLayout(getContext());
			String serviceName = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					serviceName);
			vi.inflate(myResourceId, newView, true);
		} else {
			newView = (RelativeLayout) convertView;
		}

		Resources res = myContext.getResources();

		TextView pName = (TextView) newView.findViewById(R.id.Name);
		pName.setTextSize(TEXT_SIZE);

		pName.setText(res.getString(R.string.evnedex_device_view_battery_title));

		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);
		// Recycled views still hold their old rows, so clearing them first keeps rows from piling
		// up on each redraw.
		tl.removeAllViews();

		TMCoreMediator tmCoreMediator = TMCoreMediator.getInstance();
		// Read on every getView, so the card shows the mediator's values as of that draw.
		BatteryInfo ci = tmCoreMediator.getBatteryInfo();

		addRow(tl, res.getString(R.string.evnedex_device_view_battery_level),
				new StringBuilder().append(ci.getLevel()).append("%")
						.toString());
		addRow(tl,
				res.getString(R.string.evnedex_device_view_battery_voltage),
				String.valueOf(new StringBuilder().append(ci.getVoltage())
						.append(" V").toString()));
		addRow(tl,
				res.getString(R.string.evnedex_device_view_battery_temperature),
				new StringBuilder().append(ci.getTemperature()).append(" ")
						.append((char) 0x00B0).append("C").toString());
		addRow(tl,
				res.getString(R.string.evnedex_device_view_battery_technology),
				ci.getTechnology());
		addRow(tl,
				res.getString(R.string.evnedex_device_view_battery_status),
				ToolsApi2String.BatteryState2String(ci.getStatus()));
		int plugged = ci.getPlugged();
		// Unlike ViewDeviceBattery, which shows "unplugged", a plugged value of 0 omits this row
		// entirely.
		if (plugged != 0) {
			addRow(tl,
					res.getString(R.string.evnedex_device_view_battery_plugged),
					ToolsApi2String.BatteryPlugged2String(plugged));
		}
		addRow(tl,
				res.getString(R.string.evnedex_device_view_battery_health),
				ToolsApi2String.BatteryHealth2String(ci.getHealth()));
		addRow(tl, "", ""); // empty last row

		return newView;
	}
}

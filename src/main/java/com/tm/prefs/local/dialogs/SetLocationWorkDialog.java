package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.location.LocationStore;
import com.tm.monitoring.Monitor;
import com.tm.res.Arrays;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.wifi.WifiConnection;

/**
 * Work counterpart of SetLocationHomeDialog, with the same states: 0 means Wi-Fi is off, 1 means
 * Wi-Fi is on and no work network is set, 2 means work is set.
 */
public class SetLocationWorkDialog extends DialogPreference
{

	/** state of the dialog */
	private int				state;

	/** layout */
	View 					view;
	
	/** cached locationStore */
	LocationStore			locationStore;


	/** context */
	Context					context;

	/**
	 * State and layout are fixed here and by reset(). With a null store, state stays 0 and no
	 * layout is chosen, and reload, reset and saveWifiLocation need a non-null store.
	 */
	public SetLocationWorkDialog(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		// retrieve locationStore
		locationStore = Monitor.getInstance().getLocationStore();

		// check for valid locationStore and update layout
		if (locationStore != null)
		{
			determineState();
			updateLayoutResource();
		}
	}

	/**
	 * binds the OK button listener
	 * 
	 * @param view
	 */
	private void bindOkButton(final View view)
	{
		// bind OkListener to Ok button
		final Button okButton = (Button) view.findViewById(IdRes.info_ok);
		okButton.setOnClickListener(new WorkOkListener(this));

	}

	/**
	 * fills the title, network and counter views of the dialog
	 * 
	 * @param view
	 */
	private void bindInfoViews(final View view)
	{
		final TextView text1 = (TextView) view.findViewById(IdRes.title);
		String loctext = context.getString(StringIds.evnedex_device_tabicon_location);
		// Index 2 of evnedex_loc_traffic is the work label; the home dialog uses index 1.
		String timetext = context.getResources().getStringArray(Arrays.evnedex_loc_traffic)[2];
		text1.setText(loctext + ": " + timetext);

		final TextView text2 = (TextView) view.findViewById(IdRes.text2);
		text2.setText(locationStore.getWorkName());

		final TextView text4 = (TextView) view.findViewById(IdRes.text4);
		text4.setText(Integer.valueOf(locationStore.getWorkCount()).toString());

	}

	/**
	 * Determine the state of the dialog. It is dependent on the location store
	 * state and wifi availability.
	 */
	private void determineState()
	{
		// A missing WifiManager is treated like Wi-Fi being off.
		WifiManager wf = Monitor.getWifiManager();

		// A stored work network wins over the Wi-Fi state.
		if (locationStore.isWorkSet())
		{
			this.state = 2;
		} else
		{
			if ((wf != null) && (wf.isWifiEnabled()))
			{
				this.state = 1;
			} else
			{
				this.state = 0;
			}
		}
	}

	/**
	 * Updates the xml for this dialog that is displayed when opened dependent
	 * on the state.
	 */
	private void updateLayoutResource()
	{

		// Any other state falls back to the enable-network layout.
		switch (this.state)
		{
			case 0:
				setDialogLayoutResource(LayoutIds.dialog_settings_traffic_location_enable_network);
				break;
			case 1:
				setDialogLayoutResource(LayoutIds.dialog_settings_traffic_location_set_network);
				break;
			case 2:
				setDialogLayoutResource(LayoutIds.dialog_settings_traffic_location_view_network);
				break;
			default:
				setDialogLayoutResource(LayoutIds.dialog_settings_traffic_location_enable_network);
		}

	}

	/**
	 * 
	 * @return the configured location text, or a not-configured note
	 */
	public final String getLocationText()
	{
		// Reads the store from Monitor again instead of the cached field.
		return (state == 2) ? Monitor.getInstance().getLocationStore().getWorkName() : context.getResources()
				.getString(StringIds.evnedex_loc_not_configured);
	}

	/**
	 * update the locationStore and refresh the dialog
	 */
	public final void reload()
	{
		locationStore.refresh();
		// Uses the view from the last bind. It needs the state-2 layout's title, text2 and text4,
		// and passes null if called before any bind.
		bindInfoViews(view);
	}

	/**
	 * update the locationStore and state, and update the layout to the new
	 * state
	 */
	public final void reset()
	{
		locationStore.refresh();
		determineState();
		// The new layout takes effect on the next showDialog; an open dialog keeps its current
		// view.
		updateLayoutResource();
	}

	/**
	 * saves current wifi data to the locationStore
	 */
	final void saveWifiLocation()
	{

		final WifiConnection wifi = Monitor.getWifiConnection();
		final WifiInfo wfi = (wifi != null) ? wifi.getConnectionInfo() : null;
		// Nothing is stored without current connection info.
		if (wfi != null)
			locationStore.setWork(wfi.getBSSID(), wfi.getSSID());
	}

	/**
	 * Shows the dialog.
	 */
	public final void openDialog()
	{
		// A null bundle means no saved dialog state is restored.
		super.showDialog(null);
	}

	@Override
	public CharSequence getSummary()
	{
		return getLocationText();
	}

	@Override
	public void onBindDialogView(final View view)
	{
		// Kept so reload() can refresh the info views later.
		this.view = view;
		// inspect current state and perform the dialog dependent on the state.
		switch (this.state)
		{
			case 0:
				// a) WIFI not enabled.
				bindOkButton(view);
				break;
			case 1:
				// b) WIFI enabled but no station selected
				final TextView text12 = (TextView) view.findViewById(IdRes.text2);
				// In state 1, text2 holds the work label rather than a network name.
				String time1 = context.getResources().getStringArray(Arrays.evnedex_loc_traffic)[2];
				text12.setText(time1);

				// bind OkListener and CancelListener to buttons
				final Button okayButton = (Button) view.findViewById(IdRes.info_ok);
				okayButton.setOnClickListener(new WorkSetWifiListener(this));

				final Button cancelButton = (Button) view.findViewById(IdRes.info_cancel);
				cancelButton.setOnClickListener(new WorkCancelListener(this));
				break;
			case 2:
				// c) DEFAULT STATE; a wifi station has been selected

				bindInfoViews(view);

				final Button countersButton = (Button) view.findViewById(IdRes.clear_counters);
				countersButton.setOnClickListener(new WorkClearCountersListener(this));

				final Button cellsButton = (Button) view.findViewById(IdRes.clear_serving_cells);
				cellsButton.setOnClickListener(new WorkClearCellsListener(this));

				break;
			default:
				bindOkButton(view);
				break;
		}
		super.onBindDialogView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Suppresses the stock title and buttons; each state's layout supplies its own.
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}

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
 * Lets the user mark the current Wi-Fi network as home. The dialog layout depends on state: 0
 * means Wi-Fi is off, 1 means Wi-Fi is on and no home is set, 2 means home is set.
 */
public class SetLocationHomeDialog extends DialogPreference
{

	/** state of the dialog */
	private int				state;

	/** layout */
	View view;
	
	/** cached locationStore */
	LocationStore			locationStore;

	/** context */
	Context					context;

	/**
	 * State and layout are fixed here and by reset(). With a null store, state stays 0 and no
	 * layout is chosen, and reload, reset and saveWifiLocation need a non-null store.
	 */
	public SetLocationHomeDialog(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		// retrieve locationStore
		this.locationStore = Monitor.getInstance().getLocationStore();
		// check for valid locationStore and update layout
		if (this.locationStore != null)
		{
			determineState();
			updateLayoutResource();
		}
	}

	/**
	 * binds OkListener to the Ok button in the dialog
	 * 
	 * @param view
	 */
	private void bindOkButton(final View view)
	{
		// bind OkListener to Ok button
		final Button okButton = (Button) view.findViewById(IdRes.info_ok);
		okButton.setOnClickListener(new HomeOkListener(this));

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
		// Index 1 of evnedex_loc_traffic is the home label; the work dialog uses index 2.
		String timetext = context.getResources().getStringArray(Arrays.evnedex_loc_traffic)[1];

		text1.setText(loctext + ": " + timetext);

		final TextView text2 = (TextView) view.findViewById(IdRes.text2);
		text2.setText(locationStore.getHomeName());

		final TextView text4 = (TextView) view.findViewById(IdRes.text4);
		text4.setText(Integer.valueOf(locationStore.getHomeCount()).toString());

	}

	/**
	 * Determine the state of the dialog. It is dependent on the location store
	 * state and wifi availability.
	 */
	private void determineState()
	{
		// A missing WifiManager is treated like Wi-Fi being off.
		WifiManager wf = Monitor.getWifiManager();

		// A stored home wins over the Wi-Fi state.
		if (locationStore.isHomeSet())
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
		return (state == 2) ? Monitor.getInstance().getLocationStore().getHomeName() : context.getResources().getString(
				StringIds.evnedex_loc_not_configured);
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
			locationStore.setHome(wfi.getBSSID(), wfi.getSSID());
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
				// In state 1, text2 holds the home label rather than a network name.
				String time1 = context.getResources().getStringArray(Arrays.evnedex_loc_traffic)[1];
				text12.setText(time1);

				final Button okayButton = (Button) view.findViewById(IdRes.info_ok);
				okayButton.setOnClickListener(new HomeSetWifiListener(this));

				final Button cancelButton = (Button) view.findViewById(IdRes.info_cancel);
				cancelButton.setOnClickListener(new HomeCancelListener(this));

				break;
			case 2:
				// c) DEFAULT STATE; a wifi station has been selected

				bindInfoViews(view);

				final Button countersButton = (Button) view.findViewById(IdRes.clear_counters);
				countersButton.setOnClickListener(new HomeClearCountersListener(this));

				final Button cellsButton = (Button) view.findViewById(IdRes.clear_serving_cells);
				cellsButton.setOnClickListener(new HomeClearCellsListener(this));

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

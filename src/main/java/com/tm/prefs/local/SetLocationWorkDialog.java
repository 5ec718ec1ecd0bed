/*
 * A preference dialog that lets the user store the currently connected Wi-Fi network as the work
 * location used by LocTrafficMediator, view its details, or clear it. The constructor derives one
 * of three states from the mediator and the Wi-Fi radio, and that state picks both the layout
 * resource and, once the view is bound, which text and button handlers are attached. Button
 * handlers change the mediator and LocalPreferences, then call updateDialog so the next opening
 * reflects the new state.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.ToolsApi;
import com.tm.view.R;

public class SetLocationWorkDialog extends DialogPreference {
	private LocTrafficMediator mLocTraffic;
	/**
	 * Holds one of the three constants below; setLayoutResource and setButtons both read it, so
	 * the buttons wired always match the layout chosen from the same state.
	 */
	private int	mCurrentState;
	Context ctx;
	View mView;

	static final int WIFI_DISABLED = 0;
	static final int WIFI_NOT_CONFIGURED = 1;
	static final int WIFI_CONFIGURED = 2;

	public SetLocationWorkDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		mLocTraffic=TMCoreMediator.getInstance().getLocTrafficMediator();


		
		// With no mediator, neither state nor layout is set, and mCurrentState keeps its default
		// of 0, which equals WIFI_DISABLED.
		if (mLocTraffic != null){
			setDialogState();
			setLayoutResource();
		}
			
	}

	/**
	 * A stored work network takes precedence over the radio: with Wi-Fi off but a work network
	 * saved, the state is WIFI_CONFIGURED.
	 */
	private void setDialogState() {
		WifiManager wifiManager = ToolsApi.getWifimanager();
		if (mLocTraffic.isWORK()) 
			setCurrentState(WIFI_CONFIGURED );
		else if (wifiManager.isWifiEnabled())
			setCurrentState(WIFI_NOT_CONFIGURED );
		else 	
			setCurrentState(WIFI_DISABLED);
	}
	
	
	private void setLayoutResource() {
		int state = getCurrentState();
		switch (state) {
		case WIFI_DISABLED:
			setDialogLayoutResource(R.layout.dialog_settings_traffic_location_enable_network);
			break;
		case WIFI_NOT_CONFIGURED:
			setDialogLayoutResource(R.layout.dialog_settings_traffic_location_set_network);
			break;
		case WIFI_CONFIGURED:
			setDialogLayoutResource(R.layout.dialog_settings_traffic_location_view_network);
			break;
		default:
			setDialogLayoutResource(R.layout.dialog_settings_traffic_location_enable_network);
		break;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// An empty title and null buttons leave only the layout's own buttons, which setButtons
		// wires per state.
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(View view) {
		// The view is kept so updateTextWifiConfigured can rewrite its text later while the dialog
		// stays open.
		setCurrentView(view);
		setButtons(view);
		super.onBindDialogView(view);
	}

	private void setButtons(View view) {
		int state = getCurrentState();
		switch (state) {
		case WIFI_DISABLED:
			setButtonsWifiDisabled(view);
			break;
		case WIFI_NOT_CONFIGURED:
			setTextWifiNotConfigured(view);
			setButtonsWifinotConfigured(view);
			break;
		case WIFI_CONFIGURED:
			setTextWifiConfigured(view);
			setButtonsWifiConfigured(view);
			break;
		default:
		setButtonsWifiDisabled(view);
		break;
		}
	}


	private void setButtonsWifiDisabled(View view) {
		Button okBtn = (Button) view.findViewById(R.id.info_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateDialog();
				getDialog().dismiss();
			}
		});
	}

	private void setTextWifiNotConfigured(View view) {
		TextView tv = (TextView) view.findViewById(R.id.text2);
		// Element 2 of the string array is used here and as the title suffix for the configured
		// layout.
		tv.setText(ctx.getResources().getStringArray(R.array.evnedex_loc_traffic)[2]);
	}

	private void setButtonsWifinotConfigured(View view) {
		Button okBtn = (Button) view.findViewById(R.id.info_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setWork();
				// The preference is written only if setWork actually stored a network, which
				// update then reports through isWORK.
				mLocTraffic.update();
				if (mLocTraffic.isWORK())
					LocalPreferences.updateLocationTrafficStateWork(WIFI_CONFIGURED);
				// Recomputing before dismissing makes the next opening use the layout for the new
				// state.
				updateDialog();
				getDialog().dismiss();
			}
		});

		Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
	}

	private void setTextWifiConfigured(View v) {
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(ctx.getString(R.string.evnedex_device_tabicon_location) +": "+
		ctx.getResources().getStringArray(R.array.evnedex_loc_traffic)[2]);

		tv = (TextView) v.findViewById(R.id.text2);
		tv.setText(mLocTraffic.getWORK());

		tv = (TextView) v.findViewById(R.id.text4);
		tv.setText(Integer.valueOf(mLocTraffic.getWORK_ServingCells()).toString());
	}
	
	/**
	 * Requires onBindDialogView to have run, since it writes into the stored view.
	 */
	public void updateTextWifiConfigured(){
		mLocTraffic.update();
		setTextWifiConfigured(getCurrentView());
	}
	
	/**
	 * Changes only the layout resource for the next binding; the view on screen is not replaced.
	 */
	public void updateDialog(){
		mLocTraffic.update();
		setDialogState();
		setLayoutResource();
	}

	private void setButtonsWifiConfigured(View view) {

		Button okBtn1 = (Button) view.findViewById(R.id.clear_counters);
		okBtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the work network resets the saved state to WIFI_NOT_CONFIGURED; the
				// dialog stays open and its text is refreshed in place.
				mLocTraffic.clearWORK();
				LocalPreferences.updateLocationTrafficStateWork(WIFI_NOT_CONFIGURED);
				updateTextWifiConfigured();
				updateDialog();

			}
		});

		Button okBtn2 = (Button) view.findViewById(R.id.clear_serving_cells);
		okBtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the serving cells are cleared; the work network remains, so the state stays
				// WIFI_CONFIGURED.
				mLocTraffic.clearWORK_Cells();
				updateTextWifiConfigured();
				updateDialog();

			}
		});
		
	}
	void setWork(){
		// With no connection info or BSSID, nothing is stored and the work state is left as it
		// was.
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		// With no connection info or no connected network, nothing is stored as the work location.
		if (wi != null && wi.getBSSID() != null) {
			mLocTraffic.setWORK(wi.getBSSID(), wi.getSSID());
		}
	}

	private void setCurrentState(int state) {
		mCurrentState = state;
	}

	private int getCurrentState() {
		return mCurrentState;
	}

	private void setCurrentView(View view) {
		mView = view;
	}

	private View getCurrentView() {
		return mView;
	}	
	
}

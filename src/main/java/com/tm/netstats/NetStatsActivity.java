/*
 * Lists the device's current tcp, tcp6, udp and udp6 connections and reloads them on a timer. A
 * static Handler bound to handleMessage drives the screen. A self-rescheduling message 600 clears
 * the adapter and posts a RefreshRunnable at the stored interval. Messages 100, 200 and 500 show a
 * progress dialog, a remote server detail dialog, or a no-information dialog for lookups started
 * through requestRemoteInfo. loadNetStats filters and sorts connections into the adapter by the
 * stored connection selection, and showConfigurationDialog edits that selection and the refresh
 * interval, both kept in LocalPreferences.
 */
package com.tm.netstats;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.prefs.local.LocalPreferences;
import com.tm.res.ArrayIds;
import com.tm.res.Colors;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.location.DeviceLocationView;
import com.tm.ui.OptionsItem;
import com.tm.ui.OptionsPopup;
import com.tm.usage.UsageFormat;
import com.tm.usage.UsageRecord;
import com.tm.util.ActivityLauncher;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NetStatsActivity extends ListActivity implements Handler.Callback {

	/**
	 * Shared with the static helpers, which receive the activity and fill this adapter directly.
	 */
	NetStatsAdapter adapter;
	/**
	 * Static so static helpers such as requestRemoteInfo can reach it; it is set in onCreate and
	 * cleared in onDestroy, and the refresh code checks it for null before use.
	 */
	static Handler  handler;
	ListView        listView;
	OptionsPopup    optionsPopup;
	/**
	 * Options popup entries built once in onCreate; showOptions hands them to the popup each time
	 * it opens.
	 */
	private List items;

    // maps the spinner position to a refresh interval in milliseconds; other positions disable refreshing
    static void applyRefreshIntervalSelection(int selection) {
        // Positions match the reverse mapping in showConfigurationDialog, e.g. position 2 stores
        // 10000 ms and position 5 stores -1, which reads back as position 5.
        switch (selection) {
        case 0:
            LocalPreferences.setNetStatsRefreshInterval(3000);
            break;
        case 1:
            LocalPreferences.setNetStatsRefreshInterval(5000);
            break;
        case 2:
            LocalPreferences.setNetStatsRefreshInterval(10000);
            break;
        case 3:
            LocalPreferences.setNetStatsRefreshInterval(30000);
            break;
        case 4:
            LocalPreferences.setNetStatsRefreshInterval(60000);
            break;
        default:
            LocalPreferences.setNetStatsRefreshInterval(-1);
            break;
        }
    }

    /**
     * Reads all four connection tables on every call and appends the result to the adapter without
     * clearing it, so a caller that wants a fresh list must clear the adapter first, as
     * refreshNetStats does.
     */
    static void loadNetStats(NetStatsActivity activity) {
        List tcp = UsageFormat.readConnections("tcp");
        List tcp6 = UsageFormat.readConnections("tcp6");
        List udp = UsageFormat.readConnections("udp");
        List udp6 = UsageFormat.readConnections("udp6");
        List records = new ArrayList();
        // Selection 0 keeps every record; 1 and 2 split records by connection state in addRecords.
        int type = LocalPreferences.getNetStatsConnectionSelection();
        if (type != 0) {
            addRecords(records, tcp, type);
            addRecords(records, tcp6, type);
            addRecords(records, udp, type);
            addRecords(records, udp6, type);
        } else {
            records.addAll(tcp);
            records.addAll(tcp6);
            records.addAll(udp);
            records.addAll(udp6);
        }
        // With no records the adapter is left untouched and no change notification is sent.
        if (records.size() > 0) {
            // Sorted before adding so the list shows the comparator's order rather than table
            // order.
            Collections.sort(records, new NetStatsComparator(activity));
            // Per-item notifications are suppressed while adding, so the single
            // notifyDataSetChanged below redraws once for the whole batch instead of once per
            // record.
            activity.adapter.setNotifyOnChange(false);
            Iterator iterator = records.iterator();
            while (iterator.hasNext()) {
                activity.adapter.add(iterator.next());
            }
            activity.adapter.setNotifyOnChange(true);
            activity.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a background lookup of the listed properties for the given records and hands it the
     * shared handler, so results come back as messages to handleMessage.
     */
    public static void requestRemoteInfo(List records) {
        final String[] propertiesToGet = { "ip", "cc", "cn", "rc", "r", "c", "lat", "lon", "ctc", "ct", "cnt", "o", "tz" };
        new RemoteInfoTask(records, propertiesToGet, handler).execute();
    }

    /**
     * Copies from orgRecords into records only entries matching the type: 1 keeps states below 4,
     * 2 keeps states 4 and above, and any other type adds nothing. A null or empty source is
     * skipped.
     */
    static void addRecords(final List records, final List orgRecords, final int type) {
        if (orgRecords != null && orgRecords.size() > 0) {
            for (Object orgRecord : orgRecords) {
                UsageRecord record = (UsageRecord) orgRecord;
                int state = record.getState();
                if (type == 1 && state < 4) {
                    records.add(record);
                } else if (type == 2 && state >= 4) {
                    records.add(record);
                }
            }
        }
    }

    /**
     * Shared fallback for every failure path of the remote-info messages.
     */
    private void showNoInfoDialog() {
        DialogBuilder dialog = new DialogBuilder();
        dialog.setTitle("Remote server information");
        dialog.setMessage("No information available for the requested ip!");
        dialog.setStyle(DialogHelper.getDialogStyle());
        DialogHelper.showInfoDialog(this, dialog);
    }

    /**
     * Builds the settings dialog; each spinner starts at the value currently stored in
     * LocalPreferences and gets its own selection listener.
     */
    static void showConfigurationDialog(NetStatsActivity activity) {
        int selection = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.dialog_netstats_configuration, (ViewGroup) activity.findViewById(IdRes.layout_root));
        AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        Button okButton = (Button) layout.findViewById(IdRes.info_ok);
        okButton.setOnClickListener(new ConfigurationOkListener(activity, dialog));
        Spinner intervalSpinner = (Spinner) layout.findViewById(IdRes.spinner_netstats_refresh_interval);
        ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(activity.getApplicationContext(),
                ArrayIds.evnedex_netstats_update_interval, LayoutIds.elem_settings_wizzard_simple_spinner_item);
        intervalAdapter.setDropDownViewResource(LayoutIds.elem_settings_wizzard_custom_spinner);
        intervalSpinner.setAdapter(intervalAdapter);
        // Reverse of applyRefreshIntervalSelection: 3000 keeps position 0, and any value not
        // listed, such as the disabled -1, selects position 5.
        switch (LocalPreferences.getNetStatsRefreshInterval()) {
        case 3000:
            break;
        case 5000:
            selection = 1;
            break;
        case 10000:
            selection = 2;
            break;
        case 30000:
            selection = 3;
            break;
        case 60000:
            selection = 4;
            break;
        default:
            selection = 5;
            break;
        }
        intervalSpinner.setSelection(selection);
        intervalSpinner.setOnItemSelectedListener(new RefreshIntervalSelectedListener(activity, selection));
        Spinner connectionSpinner = (Spinner) layout.findViewById(IdRes.spinner_netstats_connection);
        ArrayAdapter<CharSequence> connectionAdapter = ArrayAdapter.createFromResource(activity.getApplicationContext(),
                ArrayIds.evnedex_netstats_selection, LayoutIds.elem_settings_wizzard_simple_spinner_item);
        connectionAdapter.setDropDownViewResource(LayoutIds.elem_settings_wizzard_custom_spinner);
        connectionSpinner.setAdapter(connectionAdapter);
        // The stored connection selection doubles as the spinner position, so the order of the
        // selection array must match the 0/1/2 meaning used by loadNetStats and addRecords.
        connectionSpinner.setSelection(LocalPreferences.getNetStatsConnectionSelection());
        connectionSpinner.setOnItemSelectedListener(new ConnectionSelectedListener(activity));
        dialog.show();
    }

	/**
	 * Empties the list at once, then defers the reload to the list view's message queue through
	 * RefreshRunnable so it runs after the current message finishes.
	 */
	private void refreshNetStats() {
        adapter.clear();
		listView.post(new RefreshRunnable(this));
	}

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
		// Shows a waiting progress dialog that message 200 or 500 dismisses.
		case 100:
			DialogBuilder startSpinnerDialog = new DialogBuilder();
			startSpinnerDialog.setTitle(getString(StringIds.evnedex_speedo_wait_for_feedback));
			startSpinnerDialog.setProgressStyle(DialogHelper.getDialogStyle());
			DialogHelper.showProgressDialog(this, startSpinnerDialog);
			break;
		// Dismisses the progress dialog, parses the feedback string and fills a detail dialog from
		// the first parsed entry only; a missing bundle, an empty result or any exception shows
		// the no-information dialog instead.
		case 200:
			DialogHelper.dismissProgressDialog();
			try {
				final Bundle dataBundle = msg.getData();
				if (dataBundle != null) {
					String feedback = dataBundle.getString("FEEDBACK_CONTENT");
					List infos = RemoteServerInfo.parse(feedback);
					if (infos != null && !infos.isEmpty()) {
						RemoteServerInfo info = (RemoteServerInfo) infos.get(0);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(LayoutIds.dialog_netstat_remote_server_info, (ViewGroup) findViewById(IdRes.layout_root));
						AlertDialog dialog = builder.create();
						dialog.setView(layout, 0, 0, 0, 0);
						Button okButton = (Button) layout.findViewById(IdRes.info_ok);
						okButton.setOnClickListener(new RemoteInfoOkListener(this, dialog));
						String ip = info.ip;
						// A row is made visible only when its value is non-empty; the same pattern
						// repeats for every field below.
						if (ip != null && ip.length() > 0) {
							((TableRow)layout.findViewById(IdRes.rowIp)).setVisibility(View.VISIBLE);
							((TextView) layout.findViewById(IdRes.ip_txt)).setText(ip);
						}
						String countryCode = info.countryCode;
                        if (countryCode != null && countryCode.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowCountryCode)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.countryCode_txt)).setText(countryCode);
                        }
						String countryName = info.countryName;
                        if (countryName != null && countryName.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowCountryName)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.countryName_txt)).setText(countryName);
                        }
						String regionCode = info.regionCode;
                        if (regionCode != null && regionCode.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowRegionCode)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.regionCode_txt)).setText(regionCode);
                        }
						String regionName = info.regionName;
                        if (regionName != null && regionName.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowRegionName)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.regionName_txt)).setText(regionName);
                        }
						String city = info.city;
                        if (city != null && city.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowCity)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.city_txt)).setText(city);
                        }
						Double latitude = info.latitude;
                        TextView latitudeTxt = null;
                        // A zero coordinate counts as absent, just like null.
                        if (latitude != null && latitude != 0) {
                            ((TableRow)layout.findViewById(IdRes.rowLat)).setVisibility(View.VISIBLE);
                            latitudeTxt = ((TextView) layout.findViewById(IdRes.latitude_txt));
                            latitudeTxt.setText(String.valueOf(latitude));
                        }
						Double longitude = info.longitude;
                        TextView longitudeTxt = null;
                        if (longitude != null && longitude != 0) {
                            ((TableRow)layout.findViewById(IdRes.rowLon)).setVisibility(View.VISIBLE);
                            longitudeTxt = ((TextView) layout.findViewById(IdRes.longitude_txt));
                            longitudeTxt.setText(String.valueOf(longitude));
                        }
						// Only when both coordinates are shown are they reformatted and made
						// tappable. The pattern keeps four decimals with US symbols, so 48.137154
						// becomes "48.1372" with a dot whatever the device locale.
						if (latitudeTxt != null && longitudeTxt != null) {
							DecimalFormat formatter = new DecimalFormat("###.0000", new DecimalFormatSymbols(Locale.US));
							String latStr = formatter.format(latitude);
							String lonStr = formatter.format(longitude);
							SpannableString content = new SpannableString(latStr);
							content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
							latitudeTxt.setText(content);
							latitudeTxt.setTextColor(getResources().getColor(Colors.evnedex_cyan));
							content = new SpannableString(lonStr);
							content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                            longitudeTxt.setText(content);
                            longitudeTxt.setTextColor(getResources().getColor(Colors.evnedex_cyan));
							// One listener serves both fields and carries the unformatted
							// coordinates, so the rounding affects only the displayed text.
							RemoteLocationClickListener clickListener = new RemoteLocationClickListener(this, latitude, longitude);
							latitudeTxt.setOnClickListener(clickListener);
                            longitudeTxt.setOnClickListener(clickListener);
						}
						String zipCode = info.zipCode;
                        if (zipCode != null && zipCode.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowZipCode)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.zipCode_txt)).setText(String.valueOf(zipCode));
                        }
						String metroCode = info.metroCode;
                        if (metroCode != null && metroCode.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowMetroCode)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.metroCode_txt)).setText(metroCode);
                        }
						String areaCode = info.areaCode;
                        if (areaCode != null && areaCode.length() > 0) {
                            ((TableRow)layout.findViewById(IdRes.rowArea)).setVisibility(View.VISIBLE);
                            ((TextView) layout.findViewById(IdRes.areaCode_txt)).setText(areaCode);
                        }
						dialog.show();
					} else {
						showNoInfoDialog();
					}
				} else {
					showNoInfoDialog();
				}
			} catch (Exception e) {
				showNoInfoDialog();
			}
			break;
		// Dismisses the progress dialog and reports that no information is available.
		case 500:
			DialogHelper.dismissProgressDialog();
			showNoInfoDialog();
			break;
		// Periodic refresh: reloads the list, then removes any queued 600 before queuing the next,
		// so at most one refresh is pending. A non-positive interval ends the cycle after this
		// refresh.
		case 600:
			refreshNetStats();
			if (LocalPreferences.getNetStatsRefreshInterval() > 0) {
				if (handler != null) {
					handler.removeMessages(600);
					handler.sendEmptyMessageDelayed(600, LocalPreferences.getNetStatsRefreshInterval());
				}
			} else {
				if (handler != null) {
					handler.removeMessages(600);
				}
			}
			break;
		default:
			break;
		}
		return false;
	}


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_netstats);
		handler = new Handler(this);
		long refresh = LocalPreferences.getNetStatsRefreshInterval();
		// Schedules the first refresh. A negative stored interval, such as the -1 for disabled, is
		// treated by Handler as no delay, so the list still refreshes once right away.
		handler.sendEmptyMessageDelayed(600, refresh);
		RelativeLayout anchor = (RelativeLayout) findViewById(IdRes.anchor_rlt);
		optionsPopup = new OptionsPopup(this, anchor);
		// The popup holds one entry, titled Configuration, whose action is an OptionsItemAction
		// bound to this activity.
		List items = new ArrayList();
		OptionsItem item = new OptionsItem();
		item.setTitle("Configuration");
		item.setAction(new OptionsItemAction(this));
		items.add(item);
		this.items = items;
		listView = getListView();
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setItemsCanFocus(false);
		// Multiple choice mode with a transparent selector and cache colour hint means rows show
		// no visible highlight when selected or scrolled.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setSelector(getResources().getDrawable(android.R.color.transparent));
		Context context = getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		adapter = new NetStatsAdapter(context, LayoutIds.elem_netstats_entry, packageManager);
		this.listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		// Posted so StartupRunnable runs on the UI thread after onCreate returns.
		listView.post(new StartupRunnable(this));
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.clear();
		}
		// Drops any pending refresh so none runs after destruction, and clears the static
		// reference set in onCreate.
		if (handler != null) {
			handler.removeMessages(600);
			handler = null;
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		DeviceLocationView.getInstance(this).refresh();
	}

	/**
	 * Has the View-parameter signature a layout onClick attribute requires and only forwards to
	 * the private refresh.
	 */
	public void refreshNetStats(View v) {
        refreshNetStats();
	}

	public void showMap(View v) {
        ActivityLauncher.start(this, NetStatsMapActivity.class);
	}

	/**
	 * Toggles the popup, opening it with the items built in onCreate or dismissing it if already
	 * showing; nothing happens before the popup exists.
	 */
	public void showOptions(View v) {
        if (optionsPopup != null) {
            if (!optionsPopup.isShowing()) {
                optionsPopup.show(items);
            } else {
                optionsPopup.dismiss();
            }
        }
	}
}

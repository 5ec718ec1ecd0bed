/*
 * Shows network-quality incidents around the device on a map, lets the user browse them by type
 * and report new ones. Each resume disables the report button and shows a wait dialog. It then
 * starts a LocationFetchTask thread with the current coordinates, or posts message 601 itself when
 * no location is known. The Handler passes the result to handleMessage on the main thread, which
 * parses the JSON into Incident objects, draws all markers and builds the layer menu. That menu's
 * listeners redraw subsets through the show*Markers helpers, all of which select through
 * filterIncidents. The mapController is created in onCreate and receives the activity's lifecycle
 * callbacks, while the incidents and incidentStore fields hold only the user's own incidents
 * loaded by loadMyIncidents.
 */
package com.tm.quality;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.tm.location.DeviceLocationView;
import com.tm.map.MapController;
import com.tm.map.MapLayer;
import com.tm.map.MapMarkerOptions;
import com.tm.map.MapUtils;
import com.tm.monitoring.ConnectionMonitor;
import com.tm.monitoring.Incident;
import com.tm.monitoring.IncidentRepository;
import com.tm.monitoring.Monitor;
import com.tm.res.ArrayIds;
import com.tm.res.Colors;
import com.tm.res.DrawableIds;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.res.ViewIds;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;
import com.tm.util.NetworkUtils;
import com.tm.util.TimeFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display the map and reported incidents.
 */
public class QualityUserFeedback extends MapActivity implements Handler.Callback
{
    /** Log tag */
    protected final String tag = "RO.QualityUserFeedback";

    /** Alert dialog displays progress to the user while the incidents are loaded. */
    private AlertDialog progressDialog;

    /** Task to report a new incident. */
    private ReportFeedbackTask feedbackTask;

    /**
     * Created in onCreate and used without a null check in onDestroy, onPause, onResume,
     * onLowMemory and onSaveInstanceState, so it must exist before any of those run.
     */
    private MapController mapController;

    /** The states of network incidents */
    String[] incidentStateNames;

    /** The types of network incidents */
    String[] incidentTypeNames;

    /** Holds a list of reported incidents. */
    List incidents;

    /** Repository of the user's own incidents */
    IncidentRepository incidentStore;

    /**
     * Reset to false on every resume and set from NetworkUtils only when message 601 arrives; the
     * 502 path re-enables the report button but leaves this false, and the value is handed to each
     * new ReportFeedbackTask.
     */
    private boolean reportAllowed = false;

    /**
     * Returns the background drawable for an incident state.
     */
    private static int getStateBackground(int value)
    {
        // State 0 is the open state produced by parseIncidents from active == 1; every other state
        // value gets the network gradient.
        if (value == 0)
            return DrawableIds.gradient_voice_1;

        return DrawableIds.gradient_network_1;
    }

    /**
     * Shows a dialog with the details of a single incident.
     */
    static View showTicketDialog(QualityUserFeedback activity, Incident incident)
    {
        // Used by both the ticket entry on the map and the my-incidents list; the activity's name
        // arrays are indexed by the incident's type and state, so both must be valid indices.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View layout = ((LayoutInflater) activity.getSystemService("layout_inflater"))
                .inflate(LayoutIds.dialog_quality_show_ticket, (ViewGroup) activity.findViewById(ViewIds.layout_root));
        AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        // Shown before the lookups below, because the dialog's findViewById only finds the
        // inflated views once the dialog's content has been created.
        dialog.show();

        ((TextView) dialog.findViewById(ViewIds.title)).setText(activity.incidentTypeNames[incident.getType()]);

        // underlined, clickable location
        TextView txtLocation = (TextView) dialog.findViewById(ViewIds.location_value);
        // The US symbols force a dot as decimal separator and the pattern gives exactly four
        // fraction digits, e.g. 48.208176 becomes "48.2082" and -16.37 becomes "-16.3700".
        DecimalFormat format = new DecimalFormat("###.0000", new DecimalFormatSymbols(Locale.US));
        String locationText = format.format(incident.getLatitude()) + ", " + format.format(incident.getLongitude());
        SpannableString location = new SpannableString(locationText);
        // The underline spans the whole text so the entire coordinate pair reads as a link; the
        // listener below makes it clickable.
        location.setSpan(new UnderlineSpan(), 0, location.length(), 0);
        txtLocation.setText(location);
        txtLocation.setTextColor(activity.getResources().getColor(Colors.evnedex_cyan));
        txtLocation.setOnClickListener(new TicketLocationListener(activity, incident));

        // operator name, falls back to the numeric operator code
        TextView txtProvider = (TextView) dialog.findViewById(ViewIds.provider_value);
        // The operator shown comes from the device's current service state, not from the provider
        // stored in the incident, so it can differ from the network the incident was reported on.
        ServiceState serviceState = Monitor.getInstance().getServiceState();
        String provider = "N/A";

        if (serviceState != null)
        {
            String operatorNumeric = serviceState.getOperatorNumeric();
            provider = serviceState.getOperatorAlphaLong();

            // An empty or missing long name falls back to the numeric operator code, which may
            // itself be null; "N/A" is kept only when there is no service state at all.
            if (provider == null || provider.length() <= 0)
                provider = operatorNumeric;
        }

        txtProvider.setText(provider);

        ((TextView) dialog.findViewById(ViewIds.begin_value))
                .setText(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(incident.getBegin())));
        ((TextView) dialog.findViewById(ViewIds.expire_value)).setText(formatRemainingTime(incident.getBegin()));

        // State name and background come from the same state index, so the label text and its
        // gradient always agree.
        TextView txtState = (TextView) dialog.findViewById(ViewIds.state_value);
        txtState.setText(activity.incidentStateNames[incident.getState()]);
        txtState.setBackgroundResource(getStateBackground(incident.getState()));

        ((Button) dialog.findViewById(ViewIds.info_cancel)).setOnClickListener(new TicketCancelListener(activity, dialog));

        Button btnOk = (Button) dialog.findViewById(ViewIds.info_ok);

        // Only open incidents can be confirmed; INVISIBLE rather than GONE keeps the button's
        // space so the dialog layout does not shift.
        if (incident.getState() == 0)
        {
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setOnClickListener(new TicketConfirmListener(activity, incident, dialog));
        }
        else
        {
            btnOk.setVisibility(View.INVISIBLE);
        }

        return layout;
    }

    /**
     * Formats the time left until one day after the given timestamp.
     */
    private static String formatRemainingTime(long value)
    {
        // 86400000 ms is 24 hours. Example: begin at 10:00 and now 16:00 gives an expiry at 10:00
        // next day and diff = 64800 seconds (18 hours); after expiry the diff becomes negative.
        long expiryTime = (value + 86400000L);
        long diff = (expiryTime - System.currentTimeMillis()) / 1000L;

        // The duration is passed in whole seconds, already truncated by the integer division
        // above.
        return TimeFormatter.formatDuration((double) diff) + " [hh:mm]";
    }

    /**
     * Returns null when the text is not valid JSON or has no "incidents" key, and an empty list
     * when the array is empty; any field missing from an entry keeps the Incident default.
     */
    private static List parseIncidents(String json)
    {
        List incidents = null;

        try
        {
            JSONObject _json = new JSONObject(json);

            if (!_json.has("incidents"))
                return null;

            JSONArray jsonArray = _json.getJSONArray("incidents");
            incidents = new ArrayList();

            for (int i = 0; i < jsonArray.length(); i++)
            {
                Incident genericIncident = new Incident();
                JSONObject incident = jsonArray.getJSONObject(i);

                // Both coordinates are shifted by the MapUtils offsets before storage, so the
                // markers and the coordinates shown in the ticket dialog use the shifted values.
                if (incident.has("lat"))
                    genericIncident.setLatitude(incident.getDouble("lat") + MapUtils.getOffsetLat(0, 6));

                if (incident.has("lng"))
                    genericIncident.setLongitude(incident.getDouble("lng") + MapUtils.getOffsetLon(0, 10));

                if (incident.has("type"))
                    genericIncident.setType(incident.getInt("type"));

                if (incident.has("provider"))
                    genericIncident.setProvider(incident.getString("provider"));

                if (incident.has("begin"))
                    genericIncident.setBegin(incident.getLong("begin"));

                if (incident.has("last"))
                    genericIncident.setLast(incident.getLong("last"));

                if (incident.has("count"))
                    genericIncident.setCount(incident.getInt("count"));

                if (incident.has("providerName"))
                    genericIncident.setProviderName(incident.getString("providerName"));

                // The flag is inverted into the state code: active 1 becomes state 0 (open), any
                // other value becomes 1, which the marker helpers draw with the resolved icons.
                if (incident.has("active"))
                    genericIncident.setState(incident.getInt("active") == 1 ? 0 : 1);

                // The bin coordinates are stored as received, without the offsets applied to lat
                // and lng.
                if (incident.has("binLat"))
                    genericIncident.setBinLatitude(incident.getDouble("binLat"));

                if (incident.has("binLng"))
                    genericIncident.setBinLongitude(incident.getDouble("binLng"));

                incidents.add(genericIncident);
            }
        }
        catch (JSONException e)
        {
            // A failure in any single entry discards the whole list, including the entries already
            // parsed.
            Monitor.logException(e);
            incidents = null;
        }

        return incidents;
    }

    /**
     * Returns the incidents of the given type and state.
     */
    static List filterIncidents(List incidents, int type, int active)
    {
        // A null input yields null, not an empty list; otherwise the matches keep their original
        // order. The active argument is compared with the state code, where 0 is open and 1
        // resolved.
        List selectedIncidents = new ArrayList();

        if (incidents == null)
            return null;

        // Every element must be an Incident, otherwise the cast in the loop throws
        // ClassCastException.
        for (Incident incident : (List<Incident>) incidents)
        {
            if (incident.getType() == type && incident.getState() == active)
                selectedIncidents.add(incident);
        }

        return selectedIncidents;
    }

    /**
     * Reverses the disabled, pressed look that onResume puts on the report button while incidents
     * load.
     */
    private void enableFailureButton()
    {
        RelativeLayout reportButton = (RelativeLayout) findViewById(ViewIds.new_failure);
        reportButton.setEnabled(true);
        reportButton.setClickable(true);
        reportButton.setPressed(false);
    }

    /**
     * Shows a dialog listing the user's own incidents.
     */
    static void showMyIncidents(QualityUserFeedback activity, List incidents)
    {
        // Callers must pass a non-null list; each entry is inflated without attaching so it can be
        // added with its own layout params.
        RelativeLayout layout = new RelativeLayout(activity);
        int previousId = 0;

        // Entries are stacked vertically: the first keeps its inflated id N, the second gets N + 1
        // and sits below N, the third gets N + 2 below N + 1, and so on.
        for (int i = 0; i < incidents.size(); i++)
        {
            Incident incident = (Incident) incidents.get(i);
            View item = LayoutInflater.from(activity.getBaseContext())
                    .inflate(LayoutIds.elem_quality_incident_summary, layout, false);

            int type = incident.getType();
            ((TextView) item.findViewById(ViewIds.type_txt)).setText(activity.incidentTypeNames[type]);

            int state = incident.getState();
            TextView txtState = (TextView) item.findViewById(ViewIds.state_txt);
            txtState.setText(activity.incidentStateNames[state]);
            txtState.setBackgroundResource(getStateBackground(state));

            ((TextView) item.findViewById(ViewIds.expire_txt)).setText(formatRemainingTime(incident.getBegin()));
            // Tapping an entry opens that incident through IncidentSummaryListener.
            item.setOnClickListener(new IncidentSummaryListener(activity, incident));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // each following entry is placed below the previous one
            if (i == 0)
            {
                previousId = item.getId();
            }
            else
            {
                params.addRule(RelativeLayout.BELOW, previousId);
                item.setId(previousId + 1);
                previousId++;
            }

            layout.addView(item, params);
        }

        // The stacked layout becomes the content of a standard dialog titled with the my-incidents
        // string.
        DialogBuilder dlgBuilder = new DialogBuilder();
        dlgBuilder.setText(activity.getString(StringIds.evnedex_quality_my_incidents));
        dlgBuilder.setContent(layout);
        dlgBuilder.setStyle(DialogHelper.getDefaultStyle());
        DialogHelper.showDialog(activity, dlgBuilder);
    }

    /**
     * Displays the map markers for the given list of incidents and the layer menu.
     * 
     * @param incidents
     *            List of incidents to display
     * @param mapController
     */
    private void showIncidentMap(List incidents, MapController mapController)
    {
        // A single options object is shared by the initial markers and every layer listener, so
        // all of them draw with the same marker settings.
        final MapMarkerOptions markerOptions = new MapMarkerOptions();
        markerOptions.setMode(1);

        // Without a controller nothing is drawn and the headline is not updated.
        if (mapController != null)
        {
            TextView txtHeadline = (TextView) findViewById(ViewIds.txtHeadline);

            // A null list and an empty list both show a count of 0; twelve incidents show the
            // title followed by ": 12".
            if (incidents != null && incidents.size() > 0)
            {
                txtHeadline.setText(getResources().getString(StringIds.evnedex_quality_incident_map_title) + ": " + incidents.size());
            }
            else
            {
                txtHeadline.setText(getResources().getString(StringIds.evnedex_quality_incident_map_title) + ": 0");
            }

            // The layer menu is hidden before markers and layers are replaced.
            mapController.hideLayerMenu();

            addIncidentMarkers(incidents, mapController, markerOptions);

            // Layers are added in this order: satellite, all incidents, then the four incident
            // types.
            List layers = new ArrayList();

            // adds the satellite layer
            MapLayer satelliteLayer = new MapLayer();
            
            satelliteLayer.setTitle(getString(StringIds.evnedex_device_view_location_gps_satellite));
            satelliteLayer.setIcon(DrawableIds.icon_map_satellite);
            satelliteLayer.setListener(new SatelliteListener(this, mapController));
            layers.add(satelliteLayer);

            // adds layer: all incidents
            MapLayer allIncidentsLayer = new MapLayer();
            
            allIncidentsLayer.setTitle(getString(StringIds.evnedex_quality_map_all_incidents));
            allIncidentsLayer.setIcon(DrawableIds.marker_quality_summary);
            allIncidentsLayer.setListener(new AllIncidentsListener(this, mapController, incidents, markerOptions));
            layers.add(allIncidentsLayer);
            
            // Indices 0 to 3 of this array match the type codes 0 to 3 that the listeners pass to
            // filterIncidents, so the array needs at least four entries.
            String anames[] = getResources().getStringArray(ArrayIds.evnedex_quality_incident_types);


            // adds layer: no coverage:
            MapLayer NoCoverageLayer = new MapLayer();
            NoCoverageLayer.setTitle(anames[0]);
            NoCoverageLayer.setIcon(DrawableIds.marker_quality_no_coverage_v3);
            NoCoverageLayer.setTextColor(getResources().getColor(Colors.evnedex_cyan));
            NoCoverageLayer.setListener(new NoCoverageListener(this, mapController, incidents, markerOptions));
            layers.add(NoCoverageLayer);



            MapLayer NoCallLayer = new MapLayer();
            NoCallLayer.setTitle(anames[1]);
            NoCallLayer.setIcon(DrawableIds.marker_quality_voice_no_call_v3);
            NoCallLayer.setTextColor(getResources().getColor(Colors.evnedex_cyan));
            NoCallLayer.setListener(new NoCallListener(this, mapController, incidents, markerOptions));
            layers.add(NoCallLayer);

            MapLayer BadQualityLayer = new MapLayer();
            BadQualityLayer.setTitle(anames[2]);
            BadQualityLayer.setIcon(DrawableIds.marker_quality_voice_bad_quality_v3);
            BadQualityLayer.setTextColor(getResources().getColor(Colors.evnedex_cyan));
            BadQualityLayer.setListener(new BadQualityListener(this, mapController, incidents, markerOptions));
            layers.add(BadQualityLayer);

            MapLayer NoConnectionLayer = new MapLayer();
            NoConnectionLayer.setTitle(anames[3]);
            NoConnectionLayer.setIcon(DrawableIds.marker_quality_data_no_connection_v3);
            NoConnectionLayer.setTextColor(getResources().getColor(Colors.evnedex_cyan));
            NoConnectionLayer.setListener(new NoConnectionListener(this, mapController, incidents, markerOptions));
            layers.add(NoConnectionLayer);

            // Each layer listener holds the same parsed list, so switching layers redraws from it
            // without fetching again.
            mapController.setLayers(layers);
        }
    }

    /**
     * Loads the user's own incidents from the repository. If there is at least one
     * incident, the my-incidents button is shown.
     */
    final void loadMyIncidents()
    {
        // Without a connection monitor nothing changes and the my-incidents button keeps its
        // previous visibility.
        ConnectionMonitor moniClass = Monitor.getConnectionMonitor();

        if (moniClass != null)
        {
            incidentStore = moniClass.getIncidentRepository();
            incidents = new ArrayList();

            // A missing repository leaves the empty list, so the button is hidden.
            if (incidentStore != null)
                incidents = incidentStore.getIncidents();

            if (incidents != null && incidents.size() > 0)
            {
                RelativeLayout btnMyIncidents = (RelativeLayout) findViewById(ViewIds.my_incidents);
                btnMyIncidents.setVisibility(View.VISIBLE);
                btnMyIncidents.setOnClickListener(new MyIncidentsListener(this));
            }
            else
            {
                RelativeLayout btnMyIncidents = (RelativeLayout) findViewById(ViewIds.my_incidents);
                btnMyIncidents.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws the markers of the "no coverage" incidents only.
     */
    static void showNoCoverageMarkers(List incidents, MapController mapController, MapMarkerOptions markerOptions)
    {
        // Clearing first means only this type stays visible; resolved markers are added before
        // open ones.
        mapController.clearMarkers();

        List incidentList = filterIncidents(incidents, 0, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_no_coverage_resolved_v3, markerOptions);

        incidentList = filterIncidents(incidents, 0, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_no_coverage_v3, markerOptions);
    }

    /**
     * Draws the markers of the "no call" incidents only.
     */
    static void showNoCallMarkers(List incidents, MapController mapController, MapMarkerOptions markerOptions)
    {
        mapController.clearMarkers();

        List incidentList = filterIncidents(incidents, 1, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_no_call_resolved_v3, markerOptions);

        incidentList = filterIncidents(incidents, 1, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_no_call_v3, markerOptions);
    }

    /**
     * Draws the markers of the "bad voice quality" incidents only.
     */
    static void showBadQualityMarkers(List incidents, MapController mapController, MapMarkerOptions markerOptions)
    {
        mapController.clearMarkers();

        List incidentList = filterIncidents(incidents, 2, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_bad_quality_resolved_v3, markerOptions);

        incidentList = filterIncidents(incidents, 2, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_bad_quality_v3, markerOptions);
    }

    /**
     * Draws the markers of the "no data connection" incidents only.
     */
    static void showNoConnectionMarkers(List incidents, MapController mapController, MapMarkerOptions markerOptions)
    {
        mapController.clearMarkers();

        List incidentList = filterIncidents(incidents, 3, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_data_no_connection_resolved_v3, markerOptions);

        incidentList = filterIncidents(incidents, 3, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_data_no_connection_v3, markerOptions);
    }

    /**
     * Draws all markers depending on the list of incidents for a certain marker.
     * 
     * @param incidents
     *            List of incidents.
     * @param mapController
     *            Controller for the map.
     * @param markerOptions
     *            Holds the options for the displayed marker on the map.
     */
    static void addIncidentMarkers(List incidents, MapController mapController, MapMarkerOptions markerOptions)
    {
        // initial cleanup
        mapController.clearMarkers();

        // add all 8 possible incidents
        List incidentList = filterIncidents(incidents, 0, 1);
        // Four type codes times two state codes give the eight marker groups, each with its own
        // icon.
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_no_coverage_resolved_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 0, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_no_coverage_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 1, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_no_call_resolved_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 1, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_no_call_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 2, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_bad_quality_resolved_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 2, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_voice_bad_quality_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 3, 1);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_data_no_connection_resolved_v3, markerOptions);
        
        incidentList = filterIncidents(incidents, 3, 0);
        mapController.addMarkers(incidentList, DrawableIds.marker_quality_data_no_connection_v3, markerOptions);
    }

    /**
     * Runs on the main thread because the Handler is created in onResume with this activity as its
     * callback; 601 means incidents arrived, 502 that no feedback was received.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        // incidents received
        if (msg.what == 601)
        {
            if (progressDialog != null)
                progressDialog.dismiss();
            
            // msg.obj must be non-null because toString is called on it; a text that cannot be
            // parsed leaves a null list and the map shows a count of 0.
            showIncidentMap(parseIncidents(msg.obj.toString()), mapController);
            
            enableFailureButton();
            
            // Only this success path allows reporting; the 502 path keeps reportAllowed false.
            reportAllowed = NetworkUtils.isReportAllowed();

        }
        // no feedback received
        else if (msg.what == 502)
        {
            if (progressDialog != null)
                progressDialog.dismiss();

            // The no-feedback path still parses and draws whatever text it carried before telling
            // the user by toast.
            showIncidentMap(parseIncidents(msg.obj.toString()), mapController);
            
            String text = getResources().getString(StringIds.evnedex_speedo_alert_no_feedback_text);
            
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
            toast.show();
            
            enableFailureButton();

        }

        // Returning false lets the Handler call its own handleMessage as well, which does nothing
        // for a plain Handler.
        return false;
    }

    @Override
    protected boolean isRouteDisplayed()
    {
        // Required by MapActivity; no route is drawn on this map.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open layer menu and only leaves the activity when no menu is shown.
        if (mapController != null && mapController.isLayerMenuShown())
        {
            mapController.hideLayerMenu();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Starts the task to report a network incident.
     * 
     * @param view
     *            Reference to the current view.
     */
    public void onClickReportNewIncident(View view)
    {
        // Each click creates a new task; the field keeps only the latest one, whose dialogs
        // onDestroy closes.
        feedbackTask = new ReportFeedbackTask(this, reportAllowed);
        feedbackTask.start();
    }

    /* Initializes the activity */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_quality_user_feedback);

        mapController = new MapController(this);

        mapController.create();

        // Loaded once here and indexed by type and state codes in both dialogs.
        incidentTypeNames = getApplicationContext().getResources().getStringArray(ArrayIds.evnedex_quality_incident_types);
        incidentStateNames = getApplicationContext().getResources().getStringArray(ArrayIds.evnedex_quality_incident_states);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Open dialogs are dismissed so their windows do not outlive the activity.
        if (progressDialog != null)
            progressDialog.dismiss();

        // close the dialogs of the report task
        if (feedbackTask != null)
        {
            if (feedbackTask.selectionDialog != null)
                feedbackTask.selectionDialog.dismiss();

            if (feedbackTask.progressDialog != null)
                feedbackTask.progressDialog.dismiss();

            if (feedbackTask.resultDialog != null)
                feedbackTask.resultDialog.dismiss();
        }

        // The controller is released last, after all dialogs are closed.
        mapController.destroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        mapController.lowMemory();

    }

    @Override
    public void onPause()
    {
        super.onPause();

        mapController.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume refreshes the device location and fetches the incidents again.
        DeviceLocationView deviceLocation = DeviceLocationView.getInstance(this);
        deviceLocation.update();

        mapController.resume();

        RelativeLayout reportButton = (RelativeLayout) findViewById(ViewIds.new_failure);
        // The report button stays disabled and pressed until handleMessage receives 601 or 502.
        reportButton.setEnabled(false);
        reportButton.setClickable(false);
        reportButton.setPressed(true);

        reportAllowed = false;

        Handler handler = new Handler(this);

        // Display the progress dialog while the user waits for the feedback
        DialogBuilder dlgBuilder = new DialogBuilder();
        dlgBuilder.setText(getString(StringIds.evnedex_speedo_wait_for_feedback));
        dlgBuilder.setWaitStyle(DialogHelper.getDefaultStyle());
        // Any earlier wait dialog is dismissed before a new one replaces it, so repeated resumes
        // do not stack dialogs.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = DialogHelper.createDialog(this, dlgBuilder);

        if (progressDialog != null)
            progressDialog.show();

        // Fetches the incidents around the current location and updates the map view

        // retrieves the current location in case it is available
        Location location = Monitor.getLocation();

        // With a known location the fetch runs on a worker thread and reports back through the
        // handler; without one, message 601 is posted directly so the map and report button still
        // update.
        if (location != null)
        {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            Thread thread1 = new Thread(new LocationFetchTask(this, handler, lat, lon));
            thread1.start();
        }
        else
        {
            // in case the current location is not available
            handler.obtainMessage(601, new String()).sendToTarget();
        }

        // The user's own incidents load while the fetch is still running.
        loadMyIncidents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The controller gets its save callback after the activity's own state is saved.
        mapController.saveInstanceState();
    }
}

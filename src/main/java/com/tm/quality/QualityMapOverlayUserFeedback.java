/*
 * Shows user-reported network quality incidents as map markers and lets the user open a bubble for
 * the one nearest a tap. setData parses a JSON incident list into tickets, adding a small random
 * shift to each position. Every draw passes the tickets through the provider and event-type
 * filters set by drawSelectedEvents, then paints one marker per ticket and the current position.
 * openSummary inflates a collapsed and an expanded bubble for the nearest ticket; the expanded one
 * loads comments on a background thread, receives them through mHandler and caches them on the
 * ticket.
 */
package com.tm.quality;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.tm.gui.MapViewOverlay;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.feedback.TMFeedbackImmediate;
import com.tm.monitoring.TMFeedbackTicket;
import com.tm.monitoring.TMFeedbackTicketTrace;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Dialog;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityMapOverlayUserFeedback extends MapViewOverlay implements Handler.Callback {
	
	/**
	 * Means "no filter" for both mSelectProvider and mSelectedEvents; getDataForMapView applies
	 * the event filter only when mSelectedEvents is above this value, so the type values 0 to 3
	 * count as filters.
	 */
	public static final int NO_SELECTION								= -1;
	/**
	 * Selection value that clears the event-type filter in drawSelectedEvents; it is never stored
	 * in a filter field itself.
	 */
	public static final int NO_EVENT_SELECTION							= 301;
	/**
	 * Selection value that limits shown tickets to those whose provider code equals the current
	 * operator code.
	 */
	public static final int SELECTION_MY_PROVIDER						= 201;
	// event types
	public static final int SELECTION_NO_COVERAGE						= 0;
	/**
	 * These values equal the ticket type ints parsed by setData, the cases of the marker switches
	 * and the indexes into the incident type string array.
	 */
	public static final int SELECTION_VOICE_CALL_NOT_INIT				= 1;
	public static final int SELECTION_VOICE_BAD_QUALITY					= 2;
	public static final int SELECTION_DATA_NO_CONNECTION				= 3;

	
	/**
	 * Provider filter, either NO_SELECTION or SELECTION_MY_PROVIDER; only drawSelectedEvents sets
	 * it.
	 */
	private int mSelectProvider											= NO_SELECTION;
	/**
	 * Event filter: NO_SELECTION or one ticket type from 0 to 3.
	 */
	private int mSelectedEvents											= NO_SELECTION;
	/**
	 * True while the expanded bubble is visible; openSummary skips the map animation while it is
	 * set, and drawSelectedEvents resets it.
	 */
	private boolean isExpanded											= false;
	
	/**
	 * Field initializers run after the superclass constructor returns, so getMapActivity is called
	 * once the activity has reached super.
	 */
	private Activity mActivity											= getMapActivity();
	
	private Context mCtx												= getMapActivity().getApplicationContext();
	private MapController mMapController;
	private static final String TAG 									= "RO.Quality.MapViewOverlayUserFeedback";
	/**
	 * Unfiltered tickets from setData; null until JSON with an incidents array arrives, which
	 * makes getDataForMapView return null so nothing is drawn.
	 */
	private List<TMFeedbackTicket> incidentFeedbacks;
	/**
	 * Ticket of the bubble opened last; setComments drops a comment reply whose index no longer
	 * points at this ticket.
	 */
	private TMFeedbackTicket mShownIncident;
	/**
	 * Delivers comment reply messages to handleMessage on the looper of the thread that built this
	 * overlay.
	 */
	Handler mHandler = new Handler(this);
	
	/**
	 * Shared formatter for ticket times and comment timestamps: day.month.year, then hour and
	 * minute in 24-hour form.
	 */
	private static final SimpleDateFormat DATE_FORMATER							= new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Collapsed bubble, replaced on each openSummary; the expand and collapse methods need
	 * openSummary to have created it.
	 */
	RelativeLayout rlt;
	/**
	 * Expanded bubble with comments and the comment form; the progress and comment methods look
	 * their views up here, so they need openSummary to have run.
	 */
	RelativeLayout rlt_expanded;
	QualityMapOverlayUserFeedback(Activity _activity) {
		super(_activity);
	}
	
	@Override
	public void clearMapViewOverlay(){
		if(rlt!=null){
			rlt.removeAllViews();
		}
		if(rlt_expanded!=null){
			rlt_expanded.removeAllViews();
		}
	}
	
	@Override
	public void addMapController(MapController _mapControl){
		// The map is centered on the current position only when a controller is supplied.
		mMapController = _mapControl;
		if(mMapController!=null){
			setMapData();
		}
	}

	/**
	 * Incident markers are painted first and the position marker last, so the position marker
	 * lands on top.
	 */
	public boolean draw(Canvas canvas,MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);

		drawIncidents(canvas,mapView);
		drawCurrentPosition(canvas,mapView);
		return true;
	}
	
	
    private void drawIncidents(Canvas canvas,MapView mapView) {
        // Null when no data is loaded; then no incident markers are drawn.
        List<TMFeedbackTicket> tickets = getDataForMapView();
        if (tickets != null) {
            for (TMFeedbackTicket incident : tickets) {
                drawSingleIncident(canvas, mapView, incident);
            }
        }
    }

	private void drawSingleIncident(Canvas canvas, MapView mapView, TMFeedbackTicket incident) {
		double lat					= incident.getLat();
		double lon 					= incident.getLon();
		// Degrees become the integer microdegrees GeoPoint takes; the cast truncates toward zero,
		// e.g. 48.1234567 becomes 48123456.
		int latE6					= (int)(lat*1e6);
		int lonE6					= (int)(lon*1e6);
		GeoPoint gp					= new GeoPoint(latE6, lonE6);
		// A ticket with a zero latitude or a zero longitude component is not drawn.
		if (gp.getLatitudeE6() == 0.0 || gp.getLongitudeE6() == 0.0) {
		    return;
		}
		Point screenPts				= new Point();
		// Converts the point to screen pixels for the current zoom and scroll.
		mapView.getProjection().toPixels(gp, screenPts);
		
		Bitmap bmp;
		// State 1 marks a resolved ticket (see isEventResolved) and picks the resolved marker set.
		if (incident.getState() == 1) {
		    bmp = getBitMapResolved(incident.getType());
		} else {
		    bmp	= getBitMap(incident.getType());
		}
		// The bitmap's bottom-left corner is placed on the point, so the marker stands above its
		// location.
		canvas.drawBitmap(bmp, screenPts.x, screenPts.y-bmp.getHeight(), null);
	}

	private void drawCurrentPosition(Canvas canvas, MapView mapView) {
		GeoPoint my_current_position		= getGp_my_current_position();
		// No known position, or a zero coordinate, means no position marker.
		if (my_current_position == null || my_current_position.getLatitudeE6() == 0.0 || my_current_position.getLongitudeE6() == 0.0) {
		    return;		
		}
		Point screenPts	= new Point();
		mapView.getProjection().toPixels(my_current_position, screenPts);
		Bitmap bmp		= BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.marker_my_location);
		canvas.drawBitmap(bmp, screenPts.x, screenPts.y-bmp.getHeight(), null);
	}
	
	/**
	 * Maps a ticket type to its marker drawable; unknown types fall back to the no-coverage
	 * marker.
	 */
	private Bitmap getBitMap(int type) {
	    int id_marker;
	    switch (type) {
	        case 0: id_marker = R.drawable.marker_quality_no_coverage_v3; break;
	        case 1: id_marker = R.drawable.marker_quality_voice_no_call_v3; break;
	        case 2: id_marker = R.drawable.marker_quality_voice_bad_quality_v3; break;
	        case 3: id_marker = R.drawable.marker_quality_data_no_connection_v3; break;
	        default: id_marker = R.drawable.marker_quality_no_coverage_v3;
	    }
	    return BitmapFactory.decodeResource(mCtx.getResources(), id_marker);
    }
	
	/**
	 * Same mapping as getBitMap but with the resolved markers, again defaulting to no-coverage.
	 */
	private Bitmap getBitMapResolved(int type) {
        int id_marker;
        switch (type) {
            case 0: id_marker = R.drawable.marker_quality_no_coverage_resolved_v3; break;
            case 1: id_marker = R.drawable.marker_quality_voice_no_call_resolved_v3; break;
            case 2: id_marker = R.drawable.marker_quality_voice_bad_quality_resolved_v3; break;
            case 3: id_marker = R.drawable.marker_quality_data_no_connection_resolved_v3; break;
            default: id_marker = R.drawable.marker_quality_no_coverage_resolved_v3;
        }
        return BitmapFactory.decodeResource(mCtx.getResources(), id_marker);
    }

	/**
	 * Returns the background gradient of the menu field depending on incident type
	 * 
	 * @param type	Incident type
	 * @return		Background drawable
	 */
	private int getBackgroundResource(int type) {
		int id_gradient;
	    switch (type) {
	        case 0: id_gradient = R.drawable.gradient_quality_no_coverage; break;
	        case 1: id_gradient = R.drawable.gradient_quality_voice_no_call; break;
	        case 2: id_gradient = R.drawable.gradient_quality_voice_bad_quality; break;
	        case 3: id_gradient = R.drawable.gradient_quality_data_no_connection; break;
	        // Unknown types get a plain grey color resource instead of a gradient drawable.
	        default: id_gradient = R.color.grey;
	    }
	    return id_gradient;
	}
	
	/**
	 * Opens the bubble pair for the shown ticket nearest the tap. Each ticket is wrapped as a 1x2
	 * array of latitude and longitude for getClosestLocation, whose returned index is used against
	 * the same filtered list, so both sides must come from this one getDataForMapView call.
	 */
	@Override
	public void openSummary(GeoPoint touchpoint, MapView mapView) {
		
		List<Double[][]> locations = new ArrayList<Double[][]>();
		List<TMFeedbackTicket> incidents	= getDataForMapView();
		if (incidents == null || incidents.size() == 0) {
			return;
		}
		for (TMFeedbackTicket incident: incidents)  {
			Double[][] latlon = new Double[1][2];
			latlon[0][0] = Double.valueOf(incident.getLat());
			latlon[0][1] = Double.valueOf(incident.getLon());
			locations.add(latlon);
		}
		// -1 means no ticket was chosen, so nothing opens.
		int indexTargetPoint			= getClosestLocation(mapView, touchpoint, locations);
		if(indexTargetPoint==-1){
			return;		
		}
		
		double lat					= incidents.get(indexTargetPoint).getLat();
		double lon 					= incidents.get(indexTargetPoint).getLon();
		int latE6					= (int)(lat*1e6);
		int lonE6					= (int)(lon*1e6);
		
		
		GeoPoint targetPoint			= new GeoPoint(latE6, lonE6);
		// The collapsed bubble is placed at the full offset and the expanded one at half of it,
		// e.g. an offset of 80 gives 40.
		int verticalOffset				= getOverlayOffset();
		int verticalOffset_half			= verticalOffset/2;
	
		if(targetPoint!=null){
			// zoom to marker and show item summary
	        if (targetPoint.getLatitudeE6() == 0.0 || targetPoint.getLongitudeE6() == 0.0) {
	            // A ticket at zero latitude or longitude gets the no-location dialog instead of a
	            // bubble.
	            showNoLocationDialog();
	        } else {
	            // Remembered so that late comment replies can be matched against the bubble now
	            // shown.
	            mShownIncident = incidents.get(indexTargetPoint);
	            LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Inflated without a parent; the MapView.LayoutParams below anchor it to the
	            // ticket's point.
	            rlt = (RelativeLayout) inflater.inflate(R.layout.elem_quality_mapview_user_feedback_overlay, null);
	            setBubbleSummary(rlt,incidents.get(indexTargetPoint));
	
	            // Hidden until the collapsed bubble is tapped; filling it also starts the comment
	            // request.
	            rlt_expanded = (RelativeLayout) inflater.inflate(R.layout.elem_quality_mapview_user_feedback_overlay_expanded, null);
	            rlt_expanded.setVisibility(View.GONE);
	            setBubbleSummaryExpanded(rlt_expanded, incidents.get(indexTargetPoint), indexTargetPoint);
	
	            MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, targetPoint, 0,
	                    verticalOffset, MapView.LayoutParams.CENTER);
	            mapView.addView(rlt, lp);
	
	            MapView.LayoutParams lp1 = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, targetPoint, 0,
	                    verticalOffset_half, MapView.LayoutParams.CENTER);
	            mapView.addView(rlt_expanded, lp1);
	        }

			// While the expanded bubble is open, the map is not moved to the new point.
			if(!isExpanded){
				calibratedAnimationToPoint(mapView, targetPoint);
			}
			
		}
	}
	
	/**
	 * Needs both bubbles to exist; the collapsed bubble's click listener calls this.
	 */
	public void onClickSetExpanded(){
		rlt.setVisibility(View.GONE);
		rlt_expanded.setVisibility(View.VISIBLE);
		isExpanded = true;
	}
	
	public void onClickSetCollapsed(){
		rlt.setVisibility(View.VISIBLE);
		rlt_expanded.setVisibility(View.GONE);
		isExpanded = false;
	}
	
	/**
	 * Only collapses; the collapsed bubble stays visible.
	 */
	public void closeItemSummary(){
		if(isExpanded){
			onClickSetCollapsed();
		}
	}
	
	public boolean isItemSummaryExpanded(){
		return isExpanded;
	}
	
	/**
	 * Fills the collapsed bubble. The type indexes the incident type string array, so it must lie
	 * within that array. An empty provider name falls back to the provider code. Resolved tickets
	 * show their state text in the last-occurrence field, others the last occurrence time.
	 */
	private void setBubbleSummary(RelativeLayout _rlt, TMFeedbackTicket _incident){
			
			int type							= _incident.getType();
			String[] types						= mCtx.getResources().getStringArray(R.array.evnedex_quality_incident_types);
			TextView tv							= (TextView) _rlt.findViewById(R.id.title);
			tv.setText(types[type]);

			// State 0 (unresolved) gets the highlighted title background.
			if (_incident.getState() == 0) {
			    tv.setBackgroundResource(R.drawable.gradient_voice_1);
			}
			
			String provider						= _incident.getProviderName();
			if (provider.length() <= 0) {
			    provider						= _incident.getProvider();
			}
			TextView providerTv					= (TextView) _rlt.findViewById(R.id.providerTxt);
			providerTv.setText(provider);

			long timestamp						= _incident.getTimestamp();
			TextView dateTv						= (TextView) _rlt.findViewById(R.id.dateTxt);
			dateTv.setText(DATE_FORMATER.format(new Date(timestamp)));

			// With state 1, states[state] reads entry 1 of the states array.
			if (_incident.getState() == 1) {
			    TextView labelTv                = (TextView) _rlt.findViewById(R.id.lastOccurrence);
			    labelTv.setText(R.string.evnedex_quality_ticket_state);
			    String[] states					= mCtx.getResources().getStringArray(R.array.evnedex_quality_incident_states);
			    int state						= _incident.getState();
			    TextView lastOccurrenceTv               = (TextView) _rlt.findViewById(R.id.lastOccurenceTxt);
			    lastOccurrenceTv.setText(states[state]);
				
			    lastOccurrenceTv.setBackgroundResource(R.drawable.gradient_network_1);
			} else {
			    long timestampLastOccurrence = _incident.getLastOccurrence();
			    TextView lastOccurrenceTv               = (TextView) _rlt.findViewById(R.id.lastOccurenceTxt);
			    lastOccurrenceTv.setText(DATE_FORMATER.format(new Date(timestampLastOccurrence)));
			}

			int count = _incident.getCount();
			TextView countTv                       = (TextView) _rlt.findViewById(R.id.count_Txt);
			// Concatenating with an empty string turns the int into text.
			countTv.setText(""+count);


			// A tap anywhere on the collapsed bubble opens the expanded one.
			_rlt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickSetExpanded();
				}
			});
			
	}
	
	/**
	 * Fills the expanded bubble with the same header fields as setBubbleSummary, starts loading
	 * comments for the ticket at incidentIndex of the filtered list, and shows the comment form
	 * only when editableIncident allows it.
	 */
	private void setBubbleSummaryExpanded(RelativeLayout _rlt, TMFeedbackTicket _incident, final int incidentIndex){
		
		int type							= _incident.getType();
		String[] types						= mCtx.getResources().getStringArray(R.array.evnedex_quality_incident_types);
		TextView tv							= (TextView) _rlt.findViewById(R.id.title);
		
		tv.setText(types[type]);
		if (_incident.getState() == 0) {
	         tv.setBackgroundResource(R.drawable.gradient_voice_1);
		}
		String provider                     = _incident.getProviderName();
		if (provider.length() <= 0) {
		    provider						= _incident.getProvider();
		}
		TextView providerTv                 = (TextView) _rlt.findViewById(R.id.providerTxt);
		providerTv.setText(provider);

		long timestamp						= _incident.getTimestamp();
		TextView dateTv						= (TextView) _rlt.findViewById(R.id.dateTxt);
		dateTv.setText(DATE_FORMATER.format(new Date(timestamp)));

		if (_incident.getState() == 1) {
		    TextView labelTv                = (TextView) _rlt.findViewById(R.id.lastOccurrence);
		    labelTv.setText(R.string.evnedex_quality_ticket_state);
		    String[] states                 = mCtx.getResources().getStringArray(R.array.evnedex_quality_incident_states);
		    int state                       = _incident.getState();
		    TextView lastOccurrenceTv               = (TextView) _rlt.findViewById(R.id.lastOccurenceTxt);
		    lastOccurrenceTv.setText(states[state]);
			
		    lastOccurrenceTv.setBackgroundResource(R.drawable.gradient_network_1);
		} else {
		    long timestampLastOccurrence    = _incident.getLastOccurrence();
            TextView lastOccurrenceTv               = (TextView) _rlt.findViewById(R.id.lastOccurenceTxt);
            lastOccurrenceTv.setText(DATE_FORMATER.format(new Date(timestampLastOccurrence)));
		}
		
		int count								= _incident.getCount();
		TextView countTv                       = (TextView) _rlt.findViewById(R.id.count_Txt);
		countTv.setText(""+count);

		
		// Either shows comments already cached on the ticket at once or starts a background
		// request whose reply arrives in handleMessage.
		requestComments(_incident, mHandler, incidentIndex);
		
		// Tapping the inner expandedView collapses back to the summary.
		_rlt.findViewById(R.id.expandedView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickSetCollapsed();				
			}
		});
		
		final EditText editText								= (EditText) _rlt.findViewById(R.id.edit_comment);
		Button okBtn										= (Button) _rlt.findViewById(R.id.info_ok);
		Button cancelBtn									= (Button) _rlt.findViewById(R.id.info_cancel);
		TextView hint										= (TextView) _rlt.findViewById(R.id.comment_txt);
		
		// For non-editable tickets the form is hidden and no listeners are attached to its
		// buttons.
		if(editableIncident(_incident)){
			editText.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.VISIBLE);
			hint.setVisibility(View.VISIBLE);
			// Final copy so the click listener can read the ticket.
			final TMFeedbackTicket thisIncident				= _incident;
			
				okBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Allows one comment per ten minutes using the stored send time. E.g. a
						// click 9 minutes after the last send gives 540000 ms, which is not above
						// 600000, so the frequency dialog shows instead.
						long lastCommentSentTS                  = LocalPreferences.getLastTMFeedbackCommentSentTS();
						long currentTS                          = System.currentTimeMillis();
						// 10 minutes
						long delay                              = 10*60*1000;
						if ((currentTS - lastCommentSentTS) > delay) {
    					    String commentAdd                       = editText.getText().toString();
    					    if(commentAdd.length()>0){
    					        // The new ticket copies only the type and begin timestamp of the
    					        // shown one, plus the comment text.
    					        TMFeedbackTicket newTicket                 = new TMFeedbackTicket();
    					        newTicket.setType(thisIncident.getType());
    					        newTicket.setTimestamp(thisIncident.getTimestamp());
    					        newTicket.setComment(commentAdd);
    					        TMMonitor monitor               = TMCoreMediator.getMonitor();
                                if(monitor!=null){
                                    TMFeedbackTicketTrace trace = monitor.getTMFeedbackTicketTrace();
                                    trace.sendCommentToServer(newTicket);
                                    // The send time is stored only when a monitor exists, so
                                    // without one nothing is sent and no wait starts.
                                    LocalPreferences.updateTMFeedbackCommentSentTS(currentTS);
                                }
                            	
    					    }else{
                                    showNoEmptyCommentDialog();
                            }
    					    
                        } else {
                            showToFrequentDialog();
                        }
						// Every outcome, including both dialog cases, clears the field and
						// collapses the bubble.
						editText.setText("");
						onClickSetCollapsed();
					}
				});
				
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Discards the draft without sending.
						editText.setText("");
						onClickSetCollapsed();
					}
				});
			
		}else{
			editText.setVisibility(View.GONE);
			okBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			hint.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Each dialog helper reads a title and text from resources and shows a general hint dialog on
	 * the activity.
	 */
	private void showNoLocationDialog() {
        String title    = mCtx.getResources().getString(R.string.evnedex_speedo_alert_no_location_title);
        String content  = mCtx.getString(R.string.evnedex_speedo_alert_no_location_text);
        Dialog.showDialogGeneralHint(mActivity, title, content);
    }
	
	private void showNoEmptyCommentDialog() {
        String title    = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_failed);
        String content  = mCtx.getResources().getString(R.string.evnedex_quality_map_empty_comment);
        Dialog.showDialogGeneralHint(mActivity, title, content);
    }
	
	private void showToFrequentDialog() {
        String title    = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_failed);
        String content  = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_frequency_ten_min);
        Dialog.showDialogGeneralHint(mActivity, title, content);
    }
	
	/**
	 * An incident is editable if it is not resolved, its provider equals the
	 * current provider and it lies within 1000 m of the current position.
	 * @param _incident
	 * @return true if the user may comment on the incident
	 */
	private boolean editableIncident(TMFeedbackTicket _incident) {
	    // Resolved tickets are never editable, whatever their provider or distance.
	    if (_incident.getState() == 1) {
	        return false;
	    }
	    
		boolean providerMatch					= false;
		// Compares the ticket's provider code with the padded MCC plus MNC of the current
		// operator.
		String myProvider						= getCurrentOperatorAlphaNummeric();
		if(myProvider.equals(_incident.getProvider())){
			providerMatch						= true;
		}
		
		boolean locationMatch					= false;
		GeoPoint my_current_position			= getGp_my_current_position();
		// Without a known position no ticket is editable.
		if(my_current_position==null){
			return false;
		}

		double lat								= _incident.getLat();
		double lon 								= _incident.getLon();
		// Rounded to microdegrees like the markers, then converted back to degrees for the
		// distance.
		int latE6								= (int)(lat*1e6);
		int lonE6								= (int)(lon*1e6);
		float fRadBoundingBox					= 1000;	// 1000 Meter
		float fMinDistance                      = 0;
		float[] results							= new float[3];
		// results[0] receives the distance in meters.
		Location.distanceBetween(my_current_position.getLatitudeE6()/1E6, my_current_position.getLongitudeE6()/1E6, 
				latE6/1E6, lonE6/1E6, results);						

		// Truncated to whole meters, so 999.8 m counts as 999 and passes the 1000 m test, while
		// exactly 1000 fails.
		fMinDistance							= (int) results[0];
		
		if(fMinDistance<fRadBoundingBox){
    		locationMatch						= true;					
		}
		
		if(providerMatch && locationMatch){
			return true;
		}
		return false;
	}
	
	
	/**
     * Centers the map on the current position.
     */
    private void setMapData() {
        GeoPoint my_current_position = getGp_my_current_position();
        if (my_current_position != null) {
            mMapController.animateTo(my_current_position);
            // Both coordinates at zero is taken as having no fix; the map has already been
            // animated there.
            if (my_current_position.getLatitudeE6() == 0.0 && my_current_position.getLongitudeE6() == 0.0) {
                showNoLocationDialog();
            }
        }
    }

	/**
	 * Turns the selected ids into the two filter fields. The event checks run in order and a later
	 * match overwrites an earlier one, so with types 0 and 2 both selected only type 2 is shown.
	 * If the list holds none of the event values, the previous event filter stays; a null list
	 * changes nothing.
	 */
	@Override
	public void drawSelectedEvents(List<Integer> selections){
		if(selections!=null){
			// set filter on provider
			if(selections.contains(SELECTION_MY_PROVIDER)){
				mSelectProvider				= SELECTION_MY_PROVIDER;
			}else{
				mSelectProvider				= NO_SELECTION;
			}
			// set filter on kind of events
			if(selections.contains(NO_EVENT_SELECTION)){
				mSelectedEvents								= NO_SELECTION;
			}
			// set filter on kind of events
			if(selections.contains(SELECTION_NO_COVERAGE)){
				mSelectedEvents								= SELECTION_NO_COVERAGE;
			}
			if(selections.contains(SELECTION_VOICE_CALL_NOT_INIT)){
				mSelectedEvents								= SELECTION_VOICE_CALL_NOT_INIT;
			}
			if(selections.contains(SELECTION_VOICE_BAD_QUALITY)){
				mSelectedEvents								= SELECTION_VOICE_BAD_QUALITY;
			}
			if(selections.contains(SELECTION_DATA_NO_CONNECTION)){
				mSelectedEvents								= SELECTION_DATA_NO_CONNECTION;
			}
			// Filter changes reset the expanded flag, so the next openSummary animates to its
			// point again.
			isExpanded = false;
		}
	}
	
	/**
	 * Returns the filtered tickets and, as a side effect, writes the count into the activity
	 * headline. Because draw calls this on every frame, the headline follows the current filter.
	 * It returns null when no data has been loaded.
	 */
	private List<TMFeedbackTicket> getDataForMapView(){
		List<TMFeedbackTicket> providerSelection;
		String ticketProvider;
		String myProvider;
		try{
			// The provider filter runs first and the event filter on its result. Without the
			// provider filter and with no event filter, the stored list itself is returned rather
			// than a copy.
			if(mSelectProvider==SELECTION_MY_PROVIDER){
				providerSelection							= new ArrayList<TMFeedbackTicket>();
				// Read on every call, so on every frame while this filter is active.
				myProvider									= getCurrentOperatorAlphaNummeric();
				
				// set filter on provider
				if(incidentFeedbacks==null){
					return null;
				}
				for(TMFeedbackTicket ticket: incidentFeedbacks){
					ticketProvider				= ticket.getProvider();						
					if (myProvider.equals(ticketProvider)){
						providerSelection.add(ticket);
					}
				}
								
				// set event filter
				if(mSelectedEvents>NO_SELECTION){
					return getEventSelection(providerSelection);
				}else{
					addNumOfEventsToHeadLine(providerSelection);
					return providerSelection;
				}
			}else{
				if(incidentFeedbacks==null){
					return null;
				}
				// set event filter
				if(mSelectedEvents>NO_SELECTION){
					return getEventSelection(incidentFeedbacks);
				}else{
					addNumOfEventsToHeadLine(incidentFeedbacks);
					return incidentFeedbacks;
				}
		
			}
		}catch(Resources.NotFoundException nfe){
			TMCoreMediator.onException(nfe);
			addNumOfEventsToHeadLine(incidentFeedbacks);
			return incidentFeedbacks;
		}
	}

	/**
	 * Keeps tickets whose type equals mSelectedEvents in their original order and writes the kept
	 * count to the headline.
	 */
	private List<TMFeedbackTicket> getEventSelection(List<TMFeedbackTicket> providerSelection) {
		List<TMFeedbackTicket> eventSelection;
		// set event filter
		int ticketType;
		eventSelection							= new ArrayList<TMFeedbackTicket>();
		for(TMFeedbackTicket ticket: providerSelection){
			ticketType							= ticket.getType();						
			if(ticketType==mSelectedEvents){
				eventSelection.add(ticket);
			}
		}
		addNumOfEventsToHeadLine(eventSelection);
		return eventSelection;
	}
	
	private void addNumOfEventsToHeadLine(List<TMFeedbackTicket> _events){
		TextView tv	= (TextView) mActivity.findViewById(R.id.txtHeadline);
		// The headline reads the title resource, a colon and the count, e.g. ten tickets give the
		// title followed by ": 10".
		tv.setText(mActivity.getResources().getString(R.string.evnedex_quality_incident_map_title) + ": " + _events.size());
	}
	
	/**
	 * Replaces incidentFeedbacks with tickets parsed from a JSON object whose incidents array
	 * holds one object per ticket; each known key is copied when present, and absent keys leave
	 * the ticket's defaults. JSON without an incidents key keeps the previous list. The new list
	 * is assigned before the loop, so a parse error part way leaves it holding the tickets read so
	 * far.
	 */
	public void setData(String _dataSet ){
	    String INCIDENT_IDENTIFIER              = "incidents";
        String LATITUDE_IDENTIFIER              = "lat";
        String LONGITUDE_IDENTIFIER             = "lng";
        String TYPE_IDENTIFIER                  = "type";
        String PROVIDER_IDENTIFIER              = "provider";
        String BEGIN_IDENTIFIER                 = "begin";
        String LAST_IDENTIFIER                  = "last";
        String COUNT_IDENTIFIER                 = "count";
        String PROVIDER_NAME_IDENTIFIER         = "providerName";
        String RESOLVED_IDENTIFIER              = "active";
        String LATITUDE_EVENT_IDENTIFIER        = "binLat";
        String LONGITUDE_EVENT_IDENTIFIER       = "binLng";
	    
		try {
			JSONObject incidentFeedback			= new JSONObject(_dataSet);
			if(incidentFeedback.has(INCIDENT_IDENTIFIER)){
				JSONArray incidents	= incidentFeedback.getJSONArray(INCIDENT_IDENTIFIER);
				incidentFeedbacks	= new ArrayList<TMFeedbackTicket>();
				for(int i = 0; i<incidents.length(); i++) {
					TMFeedbackTicket incident = new TMFeedbackTicket();
					JSONObject obj			= incidents.getJSONObject(i);
					if(obj.has(LATITUDE_IDENTIFIER)){
						// Each position gets its own random shift (see getOffsetLat), so parsing
						// the same data twice gives slightly different marker positions.
						incident.setLat(obj.getDouble(LATITUDE_IDENTIFIER)+getOffsetLat());
					}
					if(obj.has(LONGITUDE_IDENTIFIER)){
						incident.setLon(obj.getDouble(LONGITUDE_IDENTIFIER)+getOffsetLon());
					}
					if(obj.has(TYPE_IDENTIFIER)){
						incident.setType(obj.getInt(TYPE_IDENTIFIER));
					}
					if(obj.has(PROVIDER_IDENTIFIER)){
						incident.setProvider(obj.getString(PROVIDER_IDENTIFIER));
					}
					if(obj.has(BEGIN_IDENTIFIER)){
						incident.setTimestamp(obj.getLong(BEGIN_IDENTIFIER));
					}
                    if(obj.has(LAST_IDENTIFIER)){
                        incident.setLastOccurrence(obj.getLong(LAST_IDENTIFIER));
                    }
                   
                    if(obj.has(COUNT_IDENTIFIER)){
                        incident.setCount(obj.getInt(COUNT_IDENTIFIER));
                    }
                    if (obj.has(PROVIDER_NAME_IDENTIFIER)) {
                        incident.setProviderName(obj.getString(PROVIDER_NAME_IDENTIFIER));
                    }
                    
                    if (obj.has(RESOLVED_IDENTIFIER)) {
                        // The active flag is inverted into the state: active 1 gives state 0, any
                        // other value state 1 (resolved).
                        incident.setState(isEventResolved(obj.getInt(RESOLVED_IDENTIFIER)));
                    }

                    // These bin coordinates, not the shifted position, are what requestComments
                    // sends when fetching comments.
                    if (obj.has(LATITUDE_EVENT_IDENTIFIER)) {
                       incident.setBinLat(obj.getDouble(LATITUDE_EVENT_IDENTIFIER));
                    }

                    if (obj.has(LONGITUDE_EVENT_IDENTIFIER)) {
                        incident.setBinLon(obj.getDouble(LONGITUDE_EVENT_IDENTIFIER));
                    }

					incidentFeedbacks.add(incident);
				}
			}
		} catch (JSONException e) {
			TMCoreMediator.onException(e);
		}
	}
	
	private int isEventResolved(int active) {
        if (active == 1) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * nextInt(7) yields 0 to 6, so the latitude shift ranges from 0 to 0.0006 degrees, about 67 m
     * at most; a new Random is made on each call.
     */
    private double getOffsetLat() {
		// Random offset of 0 to 6 steps of 0.0001 degrees
		int min	= 0;
		double offset				= min + new Random().nextInt((6 - min) + 1);
		return 0.0001*offset;
	}
	
	/**
	 * nextInt(11) yields 0 to 10, so the longitude shift ranges from 0 to 0.001 degrees.
	 */
	private double getOffsetLon() {
		// Random offset of 0 to 10 steps of 0.0001 degrees
		int min	= 0;
		double offset				= min + new Random().nextInt((10 - min) + 1);
		return 0.0001*offset;
	}
		
	/**
	 * Prefers the SIM operator code and falls back to the network's reported code when the SIM
	 * gives an empty one. "N/A" remains only when reading the SIM throws; if the fallback throws,
	 * the empty SIM result is returned.
	 */
	private String getCurrentOperatorAlphaNummeric(){
	    String myProvider                   = "N/A";
	    try {
            myProvider						= getOperatorFromSIM();
            if (myProvider.length()<=0) {
                myProvider                  = getOperatorFromState();
            }
        } catch (Exception e) {
            TMCoreMediator.onException(e);
        }
	    return myProvider;
	    
	}
	
	/**
	 * Builds MCC plus MNC and pads a two-digit MNC to three: "12345" splits into "123" and "45"
	 * and returns "123045". A missing manager or a code under three characters gives an empty
	 * string.
	 */
	private String getOperatorFromSIM() {
	    String myProvider                   = "";
	    TelephonyManager manager			= (android.telephony.TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
	    if (manager != null) {
            String simOp = manager.getSimOperator();
            if (simOp != null && simOp.length() >= 3) {
                String mcc = simOp.substring(0, 3);
                String mnc = simOp.substring(3);
                // pad the MNC to three digits
                if (mnc.length() < 3) {
                    myProvider = mcc + "0" + mnc;
                } else {
                    myProvider = mcc + mnc;
                }
                
                return myProvider;
            }
        }
	    return myProvider;
	}
	
	/**
	 * Same padding applied to the numeric operator of the latest service state; an empty string
	 * when no state is known.
	 */
	private String getOperatorFromState() {
	    String myProvider                   = "";
        ServiceState state                  = TMCoreMediator.getInstance().getLatestServiceState();
        
        if(state!=null){
            myProvider                      = state.getOperatorNumeric();
            String mcc                      = myProvider.substring(0, 3);
            String mnc                      = myProvider.substring(3);
            // pad the MNC to three digits
            if (mnc.length() < 3) {
                myProvider                  = mcc + "0" + mnc;
            } else {
                myProvider                  = mcc + mnc;
            }
            return myProvider;
        }
        
        return myProvider;
    }

	/**
	 * Shows comments cached on the ticket at _eventIndex of the current filtered list, or else
	 * fetches them on a new thread with the ticket's bin coordinates, type, provider code and
	 * index. setComments reads an index from the reply bundle and checks it against the shown
	 * ticket.
	 */
	private void requestComments(final TMFeedbackTicket _incident, final Handler _mHandler, final int _eventIndex) {
	    List<TMFeedbackTicket> events       = getDataForMapView();
	    if (events != null) {
	        // The index came from openSummary, so it points at the same ticket only while the
	        // filters are unchanged.
	        TMFeedbackTicket event          = events.get(_eventIndex);
    	    HashMap<Long,String> comments   = event.getComments();
    	    if (comments != null && comments.size() > 0) {
    	        removeProgressBar();
    	        setTextViews(comments);
    	    } else {
        	    final Double eventLat       = _incident.getBinLat();
                final Double eventLng       = _incident.getBinLon();
                if (eventLat == null || eventLng == null) {
                    // Without bin coordinates a 601 message with no bundle data is queued, so
                    // handleMessage still hides the progress indicator while setComments finds no
                    // comment text and shows nothing.
                    _mHandler.obtainMessage(601, new String()).sendToTarget();
                    return;
                }
        	    final Handler handler       = _mHandler;
        	    // The request runs on a separate thread so the calling thread is not held up by
        	    // it.
        	    Thread thread = new Thread(new Runnable() {
        	        public void run() {
                        final TMFeedbackImmediate feedbackImmediate = new TMFeedbackImmediate(handler);
                        feedbackImmediate.requestFeedback(eventLat.doubleValue(), eventLng.doubleValue(), 2, Integer.valueOf(_incident.getType()), _incident.getProvider(), Integer.valueOf(_eventIndex));
        	        }
        	    });
        	    thread.start();
    	    }
	    }
	}

    @Override
    public boolean handleMessage(Message msg) {
        // Only 601 is handled here; returning false lets the Handler's own handleMessage run as
        // well.
        if(msg.what == 601){
            removeProgressBar();
            setComments(msg);
        }
        return false;
    }
	
    private void removeProgressBar() {
        ProgressBar progressBar             = (ProgressBar) rlt_expanded.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        TextView progressTxt                = (TextView) rlt_expanded.findViewById(R.id.progressTxt);
        if (progressTxt != null) {
            progressTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the comments array of the reply: each entry needs both a timestamp and a comment, the
     * comment text is Base64-decoded, and entries sharing a timestamp keep the last one. A parse
     * error part way still shows the comments read so far; JSON without a comments key stops here.
     */
    private void setComments(Message msg) {
        Bundle bundle                       = msg.getData();
        if (bundle != null) {
            String feedback                 = (String) bundle.get("FB_INCIDENT_COMMENTS");
            Integer eventIndex              = (Integer) bundle.get("FB_INCIDENT_COMMENT_INDEX");
            HashMap<Long,String> comments   = null;
            if (feedback != null) {
                try {
                    JSONObject obj          = new JSONObject(feedback);
                    if (!obj.has("comments")) {
                        return;
                    }
                    JSONArray commentArray  = obj.getJSONArray("comments");
                    comments                = new HashMap<Long,String>();
                    for (int i = 0; i < commentArray.length(); i++) {
                        JSONObject comment  = commentArray.getJSONObject(i);
                        Long ts             = null;
                        String sComment     = null;
                        if (comment.has("timestamp")) {
                            ts              = comment.getLong("timestamp");
                        }
                        if (comment.has("comment")) {
                            sComment        = TMFeedbackTicket.decodeBase64(comment.getString("comment"));
                        }
                        if (ts != null && sComment != null) {
                            comments.put(ts, sComment);
                        }
                    }
                } catch (JSONException e) {
                    TMCoreMediator.onException(e);
                }
                if (eventIndex != null) {
                    List<TMFeedbackTicket> events   = getDataForMapView();
                    // The identity check drops replies for a bubble since replaced or a list since
                    // changed; a reply without an index is shown without being cached.
                    if (events == null || eventIndex >= events.size() || events.get(eventIndex) != mShownIncident) {
                        return;
                    }
                    events.get(eventIndex).setComments(comments);
                }
                setTextViews(comments);
            }
        }
    }

    /**
     * Shows up to three comments, sorted by timestamp.
     * @param _comments
     */
    private void setTextViews(HashMap<Long, String> _comments) {
        if (_comments != null) {
            // TreeMap orders by ascending timestamp, so the earliest three are shown: keys 9, 1,
            // 5, 3 display 1, 3 and 5.
            Map<Long,String> commentsSort           = new TreeMap<Long,String>(_comments);
            int mapSize                             = commentsSort.size();
            Set<Map.Entry<Long, String>> entries    = commentsSort.entrySet();
            Iterator<Map.Entry<Long, String>> it    = entries.iterator();
            if (mapSize > 0) {
                TextView tv             = (TextView) rlt_expanded.findViewById(R.id.comment_0);
                tv.setVisibility(View.VISIBLE);
                Map.Entry<Long,String> entry= it.next();
                Long ts                 = entry.getKey();
                String comment          = entry.getValue();
                // Each entry shows as the formatted time, a line break and the comment in quotes;
                // text views for absent entries keep their previous visibility.
                String formatedComment  = DATE_FORMATER.format(new Date(ts.longValue())) + "\r\n" + "\"" + comment + "\"";
                tv.setText(formatedComment);
            }
            if (mapSize > 1) {
                TextView tv             = (TextView) rlt_expanded.findViewById(R.id.comment_1);
                tv.setVisibility(View.VISIBLE);
                Map.Entry<Long,String> entry= it.next();
                Long ts                 = entry.getKey();
                String comment          = entry.getValue();
                String formatedComment  = DATE_FORMATER.format(new Date(ts.longValue())) + "\r\n" + "\"" + comment + "\"";
                tv.setText(formatedComment);
            }
            if (mapSize > 2) {
                TextView tv             = (TextView) rlt_expanded.findViewById(R.id.comment_2);
                tv.setVisibility(View.VISIBLE);
                Map.Entry<Long,String> entry= it.next();
                Long ts                 = entry.getKey();
                String comment          = entry.getValue();
                String formatedComment  = DATE_FORMATER.format(new Date(ts.longValue())) + "\r\n" + "\"" + comment + "\"";
                tv.setText(formatedComment);
            }
        }
    }
	
}

/*
 * Shows the user's own incident tickets as a sorted list and incidents loaded from elsewhere as
 * map markers, and a ViewSwitcher flips between the two views. onResume makes a new
 * IncidentReporter and rebuilds the list from it. onVisibilityChanged(true) asks for the map
 * asynchronously and starts an IncidentLoader, which reports back through the IncidentView methods
 * showIncidents and readTitle. Marker taps fill the info view through markerIncidents. The bottom
 * sheet sends its results back through onIncidentSelected and onIncidentAdded; these write to
 * incidentStore and rebuild the list.
 */
package com.tm.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evnedex.tmplus.R;
import com.tm.adapter.IncidentsAdapter;
import com.tm.ui.MetricRecord;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.util.ColorAnimations;
import com.tm.util.DeviceInfo;
import com.tm.util.TimeFormat;
import com.tm.util.incident.CompositeComparator;
import com.tm.util.incident.IncidentLoader;
import com.tm.util.incident.IncidentMarkers;
import com.tm.util.incident.IncidentReporter;
import com.tm.util.incident.IncidentView;
import com.tm.util.incident.ResolvedComparator;
import com.tm.util.incident.TimestampComparator;
import com.tm.view.CheckableFAB;
import com.tm.view.IncidentBottomSheet;
import com.tm.view.IncidentItemLayout;
import com.tm.view.IncidentMapsInfoView;
import com.tm.view.recycler.DividerItemDecoration;
import com.tm.view.recycler.ItemClickListener;
import com.tm.view.recycler.ItemLongClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentsFragment extends IncidentsTitleFragment implements GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback, VisibilityListener, Titled, IncidentView {

	/**
	 * Bundle key that readTitleArgument reads the title from.
	 */
	private static final String TITLE_KEY = "IncidentsFragment.TITLE_KEY";

	/**
	 * Lives in the host activity's layout, not the fragment's, so it is looked up in onViewCreated
	 * rather than bound by ButterKnife.
	 */
	protected IncidentBottomSheet bottomSheet;
	/**
	 * Replaced on every onResume; the list, the report button and the sheet callbacks all assume
	 * onResume has run.
	 */
	protected IncidentReporter incidentStore;
	/**
	 * Stays null until the fragment first becomes visible, hence the check in onPause.
	 */
	protected IncidentLoader tracker;
	private GoogleMap map;
	/**
	 * Lets onMarkerClick find the record behind a marker. Refilled on each showMarkers call.
	 */
	private Map<Marker, MetricRecord> markerIncidents = new HashMap<>();
	private Snackbar snackbar;
	private DividerItemDecoration dividerDecoration;
	/**
	 * Remembers the delayed FAB show task so that hiding the fragment can cancel it before it
	 * runs.
	 */
	private Runnable pendingShowFabs;

	/**
	 * The fields below are set by IncidentsFragment_ViewBinding and set back to null by its
	 * unbind.
	 */
	@BindView(R.id.root)
	CoordinatorLayout mCoordinatorLayout;
	@BindView(R.id.fab_first)
	FloatingActionButton mFabFirst;
	@BindView(R.id.fab_second)
	CheckableFAB mFabSecond;
	@BindView(R.id.view_switcher)
	ViewSwitcher mViewSwitcher;
	@BindView(R.id.incident_details)
	IncidentMapsInfoView mMapInfoView;
	@BindView(R.id.recyclerview)
	RecyclerView mMyIncidents;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_incidents, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bottomSheet = (IncidentBottomSheet) ButterKnife.findById(getActivity(), R.id.bottomsheet_incident);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Must come before refreshIncidentList, which reads the incidents from this store straight
		// away.
		incidentStore = new IncidentReporter();
		refreshIncidentList();

		mViewSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
		mViewSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);

		// The sheet's location is refreshed only when the sheet is already open.
		if (bottomSheet.getState() == BottomSheetLayout.State.EXPANDED) {
			bottomSheet.updateLocation();
		}
	}

	private void startTracking() {
		// A new loader each time the fragment becomes visible; it reports through this fragment's
		// IncidentView callbacks.
		tracker = new IncidentLoader(this);
		tracker.loadIncidents();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (tracker != null) {
			tracker.clearView();
		}
	}

	/**
	 * getMapAsync calls onMapReady later, and map stays null until that call.
	 */
	private void initMap() {
		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}

	/**
	 * Builds a new layout manager, adapter, divider and header on every call, so the list is
	 * rebuilt from the current store contents.
	 */
	private void refreshIncidentList() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		mMyIncidents.setLayoutManager(layoutManager);

		// Copies the list so that sorting leaves the store's list as it was. The callbacks below
		// index this sorted copy.
		final List<IncidentTicket> incidentList = new ArrayList<>(incidentStore.getIncidents());
		Collections.sort(incidentList, new CompositeComparator(
				new ResolvedComparator(), new TimestampComparator()));

		if (incidentList.size() > 0) {
			// Hide empty view text
			ButterKnife.findById(mCoordinatorLayout, R.id.tv_incidents_empty).setVisibility(View.GONE);

			// position is an index into incidentList, not an adapter row; the header is not
			// counted.
			ItemClickListener.OnItemClickCallback onItemClickCallback = new ItemClickListener.OnItemClickCallback() {
				@Override
				public void onItemClick(View itemView, final int position) {
					bottomSheet.showSheetView(LayoutInflater.from(getActivity()).inflate(R.layout.sheet_report_incident,
							bottomSheet, false));
					bottomSheet.showOwnIncident(incidentList.get(position));
					// Resolving from the sheet saves and reports through this fragment.
					bottomSheet.setListener(IncidentsFragment.this);
				}
			};

			ItemLongClickListener.OnItemLongClickCallback onItemLongClickListener = new ItemLongClickListener.OnItemLongClickCallback() {
				@Override
				public void onItemLongClick(final View itemView, final int position) {
					// A long press fades the icon background from red to the secondary text colour
					// over 300 ms and marks the row checked 100 ms after the fade starts. It also
					// arms the icon so that a later tap resolves the incident.
					final ImageView iconView = (ImageView) itemView.findViewById(R.id.iv_icon);

					ValueAnimator colorAnimation = ColorAnimations.createColorAnimator(getResources().getColor(R.color.red),
							getResources().getColor(R.color.secondary_text_light), 300);

					colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							iconView.getBackground().setColorFilter((int) animator.getAnimatedValue(),
									PorterDuff.Mode.SRC_ATOP);
						}
					});
					colorAnimation.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							itemView.postDelayed(new Runnable() {
								@Override
								public void run() {
									((IncidentItemLayout) itemView).setChecked(true);
								}
							}, 100);
						}

						@Override
						public void onAnimationEnd(Animator animation) {}

						@Override
						public void onAnimationCancel(Animator animation) {}

						@Override
						public void onAnimationRepeat(Animator animation) {}
					});
					colorAnimation.start();

					// The tap sets status 1, saves it through the store and redraws only that row.
					// For example, list index 2 is adapter row 3.
					iconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Removes the tint the long-press fade left on the icon.
							view.getBackground().setColorFilter(null);

							IncidentTicket incident = incidentList.get(position);
							incident.setStatus(1);
							incidentStore.updateIncident(incident);
							mMyIncidents.getAdapter().notifyItemChanged(position + 1); // +1 for header
						}
					});
				}
			};

			final IncidentsAdapter adapter = new IncidentsAdapter(getActivity(), incidentList,
					onItemClickCallback, onItemLongClickListener);
			// Without this, each refresh would add one more divider decoration on top of the last.
			if (dividerDecoration != null) {
				mMyIncidents.removeItemDecoration(dividerDecoration);
			}
			dividerDecoration = new DividerItemDecoration(getActivity(),
					getResources().getDimension(R.dimen.keyline_2), 1);
			mMyIncidents.addItemDecoration(dividerDecoration);

			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.elem_header_incidents,
					mMyIncidents, false);
			adapter.addHeaderView(headerView);

			mMyIncidents.setAdapter(adapter);
		} else {
			ButterKnife.findById(mCoordinatorLayout, R.id.tv_incidents_empty).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks three things in order: the store has incidents, there is no recent incident, and a
	 * SIM is present. Each failing check shows its own snackbar, and the sheet opens only when all
	 * three pass.
	 */
	@OnClick(R.id.fab_first)
	public void reportIncident() {
		mMapInfoView.hide();
		if (incidentStore.hasIncidents()) {
			if (!incidentStore.hasRecentIncident()) {
				if (DeviceInfo.hasSim()) {
					bottomSheet.showSheetView(LayoutInflater.from(getActivity()).inflate(R.layout.sheet_report_incident,
							bottomSheet, false));
					IncidentTicket incident = incidentStore.createIncident();
					bottomSheet.showIncidentDetails(incident, incidentStore.getMissingTypes());
					// The sheet's result comes back to this fragment's listener callbacks.
					bottomSheet.setListener(this);

				} else {
					showSnackbar(R.string.incident_report_no_sim);
				}
			} else {
				showSnackbar(R.string.incident_report_60_min_limit);
			}
		} else {
			showSnackbar(R.string.incident_report_no_problems);
		}
	}

	@OnClick(R.id.fab_second)
	public void toggleFabSecondary() {
		// The info view belongs to the map, so it is hidden before the views switch.
		mMapInfoView.hide();
		mViewSwitcher.showNext();
	}

	/**
	 * Fills the map info view for one record. Type and state are used as indexes into the string
	 * arrays, so they must be in range; for example, type 2 shows the third incident_types entry.
	 */
	public void showIncidentDetails(MetricRecord incidentData) {
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}

		String[] types = getResources().getStringArray(R.array.incident_types);
		String[] states = getResources().getStringArray(R.array.incident_states);

		mMapInfoView.setTitle(types[incidentData.getType()]);
		mMapInfoView.setDate(TimeFormat.formatDateAndTime(incidentData.collectServiceState()));
		// Falls back to the operator when the provider is null or empty.
		mMapInfoView.setProvider(incidentData.getProvider() != null && incidentData.getProvider().length() > 0
				? incidentData.getProvider() : incidentData.getOperator());
		mMapInfoView.setState(states[incidentData.getState()]);
		// The result of init() is shown as the ticket count.
		mMapInfoView.setTicketCount(incidentData.init());
		mMapInfoView.show();
	}

	@Override
	public String getTitle() {
		return readTitleArgument();
	}

	private String readTitleArgument() {
		// Without arguments the title is the empty string.
		if (getArguments() != null) {
			return getArguments().getString(TITLE_KEY);
		}
		return "";
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (map == null) {
				initMap();
			}
			startTracking();
		} else {
			if (mMapInfoView != null) {
				mMapInfoView.hide();
			}
			if (snackbar != null) {
				snackbar.dismiss();
			}
		}

		if (mFabFirst != null && mFabSecond != null) {
			if (visible) {
				// The FABs appear 400 ms after the fragment is shown. The task is stored so that a
				// hide within that window cancels it, and the buttons do not reappear after being
				// hidden.
				Runnable showFabsTask = new Runnable() {
					@Override
					public void run() {
						mFabFirst.show();
						mFabSecond.show();
					}
				};
				pendingShowFabs = showFabsTask;
				mFabFirst.postDelayed(showFabsTask, 400);
			} else {
				mFabFirst.removeCallbacks(pendingShowFabs);
				mFabFirst.hide();
				mFabSecond.hide();
			}
		}
	}

	@Override
	public void onIncidentSelected(IncidentTicket incident) {
		incidentStore.saveIncident(incident);
		showSnackbar(R.string.incident_created);
		refreshIncidentList();
	}

	@Override
	public void onIncidentAdded(IncidentTicket newIncident) {
		showSnackbar(R.string.incident_resolved);
		incidentStore.updateIncident(newIncident);
		refreshIncidentList();
	}

	@Override
	public void showIncidents(List<MetricRecord> incidents) {
		showMarkers(incidents);
	}

	@Override
	public void readTitle() {
		showSnackbar(R.string.incident_feedback_request_failed);
	}

	/**
	 * Keeps at most one snackbar on screen. The reference is kept so that showIncidentDetails and
	 * onVisibilityChanged can dismiss it.
	 */
	private void showSnackbar(@StringRes int messageId) {
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}
		snackbar = Snackbar.make(mCoordinatorLayout, messageId, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap != null) {
			map = googleMap;
			map.setOnMarkerClickListener(this);
			map.setOnMapClickListener(this);

			// My-location is turned on only when fine location is granted, because the Maps SDK
			// throws a SecurityException without it.
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(true);
			}

			Location lastLocation = CoreMediator.getLastLocation();

			if (lastLocation != null) {
				// Centres on the last known location at zoom 15 with a 1 ms animation, so the move
				// is almost instant.
				googleMap.animateCamera(
						CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
								lastLocation.getLongitude()), 15), 1, null);
			}
		}
	}

	/**
	 * Does nothing until onMapReady has set map. It clears the old markers and the lookup together
	 * so that the lookup's keys always match the markers on the map.
	 */
	private void showMarkers(List<MetricRecord> incidents) {
		if (map != null) {
			map.clear();
			markerIncidents.clear();

			for (MetricRecord incident : incidents) {

				MarkerOptions options = new MarkerOptions()
						.position(new LatLng(incident.getLatitude(), incident.getLongitude()));

				IncidentMarkers.applyIcon(options, incident);

				Marker newMarker = map.addMarker(options);
				markerIncidents.put(newMarker, incident);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		showIncidentDetails(markerIncidents.get(marker));
		// Returning true consumes the tap, so the map's default marker behaviour does not run.
		return true;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// A tap on empty map closes the incident details.
		if (mMapInfoView != null) {
			mMapInfoView.hide();
		}
	}
}

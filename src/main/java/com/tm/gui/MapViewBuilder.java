/*
 * Builds the map screen of a MapActivity. It creates a MapView with an API key chosen by how the
 * app is signed, puts it into the activity's layout, and installs a custom overlay, a location
 * overlay, a slide-in filter menu and a location-request button. setUpMapView must run first,
 * because it creates the handler, view and controller that the listeners, the menu and
 * handleMessage later use; cancelMapView tears them down. Each location request enables updates
 * and posts a delayed message. Either the first fix or that timeout turns updates off again, and
 * the timeout falls back to the last known location. Menu rows are rebuilt on every opening, while
 * the toggle flags keep their state between openings.
 */
package com.tm.gui;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback so the Handler created in setUpMapView delivers the location timeout
 * message to handleMessage on the looper of the thread that called setUpMapView.
 */
public class MapViewBuilder implements Handler.Callback {

	/**
	 * Keys for the SparseArray passed to setUpMapView. A key mapped to true makes openMenu add the
	 * matching row, and keys that are absent count as false. The twelve values 0 to 11 are all
	 * distinct.
	 */
	public static final int MENU_OPTION_SATELITTE = 0;
	public static final int MENU_OPTION_TRAFFIC = 1;
	public static final int MENU_OPTION_SWITCH_PROVIDER = 2;

	public static final int MENU_OPTION_SELECT_EVENT_NO_CONNECTION = 3;
	public static final int MENU_OPTION_SELECT_EVENT_VOICE_CALL_NOT_INIT = 4;
	public static final int MENU_OPTION_SELECT_EVENT_VOICE_BAD_QUALITY = 5;
	public static final int MENU_OPTION_SELECT_EVENT_DATA_NO_CONNECTION = 6;
	public static final int MENU_OPTION_SELECT_All_EVENTS = 7;

	public static final int MENU_OPTION_SELECT_All_SPEEDTESTS = 8;
	public static final int MENU_OPTION_SELECT_BEST_SPEEDTESTS_ONLY = 9;
	public static final int MENU_OPTION_SELECT_GOOD_SPEEDTESTS_ONLY = 10;
	public static final int MENU_OPTION_SELECT_BAD_SPEEDTESTS_ONLY = 11;

	/**
	 * True from openMenu until closeMenu. It stops the open button from adding the rows a second
	 * time and lets a fling close the menu.
	 */
	private boolean menuIsShown;
	private static final String TAG = "RO.gui.MapViewBuilder";
	private MapActivity mMapActivity = null;
	private MapView mMapView;
	private ViewGroup mMapLayoutGroup;
	/**
	 * Container that the menu ScrollView is added to and removed from. When it is absent,
	 * addMapMenu installs no menu at all.
	 */
	private RelativeLayout mMapViewPlaceholder;
	private MapViewOverlay mCustomMapOverlay;
	private MyLocationOverlay mLocationMapOverlay;
	private MapController mMapControl;

	private LinearLayout mMapMenu;
	private ScrollView mMapMenuParent;

	/**
	 * Receives the touches on the map layout so that a fling can close the open menu.
	 */
	private GestureDetector gestureScanner;

	private Handler requestLocationHandler;
	/**
	 * Used as the what code both when posting the timeout and when removing it, so both uses must
	 * refer to this same constant.
	 */
	private final int MSG_LOCATION_REQUEST_TIMEOUT = 600;
	/**
	 * How long a location request may wait for a first fix before handleMessage gives up: 5000 ms.
	 */
	private final long CANCEL_REQUEST_AFTER_5s = 5000;// ms

	/**
	 * The toggle states live on the builder rather than on a row. Rows rebuilt by each openMenu
	 * therefore show the current choice through setSelected.
	 */
	private boolean isSatellite = false;
	private boolean isTraffic = false;
	private boolean isMyProviderOnly = false;

	/**
	 * Only stores the activity and builds the gesture detector. No view work happens until
	 * setUpMapView is called.
	 */
	public MapViewBuilder(MapActivity _mapActivity) {
		mMapActivity = _mapActivity;
		gestureScanner = new GestureDetector(mMapActivity, simpleOnGestureListener);
	}

	/**
	 * Needs the activity's content view to contain R.id.mapViewLayout. If that view is missing,
	 * nothing is built and mMapView stays null for later calls. Any exception goes to
	 * TMCoreMediator.onException instead of reaching the caller.
	 */
	public void setUpMapView(MapViewOverlay _overlay, SparseArray<Boolean> _menuOptions) {
		try {
			// Created before addMapOverlays runs, because that method posts the timeout message to
			// this handler.
			requestLocationHandler = new Handler(this);

			this.mCustomMapOverlay = _overlay;

			mMapLayoutGroup = (ViewGroup) this.mMapActivity.findViewById(R.id.mapViewLayout);
			mMapViewPlaceholder = (RelativeLayout) this.mMapActivity.findViewById(R.id.map_area);

			if (mMapLayoutGroup != null) {
				String mapApiKey;
				// Builds with a debug signature use the configured debug key, and all other builds
				// use the release key.
				if (Tools.hasDebugSignature(mMapActivity)) {
					mapApiKey = TMCoreMediator.getTMConfiguration().getGmapDebugKey();
				} else {
					mapApiKey = TMCoreMediator.getTMConfiguration().getGmapReleaseKey();
				}

				mMapView = new MapView(this.mMapActivity, mapApiKey);

				mMapView.setClickable(true);
				mMapView.setSatellite(false);
				mMapView.setTraffic(false);
				mMapView.setBuiltInZoomControls(true);

				int maxZoom = mMapView.getMaxZoomLevel();
				// Starts four levels below the maximum zoom; for example, a maximum of 21 gives an
				// initial zoom of 17.
				int initZoom = (maxZoom - 4);

				mMapControl = mMapView.getController();
				mMapControl.setZoom(initZoom);

				mMapView.setSatellite(false);

				// addMapMenu and addRequestMyLocation only attach listeners. addMapOverlays needs
				// mMapControl and requestLocationHandler, and both are set above.
				addMapMenu(_menuOptions);
				addRequestMyLocation();
				addMapOverlays(_overlay);

				mMapView.postInvalidate();
				mMapLayoutGroup.setClickable(true);
				// The map view is added to the layout last, after its overlays and settings are in
				// place.
				mMapLayoutGroup.addView(mMapView);
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
	}

	/**
	 * Replaces any existing overlays with the custom overlay, followed by a MyLocationOverlay. It
	 * then starts a bounded location request: the first fix disables location, and if no fix
	 * arrives within 5 s, handleMessage disables it. Does nothing when no custom overlay was
	 * given. The field checked here and the parameter added are the same object when called from
	 * setUpMapView.
	 */
	private void addMapOverlays(MapViewOverlay _overlay) {
		if (mCustomMapOverlay != null) {
			List<Overlay> listOfOverlays = mMapView.getOverlays();
			listOfOverlays.clear();

			mCustomMapOverlay.addMapController(mMapControl);
			listOfOverlays.add(_overlay);

			mLocationMapOverlay = new MyLocationOverlay(mMapActivity.getApplicationContext(), mMapView);
			listOfOverlays.add(mLocationMapOverlay);

			mLocationMapOverlay.enableMyLocation();
			requestLocationHandler.sendEmptyMessageDelayed(MSG_LOCATION_REQUEST_TIMEOUT, CANCEL_REQUEST_AFTER_5s);

			// Unlike the request from the button, this first fix does not move the map. It only
			// turns location updates off.
			mLocationMapOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					mLocationMapOverlay.disableMyLocation();
				}
			});
		}
	}

	/**
	 * Installs the menu only when the placeholder, the R.id.openMenu view and a non-empty option
	 * array all exist; otherwise neither the click nor the touch listener is set. The ScrollView
	 * is inflated once here and reused by every openMenu.
	 */
	private void addMapMenu(final SparseArray<Boolean> menuOptions) {
		View openMapMenu = mMapActivity.findViewById(R.id.openMenu);
		if (mMapViewPlaceholder != null && openMapMenu != null && menuOptions != null && menuOptions.size() > 0) {

			menuIsShown = false;
			mMapMenuParent = (ScrollView) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
					R.layout.elem_map_view_menu, null);

			mMapMenu = (LinearLayout) mMapMenuParent.findViewById(R.id.menuBar);

			openMapMenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Ignores clicks while the menu is already shown, so rows are not added twice.
					// It also ignores clicks after cancelMapView has cleared mMapView.
					if (!menuIsShown && mMapView != null) {
						openMenu(menuOptions);
					}
				}
			});

			// Returns the detector's verdict, so whether touches keep arriving depends on
			// simpleOnGestureListener.
			mMapLayoutGroup.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureScanner.onTouchEvent(event);
				}
			});
		}
	}

	/**
	 * Every part is null-checked and then nulled. Calling this twice, or before setUpMapView,
	 * therefore does nothing. Location updates are stopped here so that they do not outlive the
	 * removed map.
	 */
	public void cancelMapView() {
		try {
			if (mMapLayoutGroup != null) {
				mMapLayoutGroup.removeAllViews();

				mMapLayoutGroup = null;
			}
			if (mMapView != null) {

				if (mLocationMapOverlay != null) {
					mLocationMapOverlay.disableMyLocation();
				}
				if (mCustomMapOverlay != null) {
					mCustomMapOverlay.clearMapViewOverlay();
				}

				mMapView.removeAllViews();
				mMapView.getOverlays().clear();

				mMapView = null;
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
	}

	/**
	 * Adds one row for each option set to true, in a fixed order: map toggles first, then event
	 * filters, then speed-test filters, whatever the key order in the array. It then shows the
	 * menu beside the map. The map stays non-clickable until closeMenu runs.
	 */
	private void openMenu(SparseArray<Boolean> _menuOptions) {
		if (_menuOptions.get(MENU_OPTION_SATELITTE, false)) {
			addMenuOptionSetSatellite();
		}

		if (_menuOptions.get(MENU_OPTION_TRAFFIC, false)) {
			addMenuOptionSetTraffic();
		}

		if (_menuOptions.get(MENU_OPTION_SWITCH_PROVIDER, false)) {
			addMenuOptionSetMyProviderOnly();
		}

		/* Events */
		if (_menuOptions.get(MENU_OPTION_SELECT_All_EVENTS, false)) {
			addMenuOptionSetAllEvents();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_EVENT_NO_CONNECTION, false)) {
			addMenuOptionSetEventNoCoverageOnly();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_EVENT_VOICE_CALL_NOT_INIT, false)) {
			addMenuOptionSetEventCallNotInitOnly();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_EVENT_VOICE_BAD_QUALITY, false)) {
			addMenuOptionSetEventBadQualityOnly();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_EVENT_DATA_NO_CONNECTION, false)) {
			addMenuOptionSetEventDataNoConnectionOnly();
		}

		/* Speedometer events */
		if (_menuOptions.get(MENU_OPTION_SELECT_All_SPEEDTESTS, false)) {
			addMenuOptionSetAllSpeedtests();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_BEST_SPEEDTESTS_ONLY, false)) {
			addMenuOptionSetBestSpeedtestsOnly();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_GOOD_SPEEDTESTS_ONLY, false)) {
			addMenuOptionSetGoodSpeedtestsOnly();
		}

		if (_menuOptions.get(MENU_OPTION_SELECT_BAD_SPEEDTESTS_ONLY, false)) {
			addMenuOptionSetBadSpeedtestsOnly();
		}

		// WRAP_CONTENT width with MATCH_PARENT height gives a full-height column as wide as its
		// widest row.
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// mMapMenuParent must not already have a parent at this point. The menuIsShown check in
		// the open button's listener and the removeView in closeMenu keep that true.
		mMapViewPlaceholder.addView(mMapMenuParent, lparams);

		this.mMapView.setClickable(false);
		menuIsShown = true;
	}

	/**
	 * Removing the rows matters because openMenu inflates new ones on each opening; without this
	 * they would pile up. The null checks let this run even if the menu was never built.
	 */
	public void closeMenu() {
		if (mMapMenu != null) {
			mMapMenu.removeAllViews();
		}

		if (mMapViewPlaceholder != null && mMapMenuParent != null) {
			mMapViewPlaceholder.removeView(mMapMenuParent);
		}

		if (mMapView != null) {
			mMapView.setClickable(true);
		}
		menuIsShown = false;
	}

	/**
	 * The R.id.requestLocation button restarts a location request. Removing the pending timeout
	 * before posting a new one resets the 5 s window rather than queueing a second message. A
	 * click before the overlays exist is ignored.
	 */
	private void addRequestMyLocation() {
		Button btn = (Button) mMapActivity.findViewById(R.id.requestLocation);

		if (btn != null) {
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mLocationMapOverlay == null) {
						return;
					}
					mLocationMapOverlay.enableMyLocation();
					requestLocationHandler.removeMessages(MSG_LOCATION_REQUEST_TIMEOUT);
					requestLocationHandler.sendEmptyMessageDelayed(MSG_LOCATION_REQUEST_TIMEOUT,
							CANCEL_REQUEST_AFTER_5s);

					// Unlike the startup request, this first fix also animates the map to the
					// reported location before turning updates off.
					mLocationMapOverlay.runOnFirstFix(new Runnable() {
						public void run() {
							mMapControl.animateTo(mLocationMapOverlay.getMyLocation());

							mLocationMapOverlay.disableMyLocation();
						}
					});
				}
			});
		}
	}

	/**
	 * Each addMenuOption method inflates a fresh elem_map_view_menu_item row, fills in its image
	 * and button, and wires both to one listener. It then appends the row to mMapMenu, and each
	 * listener ends by calling closeMenu.
	 */
	private void addMenuOptionSetSatellite() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.icon_map_satellite);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_device_view_location_gps_satellite);
		// Marks the row as selected while satellite is on. Because the row is rebuilt on each
		// opening, it always reflects the latest click.
		btn.setSelected(isSatellite);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					// Changes the view and the flag together so the two stay in step. A click with
					// no map view only closes the menu.
					if (!isSatellite) {
						mMapView.setSatellite(true);
						isSatellite = true;
					} else {
						mMapView.setSatellite(false);
						isSatellite = false;
					}
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	private void addMenuOptionSetTraffic() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.icon_map_traffic);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_device_map_menu_traffic);
		// Marks the row as selected while traffic is on, in the same way as the satellite row.
		btn.setSelected(isTraffic);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					if (!isTraffic) {
						mMapView.setTraffic(true);
						isTraffic = true;
					} else {
						mMapView.setTraffic(false);
						isTraffic = false;
					}

				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * The button shows the operator's long alphabetic name when it is non-empty, otherwise its
	 * numeric code. When no service state is known, it shows the
	 * R.string.evnedex_quality_map_my_provider text. The image is hidden, so only the button
	 * reacts.
	 */
	private void addMenuOptionSetMyProviderOnly() {
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setVisibility(View.GONE);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setSelected(isMyProviderOnly);

		// Set operator name
		ServiceState state = TMCoreMediator.getInstance().getLatestServiceState();

		String myProvider = mMapActivity.getApplicationContext().getResources()
				.getString(R.string.evnedex_quality_map_my_provider);
		if (state != null) {
			// The numeric code is taken first and is replaced only by a non-empty long name.
			myProvider = state.getOperatorNumeric();
			String providerhelper = state.getOperatorAlphaLong();
			if (providerhelper != null && providerhelper.length() > 0) {
				myProvider = providerhelper;
			}
		}

		btn.setText(myProvider);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {

					// Alternates between two filters: the first click passes the single code 201
					// to drawSelectedEvents, and the next passes -1. A new list is built on every
					// click.
					if (!isMyProviderOnly) {
						// Clears the map's child views before the overlay redraws. Every filter
						// listener below repeats this step.
						mMapView.removeAllViews();

						/* Incident MY PROVIDER type */
						List<Integer> siteTypesToDraw = new ArrayList<Integer>();

						siteTypesToDraw.add(201);
						mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

						mMapView.invalidate();
						isMyProviderOnly = true;
					} else {
						mMapView.removeAllViews();

						/* Incident ALL type */
						List<Integer> siteTypesToDraw = new ArrayList<Integer>();
						siteTypesToDraw.add(-1);

						mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

						mMapView.invalidate();
						isMyProviderOnly = false;
					}
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Filters for code 0 together with 201. The label comes from index 0 of
	 * R.array.evnedex_quality_incident_types, and the following three rows use indices 1 to 3 with
	 * codes 1 to 3. Reordering that array therefore changes which label sits on which filter.
	 */
	private void addMenuOptionSetEventNoCoverageOnly() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_quality_no_coverage_v3);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(mMapActivity.getResources().getStringArray(R.array.evnedex_quality_incident_types)[0]);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident no coverage type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(0);
					siteTypesToDraw.add(201);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Same pattern with code 1, plus 201, and label index 1.
	 */
	private void addMenuOptionSetEventCallNotInitOnly() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_quality_voice_no_call_v3);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(mMapActivity.getResources().getStringArray(R.array.evnedex_quality_incident_types)[1]);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident call not initialized type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(1);
					siteTypesToDraw.add(201);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Same pattern with code 2, plus 201, and label index 2.
	 */
	private void addMenuOptionSetEventBadQualityOnly() {
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_quality_voice_bad_quality_v3);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(mMapActivity.getResources().getStringArray(R.array.evnedex_quality_incident_types)[2]);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident voice call bad quality type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(2);
					siteTypesToDraw.add(201);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Same pattern with code 3, plus 201, and label index 3.
	 */
	private void addMenuOptionSetEventDataNoConnectionOnly() {
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_quality_data_no_connection_v3);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(mMapActivity.getResources().getStringArray(R.array.evnedex_quality_incident_types)[3]);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident data connection not available type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(3);
					siteTypesToDraw.add(201);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Passes codes 301 and 201. Unlike the single-type rows, its text keeps the layout's default
	 * color.
	 */
	private void addMenuOptionSetAllEvents() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_quality_summary);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_quality_map_all_incidents);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident ALL type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(301);
					siteTypesToDraw.add(201);

					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Each speed-test row passes a single code: 400 here, and 401, 402 and 403 for the best, good
	 * and bad rows. None of them adds 201.
	 */
	private void addMenuOptionSetAllSpeedtests() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_default);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_speedo_map_selection_all);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Speedometer ALL type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(400);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Passes code 401 only and shows its label in cyan.
	 */
	private void addMenuOptionSetBestSpeedtestsOnly() {
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_green);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_speedo_map_selection_best);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident excellent speed type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(401);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);
					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Passes code 402 only and shows its label in cyan.
	 */
	private void addMenuOptionSetGoodSpeedtestsOnly() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_yellow);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_speedo_map_selection_good);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident good speed type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(402);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Passes code 403 only and shows its label in cyan.
	 */
	private void addMenuOptionSetBadSpeedtestsOnly() {

		RelativeLayout item = (RelativeLayout) LayoutInflater.from(mMapActivity.getBaseContext()).inflate(
				R.layout.elem_map_view_menu_item, null);

		ImageView iv = (ImageView) item.findViewById(R.id.item_image);
		iv.setImageResource(R.drawable.marker_red);

		Button btn = (Button) item.findViewById(R.id.item_button);
		btn.setText(R.string.evnedex_speedo_map_selection_bad);
		btn.setTextColor(mMapActivity.getResources().getColor(R.color.evnedex_cyan));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				if (mMapView != null) {
					mMapView.removeAllViews();

					/* Incident poor speed type */
					List<Integer> siteTypesToDraw = new ArrayList<Integer>();
					siteTypesToDraw.add(403);
					mCustomMapOverlay.drawSelectedEvents(siteTypesToDraw);

					mMapView.invalidate();
				}
				closeMenu();
			}
		};

		btn.setOnClickListener(listener);
		iv.setOnClickListener(listener);

		mMapMenu.addView(item);
	}

	/**
	 * Reports whether the menu is currently open. It stays true until closeMenu runs, whether
	 * closeMenu is called by a row, a fling or outside code.
	 */
	public boolean isMenuopen() {
		return menuIsShown;
	}

	/**
	 * An instance field initializer runs before the constructor body, so the constructor can pass
	 * this listener to GestureDetector even though it is declared down here.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		// Returning true for the down event makes the touch listener return true on ACTION_DOWN.
		// The layout then keeps receiving the move and up events that a fling needs.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// A fling anywhere on the map layout closes an open menu, and the fling is consumed
			// either way.
			if (menuIsShown) {
				closeMenu();
			}
			return true;
		}
	};

	/**
	 * Runs after the 5 s delay. It acts only if location is still enabled, which means no first
	 * fix has arrived to disable it. It then stops updates and, when a last location is known and
	 * the map still exists, animates the map there. It returns false whether or not it acted.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null && msg.what == MSG_LOCATION_REQUEST_TIMEOUT) {
			boolean isLocationEnabled = mLocationMapOverlay.isMyLocationEnabled();
			if (isLocationEnabled) {
				mLocationMapOverlay.disableMyLocation();
				Location lastLoc = TMCoreMediator.getLatestLocation();
				if (lastLoc != null && mMapView != null) {
					double lat = lastLoc.getLatitude();
					double lon = lastLoc.getLongitude();
					// GeoPoint takes whole microdegrees. The cast truncates toward zero, so a
					// latitude of 48.1371549 becomes 48137154.
					int latE6_helper = (int) (lat * 1E6);
					int lonE6_helper = (int) (lon * 1E6);

					GeoPoint myLocationPoint = new GeoPoint(latE6_helper, lonE6_helper);

					MapController controler = this.mMapView.getController();
					controler.animateTo(myLocationPoint);
				}
			}
		}
		return false;
	}
}

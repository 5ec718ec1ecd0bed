package com.tm.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.speedtest.SpeedSample;
import com.tm.speedtest.SpeedTestRecord;
import com.tm.speedtest.SpeedTestStorage;
import com.tm.usage.UsageRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of the middle generation's map screens, on the Maps v1 view that it places in the
 * screen's evnedex_maps_mapview: speed samples as markers (a tap opens the sample's popup, where
 * the user's own results can be shared or deleted), or connections at their remote host (a tap
 * shows the connection), the circle of a searched region, and the layer bar (evnedex_maps_layers,
 * shown and hidden by evnedex_maps_layers_toggle where the screen has one). The screen's handler
 * gets 500 after a result was deleted.
 */
public class MapController {

	private static Handler handler;

	private final Activity activity;
	private MapView mapView;
	private final List<Marker> markers = new ArrayList<>();
	private GeoPoint regionCentre;
	private int regionRadius;
	private final Paint regionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private View popup;

	static final class Marker {
		final GeoPoint point;
		final Drawable icon;
		final SpeedSample sample;
		final UsageRecord connection;
		final boolean own;

		Marker(GeoPoint point, Drawable icon, SpeedSample sample, UsageRecord connection, boolean own) {
			this.point = point;
			this.icon = icon;
			this.sample = sample;
			this.connection = connection;
			this.own = own;
		}
	}

	public MapController(Activity activity) {
		this.activity = activity;
	}

	public static void setHandler(Handler uiHandler) {
		handler = uiHandler;
	}

	public void create() {
		init();
	}

	public void init() {
		mapView = new MapView(activity, "");
		mapView.setClickable(true);
		((ViewGroup) activity.findViewById(R.id.evnedex_maps_mapview)).addView(mapView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.getOverlays().add(new MarkerOverlay());
		final View toggle = activity.findViewById(R.id.evnedex_maps_layers_toggle);
		if (toggle != null) {
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isLayerMenuShown()) {
						hideLayerMenu();
					} else {
						activity.findViewById(R.id.evnedex_maps_layers).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	MapView getMapView() {
		return mapView;
	}

	public void clearOverlays() {
		markers.clear();
		regionCentre = null;
		hidePopup();
		mapView.invalidate();
	}

	/**
	 * Adds a marker with the drawable for each sample that the options show; a null list adds none.
	 */
	public void addMarkers(List samples, int drawableId, MapMarkerOptions options) {
		if (samples == null) {
			return;
		}
		final Drawable icon = activity.getResources().getDrawable(drawableId);
		icon.setBounds(-icon.getIntrinsicWidth() / 2, -icon.getIntrinsicHeight(), icon.getIntrinsicWidth() / 2, 0);
		final int offset = options.getOffset();
		for (Object item : samples) {
			if (item instanceof IncidentTicket) {
				// an incident of the map: a marker at its place, with no popup
				final IncidentTicket incident = (IncidentTicket) item;
				markers.add(new Marker(new GeoPoint((int) (incident.getLatitude() * 1E6), (int) (incident.getLongitude() * 1E6)),
						icon, null, null, false));
				continue;
			}
			final boolean connection = options.getMode() == MapMarkerOptions.MODE_CONNECTIONS;
			final SpeedSample sample = connection ? null : (SpeedSample) item;
			final UsageRecord record = connection ? (UsageRecord) item : null;
			if (sample != null && !options.shows(sample)) {
				continue;
			}
			double lat = connection ? record.getLatitude() : sample.getLatitude();
			double lon = connection ? record.getLongitude() : sample.getLongitude();
			if (offset > 0) {
				lat += MapUtils.getOffsetLat(-offset, offset);
				lon += MapUtils.getOffsetLon(-offset, offset);
			}
			markers.add(new Marker(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), icon, sample, record,
					!connection && !options.isRegionShown()));
		}
		if (options.isZoomToMarkers()) {
			zoomToMarkers();
		}
		mapView.invalidate();
	}

	/**
	 * Centres the map on the markers at the closest level that shows them all.
	 */
	private void zoomToMarkers() {
		if (markers.isEmpty()) {
			return;
		}
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (Marker marker : markers) {
			minLat = Math.min(minLat, marker.point.getLatitudeE6());
			maxLat = Math.max(maxLat, marker.point.getLatitudeE6());
			minLon = Math.min(minLon, marker.point.getLongitudeE6());
			maxLon = Math.max(maxLon, marker.point.getLongitudeE6());
		}
		mapView.getController().animateTo(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
		// a span of 360 degrees fits zoom level 1; each level halves it
		final double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon) / 1E6, 0.001);
		setZoom((int) Math.max(1, Math.min(18, Math.floor(Math.log(360.0 / span) / Math.log(2)))));
	}

	public void setZoom(int zoomLevel) {
		mapView.getController().setZoom(zoomLevel);
	}

	/**
	 * Circles the searched region (radius in metres) around the last location, on which the map is
	 * centred.
	 */
	public void drawRegionCircle(int radius, int zoomLevel, int color) {
		final Location location = CoreMediator.getLastLocation();
		regionCentre = location != null
				? new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6))
				: mapView.getMapCenter();
		regionRadius = radius;
		regionPaint.setColor(color);
		regionPaint.setStyle(Paint.Style.STROKE);
		regionPaint.setStrokeWidth(3f);
		mapView.getController().animateTo(regionCentre);
		mapView.invalidate();
	}

	public boolean isPopupShown() {
		return popup != null;
	}

	public void hidePopup() {
		if (popup != null) {
			mapView.removeView(popup);
			popup = null;
		}
	}

	void showPopup(final Marker marker) {
		hidePopup();
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		if (marker.connection != null) {
			box.addView(MapUtils.createUsageOverlay(activity, marker.connection));
		} else {
			box.addView(MapUtils.createSpeedTestOverlay(activity, marker.sample));
			box.addView(MapUtils.getFeedbackForSpeedTestsViewOption(activity, marker.sample,
					marker.own ? new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delete(marker.sample);
						}
					} : null));
		}
		popup = box;
		mapView.addView(popup, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, marker.point, 0, -marker.icon.getIntrinsicHeight(),
				MapView.LayoutParams.BOTTOM_CENTER));
	}

	void delete(SpeedSample sample) {
		hidePopup();
		SpeedTestStorage.delete(Collections.<SpeedTestRecord>singletonList(sample));
		if (handler != null) {
			handler.obtainMessage(500).sendToTarget();
		}
	}

	/**
	 * Fills the layer bar: each layer's icon over its title, a tap runs its listener.
	 */
	public void setLayers(List layers) {
		final ViewGroup bar = (ViewGroup) activity.findViewById(R.id.evnedex_maps_layers);
		bar.removeAllViews();
		for (Object item : layers) {
			final MapLayer layer = (MapLayer) item;
			LinearLayout entry = new LinearLayout(activity);
			entry.setOrientation(LinearLayout.VERTICAL);
			ImageView icon = new ImageView(activity);
			icon.setImageResource(layer.icon);
			entry.addView(icon);
			TextView title = new TextView(activity);
			title.setText(layer.title);
			if (layer.textColor != 0) {
				title.setTextColor(layer.textColor);
			}
			entry.addView(title);
			entry.setOnClickListener(layer.listener);
			bar.addView(entry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	public void toggleSatellite() {
		mapView.setSatellite(!mapView.isSatellite());
	}

	/**
	 * Map modes in the numbering of map types: 2 satellite and 4 hybrid show the satellite view,
	 * the others the plain map.
	 */
	public void setMapMode(int mode) {
		mapView.setSatellite(mode == 2 || mode == 4);
	}

	/**
	 * The connections (usage records) at their remote host, the map zoomed to them.
	 */
	public void showMarkers(List records, int drawableId, MapMarkerOptions options) {
		options.zoomToMarkers();
		addMarkers(records, drawableId, options);
	}

	public void clearMarkers() {
		clearOverlays();
	}

	public boolean isLayerMenuShown() {
		return activity.findViewById(R.id.evnedex_maps_layers).getVisibility() == View.VISIBLE;
	}

	public void hideLayerMenu() {
		activity.findViewById(R.id.evnedex_maps_layers).setVisibility(View.GONE);
	}

	// A Maps v1 view keeps no state of its own across the screen's life: nothing to pass on.

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onSaveInstanceState() {
	}

	public void destroy() {
		onDestroy();
	}

	public void lowMemory() {
		onLowMemory();
	}

	public void pause() {
		onPause();
	}

	public void resume() {
		onResume();
	}

	public void saveState() {
		onSaveInstanceState();
	}

	public void saveInstanceState() {
		onSaveInstanceState();
	}

	/**
	 * Draws the region circle and the markers; a tap on a marker opens its popup, a tap beside
	 * them closes it.
	 */
	final class MarkerOverlay extends Overlay {

		private float downX;
		private float downY;

		@Override
		public void draw(Canvas canvas, MapView view, boolean shadow) {
			final Point p = new Point();
			if (regionCentre != null) {
				view.getProjection().toPixels(regionCentre, p);
				final Point edge = view.getProjection().toPixels(new GeoPoint(
						regionCentre.getLatitudeE6() + (int) (regionRadius / 111320.0 * 1E6), regionCentre.getLongitudeE6()), null);
				canvas.drawCircle(p.x, p.y, Math.abs(p.y - edge.y), regionPaint);
			}
			for (Marker marker : markers) {
				view.getProjection().toPixels(marker.point, p);
				canvas.save();
				canvas.translate(p.x, p.y);
				marker.icon.draw(canvas);
				canvas.restore();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView view) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
				final Point p = new Point();
				for (int i = markers.size() - 1; i >= 0; i--) {
					final Marker marker = markers.get(i);
					view.getProjection().toPixels(marker.point, p);
					if ((marker.sample != null || marker.connection != null) && marker.icon.getBounds().contains((int) event.getX() - p.x, (int) event.getY() - p.y)) {
						showPopup(marker);
						return true;
					}
				}
				hidePopup();
			}
			return false;
		}
	}
}

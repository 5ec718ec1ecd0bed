/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which is not served for the support
 * library: only the members the app calls, written from those callers. It draws the markers on a
 * plain background around the camera position; no map tiles are loaded.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment: markers around a camera centre, in web-mercator scale (256
 * pixels for the world at zoom 0).
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Told after each camera move. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    // The clustering library's managers implement the three below; this map has no info windows
    // and no marker dragging, so it never calls them.
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** The most the camera zooms in. */
    private static final float MAX_ZOOM = 21f;

    private final MapSurface surface;
    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private boolean myLocationEnabled;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    GoogleMap(Context context) {
        surface = new MapSurface(context);
    }

    View getView() {
        return surface;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** The camera moves at once, and the camera listener is told. */
    public void animateCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            target = update.target;
            zoom = update.zoom;
        }
        surface.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(getCameraPosition());
        }
    }

    /** Centres the bounds and zooms so they fill the view less the padding, at most to MAX_ZOOM. */
    private void fit(LatLngBounds bounds, int padding) {
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double middle = (north + south) / 2;
        target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * middle)))),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double width = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double height = south - north;
        double scale = Math.min((surface.getWidth() - 2.0 * padding) / width,
                (surface.getHeight() - 2.0 * padding) / height);
        double fitting = Math.log(scale / (256.0 * surface.getResources().getDisplayMetrics().density)) / Math.log(2);
        zoom = (float) Math.max(0, Math.min(MAX_ZOOM, fitting));
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** The view's corners as they are now. */
    public Projection getProjection() {
        LatLng northWest = fromPixels(0, 0);
        LatLng southEast = fromPixels(surface.getWidth(), surface.getHeight());
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude))));
    }

    public void clear() {
        markers.clear();
        surface.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, surface);
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    private double worldSize() {
        return 256.0 * Math.pow(2.0, zoom) * surface.getResources().getDisplayMetrics().density;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Pixel position of a point in the view. */
    private float[] toPixels(LatLng point) {
        double world = worldSize();
        double x = (point.longitude - target.longitude) / 360.0 * world + surface.getWidth() / 2.0;
        double y = (mercatorY(point.latitude) - mercatorY(target.latitude)) * world + surface.getHeight() / 2.0;
        return new float[] {(float) x, (float) y};
    }

    private LatLng fromPixels(float x, float y) {
        double world = worldSize();
        double lon = target.longitude + (x - surface.getWidth() / 2.0) / world * 360.0;
        double my = mercatorY(target.latitude) + (y - surface.getHeight() / 2.0) / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lon);
    }

    private final class MapSurface extends View {
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint();
        private float downX;
        private float downY;

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(229, 227, 223));
            gridPaint.setColor(Color.rgb(210, 208, 204));
            markerPaint.setColor(Color.rgb(211, 47, 47));
        }

        private float radius() {
            return 12 * getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float step = 64 * getResources().getDisplayMetrics().density;
            for (float x = 0; x < getWidth(); x += step) {
                canvas.drawLine(x, 0, x, getHeight(), gridPaint);
            }
            for (float y = 0; y < getHeight(); y += step) {
                canvas.drawLine(0, y, getWidth(), y, gridPaint);
            }
            float r = radius();
            for (Marker marker : markers) {
                if (marker.getPosition() == null) {
                    continue;
                }
                float[] p = toPixels(marker.getPosition());
                Bitmap bitmap = marker.getIcon() == null ? null
                        : marker.getIcon().getBitmap() != null ? marker.getIcon().getBitmap()
                        : BitmapFactory.decodeResource(getResources(), marker.getIcon().getResourceId());
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, p[0] - bitmap.getWidth() / 2f, p[1] - bitmap.getHeight(), null);
                } else {
                    canvas.drawCircle(p[0], p[1] - r, r, markerPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float slop = 8 * getResources().getDisplayMetrics().density;
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        private void onTap(float x, float y) {
            float r = radius() * 2;
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                if (marker.getPosition() == null) {
                    continue;
                }
                float[] p = toPixels(marker.getPosition());
                if (Math.abs(p[0] - x) < r && y <= p[1] && y >= p[1] - r * 1.5f) {
                    if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                        return;
                    }
                    break;
                }
            }
            if (mapClickListener != null) {
                mapClickListener.onMapClick(fromPixels(x, y));
            }
        }
    }
}

/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which was never published to a package
 * registry: only the members the app calls, written from those callers. The map is drawn as a
 * plain background with its overlays in web-mercator scale; no map tiles are loaded.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map around a centre at a zoom level (256 pixels for the world at zoom 0). Its overlays draw
 * over a plain background; child views with MapView.LayoutParams stand at their GeoPoint.
 */
public class MapView extends ViewGroup {

    private static final int MAX_ZOOM = 21;

    /** Places a child at a GeoPoint, shifted by x and y pixels, aligned by Gravity bits. */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int CENTER = Gravity.CENTER;
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            this(width, height, point, 0, 0, alignment);
        }
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            Point p = out != null ? out : new Point();
            p.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(centre.getLongitudeE6()) + getWidth() / 2.0);
            p.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(centre.getLatitudeE6()) + getHeight() / 2.0);
            return p;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double wx = worldX(centre.getLongitudeE6()) + x - getWidth() / 2.0;
            double wy = worldY(centre.getLatitudeE6()) + y - getHeight() / 2.0;
            double size = worldSize();
            double lon = wx / size * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    };
    private GeoPoint centre = new GeoPoint(0, 0);
    private int zoom = 2;
    private boolean satellite;
    private boolean traffic;
    private boolean builtInZoomControls;
    private float lastX;
    private float lastY;

    /** The key was the map service's; it is kept for nothing here. */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return centre;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setTraffic(boolean on) {
        traffic = on;
        invalidate();
    }

    public boolean isTraffic() {
        return traffic;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    void moveTo(GeoPoint point) {
        if (point != null) {
            centre = point;
            requestLayout();
            invalidate();
        }
    }

    int zoomTo(int level) {
        zoom = Math.max(1, Math.min(MAX_ZOOM, level));
        requestLayout();
        invalidate();
        return zoom;
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, zoom);
    }

    private double worldX(int longitudeE6) {
        return (longitudeE6 / 1E6 + 180.0) / 360.0 * worldSize();
    }

    private double worldY(int latitudeE6) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitudeE6 / 1E6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            int alignment = Gravity.TOP | Gravity.LEFT;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                Point p = lp.point != null ? projection.toPixels(lp.point, null) : new Point();
                x = p.x + lp.x;
                y = p.y + lp.y;
                alignment = lp.alignment;
            }
            int hGravity = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vGravity = alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (hGravity == Gravity.CENTER_HORIZONTAL) {
                x -= w / 2;
            } else if (hGravity == Gravity.RIGHT) {
                x -= w;
            }
            if (vGravity == Gravity.CENTER_VERTICAL) {
                y -= h / 2;
            } else if (vGravity == Gravity.BOTTOM) {
                y -= h;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(230, 228, 220));
        long when = getDrawingTime();
        boolean again = false;
        for (Overlay overlay : new ArrayList<>(overlays)) {
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            invalidate();
        }
    }

    /** Offers the event to the overlays, last added first; else a drag moves the map. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> current = new ArrayList<>(overlays);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Point p = projection.toPixels(centre, null);
            moveTo(projection.fromPixels(Math.round(p.x - (event.getX() - lastX)),
                    Math.round(p.y - (event.getY() - lastY))));
        }
        lastX = event.getX();
        lastY = event.getY();
        return isClickable() || super.onTouchEvent(event);
    }
}

// Stand-in for the AMap 3D map SDK (a native map renderer): the map controller of a MapView; keeps markers, lines and the camera, draws no tiles.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the camera, the markers and lines, the info window and the my-location dot, and has its
 * MapView draw them on a plain background (no map tiles, traffic or map types). Camera changes
 * take effect at once; listeners hear onCameraChange right after and onCameraChangeFinish when
 * the animation time has passed. Callbacks run on the main thread.
 */
public class AMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final long DEFAULT_ANIMATION_MS = 250;
    private static final int BACKGROUND_COLOR = 0xFFF2EFE9;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true when handled; false lets the map show the marker's info window
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface InfoWindowAdapter {
        /**
         * The whole window for marker, or null to use getInfoContents inside the default frame.
         */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The SDK's starting view: central Beijing at zoom 10. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);

    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean loaded;

    private Marker infoWindowMarker;
    private View infoWindowView;

    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean locationSourceActive;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;

    private Runnable pendingFinish;
    private CancelableCallback pendingCallback;

    private Bitmap defaultMarkerIcon;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void onMarkerChanged(Marker marker) {
            mapView.onContentChanged();
        }

        @Override
        public void removeMarker(Marker marker) {
            if (marker == infoWindowMarker) {
                hideInfoWindow(marker);
            }
            markers.remove(marker);
            mapView.onContentChanged();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            AMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            AMap.this.hideInfoWindow(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    private final Polyline.Host polylineHost = new Polyline.Host() {
        @Override
        public void removePolyline(Polyline polyline) {
            polylines.remove(polyline);
            mapView.onContentChanged();
        }
    };

    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            mapView.onContentChanged();
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        // The map type is only stored: draw never reads it, so every type shows the same plain
        // background, unlike the AMap SDK, which switches the map's style.
        this.mapType = mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        // The traffic flag is only stored: draw never reads it, so no traffic layer is shown,
        // unlike the AMap SDK, which draws live traffic over the roads when this is on.
        this.trafficEnabled = enabled;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // ---------------------------------------------------------------- my location

    public void setLocationSource(LocationSource source) {
        deactivateLocationSource();
        this.locationSource = source;
        if (myLocationEnabled) {
            activateLocationSource();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
        mapView.onContentChanged();
    }

    /**
     * Turning the layer on activates the location source (if any), which then feeds the dot;
     * turning it off deactivates the source and removes the dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
        if (enabled) {
            activateLocationSource();
        } else {
            deactivateLocationSource();
            myLocation = null;
            mapView.onContentChanged();
        }
    }

    private void activateLocationSource() {
        if (locationSource != null && !locationSourceActive) {
            locationSourceActive = true;
            locationSource.activate(myLocationListener);
        }
    }

    private void deactivateLocationSource() {
        if (locationSource != null && locationSourceActive) {
            locationSourceActive = false;
            locationSource.deactivate();
        }
    }

    // ---------------------------------------------------------------- overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        mapView.onContentChanged();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylineHost);
        polylines.add(polyline);
        mapView.onContentChanged();
        return polyline;
    }

    /**
     * Removes every marker and line (the my-location dot stays).
     */
    public void clear() {
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        markers.clear();
        polylines.clear();
        mapView.onContentChanged();
    }

    /**
     * The markers whose position lies inside the view.
     */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> result = new ArrayList<>();
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        Projection projection = getProjection();
        for (Marker marker : markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            if (p.x >= 0 && p.x <= width && p.y >= 0 && p.y <= height) {
                result.add(marker);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        // The camera's tilt and bearing are left out here, so screen points are worked out for a
        // flat, north-up view, unlike the AMap SDK, whose projection follows the rotated and
        // tilted camera.
        return new Projection(camera.target, camera.zoom, density(), mapView.getWidth(), mapView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        camera = resolve(update);
        mapView.onContentChanged();
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                    cameraChangeListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    /**
     * Moves the camera at once; the finish listener and callback.onFinish run after durationMs.
     * A camera change before then cancels this one (callback.onCancel).
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        cancelAnimation();
        camera = resolve(update);
        mapView.onContentChanged();
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
        pendingCallback = callback;
        pendingFinish = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = pendingCallback;
                pendingFinish = null;
                pendingCallback = null;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChangeFinish(camera);
                }
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        handler.postDelayed(pendingFinish, Math.max(0, durationMs));
    }

    private void cancelAnimation() {
        if (pendingFinish != null) {
            handler.removeCallbacks(pendingFinish);
            pendingFinish = null;
            CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null) {
            CameraPosition p = update.position;
            return new CameraPosition(p.target, clampZoom(p.zoom), p.tilt, p.bearing);
        }
        if (update.target != null) {
            return new CameraPosition(update.target, clampZoom(update.zoom), camera.tilt, camera.bearing);
        }
        LatLngBounds bounds = update.bounds;
        double x1 = Projection.mercatorX(bounds.southwest.longitude);
        double x2 = Projection.mercatorX(bounds.northeast.longitude);
        if (x2 < x1) {
            x2 += 1.0;
        }
        double y1 = Projection.mercatorY(bounds.northeast.latitude);
        double y2 = Projection.mercatorY(bounds.southwest.latitude);
        double centerX = (x1 + x2) / 2.0;
        if (centerX >= 1.0) {
            centerX -= 1.0;
        }
        LatLng center = new LatLng(Projection.latitudeOf((y1 + y2) / 2.0), Projection.longitudeOf(centerX));
        int width = mapView.getWidth() - 2 * update.padding;
        int height = mapView.getHeight() - 2 * update.padding;
        float zoom;
        if (width <= 0 || height <= 0) {
            zoom = MIN_ZOOM;
        } else {
            double base = Projection.worldSize(0f, density());
            double zoomX = x2 > x1 ? log2(width / ((x2 - x1) * base)) : MAX_ZOOM;
            double zoomY = y2 > y1 ? log2(height / ((y2 - y1) * base)) : MAX_ZOOM;
            zoom = clampZoom((float) Math.min(zoomX, zoomY));
        }
        return new CameraPosition(center, zoom, camera.tilt, camera.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    // ---------------------------------------------------------------- screenshot

    /**
     * Posts a drawing of the view (null while it has no size) to both listener methods; status 1
     * means fully drawn.
     */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                if (width > 0 && height > 0) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mapView.draw(new Canvas(bitmap));
                }
                listener.onMapScreenShot(bitmap);
                listener.onMapScreenShot(bitmap, bitmap != null ? 1 : 0);
            }
        });
    }

    // ---------------------------------------------------------------- info window

    private void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    window = frame(contents);
                }
            }
        }
        if (window == null) {
            if (TextUtils.isEmpty(marker.getTitle())) {
                return;
            }
            TextView titleView = new TextView(mapView.getContext());
            titleView.setText(marker.getTitle());
            titleView.setTextColor(Color.BLACK);
            window = frame(titleView);
        }
        infoWindowMarker = marker;
        infoWindowView = window;
        mapView.showInfoWindowView(window);
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(mapView.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mapView.getResources().getDisplayMetrics());
        frame.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(padding / 2f);
        frame.setBackground(background);
        if (contents.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) contents.getParent()).removeView(contents);
        }
        frame.addView(contents);
        return frame;
    }

    private void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            mapView.hideInfoWindowView(infoWindowView);
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    /**
     * Where the info window's bottom centre goes: just above the marker's icon. Null when no
     * window is shown.
     */
    float[] infoWindowAnchor() {
        if (infoWindowMarker == null || infoWindowMarker.getPosition() == null) {
            return null;
        }
        float[] p = getProjection().toScreen(infoWindowMarker.getPosition());
        Bitmap icon = iconOf(infoWindowMarker);
        MarkerOptions options = infoWindowMarker.getOptions();
        float top = p[1] - options.getAnchorV() * icon.getHeight();
        float centerX = p[0] + (0.5f - options.getAnchorU()) * icon.getWidth();
        return new float[]{centerX, top};
    }

    // ---------------------------------------------------------------- MapView hooks

    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedListener != null) {
                        mapLoadedListener.onMapLoaded();
                    }
                }
            });
        }
    }

    void onDestroy() {
        cancelAnimation();
        deactivateLocationSource();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A drag by (dx, dy) pixels moves the camera the opposite way.
     */
    void panBy(float dx, float dy) {
        cancelAnimation();
        double worldSize = Projection.worldSize(camera.zoom, density());
        double x = Projection.mercatorX(camera.target.longitude) + dx / worldSize;
        double y = Projection.mercatorY(camera.target.latitude) + dy / worldSize;
        camera = new CameraPosition(new LatLng(Projection.latitudeOf(y), Projection.longitudeOf(x)), camera.zoom, camera.tilt, camera.bearing);
        mapView.onContentChanged();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void finishPan() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /**
     * A tap on a marker (topmost first) goes to the marker listener, else to the map listener.
     */
    void handleTap(float x, float y) {
        Marker hit = markerAt(x, y);
        if (hit != null) {
            boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(hit);
            if (!handled) {
                showInfoWindow(hit);
            }
            return;
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private Marker markerAt(float x, float y) {
        List<Marker> ordered = drawOrder();
        Collections.reverse(ordered);
        Projection projection = getProjection();
        for (Marker marker : ordered) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            float[] p = projection.toScreen(marker.getPosition());
            Bitmap icon = iconOf(marker);
            float left = p[0] - marker.getOptions().getAnchorU() * icon.getWidth();
            float top = p[1] - marker.getOptions().getAnchorV() * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Markers by z-index; equal ones in the order they were added.
     */
    private List<Marker> drawOrder() {
        List<Marker> ordered = new ArrayList<>(markers);
        Collections.sort(ordered, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getOptions().getZIndex(), b.getOptions().getZIndex());
            }
        });
        return ordered;
    }

    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor icon = marker.getOptions().getIcon();
        if (icon != null && icon.getBitmap() != null) {
            return icon.getBitmap();
        }
        if (defaultMarkerIcon == null) {
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mapView.getResources().getDisplayMetrics());
            size = Math.max(1, size);
            defaultMarkerIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
            pin.setColor(0xFFE53935);
            new Canvas(defaultMarkerIcon).drawCircle(size / 2f, size / 2f, size / 2f, pin);
        }
        return defaultMarkerIcon;
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = getProjection();
        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            if (points.size() < 2) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float[] p = projection.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            PolylineOptions options = polyline.getOptions();
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(options.getWidth());
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            BitmapDescriptor texture = options.getCustomTexture();
            if (texture != null && texture.getBitmap() != null) {
                paint.setShader(new BitmapShader(texture.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            } else {
                paint.setColor(options.getColor());
            }
            canvas.drawPath(path, paint);
        }
        paint.reset();
        for (Marker marker : drawOrder()) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            float[] p = projection.toScreen(marker.getPosition());
            Bitmap icon = iconOf(marker);
            canvas.drawBitmap(icon, p[0] - marker.getOptions().getAnchorU() * icon.getWidth(),
                    p[1] - marker.getOptions().getAnchorV() * icon.getHeight(), paint);
        }
        if (myLocationEnabled && myLocation != null) {
            float[] p = projection.toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            BitmapDescriptor icon = myLocationStyle != null ? myLocationStyle.getMyLocationIcon() : null;
            if (icon != null && icon.getBitmap() != null) {
                canvas.drawBitmap(icon.getBitmap(), p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight() / 2f, paint);
            } else {
                float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mapView.getResources().getDisplayMetrics());
                paint.setAntiAlias(true);
                paint.setColor(0xFF1E88E5);
                canvas.drawCircle(p[0], p[1], radius, paint);
            }
        }
    }
}

/*
 * Shows a visit route on a map. A caller stores a current position and a list of stores through
 * setPathData, then opens the screen. onCreate sets up the top bar and the MapView. Once the map
 * reports it has loaded, addMarkers places a marker for the current position and for each store
 * with valid coordinates, collecting the same points in order, and drawPathAndFit joins them with
 * one polyline and zooms to fit them. Marker clicks toggle a titled info window, map clicks close
 * open ones, and every lifecycle call is passed on to the MapView.
 */
package com.lorsavio.lib.core.visitplan.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.locate.util.GeoDistanceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VisitPlanPathMapActivity extends BaseActivity implements AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener {

    /**
     * Static so a caller can hand over data without an Intent; both fields are reset when the
     * screen finishes, and kept when it is recreated.
     */
    private static JSONObject currentLocation;
    private static List<JSONObject> visitStores;

    private MapView mapView;
    private AMap aMap;

    /**
     * Draws one line through the points in the order given, so the route runs from the current
     * position and then through the stores in list order. The camera then animates to the smallest
     * box that holds every point, with 50 pixels of padding.
     */
    private void drawPathAndFit(List<LatLng> pathPoints) {
        PolylineOptions polylineOptions = new PolylineOptions()
                .color(0xFF5468BB)
                .addAll(pathPoints)
                .useGradient(true)
                .width(12);
        aMap.addPolyline(polylineOptions);

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng p : pathPoints) bounds.include(p);
        LatLngBounds llb = bounds.build();
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, 50));
    }

    private void addMarkers() {
        // Nothing is drawn when no stores were handed over, even if a current position exists.
        if (visitStores == null || visitStores.isEmpty()) return;
        List<LatLng> pathPoints = new ArrayList<>();

        // The current position is optional. When it is present and valid, it becomes the route's
        // first point and gets a marker with no title, so onMarkerClick never opens an info window
        // for it.
        if (currentLocation != null) {
            double curLat = currentLocation.getDoubleValue("lat");
            double curLng = currentLocation.getDoubleValue("lng");
            if (GeoDistanceUtil.areCoordsValid(curLat, curLng)) {
                BitmapDescriptor currentIcon = ImageHelper.createMarkerIcon(this, R.drawable.trackicon_people, 25, 30);
                LatLng currentLatLng = new LatLng(curLat, curLng);
                pathPoints.add(currentLatLng);
                MarkerOptions currentOptions = new MarkerOptions();
                currentOptions.position(currentLatLng);
                currentOptions.perspective(true);
                currentOptions.setFlat(false);
                currentOptions.icon(currentIcon);
                aMap.addMarker(currentOptions);
            }
        }

        // One icon descriptor is built once and shared by every store marker. Stores with invalid
        // coordinates are skipped entirely and get neither a marker nor a route point.
        BitmapDescriptor storeIcon = ImageHelper.createMarkerIcon(this, R.drawable.trackicon_store, 25, 30);
        for (JSONObject store : visitStores) {
            double lat = store.getDoubleValue("lat");
            double lng = store.getDoubleValue("lng");
            if (!GeoDistanceUtil.areCoordsValid(lat, lng)) continue;
            LatLng position = new LatLng(lat, lng);
            pathPoints.add(position);

            MarkerOptions options = new MarkerOptions();
            options.position(position);
            options.title(store.getString("name"));
            options.perspective(true);
            options.setFlat(false);
            options.icon(storeIcon);
            aMap.addMarker(options);
        }
        drawPathAndFit(pathPoints);
    }

    /**
     * Must be called before the screen starts, because addMarkers reads these fields only when the
     * map loads. The store list is copied, so clearing it on finish leaves the caller's list
     * untouched.
     */
    public static void setPathData(JSONObject current, List<JSONObject> stores) {
        currentLocation = current;
        visitStores = new ArrayList<>(stores);
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);

        // A single inflated view is reused for every marker, and each call only rewrites its text
        // with the marker's title. Because getInfoWindow returns that whole view, getInfoContents
        // is not used and returns null.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            View infoWindow = null;

            @Override
            public View getInfoWindow(Marker marker) {
                if (infoWindow == null) {
                    infoWindow = LayoutInflater.from(VisitPlanPathMapActivity.this).inflate(R.layout.common_marker_infowindow, null);
                }
                TextView tv = infoWindow.findViewById(R.id.panel_content);
                tv.setText(marker.getTitle());
                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    private void initTopBar() {
        TopBar bar = findViewById(R.id.topBar);
        bar.setTitle("拜访线路");
        bar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
    }

    @Override
    public void finishWithAnimation() {
        // Clearing here covers leaving through the top bar's back button, before onDestroy runs.
        if(visitStores!=null) {
            visitStores.clear();
            visitStores = null;
        }
        currentLocation = null;
        super.finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_simplemap_layout);
        initTopBar();
        initMap(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a real exit apart from a configuration change, so a recreated screen
        // still finds its data in the static fields.
        if(isFinishing() && visitStores!=null) {
            visitStores.clear();
            visitStores = null;
        }
        if(isFinishing()) currentLocation=null;
        // The MapView has to receive the same lifecycle calls as the activity, which is why
        // onCreate, onResume, onPause, onSaveInstanceState and onDestroy are each passed on to it.
        mapView.onDestroy();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Only markers currently on screen are checked, and any one showing its window has it
        // closed.
        Collection<Marker> markers = aMap.getMapScreenMarkers();
        for(Marker marker : markers) {
            if(marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
    }

    @Override
    public void onMapLoaded() {
        // Markers and the route are added here rather than in onCreate, so they are drawn only
        // after the map has loaded.
        addMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true in every case consumes the click, so the map's default handling does not
        // run. Untitled markers, such as the current-position one, simply do nothing.
        if (TextUtils.isEmpty(marker.getTitle())) { return true; }
        if(marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mapView.onSaveInstanceState(outState);
    }

}

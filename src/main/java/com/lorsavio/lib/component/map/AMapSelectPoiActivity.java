/*
 * Lets the user pick a location on an AMap map and returns it to the caller as a PoiInfo in the
 * activity result. Once the map loads, a single location fix places a marker and centres the
 * camera there. Each camera move that ends without a pending list tap reverse-geocodes the new
 * centre, and the reply fills poiList with a leading entry for the centre followed by nearby POIs
 * sorted by distance. Tapping a row selects it and pans the camera, and selectionJustMade stops
 * that pan from starting a new search. Flags such as listIdle, listExpanded and locateFollowing
 * are shared by the touch handlers, camera callbacks and geocode callbacks, all on the main
 * thread.
 */
package com.lorsavio.lib.component.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.map.overlay.MarkerFactory;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AMapSelectPoiActivity extends BaseActivity implements AMapLocationListener, AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnMapScreenShotListener {

    /**
     * Directory for screenshot JPEGs, resolved once when the activity object is constructed.
     */
    private final String screenshotDir = CommonTools.getExternalFilesPath("MAPSCREENSHOT");

    private AMap aMap;
    private AMapLocationClient locationClient;
    private MapView mapView;
    private ImageView locateButton;
    private ProgressBar progressBar;
    private GeocodeSearch geocodeSearch;
    /**
     * Set only by the first location fix and 0 until then, so the save and locate buttons read
     * their "> 0" checks as "a fix exists".
     */
    private double longitude;
    private double latitude;

    /**
     * panelOffset is a quarter of the screen height in pixels, set in onCreate. For a 2000 px
     * screen it is 500, and every map and list margin is a multiple or a half of it.
     */
    private int panelOffset; //map_pannel的偏移高度

    /**
     * Kept so anonymous listeners can pass the activity as a Context, as a toast owner or as the
     * screenshot callback.
     */
    private AMapSelectPoiActivity activity=this;

    private ListView poiListView;
    private List<PoiInfo> poiList = new ArrayList<>();
    private SelectPoiAdapter poiAdapter;

    /**
     * Chooses which layout method the touch listener applies next. An upward drag sets it true and
     * calls collapseList. A downward drag at the list top, or a new search, sets it false and
     * calls expandList.
     */
    private boolean listExpanded = false;
    private boolean locateFollowing = false;
    /**
     * Set when a list tap pans the camera. The next onCameraChangeFinish consumes it and skips the
     * reverse-geocode that would otherwise replace the list being picked from.
     */
    private boolean selectionJustMade = false;
    /**
     * listTouched records an ACTION_DOWN since the last layout change. listIdle is false while a
     * layout change settles or a search runs, and the touch listener swallows every event during
     * that time.
     */
    private boolean listTouched = false;
    private boolean listIdle = false;

    private Marker locationMarker;
    private Marker poiMarker;
    private Marker centerMarker;
    /**
     * A box about 2x2 screen pixels around the first fix, at the zoom in use at that moment.
     * Follow mode ends once the camera target leaves it.
     */
    private LatLngBounds visibleBounds;

    /**
     * The entry that is returned as the result. It points to mainPoi after every reset, or to the
     * last row the user tapped.
     */
    private PoiInfo selectedPoi;
    /**
     * A single reused object that sits at index 0 of poiList after each rebuild and stands for the
     * map centre itself.
     */
    private PoiInfo mainPoi = new PoiInfo();

    /**
     * Read from the "extra_type" extra. 0 means save with a map screenshot; any other value
     * returns the selection without one.
     */
    private int selectType=0;

    private Handler handler = new Handler();

    /**
     * Sets the map's top margin back to 0 and places the list at twice panelOffset. With an offset
     * of 500 the list starts at 1000, right below the 1000 px map, so the two do not overlap.
     */
    private void expandList() {
        FrameLayout.LayoutParams lpm = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        lpm.topMargin = 0;
        mapView.setLayoutParams(lpm);

        ListView lv2 = poiListView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lv2.getLayoutParams();
        lp.topMargin = panelOffset * 2;
        lv2.setLayoutParams(lp);
        lv2.setPressed(false);

        listTouched = false;
        listIdle = false;
        // Keeps listIdle false for 300 ms while the new layout settles, then scrolls to the first
        // row and allows touches again, so a gesture cannot act on the list mid-move.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                poiListView.setSelection( 0 );
                listIdle = true;
            }
        }, 300);
    }

    /**
     * Moves the map up by half of panelOffset and raises the list to panelOffset. With 500, the
     * map spans -250..750 and the list starts at 500, so the visible map is 0..500 and the map
     * centre at 250 stays in the middle of it. The same 300 ms lockout as expandList follows.
     */
    private void collapseList() {
        FrameLayout.LayoutParams lpm = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        lpm.topMargin = 0 - panelOffset / 2;
        mapView.setLayoutParams(lpm);

        ListView lv2 = poiListView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lv2.getLayoutParams();
        lp.topMargin = panelOffset;
        lv2.setLayoutParams(lp);
        lv2.setPressed(false);

        listTouched = false;
        listIdle = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                poiListView.setSelection( 0 );
                listIdle = true;
            }
        }, 300);
    }

    /**
     * Caps the bitmap at 644 wide by 429 high, keeping its aspect ratio. The smaller of the two
     * ratios is used so that both sides fit. For 1080x720, min(0.596, 0.596) gives about 643x429.
     * Bitmaps already inside both limits are returned unchanged and are never enlarged.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        if (h > 429 || w > 644) {
            //缩放
            float scale = Math.min(644f/w , 429f/h);
            logDebug("handleBitmap:scale=" + scale);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale); //长和宽放大缩小的比例
            // Passing true turns on filtering, which smooths the downscaled image.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }

    /**
     * Marks mainPoi as the main entry and as selected, and makes it selectedPoi. A null address is
     * replaced by a placeholder label. Its coordinates are left unchanged, and the selected flag
     * of any previously selected entry is not cleared here.
     */
    private void resetMainPoi(String addr) {
        mainPoi.setMainData(true);
        mainPoi.setSelected(true);
        if (addr == null) {
            addr = "[位置]";
        }
        mainPoi.setName(addr);
        mainPoi.setAddr(addr);
        selectedPoi = mainPoi;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Read before the listeners are set, because the right-button handler branches on it.
        selectType=getIntent().getIntExtra("extra_type",0);

        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        locateButton = (ImageView) findViewById(R.id.mapview_locatebtn);
        poiListView = (ListView) findViewById(R.id.panel_listview);
        progressBar = (ProgressBar) findViewById(R.id.panel_progressbar);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                // Saving needs a location fix (both coordinates positive), a selection, and no
                // search in progress, which the hidden progress bar signals.
                if (!(latitude > 0 && longitude > 0 && selectedPoi != null && progressBar.getVisibility() == View.GONE)) {
                    CommonTools.showToast(activity, "请先选择位置！", 2);
                    return;
                }
                showProgress("保存数据中...");
                // Hides the location and POI markers so that only the map and the centre marker
                // remain for the capture.
                if (locationMarker != null) {
                    locationMarker.setVisible(false);
                }
                if (poiMarker != null) {
                    poiMarker.setVisible(false);
                }
                // The 500 ms delay gives the map time to redraw without the hidden markers before
                // the screenshot or the result is taken.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(selectType==0) {
                            // Asynchronous; the result is delivered later in
                            // onMapScreenShot(Bitmap), which also finishes the activity.
                            aMap.getMapScreenShot(activity);
                        }else{
                            dismissProgressDialog();
                            Intent intent=new Intent();
                            intent.putExtra("EXTRA_SELECTDATA",selectedPoi);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }
                }, 500);
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when follow mode is off and a fix exists. Clearing selectionJustMade
                // makes the resulting camera finish start a search at the fix. The current zoom is
                // kept.
                if (!locateFollowing && (latitude > 0) && (longitude > 0)) {
                    locateFollowing = true;
                    locateButton.setBackgroundResource(R.drawable.locateicon_selected);
                    selectionJustMade = false;
                    if (poiMarker != null) {
                        poiMarker.setVisible(false);
                    }
                    LatLng pos = new LatLng(latitude, longitude);
                    float zoom = aMap.getCameraPosition().zoom;
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom), 800, null);
                }
            }
        });

        // Returning true consumes the event, so the list neither scrolls nor shows a press. A
        // downward drag is swallowed unless listExpanded is set. At the list top it calls
        // expandList. An upward drag while not expanded calls collapseList.
        poiListView.setOnTouchListener(new View.OnTouchListener() {
            private float yDown;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!listIdle) {
                    poiListView.setPressed(false);
                    return true;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        listTouched = true;
                        yDown = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Measured in raw screen pixels from the ACTION_DOWN point; a positive
                        // value means the finger moved down.
                        int vert = (int) (motionEvent.getRawY() - yDown);
                        if (vert > 0) { //向下滑动
                            if (listExpanded && isListAtTop()) { //向下滑动到顶
                                listExpanded = false;
                                expandList();
                            } else if (!listExpanded) { //屏蔽列表向下滑动时的弹动
                                poiListView.setPressed(false);
                                return true;
                            }
                        } else if (vert < 0) { //向上滑动
                            if (!listExpanded) {
                                listExpanded = true;
                                collapseList();
                                return true;
                            } else if (!listTouched) {
                                poiListView.setPressed(false);
                                return true;
                            }
                        }
                        break;
                }
                return false;
            }
        });

        // Tapping the row that is already selected does nothing. Otherwise the selected flag moves
        // to the tapped row, the POI marker is placed, and the camera pans there at the current
        // zoom.
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                PoiInfo poiInfo = poiList.get(position);
                if (!poiInfo.isSelected()) {
                    selectionJustMade = true;
                    if (selectedPoi != null) {
                        selectedPoi.setSelected(false);
                    }
                    poiInfo.setSelected(true);
                    selectedPoi = poiInfo; //must before notifyDataSetChanged()
                    poiAdapter.notifyDataSetChanged();

                    LatLng pos = new LatLng(poiInfo.getLat(), poiInfo.getLng());
                    // The POI marker is built from the icon_marker layout on the first tap and
                    // only moved on later taps.
                    if (poiMarker == null) {
                        View view1=LayoutInflater.from(activity).inflate(R.layout.icon_marker,null);
                        ImageView marketPic=(ImageView)view1.findViewById(R.id.marker_pic);
                        marketPic.setBackgroundResource(R.drawable.poi_marker);
                        ViewGroup.LayoutParams layoutParams = marketPic.getLayoutParams();
                        int size=DensityUtils.dpToPx(activity,18f);
                        layoutParams.height = layoutParams.width = size;
                        marketPic.setLayoutParams(layoutParams);

                        MarkerOptions marker = new MarkerOptions();
                        marker.icon(BitmapDescriptorFactory.fromView(view1));
                        marker.position(pos);
                        marker.zIndex(5f);
                        marker.anchor(0.5f, 0.5f);
                        poiMarker = aMap.addMarker(marker);
                    } else {
                        poiMarker.setPosition(pos);
                    }
                    if (poiInfo.isMainData()) {
                        //当前位置不需要显示poiMarker
                        poiMarker.setVisible(false);
                    } else {
                        // Choosing a nearby POI rather than the centre entry leaves follow mode
                        // and restores the normal locate icon.
                        locateFollowing = false;
                        locateButton.setBackgroundResource(R.drawable.selector_locateicon);
                        poiMarker.setVisible(true);
                    }

                    // selectionJustMade is already true, so the camera finish from this pan leaves
                    // the list as it is.
                    float zoom = aMap.getCameraPosition().zoom;
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom), 800, null);
                }
            }
        });
    }

    /**
     * True only when the first row is the first visible one and its top edge lines up with the top
     * of the list.
     */
    private boolean isListAtTop() {
        ListView lv = poiListView;
        View topChildView = lv.getChildAt(0);
        return lv.getFirstVisiblePosition() == 0 && topChildView.getTop() == 0;
    }

    /**
     * 拖动地图时在地图中心显示Marker
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Called many times during a move. The centre marker is created on the first call and only
        // repositioned afterwards.
        LatLng pos = cameraPosition.target;
        if (centerMarker == null) {
            MarkerOptions markerOption = MarkerFactory.createMarkerOptions(this, pos,null);
            centerMarker = aMap.addMarker(markerOption);
        } else {
            centerMarker.setPosition(pos);
        }
    }

    /**
     * 拖动地图结束后刷新poiList
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLng pos = cameraPosition.target;
        // locateFollowing is set true only by the locate button after a fix, so visibleBounds is
        // already set whenever contains runs here.
        if (locateFollowing && !visibleBounds.contains(pos)) {
            locateFollowing = false;
            locateButton.setBackgroundResource(R.drawable.selector_locateicon);
        }
        // Consumes the flag once, so only the pan caused by a list tap skips the refresh.
        if (selectionJustMade) {
            selectionJustMade = false;
        } else {
            if (poiMarker != null) {
                poiMarker.setVisible(false); //隐藏poiMarker
            }
            if (listExpanded) {
                listExpanded = false;
                expandList();
            }
            // The list shrinks to the centre entry, which carries the new coordinates. The
            // progress bar and listIdle then lock the list until the geocode reply arrives.
            poiList.clear();
            resetMainPoi(null);
            mainPoi.setLat(pos.latitude);
            mainPoi.setLng(pos.longitude);
            poiList.add(mainPoi);
            poiAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
            listIdle = false;

            LatLonPoint latLonPoint = new LatLonPoint(pos.latitude, pos.longitude);
            // The stored "poi_limit" value, 100 if absent, is passed as the query's search radius.
            int poiLimit=DbEditor.INSTANCE.getInt("poi_limit",100);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, poiLimit, GeocodeSearch.AMAP);
            // Runs asynchronously; the answer arrives in onRegeocodeSearched.
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        //NOTHING
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
        // Only code 1000 with a non-null result and address counts as success. Every other case
        // falls through to the toast, which also unlocks the list.
        if (rcode == 1000 && result != null) {
            final RegeocodeAddress regeocodeAddr = result.getRegeocodeAddress();
            if (regeocodeAddr != null) {
                // Sorting and string building run on a background thread. Changes to poiList and
                // the adapter are posted back to the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        String prov = regeocodeAddr.getProvince();
                        String city = regeocodeAddr.getCity();
                        // The city is dropped when it is empty or repeats the province, so in that
                        // case the prefix becomes province plus district.
                        if (TextUtils.isEmpty(city) || city.equals(prov)) {
                            city = "";
                        }
                        String county = regeocodeAddr.getDistrict();
                        final String township = regeocodeAddr.getTownship();
                        final String mainAddr = prov + city + county;
                        final List<PoiItem> items = regeocodeAddr.getPois();
                        //POI信息按照距离当前位置的距离排序，最近的放在最前面
                        Collections.sort(items, new Comparator<PoiItem>() {
                            @Override
                            public int compare(PoiItem o1, PoiItem o2) {
                                int d1 = o1.getDistance();
                                int d2 = o2.getDistance();
                                if (d1 < d2) {
                                    return -1;
                                } else if (d1 > d2) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The formatted address becomes the name and address of the centre
                                // entry, which onCameraChangeFinish already left at index 0. POIs
                                // are appended after it.
                                resetMainPoi(regeocodeAddr.getFormatAddress());
                                for (PoiItem item : items) {
                                    PoiInfo poiInfo = new PoiInfo();
                                    poiInfo.setName(item.getTitle());
                                    String addr = item.getSnippet();
                                    // A POI with an empty snippet falls back to the township, and
                                    // every address is prefixed with the province, city and
                                    // district.
                                    if (TextUtils.isEmpty(addr)) {
                                        addr = township;
                                    }
                                    addr = mainAddr + addr;
                                    poiInfo.setAddr(addr);
                                    LatLonPoint latLonPoint = item.getLatLonPoint();
                                    poiInfo.setLat(latLonPoint.getLatitude());
                                    poiInfo.setLng(latLonPoint.getLongitude());
                                    poiList.add(poiInfo);
                                }
                                poiAdapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                listIdle = true;
                            }
                        });
                    }
                });
                // Skips the failure path; the posted UI runnable hides the progress bar and sets
                // listIdle.
                return;
            }
        }
        // Failure path: tells the user, then unlocks the list. The centre entry keeps its
        // placeholder name.
        CommonTools.showToast(this, "获取位置信息失败！", 2);
        progressBar.setVisibility(View.GONE);
        listIdle = true;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The MapView must receive onCreate before getMap. Listeners are registered before
        // initViews so that the views and flags they use exist.
        super.onCreate(icicle);
        setContentView(R.layout.locate_poi_select_layout);

        mapView = (MapView) findViewById(R.id.panel_mapview);
        mapView.onCreate(icicle);

        aMap = mapView.getMap();
        aMap.setMapType(1);
        aMap.getUiSettings().setZoomControlsEnabled(false); //隐藏缩放插件
        aMap.setOnMapLoadedListener(this);
        aMap.setOnCameraChangeListener(this);

        geocodeSearch = new GeocodeSearch(activity);
        geocodeSearch.setOnGeocodeSearchListener(this);

        initViews();

        //设置mapView,poiListView初始高度
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The map gets half the screen height and the list starts at the same point below it. For
        // a 2000 px screen, the map is 1000 px and the list top margin is 1000.
        panelOffset = dm.heightPixels / 4;
        ViewGroup.LayoutParams lp = mapView.getLayoutParams();
        lp.height = panelOffset * 2;
        mapView.setLayoutParams(lp);
        ListView lv2 = poiListView;
        FrameLayout.LayoutParams lpm = (FrameLayout.LayoutParams) lv2.getLayoutParams();
        lpm.topMargin = panelOffset * 2;
        lv2.setLayoutParams(lpm);

        //设置poiListView
        resetMainPoi(null);
        poiList.add(mainPoi);
        poiAdapter = new SelectPoiAdapter(this, poiList);
        poiListView.setAdapter(poiAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLoc) {
        // Only the first fix is used, because the marker guard stops later ones. The client is
        // stopped and released after any callback.
        if (locationMarker == null) { //不让重复定位了
            longitude = amapLoc.getLongitude();
            latitude = amapLoc.getLatitude();
            mainPoi.setLat(latitude);
            mainPoi.setLng(longitude);
            mainPoi.setAddr(amapLoc.getAddress());
            LatLng pos = new LatLng(latitude, longitude);

            //计算一个小正方形区域的经纬度
            Projection projection = aMap.getProjection();
            Point posPoint = projection.toScreenLocation(pos);
            // Screen y grows downward, so (x-1, y+1) is the lower-left corner and (x+1, y-1) the
            // upper-right, the southwest-then-northeast order that LatLngBounds takes.
            Point pos1 = new Point(posPoint.x - 1, posPoint.y + 1);
            Point pos2 = new Point(posPoint.x + 1, posPoint.y - 1);
            LatLng latLng1 = projection.fromScreenLocation(pos1); //左下角
            LatLng latLng2 = projection.fromScreenLocation(pos2); //右上角
            visibleBounds = new LatLngBounds(latLng1, latLng2);

            View view = LayoutInflater.from(this).inflate(R.layout.icon_marker, null);
            ImageView markerPic = (ImageView) view.findViewById(R.id.marker_pic);
            markerPic.setBackgroundResource(R.drawable.location_marker);

            ViewGroup.LayoutParams layoutParams = markerPic.getLayoutParams();
            int markerSize = DensityUtils.dpToPx(this,18f);
            layoutParams.height = layoutParams.width = markerSize;
            markerPic.setLayoutParams(layoutParams);

            MarkerOptions marker = new MarkerOptions();
            marker.icon(BitmapDescriptorFactory.fromView(view));
            marker.position(pos);
            marker.anchor(0.5f, 0.5f);
            locationMarker = aMap.addMarker(marker);

            // Three levels below the map's maximum zoom. This move ends in onCameraChangeFinish,
            // which runs the first search at the fix.
            float zoom = aMap.getMaxZoomLevel() - 3;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom), 800, null);
        }
        //定位后关闭定位
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onMapLoaded() {
        //定位地图中心
        locationClient = new AMapLocationClient(this);
        locationClient.setLocationListener(this);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setInterval(2000);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        try {
            if (bitmap == null) {
                logDebug("截屏异常");
                return;
            }
            bitmap = scaleBitmap(bitmap);
            String imgPath = screenshotDir + File.separator + StringUtils.generateTimestampName() + ".jpg";
            boolean success = ImageHelper.saveBitmapToPath(bitmap, imgPath, 80);
            if (success) {
                logDebug("截屏成功");
                selectedPoi.setThumbnail(imgPath);
            } else {
                logDebug("截屏失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dismissProgressDialog();
            Intent intent=new Intent();
            intent.putExtra("EXTRA_SELECTDATA",selectedPoi);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap, int i) {
        //NOTHING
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
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        mapView.onSaveInstanceState(bundle);
    }
}

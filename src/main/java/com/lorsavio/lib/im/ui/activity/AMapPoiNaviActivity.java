/*
 * Shows a map with the user's live position and a destination marker built from the intent's
 * "EXTRA_NAVIDATA" PoiInfo, and draws a driving route between them on request. onCreate sets up
 * the map, the location dot style, the RouteSearch listener and the destination marker. Enabling
 * the location layer makes the map call activate, which starts a location client. Each successful
 * fix goes to onLocationChanged, which stores the coordinates and frames the camera once. The
 * navigate button sends an async drive query from the stored fix, and onDriveRouteSearched
 * replaces any drawn route with the first returned path.
 */
package com.lorsavio.lib.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.map.overlay.DrivingRouteOverlay;
import com.lorsavio.utils.DensityUtils;

public class AMapPoiNaviActivity extends BaseActivity implements AMapLocationListener,LocationSource, RouteSearch.OnRouteSearchListener{
	
	
	/**
	 * Alias for this, passed where the activity is needed as a Context.
	 */
	private AMapPoiNaviActivity self=this;
	private MapView mapView;
    private AMap aMap;
    private Marker poiMarker;
    /**
     * Supplied by the map in activate and cleared in deactivate; while null, fixes still update
     * the coordinates but the dot is not moved.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Created lazily in activate and released in deactivate or onDestroy; null means no client is
     * running.
     */
    private AMapLocationClient locationClient;
    /**
     * Last successful fix; both coordinates stay 0 until the first good callback, and the navigate
     * button checks for that.
     */
    private double longitude;
    private double latitude;
    private RouteSearch routeSearch;

	/**
	 * The route currently drawn; at most one is kept because each search result removes the
	 * previous one first.
	 */
	private DrivingRouteOverlay naviOverlay;
    
    /**
     * Destination from the intent; when null there is no marker, the name and address views keep
     * their layout defaults and the navigate button does nothing.
     */
    private PoiInfo poiInfo;
	
    /**
     * Cleared after the first good fix, so the camera is moved only once; later fixes only move
     * the dot and update the coordinates.
     */
    private boolean firstLocate=true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_navi_layout);
		
		mapView = (MapView) findViewById(R.id.panel_mapview);
        // MapView needs its own onCreate with the saved state before getMap is used; pause,
        // resume, save and destroy are forwarded the same way below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        //添加当前定位marker
        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        // The dot icon is rendered from the icon_marker layout with the image forced to 10 dp;
        // fromView turns the view into a bitmap, so sizing must happen before that call.
        LayoutInflater inflater=LayoutInflater.from(this);
    	View markerViewContainer=  inflater.inflate(R.layout.icon_marker, null);
    	ImageView markerImg=(ImageView) markerViewContainer.findViewById(R.id.marker_pic);
    	markerImg.setBackgroundResource(R.drawable.location_style);
    	ViewGroup.LayoutParams params=markerImg.getLayoutParams();
    	int itemWidth= DensityUtils.dpToPx(this, 10);
    	params.height=params.width=itemWidth;
    	markerImg.setLayoutParams(params);
    	myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromView(markerViewContainer));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setTrafficEnabled(false);
        // Registering this activity as the LocationSource before enabling the layer on the next
        // line lets the map call activate on it.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        routeSearch = new RouteSearch(this);//初始化route
        // Results arrive in the on...RouteSearched callbacks below; only drive queries are sent.
        routeSearch.setRouteSearchListener(this);
        poiInfo=(PoiInfo) getIntent().getSerializableExtra("EXTRA_NAVIDATA");
        if(poiInfo!=null){
        	//添加当前目标 marker
        	LayoutInflater inflater2=LayoutInflater.from(this);
        	View markerViewContainer2=  inflater2.inflate(R.layout.icon_marker, null);
        	ImageView markerImg2=(ImageView) markerViewContainer2.findViewById(R.id.marker_pic);
        	markerImg2.setBackgroundResource(R.drawable.location_select);
        	ViewGroup.LayoutParams params2=markerImg2.getLayoutParams();
        	int itemWidth2= DensityUtils.dpToPx(this, 40);
        	params2.height=params2.width=itemWidth2;
        	markerImg2.setLayoutParams(params2);
        	// Destination pin at 40 dp; anchor (0.5, 0.8) puts the coordinate at the horizontal
        	// centre, 80% down the icon, and zIndex 10 keeps it above overlays with lower zIndex.
        	MarkerOptions options=new MarkerOptions();
        	options.icon(BitmapDescriptorFactory.fromView(markerViewContainer2));
        	options.position(new LatLng(poiInfo.getLat(), poiInfo.getLng()));
        	options.zIndex(10);
        	options.anchor(0.5f, 0.8f);
        	poiMarker=aMap.addMarker(options);
        }
		initViews();
	}
	
	private void initViews(){
		TopBar topbar=(TopBar) findViewById(R.id.topbar);
		TextView nameView=(TextView) findViewById(R.id.poi_nameview);
		TextView addrView=(TextView) findViewById(R.id.poi_addrview);
		ImageView naviView=(ImageView) findViewById(R.id.poi_navibtn);
		topbar.setTitle("位置信息");
		if(poiInfo!=null){
			String name= poiInfo.getName();
			String addr= poiInfo.getAddr();
			nameView.setText(name);
			// A null or empty address hides the row instead of leaving a blank line.
			if(TextUtils.isEmpty(addr)){
				addrView.setVisibility(View.GONE);
			}else{
				addrView.setText(addr);
			}
		}
		topbar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void rightBtnClick() {
			}
			
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}
		});
		
		naviView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Needs a stored fix (coordinates start at 0) and a destination; otherwise the tap
				// is ignored with no message. The progress dialog opens only when a query is
				// really sent and is closed in onDriveRouteSearched.
				if(latitude>0 &&longitude>0 && poiInfo!=null ){
					showProgress("加载行程中...");
					LatLonPoint sourcePoint=new LatLonPoint(latitude, longitude);
					LatLonPoint mDestinationPoint=new LatLonPoint(poiInfo.getLat(),poiInfo.getLng());
		    		RouteSearch.FromAndTo fromAndTo=new RouteSearch.FromAndTo(sourcePoint,mDestinationPoint);
		    		RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		    		// Returns at once; the result comes back in onDriveRouteSearched.
		    		routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
        // Releases the client as deactivate does; the null check skips this when deactivate has
        // already released it.
        if(null != locationClient){
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
  		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(self);
            //设置定位回调监听
            locationClient.setLocationListener(this);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Continuous mode with a 5000 ms interval, so a callback arrives about every 5
            // seconds.
            mLocationOption.setInterval(5000);//设置定位时间间隔
            //设置定位参数
            locationClient.setLocationOption(mLocationOption);
            //启动定位
            locationClient.startLocation();
        }
	}

	@Override
	public void deactivate() {
        // Stops and destroys the client and nulls it, so the next activate builds a fresh one.
        locationListener = null;
        if(locationClient != null){
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
        // Coordinates are copied on every successful callback, so a route search always starts
        // from the latest fix.
        if(amapLocation==null || amapLocation.getErrorCode()!=0){
        	// A failed fix leaves the old coordinates and firstLocate untouched, so camera framing
        	// waits for the first good fix.
        	return;
        }
        longitude=amapLocation.getLongitude();
        latitude=amapLocation.getLatitude();
        if(locationListener !=null){
        	locationListener.onLocationChanged(amapLocation);// 显示系统小蓝点
        }
        // With a destination, the camera fits both points with 100 px padding; without one, it
        // animates over 800 ms to the fix at three levels below the maximum zoom, e.g. zoom 16
        // when the maximum is 19.
        if(firstLocate){
        	LatLng currLatLng=new LatLng(latitude, longitude);
        	if(poiMarker!=null){
        		LatLngBounds.Builder builder=new LatLngBounds.Builder();
            	builder.include(currLatLng);
            	builder.include(poiMarker.getPosition());
            	LatLngBounds latLngBounds= builder.build();
            	// moveCamera jumps without animation, unlike the animateCamera branch.
            	aMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
        	}else{
        		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, aMap.getMaxZoomLevel()-3), 800, null);
        	}
    		firstLocate=false;
        }
	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int resCode) {
		// The dialog closes and the old route is removed before the result is checked, so a failed
		// search also leaves the map with no route.
		dismissProgressDialog();
		if(naviOverlay!=null){
			naviOverlay.removeFromMap();
			naviOverlay = null;
		}
		if (resCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				// Only the first returned path is drawn.
				DrivePath path=result.getPaths().get(0);
				naviOverlay = new DrivingRouteOverlay(self, aMap, path,result.getStartPos(),result.getTargetPos(),null);
				naviOverlay.addToMap();
				naviOverlay.zoomToSpan();
		
			} else {
				// Success code but no path in the result.
				CommonTools.showToast(self,"路线导航失败！" , 2);
			}
		} else {
			// Any non-success code is reported as a network failure.
			CommonTools.showToast(self,	"网络异常，路线导航失败！", 2);
		}
	}

	@Override
	public void onRideRouteSearched(RideRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult arg0, int arg1) {
		
	}
}

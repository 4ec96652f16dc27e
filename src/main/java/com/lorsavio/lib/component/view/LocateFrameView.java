/*
 * Shows a location panel that fills itself from a device location fix or from a place picked on a
 * map, optionally with an embedded AMap map and marker. initView inflates the layout, reads the
 * XML attributes, sets up the map and margins, and makes a tap on the frame call startLocate.
 * startLocate clears cached values and asks LocateManager for a fix, which is delivered to
 * MyReceiveListenner. Both that receiver and handlePoiResult pass coordinates through setLocation,
 * keep a LocationInfo and notify AfterLocateListener. The host must hand activity results to
 * handlePoiResult and forward its lifecycle to the map* methods while the map is shown.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.map.AMapSelectPoiActivity;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.tool.map.overlay.MarkerFactory;
import com.lorsavio.lib.tool.util.AnimationFactory;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;

public class LocateFrameView extends RelativeLayout implements AMap.OnMapLoadedListener, AMap.OnMapClickListener {
    private Context context;
    private View frameView,labelLayout,dividerView,mapLayout;
    private LinearLayout panel;
    private ImageView progressBar;
    private TextView loadingText,labelView,contentView,contentBtn,contentBtn2,leftLabel;
    private RotateAnimation loadingAnimation;
    private MapView mapView;
    private AMap aMap;

    private ViewGroup mapContainer;
    /**
     * Coordinates are kept as strings; null means no location, and startLocate resets them to
     * null.
     */
    private String lng = null;
    private String lat = null;
    private String locationType = null;
    private String address = null;
    /**
     * -1 marks direction and speed as unknown until a fix arrives.
     */
    private double direction = -1;
    private float speed = -1f;
    private String province;
    private String city;
    private String district;
    private String street;
    private String poi;
    private boolean hasDetailAddress;
    /**
     * Last fix or picked place; startLocate does not clear it, so getGeohash can return the
     * previous fix while a new one is pending.
     */
    private LocationInfo locationInfo;
    /**
     * Passed when launching the POI picker and compared in handlePoiResult, so two views sharing
     * one code would both accept the same result.
     */
    private int requestCode=0;
    private boolean canLocate=true; // 可定位的
    private boolean showMap=false;
    private boolean mapInited=false;
    private double defaultLat,defaultLng; // 地图默认经纬度
    private boolean autoLocate=false; // 自动定位
    private boolean cardMode=true; // 卡片式
    private boolean readOnly;
    private boolean canClickMapJump=true; // 地图是否可以跳转
    private AfterLocateListener afterLocateListener;
    private BeforeLocateListener beforeLocateListener;
    private OnGotoActionListener gotoActionListener;
    private String labelText;
    private Marker locationMarker;

    public LocateFrameView(Context context){
        this(context, null);
    }

    public LocateFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initView(attrs);
    }
    
	private void initView(AttributeSet attrs){
	    LayoutInflater.from(context).inflate(R.layout.config_locate_frame, this);
	    frameView=findViewById(R.id.location_frame);
        panel = (LinearLayout) findViewById(R.id.panel_locateframe);
        loadingText=(TextView) findViewById(R.id.app_loadgps);
        progressBar = (ImageView) findViewById(R.id.app_progressbar);
        labelLayout=findViewById(R.id.labelLayout);
	    labelView = (TextView) findViewById(R.id.panel_label);
	    contentView = (TextView) findViewById(R.id.panel_content);
	    contentBtn = (TextView) findViewById(R.id.panel_btn);
        contentBtn2 = (TextView) findViewById(R.id.panel_content2);
        dividerView=findViewById(R.id.dividerView);
        mapLayout=findViewById(R.id.mapLayout);
        mapView=(MapView) findViewById(R.id.panel_mapview);
        leftLabel=(TextView) findViewById(R.id.left_label);
		if(attrs!=null){
            TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.LocateFrameView);
			//设置是否卡片模式
            cardMode=a.getBoolean(R.styleable.LocateFrameView_cardMode,true);
			//设置是否显示地图
            showMap=a.getBoolean(R.styleable.LocateFrameView_showMap,false);
			//标头颜色
            int labelColor = a.getColor(R.styleable.LocateFrameView_locateLabeltextColor, Color.BLACK);
            labelView.setTextColor(labelColor);
			//标头字体大小
            float labelSize = a.getDimensionPixelSize(R.styleable.LocateFrameView_locateLabeltextSize, 0);
            // The attribute is read in pixels and converted to sp, because setTextSize(float)
            // takes sp; a missing or zero value falls back to 14sp.
            if(labelSize==0){
                labelSize=14f;
            }else{
                labelSize= DensityUtils.pxToSp(context,labelSize);
            }
            labelView.setTextSize(labelSize);
			//标头文本
            labelText = a.getString(R.styleable.LocateFrameView_locateLabeltext);
            // An empty label hides the whole label row.
            if(TextUtils.isEmpty(labelText)){
                labelLayout.setVisibility(View.GONE);
            }else{
                labelView.setText(labelText);
                labelLayout.setVisibility(View.VISIBLE);
            }

            a.recycle();
        }

		if(showMap){
		    mapLayout.setVisibility(View.VISIBLE);
		    mapView.setVisibility(View.VISIBLE);
		    initMap();
        }else{
            mapLayout.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }

		//设置边距
        applyMargins();

        frameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while locating is disabled or the view is read-only; the before
                // listener runs only when locating will start.
                if(!canLocate || readOnly){
                    return;
                }
                if(beforeLocateListener!=null){
                    beforeLocateListener.beforeLocate();
                }
                startLocate();
            }
        });

        if(autoLocate && !showMap && !readOnly){
            startLocate();
        }
    }

    /**
     * Card mode insets the panel 20dp left and right and 15dp top and bottom. Flat mode paints the
     * frame background, zeroes the frame's horizontal margins and drops the panel's vertical
     * margins when labelText is empty.
     */
    private void applyMargins() {
	    LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) panel.getLayoutParams();
        RelativeLayout.LayoutParams params2=(RelativeLayout.LayoutParams)frameView.getLayoutParams();
        int v_space= DensityUtils.dpToPx(context,15);
        int h_space= DensityUtils.dpToPx(context,20);
	    if(cardMode){
            params.leftMargin=h_space;
            params.rightMargin=h_space;
            params.bottomMargin=v_space;
            params.topMargin=v_space;
        }else{
            frameView.setBackgroundResource(R.color.panelbg_normal);
            params2.leftMargin=0;
            params2.rightMargin=0;
            params.leftMargin=h_space;
            params.rightMargin=h_space;
            if(TextUtils.isEmpty(labelText)){
                params.topMargin=0;
                params.bottomMargin=0;
            }else{
                params.bottomMargin=v_space;
                params.topMargin=v_space;
            }
        }
        frameView.setLayoutParams(params2);
        panel.setLayoutParams(params);
    }

    public void setCardMode(boolean cardMode){
	    this.cardMode=cardMode;
	    applyMargins();
    }

    private void updateMapVisibility(){
        if(showMap){
            initMap();
            mapLayout.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
        }else{
            mapLayout.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }
    }

    private void initMap(){
        // Runs once; later calls, such as from setShowMap, keep the existing map and its
        // listeners.
        if(!mapInited){
            aMap=mapView.getMap();
            aMap.setMapType(1);// 标准地图
            aMap.setTrafficEnabled(false);// 不显示实时交通状况
            aMap.setMyLocationEnabled(false);// 不显示定位层
            aMap.getUiSettings().setMyLocationButtonEnabled(false);//设置默认定位按钮是否显示
            aMap.setOnMapLoadedListener(this);// 关于地图加载完成。
            aMap.setOnMapClickListener(this);
            mapInited=true;
        }
    }

    private void showMarker(LatLng latLng){
        // The first call creates the marker and later calls move it, so this field holds the only
        // location marker. The camera zooms to three levels below the map's maximum, for example
        // 17 when the maximum is 20, animated over 800 ms.
        if(locationMarker==null){
            MarkerOptions markerOptions = MarkerFactory.createMarkerOptions(context, latLng, null);
            locationMarker=aMap.addMarker(markerOptions);
        }else{
            locationMarker.setPosition(latLng);
        }
        // 移动地图镜头到定位点
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getMaxZoomLevel() - 3f), 800L, null);
    }


    public void setLocation(String lng, String lat, String addr){
        this.address=addr;
        this.lat=lat;
        this.lng=lng;
        // An empty address shows a prompt; this method only ever sets hasDetailAddress to true and
        // never clears it.
        if(TextUtils.isEmpty(this.address)){
            this.loadingText.setText("请定位...");
        }else{
            this.loadingText.setText(this.address);
            hasDetailAddress=true;
        }
        this.loadingText.setGravity(Gravity.START);

        // The marker is placed only when the map is shown and the values pass needsLocate, so a
        // coordinate below 5 or a missing address draws nothing.
        if(showMap && !needsLocate()){
            showMarker(new LatLng(NumberUtil.parseDouble(this.lat),NumberUtil.parseDouble(this.lng)));
        }
    }

    /**
     * 经纬度或地址为空，或经纬度小于5时视为需要定位
     */
    public boolean needsLocate(){
        if(TextUtils.isEmpty(lat)){
            return true;
        }
        if(TextUtils.isEmpty(lng)){
            return true;
        }
        if(TextUtils.isEmpty(address)){
            return true;
        }
        // Example: lat 39.9 with lng 4.5 still counts as needing a location because the longitude
        // is below 5.
        return NumberUtil.parseDouble(lat)<5 || NumberUtil.parseDouble(lng)<5;
    }

    /**
     * 开始定位
     */
    public void startLocate() {
        // Shows the loading message centered and spins the progress icon; the animation is created
        // once and reused.
        this.loadingText.setText(context.getString(R.string.loading));
        this.loadingText.setGravity(Gravity.CENTER);

        this.progressBar.setVisibility(VISIBLE);
        if (this.loadingAnimation == null) {
            this.loadingAnimation = AnimationFactory.createRotateAnimation();
        }
        this.progressBar.startAnimation(this.loadingAnimation);

        // Clears cached results so the getters return null or -1 until MyReceiveListenner gets the
        // new fix.
        lng = null;
        lat = null;
        locationType = null;
        address = null;
        speed = -1;
        direction = -1;
        province=null;
        city=null;
        district=null;
        street=null;
        poi=null;

        // A new receiver instance is passed on every call.
        LocateManager.INSTANCE.startMainLocationClient(new MyReceiveListenner());
    }

	////////////////////////////////////以下为getter方法///////////////////////////////////////////
    public String getCity() {
        return city;
    }
    public String getDistrict() {
        return district;
    }

    public String getGeohash() {
        if(locationInfo==null){
            return null;
        }
        return locationInfo.getGeohash();
    }

    public String getPoi() {
        return poi;
    }

    public String getProvince() {
        return province;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean hasDetailAddr(){
        return hasDetailAddress;
    }

    public String getStreet() {
        return street;
    }

    public String getmAddr() {
        return this.address;
    }


    public double getmDirection() {
        return this.direction;
    }

    public String getmLat() {
        return this.lat;
    }

    public String getmLng() {
        return this.lng;
    }

    public String getmLocationType() {
        return this.locationType;
    }

    public float getmSpeed() {
        return this.speed;
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    // Acts only with the map shown and a container set. Any event but ACTION_UP stops the
	    // container from intercepting, so it does not take over map drags, and UP hands control
	    // back. Returning false leaves events with the children.
	    if(showMap && mapContainer!=null) {
	        if (ev.getAction() == MotionEvent.ACTION_UP) {
	            mapContainer.requestDisallowInterceptTouchEvent(false);
            } else {
                mapContainer.requestDisallowInterceptTouchEvent(true);
            }
        }
	    return false;
	}

    @Override
    public void onMapClick(LatLng latLng) {
        // No picker opens when map jumping is disabled or the view is read-only.
        if(!canClickMapJump){
            return;
        }
        if(readOnly){
            return;
        }
        //移动到地点搜索点
        Intent intent = new Intent(context, AMapSelectPoiActivity.class);
        intent.putExtra("extra_type", 1);

        // Without a goto listener the context must be an Activity, because it is cast to start the
        // picker for a result.
        if(gotoActionListener!=null){
            gotoActionListener.gotoAction(intent,requestCode);
        }else {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onMapLoaded() {
	    // The default center is used only when both values are above 0; the camera uses zoom 10
	    // with 30 degree tilt and bearing.
	    if(defaultLat>0 && defaultLng>0){
	        LatLng defaultLatLng=new LatLng(defaultLat,defaultLng);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(defaultLatLng, 10f, 30f, 30f));
            aMap.moveCamera(cameraUpdate);
        }
        // In map mode, automatic locating starts here after the map has loaded, which is why
        // setAutoLocate skips it when showMap is true.
        if(autoLocate && !readOnly){
            startLocate();
        }
    }

    public void handlePoiResult(int requestCode, int resultCode, Intent data){
        // Results with another request code or with no data are ignored.
        if(requestCode==this.requestCode){
            if(data != null) {
                PoiInfo info = (PoiInfo) data.getSerializableExtra("EXTRA_SELECTDATA");
                double lat = info.getLat();
                double lng = info.getLng();
                String address=info.getAddr();

                // The coordinates become strings so the picked place goes through setLocation like
                // a fix; province, city, district, street and poi keep their earlier values.
                String poiLat = String.valueOf(lat);
                String poiLng = String.valueOf(lng);

                //统一设置
                setLocation(poiLng,poiLat,address);

                // Reuses the existing LocationInfo when there is one, so the listener may receive
                // the same object as in an earlier callback.
                if(locationInfo==null){
                    locationInfo=new LocationInfo(poiLat,poiLng,address);
                }else{
                    locationInfo.setLat(poiLat);
                    locationInfo.setLng(poiLng);
                    locationInfo.setAddress(address);
                }
                //回调接口
                if(afterLocateListener!=null){
                    afterLocateListener.onLocated(locationInfo);
                }
            }
        }
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setCanLocate(boolean canLocate){
        this.canLocate=canLocate;
    }

    public void setShowMap(boolean showMap) {
        this.showMap = showMap;
        updateMapVisibility();
    }

    /**
     * 设置地图中心默认经纬度, 如果经度或纬度中有一个不大于0，将不使用自定义设置，否则使用自定义设置
     */
    public void setDefaultLat(double defaultLat) {
        // Read only in onMapLoaded, so it must be set before the map finishes loading.
        this.defaultLat = defaultLat;
    }
    public void setDefaultLng(double defaultLng) {
        this.defaultLng = defaultLng;
    }

    public void setContent(String content){
        if(TextUtils.isEmpty(content)){
            contentView.setVisibility(GONE);
        }else{
            contentView.setText(content);
            contentView.setVisibility(VISIBLE);
        }
    }
    public void setAutoLocate(boolean autoLocate) {
        this.autoLocate = autoLocate;
        // Starts right away only without a map and when not read-only.
        if(autoLocate && !showMap && !readOnly){
            startLocate();
        }
    }

    public void setLabel(String label){
        labelLayout.setVisibility(View.VISIBLE);
        labelView.setText(label);
        // The divider under the label appears only in card mode; labelText, which decides the
        // flat-mode margins, is left unchanged.
        if(cardMode){
            dividerView.setVisibility(View.VISIBLE);
        }
    }
    public void setLabel(Spanned label){
        labelLayout.setVisibility(View.VISIBLE);
        labelView.setText(label);
        if(cardMode){
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftLabel(String text){
	    leftLabel.setVisibility(View.VISIBLE);
	    leftLabel.setText(text);
    }

    public void setContentBtnOnClickListener(OnClickListener onClickListener){
        contentBtn.setOnClickListener(onClickListener);
    }

    /**
     * Shows or hides the button and the second content text together.
     */
    public void setContentBtnVisible(boolean visible){
        if(visible){
            contentBtn.setVisibility(VISIBLE);
            contentBtn2.setVisibility(VISIBLE);
        }else{
            contentBtn.setVisibility(GONE);
            contentBtn2.setVisibility(GONE);
        }
    }
    public void setmListener(AfterLocateListener mListener) {
        this.afterLocateListener = mListener;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setMapContainerView(ViewGroup view){
        this.mapContainer=view;
    }

    public void setBeforeLocateListener(BeforeLocateListener beforeLocateListener) {
        this.beforeLocateListener = beforeLocateListener;
    }

    public void setCanClickMapJump(boolean canClickMapJump){
        this.canClickMapJump=canClickMapJump;
    }

    public void setLabelColorId(@ColorRes int colorId){
        int labelColor = context.getResources().getColor(colorId);
        labelView.setTextColor(labelColor);
    }

    public void setLabelColor(@ColorInt int labelColor){
        labelView.setTextColor(labelColor);
    }

    public void setLabelSize(float size){
        labelView.setTextSize(size);
    }

    public void setGotoActionListener(OnGotoActionListener listener){
        this.gotoActionListener=listener;
    }

    public void setVerticalMargin(int margin){
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)frameView.getLayoutParams();
        // margin is in dp; the same value goes to the top and bottom of the frame.
        params.topMargin=params.bottomMargin= DensityUtils.dpToPx(context,margin);
        frameView.setLayoutParams(params);
    }

    public void setTextSize(float size){
	    loadingText.setTextSize(size);
    }

	private class MyReceiveListenner implements LocationReceiver {

		@Override
		public void onReceive(LocationInfo info) {
		    if(DebugLog.enabled){
		        DebugLog.logInfo("LocateFrameView",info.toString());
            }

            // Keeps a clone of the received info as locationInfo, while the listener is handed the
            // original info object.
            locationInfo=info.clone();

		    direction=info.getDirection();
		    speed=info.getSpeed();
            locationType=info.getType();
            province=info.getProvince();
            city=info.getCity();
            district=info.getDistrict();
            street=info.getStreet();
            poi=info.getPoi();
            hasDetailAddress=info.isHasDetailAddr();

		    // Clears the loading animation from the progress icon once a fix arrives.
		    if(progressBar!=null){
		        progressBar.setAnimation(null);
                if(progressBar.getAnimation()!=null){
                    progressBar.getAnimation().cancel();
                }
            }
		    // 设置提示
            setLocation(info.getLng(),info.getLat(),info.getAddress());
            // Set again after setLocation because setLocation turns the flag on for any non-empty
            // address; this restores the value reported with the fix.
            hasDetailAddress=info.isHasDetailAddr();

            if(afterLocateListener!=null){
                afterLocateListener.onLocated(info);
            }
		}
	}

	public void mapSaveState(Bundle savedInstanceState){
        // Each map lifecycle call is forwarded only while showMap is true, so the host should call
        // these in step with its own lifecycle.
        if(showMap){
            if(mapView!=null){
                mapView.onSaveInstanceState(savedInstanceState);
            }
        }
    }

    public void mapCreate(Bundle savedInstanceState){
        if(showMap){
            if(mapView!=null){
                mapView.onCreate(savedInstanceState);
            }
        }
    }

    public void mapResume(){
        if(showMap){
            if(mapView!=null){
                mapView.onResume();
            }
        }
    }

    public void mapPause(){
        if(showMap){
            if(mapView!=null){
                mapView.onPause();
            }
        }
    }

    public void mapDestroy(){
        if(showMap){
            if(mapView!=null){
                mapView.onDestroy();
            }
        }
    }

    public interface AfterLocateListener{
        public void onLocated(LocationInfo info);
    }

    public interface BeforeLocateListener{
        public void beforeLocate();
    }

    /**
     * Lets the host start the POI picker itself; the result must still reach handlePoiResult with
     * the same request code.
     */
    public interface OnGotoActionListener{
        public void gotoAction(Intent intent, Integer requestCode);
    }
}

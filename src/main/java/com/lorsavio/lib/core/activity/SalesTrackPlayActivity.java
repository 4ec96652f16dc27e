/*
 * Shows one user's location track for a chosen day on an AMap map, and can replay it with an
 * animated marker. Once the map loads, queryTrack fetches the records for userId and the date
 * shown in dateText. Every record goes into trackItems for the side list, but only records with
 * valid coordinates reach addMarkers, which fills latLngs and passes them to drawPolyline.
 * startPlayback animates a SmoothMoveMarker along latLngs, and stopPlayback removes it. Picking a
 * date, or a user in TrackPlayActivity, runs the query again, which first clears the map and both
 * lists.
 */
package com.lorsavio.lib.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.locate.util.GeoDistanceUtil;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轨迹回放
 */
public class SalesTrackPlayActivity extends BaseActivity implements AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener{

	/**
	 * Needs the activity lifecycle calls: initMap forwards onCreate, and the overridden onResume,
	 * onPause and onDestroy forward the rest.
	 */
	private MapView mapView = null;
	private AMap aMap;
	/**
	 * Last polyline drawn; startPlayback treats null as meaning no track has been drawn yet.
	 */
	private Polyline polyline;
	
	private Context context = this;
	/**
	 * One map per record the server returned, valid or not, with keys lat, lng, address and time
	 * plus an {isEmpty} flag; this list is the adapter's backing data.
	 */
	private List<Map<String,String>> trackItems = new ArrayList<Map<String,String>>();
	
	/**
	 * Coordinates of valid records only, in server order; they feed both the polyline and the
	 * playback path.
	 */
	private List<LatLng> latLngs = new ArrayList<LatLng>();
	private CommonAdapter<Map<String, String>> trackAdapter;
	private ListView panelListView;
	private TextView dateText;
	
	private TextView timelistLabel;
	private TextView timelistDivider;
	private ImageView closeIcon;
	private TextView locTimeSegmentLabel;//定位时间段
	
	/**
	 * Non-null only while a playback marker exists; stopPlayback sets it back to null.
	 */
	private SmoothMoveMarker smoothMoveMarker;
	
	/**
	 * Flipped by the first right top-bar text and forced to false by the close icon;
	 * updatePanelVisibility applies it to the panel views.
	 */
	private boolean panelVisible;
	/**
	 * Starts as the launching intent's id extra and is replaced by the id returned from the track
	 * selector.
	 */
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales_trackplay);
		userId = getIntent().getStringExtra("id");
		// Map setup failures are printed and swallowed so that initViews still runs.
		try
		{
			initMap(savedInstanceState);
		}catch(Exception e){
			e.printStackTrace();
		}
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	private void drawPolyline(List<LatLng> latLngList){
		// The polyline is added even for an empty list; the early return below only skips fitting
		// the camera, which needs at least one point.
		polyline = aMap.addPolyline(new PolylineOptions()
		.setCustomTexture(BitmapDescriptorFactory
				.fromResource(R.drawable.custtexture))
		.addAll(latLngList)
		.useGradient(true)
		.width(14));
	
        if (latLngList.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngList) {
            builder.include(latLng);
        }
        LatLngBounds bounds = builder.build();
        // Moves the camera so that every point fits in view, with a padding of 50.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

	@Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

	
	private void queryTrack(){

		// Request body: the user id and the date exactly as it is shown in dateText.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("userid", userId);
		jsonObject.put("querydate", dateText.getText().toString());
		
		NetResultParser parser = new NetResultParser(this);
		parser.setSuccessCallback(new SuccessCallback() {
			@Override
			public void doWhenSucc(String result) {
				// Clearing the map removes earlier markers and polylines, so a new query never
				// draws on top of the previous track.
				aMap.clear();
				trackItems.clear();
				latLngs.clear();
				List<Map<String, String>> gpslist = new ArrayList<Map<String, String>>();
				JSONArray jsonArray = JSON.parseArray(result);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					String lat = jsonObj.getString("lat");
					String lng = jsonObj.getString("lng");
					String address = jsonObj.getString("address");
					String time = jsonObj.getString("time");
					map.put("lat", lat);
					map.put("lng", lng);
					map.put("address", address);
					map.put("time", time);

					// Records that fail the coordinate check are still listed, flagged
					// {isEmpty}=true so the list colours them differently, but they get no marker
					// and no polyline point.
					if(GeoDistanceUtil.areCoordsValid(lat,lng)){
						map.put("{isEmpty}", "false");
						gpslist.add(map);
					}
					else{
						map.put("{isEmpty}", "true");
					}

					trackItems.add(map);
				}
				// The toast fires only when the server returned no records at all; if every record
				// is invalid, addMarkers runs with an empty list and draws nothing visible.
				if(trackItems.isEmpty()){
					CommonTools.showErrorToast(context, "无轨迹线路");
				}
				else{
					addMarkers(gpslist);
				}
				// The adapter wraps trackItems directly, so notifying it is enough to refresh the
				// list.
				trackAdapter.notifyDataSetChanged();
			}
		});
		NetWorkMgr.INSTANCE.execGet("mobi2", "get_gis_track_log", jsonObject, parser, null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	private void addMarkers(List<Map<String, String>> mapLists){
		BitmapDescriptor bdStart = BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker_start);
		BitmapDescriptor bdEnd = BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker_end);
		BitmapDescriptor bdCar = BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker_location);
		
		// Icon is chosen by index: with 3 valid points, index 0 gets the start icon, 1 the
		// location icon and 2 the end icon; a single point gets the start icon because the first
		// branch wins.
		int size = mapLists.size();
		for(int i=0; i< size; i++){
			Map<String, String> map = mapLists.get(i);
			// The time field is parsed as a long and formatted by DateUtil for the marker title.
			long locTimeInLong = NumberUtil.parseLong(map.get("time"));
			String time = DateUtil.formatDateTimeMillis(locTimeInLong);
			LatLng targetLat = new LatLng(Double.valueOf(map.get("lat")),Double.valueOf(map.get("lng")));
			latLngs.add(targetLat);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(targetLat);//设置Marker的位置，要求是LatLng类型的数据
			// The title doubles as the info-window text: the adapter in initMap displays it, and
			// onMarkerClick ignores markers without it.
			markerOptions.title("地址:"+map.get("address") + "\n时间:"+ time);//设置Marker提示信息
			markerOptions.perspective(true);
			markerOptions.setFlat(false);//设置Marker是否是平的
			if(i==0){
				markerOptions.icon(bdStart);
			}
			else if(i==size -1){
				markerOptions.icon(bdEnd);
			}
			else{
				markerOptions.icon(bdCar);
			}
			aMap.addMarker(markerOptions);
		}
		// queryTrack cleared latLngs before this call, so the polyline holds only this query's
		// points.
		drawPolyline(latLngs);
	}
	private void initMap(Bundle savedInstanceState){
		mapView = (MapView) findViewById(R.id.map);
		
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
        aMap.getUiSettings().setZoomControlsEnabled(false); //设置缩放按钮不显示
        
        // Because getInfoWindow supplies the whole window, getInfoContents just returns null; one
        // inflated view is reused for every marker, and only its text is replaced.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            private View infoWindow = null;
            
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
            @Override
            public View getInfoWindow(Marker marker) {
                if(infoWindow == null) {
                    infoWindow = LayoutInflater.from(SalesTrackPlayActivity.this).inflate(
                            R.layout.common_marker_infowindow2, null);
                }
                TextView panelContent = (TextView) infoWindow.findViewById(R.id.panel_content);
                panelContent.setText(marker.getTitle());
                return infoWindow;
            }
        });
	}
	
	private void initViews()
	{
		TopBar topBar = (TopBar)findViewById(R.id.bar);
		TextView rightTxt = topBar.getRightTextView();
		TextView right2Txt = topBar.getRightTextView2();
		ImageView startIcon = (ImageView) findViewById(R.id.start);
		ImageView restartIcon = (ImageView) findViewById(R.id.restart);
		timelistLabel = (TextView) findViewById(R.id.timelist_label);
		timelistDivider = (TextView) findViewById(R.id.timelist_divider);
		closeIcon = (ImageView) findViewById(R.id.close_icon);
		panelListView = (ListView) findViewById(R.id.panel_listview);
		dateText = (TextView) findViewById(R.id.date);
		
		topBar.setTitle("轨迹回放");
		topBar.setRightVisible(true);
		topBar.setRightTextVisible(true);
		topBar.setRightText("时间");
		topBar.setRightText2("列表");
        dateText.setText(TimeUtil.getCurrentDate());
		topBar.setTopBarClickListener(new TopBarClickListener() {
			
			@Override
			public void rightBtnClick() {
				
			}
			
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}
		});
		// The first right text shows or hides the time-list panel.
		rightTxt.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				panelVisible = !panelVisible;
				updatePanelVisibility();
			}
		});
		closeIcon.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				panelVisible = false;
				updatePanelVisibility();
			}
		});
		// The second right text opens TrackPlayActivity to pick another user; the result comes
		// back in onActivityResult.
		right2Txt.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				openTrackSelector();
			}
		});
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		// Start replays the current track; restart only stops the playback and removes the moving
		// marker.
		startIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayback();
			}
		});
		restartIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayback();
			}
		});
		// Each row shows the record's formatted time; rows flagged {isEmpty}=true get a different
		// text colour from rows with valid coordinates.
		trackAdapter = new CommonAdapter<Map<String, String>>(this,
				R.layout.item_content_simple, trackItems) {

			@Override
			protected void convert(ViewHolder holder, Map<String, String> item,
					int position) {
				TextView itemText = (TextView) holder.getView(R.id.item_content);
				String timeStr = item.get("time");
				if( "true".equals(item.get("{isEmpty}")) )
				{
					itemText.setTextColor(0xFFFE5A5A);
				}
				else
				{
					itemText.setTextColor(0xFF157EFB);
				}
				String time_millis = DateUtil.formatDateTimeMillis(NumberUtil.parseLong(timeStr));
				itemText.setText(time_millis);
			}
		};
		panelListView.setAdapter(trackAdapter);
		locTimeSegmentLabel = (TextView) findViewById(R.id.loc_time_segment_label);
		// When locate time segments are enabled, reads the stored window from locatetimeinfo and
		// shows it as start~end; with no stored row, the label keeps only its prefix.
		if( ProjectUtil.isLocateTimeSegmentEnabled() ){
			locTimeSegmentLabel.setVisibility(View.VISIBLE);
			//设置定位时间段
			String sql = "select * from locatetimeinfo";
			Map<String, String> map = DbOperations.getUniqueMap(sql, null);
			String time = "";
			if( map != null ) {
				int startHour = NumberUtil.parseInt(map.get("starthour"));
				int startMinute = NumberUtil.parseInt(map.get("startminute"));
				int endHour = NumberUtil.parseInt(map.get("endhour"));
				int endMinute = NumberUtil.parseInt(map.get("endminute"));
				String startTime = DateUtil.formatHourMinute(startHour, startMinute);
				String endTime = DateUtil.formatHourMinute(endHour, endMinute);
				time = startTime+"~"+endTime;
			}
			locTimeSegmentLabel.setText("定位时间段:"+time);
		}
	}
	
	private void updatePanelVisibility() {
		if( panelVisible )
		{
			timelistLabel.setVisibility(View.VISIBLE);
			timelistDivider.setVisibility(View.VISIBLE);
			panelListView.setVisibility(View.VISIBLE);
			closeIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			timelistLabel.setVisibility(View.GONE);
			timelistDivider.setVisibility(View.GONE);
			panelListView.setVisibility(View.GONE);
			closeIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Date-only picker (year, month and day columns) that opens on today rather than on the date
	 * in dateText; choosing a date writes it as yyyy-MM-dd and reruns queryTrack.
	 */
	private void showDatePicker(){
		com.bigkoo.pickerview.builder.TimePickerBuilder pvTime = new com.bigkoo.pickerview.builder.TimePickerBuilder(context, new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date,View v) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String timestring = sdf.format(date);
				dateText.setText(timestring);
				queryTrack();
			}
		});
		
		//时间选择器
		pvTime.isCyclic(false);
		// Both ends of the range keep today's month and day; only the year is changed.
		Calendar startDate = Calendar.getInstance();
		startDate.set(Calendar.YEAR, 2017);
		Calendar endDate = Calendar.getInstance();
		endDate.set(Calendar.YEAR, 2050);
		pvTime.setRangDate(startDate, endDate);
		pvTime.setType(new boolean[]{true, true, true, false, false, false});
		Calendar selectDate = Calendar.getInstance();
		pvTime.setDate(selectDate);
		pvTime.build().show();
	}
	
	//开始播放轨迹
	private void startPlayback() {
		// Refuses to play before a track is drawn, or when no record had valid coordinates.
		if (trackItems.isEmpty() || polyline == null || latLngs == null || latLngs.isEmpty()) {
			CommonTools.showErrorToast(context, "无轨迹线路");
			return;
		}
		// Stopping first ensures that only one moving marker exists at a time.
		stopPlayback();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng latLng : latLngs) {
			builder.include(latLng);
		}
		LatLngBounds bounds = builder.build();
		aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_person);
		smoothMoveMarker = new SmoothMoveMarker(aMap);
		smoothMoveMarker.setDescriptor(descriptor);
		smoothMoveMarker.setPoints(latLngs);
		// The whole path is covered in a total of 5 seconds, however many points it has.
		smoothMoveMarker.setTotalDuration(5);
		smoothMoveMarker.startSmoothMove();
	}
	private void stopPlayback() {
		// Repeated calls return early once the field has been cleared.
		boolean running = smoothMoveMarker != null;
		if (!running) {
			return;
		}
		smoothMoveMarker.stopMove();
		Marker marker = smoothMoveMarker.getMarker();
		if (marker != null) {
			// The animated marker is taken off the map, so it does not stay on the track after
			// stopping.
			marker.remove();
		}
		smoothMoveMarker = null;
	}
	
	/**
	 * The first query waits for the map to load, so the markers and camera moves go to a ready
	 * map.
	 */
	@Override
	public void onMapLoaded() {
		queryTrack();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map's default marker handling does not run;
		// markers without a title are ignored.
		if (TextUtils.isEmpty(marker.getTitle())) {
			return true;
		}
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		} else {
			marker.showInfoWindow();
		}
        return true;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// Only markers currently on screen are checked.
		List<Marker> markers = aMap.getMapScreenMarkers();
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
            	marker.hideInfoWindow();
            }
        }
	}

	protected void openTrackSelector() {
		// Request code 100 links this launch to the check in onActivityResult.
		Intent intent = new Intent(context,TrackPlayActivity.class);
		intent.putExtra("type", "type_result");
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null intent are checked; the returned id replaces
		// userId, and the track is queried again for the date in dateText.
		if (requestCode == 100 && data != null) {
			userId = data.getStringExtra("id");
			queryTrack();
		}
	}
}

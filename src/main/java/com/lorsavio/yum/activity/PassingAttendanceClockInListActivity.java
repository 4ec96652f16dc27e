/*
 * Lists the current user's clock-in records for the date range in the DateTimeSelectionView. The
 * source is chosen once in onCreate from the boolean "param" extra. Cloud mode queries the common
 * form service for this user's entries of the clock-in form. Attendance mode calls the attendance
 * endpoint and copies each record's fields into the same F14, F1_address and F2 keys the form
 * records use. Both loaders replace recordList and notify the adapter, and the query button reruns
 * whichever loader matches the mode. Row binding uses the same flag to choose the time text and
 * how image URLs are built.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PassingAttendanceClockInListActivity extends BaseActivity {
	private CommonAdapter<JSONObject> adapter;
	private DateTimeSelectionView dateTimeView;
	private List<JSONObject> recordList = new ArrayList<JSONObject>();
	/**
	 * Set only in onCreate, before initViews runs. The query listener and the row binding both
	 * read it, so a screen instance never mixes the two record shapes.
	 */
	private boolean isAttendanceMode = false;
	
	/**
	 * 加载表单中的打卡记录
	 */
	private void loadCloudRecords()
	{
		showProgress("加载界面中...");
		
		JSONObject params = new JSONObject();
		JSONArray conditions = new JSONArray();

		params.put("form_guid", "996BCB23A18BCA74E050840A063968FF");
		params.put("tenant_id", BaseApplication.getTenantId());
		params.put("conditions", conditions);
		
		// The two conditions narrow results to rows whose user_guid equals the current user and
		// whose create_time lies between the selected start and end dates.
		JSONObject userCondition = new JSONObject();
		userCondition.put("code", "user_guid");
		userCondition.put("op", "equal");
		userCondition.put("value", BaseApplication.getCurrentUserId());
		conditions.add(userCondition);
		
		JSONObject timeCondition = new JSONObject();
		timeCondition.put("code", "create_time");
		timeCondition.put("op", "between");
		timeCondition.put("value", dateTimeView.getFormatStartDate());
		timeCondition.put("value2", dateTimeView.getFormatEndDate());
		conditions.add(timeCondition);
		
		NetResultParser parser = new NetResultParser(this);
		parser.setSuccessCallback(new SuccessCallback() {
			
			@Override
			public void doWhenSucc(String data) {
				List<JSONObject> modelList = JsonUtils.parseObjectList(data);
				// The list is cleared only inside the success callback, so the rows from the
				// previous query stay on screen until new data arrives.
				recordList.clear();
				recordList.addAll(modelList);
				adapter.notifyDataSetChanged();
			}
		});
		NetWorkMgr.INSTANCE.execCloudInterface("data-service/comm-form/query", params, parser);
	}
	
	/**
	 * 加载考勤记录
	 */
	private void loadAttendanceRecords()
	{
		showProgress("加载界面中...");
		
		NetResultParser parser = new NetResultParser(this);
		parser.setSuccessCallback(new SuccessCallback() {
			
			@Override
			public void doWhenSucc(String data) {
				recordList.clear();
				List<JSONObject> list = JsonUtils.parseObjectList(data);
				for (JSONObject obj : list) {
					String clockType = obj.getString("clock_type");
					String clockTime = obj.getString("clock_time");
					String clockStatus = obj.getString("clock_status");
					String statusStr;
					// Status "1" reads as late and "2" as early leave; any other value, including
					// a missing one, reads as normal.
					if ("1".equals(clockStatus)) {
						statusStr = "迟到";
					} else if ("2".equals(clockStatus)) {
						statusStr = "早退";
					} else {
						statusStr = "正常";
					}
					// A clock_type other than "0" or "1" leaves this null, so that row's time view
					// ends up with empty text.
					String timeString = null;
					if ("0".equals(clockType)) {					
						timeString = "上班打卡（" + clockTime + " " + statusStr + ")";
					} else if ("1".equals(clockType)) {
						timeString = "下班打卡（" + clockTime + " " + statusStr + ")";
					}
					obj.put("time_status", timeString);
					
					// Copying into the form's field keys lets the single row binder read picture,
					// address and remark the same way in both modes.
					obj.put("F14", obj.getString("clock_picture"));
					obj.put("F1_address", obj.getString("address"));
					obj.put("F2", obj.getString("remarks"));
					recordList.add(obj);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		// The attendance endpoint takes user, tenant and date range as query parameters, whereas
		// the cloud query sends them in a JSON body.
		String url = "pssing-biz/attendance/get-kq-data?user_id=" + BaseApplication.getCurrentUserId()
				+ "&tenant_id=" + BaseApplication.getTenantId()
				+ "&start_time=" + dateTimeView.getFormatStartDate()
				+ "&end_time=" + dateTimeView.getFormatEndDate();
		NetWorkMgr.INSTANCE.execCloudInterface(url, true, parser);
	}

	private void initViews()
	{
		TopBar topbar = (TopBar) findViewById(R.id.panel_top);
		SearchLayoutView searchView = (SearchLayoutView) findViewById(R.id.panel_search);
		ListView listView = (ListView) findViewById(R.id.panel_listview);
		View emptyView = findViewById(R.id.panel_emptyview);
		dateTimeView = (DateTimeSelectionView) findViewById(R.id.panel_timeview);

		topbar.setTitle("考勤记录");
		// The text search is hidden and the date range picker shown, so the date range is the only
		// filter on this screen.
		searchView.setVisibility(View.GONE);
		dateTimeView.setVisibility(View.VISIBLE);
		
        listView.setEmptyView(emptyView);
        
        topbar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void rightBtnClick() {
			}
			
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}

		});
        
        dateTimeView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
			
			@Override
			public void onQueryBtnClick(String startTime, String endTime) {
				// The callback's start and end arguments go unused because both loaders read the
				// dates straight from dateTimeView.
				if (isAttendanceMode) {
					loadAttendanceRecords();
				} else {
					loadCloudRecords();
				}
			}
		});
        
        adapter = new CommonAdapter<JSONObject>(this, R.layout.yum_item_attendance_clockin, recordList) {
			@Override
			protected void convert(ViewHolder holder, JSONObject obj, int position) {
				String remark = obj.getString("F2");
				String remarkStr = "备注: " + (TextUtils.isEmpty(remark) ? "" : remark);
				holder.setText(com.lorsavio.lib.im.R.id.remarkView, remarkStr);
				holder.setText(com.lorsavio.sfa.passing.R.id.addrView, obj.getString("F1_address"));
				TextView timeView = (TextView) holder.getView(com.lorsavio.lib.im.R.id.timeView);
				CommonImageView imageView = (CommonImageView) holder.getView(com.lorsavio.lib.main.R.id.imageView);
				TextView storeNameView = (TextView) holder.getView(com.lorsavio.sfa.passing.R.id.storeNameView);
				if (isAttendanceMode) {
					timeView.setText(obj.getString("time_status"));
				} else {
					// Cloud records carry data_time as epoch milliseconds, which is formatted for
					// display here; attendance records instead use the prebuilt time_status text.
					timeView.setText("打卡时间: " + DateUtil.formatDateTimeMillis(obj.getLongValue("data_time")));
				}
				String storeName = obj.getString("store_name");
				if (!TextUtils.isEmpty(storeName)) {
					storeNameView.setText("门店名称：" + storeName);
				} else {
					// List rows are recycled, so the store name is cleared explicitly; otherwise a
					// row without one would keep the previous row's text.
					storeNameView.setText("");
				}
				
				imageView.setDefaultImageResId(R.drawable.default_img);
				String filePaths = obj.getString("F14");
				final List<String> urlList = new ArrayList<String>();
				String imgUrl = ImageHelper.getImageBaseUrl();
				if (!TextUtils.isEmpty(filePaths)) {
					// F14 holds comma-separated paths: "a.jpg,b.jpg" yields two URLs, the first
					// becomes the thumbnail and both go to the viewer. Attendance paths become
					// tenant thumbnail URLs, while form paths become cloud image URLs.
					for (String filePath : filePaths.split(",")) {
						urlList.add(isAttendanceMode ? ImageHelper.buildThumbnailUrl(imgUrl, filePath, BaseApplication.getTenantId(), false)
									: ImageHelper.getCloudImageUrl(filePath));
					}
				}
				if (urlList.size() > 0) {
					imageView.loadUrl(urlList.get(0));
				}
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The viewer always opens at index 0 with this row's own urlList, which
						// the listener captures when the row is bound.
						ZoomableImgShowActivity.startViewerForResult(PassingAttendanceClockInListActivity.this, urlList, 0, false, null, 1);
					}
				});
			}
		};
		listView.setAdapter(adapter);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_querylist_layout2);
		
		// A missing extra reads as false, which selects cloud mode; that is how the clock-in form
		// screen opens this list.
		isAttendanceMode = this.getIntent().getBooleanExtra("param", false);
		initViews();
		
		// The first load runs without a button press, using the picker's initial date range.
		if (isAttendanceMode) {
			loadAttendanceRecords();
		} else {
			loadCloudRecords();
		}
	}
}

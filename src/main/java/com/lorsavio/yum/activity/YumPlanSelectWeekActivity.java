/*
 * Lets the user plan next week's visits day by day and submit the whole week in one batch.
 * onCreate queries next week's saved plans from the server, stores them in the local
 * yum_week_plan_info table, and only then builds the seven YumDayPlanView rows, which load their
 * data from that table. In parallel, loadStoreList fills storeList with the stores or staff that
 * must be scheduled. Each day's add button records which view is active in selectedDayIndex and
 * currentPlanView, and onActivityResult uses that to route the picker's result back to the right
 * day. Submitting validates every day, posts one record per day, rewrites the local table and
 * reschedules reminder alarms.
 */
package com.lorsavio.yum.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumTimeUtil;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.lorsavio.yum.view.YumDayPlanView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YumPlanSelectWeekActivity extends BaseActivity {
	/**
	 * The seven day views are null until initViews runs inside the loadWeekPlans callback, so
	 * every method that reads them depends on that callback having run first.
	 */
	private YumDayPlanView monPlanView;
	private YumDayPlanView tuePlanView;
	private YumDayPlanView wedPlanView;
	private YumDayPlanView thuPlanView;
	private YumDayPlanView friPlanView;
	private YumDayPlanView satPlanView;
	private YumDayPlanView sunPlanView;
	// 当前天序号，用于选择餐厅包回调
	private int selectedDayIndex;
	// 数据类型：0：餐厅，1：人员
	private int dataType;
	// 当前天的YumDayPlanView，用于选择餐厅包回调
	private YumDayPlanView currentPlanView;
	// 门店列表
	private List<JSONObject> storeList = new ArrayList<JSONObject>();
	/**
	 * Its right button triggers submitPlan; lockIfSubmitted hides that button's text when the week
	 * is locked.
	 */
	private TopBar topBar;
	
	/**
	 * The week-plan query and the store list load start together; only the query's completion
	 * callback creates the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_plan_select_week);
        // initViews runs in the completion callback so the day views read the local table after
        // saveFetchedPlans has written to it, and lockIfSubmitted needs the views that initViews
        // creates.
        loadWeekPlans(new Runnable() {
			@Override
			public void run() {
				initViews();
				lockIfSubmitted();
			}
		});
        // This does not touch the views; it only fills storeList and sets dataType, which are read
        // later when the user adds entries or submits.
        loadStoreList();
    }
    
    // 校验全部数据是否提交，如果全部已提交则锁死，不支持修改
    private void lockIfSubmitted(){
    	// Locking is the default, so an empty week with no selected items also ends up locked.
    	boolean lock = true;
    	List<JSONObject> selectDataList = getAllSelectedData();
    	for(JSONObject jsonObject : selectDataList){
    		String status = jsonObject.getString("status");
    		// TextUtils.isEmpty is true for null and zero-length values, so any item with a
    		// missing status keeps the week editable and ends the scan early.
    		if(TextUtils.isEmpty(status) || "".equals(status) || "".equals(status)){
    			lock = false;
    			break;
    		}
    	}
    	// Every day view is made read-only and the submit text is hidden, so neither adding
    	// entries nor submitting is offered.
    	if(lock){
    		monPlanView.setCanModify(false);
    		tuePlanView.setCanModify(false);
    		wedPlanView.setCanModify(false);
    		thuPlanView.setCanModify(false);
    		friPlanView.setCanModify(false);
    		satPlanView.setCanModify(false);
    		sunPlanView.setCanModify(false);
    		topBar.setRightTextVisible(false);
    	}
    }
    
    /**
     * Wires the top bar and binds each day view to one date from getNextWeekDates, in order, with
     * index 0 for Monday through index 6 for Sunday.
     */
    private void initViews(){
    	topBar = findViewById(R.id.plan_select_week_topbar);
		topBar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}

			@Override
			public void rightBtnClick() {
				submitPlan();
			}
		});
    	// initViews reads indices 0 to 6, so this list must hold at least seven dates.
    	List<String> dateList = YumTimeUtil.getNextWeekDates();
    	
    	// 周一
    	monPlanView = findViewById(R.id.monDayPlanView);
    	monPlanView.setWeek("");
    	// The view loads that date's saved row from the local table, which saveFetchedPlans has
    	// just written.
    	monPlanView.setShowDataByDb(dateList.get(0));
    	monPlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周一
				selectedDayIndex = 0;
				// The index and the view are set together because onActivityResult dispatches by
				// the index, while the dialog and the pickers use the view.
				currentPlanView = monPlanView;
				showAddDialog();
			}
		});
    	
    	// 周二
    	tuePlanView = findViewById(R.id.tueDayPlanView);
    	tuePlanView.setWeek("");
    	tuePlanView.setShowDataByDb(dateList.get(1));
    	tuePlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周二
				selectedDayIndex = 1;
				currentPlanView = tuePlanView;
				showAddDialog();
			}
		});
    	
    	// 周三
    	wedPlanView = findViewById(R.id.wedDayPlanView);
    	wedPlanView.setWeek("");
    	wedPlanView.setShowDataByDb(dateList.get(2));
    	wedPlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周三
				selectedDayIndex = 2;
				currentPlanView = wedPlanView;
				showAddDialog();
			}
		});
    	
    	// 周四
    	thuPlanView = findViewById(R.id.thuDayPlanView);
    	thuPlanView.setWeek("");
    	thuPlanView.setShowDataByDb(dateList.get(3));
    	thuPlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周四
				selectedDayIndex = 3;
				currentPlanView = thuPlanView;
				showAddDialog();
			}
		});
    	
    	// 周五
    	friPlanView = findViewById(R.id.friDayPlanView);
    	friPlanView.setWeek("");
    	friPlanView.setShowDataByDb(dateList.get(4));
    	friPlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周五
				selectedDayIndex = 4;
				currentPlanView = friPlanView;
				showAddDialog();
			}
		});
    	
    	// 周六
    	satPlanView = findViewById(R.id.satDayPlanView);
    	satPlanView.setWeek("");
    	satPlanView.setShowDataByDb(dateList.get(5));
    	satPlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周六
				selectedDayIndex = 5;
				currentPlanView = satPlanView;
				showAddDialog();
			}
		});
    	
    	// 周日
    	sunPlanView = findViewById(R.id.sunDayPlanView);
    	sunPlanView.setWeek("");
    	sunPlanView.setShowDataByDb(dateList.get(6));
    	sunPlanView.setOnAddClickListener(new YumDayPlanView.OnAddClickListener() {
			@Override
			public void onClick() {
				// 周日
				selectedDayIndex = 6;
				currentPlanView = sunPlanView;
				showAddDialog();
			}
		});
    }
    
    /**
     * Merges the selection maps of all seven days into one map; on a duplicate key the later day
     * wins, so a key present on Monday and Sunday keeps Sunday's object.
     */
    public Map<String, JSONObject> getAllSelectedMap(){
    	Map<String, JSONObject> allSelectedMap = new HashMap<String, JSONObject>();
    	allSelectedMap.putAll(monPlanView.getSelectedDataMap());
    	allSelectedMap.putAll(tuePlanView.getSelectedDataMap());
    	allSelectedMap.putAll(wedPlanView.getSelectedDataMap());
    	allSelectedMap.putAll(thuPlanView.getSelectedDataMap());
    	allSelectedMap.putAll(friPlanView.getSelectedDataMap());
    	allSelectedMap.putAll(satPlanView.getSelectedDataMap());
    	allSelectedMap.putAll(sunPlanView.getSelectedDataMap());
    	return allSelectedMap;
    }
    
    /**
     * Concatenates the days' selected items in order from Monday to Sunday, keeping duplicates.
     */
    private List<JSONObject> getAllSelectedData(){
    	List<JSONObject> allSelectedList = new ArrayList<>();
    	allSelectedList.addAll(monPlanView.getSelectedDataList());
    	allSelectedList.addAll(tuePlanView.getSelectedDataList());
    	allSelectedList.addAll(wedPlanView.getSelectedDataList());
    	allSelectedList.addAll(thuPlanView.getSelectedDataList());
    	allSelectedList.addAll(friPlanView.getSelectedDataList());
    	allSelectedList.addAll(satPlanView.getSelectedDataList());
    	allSelectedList.addAll(sunPlanView.getSelectedDataList());
    	return allSelectedList;
    }
    
    // 验证是否还有未安排的餐厅
    private boolean allStoresPlanned(){
    	// The lookup below treats the map keys as the guid values of storeList entries.
    	Map<String, JSONObject> allSelectedDataMap = new HashMap<>(getAllSelectedMap());
    	
    	// An empty storeList passes at once. Otherwise the first entry whose guid has not been
    	// selected on any day makes the method return false.
    	for(JSONObject checkData : storeList){
    		String guid = checkData.getString("guid");
    		if(!allSelectedDataMap.containsKey(guid)){
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Returns true when a day fails validation, checking Monday to Sunday and stopping at the
     * first failure, so the user sees at most one prompt per submit attempt.
     */
    private boolean validateAllDays(){
    	if(validateDay(monPlanView, "")){
    		return true;
    	}
    	if(validateDay(tuePlanView, "")){
    		return true;
    	}
    	if(validateDay(wedPlanView, "")){
    		return true;
    	}
    	if(validateDay(thuPlanView, "")){
    		return true;
    	}
    	if(validateDay(friPlanView, "")){
    		return true;
    	}
    	if(validateDay(satPlanView, "")){
    		return true;
    	}
    	if(validateDay(sunPlanView, "")){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns true after showing a prompt if the day's time segments overlap or any visited store
     * or employee totals under one hour; an empty or null list passes.
     */
    private boolean validateDay(YumDayPlanView checkPlanView, String prefix){
    	boolean ret = false;
    	List<JSONObject> dataList = checkPlanView.getSelectedDataList();
    	if(dataList == null || dataList.isEmpty()){
    		return ret;
    	}
    	
		List<String> timeList = new ArrayList<>();
    	// 计算每个拜访对象的拜访时长（休息不计算）
    	Map<String, Long> store_durationMap = new HashMap<>();
    	Map<String, String> store_nameMap = new HashMap<>();
    	// Every item's time goes into the overlap check, including rests, but only SFA_EMPLOYEE
    	// and SFA_STORE items add to a guid's total duration.
    	for(JSONObject jsonObject : dataList){
    		String visit_type = jsonObject.getString("visit_type");
    		String store_guid = jsonObject.getString("guid");
    		String store_name = jsonObject.getString("name");
    		String hourSegFromTime_HHmmss = jsonObject.getString("time");
    		long duration = jsonObject.getLongValue("duration");
    		if("SFA_EMPLOYEE".equals(visit_type) || "SFA_STORE".equals(visit_type)){
    			store_nameMap.put(store_guid, store_name);
    			Long value = store_durationMap.get(store_guid);
    			if(value == null){
    				value = 0L;
    			}
    			// Durations add up per guid, so two 30-minute segments for the same store total
    			// 1,800,000 + 1,800,000 = 3,600,000 ms and pass.
    			store_durationMap.put(store_guid, value + duration);
    		}
    		timeList.add(hourSegFromTime_HHmmss);
    	}
    	
    	
    	// 判断时段是否重叠
    	if(YumTimeUtil.hasTimeConflict(timeList)){
    	// 如果本天有重叠则弹出警告并返回
			CommonTools.showPromptDialog(this, "", prefix + "计划时间有重叠！", "", false, null);
			// An overlap is reported before any duration problem, so a day that has both shows
			// only the overlap prompt.
			ret = true;
			return ret;
    	}
    	
    	// 统计每个餐厅时长，如果时长小于1小时
    	Set<String> durationStoreGuidSet = store_durationMap.keySet();
		for(String guid : durationStoreGuidSet){
    		Long duration = store_durationMap.get(guid);
    		if(duration == null){
    			duration = 0L;
    		}
    		// The threshold is 3,600,000 ms; for example, a store with 45 minutes (2,700,000 ms)
    		// fails, and the prompt names the first failing guid in the key set's iteration order.
    		if(duration < 1 * 60 * 60 * 1000){
    			ret = true;
    			String store_name = store_nameMap.get(guid);
    			CommonTools.showPromptDialog(this, "", prefix + store_name + " 拜访时间不足1小时！", "", false, null);
    			return ret;
    		}
    	}
    	
    	return ret;
    }
    
    // 保存拉取的周计划到本地
    private void saveFetchedPlans(List<Map<String, String>> list){
    	// A null or empty result skips everything, including the table clear, so rows already
    	// stored locally remain.
    	if(list != null && list.size() > 0){
    		Map<String, List<JSONObject>> map = new HashMap<>();
    		// Groups the rows by visit_date so each date becomes one list of plan items.
    		for(Map<String, String> item : list){
    			String visit_date = item.get("visit_date");
    			List<JSONObject> value = map.get(visit_date);
    			if(value == null){
    				value = new ArrayList<JSONObject>();
    				map.put(visit_date, value);
    			}
    			
    			JSONObject jsonObject = new JSONObject();
    			String visit_type = item.get("visit_type");
    			jsonObject.put("visit_type", visit_type);
    			// Staff-type users store the visited employee's guid and name; other users store
    			// the store's guid and name, matching the dataType that loadStoreList chooses.
    			if(YumVisitUtils.isNotRepOrPurchaser()){
	    			String emp_guid = item.get("visit_emp_guid");
	    			String emp_name = item.get("visit_emp_name");
	    			jsonObject.put("guid", emp_guid);
	    			jsonObject.put("name", emp_name);
    			} else {
	    			String store_guid = item.get("store_guid");
	    			String store_name = item.get("store_name");
	    			jsonObject.put("guid", store_guid);
	    			jsonObject.put("name", store_name);
    			}
    			String visit_time = item.get("visit_time");
    			jsonObject.put("time", visit_time);
    			
    			// 计算时长
	        	long durationMillis = YumTimeUtil.getRangeDurationMillis(visit_time);
	        	jsonObject.put("duration", durationMillis);
	        	
        		String status = item.get("status");
    			jsonObject.put("status", status);
        		String reason = item.get("describe_message");
    			jsonObject.put("reason", reason);
    			value.add(jsonObject);
    		}
    		
    		// 先清空周计划本地库
    		DbOperations.clearTable("yum_week_plan_info");
    		
    		// 保存到本地
    		Set<String> keySet = map.keySet();
    		// The table is cleared only after the whole result has been grouped, then one row is
    		// written per date with that date's list as the data column.
    		for(String thisDate : keySet){
    			List<JSONObject> thisDatePlanInfo = map.get(thisDate);
    			DbOperations.execSql("insert or replace into yum_week_plan_info (date,data) values (?,?)", new Object[]{thisDate, thisDatePlanInfo});
    		}
    	}
    }
    
    // 保存天计划到本地库
    private void saveDayPlan(YumDayPlanView thatDayPlanView){
    	// 当天有数据时才保存
    	if(thatDayPlanView.getAllDataMap().size() > 0){
    		// The guard checks getAllDataMap, but the row stores getSelectedDataList.
    		List<JSONObject> dataList = thatDayPlanView.getSelectedDataList();
    		// insert or replace keys the row by the view's date, so saving a day again overwrites
    		// its earlier row.
    		DbOperations.execSql("insert or replace into yum_week_plan_info (date,data) values (?,?)", new Object[]{thatDayPlanView.getDate(), dataList});
    	}
    }
    
    // 保存到本地
    private void saveAllPlans(){
    	
    	// 先清空周计划本地库
    	DbOperations.clearTable("yum_week_plan_info");
    	
    	// Clearing first means a day with no data has no row afterwards, even if one existed
    	// before.
    	saveDayPlan(monPlanView);
    	saveDayPlan(tuePlanView);
    	saveDayPlan(wedPlanView);
    	saveDayPlan(thuPlanView);
    	saveDayPlan(friPlanView);
    	saveDayPlan(satPlanView);
    	saveDayPlan(sunPlanView);
    }
    
    /**
     * Supervisors choose between picking stores or staff (request 1000) and picking a time segment
     * (request 1001); everyone else goes straight to the picker.
     */
    private void showAddDialog(){
    	// 非主管直接打开选择列表
		if(!YumVisitUtils.isSupervisor()){
			openSelectDataActivity(currentPlanView);
			return;
		}
    	
    	final AlertDialog dialog = new AlertDialog.Builder(this, R.style.systemDialog).create();
        // The dialog is shown before its window is configured because the content view is set on
        // the live window afterwards.
        dialog.show();
        try{
        	// Clearing these flags lets the dialog window take focus and bring up the soft
        	// keyboard.
        	dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow() ;
            window.setContentView(R.layout.visitplan_dialog_layout);
            WindowManager.LayoutParams attr = window.getAttributes();
            // Stretches the dialog to the full screen width.
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attr);
            
            TextView titleText = (TextView)window.findViewById(R.id.title);	
            View contentBtn1 = window.findViewById(R.id.contentBtn1);
            View contentBtn2 = window.findViewById(R.id.contentBtn2);
            View cancelBtn = window.findViewById(R.id.cancel);
            titleText.setText("");
            // Debounced listeners keep a double tap from starting the same activity twice.
            contentBtn1.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					// 打开餐厅列表
					openSelectDataActivity(currentPlanView);
					dialog.dismiss();
				}
			});
            contentBtn2.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					openTimeSegActivity(currentPlanView);
					dialog.dismiss();
				}
			});
            cancelBtn.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					dialog.dismiss();
				}
			});
        }catch (Exception e){
            // Any failure while building the dialog is only logged, so the dialog that was already
            // shown stays open without its intended content.
            e.printStackTrace();
        }
    }
    
    // 提交计划
	private void submitPlan() {
		// 全周没有拜访计划则不允许提交
		if(countAllVisits() == 0){
			// The count ignores REST_1 entries, so a week that contains only rests cannot be
			// submitted.
			CommonTools.showPromptDialog(this, "", "", "", false, null);
			return;
		}
		
		// 检测时间重叠或时段不足1小时，则不能提交
		if(validateAllDays()){
			// validateDay has already shown the prompt for the failing day.
			return;
		}
		
		// 检测未安排的餐厅，是否安排了
		boolean allStoresPlanned = allStoresPlanned();
		// In staff mode the prompt refers to people; otherwise it refers to stores.
		if(!allStoresPlanned){
			CommonTools.showPromptDialog(this, "", YumVisitUtils.isNotRepOrPurchaser() ? "有人员未安排计划" : "有门店未安排计划", "", false, null);
			return;
		}
		
		// 部分提交：1，全部提交：2
		String completeness = "1";
		// 全部提交，每个餐厅都安排了
		if(allStoresPlanned){
			// Reaching this point means allStoresPlanned was true, so this branch sets
			// completeness to "2".
			completeness = "2";
		}
		
		// buildSubmitArray fills this array with exactly seven entries, Monday first.
		JSONArray multiPostData = new JSONArray();
		// 生成上传数据的JSON
		buildSubmitArray(completeness, multiPostData);
		
		// 检测是否有需要修改的计划
		boolean hasNotModified = false;
		String name = "";
		// Scans the built records in day order; the first one whose status matches this literal
		// blocks the submission and its visit_date goes into the prompt.
		for(int i=0; i<multiPostData.size(); i++){
			JSONObject jsonObject = multiPostData.getJSONObject(i);
			JSONObject originJsonObject = jsonObject.getJSONObject("values");
			String status = originJsonObject.getString("status");
			String visit_date = originJsonObject.getString("visit_date");
			if("".equals(status)){
				hasNotModified = true;
				name = visit_date + "";
				break;
			}
		}
		if(hasNotModified){
			CommonTools.showDefaultPromptDialog(this, "", name, false, null);
			return;
		}
		
		// The success callback below dismisses nothing itself and ends by finishing the activity.
		showProgress("");
		NetResultParser resultHandler = new NetResultParser(this);
	    resultHandler.setSuccessCallback(new SuccessCallback() {
			@Override
			public void doWhenSucc(String content) {
				// 生成工作计划提醒
				refreshWeekArrangement();
				
				// After the alarms are rescheduled in the background, the user is told, the week
				// is saved locally, and result code 1001 is returned to the caller.
				CommonTools.showWarningToast(YumPlanSelectWeekActivity.this, "");
				// The local table is rewritten only after the server accepted the batch, so a
				// failed post leaves it unchanged.
				saveAllPlans();
				Intent dataIntent = new Intent();
	        	setResult(1001, dataIntent);
	        	finishWithAnimation();
			}
	    });
	    // All seven day records go in one multi-insert call, each carrying its own tableName.
	    NetWorkMgr.INSTANCE.execCloudMultiInsert(multiPostData, null, NetPostMgr.NetWorkParam.FILETYPE_NORMAL, resultHandler);
	}
    
	/**
	 * The week and day_of_week values are passed through to the alarm utility together with the
	 * view's plan list.
	 */
	private void arrangeDayTimes(YumDayPlanView target, int week, int day_of_week){
    	List<JSONObject> dayPlanList = target.getPlanDataList();
    	// 重新生成并添加闹钟
    	YumTimeUtil.scheduleVisitAlarms(this, week, day_of_week, dayPlanList, true);
	}
	
    /**
     * Queries next week's visit plans for the current user and tenant, saves any rows locally, and
     * hands the callback to the parser as its completion runnable.
     */
    private void loadWeekPlans(final Runnable callback){
    	showProgress("");
    	// Index 0 and index 6 set the inclusive date range of the query.
    	List<String> weekDates = YumTimeUtil.getNextWeekDates();
    	NetQueryResultParser dowithSucc = new NetQueryResultParser(this);
        dowithSucc.setQuerySuccListener(new QuerySuccListener() {
			@Override
			public void doWhenSucc(QueryResultInfo rslt) {
				// Rows arrive as string maps and are converted into the JSON item shape that the
				// day views use.
				List<Map<String,String>> noteList = rslt.fetchListMapResult();
				saveFetchedPlans(noteList);
			}
		});
        dowithSucc.setCompleteRunnable(callback);
    	
        // 使用时间段条件查询全部
        QueryCnd queryCnd_yw = new QueryCnd("visit_date", ">=", weekDates.get(0));
        // Text type makes the server compare dates as text, which keeps range order when the dates
        // use a fixed-width format.
        queryCnd_yw.setType("text");
        QueryCnd queryCnd_yw1 = new QueryCnd("visit_date", "<=", weekDates.get(6));
        queryCnd_yw1.setType("text");
        // 查询：1.当周， 2.该员工的， 3.当前租户的
        QueryInfo queryinfo = new QueryInfo.Builder("")
              .addCondition(queryCnd_yw)
              .addCondition(queryCnd_yw1)
              .addCondition(new QueryCnd("", "=", BaseApplication.getCurrentUserId()))
              .addCondition(new QueryCnd("tenant_id", "=", BaseApplication.getTenantId()))
              .build();
        // The call returns at once; the listener and the callback run when the query finishes.
        NetQueryMgr.queryList(queryinfo, dowithSucc);
    }
    
    // 获取待安排的人员或门店列表
    private void loadStoreList(){
    	// 按角色判断从接口获取人员
    	if(YumVisitUtils.isNotRepOrPurchaserRole(DbEditor.INSTANCE.getString("rolesName", ""))){
    		// dataType 1 makes the pickers and onActivityResult treat entries as employees rather
    		// than stores.
    		dataType = 1;
    		showProgress("");
    		NetResultParser resultHandler = new NetResultParser(this);
    	    resultHandler.setSuccessCallback(new SuccessCallback() {
				@Override
				public void doWhenSucc(String content) {
					// The response items are rewritten in place so staff entries carry the same
					// guid and name keys that store entries have.
					List<JSONObject> list = JsonUtils.parseObjectList(content);
					if(list.size() > 0){
						for(JSONObject item : list){
							item.put("guid", item.getString("empId"));
							item.put("name", item.getString("empName"));
							item.put("mobile", item.getString("mobile"));
							item.put("role_name", item.getString("positionName"));
							
							storeList.add(item);
						}
					}
				}
		    });
		    // 从接口获取
		    String host = NetConfig.getBaseUrl();
		    // The query string contains the current user's id, so this returns staff tied to that
		    // user.
		    String path = "pssing-biz/v2/supervisior-emp?emp_id=" + BaseApplication.getCurrentUserId();
		    // The list is filled asynchronously, so storeList may still be empty if the user
		    // submits before the response arrives.
		    NetWorkMgr.INSTANCE.execCloudInterface(host, path, false, resultHandler);
    	} else {
    		String sql = "select * from yum_store_info";
			// 从本地库获取
			List<JSONObject> queryJsonObjects = DbOperations.queryJsonObjects(sql, null);
			// The local store table is read on the calling thread, so storeList is complete before
			// onCreate returns.
			storeList.addAll(queryJsonObjects);
			
			dataType = 0;
    	}
    }
    
	/**
	 * Passes every candidate and every current selection across the week, so the picker can see
	 * what is already planned on other days.
	 */
	private void openSelectDataActivity(YumDayPlanView target){
    	Intent newIntent = new Intent(this, YumPlanSelectDataActivity.class);
    	DataInfo params = new DataInfo();
    	params.setList(storeList);
    	params.setMap(getAllSelectedMap());
    	newIntent.putExtra("EXTRA_DATA", params);
		newIntent.putExtra("data_type", dataType);
		newIntent.putExtra("select_type", 0);
		newIntent.putExtra("", target.getWeek() + " " + target.getDate());
		newIntent.putExtra("param", target.getDate());
		// Request code 1000; onActivityResult routes the result by selectedDayIndex, not by this
		// code.
		startActivityForResult(newIntent, 1000);
    }
    
    /**
     * Opens the time-segment picker for the chosen day with request code 1001 and EXTRA_TYPE 2.
     */
    private void openTimeSegActivity(YumDayPlanView target){
    	Intent timeSegIntent = new Intent(this, YumPlanSelectTimeSegActivity.class);
    	timeSegIntent.putExtra("", target.getWeek() + " " + target.getDate());
		timeSegIntent.putExtra("guid", "");
		timeSegIntent.putExtra("name", "");
		timeSegIntent.putExtra("EXTRA_TYPE", 2);
    	startActivityForResult(timeSegIntent, 1001);
    }
    
    /**
     * Recomputes next week's reminder alarms off the main thread: that week's existing alarms are
     * cancelled first, then each day's plans are scheduled.
     */
    private void refreshWeekArrangement(){
    	AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
		        // With Monday as the first day of the week, a Sunday falls in the same week as the
		        // Monday before it, so the +1 points to the week that starts on the next Monday.
		        calendar.setFirstDayOfWeek(Calendar.MONDAY);
		        // 得到下周的周号,计算闹钟时间
		        int weekNum = calendar.get(Calendar.WEEK_OF_YEAR) + 1;
		        // Cancelling first stops alarms for entries that were removed before this submit
		        // from still firing.
		        YumTimeUtil.cancelWeekAlarms(YumPlanSelectWeekActivity.this, weekNum);
		        
		        arrangeDayTimes(monPlanView, weekNum, Calendar.MONDAY);
		        
		        arrangeDayTimes(tuePlanView, weekNum, Calendar.TUESDAY);
		        
		        arrangeDayTimes(wedPlanView, weekNum, Calendar.WEDNESDAY);
		        
		        arrangeDayTimes(thuPlanView, weekNum, Calendar.THURSDAY);
		        
		        arrangeDayTimes(friPlanView, weekNum, Calendar.FRIDAY);
		        
		        arrangeDayTimes(satPlanView, weekNum, Calendar.SATURDAY);
		        
		        arrangeDayTimes(sunPlanView, weekNum, Calendar.SUNDAY);
			}
		});
    }
    
	/**
	 * Every result, whatever its request code or result code, goes to the day picked by the last
	 * add click; selectedDayIndex starts at 0, so results arriving before any click go to Monday.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(selectedDayIndex){
		case 0:monPlanView.addFromIntent(requestCode, resultCode, data, dataType);break;
		case 1:tuePlanView.addFromIntent(requestCode, resultCode, data, dataType);break;
		case 2:wedPlanView.addFromIntent(requestCode, resultCode, data, dataType);break;
		case 3:thuPlanView.addFromIntent(requestCode, resultCode, data, dataType);break;
		case 4:friPlanView.addFromIntent(requestCode, resultCode, data, dataType);break;
		case 5:satPlanView.addFromIntent(requestCode, resultCode, data, dataType);break;
		case 6:sunPlanView.addFromIntent(requestCode, resultCode, data, dataType);break;

		// Indices outside 0 to 6 are ignored.
		default:break;
		}
	}
	
	/**
	 * 拜访计划数量
	 * @param planView
	 * @return
	 */
	private int countVisits(YumDayPlanView planView){
		// Counts the day's selected items, excluding REST_1 entries.
		int countVisit = 0;
		List<JSONObject> dataList = planView.getSelectedDataList();
		for(JSONObject jsonObject : dataList){
			String visit_type = jsonObject.getString("visit_type");
			// 休息不算拜访计划
			if(!"REST_1".equals(visit_type)){
				countVisit++;
			}
		}
		return countVisit;
	}
	
	/**
	 * Only Monday's record receives completeness and the week's start and end dates; the other six
	 * pass null, so buildDayJson leaves those fields out.
	 */
	private void buildSubmitArray(String completeness, JSONArray multiPostData){
		JSONObject monPostData = buildDayJson(completeness, monPlanView);
		multiPostData.add(monPostData);
		JSONObject tuePostData = buildDayJson(null, tuePlanView);
		multiPostData.add(tuePostData);
		JSONObject wedPostData = buildDayJson(null, wedPlanView);
		multiPostData.add(wedPostData);
		JSONObject thuPostData = buildDayJson(null, thuPlanView);
		multiPostData.add(thuPostData);
		JSONObject friPostData = buildDayJson(null, friPlanView);
		multiPostData.add(friPostData);
		JSONObject satPostData = buildDayJson(null, satPlanView);
		multiPostData.add(satPostData);
		JSONObject sunPostData = buildDayJson(null, sunPlanView);
		multiPostData.add(sunPostData);
	}
	
	/**
	 * Total non-rest entries across all seven days; submitPlan refuses a total of zero.
	 */
	private int countAllVisits(){
		return countVisits(monPlanView) + 0 
				+ countVisits(tuePlanView) 
				+ countVisits(wedPlanView) 
				+ countVisits(thuPlanView) 
				+ countVisits(friPlanView) 
				+ countVisits(satPlanView) 
				+ countVisits(sunPlanView);
	}
	
	/**
	 * Builds one insert record: tableName names bs_visit_plan, and values holds the day header
	 * fields plus a value array with one entry per selected item.
	 */
	private JSONObject buildDayJson(String completeness, YumDayPlanView planView){
		JSONObject postData = new JSONObject();
		JSONObject values = new JSONObject();
		JSONArray planArray = new JSONArray();
    	// The array is attached before it is filled; the items added below still show up because
    	// the same array object is placed into values.
    	values.put("value", planArray);
    	
		postData.put("values", values);
		postData.put("tableName", "bs_visit_plan");
    	values.put("tenant_id", DbEditor.INSTANCE.getString("tenantId", ""));
    	values.put("emp_guid", DbEditor.INSTANCE.getString("userGuid", ""));
    	values.put("visit_date", planView.getDate());
    	values.put("create_emp", DbEditor.INSTANCE.getString("userGuid", ""));
    	// A non-null completeness marks the week's header record, which also carries the first and
    	// last dates of next week.
    	if(completeness != null){
    		List<String> weekDates = YumTimeUtil.getNextWeekDates();
    		values.put("start_date", weekDates.get(0));
    		values.put("end_date", weekDates.get(6));
    		values.put("completeness", completeness);
    	}
    	
    	values.put("user_name", BaseApplication.getUserName());
    	values.put("perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid", ""));
    	values.put("acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid", ""));
    	values.put("accounting", DbEditor.INSTANCE.getString("yum_accounting_center", ""));
    	values.put("performance", DbEditor.INSTANCE.getString("yum_performance_center", ""));
    	
    	String status = planView.getStatus();
    	// A day with no status is sent with the default status 未审核.
    	if(TextUtils.isEmpty(status)){
    		status = "未审核";
    	}
    	values.put("status", status);
    	
    	List<JSONObject> dataList = planView.getSelectedDataList();
    	for(JSONObject data : dataList){
    		JSONObject planItem = new JSONObject();
    		String store_guid = data.getString("guid");
    		String name = data.getString("name");
		    String visit_type = data.getString("visit_type");
		    
		    planItem.put("store_guid", store_guid);
		    // Each item is stamped with the time at which the record was built, not the planned
		    // visit time.
		    planItem.put("arrangement", System.currentTimeMillis());
		    planItem.put("visit_time", data.getString("time"));
		    planItem.put("store_name", name);
		    planItem.put("visit_type", visit_type);
		    planArray.add(planItem);
    	}
    	// The guid goes out as store_guid even in staff mode, and visit_time comes from the item's
    	// time field.
    	return postData;
	}
}

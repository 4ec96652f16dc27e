/*
 * Shows one employee's visit plan for a chosen week, next to the stores or employees that the plan
 * leaves out. initData zips two one-shot loads. queryPlanData groups the week's visit rows by date
 * and collects every visited store or employee id. queryEmpStores (detailType 0) or
 * querySupervisors (any other detailType) fetches the full candidate list, and the zip function
 * keeps only candidates whose id is not in that set. The observer builds a week child fragment
 * plus one detail child fragment, and onComplete adds them to R.id.content with the detail hidden.
 * The radio group then swaps visibility through switchTab. setParams must run before
 * onActivityCreated, because both loads read weekType, detailType and empId.
 */
package com.lorsavio.yum.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FlowRadioGroup;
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
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumTimeUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 排班计划明细页面
 */
public class YumPlanDetailMainFragment extends Fragment{
    /**
     * Host activity, cast in onActivityCreated; used for the progress dialog, for the result
     * parsers and for posting work back to the UI thread.
     */
    private BaseActivity activity;
    /**
     * Created in onNext, so it is null until the load has delivered data; switchTab null-checks it
     * for that reason.
     */
    private YumWeekPlanFragment weekFragment;
    /**
     * Created only when detailType is not 0.
     */
    private YumUnPlanEmpDetailFragment empDetailFragment;
    /**
     * Created only when detailType is 0.
     */
    private YumUnPlanStoreDetailFragment storeDetailFragment;

    private FlowRadioGroup radioGroup;
    /**
     * Read in queryPlanData: 1 selects the previous week, 0 the current week and any other value
     * the next week.
     */
    private int weekType;
    /**
     * 0 compares the plan against the employee's stores; any other value compares it against the
     * supervisor employee list.
     */
    private int detailType;
    /**
     * Sent in both REST actions and used as the emp_guid condition of the plan query.
     */
    private String empId;

    /**
     * Captured in onSubscribe so dispose() can cancel the zipped load.
     */
    private Disposable disposable;

    /**
     * Emits one string: the supervisor list with emp_guid, emp_name and role_name copied from
     * empId, empName and positionName, so the zip step can read each candidate's id under
     * emp_guid.
     */
    private Observable<String> querySupervisors(){
        return Observable.create(new ObservableOnSubscribe<String>(){
            // Filled by the success callback and emitted by the complete runnable; stays null when
            // doWhenSucc does not run or the list is empty.
            private String data;
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception{
                NetResultParser parser = new NetResultParser(activity);
                parser.setSuccessCallback(new SuccessCallback(){
                    @Override
                    public void doWhenSucc(String str){
                        String temp = null;
                        List<JSONObject> jsonList = JsonUtils.parseObjectList(str);
                        // An empty list leaves data null, which the complete runnable turns into
                        // an empty string.
                        if(jsonList.size()>0){
                            for(JSONObject jsonObject:jsonList){
                                jsonObject.put("emp_guid", jsonObject.getString("empId"));
                                jsonObject.put("emp_name", jsonObject.getString("empName"));
                                jsonObject.put("mobile",jsonObject.getString("mobile"));
                                jsonObject.put("role_name", jsonObject.getString("positionName"));
                            }
                            temp = JSON.toJSONString(jsonList);
                            data = temp;
                        }
                    }
                });
                // The value is emitted here rather than in doWhenSucc, and null becomes "". The
                // zip function reads empty text as "no candidates", so a missing result leaves the
                // employee detail list empty instead of failing to parse.
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(data == null){
                            data = "";
                        }
                        emitter.onNext(data);
                        emitter.onComplete();
                    }
                });
                // execCloudInterface answers through the parser callbacks, so subscribe returns at
                // once and the emitter is driven later from those callbacks.
                String url = NetConfig.getCloudBaseUrl();
                String action = "pssing-biz/v2/supervisior-emp?emp_id="+empId;
                NetWorkMgr.INSTANCE.execCloudInterface(url,action,false,parser);
            }
        });
    }

    /**
     * Emits one PlanDataInfo. Its weekMap maps each visit_date to that day's visit items, and its
     * idSet holds every store and employee guid visited in the chosen week.
     */
    private Observable<PlanDataInfo> queryPlanData(){
        return Observable.create(new ObservableOnSubscribe<PlanDataInfo>(){
            // One instance per queryPlanData call; the success callback fills it and the complete
            // runnable emits it.
            private PlanDataInfo data = new PlanDataInfo();

            @Override
            public void subscribe(final ObservableEmitter<PlanDataInfo> emitter) throws Exception {
                // The chosen list is read at indices 0 to 6 below, so it must hold seven dates,
                // with index 0 the first day of the range and index 6 the last.
                List<String> weeks = null;
                if(weekType==1){
                    weeks = YumTimeUtil.getPreviousWeekDates();
                }else if(weekType==0){
                    weeks = YumTimeUtil.getCurrentWeekDates();
                }else{
                    weeks = YumTimeUtil.getNextWeekDates();
                }
                NetQueryResultParser parser = new NetQueryResultParser(activity);
                parser.setKeepProgress(true);
                // Final copy, so the anonymous callback can read the week list for the
                // empty-result branch.
                final List<String> finalWeeks = weeks;
                parser.setQuerySuccListener(new QuerySuccListener(){
                    @Override
                    public void doWhenSucc(QueryResultInfo resultInfo){
                        List<JSONObject> jsonList = resultInfo.fetchJsonListResult();
                        // When rows exist, only dates that occur in them get a key. For example,
                        // rows on weeks[0] and weeks[2] give a two-entry map.
                        Map<String,List<JSONObject>> weekMap = new HashMap<>();
                        if(jsonList != null && jsonList.size()>0) {
                            String date = null;
                            List<JSONObject> itemList = null;
                            JSONObject item;
                            String id;
                            String name;
                            for (JSONObject rowInfo : jsonList) {
                                date = rowInfo.getString("visit_date");
                                // Rows without a visit_date are skipped entirely, so their guid
                                // never reaches idSet.
                                if(date==null){
                                    continue;
                                }
                                // The list for a date is created the first time that date is seen;
                                // later rows on the same date append to it.
                                itemList = weekMap.get(date);
                                if(itemList==null){
                                    itemList = new ArrayList<>();
                                    weekMap.put(date,itemList);
                                }
                                // Every item carries visit_type, time and is_complete; guid and
                                // name are added according to the type below.
                                item = new JSONObject();
                                String type = rowInfo.getString("visit_type");
                                item.put("visit_type",type);
                                item.put("time",rowInfo.getString("visit_time"));
                                item.put("is_complete",rowInfo.getString("is_complete"));
                                // Store rows add store_guid and employee rows add visit_emp_guid
                                // to the same idSet. The zip step checks that one set against
                                // storeId or emp_guid, depending on detailType.
                                if("SFA_STORE".equals(type)){
                                    id = rowInfo.getString("store_guid");
                                    item.put("guid",id);
                                    name = rowInfo.getString("store_name");
                                    item.put("name",name);
                                    data.addId(id);
                                    itemList.add(item);
                                }else if("SFA_EMPLOYEE".equals(type)){
                                    id = rowInfo.getString("visit_emp_guid");
                                    item.put("guid",id);
                                    name = rowInfo.getString("visit_emp_name");
                                    item.put("name",name);
                                    data.addId(id);
                                    itemList.add(item);
                                }else if("RECRUIT".equals(type)){
                                    item.put("name","招聘");
                                    itemList.add(item);
                                }
                            }
                        }else{
                            // With no rows, all seven dates are seeded with empty lists, so the
                            // week view still gets a key for each day.
                            weekMap.put(finalWeeks.get(0),new ArrayList<JSONObject>());
                            weekMap.put(finalWeeks.get(1),new ArrayList<JSONObject>());
                            weekMap.put(finalWeeks.get(2),new ArrayList<JSONObject>());
                            weekMap.put(finalWeeks.get(3),new ArrayList<JSONObject>());
                            weekMap.put(finalWeeks.get(4),new ArrayList<JSONObject>());
                            weekMap.put(finalWeeks.get(5),new ArrayList<JSONObject>());
                            weekMap.put(finalWeeks.get(6),new ArrayList<JSONObject>());
                        }
                        data.weekMap = weekMap;
                    }
                });
                // Emitting only on completion makes the zip wait until the plan query has
                // finished.
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        emitter.onNext(data);
                        emitter.onComplete();
                    }
                });
                // The range bounds are the first and last dates of the list. They are compared as
                // text, so the range is right only when the date strings sort in calendar order.
                QueryCnd cnd1 = new QueryCnd("visit_date",">=",weeks.get(0));
                cnd1.setType("text");
                QueryCnd cnd2 = new QueryCnd("visit_date","<=",weeks.get(6));
                cnd2.setType("text");
                // Limits rows to the chosen employee and the current tenant.
                QueryInfo queryInfo = new QueryInfo.Builder("908083462D9E41F78CA3860B77E9D6FD")
                        .addCondition(cnd1)
                        .addCondition(cnd2)
                        .addCondition(new QueryCnd("emp_guid","=",empId))
                        .addCondition(new QueryCnd("tenant_id","=", BaseApplication.getTenantId()))
                        .build();
                NetQueryMgr.queryList(queryInfo, parser);
            }
        });
    }

    /**
     * Calls the synchronous execCloudInterfaceSync, which blocks, so
     * subscribeOn(Schedulers.newThread()) moves it off the subscribing thread. Only a response
     * with state 1 passes its message body on as the store JSON array; any other outcome emits "".
     */
    private Observable<String> queryEmpStores(){
        return Observable.create(new ObservableOnSubscribe<String>(){
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String url = NetConfig.getCloudBaseUrl();
                String action = "pssing-biz/v2/emp-store?emp_id="+empId;
                NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execCloudInterfaceSync(url,action);
                String data = null;
                if(responseInfo!=null && responseInfo.getState()==1){
                    data = responseInfo.getMsg();
                }
                if(data==null){
                    data = "";
                }
                emitter.onNext(data);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Tab 0 shows the week view and hides both detail views. Any other index hides the week view
     * and shows the employee detail if it exists, otherwise the store detail. The null checks make
     * a tap before loading finishes harmless. Failures while building the transaction are caught
     * and printed.
     */
    private void switchTab(int tabIndex) {
        try{
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if(tabIndex==0){
                if(weekFragment!=null) {
                    transaction.show(weekFragment);
                }
                if(empDetailFragment!=null){
                    transaction.hide(empDetailFragment);
                }
                if(storeDetailFragment != null){
                    transaction.hide(storeDetailFragment);
                }

            }else{
                if(weekFragment!=null){
                    transaction.hide(weekFragment);
                }
                if(empDetailFragment != null){
                    transaction.show(empDetailFragment);
                }else if(storeDetailFragment != null){
                    transaction.show(storeDetailFragment);
                }
            }
            // commitAllowingStateLoss lets the switch run even after the activity has saved its
            // state, at the price of the change not being restored.
            transaction.commitAllowingStateLoss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called once from onActivityCreated, after initUI.
     */
    private void initData() {
        // The dialog is dismissed in both onError and onComplete.
        activity.showProgress("加载界面中...");
        //查询计划数据
        Observable<PlanDataInfo> planDataObs = queryPlanData();
        Observable<String> employeeOrStoreObs = null;
        if (detailType == 0) {
            employeeOrStoreObs = queryEmpStores();
        } else {
            employeeOrStoreObs = querySupervisors();
        }
        // Each source emits exactly once, so apply runs once, when both answers are in. It filters
        // the candidate list against the plan's idSet and returns the same PlanDataInfo with
        // storeList or userList filled.
        planDataObs.zipWith(employeeOrStoreObs, new BiFunction<PlanDataInfo, String, PlanDataInfo>() {
            @Override
            public PlanDataInfo apply(PlanDataInfo planDataInfo, String data){
                // Example: if idSet is {S1} and the store list holds S1 and S2, only S2 is added
                // to storeList. A null idSet (nothing planned) keeps every candidate.
                if(detailType==0){
                    if (!TextUtils.isEmpty(data)) {
                        // The store response is parsed as an array of objects; each kept entry is
                        // wrapped in YumStoreInfo, and its storeId is the key compared against
                        // idSet.
                        JSONArray jsonArray = JSON.parseArray(data);
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject store = jsonArray.getJSONObject(i);
                            String storeId = store.getString("storeId");
                            if(planDataInfo.idSet==null || !planDataInfo.idSet.contains(storeId)) {//不在排班计划内
                                planDataInfo.addStore(new YumStoreInfo(store));
                            }
                        }
                    }
                }else{
                    List<JSONObject> empList = TextUtils.isEmpty(data) ? null : JsonUtils.parseObjectList(data);
                    if(empList!=null){
                        for(JSONObject emp:empList){
                            // This local shadows the empId field; only the candidate's own
                            // emp_guid is compared against the plan.
                            String empId = emp.getString("emp_guid");
                            if(planDataInfo.idSet==null || !planDataInfo.idSet.contains(empId)) {//不在排班计划内
                                planDataInfo.addUser(emp);
                            }
                        }
                    }
                }
                return planDataInfo;
            }
        }).subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<PlanDataInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so dispose() can cancel the whole zipped chain.
                        disposable = d;
                    }

                    @Override
                    public void onNext(PlanDataInfo planDataInfo) {
                        if(weekFragment==null){
                            weekFragment = new YumWeekPlanFragment();
                        }
                        weekFragment.setData(weekType,planDataInfo.weekMap);
                        if(detailType == 0){
                            if(storeDetailFragment==null){
                                storeDetailFragment = new YumUnPlanStoreDetailFragment();
                            }
                            // storeList stays null when no store remains outside the plan.
                            storeDetailFragment.setItems(planDataInfo.storeList);
                        }else{
                            if(empDetailFragment==null){
                                empDetailFragment = new YumUnPlanEmpDetailFragment();
                            }
                            empDetailFragment.setItems(planDataInfo.userList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error, only the dialog is closed; no child fragments are attached.
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // Fragment transactions and dialog changes are posted to the UI thread,
                        // because this callback may arrive on a background thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    FragmentManager fragmentManager = getChildFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    // The week view is added visible and any detail view is added
                                    // hidden, which matches the tab 0 state of switchTab.
                                    transaction.add(R.id.content,weekFragment);
                                    if(storeDetailFragment!=null){
                                        transaction.add(R.id.content,storeDetailFragment);
                                        transaction.hide(storeDetailFragment);
                                    }
                                    if(empDetailFragment!=null){
                                        transaction.add(R.id.content,empDetailFragment);
                                        transaction.hide(empDetailFragment);
                                    }
                                    transaction.commitAllowingStateLoss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                // The dialog is dismissed even when the transaction threw.
                                activity.dismissProgressDialog();
                            }
                        });
                    }
                });
    }

    /**
     * Returns early when the fragment has no view. Otherwise it maps btn1 to tab 0 and btn2 to tab
     * 1; other ids are ignored.
     */
    private void initUI() {
        View view = getView();
        if(view==null){
            return;
        }
        radioGroup = (FlowRadioGroup) view.findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {

                if(checkedId==R.id.btn1){
                    switchTab(0);
                }else if(checkedId==R.id.btn2){
                    switchTab(1);
                }
            }
        });
    }

    /**
     * After disposal, RxJava drops later emissions from the emitters, so the fragments are not
     * built. The network calls themselves are not cancelled by this method.
     */
    public void dispose(){
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }
    }

    /**
     * 设置参数
     * @param weekType 周类型
     * @param detailType 明细类型
     * @param empId 员工ID
     */
    public void setParams(int weekType,int detailType,String empId) {
        // Must be called before onActivityCreated, because initData and both queries read these
        // fields.
        this.weekType = weekType;
        this.detailType = detailType;
        this.empId = empId;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Assumes the host activity is a BaseActivity.
        this.activity = (BaseActivity) getActivity();
        // initUI needs the view created in onCreateView; initData then starts the load, whose
        // results switchTab depends on.
        initUI();
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Because the root passed to inflate is null, the layout's own root LayoutParams are not
        // applied; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.yum_fragment_plan_detail_main,null);
    }

    /**
     * Mutable result that travels through the zip. queryPlanData's callback fills weekMap and
     * idSet, then the zip function fills storeList or userList. Every collection is created
     * lazily, so null means nothing was added.
     */
    private class PlanDataInfo{
        private Map<String,List<JSONObject>> weekMap;
        private HashSet<String> idSet;
        private List<YumStoreInfo> storeList;
        private List<JSONObject> userList;

        /**
         * Duplicate ids collapse in the HashSet; a store and an employee share one set.
         */
        private void addId(String id){
            if(idSet==null){
                idSet = new HashSet<>();
            }
            idSet.add(id);
        }

        private void addStore(YumStoreInfo storeInfo){
            if(storeList==null){
                storeList = new ArrayList<>();
            }
            storeList.add(storeInfo);
        }

        private void addUser(JSONObject user){
            if(userList==null){
                userList = new ArrayList<>();
            }
            userList.add(user);
        }
    }
}

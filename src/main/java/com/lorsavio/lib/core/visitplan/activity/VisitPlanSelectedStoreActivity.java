/*
 * A screen for reviewing and editing the stores planned for one visit day. It loads the plan from
 * the server into the shared stores list, which backs the draggable adapter. Users can reorder
 * stores by dragging or with an order picker, delete stores by swiping, add stores through
 * VisitPlanSelectStoreActivity, and pick a reference location; each change recomputes the distance
 * labels stored on the store objects. The confirm button posts the current order to one of two
 * submit endpoints, chosen by frequencyMode, and finishes with RESULT_OK. onCreate must read the
 * intent flags before initViews, because editable decides whether the swipe-delete menu is
 * installed.
 */
package com.lorsavio.lib.core.visitplan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.map.AMapSelectPoiActivity;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VisitPlanSelectedStoreActivity extends BaseActivity{
    private SwipeMenuRecyclerView recyclerView = null;
    /**
     * The adapter's backing list, in visit order. It is always changed in place (clear, addAll,
     * remove, add) so the adapter keeps seeing the same list; replacing the reference would leave
     * the adapter showing stale rows.
     */
    private List<JSONObject> stores = new ArrayList();
    /**
     * Holds the guid of every store in stores. onActivityResult uses it to tell stores already in
     * the plan from newly selected ones, so it must be updated together with stores on load,
     * delete and merge.
     */
    private HashSet<String> storeGuids = new HashSet();
    private int planType;
    private int week;
    private int dayNum;
    private boolean editable;
    private BaseItemDraggableAdapter<JSONObject,BaseViewHolder> adapter;
    private String dateStr;
    private TextView locateView;
    private boolean dataLoaded;
    private LocationInfo location;
    private View emptyView;
    /**
     * Picker labels "1".."n", one per store; they are filled lazily and rebuilt whenever the store
     * count changes.
     */
    private List<String> orderOptions = new ArrayList();
    private OptionsPickerView<String> orderPicker;
    /**
     * Index of the row whose order label was last tapped; it is the source index when the order
     * picker moves a store.
     */
    private int selectedOrder;
    private boolean frequencyMode;
    /**
     * Becomes true once a usable location and loaded data have both been seen, so that the
     * distance to the reference location is computed in whichever of the two arrives second.
     */
    private boolean hasValidLocation;

    /**
     * Builds one label per store, counting from 1; for example, three stores give "1", "2", "3".
     */
    private void rebuildOrderOptions(){
        orderOptions.clear();
        for (int i=0;i<stores.size();i++){
            orderOptions.add(String.valueOf(i+1));
        }
    }
    private void initViews(){
        TopBar topBar= findViewById(R.id.topBar);
        View locateLayout = findViewById(R.id.locateLayout);
        View storeSelectBtn = findViewById(R.id.storeSelectBtn);
        View pathMapBtn = findViewById(R.id.pathMapBtn);
        View cancelBtn = findViewById(R.id.cancelBtn);
        View confirmBtn = findViewById(R.id.confirmBtn);
        locateView = findViewById(R.id.locateView);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable divider = getResources().getDrawable(R.drawable.common_divider_recyclerview);
        itemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(itemDecoration);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                goBack();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        // Opens the POI picker with request code 1722; onActivityResult turns the chosen POI into
        // the reference location.
        locateLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(VisitPlanSelectedStoreActivity.this, AMapSelectPoiActivity.class);
                intent.putExtra("extra_type",1);
                VisitPlanSelectedStoreActivity.this.startActivityForResult(intent,1722);
            }
        });
        storeSelectBtn.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                if (!VisitPlanSelectedStoreActivity.this.editable){
                    showErrorToast("过去日期不可以添加门店");
                    return;
                }
                // The current list is handed over through a static setter before launch, and the
                // result comes back through the same class's static getters when request 1721
                // returns.
                VisitPlanSelectStoreActivity.setSelectedStores(stores);
                String monthStr = null;
                if (dateStr!=null){
                    // Only the first seven characters of dateStr are passed on as the month value.
                    monthStr = dateStr.substring(0,7);
                }
                // Without a non-empty location the selection screen receives 0,0 as coordinates.
                double lat = 0;
                double lng = 0;
                if (location!=null&&!location.isEmptyLocate()){
                    lat =location.getDoubleLat();
                    lng = location.getDoubleLng();
                }
                VisitPlanSelectStoreActivity.start(VisitPlanSelectedStoreActivity.this,planType,lat,lng,monthStr,frequencyMode,1721);
            }
        });
        pathMapBtn.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                if (stores.isEmpty()){
                    showErrorToast("无计划门店不可查看");
                    return;
                }

                // The path map gets a null start point when no location is known; otherwise it
                // gets a small lat/lng object.
                JSONObject startPoint = null;
                if (location != null && !location.isEmptyLocate()){
                    startPoint = new JSONObject();
                    startPoint.put("lat",location.getDoubleLat());
                    startPoint.put("lng",location.getDoubleLng());
                }

                Intent intent = new Intent(VisitPlanSelectedStoreActivity.this, VisitPlanPathMapActivity.class);
                VisitPlanPathMapActivity.setPathData(startPoint,stores);
                startActivity(intent);
            }
        });

        cancelBtn.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                goBack();
            }
        });
        confirmBtn.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                // frequencyMode selects which submit method and endpoint is used; loadStores makes
                // the same choice when reading.
                if(frequencyMode){
                    submitVisitPlan();
                }else {
                    submitPlan();
                }
            }
        });
        // The adapter is built directly on stores, so any in-place change followed by a notify
        // call is reflected on screen.
        adapter = new BaseItemDraggableAdapter<JSONObject,BaseViewHolder>(R.layout.visitplan_recycle_item_store_selected,stores) {
            @Override
            protected void convert(BaseViewHolder holder, JSONObject storeJsobj) {
                // The position is read at bind time and drives both the visit-order label and the
                // index used by the order picker.
                int pos = holder.getAdapterPosition();
                bindItem(holder,storeJsobj,pos);
            }
        };
        //add drag sort
        adapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {

            }
            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {

            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // The drag callback has already reordered stores in place; only the previous-store
                // distances depend on neighbours, so they are recomputed, and the rebind also
                // renumbers the order labels.
                refreshPreDistances();
            }
        });
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(adapter);
        ItemTouchHelper itemDragTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemDragTouchHelper.attachToRecyclerView(recyclerView);
        // Dragging starts from the row's dragIconView handle.
        adapter.enableDragItem(itemDragTouchHelper, R.id.dragIconView, false);

        //add swipe menu creator
        if(editable){
            recyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
                @Override
                public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(VisitPlanSelectedStoreActivity.this);
                    deleteItem.setText("删除")
                            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                            .setWidth(DensityUtils.dpToPx(VisitPlanSelectedStoreActivity.this,80.0F))
                            .setBackgroundColor(Color.RED)
                            .setTextColor(Color.WHITE);
                    rightMenu.addMenuItem(deleteItem);

                }
            });
            recyclerView.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
                @Override
                public void onItemClick(SwipeMenuBridge menuBridge, final int position) {
                    // The swipe position indexes stores directly, which matches the rows because
                    // the adapter renders that same list.
                    JSONObject store = stores.get(position);
                    // fastjson's getIntValue returns 0 when the key is missing, so stores without
                    // allowDelete are treated as not deletable.
                    int allowDelte = store.getIntValue("allowDelete");
                    if(allowDelte==0){
                        VisitPlanSelectedStoreActivity.this.showErrorToast("已拜访的门店不可删除");
                        return;
                    }
                    CommonTools.showPromptDialogWithConfirm(VisitPlanSelectedStoreActivity.this, null, "确认删除门店", new Runnable() {
                        @Override
                        public void run() {
                            deleteStore(position);

                        }
                    });

                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Recomputes each store's "distance_pre" as the distance from the store before it in the
     * current order. The first store, and any store where either this or the previous store has
     * invalid coordinates, gets "-". Example: for [A, B, C] where B has no valid coordinates, A
     * gets "-", B gets "-", and C also gets "-" because its predecessor B is invalid.
     */
    private void refreshPreDistances(){
        for (int i=0;i<stores.size();i++){
            JSONObject store = stores.get(i);
            double lat = store.getDoubleValue("lat");
            double lng = store.getDoubleValue("lng");
            boolean validCoord = GeoDistanceUtil.areCoordsValid(lat,lng);
            if (i==0){
                store.put("distance_pre","-");
            }else {
                if (!validCoord){
                    store.put("distance_pre","-");
                }else {
                    JSONObject preStore = stores.get(i-1);
                    double preLat = preStore.getDoubleValue("lat");
                    double preLng = preStore.getDoubleValue("lng");
                    if (GeoDistanceUtil.areCoordsValid(preLat,preLng)){
                        double distance = GeoDistanceUtil.distanceOf(preLat,preLng,lat,lng);
                        String distanceStr = this.formatDistance(distance);
                        store.put("distance_pre",distanceStr);
                    }else {
                        store.put("distance_pre","-");
                    }
                }
            }
        }
        // A full rebind is used because a single move or delete can change the labels of every row
        // after it.
        adapter.notifyDataSetChanged();

        if (stores.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes each store's "distance_select" from the current reference location. It is called
     * after the location changes and does not touch the previous-store distances.
     */
    private void refreshSelectDistances(){
        for (JSONObject store:stores){
            double lat = store.getDoubleValue("lat");
            double lng = store.getDoubleValue("lng");
            boolean validCoord = GeoDistanceUtil.areCoordsValid(lat,lng);
            if (validCoord && location!=null&&!location.isEmptyLocate()){
                double distance = GeoDistanceUtil.distanceOf(location.getDoubleLat(),location.getDoubleLng(),lat,lng);
                String distanceStr = this.formatDistance(distance);
                store.put("distance_select",distanceStr);
                store.put("distance_select_num",distance);
            }else {
                store.put("distance_select","-");
                // Stores without a computable distance still get a numeric value,
                // Integer.MAX_VALUE, so "distance_select_num" is present on every store.
                store.put("distance_select_num",Integer.MAX_VALUE);
            }
        }
        adapter.notifyDataSetChanged();
        if (stores.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the store and reinserts it at the target index. Example: with [A, B, C, D], moving
     * index 0 to index 2 gives [B, C, A, D]. The store count is unchanged, so orderOptions stays
     * valid.
     */
    private void moveStore(int fromIndex,int toIndex){
        JSONObject store = stores.remove(fromIndex);
        stores.add(toIndex,store);
        refreshPreDistances();
    }
    /**
     * The picker is built once and reused; its options are reset on each call because the store
     * count may have changed since it was last shown.
     */
    private void showOrderPicker(){
        if (orderOptions.isEmpty()){
            rebuildOrderOptions();
        }
        if (orderPicker==null){
            OptionsPickerBuilder builder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    // The chosen label is turned back into a 1-based order. Choosing "3" gives i =
                    // 3 and target index 2; if the tapped row is already at index 2, nothing
                    // moves.
                    int i= NumberUtil.parseInt(orderOptions.get(options1));
                    if (selectedOrder==i-1){
                        return;
                    }
                    moveStore(selectedOrder,i-1);
                }
            });
            builder.setTitleText("选择拜访顺序");
            builder.setCyclic(false, false, false);
            orderPicker =builder.build();
        }

        orderPicker.setPicker(orderOptions);
        orderPicker.setSelectOptions(selectedOrder);
        if (!orderPicker.isShowing()) {
            CommonTools.hideSoftInput(this);
            orderPicker.show();
        }
    }
    /**
     * Saves the plan through a cloud URL. The plan keys travel in the query string and the store
     * order in the body. When planType is 4 only the date is sent; otherwise the plan type, week
     * and day number are sent.
     */
    private void submitPlan(){
        showProgress("提交数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback(){

            @Override
            public void doWhenSucc(String body) {
                VisitPlanSelectedStoreActivity.this.showWarningToast("提交成功");
                VisitPlanSelectStoreActivity.clearSelectedStores();
                VisitPlanSelectedStoreActivity.this.setResult(RESULT_OK);
                finishWithAnimation();
            }
        });
        JSONObject variables = new JSONObject();
        variables.put("emp_guid", BaseApplication.getCurrentUserId());
        String url = null;
        if(planType==4){
            variables.put("date_str",dateStr);
            url = "api/visit-service/visit-plan/v2/save-plan-free";
        }else {
            variables.put("plan_type",planType);
            variables.put("week",week);
            variables.put("day_num",dayNum);
            url = "api/visit-service/visit-plan/v2/save-plan";
        }
        // The key/value pairs in variables are appended to the path as a query string.
        url = url +StringUtils.toQueryString(variables);
        // The body is an array of {storeGuid} objects in the current list order, so the array
        // order is the visit order being saved.
        JSONArray arr = new JSONArray();
        for (JSONObject store:stores){
            JSONObject storeJsobj = new JSONObject();
            storeJsobj.put("storeGuid",store.getString("guid"));
            arr.add(storeJsobj);
        }
        String host = NetConfig.getCloudBaseUrl();
        NetWorkMgr.INSTANCE.execCloudInterface(host, url,arr, parser);

    }

    /**
     * Saves the plan in frequency mode as a single JSON body holding the employee, the visit date
     * and the ordered store guids. On success it clears the shared selection and returns
     * RESULT_OK.
     */
    private void submitVisitPlan(){
        showProgress("提交数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback(){

            @Override
            public void doWhenSucc(String body) {
                VisitPlanSelectedStoreActivity.this.showWarningToast("提交成功");
                VisitPlanSelectStoreActivity.clearSelectedStores();
                VisitPlanSelectedStoreActivity.this.setResult(RESULT_OK);
                finishWithAnimation();
            }
        });
        JSONObject variables = new JSONObject();
        variables.put("emp_guid", BaseApplication.getCurrentUserId());
        variables.put("visit_date",dateStr);
        JSONArray stores2 = new JSONArray();
        // The array is placed in variables before it is filled. fastjson keeps a reference to it,
        // so the stores added below still appear when variables is serialised.
        variables.put("stores",stores2);
        for (JSONObject store:this.stores){
            JSONObject store2 = new JSONObject();
            store2.put("store_guid",store.getString("guid"));
            stores2.add(store2);
        }
        NetWorkMgr.INSTANCE.postJson(null,"submit_visit_plan",variables.toJSONString(),parser,null,true);

    }
    /**
     * Values below 1000 are labelled in metres and larger values in kilometres, with one decimal
     * place; exactly 0 returns "0km". Example: 850 becomes formatDecimal(850, 1) + "m", and 1534
     * becomes formatDecimal(1.534, 1) + "km".
     */
    public static String formatDistance(double distance){
        if (distance==0){
            return "0km";
        }
        if (distance<1000){
            return StringUtils.formatDecimal(distance,1)+"m";
        }else {
            return StringUtils.formatDecimal(distance/1000,1)+"km";
        }
    }
    /**
     * Fills one row from the store JSON. The distance texts are not calculated here; they are read
     * from the keys that the refresh methods and loadStores wrote beforehand.
     */
    private void bindItem(BaseViewHolder holder, JSONObject storeJsobj, final int pos){
        View visitSortLayout = holder.getView(R.id.visitSortLayout);
        TextView visitSortView = holder.getView(R.id.visitSortView);
        TextView nameView = holder.getView(R.id.nameView);
        TextView typeView = holder.getView(R.id.typeView);
        TextView addrView = holder.getView(R.id.addrView);
        TextView distanceView = holder.getView(R.id.distanceView);
        TextView distanceView2= holder.getView(R.id.distanceView2);
        TextView countView = holder.getView(R.id.countView);
        String addr = storeJsobj.getString("address");
        if (addr==null){
            addr = "";
        }
        // The label is 1-based, so the row at position 0 shows order 1.
        visitSortView.setText("拜访顺序: "+(pos+1));
        nameView.setText(storeJsobj.getString("name"));
        typeView.setText(storeJsobj.getString("storeType"));
        addrView.setText("地址: "+ addr);
        distanceView.setText(storeJsobj.getString("distance_pre"));
        distanceView2.setText(storeJsobj.getString("distance_select"));
        // Both modes show configNum, but with different captions depending on frequencyMode.
        if (frequencyMode){
            countView.setText("计划频次: "+storeJsobj.getString("configNum"));
        }else {
            countView.setText("整体计划内已选次数: "+storeJsobj.getString("configNum"));
        }


        visitSortLayout.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                // The bind-time position becomes the source index for the picker. Rows are rebound
                // after every reorder, so this stays in step with stores.
                selectedOrder = pos;
                VisitPlanSelectedStoreActivity.this.showOrderPicker();
            }
        });
    }

    /**
     * Removes the store from both the list and storeGuids so a later selection result can add it
     * back. Distances to the previous store are recomputed, which also updates the empty view.
     */
    private void deleteStore(final int position){
        // Any open swipe menu is closed before its row is removed from the list.
        recyclerView.smoothCloseMenu();
        JSONObject store = stores.remove(position);
        storeGuids.remove(store.getString("guid"));
        // keep the order picker in step with the shortened list
        rebuildOrderOptions();
        refreshPreDistances();
    }

    /**
     * Clears the shared static selection so the next selection screen does not start with stores
     * left over from this one.
     */
    private void goBack(){
        VisitPlanSelectStoreActivity.clearSelectedStores();
        finishWithAnimation();
    }

    /**
     * Convenience entry point that always opens an editable screen outside frequency mode.
     */
    public static void start(Activity act,int type,int week,int dayNum,String dateStr,Integer requestCode){
        startWithFlags(act, type, week, dayNum, dateStr,true,false, requestCode);
    }
    /**
     * The extra keys written here must match those read in onCreate; missing extras fall back to
     * planType 4, week 1, dayNum 1, editable true and frequencyMode false.
     */
    public static void startWithFlags(Activity act, int type, int week, int dayNum, String dateStr, boolean editable, boolean frequencyMode, Integer requestCode) {
        Intent intent = new Intent(act,VisitPlanSelectedStoreActivity.class);
        intent.putExtra("EXTRA_TYPE",type);
        intent.putExtra("EXTRA_DATA",week);
        intent.putExtra("param",dayNum);
        intent.putExtra("EXTRA_DATESTR",dateStr);
        intent.putExtra("EXTRA_VALUE",editable);
        intent.putExtra("EXTRA_CONTENT",frequencyMode);
        // A null requestCode starts the screen without waiting for a result, so the caller never
        // sees RESULT_OK.
        if (requestCode==null){
            act.startActivity(intent);
        }else {
            act.startActivityForResult(intent,requestCode.intValue());
        }
    }

    /**
     * Fetches the saved plan and rebuilds stores and storeGuids from the response. Distances to
     * the reference location and to the previous store are computed once here for each store. The
     * request goes to get_visit_plan in frequency mode, and otherwise to a cloud URL that depends
     * on planType.
     */
    private void loadStores(){
        this.showProgress("加载界面中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback(){

            @Override
            public void doWhenSucc(String body) {
                // If the location arrived before the data, it is used now; the location receiver
                // covers the opposite order.
                if (!hasValidLocation&&location!=null&&!location.isEmptyLocate()){
                    hasValidLocation = true;
                }
                stores.clear();
                storeGuids.clear();
                // This local array hides the field with the same name, so the field is reached
                // through the qualified this.
                JSONArray stores = JSON.parseArray(body);
                for (int i=0;i<stores.size();i++){
                    JSONObject store = stores.getJSONObject(i);
                    double lat = store.getDoubleValue("lat");
                    double lng = store.getDoubleValue("lng");
                    boolean validCoord = GeoDistanceUtil.areCoordsValid(lat,lng);
                    //距离(离手机定位)
                    if (hasValidLocation&&validCoord &&location!=null&&!location.isEmptyLocate()){
                        double distance = GeoDistanceUtil.distanceOf(location.getDoubleLat(),location.getDoubleLng(),lat,lng);
                        String distanceStr = VisitPlanSelectedStoreActivity.this.formatDistance(distance);
                        store.put("distance_select",distanceStr);
                        store.put("distance_select_num",distance);
                    }else {
                        store.put("distance_select","-");
                        store.put("distance_select_num",Integer.MAX_VALUE);
                    }


                    //距离(离前一个店)
                    if (i==0){
                        store.put("distance_pre","-");
                    }else {
                        if (!validCoord){
                            store.put("distance_pre","-");
                        }else {
                            // The previous store is read from the parsed array, which at this
                            // point holds the same order as the list being built.
                            JSONObject preStore = stores.getJSONObject(i-1);
                            double preLat = preStore.getDoubleValue("lat");
                            double preLng = preStore.getDoubleValue("lng");
                            if (GeoDistanceUtil.areCoordsValid(preLat,preLng)){
                                double distance = GeoDistanceUtil.distanceOf(preLat,preLng,lat,lng);
                                String distanceStr = VisitPlanSelectedStoreActivity.this.formatDistance(distance);
                                store.put("distance_pre",distanceStr);
                            }else {
                                store.put("distance_pre","-");
                            }
                        }
                    }
                    // Each store is tagged with its index in the server response.
                    store.put("{sort}",i);

                    VisitPlanSelectedStoreActivity.this.stores.add(store);
                    storeGuids.add(store.getString("guid"));
                }
                adapter.notifyDataSetChanged();
                // Setting dataLoaded lets a location that arrives later fill in the distance to
                // the reference location.
                dataLoaded = true;
                if (VisitPlanSelectedStoreActivity.this.stores.isEmpty()){
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
        String url = null;
        if (frequencyMode){
            JSONObject variables = new JSONObject();
            variables.put("emp_guid", BaseApplication.getCurrentUserId());
            variables.put("visit_date",dateStr);
            NetWorkMgr.INSTANCE.postJson(null,"get_visit_plan",variables.toJSONString(),parser,null,true);
        }else {
            JSONObject variables = new JSONObject();
            variables.put("emp_guid", BaseApplication.getCurrentUserId());
            if(planType==4){
                variables.put("date_str",dateStr);
                url = "api/visit-service/visit-plan/v2/get-plan-free";
            }else {
                variables.put("plan_type",planType);
                variables.put("week",week);
                variables.put("day_num",dayNum);
                url = "api/visit-service/visit-plan/v2/get-plan";
            }
            url = url +StringUtils.toQueryString(variables);
            String host = NetConfig.getCloudBaseUrl();
            NetWorkMgr.INSTANCE.execCloudInterface(host, url,false, parser);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Merges the selection result. Existing stores keep their order but are replaced by the
        // object returned from the selection screen; deselected ones are dropped from both
        // collections. Newly selected stores are then appended in the order given by
        // getSelectedStoresSorted. Example: existing [A, B, C], and the selection returns B, C and
        // D, so the result is [B, C, D].
        if(requestCode==1721&&resultCode==RESULT_OK){
            List<JSONObject> newList = new ArrayList<>();
            for (JSONObject store:stores){
                String guid = store.getString("guid");
                JSONObject newStore = VisitPlanSelectStoreActivity.getSelectedStore(guid);
                if(newStore==null){
                    storeGuids.remove(guid);
                }else {
                    newList.add(newStore);
                }
            }
            // Only guids not already kept are appended, which keeps a store from appearing twice.
            List<JSONObject> newList2 = VisitPlanSelectStoreActivity.getSelectedStoresSorted();
            for(JSONObject newStore:newList2){
                String guid = newStore.getString("guid");
                if (!storeGuids.contains(guid)){
                    storeGuids.add(guid);
                    newList.add(newStore);
                }
            }

            this.stores.clear();
            this.stores.addAll(newList);
            rebuildOrderOptions();
            refreshPreDistances();
        }else if(requestCode==1722&&data!=null){
            PoiInfo poiInfo = (PoiInfo) data.getSerializableExtra("EXTRA_SELECTDATA");
            double lat = poiInfo.getLat();
            double lng = poiInfo.getLng();
            String addr = poiInfo.getAddr();
            // A manually chosen POI becomes the reference location. Because it is non-null, later
            // GPS fixes are ignored by the receiver.
            this.location = new LocationInfo(""+lat,""+lng,addr);
            this.locateView.setText(poiInfo.getName());
            refreshSelectDistances();

        }
    }

    /**
     * Intent flags are read first, then views are built, then the load starts; location updates
     * come asynchronously after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitplan_activity_store_selected);
        planType = getIntent().getIntExtra("EXTRA_TYPE",4);
        week = getIntent().getIntExtra("EXTRA_DATA",1);
        dayNum = getIntent().getIntExtra("param",1);
        dateStr = getIntent().getStringExtra("EXTRA_DATESTR");
        editable = getIntent().getBooleanExtra("EXTRA_VALUE",true);
        frequencyMode = getIntent().getBooleanExtra("EXTRA_CONTENT",false);


        initViews();
        loadStores();

        // Only the first location received is used; after that, location is non-null and further
        // callbacks return early.
        LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
            @Override
            public void onReceive(LocationInfo locationInfo) {
                if(VisitPlanSelectedStoreActivity.this.location!=null){
                    return;
                }
                VisitPlanSelectedStoreActivity.this.location = locationInfo;
                locateView.setText(VisitPlanSelectedStoreActivity.this.location.getAddress());
                // When the data already loaded without a location, the distances to the reference
                // location are computed now; otherwise loadStores computes them when its response
                // arrives.
                if (!hasValidLocation&&dataLoaded){
                    hasValidLocation = true;
                    refreshSelectDistances();

                }
            }
        });

    }
}

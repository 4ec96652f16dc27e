/*
 * Shows an address-book hierarchy one level at a time. Each level's entries are fetched in the
 * background into items, shown in a list that a search box filters, and recorded in a tab strip as
 * the user drills down. onActivityCreated reads the stored region and accounting-center ids, picks
 * the starting level, then calls initUI before reloadData. A tap on a list entry or a tab sets
 * level, deptGuid and currentItem and reloads, and nextLevel decides which level follows.
 * setArguments and setAllowSelect only affect the screen if called before initUI, which reads
 * their values once.
 */
package com.lorsavio.yum.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.view.YumDeptListView;
import com.lorsavio.yum.view.YumDeptTabView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class YumDeptLevelListFragment extends Fragment {
    private BaseActivity host;
    private SearchLayoutView searchView;
    private YumDeptTabView deptTabView;
    private YumDeptListView deptListView;
    private View emptyView;
    private View filterLayout;
    private View dividerView;
    private CheckBox middleLevelFilterView;
    private CheckBox lowLevelFilterView;

    /**
     * Entries of the current level as last loaded. Each loader refills it in place, and search
     * filtering and the completion callback read it. It stays null until the first successful
     * load.
     */
    private List<YumAddressBookItemInfo> items;

    private String title;
    private boolean selectable;
    /**
     * Defaults to true, so by default the second flag passed to setQueryFlags equals selectable.
     */
    private boolean allowSelect = true;
    private boolean multiSelect;
    private boolean filterVisible;
    /**
     * Id passed to whichever loader runs. It starts as regionId and becomes the guid of the
     * entered entry or tapped tab. loadRegions ignores it.
     */
    private String deptGuid;
    private String regionId;
    private String accountingCenterId;
    /**
     * Level whose entries are being loaded. It chooses the loader in reloadData and is stamped on
     * department and region entries.
     */
    private YumAddressBookLevel level;
    /**
     * Entry last entered or tab last tapped. Only its dept type is used, appended to the
     * subordinate-employee request.
     */
    private YumAddressBookItemInfo currentItem;

    /**
     * Callbacks to the host. onItemClick returns true to stop the fragment from drilling into the
     * entry itself. onLastLevelClick receives LowLevelEmp entries, which are never drilled into.
     */
    public interface OnItemClickListener{
        boolean onItemClick(YumAddressBookItemInfo itemInfo);
        void onQueryBtnClick(YumAddressBookItemInfo itemInfo);
        void onDeptTabClick(YumAddressBookItemInfo itemInfo);
        void onLastLevelClick(YumAddressBookItemInfo itemInfo);
    }

    private OnItemClickListener itemClickListener;

    /**
     * Subscription of the running load, kept so onDestroyView can cancel it.
     */
    private Disposable loadDisposable;

    /**
     * Rebuilds the shown list from items. An empty keyword shows every entry; otherwise only
     * entries whose filter accepts the keyword are shown. items itself is never changed, so
     * clearing the keyword brings back the full list. Does nothing before the first successful
     * load.
     */
    private void filterByKeyword(String keyword) {
        if(items == null) return;
        List<YumAddressBookItemInfo> showItems = new ArrayList<>();
        if(TextUtils.isEmpty(keyword)) {
            showItems.addAll(items);
        } else {
            for (YumAddressBookItemInfo itemInfo : items) {
                if (itemInfo.filter(keyword)) {
                    showItems.add(itemInfo);
                }
            }
        }
        if(items == null || items.isEmpty()) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);
        deptListView.setItems(showItems);
    }

    /**
     * Fetches the departments under deptGuid synchronously on a new thread, refills items and
     * completes without emitting anything. A failed or missing response clears items.
     */
    private Observable<Object> loadDepartments() {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                String url = NetConfig.getServerUrl();
                String actionUrl = "pssing-biz/v2/subordinate-depts?dept_guid=" + deptGuid;
                NetPostMgr.ResponseInfo info = NetWorkMgr.INSTANCE.execCloudInterfaceSync(url, actionUrl);
                if (info != null && info.getState() == 1) {
                    JSONArray array = JSON.parseArray(info.getMsg());
                    // Created on the first success, otherwise emptied so no entries of the
                    // previous level remain.
                    if (items == null) items = new ArrayList<>();
                    else items.clear();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String deptName = object.getString("deptName");
                        YumAddressBookItemInfo itemInfo = new YumAddressBookItemInfo();
                        itemInfo.setGuid(object.getString("deptId"));
                        itemInfo.setDeptId(object.getString("deptId"));
                        itemInfo.setName(deptName);
                        itemInfo.setCount(object.getIntValue("numberOfPeople"));
                        itemInfo.setDeptType(object.getString("deptType"));
                        itemInfo.setLevel(level);

                        // AccountingCenter and PerformanceCenter keep every row. Sales keeps only
                        // rows whose name contains the fixed substring. Any other level, such as
                        // Default, keeps none.
                        if (level == YumAddressBookLevel.AccountingCenter) {
                            items.add(itemInfo);
                        } else if (deptName != null && level == YumAddressBookLevel.Sales && deptName.contains("营销")) {
                            items.add(itemInfo);
                        } else if (level == YumAddressBookLevel.PerformanceCenter) {
                            items.add(itemInfo);
                        }
                    }
                } else {
                    if(items != null) {
                        items.clear();
                    }
                }
                // Completion is the only signal; reloadData reads the result from items, not from
                // emitted values.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Fetches the regions for the signed-in user. When the request fails, items is left as it was.
     */
    private Observable<Object> loadRegions() {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                String url = NetConfig.getServerUrl();
                String actionUrl = "pssing-biz/v2/addr-book/region?emp_id=" + BaseApplication.getCurrentUserId();
                NetPostMgr.ResponseInfo info = NetWorkMgr.INSTANCE.execCloudInterfaceSync(url, actionUrl);
                if (info != null && info.getState() == 1) {
                    JSONArray array = JSON.parseArray(info.getMsg());
                    if (items == null) items = new ArrayList<>();
                    else items.clear();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String deptName = object.getString("deptName");
                        // Rows with this one fixed name are skipped.
                        if("百胜通讯".equals(deptName)) continue;
                        YumAddressBookItemInfo itemInfo = new YumAddressBookItemInfo();
                        itemInfo.setGuid(object.getString("deptId"));
                        itemInfo.setName(deptName);
                        itemInfo.setCount(object.getIntValue("numberOfPeople"));
                        itemInfo.setDeptType(object.getString("deptType"));
                        itemInfo.setLevel(level);
                        items.add(itemInfo);
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Fetches the employees under the id in deptGuid and marks each one LowLevelEmp, the last
     * level, so tapping one goes to onLastLevelClick.
     */
    private Observable<Object> loadSupervisedEmployees() {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                String url = NetConfig.getServerUrl();
                String actionUrl = "pssing-biz/v2/supervisior-emp?emp_id=" + deptGuid;
                NetPostMgr.ResponseInfo info = NetWorkMgr.INSTANCE.execCloudInterfaceSync(url, actionUrl);
                if (info != null && info.getState() == 1) {
                    JSONArray array = JSON.parseArray(info.getMsg());
                    if (items == null) items = new ArrayList<>();
                    else items.clear();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        YumAddressBookItemInfo itemInfo = new YumAddressBookItemInfo();
                        itemInfo.setGuid(object.getString("empId"));
                        itemInfo.setName(object.getString("empName"));
                        itemInfo.setDeptId(object.getString("deptId"));
                        itemInfo.setDeptType(object.getString("deptType"));
                        itemInfo.setLevel(YumAddressBookLevel.LowLevelEmp);
                        items.add(itemInfo);
                    }
                } else {
                    if(items != null) {
                        items.clear();
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Fetches the employees under deptGuid and marks them MiddleLevelEmp, so tapping one leads,
     * through nextLevel, to loadSupervisedEmployees.
     */
    private Observable<Object> loadSubordinateEmployees() {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                String url = NetConfig.getServerUrl();
                String actionUrl = "pssing-biz/v2/subordinate-ts?dept_guid=" + deptGuid;
                // currentItem is null until an entry or tab has been tapped; until then the
                // dept_type parameter is left out.
                if(currentItem != null) actionUrl += "&dept_type=" + currentItem.getDeptType();
                NetPostMgr.ResponseInfo info = NetWorkMgr.INSTANCE.execCloudInterfaceSync(url, actionUrl);
                if (info != null && info.getState() == 1) {
                    JSONArray array = JSON.parseArray(info.getMsg());
                    if (items == null) items = new ArrayList<>();
                    else items.clear();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        YumAddressBookItemInfo itemInfo = new YumAddressBookItemInfo();
                        itemInfo.setGuid(object.getString("empId"));
                        itemInfo.setName(object.getString("empName"));
                        itemInfo.setDeptId(object.getString("deptId"));
                        itemInfo.setDeptType(object.getString("deptType"));
                        itemInfo.setLevel(YumAddressBookLevel.MiddleLevelEmp);
                        items.add(itemInfo);
                    }
                } else {
                    if(items != null) {
                        items.clear();
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Opens the progress dialog and picks the loader from level. MiddleLevelEmp, LowLevelEmp and
     * Area each have their own loader, and every other level uses loadDepartments.
     */
    private void reloadData() {
        host.showProgress("加载数据中...");
        Observable<Object> observable;
        if(level ==YumAddressBookLevel.MiddleLevelEmp) {
            observable = loadSubordinateEmployees();
        } else if(level == YumAddressBookLevel.LowLevelEmp) {
            observable = loadSupervisedEmployees();
        } else if(level == YumAddressBookLevel.Area) {
            observable = loadRegions();
        } else {
            observable = loadDepartments();
        }
        // Loaders run on a new thread; observeOn moves the callbacks to the main thread because
        // they touch views.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error clears the entries and then runs the same completion path, so
                        // the dialog is dismissed and the empty view shown.
                        if(items != null) items.clear();
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        // With no search text, the full list is shown directly. Otherwise the
                        // search text is reset to empty instead, and the list is not set here.
                        if(TextUtils.isEmpty(searchView.getContent())) {
                            if(items == null || items.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                            else emptyView.setVisibility(View.GONE);
                            deptListView.setItems(items);
                        } else {
                            searchView.setContent("");
                        }
                        host.dismissProgressDialog();
                    }
                });
    }

    /**
     * Drills into an entry: adds it as a tab, moves level to the one after the entry's own level
     * and loads with its guid. Example: entering an AccountingCenter entry sets level to Sales, so
     * loadDepartments runs with that entry's guid.
     */
    private void enterDept(YumAddressBookItemInfo itemInfo) {
        deptTabView.addTab(itemInfo);
        level = nextLevel(itemInfo.getLevel());
        deptGuid = itemInfo.getGuid();
        currentItem = itemInfo;
        reloadData();
    }

    /**
     * Binds the views and listeners. It reads getView(), so it must run after onCreateView has
     * inflated the layout.
     */
    private void initUI() {
        View view = getView();
        TopBar topBar = view.findViewById(R.id.topBar);
        searchView = view.findViewById(com.lorsavio.yum.R.id.searchView);
        filterLayout = view.findViewById(com.lorsavio.yum.R.id.filterLayout);
        dividerView = view.findViewById(com.lorsavio.yum.R.id.dividerView);
        middleLevelFilterView = view.findViewById(com.lorsavio.yum.R.id.middleLevelFilterView);
        lowLevelFilterView = view.findViewById(com.lorsavio.yum.R.id.lowLevelFilterView);
        deptTabView = view.findViewById(com.lorsavio.yum.R.id.deptTabView);
        deptListView = view.findViewById(com.lorsavio.yum.R.id.deptListView);
        emptyView = view.findViewById(com.lorsavio.yum.R.id.emptyView);

        topBar.setTitle(title);
        if(filterVisible) {
            filterLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        } else {
            filterLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
        searchView.setHint("请输入名称");
        // Without a title, the first tab is labelled by the same accountingCenterId check that
        // chose the starting level.
        if(title == null) {
            if("001".equals(accountingCenterId)) {
                deptTabView.setFirstData("区域");
            } else {
                deptTabView.setFirstData("核算中心");
            }
        } else {
            deptTabView.setFirstData(title);
        }
        // Query flags are set once here from the values stored before the view existed.
        deptListView.setQueryFlags(selectable, selectable && allowSelect, multiSelect, false);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void rightBtnClick() {
            }

            @Override
            public void leftBtnClick() {
                host.finishWithAnimation();
            }
        });

        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String key) {
                filterByKeyword(key);
            }
        });

        // Tapping a tab reloads the level below that tab's entry. The Default tab returns to the
        // start: deptGuid goes back to regionId and level becomes nextLevel(Default), while
        // currentItem is kept.
        deptTabView.setListener(new YumDeptTabView.OnItemClickListener() {
            @Override
            public void onItemClick(YumAddressBookItemInfo itemInfo, int position) {
                YumAddressBookLevel level = itemInfo.getLevel();
                YumDeptLevelListFragment.this.level = nextLevel(level);
                if(level == YumAddressBookLevel.Default) {
                    deptGuid = regionId;
                    reloadData();
                } else {
                    deptGuid = itemInfo.getGuid();
                    currentItem = itemInfo;
                    reloadData();
                }
                // The host is told after the reload has started.
                if(itemClickListener != null) {
                    itemClickListener.onDeptTabClick(itemInfo);
                }
            }
        });
        deptListView.setListener(new YumDeptListView.OnItemClickListener() {
            @Override
            public void onItemClick(YumAddressBookItemInfo itemInfo, int position) {
                // LowLevelEmp is the last level, so only the host is told; with no listener the
                // tap does nothing.
                if(itemInfo.getLevel() == YumAddressBookLevel.LowLevelEmp) {
                    if(itemClickListener != null) {
                        itemClickListener.onLastLevelClick(itemInfo);
                    }
                } else if(itemClickListener != null) {
                    // The host returns false to let the fragment drill in itself.
                    boolean handled = itemClickListener.onItemClick(itemInfo);
                    if(!handled) {
                        enterDept(itemInfo);
                    }
                } else {
                    enterDept(itemInfo);
                }
            }

            @Override
            public void onQueryBtnClick(YumAddressBookItemInfo itemInfo, int position) {
                if(itemClickListener != null) {
                    itemClickListener.onQueryBtnClick(itemInfo);
                }
            }
        });
    }

    /**
     * Returns the tab view's goBack result, or false before initUI has bound the tab view.
     */
    public boolean isDeptTabSelected() {
        if(deptTabView != null) {
            return deptTabView.goBack();
        }
        return false;
    }

    /**
     * Maps a level to the one below it. Default goes to Area or AccountingCenter by the same check
     * as onActivityCreated. The chain then runs Area, AccountingCenter, Sales, PerformanceCenter,
     * MiddleLevelEmp, LowLevelEmp. LowLevelEmp and any unlisted value fall back to
     * AccountingCenter.
     */
    public YumAddressBookLevel nextLevel(YumAddressBookLevel level) {
        switch (level) {
            case Default:
                if("001".equals(accountingCenterId)) {
                    return YumAddressBookLevel.Area;
                } else {
                    return YumAddressBookLevel.AccountingCenter;
                }
            case Area:
                return YumAddressBookLevel.AccountingCenter;
            case AccountingCenter:
                return YumAddressBookLevel.Sales;
            case Sales:
                return YumAddressBookLevel.PerformanceCenter;
            case PerformanceCenter:
                return YumAddressBookLevel.MiddleLevelEmp;
            case MiddleLevelEmp:
                return YumAddressBookLevel.LowLevelEmp;
            default:
                return YumAddressBookLevel.AccountingCenter;
        }
    }

    /**
     * Reads the check box directly; the views exist only once initUI has run.
     */
    public boolean isLowLevelFilterChecked() {
        return lowLevelFilterView.isChecked();
    }

    public boolean isMiddleLevelFilterChecked() {
        return middleLevelFilterView.isChecked();
    }

    /**
     * These values are read once in initUI, so later calls do not change the screen. For the
     * filter row, use setFilterVisible.
     */
    public void setArguments(String title, boolean selectable, boolean multiSelect, boolean filterVisible) {
        this.title = title;
        this.selectable = selectable;
        this.multiSelect = multiSelect;
        this.filterVisible = filterVisible;
    }

    public void setItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    public void setAllowSelect(boolean allowSelect) {
        this.allowSelect = allowSelect;
    }

    /**
     * Returns early when nothing changes. Before initUI only the flag is stored, and initUI
     * applies it.
     */
    public void setFilterVisible(boolean visible) {
        if(filterVisible == visible) return;
        filterVisible = visible;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if(filterLayout != null) filterLayout.setVisibility(visibility);
        if(dividerView != null) dividerView.setVisibility(visibility);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params are not taken from the container.
        return inflater.inflate(com.lorsavio.yum.R.layout.yum_activity_address_book2, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity; otherwise the cast throws.
        host = (BaseActivity)getActivity();
        // Both stored ids default to an empty string when absent. regionId also becomes the first
        // deptGuid.
        regionId = DbEditor.INSTANCE.getString("yum_region_id", "");
        accountingCenterId = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
        if("001".equals(accountingCenterId)) {
            level = YumAddressBookLevel.Area;
        } else {
            level = YumAddressBookLevel.AccountingCenter;
        }
        deptGuid = regionId;

        // initUI must come first because the load callbacks use searchView, emptyView and
        // deptListView.
        initUI();
        reloadData();
    }

    @Override
    public void onDestroyView() {
        // Cancels a load still in flight so its callbacks do not reach views being torn down, and
        // closes the dialog that reloadData opened.
        if(loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
            host.dismissProgressDialog();
        }
        super.onDestroyView();
    }
}

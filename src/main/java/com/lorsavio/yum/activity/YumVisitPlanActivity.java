/*
 * Shows the user's store visit plan as up to three swipeable tabs. Each tab is a
 * YumVisitPlanFragment whose store list is sorted by check state and by distance from the current
 * location. loadVisitPlan resets the isVisitStore flags in yum_store_info, fetches the plan for
 * supervisor, rep or purchaser roles, and hands the JSON to refreshPlanData. refreshPlanData flags
 * the planned stores, records their visit times, queries each tab's list in parallel and pairs
 * each list with a location fix before sorting it. Results reach the main thread, where fragments
 * are created once and later only refreshed. A missing location fix leads to a confirm dialog that
 * reruns the sort through relocateAndRefresh.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.adapter.FragmentListAdapter;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.VisitBeginInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.adapter.YumStoreItemAdapter;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.data.YumInitData;
import com.lorsavio.yum.fragment.YumVisitPlanFragment;
import com.lorsavio.yum.utils.YumVisitUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages always follow type order, so page 0 holds type 1, page 1 type 2 and page 2 type 3,
 * matching the three radio buttons. The third page exists only when startVisitEnabled is true.
 */
public class YumVisitPlanActivity extends BaseActivity {
    /**
     * Subscription of refreshPlanData's pipeline. It is replaced on every load and disposed in
     * finishWithAnimation.
     */
    private Disposable loadDisposable;
    /**
     * Subscription of relocateAndRefresh's pipeline, disposed the same way in finishWithAnimation.
     */
    private Disposable locateDisposable;

    private String title;
    /**
     * Value of the in_store extra, 0 when absent. It is passed unchanged to every store visit
     * screen opened from a tab.
     */
    private int inStore;

    /**
     * Read from the project_enable_startvisit string resource. When false, the visited query, its
     * tab and its radio button are all skipped, and fragments are made non-editable.
     */
    private boolean startVisitEnabled;

    /**
     * Pager pages, filled once on the first completed load. Once the list is non-empty, later
     * loads redraw the existing fragments instead of building a new adapter.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private YumVisitPlanFragment inVisitFragment;
    private YumVisitPlanFragment outVisitFragment;
    private YumVisitPlanFragment visitedFragment;
    /**
     * Lists last delivered for each tab. relocateAndRefresh sorts these same list objects in place
     * and then hands them back to the fragments.
     */
    private List<YumStoreInfo> inVisitPlans;
    private List<YumStoreInfo> outVisitPlans;
    private List<YumStoreInfo> visitedPlans;

    private FlowRadioGroup radioGroup;
    private ViewPager viewPager;

    /**
     * Last fix written by observeLocation's callback. It is checked after each load to decide
     * whether to offer relocation.
     */
    private LocationInfo location;
    /**
     * Last raw plan response, or null for roles that send no plan request. reloadStoreData
     * reparses this value instead of fetching the plan again.
     */
    private String responseJson;
    /**
     * Maps a store guid to its visit time text. Several response entries for one guid are joined
     * with spaces.
     */
    private Map<String, String> visitTimes = new HashMap<>();

    /**
     * Tagged result of one tab query: type 1 carries getInVisitPlan's list, 2 carries
     * getOutVisitPlan's and 3 carries getVisitedPlan's. onNext routes each result by this tag
     * because the merged sources can arrive in any order.
     */
    private class VisitPlanData {
        private int type;
        private List<YumStoreInfo> planList;
    }

    /**
     * Wraps a callback from LocateManager's main location client as an Observable subscribed on a
     * new thread. The fix is saved in the location field before it is emitted.
     */
    private Observable<LocationInfo> observeLocation() {
        return Observable.create(new ObservableOnSubscribe<LocationInfo>() {
            @Override
            public void subscribe(final ObservableEmitter<LocationInfo> e) {
                LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
                    @Override
                    public void onReceive(LocationInfo info) {
                        location = info;
                        //发射结果
                        e.onNext(info);
                        // The same fix is emitted three times because zip pairs items by position.
                        // Each of up to three merged plan lists needs its own location item; with
                        // a single emission, only the first list to arrive would be sorted and
                        // delivered.
                        e.onNext(info);
                        e.onNext(info);
                        e.onComplete();
                    }
                });
            }
        }).subscribeOn(Schedulers.newThread());
    }

    private void loadVisitPlan() {
        showProgress("");
        // Stored visit state is reset before the fetch, so only stores named in the new response
        // end up flagged.
        YumStoreInfo.clearHistoryVisitState();
        // Clears the plan flag on every stored store; refreshPlanData sets it back to 1 for each
        // guid in the response.
        DbOperations.execSql("update yum_store_info set isVisitStore=0",null);
        // The parser keeps the progress display up; refreshPlanData's observer dismisses it on
        // completion or on error.
        NetResultParser parser = new NetResultParser(this);
        parser.setKeepProgress(true);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String rsp)
            {
                responseJson = rsp;
                refreshPlanData();
            }
        });
        // The role name stored under rolesName picks the endpoint. Supervisors query by ts_guid
        // and reps or purchasers by emp_guid, both keyed by the current user id.
        String roleName = DbEditor.INSTANCE.getString("rolesName", "");
        if (YumVisitUtils.isSupervisorRole(roleName)) {
            String server = NetConfig.getServerUrl();
            String api = "pssing-biz/v2/q-sfa-visit-plan-for-bs-ts?ts_guid=" + BaseApplication.getCurrentUserId();
            NetWorkMgr.INSTANCE.execCloudInterface(server,api,false, parser);
        } else if (YumVisitUtils.isRepOrPurchaser(roleName)) {
            String server = NetConfig.getServerUrl();
            String api = "pssing-biz/v2/q-sfa-visit-plan?emp_guid=" + BaseApplication.getCurrentUserId();
            NetWorkMgr.INSTANCE.execCloudInterface(server,api,false, parser);
        } else {
            // Any other role sends no request. A null response leaves every store unflagged and
            // leaves visitTimes unchanged, so the tabs show only what the local queries return.
            responseJson = null;
            refreshPlanData();
        }
    }

    /**
     * Runs the load pipeline in four steps. It parses the response and flags stores on a new
     * thread, queries the tab lists in parallel, pairs each list with a location fix and sorts it,
     * then updates the fragments on the main thread.
     */
    private void refreshPlanData() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                if (responseJson != null) {
                    // visitTimes is rebuilt only when a response exists; otherwise it keeps the
                    // earlier entries.
                    visitTimes.clear();
                    JSONArray array = JSON.parseArray(responseJson);
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String sguid = object.getString("guid");
                            // All rows are updated before the tab queries start, because flatMap
                            // runs only on the e.onNext(true) that follows this loop.
                            DbOperations.execSql("update yum_store_info set isVisitStore=1 where guid =?",new Object[]{sguid});

                            //保存拜访时间
                            String visitTime = object.getString("visitTime");

                            // For example, entries for guid g with visitTime a and then b leave
                            // visitTimes holding g -> "a b". A single entry stores its time alone.
                            String oldTime = visitTimes.get(sguid);
                            if (oldTime != null) {
                                String times = oldTime + " " + visitTime;
                                visitTimes.put(sguid, times);
                            } else {
                                visitTimes.put(sguid, visitTime);
                            }

                        }
                    }
                }
                e.onNext(true);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .flatMap(new Function<Boolean, ObservableSource<VisitPlanData>>() {
                    @Override
                    public ObservableSource<VisitPlanData> apply(Boolean aBoolean) throws Exception {
                        Observable<VisitPlanData> inVisitObservable = Observable.create(new ObservableOnSubscribe<VisitPlanData>() {
                            @Override
                            public void subscribe(ObservableEmitter<VisitPlanData> e) {
                                VisitPlanData data = new VisitPlanData();
                                data.type = 1;
                                data.planList = YumStoreInfo.getInVisitPlan();
                                e.onNext(data);
                                e.onComplete();
                            }
                        }).subscribeOn(Schedulers.newThread());

                        Observable<VisitPlanData> outVisitObservable = Observable.create(new ObservableOnSubscribe<VisitPlanData>() {
                            @Override
                            public void subscribe(ObservableEmitter<VisitPlanData> e) {
                                VisitPlanData data = new VisitPlanData();
                                data.type = 2;
                                data.planList = YumStoreInfo.getOutVisitPlan();
                                e.onNext(data);
                                e.onComplete();
                            }
                        }).subscribeOn(Schedulers.newThread());

                        Observable<VisitPlanData> mergeObservable;
                        // The visited list is queried only when start-visit is enabled, so the
                        // merge yields either two items or three.
                        if (startVisitEnabled) {
                            Observable<VisitPlanData> visitedObservable = Observable.create(new ObservableOnSubscribe<VisitPlanData>() {
                                @Override
                                public void subscribe(ObservableEmitter<VisitPlanData> e) {
                                    VisitPlanData data = new VisitPlanData();
                                    data.type = 3;
                                    data.planList = YumStoreInfo.getVisitedPlan();
                                    e.onNext(data);
                                    e.onComplete();
                                }
                            }).subscribeOn(Schedulers.newThread());

                            mergeObservable = inVisitObservable.mergeWith(outVisitObservable).mergeWith(visitedObservable);
                        } else {
                            mergeObservable = inVisitObservable.mergeWith(outVisitObservable);
                        }

                        return mergeObservable;
                    }
                })
                .zipWith(observeLocation(), new BiFunction<VisitPlanData, LocationInfo, VisitPlanData>() {
                    @Override
                    public VisitPlanData apply(VisitPlanData planData,
                                               LocationInfo locationInfo) {
                        sortPlansByDistance(locationInfo, planData);
                        return planData;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<VisitPlanData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that finishWithAnimation can dispose an unfinished load.
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(VisitPlanData data) {
                        // A fragment is created on the first delivery of its type and reused
                        // afterwards. The list is also stored in its field for later refreshes,
                        // for relocation and for selectDefaultTab.
                        if (data.type == 1) {
                            if (inVisitFragment == null) {
                                inVisitFragment = createPlanFragment(1);
                                inVisitFragment.setType(1);
                                inVisitFragment.setEditable(startVisitEnabled);

                            }
                            inVisitFragment.setStoreList(data.planList);
                            inVisitPlans = data.planList;
                        } else if (data.type == 2) {
                            if (outVisitFragment == null) {
                                outVisitFragment = createPlanFragment(2);
                                outVisitFragment.setType(2);
                                outVisitFragment.setEditable(startVisitEnabled);
                            }
                            outVisitFragment.setStoreList(data.planList);
                            outVisitPlans = data.planList;
                        } else {
                            if (visitedFragment == null) {
                                visitedFragment = createPlanFragment(3);
                                visitedFragment.setType(3);
                                visitedFragment.setEditable(startVisitEnabled);
                            }
                            visitedFragment.setStoreList(data.planList);
                            visitedPlans = data.planList;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On any failure in the pipeline, an error toast is shown and the screen
                        // is closed.
                        dismissProgressDialog();
                        CommonTools.showErrorToast(YumVisitPlanActivity.this, "\u7cfb\u7edf\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\uff01");
                        finishWithAnimation();
                    }

                    @Override
                    public void onComplete() {
                        dismissProgressDialog();
                        // An empty fragments list means this is the first completed load. Pages
                        // are added in type order 1, 2, 3, matching the radio ids that initViews
                        // maps to pages 0, 1 and 2.
                        if (fragments.isEmpty()) {
                            if (inVisitFragment != null) {
                                fragments.add(inVisitFragment);
                            }
                            if (outVisitFragment != null) {
                                fragments.add(outVisitFragment);
                            }
                            if (visitedFragment != null) {
                                fragments.add(visitedFragment);
                            }
                            FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
                            viewPager.setAdapter(adapter);
                            selectDefaultTab();
                        } else {
                            // Later loads, such as those started by the refresh button, keep the
                            // adapter and only redraw the existing fragments with the lists just
                            // set in onNext.
                            refreshPlanFragments();
                        }


                        // The location is checked only after all lists are sorted. A missing or
                        // empty fix means every store got Integer.MAX_VALUE as its distance, so
                        // the user is offered a retry.
                        boolean locationError = location == null || location.isEmptyLocate();
                        if (locationError) {
                            confirmRelocate();
                        }
                    }
                });
    }


    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.visit_plan_topbar);
        RadioButton radioButton3 = (RadioButton) findViewById(R.id.radiobtn_content3);
        radioGroup = (FlowRadioGroup) findViewById(R.id.radiogroup);
        viewPager = (ViewPager) findViewById(R.id.visit_plan_pager);

        topBar.setTitle(title);
        topBar.setRightText("\u5237\u65b0");
        // Without start-visit there is no third page, so its radio button is hidden.
        if (!startVisitEnabled) {
            radioButton3.setVisibility(View.GONE);
        }
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                reloadStoreData();
            }
        });

        // The radio selection and the pager page are kept in step in both directions. The ids map
        // to pages 0, 1 and 2 in the same order in which fragments are added.
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int i) {
                if (i == R.id.radiobtn_content) {
                    viewPager.setCurrentItem(0,true);
                } else if(i == R.id.radiobtn_content2){
                    viewPager.setCurrentItem(1,true);
                }  else if(i == R.id.radiobtn_content3){
                    viewPager.setCurrentItem(2,true);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    radioGroup.checkById(R.id.radiobtn_content);
                } else if (i == 1) {
                    radioGroup.checkById(R.id.radiobtn_content2);
                } else if (i == 2) {
                    radioGroup.checkById(R.id.radiobtn_content3);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Builds a tab whose item clicks open YumStoreVisitActivity. The tab's type is sent as
     * EXTRA_TABTYPE, which onActivityResult reads back to choose the tab to refresh.
     */
    private YumVisitPlanFragment createPlanFragment(final int type) {
        final YumVisitPlanFragment fragment = new YumVisitPlanFragment();
        fragment.setOnItemClickListener(new YumStoreItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(YumStoreInfo item, int position) {
                fragment.setPosition(position);
                Intent intent = new Intent(YumVisitPlanActivity.this, YumStoreVisitActivity.class);
                intent.putExtra("EXTRA_STOREID", item.getGuid());
                intent.putExtra("EXTRA_TABTYPE", type);
                intent.putExtra("in_store", inStore);
                // EXTRA_VISITTYPE is 0 for stores flagged as planned (isVisitStore 1) and 1 for
                // any other value.
                if(item.getIsVisitStore() == 1){
                    intent.putExtra("EXTRA_VISITTYPE", 0);
                }else {
                    intent.putExtra("EXTRA_VISITTYPE", 1);
                }
                // If VisitBeginInfo holds a record for today, the intent is redirected to that
                // record's store and visit type, whichever row was tapped. A different store only
                // adds a warning toast; it does not stop the launch.
                VisitBeginInfo visitBeginInfo = VisitBeginInfo.getVisitInfo(DateUtil.today());
                if (visitBeginInfo != null) {
                    if (!item.getGuid().equals(visitBeginInfo.getSguid())) {
                        CommonTools.showWarningToast(YumVisitPlanActivity.this, "\u5c1a\u6709\u62dc\u8bbf\u4e2d\u95e8\u5e97\uff0c\u8bf7\u7ee7\u7eed\u5b8c\u6210\u62dc\u8bbf");
                    }

                    intent.putExtra("EXTRA_VISITTYPE", visitBeginInfo.getVisit_type());
                    intent.putExtra("EXTRA_STOREID", visitBeginInfo.getSguid());
                }
                // Uses request code 0; the result is handled in onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
        return fragment;

    }

    /**
     * 按距离排序
     *
     * @param location
     */
    private VisitPlanData sortPlansByDistance(@NonNull LocationInfo location, @NonNull VisitPlanData data) {
        // Sets each store's distance from the fix, or Integer.MAX_VALUE for every store when the
        // fix is null or empty. It then sorts data.planList in place and returns the same object.
        // Null entries are skipped when distances are set.
        boolean locationError = location == null || location.isEmptyLocate();
        for (YumStoreInfo pl : data.planList) {
            if (pl != null) {
                if (locationError) {
                    pl.setStore_distance(Integer.MAX_VALUE);
                } else {
                    pl.setStore_distance((int) GeoDistanceUtil.distanceFromStrings(location.getLat(), location.getLng(), pl.getLat(), pl.getLon()));
                }
            }
        }

        // Stores with state_check 1 come first, then other states in ascending order, then
        // ascending distance within a state. For example, (state 0, 500), (2, 100), (1, 900), (0,
        // 200) sorts to (1, 900), (0, 200), (0, 500), (2, 100). With no fix every distance is
        // equal, and because Collections.sort is stable, stores of one state keep their query
        // order.
        Collections.sort(data.planList, new Comparator<YumStoreInfo>() {
            @Override
            public int compare(YumStoreInfo arg0, YumStoreInfo arg1) {
                int state0 = arg0.getState_check();
                int state1 = arg1.getState_check();
                if (state0 == 1 && state1 != 1) {
                    return -1;
                } else if (state1 == 1 && state0 != 1) {
                    return 1;
                } else {
                    if (state0 < state1) {
                        return -1;
                    } else if (state0 == state1) {
                        if (arg0.getStore_distance() > arg1.getStore_distance()) {
                            return 1;
                        } else if (arg0.getStore_distance() == arg1.getStore_distance()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }
                }
            }
        });

        return data;
    }

    /**
     * Redraws each created tab from its list.
     */
    private void refreshPlanFragments() {
        // Fragments not yet created are skipped, so this can be called before the first load
        // completes.
        if (inVisitFragment != null)
            inVisitFragment.refreshList(inVisitPlans);
        if (outVisitFragment != null)
            outVisitFragment.refreshList(outVisitPlans);
        if (visitedFragment != null)
            visitedFragment.refreshList(visitedPlans);
    }

    /**
     * Retries location on the lists already loaded, without querying stores again. Each list is
     * zipped with a fix and sorted in place, then handed back to its fragment.
     */
    private void relocateAndRefresh() {
        // Relocation needs the loaded lists; visitedPlans is only assigned, and so only required,
        // when start-visit is enabled.
        if (inVisitPlans == null || outVisitPlans == null || (startVisitEnabled && visitedPlans == null)) {
            return;
        }
        showProgress("\u5b9a\u4f4d\u4e2d...");
        // Here location is the left side of the zip. The merged side yields two or three list
        // items, each paired with one of the three location copies.
        observeLocation().
                zipWith(Observable.create(new ObservableOnSubscribe<VisitPlanData>() {
                    @Override
                    public void subscribe(ObservableEmitter<VisitPlanData> e) {
                        VisitPlanData data = new VisitPlanData();
                        data.type = 1;
                        // The data wraps the field's own list, so sorting it reorders inVisitPlans
                        // directly.
                        data.planList = inVisitPlans;
                        e.onNext(data);
                        e.onComplete();
                    }
                }).subscribeOn(Schedulers.newThread())
                        .mergeWith(Observable.create(new ObservableOnSubscribe<VisitPlanData>() {
                            @Override
                            public void subscribe(ObservableEmitter<VisitPlanData> e) {
                                VisitPlanData data = new VisitPlanData();
                                data.type = 2;
                                data.planList = outVisitPlans;
                                e.onNext(data);
                                e.onComplete();
                            }
                        }).subscribeOn(Schedulers.newThread()))
                        .mergeWith(Observable.create(new ObservableOnSubscribe<VisitPlanData>() {
                            @Override
                            public void subscribe(ObservableEmitter<VisitPlanData> e) {
                                VisitPlanData data = new VisitPlanData();
                                data.type = 3;
                                data.planList = visitedPlans;
                                // With start-visit disabled, visitedPlans stays null. This source
                                // then completes without an item, and only two lists are zipped.
                                if (visitedPlans != null) {
                                    e.onNext(data);
                                }
                                e.onComplete();
                            }
                        }).subscribeOn(Schedulers.newThread())),
                        new BiFunction<LocationInfo, VisitPlanData, VisitPlanData>() {
                            @Override
                            public VisitPlanData apply(LocationInfo locationInfo,
                                                       VisitPlanData visitPlanData) {
                                return sortPlansByDistance(locationInfo, visitPlanData);
                            }
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<VisitPlanData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        locateDisposable = d;
                    }

                    // No per-item work is needed, because sorting has already reordered the shared
                    // lists. The fragments are updated once in onComplete.
                    @Override
                    public void onNext(VisitPlanData visitPlanData) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure, the tabs are redrawn from whatever order the lists have at
                        // that point.
                        dismissProgressDialog();
                        refreshPlanFragments();
                    }

                    @Override
                    public void onComplete() {
                        dismissProgressDialog();
                        if (inVisitFragment != null) {
                            inVisitFragment.setStoreList(inVisitPlans);
                            inVisitFragment.refreshList(inVisitPlans);
                        }
                        if (outVisitFragment != null) {
                            outVisitFragment.setStoreList(outVisitPlans);
                            outVisitFragment.refreshList(outVisitPlans);
                        }
                        if (visitedFragment != null) {
                            visitedFragment.setStoreList(visitedPlans);
                            visitedFragment.refreshList(visitedPlans);
                        }

                        // If the new fix is still missing or empty, the dialog is offered again,
                        // so the user can retry as often as needed.
                        boolean locationError = location == null || location.isEmptyLocate();
                        if (locationError) {
                            confirmRelocate();
                        }
                    }
                });
    }

    /**
     * 重新加载门店信息
     */
    private void reloadStoreData() {
        // Runs initStoreData off the main thread through AsyncTask's default executor, then reruns
        // refreshPlanData on the cached responseJson. The observer still delivers on the main
        // thread and, with fragments already built, only redraws them.
        showProgress("\u52a0\u8f7d\u6570\u636e\u4e2d...");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                YumInitData.initStoreData();
                refreshPlanData();
            }
        });
    }

    /**
     * 默认打开tab
     */
    private void selectDefaultTab() {
        // The first non-empty list among types 1 and 2 picks the tab. If both lists are empty or
        // null, the first tab is chosen. The visited tab is never the default.
        if (inVisitPlans != null && inVisitPlans.size() > 0) {
            radioGroup.checkById(R.id.radiobtn_content);
        } else if (outVisitPlans != null && outVisitPlans.size() > 0) {
            radioGroup.checkById(R.id.radiobtn_content2);
        } else {
            radioGroup.checkById(R.id.radiobtn_content);
        }
    }

    private void confirmRelocate() {
        // The Runnable passed as the confirm action retries location through relocateAndRefresh.
        AbstractBasicActivity.showConfirmDialog(this, "\u63d0\u793a", "\u5b9a\u4f4d\u5931\u8d25\uff0c\u662f\u5426\u786e\u8ba4\u91cd\u65b0\u5b9a\u4f4d\uff1f", new Runnable() {
            @Override
            public void run() {
                relocateAndRefresh();
            }
        });
    }

    @Override
    public void finishWithAnimation() {
        // Disposing both pipelines stops pending location or list results from reaching the
        // fragments once the screen starts to close.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (locateDisposable != null && !locateDisposable.isDisposed()) {
            locateDisposable.dispose();
        }
        super.finishWithAnimation();
    }

    /**
     * 更新已拜访门店
     *
     * @param info
     */
    public void updateVisitedStore(YumStoreInfo info) {
        // Has an effect only when the visited tab exists, that is, when start-visit is enabled and
        // a load has delivered type 3.
        if (visitedFragment != null) {
            visitedFragment.addStore(info);
        }
    }

    /**
     * Returns the space-joined visit times collected from the last response, or null for a guid
     * that was not in it.
     */
    public String getVisitTime(String sguid) {
        return visitTimes.get(sguid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitplan);

        // Extras and the start-visit flag are read before initViews, which uses title and
        // startVisitEnabled. loadVisitPlan runs last because its observer needs viewPager and
        // radioGroup.
        title = getIntent().getStringExtra("EXTRA_TITLE");
        inStore = getIntent().getIntExtra("in_store",0);

        // Only the exact text true enables start-visit.
        startVisitEnabled = "true".equals(getString(R.string.project_enable_startvisit));

        initViews();
        loadVisitPlan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK leads to a refresh. tabType defaults to 1 when the extra is absent, and
        // type 3 refreshes nothing here. refreshCheckedStore is called before refreshList(null) on
        // the same fragment.
        if(Activity.RESULT_OK == resultCode) {
            int tabType = data.getIntExtra("EXTRA_TABTYPE",1);
            if(tabType == 1 && inVisitFragment != null) {
                inVisitFragment.refreshCheckedStore(this);
                inVisitFragment.refreshList(null);
            } else if (tabType == 2 && outVisitFragment != null) {
                outVisitFragment.refreshCheckedStore(this);
                outVisitFragment.refreshList(null);
            }
        }
    }
}

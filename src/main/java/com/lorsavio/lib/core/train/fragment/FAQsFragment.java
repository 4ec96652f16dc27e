/*
 * Shows a list of training items in the faq TrainType mode, fetched from the server for one ziliao
 * code. onActivityCreated takes the host as a BaseActivity, binds the list view to an adapter over
 * the shared dataList, and then sends a "get_exam_list" query filtered by ziliao code and tenant
 * id. The success callback parses the response into maps, and refreshList swaps them into
 * dataList. setZiliaoCode has to be called before the host activity is created; otherwise the
 * first filter is sent with a null value.
 */
package com.lorsavio.lib.core.train.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.lib.component.view.CommonListView;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.train.TrainType;
import com.lorsavio.lib.core.train.adapter.BJTrainAdapter;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FAQsFragment extends Fragment {

    private CommonListView listView;
    /**
     * The adapter holds this exact list instance, so refreshList clears and refills it in place
     * rather than replacing it.
     */
    private List<Map<String, String>> dataList = new ArrayList<>();
    private BJTrainAdapter adapter;
    private BaseActivity activity;
    private String ziliaoCode;

    /**
     * Runs once per onActivityCreated, after initUI, so the callback always finds a bound list
     * view.
     */
    private void initData() {
        activity.showProgress("加载界面中...");
        NetResultParser parser = new NetResultParser(activity);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String responseBody) {
                // refreshList accepts a null result and treats it as an empty list.
                List<Map<String, String>> list = JsonUtils.parseMapList(responseBody);
                refreshList(activity, list);
            }
        });
        // Two equality filters are sent. For example, ziliaoCode "A1" gives ziliao_code = A1 and
        // tenant_id = the current tenant.
        List<NetWorkMgr.Condition> filters = new ArrayList<>();
        NetWorkMgr.Condition condition1 = new NetWorkMgr.Condition();
        condition1.setCode("ziliao_code");
        condition1.setOp("=");
        condition1.setValue(ziliaoCode);
        filters.add(condition1);
        NetWorkMgr.Condition condition2 = new NetWorkMgr.Condition();
        condition2.setCode("tenant_id");
        condition2.setOp("=");
        condition2.setValue(BaseApplication.getTenantId());
        filters.add(condition2);
        NetWorkMgr.INSTANCE.queryData("mobi2", "get_exam_list", null, null, filters, parser, null);
    }

    private void initUI() {
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        listView = getView().findViewById(R.id.lv);
        adapter = new BJTrainAdapter(activity, dataList, TrainType.faq.name());
        listView.setAdapter(adapter);
    }

    private void refreshList(Context context, List<Map<String, String>> dataList) {
        // Ignores a response if the list view was never bound.
        if (listView == null) {
            return;
        }
        this.dataList.clear();
        if (dataList != null) {
            this.dataList.addAll(dataList);
        }
        // In the shown call order initUI has already built the adapter, so normally only
        // notifyDataSetChanged runs. The first branch rebuilds the adapter over this.dataList if
        // it is missing.
        if (adapter == null) {
            adapter = new BJTrainAdapter(context, this.dataList, TrainType.faq.name());
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bj_train_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity) getActivity();
        // initUI comes first so that the list and adapter exist before the request can answer.
        initUI();
        initData();
    }

    public void setZiliaoCode(String ziliaoCode) {
        this.ziliaoCode = ziliaoCode;
    }
}

/*
 * Fetches training material in one request, sorts each JSON item by its zltype into text, video
 * and question lists, and shows one list at a time, chosen by three radio buttons. onCreate must
 * run initViews before loadTrainingData, because the success callback uses the radio group and
 * adapter that initViews sets up. The adapter is built over dataList itself, so switching tabs
 * refills that list in place and notifies the adapter. Tapping an item opens TrainInfoMainActivity
 * with a type code of 1, 2 or 3 and the item's ziliao_code.
 */
package com.lorsavio.lib.core.train.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TrainInfoTypeMainActivity extends BaseActivity {
    private List<JSONObject> textList = new ArrayList<>();
    private List<JSONObject> viedoList = new ArrayList<>();
    private List<JSONObject> questionList = new ArrayList<>();
    /**
     * Backing list shared with listAdapter and read by the item click listener. It must stay the
     * same instance, so it is cleared and refilled rather than reassigned.
     */
    private List<JSONObject> dataList = new ArrayList<>();
    private com.zhy.adapter.abslistview.CommonAdapter<JSONObject> listAdapter;
    private FlowRadioGroup radioGroup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bj_traininfo_type_main);
        initViews();
        loadTrainingData();
    }

    private void loadTrainingData() {
        showProgress("加载界面中...");
        NetResultParser parser = new NetResultParser(TrainInfoTypeMainActivity.this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String content) {
                List<JSONObject> objectList = JsonUtils.parseObjectList(content);
                // An item whose zltype is missing or is none of the three known values matches no
                // branch and is never shown.
                for(JSONObject obj : objectList){
                    String zltype = obj.getString("zltype");
                    if("text".equals(zltype)){
                        textList.add(obj);
                    }else if("video".equals(zltype)){
                        viedoList.add(obj);
                    }else if("question".equals(zltype)){
                        questionList.add(obj);
                    }
                }
                // Selecting the first radio button lets the listener set in initViews map its id
                // to showListByType(1), so the text items appear first once data arrives.
                radioGroup.checkById(R.id.radiobtn_content);
            }
        });
        NetWorkMgr.INSTANCE.queryData(null, "get_training_data_type", null, null, null, parser, null);

    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.topBar);
        radioGroup = (FlowRadioGroup) findViewById(R.id.radiogroup);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        // title is inherited from BaseActivity; when it is null or empty, a default caption is
        // shown instead.
        String ptitle = title;
        if(TextUtils.isEmpty(title)){
            ptitle = "培训资料";
        }
        topBar.setTitle(ptitle);
        // The empty view shows whenever the current list has no items, including before the data
        // arrives.
        listView.setEmptyView(emptyView);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // Each radio button id maps to a list code: content is text (1), content2 is video
                // (2) and content3 is question (3).
                if (checkedId == R.id.radiobtn_content) {
                    showListByType(1);
                } else if (checkedId == R.id.radiobtn_content2) {
                    showListByType(2);
                } else if (checkedId == R.id.radiobtn_content3) {
                    showListByType(3);
                }
            }
        });


        listAdapter = new com.zhy.adapter.abslistview.CommonAdapter<JSONObject>(this, R.layout.item_file_share_label, dataList) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, JSONObject obj, int position) {
                // A row shows only the ziliao_code value as its text.
                holder.setText(R.id.panel_title, obj.getString("ziliao_code"));
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataList directly because dataList is the adapter's backing
                // list.
                JSONObject jsonObject = dataList.get(position);
                String zlCode = jsonObject.getString("ziliao_code");
                String zltype = jsonObject.getString("zltype");
                // The type code passed on comes from the item's own zltype and uses the same 1, 2,
                // 3 codes as showListByType.
                if ("text".equals(zltype)) {
                    TrainInfoMainActivity.start(TrainInfoTypeMainActivity.this, 1, zlCode);
                } else if ("video".equals(zltype)) {
                    TrainInfoMainActivity.start(TrainInfoTypeMainActivity.this, 2, zlCode);
                } else if ("question".equals(zltype)) {
                    TrainInfoMainActivity.start(TrainInfoTypeMainActivity.this, 3, zlCode);
                }
            }
        });
        listView.setAdapter(listAdapter);
    }

    /**
     * type 1 shows text items, 2 shows video items and any other value shows questions; for
     * example, showListByType(3) and showListByType(0) both show the question list.
     */
    private void showListByType(int type) {
        dataList.clear();
        if (type == 1) {
            dataList.addAll(textList);
        } else if (type == 2) {
            dataList.addAll(viedoList);
        } else {
            dataList.addAll(questionList);
        }
        listAdapter.notifyDataSetChanged();
    }
}

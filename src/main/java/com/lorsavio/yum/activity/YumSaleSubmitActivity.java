/*
 * Lets a user enter or scan one device code and report it as a sale for the store passed in the
 * launching intent. The code comes either from the text field through the confirm button or from
 * the scanner through onActivityResult with request code 1613. Both routes go through replaceImei,
 * so imeis never holds more than one entry. The list can be emptied with the clear button or a
 * swipe delete item, each behind a confirmation dialog. The top bar's right button posts the first
 * code with dealer, employee and region ids. Each change to imeis is followed by an adapter
 * notification, and emptyView is shown whenever the list becomes empty.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.uuzuche.lib_zxing.activity.ScanCodeActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumSaleSubmitActivity extends BaseActivity
{
    /**
     * Read once from the EXTRA_DATA extra. submitReport dereferences it, so the launching intent
     * must carry a YumStoreInfo there.
     */
    private YumStoreInfo storeInfo;
    private SwipeMenuRecyclerView            recyclerView;
    private View                             emptyView;
    private EditText                         barcodeInput;
    private CommonAdapter<String>                      adapter;
    /**
     * Shared with the adapter as its backing list, so it is changed in place and never reassigned.
     */
    private List<String>                     imeis = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1613 must match the request code used when ScanCodeActivity is started below. A result
        // with no data is ignored.
        if(requestCode == 1613 && data != null){
            // Only a result_type of 1 with a non-empty result_string is accepted; any other result
            // leaves the current code unchanged.
            if(data.getIntExtra("result_type", 0) == 1){
                String code = data.getStringExtra("result_string");
                if(!TextUtils.isEmpty(code)){
                    replaceImei(code);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_sale_submit);
        storeInfo = (YumStoreInfo) getIntent().getSerializableExtra("EXTRA_DATA");
        initViews();
    }

    private void initViews(){
        TopBar topBar = (TopBar) findViewById(R.id.topBar);
        View confirmBtn = findViewById(com.lorsavio.sfa.passing.R.id.confirmBtn);
        View scanView = findViewById(com.lorsavio.yum.R.id.scanBtn);
        View clearView = findViewById(com.lorsavio.yum.R.id.clearBtn);
        emptyView = findViewById(com.lorsavio.yum.R.id.emptyView);
        recyclerView = (SwipeMenuRecyclerView) findViewById(com.lorsavio.yum.R.id.recyclerView);
        barcodeInput = (EditText) findViewById(com.lorsavio.yum.R.id.barcodeView);

        // Starts visible because imeis is empty when the screen opens.
        emptyView.setVisibility(View.VISIBLE);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                submitReport();
            }
        });

        confirmBtn.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onNoDoubleClick(View v) {
                String imei = barcodeInput.getText().toString().trim();
                // Input is trimmed first, so a code made only of spaces is rejected like an empty
                // one.
                if(TextUtils.isEmpty(imei)){
                    showErrorToast("请输入设备码！");
                }else {
                    barcodeInput.setText("");
                    replaceImei(imei);
                }
            }
        });

        clearView.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onNoDoubleClick(View v) {
                CommonTools.showPromptDialogWithConfirm(YumSaleSubmitActivity.this, null, "确认清空设备码", new Runnable()
                {
                    @Override
                    public void run() {
                        // Closes any open swipe menu first, so it does not stay open after its row
                        // is gone.
                        recyclerView.smoothCloseMenu();
                        imeis.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        /**
         * 启动扫码的Intent
         */
        scanView.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(YumSaleSubmitActivity.this, ScanCodeActivity.class);
                startActivityForResult(intent, 1613);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(YumSaleSubmitActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(YumSaleSubmitActivity.this, DividerItemDecoration.VERTICAL));

        SwipeMenuCreator mCreator = new SwipeMenuCreator()
        {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position)
            {
                // Each row gets one right-side delete action 50dp wide; taps on it are handled by
                // mClickListener below.
                SwipeMenuItem deleteItem = new SwipeMenuItem(YumSaleSubmitActivity.this).setText("删除");
                deleteItem.setBackgroundColor(Color.RED);
                deleteItem.setTextColor(Color.WHITE);
                deleteItem.setHeight(-1);
                deleteItem.setWidth(DensityUtils.dpToPx(YumSaleSubmitActivity.this, 50.0f));
                rightMenu.addMenuItem(deleteItem);
            }
        };
        recyclerView.setSwipeMenuCreator(mCreator);

        SwipeMenuItemClickListener mClickListener = new SwipeMenuItemClickListener()
        {
            @Override
            public void onItemClick(SwipeMenuBridge bridge, final int position)
            {
                CommonTools.showPromptDialogWithConfirm(YumSaleSubmitActivity.this, null, "确认删除设备码", new Runnable()
                {
                    @Override
                    public void run() {
                        // position is captured when the menu item is tapped and used only after
                        // confirmation. Since imeis holds at most one code, it is 0.
                        removeImei(position);
                    }
                });
            }
        };
        recyclerView.setSwipeMenuItemClickListener(mClickListener);
        adapter = new CommonAdapter<String>(YumSaleSubmitActivity.this, com.lorsavio.yum.R.layout.item_simple_select2, imeis)
        {
            @Override
            protected void convert(ViewHolder viewHolder, String item, final int position)
            {
                TextView item_content = (TextView) viewHolder.getView(com.lorsavio.yum.R.id.item_content);
                View itemIcon = viewHolder.getView(com.lorsavio.yum.R.id.item_icon);

                item_content.setText("设备码: " + item);
                itemIcon.setVisibility(View.GONE);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces rather than appends: after the call imeis holds exactly this one code, so scanning
     * A and then B leaves only B.
     */
    private void replaceImei(String imei){
        imeis.clear();
        imeis.add(imei);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
    }

    /**
     * notifyItemRemoved lets the row animate out. The empty view comes back only once the last
     * code is gone.
     */
    private void removeImei(int position){
        recyclerView.smoothCloseMenu();
        imeis.remove(position);
        adapter.notifyItemRemoved(position);
        if(imeis.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 销售上报
     */
    private void submitReport(){
        // With no code, this returns before any progress dialog or request is started.
        if(imeis.isEmpty()){
            showErrorToast("请添加设备码");
            return;
        }
        showProgress("提交数据中...");
        JSONObject param = new JSONObject();
        param.put("dealerid", storeInfo.getDealerId());
        param.put("employeeid", BaseApplication.getCurrentUserId());
        // Only the first code is sent, which is the whole list because replaceImei keeps a single
        // entry.
        param.put("imeis", imeis.get(0));
        // Falls back to an empty region when none is stored.
        param.put("region", DbEditor.INSTANCE.getString("yum_region_id", ""));
        NetResultParser parser = new NetResultParser(YumSaleSubmitActivity.this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // The list is cleared only in this success callback, so after a failed request the
                // code stays for another attempt.
                showWarningToast("销量上报成功");
                imeis.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterface("pssing-biz/sales/report", param, parser);
    }

}

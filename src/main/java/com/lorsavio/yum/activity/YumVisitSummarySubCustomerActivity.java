/*
 * Shows or edits a list of customer-info rows for a visit summary. When a summary guid is passed,
 * the screen is read-only and loads the rows from the server. With no guid, the rows are editable
 * and seeded from a static list. Confirm copies the working list back into that static list, where
 * the caller reads it with getCustomers. Each row is a fastjson JSONObject that the row's field
 * views write into as the user types or picks a date. The static list lives past this activity
 * until clearCustomers or setCustomers replaces it.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.DateSelectView;
import com.lorsavio.lib.component.view.FormEditTextView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.workflow.R;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拜访总结客户信息
 */
public class YumVisitSummarySubCustomerActivity extends BaseActivity {

    /**
     * A non-null value means read-only view mode; null means edit mode.
     */
    private String summaryGuid;
    /**
     * Bound to the adapter; onCreate may replace this list, but only before initViews creates the
     * adapter over it.
     */
    private List<JSONObject> customerList = new ArrayList<>();
    private CommonAdapter<JSONObject> adapter;
    /**
     * Shared between the caller and this screen across launches; confirm in edit mode overwrites
     * it.
     */
    private static List<JSONObject> customers;

    /**
     * The list's contents are cleared before the field is dropped, so any other holder of the same
     * list object also sees it empty.
     */
    public static void clearCustomers() {
        if (customers != null) {
            customers.clear();
            customers = null;
        }
    }

    public static List<JSONObject> getCustomers() {
        return customers;
    }

    /**
     * Stores the given reference as is; later edits here do not touch it until confirm replaces
     * the field.
     */
    public static void setCustomers(List<JSONObject> customers) {
        YumVisitSummarySubCustomerActivity.customers = customers;
    }

    /**
     * With a null reqCode the screen is started plainly; otherwise it is started for a result with
     * that code.
     */
    public static void start(Activity activity, String summaryGuid, Integer reqCode) {
        Intent intent = new Intent(activity, YumVisitSummarySubCustomerActivity.class);
        intent.putExtra("EXTRA_DATA", summaryGuid);
        if (reqCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Used only in view mode, after initViews, because the success callback needs the adapter that
     * initViews creates.
     */
    private void loadCustomers() {
        showProgress("加载界面中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // This local list shadows the static field, so loaded rows go only into the
                // working list and never into the shared one.
                List<JSONObject> customers = JsonUtils.parseObjectList(result);
                customerList.addAll(customers);
                adapter.notifyDataSetChanged();
            }
        });
        String baseUrl = NetConfig.getBaseUrl();
        String url = "pssing-biz/visit-summary/list/cus-info?visit_summary_guid=" + summaryGuid;
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, false, parser);
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.topBar);
        View confirmBtn = findViewById(com.lorsavio.sfa.passing.R.id.confirmBtn);
        RecyclerView recyclerView = findViewById(com.lorsavio.yum.R.id.recyclerView);

        // View mode hides both ways of changing the list: the top-bar add button and the confirm
        // button.
        if (summaryGuid != null) {
            topBar.setRightVisible(false);
            confirmBtn.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                // Adds a blank row only in edit mode, then scrolls so the new last row is visible.
                if (summaryGuid == null) {
                    customerList.add(new JSONObject());
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(customerList.size() - 1);
                }
            }
        });

        confirmBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Confirm is refused when no row has any filled field.
                if (isAllEmpty()) {
                    showErrorToast("请填写客户信息");
                } else {
                    // The list itself is copied, but the row objects are shared with customerList.
                    YumVisitSummarySubCustomerActivity.customers = new ArrayList<>(customerList);
                    finishWithAnimation();
                }
            }
        });

        // convert runs on every bind, so each listener below is set again for the row object at
        // that position.
        adapter = new CommonAdapter<JSONObject>(this, com.lorsavio.yum.R.layout.yum_item_visitsummary_customer, customerList) {
            @Override
            protected void convert(ViewHolder holder, final JSONObject item, final int position) {
                TextView labelView = holder.getView(com.lorsavio.yum.R.id.labelView);
                View deleteBtn = holder.getView(com.lorsavio.yum.R.id.deleteBtn);
                FormEditTextView roleView = holder.getView(com.lorsavio.yum.R.id.roleView);
                FormEditTextView nameView = holder.getView(com.lorsavio.yum.R.id.nameView);
                FormEditTextView mobileView = holder.getView(com.lorsavio.yum.R.id.mobileView);
                FormEditTextView ageView = holder.getView(com.lorsavio.yum.R.id.ageView);
                DateSelectView birthdayView = holder.getView(com.lorsavio.yum.R.id.birthdayView);
                FormEditTextView hobbyView = holder.getView(com.lorsavio.yum.R.id.hobbyView);
                FormEditTextView decisionView = holder.getView(com.lorsavio.yum.R.id.decisionView);
                FormEditTextView familyView = holder.getView(com.lorsavio.yum.R.id.familyView);
                FormEditTextView incomeView = holder.getView(com.lorsavio.yum.R.id.incomeView);

                // Labels are numbered from 1, so position 0 shows "客户信息1".
                labelView.setText("客户信息" + (position + 1));
                roleView.setLabel("店内角色");
                roleView.setRightAligned();
                roleView.setMaxLength(10);
                nameView.setLabel("姓名");
                nameView.setRightAligned();
                nameView.setMaxLength(10);
                mobileView.setLabel("电话");
                mobileView.setRightAligned();
                mobileView.setInputType(InputType.TYPE_CLASS_NUMBER);
                mobileView.setMaxLength(11);
                ageView.setLabel("年龄");
                ageView.setRightAligned();
                ageView.setInputType(InputType.TYPE_CLASS_NUMBER);
                ageView.setMaxLength(3);
                birthdayView.setLabel("出生日期");
                birthdayView.hideRequired();
                birthdayView.setCanSelectFutureDate(false);
                hobbyView.setLabel("爱好");
                hobbyView.setRightAligned();
                hobbyView.setMaxLength(15);
                decisionView.setLabel("店内决策权");
                decisionView.setRightAligned();
                decisionView.setMaxLength(10);
                familyView.setLabel("家庭情况");
                familyView.setRightAligned();
                familyView.setMaxLength(50);
                incomeView.setLabel("主要收入来源");
                incomeView.setRightAligned();
                incomeView.setMaxLength(25);
                incomeView.setDividerViewVisible(false);

                // The first row never gets a delete button. Example: with rows 0, 1 and 2 in edit
                // mode, only rows 1 and 2 can be deleted.
                if (position != 0 && summaryGuid == null) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }

                if (summaryGuid != null) {
                    roleView.setReadOnly(true);
                    nameView.setReadOnly(true);
                    mobileView.setReadOnly(true);
                    ageView.setReadOnly(true);
                    birthdayView.setReadOnly(true);
                    hobbyView.setReadOnly(true);
                    decisionView.setReadOnly(true);
                    familyView.setReadOnly(true);
                    incomeView.setReadOnly(true);
                }

                // A blank row made with new JSONObject() has none of these keys, so getString
                // returns null for each field.
                roleView.setContent(item.getString("storeRole"));
                nameView.setContent(item.getString("cusName"));
                mobileView.setContent(item.getString("tel"));
                ageView.setContent(item.getString("age"));
                birthdayView.setDateStr(item.getString("birthday"));
                hobbyView.setContent(item.getString("hobby"));
                decisionView.setContent(item.getString("decisionRights"));
                familyView.setContent(item.getString("familyInfo"));
                incomeView.setContent(item.getString("mainRevenue"));

                // One watcher serves all eight text fields, so it works out the target key from
                // which field of this row has focus. A change made while none of these fields has
                // focus writes nothing.
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString();
                        if (roleView.hasFocus()) {
                            item.put("storeRole", text);
                        } else if (nameView.hasFocus()) {
                            item.put("cusName", text);
                        } else if (mobileView.hasFocus()) {
                            item.put("tel", text);
                        } else if (ageView.hasFocus()) {
                            item.put("age", text);
                        } else if (hobbyView.hasFocus()) {
                            item.put("hobby", text);
                        } else if (decisionView.hasFocus()) {
                            item.put("decisionRights", text);
                        } else if (familyView.hasFocus()) {
                            item.put("familyInfo", text);
                        } else if (incomeView.hasFocus()) {
                            item.put("mainRevenue", text);
                        }
                    }
                };

                roleView.setListableTextWatcher(watcher);
                nameView.setListableTextWatcher(watcher);
                mobileView.setListableTextWatcher(watcher);
                ageView.setListableTextWatcher(watcher);
                hobbyView.setListableTextWatcher(watcher);
                decisionView.setListableTextWatcher(watcher);
                familyView.setListableTextWatcher(watcher);
                incomeView.setListableTextWatcher(watcher);

                // The birthday is stored as the date string from the picker, not through the text
                // watcher.
                birthdayView.setListener(new DateSelectView.OnDateSelectListener() {
                    @Override
                    public void onDateSelect(Date date, String dateStr) {
                        item.put("birthday", dateStr);
                    }
                });

                // The position is the one captured at bind time. After a delete,
                // notifyDataSetChanged rebinds the rows so each button gets its new index.
                deleteBtn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        deleteCustomer(position);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns true for an empty list, or when every row has all nine keys null or empty. Example:
     * two rows where only the second has "tel" set returns false.
     */
    private boolean isAllEmpty() {
        if (customerList.isEmpty()) {
            return true;
        }
        for (JSONObject jsonObject : customerList) {
            if (!TextUtils.isEmpty(jsonObject.getString("storeRole")) || !TextUtils.isEmpty(jsonObject.getString("cusName"))
            || !TextUtils.isEmpty(jsonObject.getString("tel")) || !TextUtils.isEmpty(jsonObject.getString("age"))
            || !TextUtils.isEmpty(jsonObject.getString("birthday")) || !TextUtils.isEmpty(jsonObject.getString("hobby"))
            || !TextUtils.isEmpty(jsonObject.getString("decisionRights")) || !TextUtils.isEmpty(jsonObject.getString("familyInfo"))
            || !TextUtils.isEmpty(jsonObject.getString("mainRevenue"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The row is removed only when the user confirms in the prompt dialog; dismissing it keeps the
     * row.
     */
    private void deleteCustomer(int position) {
        CommonTools.showPromptDialogWithConfirm(this, "确认删除客户信息？", null, new Runnable() {
            @Override
            public void run() {
                customerList.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_visitsummary_customer);
        // This must be set before initViews, which reads it to choose between view mode and edit
        // mode.
        summaryGuid = getIntent().getStringExtra("EXTRA_DATA");
        if (summaryGuid != null) {
            initViews();
            loadCustomers();
        } else {
            if (customers != null && !customers.isEmpty()) {
                // Copying keeps edits and deletes out of the static list until confirm. Each row
                // object is copied as well.
                customerList = new ArrayList<>();
                for (JSONObject customer : customers) {
                    customerList.add(customer.clone());
                }
            }
            // Edit mode always starts with at least one row, either a copied one or a blank one.
            if (customerList.isEmpty()) {
                customerList.add(new JSONObject());
            }
            initViews();
        }
    }
}

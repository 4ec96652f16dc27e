/*
 * Reads one order from the intent and shows it as six label/value rows. A missing or unparsable
 * "param" becomes an empty JSONObject. The rows are TextViews appended to the layout's container
 * in a fixed order, and statusName turns the status code into its display name.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.yum.R;

/**
 * Details of one order of YumOrderListActivity: EXTRA_DATA is the order code, "param" the order as
 * JSON text (orderCode, orderTime, customerName, orderStatus, itemsAmount, orderAmount).
 */
public class YumOrderDetailActivity extends BaseActivity {

    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_order_detail);

        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        container = (LinearLayout) findViewById(R.id.panel_container);
        topBar.setTitle("订单详情");
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        // Parse errors are only printed, and the empty object set below keeps every getString call
        // returning null instead of failing, so the rows then show empty values.
        JSONObject order = null;
        String param = getIntent().getStringExtra("param");
        try {
            if (!TextUtils.isEmpty(param)) {
                order = JSON.parseObject(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (order == null) {
            order = new JSONObject();
        }
        // The EXTRA_DATA code takes priority; the JSON's orderCode is used only when the extra is
        // missing or empty.
        String orderCode = getIntent().getStringExtra("EXTRA_DATA");
        if (TextUtils.isEmpty(orderCode)) {
            orderCode = order.getString("orderCode");
        }

        addRow("订单编号", orderCode);
        addRow("客户名称", order.getString("customerName"));
        addRow("下单日期", order.getString("orderTime"));
        addRow("订单状态", statusName(order.getString("orderStatus")));
        addRow("件数", order.getString("itemsAmount"));
        addRow("总额", order.getString("orderAmount"));
    }

    /**
     * The same names the order list shows; a missing or unknown status reads as 待付款 there too.
     */
    private static String statusName(String status) {
        // Calling equals on the literal keeps a null status from throwing, e.g. statusName(null)
        // falls through to the last return.
        if ("waiting_shipment".equals(status)) {
            return "待发货";
        } else if ("dispatched".equals(status)) {
            return "已发货";
        } else if ("signed".equals(status)) {
            return "已签收";
        } else if ("deprecated".equals(status)) {
            return "已作废";
        }
        return "待付款";
    }

    private void addRow(String label, String value) {
        TextView rowView = new TextView(this);
        // Converts 6 dp to pixels so the padding scales with screen density, e.g. 12 px at density
        // 2.0.
        int padding = DensityUtils.dpToPx(this, 6);
        rowView.setPadding(padding, padding, padding, padding);
        rowView.setTextSize(14);
        rowView.setTextColor(getResources().getColor(R.color.text_black));
        // A null value still prints its label and the full-width colon, e.g. "件数：" with nothing
        // after it.
        rowView.setText(label + "：" + (value == null ? "" : value));
        // Each row spans the container's width and wraps its own height, so rows stack in the
        // order addRow is called.
        container.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}

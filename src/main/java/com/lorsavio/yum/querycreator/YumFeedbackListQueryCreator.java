/*
 * Builds the feedback list and decides, row by row, whether a tap opens a reply screen or a detail
 * screen. create sets the layout, guid as the row key, three labelled renders and a store_guid
 * condition. covertDataView compares the row's creator with the current user and reads the audit
 * status. From these it picks the status text and colour, and the same result decides where a tap
 * goes. Both target screens receive the whole row as a JSON string in EXTRA_DATA.
 */
package com.lorsavio.yum.querycreator;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumFeedbackDetailActivity;
import com.lorsavio.yum.activity.YumFeedbackReplyActivity;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 反馈列表创建类
 */
public class YumFeedbackListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -2418473476894715137L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("问题管理");
        info.setDataLayoutRes("yum_recycle_item_feedbacklist");
        // Rows are told apart by their guid field.
        info.setDataUniqueKey("guid");

        info.setEnableSearch(false);
        info.setSqlKey("3B6205DE22024B37B4EE694567972377");
        info.setShowDivider(false);

        JSONObject remark = new JSONObject();
        remark.put("label","反馈人员: ");
        info.putRender("emp_name","cusTextTrans",remark);

        JSONObject createTime = new JSONObject();
        createTime.put("label","反馈时间: ");
        createTime.put("formatter","yyyy-MM-dd HH:mm");
        info.putRender("data_time","dateTextTrans",createTime);

        JSONObject feedBack = new JSONObject();
        feedBack.put("label","问题描述: ");
        info.putRender("feedback","cusTextTrans",feedBack);

        // Keeps only rows whose store_guid equals the value the list receives under store_guid, so
        // the list shows a single store's feedback.
        QueryCnd cnd = new QueryCnd();
        cnd.setCode("store_guid");
        cnd.setOp("=");
        cnd.setReceiveKey("store_guid");
        info.addCondition(cnd);

        return info;
    }

    @Override
    public void covertDataView(AbstractBasicActivity context, CommonAdapter<JSONObject> adapter, View itemView, final JSONObject data, int pos, HashMap<String, String> extraParam, List<JSONObject> data_list) {
        /* feedback_audit_status 审核状态：0-未读；1-已读 */
        TextView tv_feedback_type = itemView.findViewById(R.id.statusView);
        String emp_guid = data.getString("emp_guid");
        // fastjson's getIntValue returns 0 when audit_status is missing, so such a row counts as
        // unread.
        final int feedback_audit_status = data.getIntValue("audit_status");
        String userid = BaseApplication.getCurrentUserId();
        // Final so that the click listener below can capture the decision made for this row.
        final boolean canApply;

        // The creator of the feedback can never reply to it: status 0 shows as submitted, and any
        // other value shows as replied. A null current user falls through to the else branch.
        if (userid != null && userid.equals(emp_guid)) {//创建人
            canApply = false;
            if (feedback_audit_status == 0) {
                tv_feedback_type.setText("已提交");
                tv_feedback_type.setTextColor(0xFF5A9BFC);
            } else {
                tv_feedback_type.setText("已回复");
                tv_feedback_type.setTextColor(0xFF1D81F9);
            }
        } else {
            // For someone else's feedback, only status 0 can be replied to; any non-zero status
            // shows as reviewed and opens the detail screen instead.
            if (feedback_audit_status == 0) {
                canApply = true;
                tv_feedback_type.setText("待审阅");
                tv_feedback_type.setTextColor(0xFFFF5A5B);
            } else {
                tv_feedback_type.setText("已审阅");
                tv_feedback_type.setTextColor(0xFF127CF8);
                canApply = false;
            }
        }

        itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (canApply) {
                    Intent intent = new Intent(context, YumFeedbackReplyActivity.class);
                    // The full row is serialised, so the reply screen gets every field of the
                    // tapped item.
                    intent.putExtra("EXTRA_DATA", data.toJSONString());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, YumFeedbackDetailActivity.class);
                    intent.putExtra("EXTRA_DATA", data.toJSONString());
                    context.startActivity(intent);
                }
            }
        });
    }
}

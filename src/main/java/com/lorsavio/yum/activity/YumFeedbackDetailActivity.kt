/*
 * Shows one feedback entry passed as a JSON string in the EXTRA_DATA extra, and shows the reply
 * part only when the entry has been audited. onCreate parses the extra into data, and falls back
 * to an empty object when parsing throws. initViews then fills each text view from that object's
 * fields.
 */
package com.lorsavio.yum.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.utils.DateUtil
import com.lorsavio.yum.R

class YumFeedbackDetailActivity : BaseActivity() {

    private var data: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_feedback_detail)
        try {
            // A malformed extra makes parseObject throw. The catch puts in an empty object, so
            // initViews still runs.
            data = JSON.parseObject(getIntent().getStringExtra("EXTRA_DATA"))
        } catch (e: Exception) {
            e.printStackTrace()
            data = JSONObject()
        }
        initViews()
    }

    private fun initViews() {
        findViewById<TopBar>(R.id.topBar).setTitle("问题详情")
        findViewById<TextView>(R.id.storeNameView).setText(data.getString("store_name"))
        // A missing key makes getString return null, and string concatenation then shows the word
        // null.
        findViewById<TextView>(R.id.empNameView).setText("反馈人员: " + data.getString("emp_name"))
        // getLongValue reads a missing data_time as 0, so the time is formatted from 0 instead of
        // failing.
        findViewById<TextView>(R.id.timeView).setText("反馈时间: " + DateUtil.formatDateTimeMillis(data.getLongValue("data_time")))
        findViewById<TextView>(R.id.contentView).setText("问题描述: " + data.getString("feedback"))
        // Reply views are only shown once the feedback has been audited
        if (data.getIntValue("audit_status") == 0) {
            // getIntValue reads a missing audit_status as 0, so entries without a status keep the
            // reply hidden.
            findViewById<TextView>(R.id.replyEmpNameView).setVisibility(View.GONE)
            findViewById<TextView>(R.id.replyTimeView).setVisibility(View.GONE)
            findViewById<TextView>(R.id.replyView).setVisibility(View.GONE)
        } else {
            // Visibility is set explicitly in both branches instead of relying on the layout
            // default.
            findViewById<TextView>(R.id.replyEmpNameView).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.replyTimeView).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.replyView).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.replyEmpNameView).setText("回复人员: " + data.getString("audit_emp_name"))
            findViewById<TextView>(R.id.replyTimeView).setText("回复时间: " + DateUtil.formatDateTimeMillis(data.getLongValue("reply_time")))
            findViewById<TextView>(R.id.replyView).setText("回复内容: " + data.getString("audit_remark"))
        }
        // The right button does nothing; only the left one closes the screen.
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
            }
        })
    }
}

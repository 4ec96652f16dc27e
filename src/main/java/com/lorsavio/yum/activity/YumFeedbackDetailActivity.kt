package com.lorsavio.yum.activity

import android.os.Bundle
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.utils.DateUtil
import com.lorsavio.yum.R

/**
 * Read-only view of one feedback item, passed as a JSON string in "EXTRA_DATA".
 */
class YumFeedbackDetailActivity : BaseActivity() {

    private var data: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_feedback_detail)
        // Any failure reading or parsing the extra leaves an empty object. The screen then shows
        // the prefixes with null or zero values instead of crashing.
        try {
            var json = getIntent().getStringExtra("EXTRA_DATA")
            data = JSON.parseObject(json)
        } catch (e: Exception) {
            e.printStackTrace()
            data = JSONObject()
        }
        initViews()
    }

    private fun initViews() {
        findViewById<TopBar>(R.id.topBar).setTitle("问题详情")
        var json = data as JSONObject
        var aString = "store_name"
        var it = json.getString(aString)
        findViewById<TextView>(R.id.storeNameView).setText(it)
        var textView = findViewById<TextView>(R.id.empNameView)
        var emp_name = data.getString("emp_name")
        var empPrefix = "反馈人员: "
        var empNameText = empPrefix + emp_name
        textView.setText(empNameText)
        // getLongValue returns 0 for a missing key, so a missing time is formatted as epoch 0.
        var data_time = data.getLongValue("data_time")
        var timePrefix = "反馈时间: "
        val timeText = timePrefix + DateUtil.formatDateTimeMillis(data_time)
        findViewById<TextView>(R.id.timeView).setText(timeText)
        var feedback = data.getString("feedback")
        var contentPrefix = "问题描述: "
        var contentText = contentPrefix + feedback
        findViewById<TextView>(R.id.contentView).setText(contentText)
        // 8 is View.GONE and 0 below is View.VISIBLE, passed as Int to setVisibility.
        var group = 8L
        // Reply views are only shown once the feedback has been audited
        if (data.getIntValue("audit_status") == 0) {
            var textView4 = findViewById<TextView>(R.id.replyEmpNameView) as TextView
            textView4.setVisibility(group.toInt())
            findViewById<TextView>(R.id.replyTimeView).setVisibility(group.toInt())
            findViewById<TextView>(R.id.replyView).setVisibility(group.toInt())
        } else {
            // A missing audit_status reads as 0 through getIntValue, so the reply views stay
            // hidden.
            var group2 = 0L
            findViewById<TextView>(R.id.replyEmpNameView).setVisibility(group2.toInt())
            findViewById<TextView>(R.id.replyTimeView).setVisibility(group2.toInt())
            findViewById<TextView>(R.id.replyView).setVisibility(group2.toInt())
            var replyTime = data.getLongValue("reply_time")
            var replyEmpPrefix = "回复人员: "
            var replyEmpText = replyEmpPrefix + data.getString("audit_emp_name")
            findViewById<TextView>(R.id.replyEmpNameView).setText(replyEmpText)
            var replyTimePrefix = "回复时间: "
            var replyTimeText = DateUtil.formatDateTimeMillis(replyTime)
            findViewById<TextView>(R.id.replyTimeView).setText(replyTimePrefix + replyTimeText)
            var replyContentPrefix = "回复内容: "
            var replyContent = data.getString("audit_remark")
            findViewById<TextView>(R.id.replyView).setText(replyContentPrefix + replyContent)
        }
        // Back finishes the screen; the right button does nothing here.
        var topBar = findViewById<TopBar>(R.id.topBar)
        var topBarClickListener = object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
            }
        }
        topBar.setTopBarClickListener(topBarClickListener)
    }
}

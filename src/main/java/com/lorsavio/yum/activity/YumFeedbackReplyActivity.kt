/*
 * Shows one feedback record that arrives as a JSON string and posts a reply to it. onCreate must
 * parse the extra into feedbackData before bindViews runs, because bindViews reads it to fill the
 * labels; it also wires the top bar and the submit button. Submitting goes through submitReply,
 * which checks the reply text, builds the audit fields and sends them through execCloudUpdate to
 * the sfa_emp_feedback row named by the record's guid. Only the success callback closes the
 * screen.
 */
package com.lorsavio.yum.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.database.util.DbEditor
import com.lorsavio.lib.component.view.RemarkView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.handle.SuccessCallback
import com.lorsavio.utils.DateUtil
import com.lorsavio.yum.R

class YumFeedbackReplyActivity : BaseActivity() {
    
    /**
     * Set once in onCreate before any view reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedbackData: JSONObject
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_feedback_reply)
        
        // 获取传递的数据
        feedbackData = try {
            // A missing or malformed extra, or a null parse result rejected by !!, ends up in the
            // catch, so the screen still opens with an empty object.
            JSON.parseObject(intent.getStringExtra("EXTRA_DATA"))!!
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        
        bindViews()
    }
    
    private fun bindViews() {
        findViewById<TopBar>(R.id.topBar).setTitle("问题详情")
        
        // 显示数据
        findViewById<TextView>(R.id.storeNameView).text = feedbackData.getString("store_name")
        // getString gives null for absent keys, so with the empty fallback these templates print
        // the word null.
        findViewById<TextView>(R.id.empNameView).text = "反馈人员: ${feedbackData.getString("emp_name")}"
        
        // getLongValue returns a primitive, so a missing data_time becomes 0 and is formatted
        // rather than failing.
        val dataTime = feedbackData.getLongValue("data_time")
        findViewById<TextView>(R.id.timeView).text = "反馈时间: ${DateUtil.formatDateTimeMillis(dataTime)}"
        findViewById<TextView>(R.id.contentView).text = "问题描述: ${feedbackData.getString("feedback")}"
        
        // 设置备注框
        findViewById<RemarkView>(R.id.remarkView).apply {
            setMaxCount(100)
            setHint("请填写回复内容")
        }
        
        // 顶栏回调
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }
            
            override fun rightBtnClick() {}
        })
        
        // 提交按钮点击事件
        findViewById<TextView>(R.id.submitBtn).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                submitReply()
            }
        })
    }
    
    private fun submitReply() {
        val remarkView = findViewById<RemarkView>(R.id.remarkView)
        val content = remarkView.content
        
        // Only an empty string is rejected; text made only of spaces is still submitted.
        if (content.isEmpty()) {
            showWarningToast("请填写回复内容")
            return
        }
        
        showProgress("提交数据中...")
        
        // 收集回复数据
        val updateData = JSONObject().apply {
            put("audit_remark", content)
            put("audit_status", 1)
            put("audit_emp_guid", DbEditor.INSTANCE.getString("userGuid", ""))
        }
        
        // Selects the feedback row that the update changes; it is null when the extra could not be
        // parsed.
        val guid = feedbackData.getString("guid")
        val parser = NetResultParser(this)
        parser.setSuccessCallback(object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("提交成功")
                finishWithAnimation()
            }
        })
        
        NetWorkMgr.INSTANCE.execCloudUpdate("sfa_emp_feedback", guid, updateData, null, null, parser)
    }
}

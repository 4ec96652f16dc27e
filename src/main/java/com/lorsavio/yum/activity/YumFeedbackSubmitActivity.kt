/*
 * Lets the current user file a new problem report for one store and open that store's report
 * history. The store guid and name arrive as intent extras. initViews shows them, configures the
 * remark box and wires the top bar, whose right button opens a query list built by
 * YumFeedbackListQueryCreator and filtered by store_guid. submitFeedback checks the text, then
 * inserts a row into sfa_emp_feedback, the same table that YumFeedbackReplyActivity later updates
 * by guid. The screen closes only on success.
 */
package com.lorsavio.yum.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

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
import com.lorsavio.querymodule.navigation.QueryModuleNavigator
import com.lorsavio.yum.R
import com.lorsavio.yum.querycreator.YumFeedbackListQueryCreator

class YumFeedbackSubmitActivity : BaseActivity() {
    
    /**
     * Both stay null if the caller omits the extras; storeGuid is then sent as null in both the
     * history filter and the inserted row.
     */
    private var storeGuid: String? = null
    private var storeName: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_feedback_submit)
        
        storeGuid = intent.getStringExtra("EXTRA_DATA")
        storeName = intent.getStringExtra("param")
        
        initViews()
    }
    
    private fun initViews() {
        findViewById<TopBar>(R.id.topBar).setTitle("问题反馈")
        findViewById<TopBar>(R.id.topBar).setRightText("历史")
        
        // 显示数据
        findViewById<TextView>(R.id.storeNameView).text = storeName
        findViewById<TextView>(R.id.empNameView).text = "反馈人员: ${DbEditor.INSTANCE.getString("userName", "")}"
        findViewById<RemarkView>(R.id.remarkView).apply {
            setAlert("问题描述")
            setMaxCount(100)
            setHint("请输入经销商痛点需求或门店待解决问题")
            setBottomDividerViewVisible(false)
        }
        
        // 顶栏回调
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }
            
            override fun rightBtnClick() {
                val creator = YumFeedbackListQueryCreator()
                // The values are nullable, so a missing storeGuid can still be passed as the
                // filter.
                var params = HashMap<String, String?>()
                params.put("store_guid", storeGuid)
                QueryModuleNavigator.openQueryListWithParams(
                    this@YumFeedbackSubmitActivity,
                    null, creator, null, params)
            }
        })
        
        // 提交按钮点击事件
        findViewById<TextView>(R.id.submitBtn).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                submitFeedback()
            }
        })
    }
    
    private fun submitFeedback() {
        // Read before the text is checked; an empty string is used when no userGuid is stored
        // locally.
        val userGuid = DbEditor.INSTANCE.getString("userGuid", "")
        val content = findViewById<RemarkView>(R.id.remarkView).content
        
        // Only a fully empty description is refused; whitespace passes.
        if (content.isEmpty()) {
            showWarningToast("请填写问题描述")
            return
        }
        
        showProgress("提交数据中...")
        
        // 收集反馈数据
        val updateData = JSONObject().apply {
            put("feedback", content)
            put("store_guid", storeGuid)
            put("emp_guid", userGuid)
        }
        
        val parser = NetResultParser(this)
        parser.setSuccessCallback(object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("提交成功")
                finishWithAnimation()
            }
        })
        // Unlike the update call used for replies, no record guid is passed here.
        NetWorkMgr.INSTANCE.execCloudInsert("sfa_emp_feedback", null, updateData, null, null, parser)
    }
}

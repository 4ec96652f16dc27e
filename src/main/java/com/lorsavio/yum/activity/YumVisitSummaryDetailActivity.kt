/*
 * Shows a visit summary that arrives as a JSON string. Depending on the mode in EXTRA_TYPE, it
 * either shows the audit outcome or lets the user approve or reject the summary. onCreate parses
 * the intent data into summaryInfo and closes the screen if nothing was parsed. bindData then
 * fills the fields and picks the visibility of the result row, comment box and button bar from
 * visitType and auditStatus. The approve and reject buttons call submitAudit, which sends the
 * decision and comment and closes the screen on success; the customer and store rows open
 * sub-screens keyed by the summary guid.
 */
package com.lorsavio.yum.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.component.view.FormTextView
import com.lorsavio.lib.component.view.RemarkView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.config.NetConfig
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.handle.SuccessCallback
import com.lorsavio.yum.R
import java.net.URLEncoder

class YumVisitSummaryDetailActivity : BaseActivity() {
    /**
     * Mode from EXTRA_TYPE, 0 when absent. Mode 0 shows the handler and a read-only review; any
     * other value shows the submitter and allows auditing a pending summary.
     */
    private var visitType: Int = 0
    /**
     * Parsed summary. onCreate returns before bindData when this is null.
     */
    private var summaryInfo: JSONObject? = null
    /**
     * Copied from the guid field after parsing, and passed to both sub-screens.
     */
    private var summaryGuid: String? = null

    /**
     * Sets labels, hints and content, then picks views by mode and audit status, then wires the
     * click listeners. It is called only after setContentView in onCreate.
     */
    private fun bindData() {
        findViewById<FormTextView>(R.id.storeNameView).setLabel("门店名称")
        findViewById<FormTextView>(R.id.timeView).setLabel("提交时间")
        findViewById<FormTextView>(R.id.resultView).setLabel("审批结果")
        findViewById<RemarkView>(R.id.pointView).setAlert("痛点需求")
        findViewById<RemarkView>(R.id.pointView).setHint("请输入痛点需求")
        findViewById<RemarkView>(R.id.improveView).setAlert("售点改进方案")
        findViewById<RemarkView>(R.id.improveView).setHint("请输入售点改进方案")
        findViewById<RemarkView>(R.id.commentView).setAlert("评语")
        findViewById<RemarkView>(R.id.commentView).setHint("请输入反馈评语")

        // getString on a missing key returns null, and setContent receives that null unchanged.
        findViewById<FormTextView>(R.id.storeNameView).setContent(summaryInfo?.getString("storeName"))
        findViewById<FormTextView>(R.id.timeView).setContent(summaryInfo?.getString("dataTime"))
        findViewById<RemarkView>(R.id.pointView).setReadOnly(true)
        findViewById<RemarkView>(R.id.pointView).setContent(summaryInfo?.getString("painInfo"))
        findViewById<RemarkView>(R.id.improveView).setReadOnly(true)
        findViewById<RemarkView>(R.id.improveView).setContent(summaryInfo?.getString("saleImprovePlan"))

        // Mode 0 hides the button bar and makes the comment box read-only. A summary whose
        // auditStatus is the literal 待审核 hides the comment box; any other status shows it.
        if (visitType == 0) {
            findViewById<LinearLayout>(R.id.btnLayout).visibility = View.GONE
            findViewById<FormTextView>(R.id.resultView).visibility = View.VISIBLE
            findViewById<RemarkView>(R.id.commentView).setReadOnly(true)
            findViewById<FormTextView>(R.id.empView).setLabel("审批人")
            val postName = summaryInfo?.getString("handleEmpPostName")
            val nameStr = summaryInfo?.getString("handleEmpName")
            // the manager post is shown as business manager
            val postStr = if (postName != null) {
                // The "管理者" post is shown as "(业务经理)". A null post adds no suffix. A null name
                // is shown as empty.
                if (postName == "管理者") "(业务经理)" else "($postName)"
            } else {
                ""
            }
            // With a name N and a post P other than 管理者, the row reads N(P); with post 管理者 it
            // reads N(业务经理).
            findViewById<FormTextView>(R.id.empView).setContent((nameStr ?: "") + postStr)
            findViewById<FormTextView>(R.id.resultView).setContent(summaryInfo?.getString("auditStatus"))
            if (summaryInfo?.getString("auditStatus") == "待审核") {
               findViewById<RemarkView>(R.id.commentView).visibility = View.GONE
            } else {
                findViewById<RemarkView>(R.id.commentView).visibility = View.VISIBLE
                // A missing comment is shown as a single space, not as null.
                findViewById<RemarkView>(R.id.commentView).setContent(summaryInfo?.getString("comments") ?: " ")
                findViewById<FormTextView>(R.id.resultView).setContent(summaryInfo?.getString("auditStatus"))
            }
        } else {
            // Any non-zero mode names the submitter. A pending summary hides the result row, shows
            // the approve and reject buttons, and makes the comment box editable so submitAudit
            // can send its text. Other statuses show the result and comment read-only.
            findViewById<FormTextView>(R.id.empView).setLabel("提交人")
            val postName = summaryInfo?.getString("submitEmpPostName")
            val nameStr = summaryInfo?.getString("empName")
            // the manager post is shown as business manager
            val postStr = if (postName != null) {
                if (postName == "管理者") "(业务经理)" else "($postName)"
            } else {
                ""
            }
            findViewById<FormTextView>(R.id.empView).setContent(nameStr + postStr)
            if (summaryInfo?.getString("auditStatus") == "待审核") {
                findViewById<FormTextView>(R.id.resultView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.btnLayout).visibility = View.VISIBLE
                findViewById<RemarkView>(R.id.commentView).setReadOnly(false)
            } else {
                findViewById<FormTextView>(R.id.resultView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.btnLayout).visibility = View.GONE
                findViewById<RemarkView>(R.id.commentView).setReadOnly(true)
                findViewById<RemarkView>(R.id.commentView).setContent(summaryInfo?.getString("comments") ?: " ")
                findViewById<FormTextView>(R.id.resultView).setContent(summaryInfo?.getString("auditStatus"))
            }
        }

        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {

            }
        })
        // Both sub-screens get the summary guid and null as the last argument.
        findViewById<LinearLayout>(R.id.customerView).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                YumVisitSummarySubCustomerActivity.start(this@YumVisitSummaryDetailActivity, summaryGuid, null)
            }
        })
        findViewById<LinearLayout>(R.id.storeView).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                YumVisitSummarySubStoreActivity.gotoAction(this@YumVisitSummaryDetailActivity, summaryGuid, null)
            }
        })
        // Reject and agree both go through submitAudit: reject passes false, agree passes true.
        findViewById<TextView>(R.id.rejectBtn).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                submitAudit(false)
            }
        })

        findViewById<TextView>(R.id.agreeBtn).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                submitAudit(true)
            }
        })
    }

    /**
     * Builds and sends the audit request. For example, with guid G, agree, and the comment ok, the
     * path is pssing-biz/visit-summary/audit?guid=G&audit_status=通过&comments=ok. Only the comment
     * is URL-encoded, and it is added only when getContent returns non-null.
     */
    private fun submitAudit(result:Boolean) {
        showProgress("提交数据中...")
        val parser = NetResultParser(this)
        parser.setSuccessCallback(object : SuccessCallback {
            // The returned string is ignored. Success shows a toast and closes the screen, so the
            // user returns to the caller.
            override fun doWhenSucc(result: String?) {
                showSuccessToast("提交成功")
                finishWithAnimation()
            }
        })
        val url_cloud = NetConfig.getCloudBaseUrl()
        var url_action =
            "pssing-biz/visit-summary/audit?guid=" + summaryInfo?.getString("guid") +
                    "&audit_status=" + if (result) "通过" else "未通过"

        val commentView = findViewById<RemarkView>(R.id.commentView)
        val content = commentView.getContent()
        if (content != null) {
            url_action += "&comments=" + URLEncoder.encode(content, "UTF-8")
        }
        // Sends the request against the cloud base URL from NetConfig, with the path and query
        // built above.
        NetWorkMgr.INSTANCE.execCloudInterface(
            url_cloud,
            url_action,
            true,
            parser
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_visitsummary_detail)
        // Missing extra gives 0, the read-only review mode.
        visitType = intent.getIntExtra("EXTRA_TYPE", 0)
        val summaryData = intent.getStringExtra("EXTRA_DATA")
        if (summaryData != null) {
            summaryInfo = JSON.parseObject(summaryData)
        }
        // When EXTRA_DATA is missing or parsing gives null, the error toast shows and the screen
        // finishes before bindData, so no view is bound.
        if (summaryInfo == null) {
            showErrorToast("界面加载异常")
            finishWithAnimation()
            return
        }
        summaryGuid = summaryInfo?.getString("guid")
        bindData()
    }
}

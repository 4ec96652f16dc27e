/*
 * Edits and submits a store visit summary, after seeding it with the previous summary fetched for
 * the current employee and store. Customer and store data are entered on two sub-screens. Those
 * sub-screens keep the data in companion-level state, which this activity reads when the user
 * submits and clears when it finishes or is destroyed. Submit checks the four required inputs in
 * order and builds a JSON payload. It posts the payload with the store images to an endpoint
 * chosen by role, then returns RESULT_OK flagged as a step result.
 */
package com.lorsavio.yum.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.common.visitstep.CommonVisitItemSubmitable
import com.lorsavio.lib.component.view.FormTextView
import com.lorsavio.lib.component.view.RemarkView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.config.NetConfig
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.lib.tool.BaseApplication
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.util.NetPostMgr
import com.lorsavio.utils.JsonUtils
import com.lorsavio.yum.R
import com.lorsavio.yum.utils.YumVisitUtils

class YumVisitSummarySubmitActivity : BaseActivity() {

    /**
     * The visit being summarised, read from the "EXTRA_DATA" extra in onCreate; its store guid,
     * store name and visit guid go into both requests.
     */
    private var visitItem: CommonVisitItemSubmitable? = null

    // Views of yum_activity_visitsummary_submit, looked up on first use (after setContentView).
    private val topBar: TopBar by lazy { findViewById<TopBar>(R.id.topBar) }
    private val storeNameView: FormTextView by lazy { findViewById<FormTextView>(R.id.storeNameView) }
    private val customerView: View by lazy { findViewById<View>(R.id.customerView) }
    private val storeView: View by lazy { findViewById<View>(R.id.storeView) }
    private val pointView: RemarkView by lazy { findViewById<RemarkView>(R.id.pointView) }
    private val improveView: RemarkView by lazy { findViewById<RemarkView>(R.id.improveView) }
    private val submitBtn: TextView by lazy { findViewById<TextView>(R.id.submitBtn) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before bindViews, since the lazy view fields call findViewById on first access
        // and need the inflated layout.
        setContentView(R.layout.yum_activity_visitsummary_submit)
        visitItem = intent.getSerializableExtra("EXTRA_DATA") as CommonVisitItemSubmitable
        bindViews()
        loadLastVisitSummary()
    }

    private fun loadLastVisitSummary() {
        showProgress("加载界面中...")
        val resultParser = NetResultParser(this)
        // Only a non-null "cusInfo" string in the previous summary seeds the customer sub-screen's
        // shared list; otherwise that list is left as it was, so the user starts without prefilled
        // customers.
        resultParser.setSuccessCallback { result ->
            val json = JSON.parseObject(result)
            val customersStr = json?.getString("cusInfo")
            if (customersStr != null) {
                val customers = JsonUtils.parseObjectList(customersStr)
                YumVisitSummarySubCustomerActivity.setCustomers(customers)
            }
        }
        // Relative path joined to the base URL; the query sends the current user id as emp_id and
        // the visit's store guid as store_id.
        NetWorkMgr.INSTANCE.execCloudInterface(NetConfig.getBaseUrl(), "pssing-biz/visit-summary/last?emp_id=${BaseApplication.getCurrentUserId()}&store_id=${visitItem?.getStoreGuid()}", false, resultParser)

    }

    /**
     * Clears the sub-screens' shared state so a later summary does not pick up this one's
     * customers or store data.
     */
    override fun onDestroy() {
        YumVisitSummarySubCustomerActivity.clearCustomers()
        YumVisitSummarySubStoreActivity.clear()
        super.onDestroy()
    }

    private fun bindViews() {
        storeNameView.setLabel("门店名称")
        storeNameView.setDividerViewVisible(false)
        pointView.setAlert("痛点需求")
        pointView.setHint("请填写")
        pointView.setRequired(true)
        improveView.setAlert("售点改进方案")
        improveView.setHint("请填写")
        improveView.setRequired(true)

        val storeName = visitItem?.getStoreName()
        storeNameView.setContent(storeName)

        topBar.setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {

            }
        })

        // The customer and store sub-screens are opened without extra arguments; what they collect
        // is read back through their static getters in submitVisitSummary.
        customerView.setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                YumVisitSummarySubCustomerActivity.start(this@YumVisitSummarySubmitActivity, null, null)
            }
        })
        storeView.setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                YumVisitSummarySubStoreActivity.gotoAction(this@YumVisitSummarySubmitActivity, null, null)
            }
        })
        submitBtn.setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                submitVisitSummary()
            }
        })
    }

    /**
     * Also clears the shared sub-screen state, because the back button and a successful submit
     * both leave through here.
     */
    override fun finishWithAnimation() {
        YumVisitSummarySubCustomerActivity.clearCustomers()
        YumVisitSummarySubStoreActivity.clear()
        super.finishWithAnimation()
    }

    /**
     * The caller receives RESULT_OK with "isSteps" set to true, which is how a completed step is
     * reported.
     */
    private fun setStepsResult(activity: Activity, intent: Intent) {
        intent.putExtra("isSteps", true)
        activity.setResult(RESULT_OK, intent)
    }

    /**
     * Checks run in a fixed order (customers, store data, pain points, improvement plan). The
     * first one that fails shows a warning and returns before any progress dialog or request.
     */
    private fun submitVisitSummary() {
        val customers = YumVisitSummarySubCustomerActivity.getCustomers()
        if (customers == null || customers.isEmpty()) {
            showWarningToast("请填写客户信息")
            return
        }
        val salesData = YumVisitSummarySubStoreActivity.getStoreData()
        if (salesData == null) {
            showWarningToast("请填写售点信息")
            return
        }
        val painInfo = pointView.getContent()
        if (painInfo == null || painInfo.isEmpty()) {
            showWarningToast("请填写痛点需求")
            return
        }
        val saleImprovePlan = improveView.getContent()
        if (saleImprovePlan == null || saleImprovePlan.isEmpty()) {
            showWarningToast("请填写售点改进方案")
            return
        }

        showProgress("提交数据中...")
        // Payload keys: store and visit identifiers from visitItem, tenant and employee from the
        // application, the two remark texts, and the cusInfo and saleInfo arrays filled in below.
        val jsonObject = JSONObject()
        visitItem?.let {
            jsonObject["storeGuid"] = it.getStoreGuid()
            jsonObject["storeName"] = it.getStoreName()
            jsonObject["visitGuid"] = it.getVisitGuid()
        }
        jsonObject["tenantId"] = BaseApplication.getTenantId()
        jsonObject["empGuid"] = BaseApplication.getCurrentUserId()
        jsonObject["empName"] = BaseApplication.getUserName()
        jsonObject["painInfo"] = painInfo
        jsonObject["saleImprovePlan"] = saleImprovePlan
        val customerArray = JSONArray()
        jsonObject["cusInfo"] = customerArray
        val salesArray = JSONArray()
        jsonObject["saleInfo"] = salesArray

        // A tenantId is put on each customer object before it is added to cusInfo.
        customers.forEach { customer ->
            customer.put("tenantId", BaseApplication.getTenantId())
            customerArray.add(customer)
        }

        // saleInfo always carries exactly one element, the store data object.
        salesArray.add(salesData)

        val resultParser = NetResultParser(this)
        // On success the activity shows a toast, sets the step result and then finishes, which
        // also clears the shared sub-screen state.
        resultParser.setSuccessCallback { result ->
            showSuccessToast("提交成功")
            val intent = Intent()
            val activity = this@YumVisitSummarySubmitActivity
            activity.setStepsResult(activity, intent)
            finishWithAnimation()
        }
        // Supervisors post to ts-submit and all other users to dsr-submit; the payload is the same
        // for both.
        val url = if (YumVisitUtils.isSupervisor())
            "pssing-biz/visit-summary/ts-submit"
        else
            "pssing-biz/visit-summary/dsr-submit"

        val imageList = YumVisitSummarySubStoreActivity.getImageList()

        // Sent as a multipart-style post with the store sub-screen's image list and the normal
        // file type.
        NetWorkMgr.INSTANCE.execCloudInterface(url,
                jsonObject, imageList,
                NetPostMgr.NetWorkParam.FILETYPE_NORMAL, resultParser)
    }
}

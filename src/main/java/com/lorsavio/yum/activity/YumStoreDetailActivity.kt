/*
 * Shows one store's details. onCreate reads the store guid from the launching intent and sets up
 * the fixed labels, submit keys and paddings of the form rows. It then sends one network query,
 * and the success callback fills the image, address and form from the returned JSON object. The
 * submit keys set in initViews use field names such as store_name, and the callback reads fields
 * by those names and hands the same object, with the form layout, to fillSubmitData. initViews
 * runs first, so the rows already have their keys and labels when a result is applied.
 */
package com.lorsavio.yum.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.component.common.ViewStyleUtil
import com.lorsavio.lib.component.view.CommonImageView
import com.lorsavio.lib.component.view.FormTextView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.query.NetQueryMgr
import com.lorsavio.lib.net.querymodule.bean.QueryInfo
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.lib.tool.util.NavigationUtil
import com.lorsavio.locate.util.GeoDistanceUtil
import com.lorsavio.yum.R

class YumStoreDetailActivity : BaseActivity() {
    /**
     * Store identifier from the EXTRA_DATA intent extra. It is null when the extra is absent and
     * is sent as the store_guid query parameter.
     */
    private var storeGuid: String? = null
    /**
     * Last successful query result. It stays null until the success callback runs, and each new
     * result replaces it.
     */
    private var storeInfo: JSONObject? = null

    /**
     * Shows a progress message and starts the store query. Only a success listener is registered
     * here, so this method does nothing else when a query fails.
     */
    private fun loadStoreData() {
        showProgress("加载界面中...")
        val parser = NetQueryResultParser(this)
        val succListener = object : QuerySuccListener {
            override fun doWhenSucc(queryResultInfo: QueryResultInfo) {
                // fetchJsonResult can give null. In that case the let block is skipped and the
                // views keep the state set by initViews.
                storeInfo = queryResultInfo.fetchJsonResult()
                storeInfo?.let {
                    findViewById<CommonImageView>(R.id.storeImageView).loadUrlFromPath(it.getString("image"))
                    // A missing full_addr shows only the label prefix, not the text null.
                    val addStr = it.getString("full_addr") ?: ""
                    val tv_addr = findViewById<TextView>(R.id.storeAddrView)
                    tv_addr.text = "地址:$addStr"
                    // Fills the rows inside formView from the same result object. The cast throws
                    // ClassCastException if formView is not a LinearLayout in the layout.
                    ViewStyleUtil.fillSubmitData(findViewById<View>(R.id.formView) as LinearLayout, it)
                    val name = it.getString("store_name")
                    val lat = it.getString("lat")
                    val lon = it.getString("lon")
                    // The click handler is attached only when the lat and lon strings pass the
                    // validity check. A store without usable coordinates keeps a plain address
                    // line.
                    val hasLatAndLon = GeoDistanceUtil.areCoordsValid(lat, lon)
                    if (hasLatAndLon) {
                        // Navigation starts from onNoDoubleClick of the debounced listener. It
                        // passes lon before lat, plus the store name captured from this result.
                        tv_addr.setOnClickListener(object : DebouncedClickListener() {
                            override fun onNoDoubleClick(v: View?) {
                                NavigationUtil.startNavigation(this@YumStoreDetailActivity, lon, lat, name)
                            }
                        })
                    }
                }
            }
        }
        parser.setQuerySuccListener(succListener)
        // The builder takes a fixed query identifier. The store guid is the only parameter added.
        val queryInfo = QueryInfo.Builder("4F318BBA880649F499A705467E2F02EA")
            .addParameter("store_guid", storeGuid)
            .build()
        // queryOne runs the query through the parser, whose success listener above fills the
        // screen.
        NetQueryMgr.queryOne(queryInfo, parser)
    }

    /**
     * Sets up the header buttons and each form row's label, submit key, padding and divider. It
     * sets no row content; that comes from the query result.
     */
    private fun initViews() {
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            // The back button closes the screen with an animation. The right button does nothing.
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {

            }
        })

        // Fallback image resource for the store image, set before any URL is loaded.
        findViewById<CommonImageView>(R.id.storeImageView).setDefaultImageResId(R.drawable.storeicon_default)
        // The store name and store code rows use padding arguments 4, 0, 0, 0 and hide their
        // dividers.
        findViewById<FormTextView>(R.id.storeNameView).setLabel("售点名称")
        findViewById<FormTextView>(R.id.storeNameView).submitKey = "store_name"
        findViewById<FormTextView>(R.id.storeNameView).setLabelContentPadding(4, 0, 0, 0)
        findViewById<FormTextView>(R.id.storeNameView).setDividerViewVisible(false)
        findViewById<FormTextView>(R.id.storeCodeView).setLabel("售点编码")
        findViewById<FormTextView>(R.id.storeCodeView).submitKey = "store_code"
        findViewById<FormTextView>(R.id.storeCodeView).setLabelContentPadding(4, 0, 0, 0)
        findViewById<FormTextView>(R.id.storeCodeView).setDividerViewVisible(false)
        findViewById<FormTextView>(R.id.storeSaleCountView).setLabel("当月销量")
        findViewById<FormTextView>(R.id.storeSaleCountView).submitKey = "store_sales_volume"
        // From this row on, every row uses padding arguments 5, 0, 0, 90. Among these rows, only
        // the performance and representative rows hide their dividers.
        findViewById<FormTextView>(R.id.storeSaleCountView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.storeSaleTimeView).setLabel("主要销售时间")
        findViewById<FormTextView>(R.id.storeSaleTimeView).submitKey = "sale_time"
        findViewById<FormTextView>(R.id.storeSaleTimeView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.storePerformanceView).setLabel("业绩中心")
        findViewById<FormTextView>(R.id.storePerformanceView).submitKey = "performance_center"
        findViewById<FormTextView>(R.id.storePerformanceView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.storePerformanceView).setDividerViewVisible(false)
        findViewById<FormTextView>(R.id.storeManagerView).setLabel("业务经理")
        findViewById<FormTextView>(R.id.storeManagerView).submitKey = "dsm_name"
        findViewById<FormTextView>(R.id.storeManagerView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.storeSupervisorView).setLabel("督导")
        findViewById<FormTextView>(R.id.storeSupervisorView).submitKey = "ts_name"
        findViewById<FormTextView>(R.id.storeSupervisorView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.storeEmpView).setLabel("业务代表")
        findViewById<FormTextView>(R.id.storeEmpView).submitKey = "dsr_name"
        findViewById<FormTextView>(R.id.storeEmpView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.storeEmpView).setDividerViewVisible(false)
        findViewById<FormTextView>(R.id.customerNameView).setLabel("客户名称")
        findViewById<FormTextView>(R.id.customerNameView).submitKey = "customer_name"
        findViewById<FormTextView>(R.id.customerNameView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.customerMobileView).setLabel("联系电话")
        findViewById<FormTextView>(R.id.customerMobileView).submitKey = "mobile"
        findViewById<FormTextView>(R.id.customerMobileView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.customerLevelView).setLabel("客户级别")
        findViewById<FormTextView>(R.id.customerLevelView).submitKey = "cus_level"
        findViewById<FormTextView>(R.id.customerLevelView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.customerCodeView).setLabel("客户编码")
        findViewById<FormTextView>(R.id.customerCodeView).submitKey = "cus_code"
        findViewById<FormTextView>(R.id.customerCodeView).setLabelContentPadding(5, 0, 0, 90)
        findViewById<FormTextView>(R.id.customerAmountView).setLabel("客户资金(元)")
        findViewById<FormTextView>(R.id.customerAmountView).submitKey = "cus_capital"
        findViewById<FormTextView>(R.id.customerAmountView).setLabelContentPadding(5, 0, 0, 90)
    }

    /**
     * The layout must be set before initViews and loadStoreData, because both find views by id. A
     * missing EXTRA_DATA leaves storeGuid null, and the query is still sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_storequery_detail)
        storeGuid = intent.getStringExtra("EXTRA_DATA")
        initViews()
        loadStoreData()
    }
}

/*
 * Shows a form for one store's details within a visit summary and runs in one of two modes, chosen
 * by whether an id arrives in the "EXTRA_DATA" extra. With no id the form is editable: saving
 * checks location and numeric totals, copies the values into a companion-level JSONObject and file
 * list, then finishes, so the caller reads them through the static getters. With an id the form is
 * read-only and filled from a network response. Data kept in the companion outlives the activity
 * and pre-fills the next editable instance until clear() is called. Every view is reached through
 * getViewById, which caches lookups.
 */
package com.lorsavio.yum.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.component.view.FormEditTextView
import com.lorsavio.lib.component.view.ImageOperateView
import com.lorsavio.lib.component.view.LocateFrameView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.config.NetConfig
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.lib.tool.BaseApplication
import com.lorsavio.locate.util.GeoDistanceUtil
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.utils.NumberUtil
import com.lorsavio.yum.R

import java.io.File
import java.util.HashMap

class YumVisitSummarySubStoreActivity : BaseActivity() {

    /**
     * Non-null only in read-only mode, where it is also the query parameter that loadStoreInfo
     * sends.
     */
    private var visitSummaryId: String? = null
    /**
     * Derived in onCreate before initViews, which reads it for each field, so the order there
     * matters.
     */
    private var readOnly = false

    /**
     * Created lazily on the first getViewById call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Checks run in a fixed order (location, today totals, cumulative totals), and the first
     * failure shows a warning and returns with storeData untouched. Example: total 10 with V 3, HR
     * 4, O 5 gives 10 < 12, so the save is refused; 10 with 3, 3, 4 passes because equality is
     * allowed.
     */
    private fun saveStoreInfo() {
        if ((getViewById(R.id.locateView) as LocateFrameView).needsLocate()) {
            showWarningToast("请先定位")
            return
        }

        // The parsed floats are used only for the check; the JSON gets the raw text content of
        // each field.
        val totalToday = NumberUtil.parseFloat((getViewById(R.id.totalTodayView) as FormEditTextView).content)
        val thevToday = NumberUtil.parseFloat((getViewById(R.id.thevTodayView) as FormEditTextView).content)
        val hrToday = NumberUtil.parseFloat((getViewById(R.id.hrTodayView) as FormEditTextView).content)
        val theoToday = NumberUtil.parseFloat((getViewById(R.id.theoTodayView) as FormEditTextView).content)
        if (totalToday < thevToday + hrToday + theoToday) {
            showWarningToast("店总规模(当天)需 ≥ V+HR+O")
            return
        }

        val totalDynamic = NumberUtil.parseFloat((getViewById(R.id.totalDynamicView) as FormEditTextView).content)
        val thevDynamic = NumberUtil.parseFloat((getViewById(R.id.thevDynamicView) as FormEditTextView).content)
        val hrDynamic = NumberUtil.parseFloat((getViewById(R.id.hrDynamicView) as FormEditTextView).content)
        val theoDynamic = NumberUtil.parseFloat((getViewById(R.id.theoDynamicView) as FormEditTextView).content)
        if (totalDynamic < thevDynamic + hrDynamic + theoDynamic) {
            showWarningToast("店总规模(动态累计)需 ≥ V+HR+O")
            return
        }

        // A fresh object replaces any earlier draft, so keys from a previous save never linger;
        // being a companion field, it survives finish() for the caller to read.
        storeData = JSONObject()
        storeData?.let {
            it["hrDynamic"] = (getViewById(R.id.hrDynamicView) as FormEditTextView).content
            it["hrToday"] = (getViewById(R.id.hrTodayView) as FormEditTextView).content
            // File names go into the JSON, while the File objects themselves go to imageList
            // below.
            it["imgIds"] = (getViewById(R.id.imageView) as ImageOperateView).allFileNameList
            it["lat"] = (getViewById(R.id.locateView) as LocateFrameView).getmLat()
            it["lng"] = (getViewById(R.id.locateView) as LocateFrameView).getmLng()
            it["rental"] = (getViewById(R.id.storeRentView) as FormEditTextView).content
            it["stockDynamic"] = (getViewById(R.id.stockDynamicView) as FormEditTextView).content
            it["stockToday"] = (getViewById(R.id.stockTodayView) as FormEditTextView).content
            it["storeGisAddr"] = (getViewById(R.id.locateView) as LocateFrameView).getmAddr()
            it["storeInfoAddr"] = (getViewById(R.id.addrView) as FormEditTextView).content
            it["storeLogoDesc"] = (getViewById(R.id.storeLogoView) as FormEditTextView).content
            // Tenant id comes from the application, not from the form.
            it["tenantId"] = BaseApplication.getTenantId()
            it["theoDynamic"] = (getViewById(R.id.theoDynamicView) as FormEditTextView).content
            it["theoToday"] = (getViewById(R.id.theoTodayView) as FormEditTextView).content
            it["thevDynamic"] = (getViewById(R.id.thevDynamicView) as FormEditTextView).content
            it["thevToday"] = (getViewById(R.id.thevTodayView) as FormEditTextView).content
            it["totalDynamic"] = (getViewById(R.id.totalDynamicView) as FormEditTextView).content
            it["totalToday"] = (getViewById(R.id.totalTodayView) as FormEditTextView).content
        }

        // Kept in the companion so the caller can read it via getImageList and a later editable
        // instance can reload it in onCreate.
        imageList = (getViewById(R.id.imageView) as ImageOperateView).allFileList1
        // No setResult is called; the caller obtains the saved data through the static getters.
        finishWithAnimation()
    }

    /**
     * Copies the thirteen text fields back into the form using the same keys saveStoreInfo writes;
     * location and images are not set here and are handled by each caller separately.
     */
    private fun fillForm(storeInfo: JSONObject) {
        (getViewById(R.id.addrView) as FormEditTextView).content = storeInfo.getString("storeInfoAddr")
        (getViewById(R.id.totalTodayView) as FormEditTextView).content = storeInfo.getString("totalToday")
        (getViewById(R.id.totalDynamicView) as FormEditTextView).content = storeInfo.getString("totalDynamic")
        (getViewById(R.id.thevTodayView) as FormEditTextView).content = storeInfo.getString("thevToday")
        (getViewById(R.id.thevDynamicView) as FormEditTextView).content = storeInfo.getString("thevDynamic")
        (getViewById(R.id.hrTodayView) as FormEditTextView).content = storeInfo.getString("hrToday")
        (getViewById(R.id.hrDynamicView) as FormEditTextView).content = storeInfo.getString("hrDynamic")
        (getViewById(R.id.theoTodayView) as FormEditTextView).content = storeInfo.getString("theoToday")
        (getViewById(R.id.theoDynamicView) as FormEditTextView).content = storeInfo.getString("theoDynamic")
        (getViewById(R.id.stockTodayView) as FormEditTextView).content = storeInfo.getString("stockToday")
        (getViewById(R.id.stockDynamicView) as FormEditTextView).content = storeInfo.getString("stockDynamic")
        (getViewById(R.id.storeLogoView) as FormEditTextView).content = storeInfo.getString("storeLogoDesc")
        (getViewById(R.id.storeRentView) as FormEditTextView).content = storeInfo.getString("rental")
    }

    /**
     * Used only in read-only mode; it shows a progress message, then requests the saved entry for
     * visitSummaryId.
     */
    private fun loadStoreInfo() {
        showProgress("加载界面中...")
        val parser = NetResultParser(this)
        // The response is parsed as a JSON array and only its first element is used.
        parser.setSuccessCallback { s ->
            val da = JSON.parseArray(s)
            // An empty array leaves the form blank.
            if (!da.isEmpty()) {
                val stInfo = da.getJSONObject(0)
                if (stInfo != null) {
                    val lat = stInfo.getString("lat")
                    val lng = stInfo.getString("lng")
                    val addr = stInfo.getString("storeGisAddr")
                    (getViewById(R.id.locateView) as LocateFrameView).setLocation(lng, lat, addr)

                    val imgIds = stInfo.getString("imgIds")
                    (getViewById(R.id.imageView) as ImageOperateView).loadServerImages(imgIds)
                    fillForm(stInfo)
                }
            }
        }
        val baseUrl = NetConfig.getBaseUrl()
        // The id is placed directly into the query string of a path relative to the configured
        // base URL.
        val url = "pssing-biz/visit-summary/list/sale-info?visit_summary_guid=$visitSummaryId"
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, false, parser)
    }

    /**
     * Applies each field's label, input kind and read-only flag; it must run after readOnly is set
     * and before any data is filled in.
     */
    private fun initViews() {
        (getViewById(R.id.locateView) as LocateFrameView).setReadOnly(readOnly)
        (getViewById(R.id.imageView) as ImageOperateView).setData(0)
        (getViewById(R.id.imageView) as ImageOperateView).setReadOnly(readOnly)
        (getViewById(R.id.imageView) as ImageOperateView).setLabel("门头拍照打卡")
        (getViewById(R.id.imageView) as ImageOperateView).setMaxImgCount(4)
        (getViewById(R.id.imageView) as ImageOperateView).hideRequired()
        (getViewById(R.id.addrView) as FormEditTextView).setLabel("详细地址")
        (getViewById(R.id.addrView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.addrView) as FormEditTextView).setRightAligned()
        (getViewById(R.id.totalTodayView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.totalTodayView) as FormEditTextView).setLabel("当天")
        (getViewById(R.id.totalTodayView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.totalTodayView) as FormEditTextView).setDividerMargin(0)
        (getViewById(R.id.totalDynamicView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.totalDynamicView) as FormEditTextView).setLabel("动态累计")
        (getViewById(R.id.totalDynamicView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.totalDynamicView) as FormEditTextView).setDividerViewVisible(false)
        (getViewById(R.id.thevTodayView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.thevTodayView) as FormEditTextView).setLabel("当天")
        (getViewById(R.id.thevTodayView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.thevTodayView) as FormEditTextView).setDividerMargin(0)
        (getViewById(R.id.thevDynamicView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.thevDynamicView) as FormEditTextView).setLabel("动态累计")
        (getViewById(R.id.thevDynamicView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.thevDynamicView) as FormEditTextView).setDividerViewVisible(false)

        (getViewById(R.id.hrTodayView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.hrTodayView) as FormEditTextView).setLabel("当天")
        (getViewById(R.id.hrTodayView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.hrTodayView) as FormEditTextView).setDividerMargin(0)
        (getViewById(R.id.hrDynamicView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.hrDynamicView) as FormEditTextView).setLabel("动态累计")
        (getViewById(R.id.hrDynamicView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.hrDynamicView) as FormEditTextView).setDividerViewVisible(false)

        (getViewById(R.id.theoTodayView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.theoTodayView) as FormEditTextView).setLabel("当天")
        (getViewById(R.id.theoTodayView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.theoTodayView) as FormEditTextView).setDividerMargin(0)
        (getViewById(R.id.theoDynamicView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.theoDynamicView) as FormEditTextView).setLabel("动态累计")
        (getViewById(R.id.theoDynamicView) as FormEditTextView).setDecimalInput()
        (getViewById(R.id.theoDynamicView) as FormEditTextView).setDividerViewVisible(false)

        (getViewById(R.id.stockTodayView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.stockTodayView) as FormEditTextView).setLabel("当天")
        (getViewById(R.id.stockTodayView) as FormEditTextView).setNumberInput()
        (getViewById(R.id.stockTodayView) as FormEditTextView).setDividerMargin(0)
        (getViewById(R.id.stockDynamicView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.stockDynamicView) as FormEditTextView).setLabel("动态累计")
        (getViewById(R.id.stockDynamicView) as FormEditTextView).setNumberInput()
        (getViewById(R.id.stockDynamicView) as FormEditTextView).setDividerViewVisible(false)

        (getViewById(R.id.storeLogoView) as FormEditTextView).setLabel("门店形象")
        (getViewById(R.id.storeLogoView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.storeLogoView) as FormEditTextView).setRightAligned()
        (getViewById(R.id.storeLogoView) as FormEditTextView).setDividerViewVisible(false)

        (getViewById(R.id.storeRentView) as FormEditTextView).setLabel("门店租金(元)")
        (getViewById(R.id.storeRentView) as FormEditTextView).setReadOnly(readOnly)
        (getViewById(R.id.storeRentView) as FormEditTextView).setRightAligned()
        (getViewById(R.id.storeRentView) as FormEditTextView).setHint("请输入门店租金")
        (getViewById(R.id.storeRentView) as FormEditTextView).setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        (getViewById(R.id.storeRentView) as FormEditTextView).setMaxLength(8)
        (getViewById(R.id.storeRentView) as FormEditTextView).setDividerViewVisible(false)

        // In read-only mode the confirm button is hidden, so saveStoreInfo cannot be reached.
        if (readOnly) {
            (getViewById(R.id.confirmBtn) as TextView).visibility = View.GONE
        }

        (getViewById(R.id.topBar) as TopBar).setTopBarClickListener(object : TopBarClickListener {
            // Back leaves without saving, so any earlier storeData stays as it was.
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            // The right button does nothing.
            override fun rightBtnClick() {

            }
        })
        (getViewById(R.id.confirmBtn) as TextView).setOnClickListener(object : DebouncedClickListener() {
            // Debounced so a quick double tap does not run the save twice.
            override fun onNoDoubleClick(v: View) {
                saveStoreInfo()
            }
        })
    }

    /**
     * Camera results are forwarded so the image view can add the captured photo to its own list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (getViewById(R.id.imageView) as ImageOperateView).handleCameraResult(requestCode, resultCode, data)
    }

    /**
     * The order is layout, then mode from the extra, then view setup, then either loading from the
     * server or restoring the companion draft.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_visitsummary_store)
        visitSummaryId = intent.getStringExtra("EXTRA_DATA")
        // Any id, even an empty string, makes the screen read-only.
        readOnly = visitSummaryId != null
        initViews()
        if (readOnly) {
            loadStoreInfo()
        } else {
            // In editable mode a previous draft's coordinates are reused; for example, reopening
            // after a save with valid lat/lng shows that spot instead of locating again.
            val lat = if (storeData != null) storeData!!.getString("lat") else null
            val lng = if (storeData != null) storeData!!.getString("lng") else null
            val addr = if (storeData != null) storeData!!.getString("storeGisAddr") else null
            // Coordinates that fail validation, including when there is no draft, trigger a fresh
            // locate.
            if (GeoDistanceUtil.areCoordsValid(lat, lng)) {
                (getViewById(R.id.locateView) as LocateFrameView).setLocation(lng, lat, addr)
            } else {
                (getViewById(R.id.locateView) as LocateFrameView).startLocate()
            }

            (getViewById(R.id.imageView) as ImageOperateView).loadFiles(imageList)
            // Text fields are restored only when a draft exists; otherwise they keep their empty
            // initial state.
            if (storeData != null) {
                this.fillForm(storeData!!)
            }
        }
    }

    /**
     * Returns the cached view for an id, or looks it up and caches it on first use.
     */
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // A null lookup result is stored but is not treated as a hit, so a missing id is searched
        // again on every call.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Shared by all instances and kept after the activity finishes, which is how saved data
     * reaches the caller and pre-fills the next editable visit.
     */
    companion object {
        private var storeData: JSONObject? = null
        private var imageList: MutableList<File>? = null

        /**
         * Empties the objects before dropping them, so any reference a caller got from the getters
         * also becomes empty.
         */
        @JvmStatic
        fun clear() {
            if (storeData != null) storeData!!.clear()
            storeData = null
            if (imageList != null) imageList!!.clear()
            imageList = null
        }

        @JvmStatic
        fun getStoreData(): JSONObject? {
            return storeData
        }

        @JvmStatic
        fun getImageList(): List<File>? {
            // Returns the same mutable list that is held here, typed as read-only.
            return imageList
        }

        /**
         * A null visitSummaryId opens the editable form; a null requestCode starts it without
         * expecting a result, otherwise startActivityForResult is used.
         */
        @JvmStatic
        fun gotoAction(context: Activity, visitSummaryId: String?, requestCode: Int?) {
            val intent = Intent(context, YumVisitSummarySubStoreActivity::class.java)
            intent.putExtra("EXTRA_DATA", visitSummaryId)

            if (requestCode == null) {
                context.startActivity(intent)
            } else {
                context.startActivityForResult(intent, requestCode)
            }
        }
    }

}

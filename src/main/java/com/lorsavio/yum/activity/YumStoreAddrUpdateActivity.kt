/*
 * Lets the user locate a store again on a map and saves the new position and address.
 * LocateFrameView owns the map and the located point, so every lifecycle step and every activity
 * result is forwarded to it. Submitting from the top bar's right button first requires a location.
 * It then sends two payloads in one form_submit call: the store row fields for sfa_store, and a
 * change record for bs_store_address that carries user and center details from local storage. On
 * success the local YumStoreInfo copy is updated and the address goes back to the caller as
 * RESULT_DATA with RESULT_OK.
 */
package com.lorsavio.yum.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.alibaba.fastjson.JSONObject
import com.lorsavio.database.util.DbEditor
import com.lorsavio.lib.component.view.LocateFrameView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.lib.tool.BaseApplication
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.handle.SuccessCallback
import com.lorsavio.yum.R
import com.lorsavio.yum.bean.YumStoreInfo

class YumStoreAddrUpdateActivity : BaseActivity() {

    private var storeGuid: String? = null
    private var storeName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_storeaddr_update)

        storeGuid = intent.getStringExtra("EXTRA_DATA")
        storeName = intent.getStringExtra("param")

        initViews()

        // 初始化地图
        findViewById<LocateFrameView>(R.id.locateView).mapCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        findViewById<LocateFrameView>(R.id.locateView).mapResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<LocateFrameView>(R.id.locateView).mapPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the map write its own state into the bundle that mapCreate gets back in onCreate.
        findViewById<LocateFrameView>(R.id.locateView).mapSaveState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<LocateFrameView>(R.id.locateView).mapDestroy()
    }

    private fun initViews() {
        findViewById<TopBar>(R.id.topBar).setRightText("提交")
        findViewById<LocateFrameView>(R.id.locateView).setShowMap(true)
        findViewById<LocateFrameView>(R.id.locateView).setAutoLocate(true)

        // 顶栏回调
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
                submitAddress()
            }
        })
    }

    private fun submitAddress() {
        val locateView = findViewById<LocateFrameView>(R.id.locateView)

        // Guards the reads below: while the view still needs a locate, nothing is sent.
        if (locateView.needsLocate()) {
            showWarningToast("请先定位！")
            return
        }
        val addr = findViewById<LocateFrameView>(R.id.locateView).getmAddr()
        val lat = findViewById<LocateFrameView>(R.id.locateView).getmLat()
        val lng = findViewById<LocateFrameView>(R.id.locateView).getmLng()

        val updateData = JSONObject().apply {
            // In both payloads the longitude goes out under the key lon, not lng.
            put("lat", lat)
            put("lon", lng)
            put("full_addr", addr)
            put("name", storeName)
            put("geo_hash", locateView.getGeohash())
        }

        val dict_updata = JSONObject().apply {
            put("emp_guid", BaseApplication.getCurrentUserId())
            put("user_name", BaseApplication.getUserName())
            put("store_guid", storeGuid)
            put("address", addr)
            put("lat", lat)
            put("lon", lng)
            put("store_name", storeName)
            // Each center value defaults to an empty string when nothing was saved locally under
            // its key.
            put("perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid",""))
            put("performance", DbEditor.INSTANCE.getString("yum_performance_center",""))
            put("acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid",""))
            put("accounting", DbEditor.INSTANCE.getString("yum_accounting_center",""))
            put("audit_remark", "直接修改无需审批")
            put("geo_hash", locateView.getGeohash())
        }

        val parser = NetResultParser(this)
        parser.setSuccessCallback(object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("提交成功")

                // Copies the new coordinates and address into the local store data for this guid
                // before the screen closes.
                YumStoreInfo.updateStoreFullAddr(storeGuid, lat, lng, addr)

                val intent = Intent()
                // The caller receives the new address under RESULT_DATA.
                intent.putExtra("RESULT_DATA", addr)
                setResult(Activity.RESULT_OK, intent) // 设置返回值
                finishWithAnimation()
            }
        })
        // The first payload is paired with sfa_store and storeGuid, the second with
        // bs_store_address; the parser's success callback runs the steps above.
        NetWorkMgr.INSTANCE.form_submit(null,
            "passing_update_store_address",
            "sfa_store",
            null,
            storeGuid,
            updateData,
            "bs_store_address",
            dict_updata,
            null,
            null,
            null,
            false,
            false,
            parser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on unfiltered, with its request code; the activity handles none
        // of them itself.
        findViewById<LocateFrameView>(R.id.locateView).handlePoiResult(requestCode, resultCode, data)

    }
}

/*
 * Drives the first step of password recovery: the user enters a tenant code and a mobile number,
 * asks the server for a verification code, and then submits all three values to be checked. When a
 * code request succeeds, the activity posts itself as a Runnable to the handler, which starts a
 * one-second countdown on the refresh button. countdownSeconds serves both as the countdown value
 * and as the idle marker, since it equals 60 only when no countdown is running. A successful check
 * opens ResetPwdActivity with the same three values, and any RESULT_OK that comes back closes this
 * screen too.
 */
package com.lorsavio.lib.core.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.core.R
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.net.handle.NetResultParser

class FindBackPwdActivity : BaseActivity(), Runnable {

    //刷新验证码倒计时时长 s
    private var countdownSeconds: Int = 60

    /**
     * The handler is built with the no-argument constructor while the activity is being
     * constructed, so it is tied to that thread's looper, and every countdown tick runs there
     * rather than on the thread that delivers the network callback.
     */
    private val handler = Handler()

    private var textBlueColor = 0
    private var textGrayColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_findback_pwd)

        textBlueColor = resources.getColor(R.color.text_blue)
        textGrayColor = resources.getColor(R.color.text_gray)

        initListeners()
    }

    private fun initListeners() {
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
            }

        })

        //验证码-刷新
        findViewById<TextView>(R.id.refreshBtn).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                // The value is 60 only when no countdown is in progress, so taps while the button
                // shows remaining seconds send no request.
                if (countdownSeconds == 60) {
                    requestVerifyCode()
                }
            }

        })
        findViewById<TextView>(R.id.submitBtn).setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View?) {
                verifyMobile()
            }

        })
    }

    override fun finishWithAnimation() {
        // Pending ticks are removed on both exit paths so that run never updates the button after
        // the screen has gone.
        handler.removeCallbacks(this)
        super.finishWithAnimation()
    }

    override fun onDestroy() {
        handler.removeCallbacks(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK closes this screen, whatever the request code.
        if (resultCode == RESULT_OK) {
            finishWithAnimation()
        }
    }

    /**
     * Each tick shows the current value, decrements it and reposts itself. Starting from 60, the
     * button reads 60s, 59s, down to 1s over 60 ticks. The 61st tick, at 0, restores the plain
     * label and the blue colour and resets the value to 60 without reposting, which re-enables the
     * refresh button.
     */
    override fun run() {
        if (countdownSeconds <= 0) {
            findViewById<TextView>(R.id.refreshBtn).text = "重新获取"
            findViewById<TextView>(R.id.refreshBtn).setTextColor(textBlueColor)
            handler.removeCallbacks(this)
            countdownSeconds = 60
        } else {
            // The gray colour is applied only on the first tick of a countdown, and it stays until
            // the final tick switches back to blue.
            if (countdownSeconds == 60) {
                findViewById<TextView>(R.id.refreshBtn).setTextColor(textGrayColor)
            }
            findViewById<TextView>(R.id.refreshBtn).text = "重新获取(${countdownSeconds}s)"
            --countdownSeconds
            handler.postDelayed(this, 1000)
        }
    }

    private fun verifyMobile() {
        val tenantCode = findViewById<EditText>(R.id.tenantView).text.toString().trim()
        if (tenantCode.isEmpty()) {
            showErrorToast("请输入企业编码！")
            return
        }
        val mobile = findViewById<EditText>(R.id.mobileView).text.toString().trim()
        if (mobile.isEmpty()) {
            showErrorToast("请输入手机号！")
            return
        }
        val verifyCode = findViewById<EditText>(R.id.checkNumView).text.toString().trim()
        if (verifyCode.isEmpty()) {
            showErrorToast("请输入验证码！")
            return
        }
        showProgress("校验中...")

        val parser = NetResultParser(this)
        // The trimmed values captured before the request are passed to the reset screen instead of
        // being re-read, so edits made while the check is in flight do not reach it.
        parser.setSuccessCallback { result: String? ->
            ResetPwdActivity.gotoAction(
                this@FindBackPwdActivity,
                tenantCode,
                mobile,
                verifyCode
            )
        }

        val obj = JSONObject()
        obj["tenant_code"] = tenantCode
        obj["mobile"] = mobile
        obj["verify_code"] = verifyCode
        NetWorkMgr.INSTANCE.execCloudInterface(
            "imgdt-service/mobi/api/nologin-post-data?code=check_mobile",
            obj,
            parser
        )
    }

    private fun requestVerifyCode() {
        val tenantCode = findViewById<EditText>(R.id.tenantView).text.toString().trim()
        if (tenantCode.isEmpty()) {
            showErrorToast("请输入企业编码！")
            return
        }
        val mobile = findViewById<EditText>(R.id.mobileView).text.toString().trim()
        if (mobile.isEmpty()) {
            showErrorToast("请输入手机号！")
            return
        }
        showProgress("校验中...")

        val parser = NetResultParser(this)
        // Success only starts the countdown, and nothing is read from the result.
        parser.setSuccessCallback { result: String? -> handler.post(this@FindBackPwdActivity) }

        val obj = JSONObject()
        obj["tenant_code"] = tenantCode
        obj["mobile"] = mobile
        // This uses the same endpoint as verifyMobile with a different code query parameter, and
        // the body carries no verify_code.
        NetWorkMgr.INSTANCE.execCloudInterface(
            "imgdt-service/mobi/api/nologin-post-data?code=get_verify_code",
            obj,
            parser
        )
    }
}

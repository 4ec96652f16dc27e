/*
 * Runs an unbind flow for the mobile number saved under the last login input key. Opening the
 * screen requests a verification code, and the user submits that code to verify and unbind. The
 * activity is its own Runnable: it is posted on a Handler to count down once a second on the
 * refresh button. The countdown field blocks new requests until the timer finishes. Both
 * finishWithAnimation and onDestroy remove pending callbacks, so the countdown stops with the
 * screen.
 */
package com.lorsavio.lib.core.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.database.util.DbEditor
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.core.R
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.handle.SuccessCallback

class UnbindActivity : BaseActivity(), Runnable {

    private val handler: Handler = Handler()

    private var mobile: String? = null

    private var blueColor: Int = 0

    private var grayColor: Int = 0

    // Seconds left until a new verification code may be requested; 60 means idle
    private var countdown: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unbind)
        this.blueColor = getResources().getColor(R.color.text_blue)
        this.grayColor = getResources().getColor(R.color.text_gray)
        this.countdown = 60
        // Defaults to an empty string when nothing was saved, and that value is still used in both
        // request URLs.
        this.mobile = DbEditor.INSTANCE.getString("last_logininput_codecontent", "")
        initViews()
        // Requests a code as soon as the screen opens, which also starts the countdown through
        // run.
        sendVerificationCode()
    }

    private fun initViews() {
        val textView = findViewById<TextView>(R.id.mobileView)
        textView.text = "当前手机号: " + mobile
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {

            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
            }
        })
        val textView2 = findViewById<TextView>(R.id.refreshBtn)
        val refreshListener = object : DebouncedClickListener() {

            override fun onNoDoubleClick(v: View?) {
                // Clicks are ignored while a countdown is running, because run sets countdown back
                // to 60 only after it reaches zero.
                if (countdown == 60) {
                    sendVerificationCode()
                }
            }
        }
        textView2.setOnClickListener(refreshListener)
        val textView3 = findViewById<TextView>(R.id.submitBtn)
        val submitListener = object : DebouncedClickListener() {

            override fun onNoDoubleClick(v: View?) {
                submitUnbind()
            }
        }
        textView3.setOnClickListener(submitListener)
    }

    private fun sendVerificationCode() {
        val url = "pssing-biz/unbind/send-verification-code?mobile=" + this.mobile
        // No result parser is passed, so nothing here handles the send response, and the countdown
        // starts either way.
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, null)
        // Posting without a delay shows the first tick on the next loop pass instead of one second
        // later.
        this.handler.post(this)
    }

    private fun submitUnbind() {
        val checkNum = findViewById<EditText>(R.id.checkNumView)
        val code = checkNum.text.toString().trim()

        if (code.isEmpty()) {
            showWarningToast("请输入验证码！")
            return
        }
        showProgress("校验中...")
        val netResultParser = NetResultParser(this)
        val successCallback = object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("解绑成功")
                setResult(RESULT_OK)
                finishWithAnimation()
            }
        }
        netResultParser.setSuccessCallback(successCallback)
        // The trimmed code goes into the query string together with the stored mobile.
        val url = "pssing-biz/unbind/verify-and-unbind?mobile=" + this.mobile + "&verification_code=" + code
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, netResultParser)
    }

    /**
     * Each tick shows the remaining seconds, subtracts one and reposts itself one second later.
     * Starting at 60, the button shows 60s, 59s and so on down to 1s. On the next call countdown
     * is 0, so the plain label and blue colour come back and the counter returns to 60.
     */
    override fun run() {
        if (this.countdown <= 0) {
            findViewById<TextView>(R.id.refreshBtn).text = "重新获取"
            val textView = findViewById<TextView>(R.id.refreshBtn)
            textView.setTextColor(this.blueColor)
            this.handler.removeCallbacks(this)
            this.countdown = 60
        } else {
            // Gray is set only on the first tick, while the count still holds its idle value.
            if (this.countdown == 60) {
                val textView2 = findViewById<TextView>(R.id.refreshBtn)
                textView2.setTextColor(this.grayColor)
            }
            val textView3 = findViewById<TextView>(R.id.refreshBtn)
            textView3.text = "重新获取(" + this.countdown + "s)"
            this.countdown += -1
            this.handler.postDelayed(this as Runnable, 1000L)
        }
    }

    /**
     * Removing callbacks before finishing keeps a pending tick from updating the views of a
     * closing screen.
     */
    override fun finishWithAnimation() {
        this.handler.removeCallbacks(this)
        super.finishWithAnimation()
    }

    override fun onDestroy() {
        this.handler.removeCallbacks(this)
        super.onDestroy()
    }
}

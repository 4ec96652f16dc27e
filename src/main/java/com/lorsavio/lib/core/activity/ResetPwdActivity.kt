/*
 * Lets a user set a new password once an earlier step has supplied a tenant code, mobile number
 * and verification code. The companion's gotoAction puts those three values into the launching
 * Intent under fixed keys, and onCreate reads them back into fields. submitResetPwd checks the two
 * typed passwords, then posts them with those fields to a no-login endpoint. On success the screen
 * returns RESULT_OK to its caller and closes.
 */
package com.lorsavio.lib.core.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
import com.lorsavio.net.handle.SuccessCallback
import com.lorsavio.utils.StringUtils

class ResetPwdActivity : BaseActivity() {

    /**
     * Set only from the launching Intent in onCreate. If the caller left the extra out, this is
     * null and is sent that way in the request.
     */
    private var tenantCode: String? = null
    private var mobile: String? = null
    private var verifyCode: String? = null

    companion object {
        @JvmStatic
        fun gotoAction(activity: Activity?, tenantCode: String?, mobile: String?, verifyCode: String?) {
            val intent = Intent(activity, ResetPwdActivity::class.java)

            // These keys must match the getStringExtra calls in onCreate, or the fields arrive as
            // null.
            intent.putExtra("EXTRA_DATA", tenantCode)
            intent.putExtra("param", mobile)
            intent.putExtra("EXTRA_VALUE", verifyCode)

            // Request code 1 lets the caller's onActivityResult pick up the RESULT_OK set on
            // success. With a null activity nothing is started.
            activity?.startActivityForResult(intent, 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        tenantCode = getIntent().getStringExtra("EXTRA_DATA")
        mobile = getIntent().getStringExtra("param")
        verifyCode = getIntent().getStringExtra("EXTRA_VALUE")

        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {

            @Suppress("DEPRECATION")
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
            }
        })
        findViewById<TextView>(R.id.submitBtn).setOnClickListener(object : DebouncedClickListener() {

            override fun onNoDoubleClick(v: View?) {
                submitResetPwd()
            }
        })
    }

    @Suppress("DEPRECATION")
    private fun submitResetPwd() {
        // Both entries are trimmed, so an entry of only spaces counts as empty, and leading or
        // trailing spaces are never part of what is sent.
        val md1: String = findViewById<EditText>(R.id.newPwdView).text.toString().trim()
        if (md1.isEmpty()) {
            showWarningToast("请输入新密码！")
            return
        }
        val md2: String = findViewById<EditText>(R.id.newPwdView2).text.toString().trim()
        if (md2.isEmpty()) {
            showWarningToast("请确认新密码！")
            return
        }
        // The comparison runs on the trimmed text, so "abc " and "abc" count as equal.
        if (md1 != md2) {
            showWarningToast("两次输入的新密码不相同，请重新输入！")
            return
        }
        showProgress("提交中...")
        val resultParser = NetResultParser(this)
        resultParser.setSuccessCallback(object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("重设密码成功")
                // The result must be set before finishing, so the caller that used request code 1
                // receives RESULT_OK.
                setResult(RESULT_OK)
                finishWithAnimation()
            }
        })
        val params: JSONObject = JSONObject()
        params.put("tenant_code", tenantCode)
        params.put("mobile", mobile)
        params.put("verify_code", verifyCode)
        // Only the first entry goes to StringUtils.encrypt; the check above has already made both
        // entries equal.
        val password: String = StringUtils.encrypt(md1)
        params.put("password", password)
        NetWorkMgr.INSTANCE.execCloudInterface("imgdt-service/mobi/api/nologin-post-data?code=reset_password", params, resultParser)
    }
}

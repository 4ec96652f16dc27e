/*
 * Collects a market chance point: the user picks a target employee, types some text, and the form
 * is inserted as a bs_chance_point record. The employee field opens YumEmpSelectActivity with a
 * fixed request code, and onActivityResult checks that code before it stores the chosen id and
 * shows the chosen name. submit refuses to send until both the target id and the text are present.
 * The top bar's right button opens a query list built by YumChancePointListQueryCreator.
 */
package com.lorsavio.yum.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.component.view.FormSelectView
import com.lorsavio.lib.component.view.RemarkView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.lib.tool.BaseApplication
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.handle.SuccessCallback
import com.lorsavio.querymodule.navigation.QueryModuleNavigator
import com.lorsavio.yum.R
import com.lorsavio.yum.querycreator.YumChancePointListQueryCreator

class YumChancePointSubmitActivity : BaseActivity() {

    /**
     * Set only from a matching result in onActivityResult. While it is null, submit stops with a
     * warning.
     */
    private var targetEmpGuid: String? = null

    // Request code for picking an employee
    private val selectEmpRequestCode: Int = 1646

    private fun initViews() {
        findViewById<FormSelectView>(R.id.empView).setLabel("人员姓名")
        findViewById<FormSelectView>(R.id.empView).setDividerViewVisible(false)
        val formSelectView = findViewById<FormSelectView>(R.id.empView)
        val empClickListener = object : DebouncedClickListener() {

            override fun onNoDoubleClick(v: View?) {
                // The request code passed here must equal the one checked in onActivityResult, or
                // the chosen employee is ignored.
                YumEmpSelectActivity.start(
                    this@YumChancePointSubmitActivity,
                    null,
                    "导购",
                    selectEmpRequestCode,
                    null
                )
            }
        }
        formSelectView.setOnClickListener(empClickListener)
        findViewById<RemarkView>(R.id.remarkView).setAlert("市场机会点")
        findViewById<RemarkView>(R.id.remarkView).setHint("请输入市场机会点")
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {

            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {
                QueryModuleNavigator.openQueryListFrom(this@YumChancePointSubmitActivity, null, YumChancePointListQueryCreator())
            }
        })
        val textView = findViewById<TextView>(R.id.submitBtn)
        val submitClickListener = object : DebouncedClickListener() {

            override fun onNoDoubleClick(v: View?) {
                submit()
            }
        }
        textView.setOnClickListener(submitClickListener)
    }

    private fun submit() {
        // The current user is sent as emp_guid next to the chosen target, and it is not checked
        // for null here.
        val userId: String? = BaseApplication.getCurrentUserId()
        val content: CharSequence? = findViewById<RemarkView>(R.id.remarkView).content
        if (this.targetEmpGuid == null) {
            showWarningToast("请选择人员")
            return
        }
        // A null or zero-length text is rejected. Text made only of spaces passes, because content
        // is not trimmed.
        if (content == null || content.length == 0) {
            showWarningToast("请填写市场机会点")
            return
        }
        showProgress("提交数据中...")
        val params = JSONObject()
        params.put("emp_guid", userId)
        params.put("target_emp_guid", this.targetEmpGuid)
        params.put("content", content)
        val netResultParser = NetResultParser(this)
        netResultParser.setSuccessCallback(object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("提交成功")
                // Success shows a toast and closes the screen without setting a result.
                finishWithAnimation()
            }
        })
        NetWorkMgr.INSTANCE.execCloudInsert("bs_chance_point", null, params, null, null, netResultParser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three checks are needed: a cancelled picker, another request code or missing data
        // leaves the earlier selection as it was.
        if (requestCode == this.selectEmpRequestCode && resultCode == RESULT_OK && data != null) {
            // The id comes from the infoid extra and is kept for submit. The name from infoname is
            // only displayed.
            this.targetEmpGuid = data.getStringExtra("infoid")
            val stringExtra = data.getStringExtra("infoname")
            val formSelectView = findViewById<FormSelectView>(R.id.empView)
            formSelectView.setContent(stringExtra)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yum_activity_chancepoint_submit)
        // initViews must run after setContentView, because it finds views by id.
        initViews()
    }
}

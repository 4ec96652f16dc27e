/*
 * Serves as the form for creating a new notice or editing an existing one, depending on whether
 * gotoAction passed a notice object. onCreate reads the guid and folder from that object,
 * initViews configures every field, and fillForm refills the fields from the object when one is
 * present. On submit, validateAndSubmit checks the required fields, then uploads each attachment
 * file into the notice's folder on a background task. After the uploads, postNotice sends the
 * fields as an insert into sfa_notice when there is no guid, or as an update when there is one.
 * The two request codes route picker results back to the image and attachment views.
 */
package com.lorsavio.lib.core.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.alibaba.fastjson.JSONObject
import com.lorsavio.base.click.DebouncedClickListener
import com.lorsavio.lib.component.view.FormAttachmentView
import com.lorsavio.lib.component.view.FormEditTextView
import com.lorsavio.lib.component.view.FormExpandSelectView
import com.lorsavio.lib.component.view.ImageOperateView
import com.lorsavio.lib.component.view.RemarkView
import com.lorsavio.lib.component.view.TopBar
import com.lorsavio.lib.component.view.TopBarClickListener
import com.lorsavio.lib.core.R
import com.lorsavio.lib.net.utils.NetWorkMgr
import com.lorsavio.lib.tool.BaseActivity
import com.lorsavio.lib.tool.BaseApplication
import com.lorsavio.lib.tool.bean.NotificationsInfo
import com.lorsavio.net.handle.NetResultParser
import com.lorsavio.net.handle.SuccessCallback
import com.lorsavio.net.util.NetPostMgr
import com.lorsavio.utils.StringUtils
import java.io.File
import kotlin.jvm.JvmStatic

class NoticeAddActivity : BaseActivity() {

    /**
     * This is the folder that attachment uploads go into. It comes from the edited notice, or is
     * set to a fresh guid on the first submit when blank, and later submits from the same screen
     * reuse it.
     */
    private var parentFolder: String? = null
    /**
     * Null means a new notice. This value chooses insert or update in postNotice and decides
     * whether the attachment fields may be sent blank.
     */
    private var noticeGuid: String? = null
    /**
     * Each request code is handed to its view in initViews and matched again in onActivityResult,
     * so the two codes must stay distinct.
     */
    private val imageRequestCode = 1554
    private val attachmentRequestCode = 1555

    companion object {

        /**
         * The notice is handed over through this static field, not through Intent extras. It is
         * cleared in finishWithAnimation and in onDestroy when finishing, so that a later launch
         * does not see an old notice and a recreated screen keeps it.
         */
        private var pendingNotice: JSONObject? = null

        @JvmStatic // 让Kotlin生成真正的静态方法
        fun gotoAction(activity: Activity, notice: JSONObject?) {
            // The notice, possibly null, is stored before the activity starts so that onCreate can
            // read it. A null notice opens an empty form in create mode.
            pendingNotice = notice
            activity.startActivity(Intent(activity, NoticeAddActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notice_activity_add)
        noticeGuid = pendingNotice?.getString("guid")
        parentFolder = pendingNotice?.getString("parent_folder")

        initViews()
        // fillForm runs after initViews, so the saved values overwrite the defaults set there,
        // such as the preselected type.
        if (pendingNotice != null) {
            fillForm()
        }
    }

    private fun fillForm() {
        findViewById<FormEditTextView>(R.id.titleView).setContent(
            pendingNotice?.getString(
                "title"
            )
        )
        findViewById<FormExpandSelectView>(R.id.typeView).setContent(
            pendingNotice?.getString(
                "notice_type"
            )
        )
        findViewById<FormEditTextView>(R.id.summaryView).setContent(
            pendingNotice?.getString(
                "abstracts"
            )
        )
        val previewUrl = NotificationsInfo.getPreviewUrl(pendingNotice?.getString("cover_image"))
        findViewById<ImageOperateView>(R.id.imageView).loadSingleUrl(
            previewUrl
        )
        findViewById<RemarkView>(R.id.contentView).setHtmlContent(
            pendingNotice?.getString(
                "content"
            )
        )
        val attachments = pendingNotice?.getString("attachments")
        // Attachments arrive as one comma-separated string of names. For example, "a.jpg,b.png"
        // becomes two entries, {name: a.jpg} and {name: b.png}, keyed by "name" to match
        // setNameKey in initViews. A null or empty string leaves the list untouched.
        if (!attachments.isNullOrEmpty()) {
            val dataList = ArrayList<JSONObject>()
            val split = attachments.split(",")
            for (s in split) {
                val map = JSONObject()
                map.put("name", s)
                dataList.add(map)
            }
            findViewById<FormAttachmentView>(R.id.attachmentView).setDataList(dataList)
        }
    }

    private fun initViews() {
        findViewById<TopBar>(R.id.topBar).setTitle("新建通知")
        findViewById<FormEditTextView>(R.id.titleView).setLabel("标题")
        findViewById<FormExpandSelectView>(R.id.typeView).setLabel("类型")
        findViewById<FormEditTextView>(R.id.summaryView).setLabel("摘要")
        findViewById<FormEditTextView>(R.id.summaryView).setDividerViewVisible(false)
        findViewById<FormEditTextView>(R.id.summaryView).setMaxLength(100)
        findViewById<ImageOperateView>(R.id.imageView).setLabel("上传预览图片")
        // The image view receives its request code through setData and is limited to one image,
        // whose name postNotice later sends as cover_image.
        findViewById<ImageOperateView>(R.id.imageView).setData(imageRequestCode)
        findViewById<ImageOperateView>(R.id.imageView).setMaxImgCount(1)
        findViewById<ImageOperateView>(R.id.imageView).setDrawWatermark(false)
        findViewById<ImageOperateView>(R.id.imageView).setCanSelectImg(true)
        findViewById<RemarkView>(R.id.contentView).setLabel("通知内容")
        findViewById<RemarkView>(R.id.contentView).setHint("请填写")
        findViewById<RemarkView>(R.id.contentView).setMaxCount(500)
        findViewById<FormAttachmentView>(R.id.attachmentView).setNameKey("name")
        findViewById<FormAttachmentView>(R.id.attachmentView).setRequestCode(attachmentRequestCode)
        findViewById<FormAttachmentView>(R.id.attachmentView).setMaxCount(10)
        findViewById<FormAttachmentView>(R.id.attachmentView).setOnlySelectImg(true)
        findViewById<FormExpandSelectView>(R.id.typeView).setData(
            listOf(
                "调价及新品上市文件",
                "月度主推政策",
                "人事变动通知",
                "相关流程、制度通知"
            )
        )
        // The first option is preselected, so the form starts with a type already chosen.
        findViewById<FormExpandSelectView>(R.id.typeView).setContent("调价及新品上市文件")
        findViewById<TopBar>(R.id.topBar).setTopBarClickListener(object : TopBarClickListener {
            override fun leftBtnClick() {
                finishWithAnimation()
            }

            override fun rightBtnClick() {}
        })
        // Posting the scroll defers it to a later turn of the UI thread's queue, so bottom is read
        // after the newly added item has had a chance to be laid out.
        findViewById<FormAttachmentView>(R.id.attachmentView).setOnAddListener {
            findViewById<FormAttachmentView>(R.id.attachmentView).post(
                Runnable {
                    findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(
                        0,
                        findViewById<FormAttachmentView>(R.id.attachmentView).bottom
                    )
                }
            )
        }
        findViewById<TextView>(R.id.submitBtn)
            .setOnClickListener(object : DebouncedClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    validateAndSubmit()
                }
            })
    }

    /**
     * The required fields are title, type and content, checked in that order, and only the first
     * failure is shown. The summary, image and attachments are optional.
     */
    private fun validateAndSubmit() {
        if (findViewById<FormEditTextView>(R.id.titleView).isEmpty) {
            showErrorToast("请填写公告标题！")
            return
        }
        if (findViewById<FormExpandSelectView>(R.id.typeView).isContentEmpty) {
            showErrorToast("请选择公告类型！")
            return
        }
        if (findViewById<RemarkView>(R.id.contentView).isContentEmpty) {
            showErrorToast("请输入通知内容")
            return
        }
        showProgress("提交数据中...")
        // Uploads run off the UI thread, one file at a time, in list order.
        AsyncTask.execute(object : Runnable {
            override fun run() {
                // The folder guid is generated once, so every file in this submit and the saved
                // parent_folder share the same folder.
                if (parentFolder.isNullOrEmpty()) {
                    parentFolder = StringUtils.generateGuid()
                }
                val fileList = findViewById<FormAttachmentView>(R.id.attachmentView).fileList
                for (file in fileList) {
                    val result = NetWorkMgr.INSTANCE.uploadAttachment(parentFolder, file)
                    // A null result or any state other than 1 counts as a failure. The loop stops
                    // at the first failure, so files uploaded before it stay uploaded and the
                    // notice is not posted.
                    if (result == null || result.state != 1) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                dismissProgressDialog()
                                showErrorToast("文件上传失败！")
                            }
                        })
                        // This return exits only the Runnable's run, which skips postNotice.
                        return
                    }
                }
                postNotice(fileList)
            }
        })
    }

    /**
     * Builds the record from the current field values and sends it. On success it shows a toast
     * and closes the screen, and closing also clears pendingNotice.
     */
    private fun postNotice(list: List<File>) {
        val parser = NetResultParser(this)
        parser.setSuccessCallback(object : SuccessCallback {
            override fun doWhenSucc(result: String?) {
                showSuccessToast("上报成功")
                finishWithAnimation()
            }
        })
        val obj = JSONObject()
        obj.put("title", findViewById<FormEditTextView>(R.id.titleView).getContent())
        obj.put("emp_guid", BaseApplication.getCurrentUserId())
        // Comments are always disabled, and push_status below is set to the same fixed value on
        // every submit, for both new and edited notices.
        obj.put("can_be_comment", 0)
        obj.put(
            "notice_type_code",
            findViewById<FormExpandSelectView>(R.id.typeView).getContent()
        )
        obj.put("cover_image", findViewById<ImageOperateView>(R.id.imageView).allFileNameList)
        obj.put(
            "abstracts",
            findViewById<FormEditTextView>(R.id.summaryView).getContent()
        )
        // The plain text is wrapped in a single paragraph tag, so "hello" is sent as
        // "<p>hello</p>".
        obj.put(
            "content",
            "<p>" + findViewById<RemarkView>(R.id.contentView).getContent() + "</p>"
        )
        obj.put("push_status", "未推送")
        // For a new notice with no attachment files, both fields are sent blank, even if a
        // folder guid was generated above.
        if (list.isEmpty() && noticeGuid == null) {
            obj.put("parent_folder", "")
            obj.put("attachments", "")
        } else {
            obj.put("parent_folder", parentFolder)
            obj.put(
                "attachments",
                findViewById<FormAttachmentView>(R.id.attachmentView).getFileNames()
            )
        }

        // The image files are passed alongside the record, separately from the name list put into
        // cover_image.
        val allFileList1 = findViewById<ImageOperateView>(R.id.imageView).allFileList1;
        val guid = noticeGuid
        // noticeGuid is a mutable property, so it is copied into a local val to let the null check
        // smart-cast it for execCloudUpdate.
        if (guid == null) {
            NetWorkMgr.INSTANCE.execCloudInsert("sfa_notice", null, null, obj, allFileList1, parser)
        } else {
            NetWorkMgr.INSTANCE.execCloudUpdate(
                "sfa_notice",
                guid,
                obj, allFileList1,
                NetPostMgr.NetWorkParam.FILETYPE_NORMAL,
                parser
            )
        }
    }

    override fun finishWithAnimation() {
        pendingNotice = null
        super.finishWithAnimation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes other than these two get only the base handling.
        if (requestCode == imageRequestCode) {
            findViewById<ImageOperateView>(R.id.imageView).handleCameraResult(
                requestCode,
                resultCode,
                data
            )
        } else if (requestCode == attachmentRequestCode) {
            findViewById<FormAttachmentView>(R.id.attachmentView).handleActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
    }

    override fun onDestroy() {
        if (isFinishing) {
            pendingNotice = null
        }
        super.onDestroy()
    }

}

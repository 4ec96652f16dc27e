/*
 * Form for writing a comment with text, images and the current location, and posting it to the
 * forum add endpoint. launch packs the target category, business id and author into a CommentInfo
 * extra; onCreate rejects a missing extra, builds the views and starts locating. submit fills that
 * same CommentInfo with the entered data, uploads it with the selected files, and on success
 * returns it, now carrying the server guid, as the result under EXTRA_DATA.
 */
package com.lorsavio.lib.comment.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.comment.bean.CommentInfo;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.component.view.LabelIconView;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.component.view.RemarkView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.List;

public class CommentSubmitActivity extends BaseActivity {

    /**
     * Comment being written, received from launch and filled in by submit before it is returned.
     */
    private CommentInfo commentInfo;
    private String title;
    private String hint;
    private LocateFrameView locateFrame;
    private RemarkView remarkView;
    private ImageOperateView imageOperateView;


    /**
     * 启动评论提交界面
     * @param activity
     * @param title
     * @param hint
     * @param category
     * @param bizGuid
     * @param tenantId
     * @param empGuid
     * @param empName
     * @param requestCode
     */
    public static void launch(Activity activity, String title, String hint, String category,
                              String bizGuid, String tenantId, String empGuid, String empName, Integer requestCode) {
        // Only the routing and author fields are set here; content, images, address and time are
        // added by submit.
        CommentInfo commentParams = new CommentInfo();
        commentParams.setCategory(category);
        commentParams.setBizGuid(bizGuid);
        commentParams.setTenantId(tenantId);
        commentParams.setEmpGuid(empGuid);
        commentParams.setEmpName(empName);
        Intent intent = new Intent(activity, CommentSubmitActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_HINT", hint);
        intent.putExtra("EXTRA_DATA", commentParams);
        // With a null request code the screen is started without expecting a result, so the caller
        // never receives the posted comment.
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_submit);

        title = getIntent().getStringExtra("EXTRA_TITLE");
        hint = getIntent().getStringExtra("EXTRA_HINT");

        commentInfo = (CommentInfo) getIntent().getSerializableExtra("EXTRA_DATA");
        // Without the CommentInfo extra the screen cannot post, so it shows an error and closes;
        // the return keeps initViews and locating from running.
        if (commentInfo == null) {
            CommonTools.showErrorToast(this, "界面加载异常！");
            finishWithAnimation();
            return;
        }
        initViews();

        // Locating starts at once so an address may be ready by the time the user submits.
        locateFrame.startLocate();
    }

    private  void initViews(){
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        LabelIconView btnConfirm = (LabelIconView) findViewById(R.id.btn_confirm);
        locateFrame = (LocateFrameView) findViewById(R.id.panel_locate);
        remarkView = (RemarkView) findViewById(R.id.panel_remarkview);
        imageOperateView = (ImageOperateView) findViewById(R.id.panel_imageview);
        imageOperateView.setData(2);
        imageOperateView.setCanSelectImg(true);
        imageOperateView.setDrawWatermark(false);

        topBar.setTitle(title);
        remarkView.setHint(hint);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            // The right top-bar button has no action; posting goes through btnConfirm.
            @Override
            public void rightBtnClick() {

            }
        });
        btnConfirm.setListener(new LabelIconView.OnLabelClickListener() {
            @Override
            public void onClick() {

                submit();
            }
        });
    }

    private void submit(){
        String content = remarkView.getContent();
        // Empty content is rejected with the input hint as the error text, before any progress
        // dialog shows.
        if(TextUtils.isEmpty(content)){
            CommonTools.showErrorToast(this, hint);
            return;
        }
        showProgress("提交数据中...");
        // Local time in milliseconds is stored on the returned object only; it is not put in the
        // request.
        commentInfo.setData_time(System.currentTimeMillis());
        commentInfo.setContent(content);



        List<File> fileList = imageOperateView.getAllFileList1();
        // The joined file names go both into the request and onto the returned comment, while the
        // files themselves are passed to the upload call.
        String imagePath = ImageOperateView.joinFileNames(fileList);
        commentInfo.setImages(imagePath);

        JSONObject jsonParas = new JSONObject();
        jsonParas.put("tenant_id", commentInfo.getTenantId());
        jsonParas.put("category", commentInfo.getCategory());
        jsonParas.put("biz_guid", commentInfo.getBizGuid());
        jsonParas.put("emp_guid", commentInfo.getEmpGuid()); //评论人id
        jsonParas.put("emp_name", commentInfo.getEmpName()); //评论人姓名
        jsonParas.put("content", content);
        jsonParas.put("images", imagePath);
        // While the locate frame still reports that locating is needed, an empty address is sent
        // and stored; otherwise its current address is used.
        if (locateFrame.needsLocate()) {
            jsonParas.put("address", "");
            commentInfo.setAddress("");
        } else {
            String address = locateFrame.getmAddr();
            commentInfo.setAddress(address);
            jsonParas.put("address", address);
        }
        // Fields this screen does not fill are sent as empty strings.
        jsonParas.put("type_str", "");
        jsonParas.put("to_user", "");
        jsonParas.put("detail", "");
        // Device model and system version joined as "model,Android version"; also kept on the
        // returned comment.
        String phoneDesc = BaseApplication.getPhoneType() + ",Android " + BaseApplication.getSystemType();
        jsonParas.put("phone_desc", phoneDesc);
        commentInfo.setPhone_desc(phoneDesc);


        String url = "forum-service/v1/forum/add" + StringUtils.toQueryString(jsonParas);
        NetResultParser service = new NetResultParser(this);
        service.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String result) {
                // The response body is taken as the new comment's guid, which the caller records
                // to skip this comment in later loads.
                commentInfo.setGuid(result);

                Intent intent = new Intent();
                intent.putExtra("EXTRA_DATA", commentInfo);
                // RESULT_OK with EXTRA_DATA is what the caller's onActivityResult reads.
                setResult(RESULT_OK, intent);
                finishWithAnimation();
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterfaceWithFile(url, fileList, service);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the image view so that photos taken from it reach its list.
        imageOperateView.handleCameraResult(requestCode, resultCode, data);
    }
}

/*
 * Lets the user report one or more numbered problems for a store and send them in one submission.
 * On creation, the form config for the form id in the intent is fetched, and its rows become the
 * template for every problem group. Groups can be added from the top bar and deleted while more
 * than one exists. Submitting validates the groups and uploads any images not yet uploaded as
 * Base64, in parallel. Only after every upload succeeds does it post the feedback array, with each
 * image id replaced by its uploaded URL.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.form.bean.FormGroupInfo;
import com.lorsavio.form.view.FormGroupView;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.form.view.ScrollFormView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.handle.TimeoutCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class PassingStoreQuestionFeedbackActivity extends BaseActivity {
    private final BaseActivity activity = this;
    /**
     * Config rows filled by loadConfig. Every group receives this same list as its sub rows, so it
     * must be filled before any addGroup call that should show fields.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Groups in display order. A group's index gives its label number, and the list size decides
     * whether delete buttons show.
     */
    private final List<FormGroupView> groupViews = new ArrayList<>();
    /**
     * Maps an image id (the file name without extension) to the URL the upload returned. Images
     * uploaded during an earlier submit attempt are therefore not sent again, and submitFeedback
     * can swap ids for URLs.
     */
    private final Map<String,String> uploadedImageUrls = new HashMap<>();
    private FormModuleView formView;

    /**
     * Appends a problem group built from the config rows and numbers it after the existing ones.
     * It does nothing while rows is empty, which is the case until loadConfig's callback has run.
     */
    private void addGroup() {
        if(rows.size()>0){
            FormGroupInfo groupInfo = new FormGroupInfo();
            groupInfo.setLabel("问题" + (groupViews.size() + 1));
            groupInfo.setSubRows(rows);
            FormGroupView groupView = new FormGroupView(this);
            groupView.setGroup(groupInfo, formView);
            formView.addView(groupView);
            groupViews.add(groupView);
            refreshGroupLabels();
            // Deleting removes the view and its list entry, then renumbers. With three groups,
            // deleting 问题2 turns the old 问题3 into 问题2; once one group is left its delete button is
            // hidden again.
            groupView.setListener(new FormGroupView.OnDeleteListener() {
                @Override
                public void onDelete() {
                    formView.removeView(groupView);
                    groupViews.remove(groupView);
                    refreshGroupLabels();
                }
            });
        }
    }

    /**
     * Launches this screen with the store details and a fixed form id in the param extra, which
     * loadConfig sends as form_guid.
     */
    public static void start(Activity activity, String title, String storeGuid, String code, String storeName) {
        Intent intent = new Intent(activity, PassingStoreQuestionFeedbackActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("param", "454c8b5d428844c38bce6ba5b2104779");
        intent.putExtra("EXTRA_STOREGUID", storeGuid);
        intent.putExtra("EXTRA_STORECODE", code);
        intent.putExtra("EXTRA_STORENAME", storeName);
        activity.startActivity(intent);
    }

    /**
     * Relabels every group by position (问题1, 问题2, …). Delete buttons show only when more than one
     * group exists, so the delete button can never bring the form down to zero groups.
     */
    private void refreshGroupLabels() {
        for(int i = 0; i < groupViews.size(); i++) {
            FormGroupView view = groupViews.get(i);
            view.setLabel("问题" + (i + 1));
            view.setDeleteVisible(groupViews.size() > 1);
        }
    }

    /**
     * Adds submitter, store and region fields to each collected item and rewrites its image ids to
     * URLs. It then posts the whole array in one call; on success it shows a toast and closes the
     * screen.
     */
    private void submitFeedback(JSONArray data){
        // store-feedback

        String userId = BaseApplication.getCurrentUserId();
        String username = BaseApplication.getUserName();
        String storeGuId = getIntent().getStringExtra("EXTRA_STOREGUID");
        String storeCode = getIntent().getStringExtra("EXTRA_STORECODE");
        String storeName = getIntent().getStringExtra("EXTRA_STORENAME");
        String region_id = DbEditor.INSTANCE.getString("yum_region_id","");
        String region_name = DbEditor.INSTANCE.getString("yum_region_name","");
        for(int i = 0; i < data.size(); i++) {
            JSONObject obj = data.getJSONObject(i);
            obj.put("submitter_guid",userId);
            obj.put("submitter_name",username);
            obj.put("store_guid",storeGuId);
            obj.put("store_code",storeCode);
            obj.put("store_name",storeName);
            obj.put("region_guid",region_id);
            obj.put("region_name",region_name);
            // content_image holds comma-separated image ids. For example, "a,b" becomes
            // "urlA,urlB" through uploadedImageUrls, and an empty value stays empty once the
            // trailing comma is dropped below.
            String contentImages = obj.getString("content_image");
            StringBuilder builder = new StringBuilder();
            if(!TextUtils.isEmpty(contentImages)){
                for(String id : contentImages.split(",")){
                    builder.append(uploadedImageUrls.get(id));
                    builder.append(",");
                }
            }
            if(builder.length()>0){
                builder = builder.deleteCharAt(builder.length()-1);
            }
            obj.put("content_image",builder.toString());
        }
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                PassingStoreQuestionFeedbackActivity.this.showSuccessToast("提交成功");
                finishWithAnimation();
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterface("pssing-biz/bs-feedback/store-feedback",data,null,null, parser);
    }

    /**
     * Adds one deferred upload for the file to sources, unless its id already has a cached URL.
     * Nothing is sent until submit subscribes to the merged observable.
     */
    private void addUploadTask(File file, List<ObservableSource<Object>> sources){
        final String imageId = FileUtil.getNameWithoutExtension(file.getName());
        if(TextUtils.isEmpty(uploadedImageUrls.get(imageId))){
            sources.add(Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                    try{
                        NetResultParser parser = new NetResultParser(activity);
                        parser.setKeepProgress(true);
                        parser.setSuccessCallback(new SuccessCallback() {
                            @Override
                            public void doWhenSucc(String result) {
                                uploadedImageUrls.put(imageId,result);
                                emitter.onComplete();
                            }
                        });
                        parser.setFailCallback(new FailCallback() {
                            @Override
                            public void doWhenFail(String s, String s1) {
                                // Failure and timeout both end this source with an error. That
                                // keeps the merged stream from completing, so the feedback post
                                // never happens.
                                emitter.onError(new Throwable(s+s1));
                            }
                        });
                        parser.setTimeoutCallback(new TimeoutCallback() {
                            @Override
                            public void doWhenTimeout() {
                                emitter.onError(new Throwable("网络超时！"));
                            }
                        });
                        JSONObject param = new JSONObject();
                        param.put("tenant_id",BaseApplication.getTenantId());
                        // The file is read whole and sent as a single-line Base64 string in the
                        // form body, together with the tenant id.
                        String data = Base64.encodeToString(FileUtil.readBytes(file), Base64.NO_WRAP);
                        param.put("data",data);
                        NetWorkMgr.INSTANCE.submitByFormBody(null,"pssing-biz/bs-feedback/upload-image", param,null,parser);
                    }catch (Exception e){
                        emitter.onError(new Throwable("数据异常"));
                    }
                }
            }));
        }
    }

    private void submit() {
        if(groupViews.size() > 0) {
            boolean hasError = false;
            JSONArray data = new JSONArray();
            List<File> imageFiles = new ArrayList<>();
            for(FormGroupView view : groupViews) {
                JSONObject item = new JSONObject();
                view.collectData(item,imageFiles);
                data.add(item);
                // Each group's data is collected before it is validated, and the loop stops at the
                // first invalid group. Later groups are neither collected nor checked, and nothing
                // is sent.
                if(!view.validate()) {
                    hasError = true;
                    break;
                }
            }
            if(hasError){
                return;

            }
            showProgress("提交中...");
            // Only files with no cached URL get a source, so this list can be empty. An empty
            // merge completes at once and goes straight to submitFeedback.
            final List<ObservableSource<Object>> sources = new ArrayList<>();
            for(File item : imageFiles){
                addUploadTask(item,sources);
            }
            final JSONArray jsonArray = data;
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // mergeDelayError runs all uploads and reports an error only after every
                    // source has finished, so successful uploads are still cached. onComplete
                    // fires only if every upload succeeded.
                    Observable observable = Observable.mergeDelayError(sources);
                    observable.subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull Object o) {

                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            showErrorToast("提交图片失败："+e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            submitFeedback(jsonArray);
                        }
                    });
                }
            });
        } else {
            showErrorToast("请添加门店问题反馈");
        }
    }

    /**
     * Fetches the config for the intent's form id, and its items array fills rows. addGroup is
     * called even when the result is empty; addGroup itself skips that case.
     */
    protected void loadConfig() {
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                if(!TextUtils.isEmpty(result)) {
                    JSONObject obj = JSON.parseObject(result);
                    List<JSONObject> items = JsonUtils.parseObjectList(obj.getString("items"));
                    rows.addAll(items);
                }
                addGroup();
            }
        });
        String interfaceUrl = "data-service/comm-form/get-config" + "?form_guid=" + getIntent().getStringExtra("param");
        NetPostMgr.INSTANCE.execCloudInterface(interfaceUrl, false, false, parser);
    }

    /**
     * Sets up the top bar (left closes, right 添加 adds a group) and a debounced submit button. It
     * also keeps the form container that groups are added to.
     */
    protected void initViews() {
        TopBar topBar = findViewById(R.id.panel_top);
        ScrollFormView scrollView = findViewById(R.id.scrollView);
        View submitBtn = findViewById(com.lorsavio.lib.im.R.id.submitBtn);
        topBar.setTitle(title);
        topBar.setRightText("添加");
        formView = scrollView.getFormView();
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                addGroup();
            }
        });
        submitBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // formView is set only in initViews, so results arriving before initViews has run are not
        // forwarded.
        if(formView != null) {
            formView.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loadConfig, because the config callback adds a group into
        // formView.
        setContentView(R.layout.yum_activity_store_question_feedback);
        initViews();
        loadConfig();
    }
}

/*
 * Shows a read-only form for an existing business record, built in stages where each success
 * callback starts the next. initData either uses a layout supplied beforehand (setAssetPath or
 * setFormCreator) or fetches it from get-config by formCode. initFormView loads that layout
 * read-only and calls initDetail, which fetches the record's saved values. Those values become the
 * form's base value, any base-data sources the form registers are merged, and only then are the
 * values written into the fields and the progress dialog dismissed. The setters must run before
 * onActivityCreated, because initUI and initData read their fields.
 */
package com.lorsavio.workflow.fragment;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.ICreateForm;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.workflow.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WFDFormFragment extends WorkflowFragment {

    private static final String TAG = "WFDFormFragment";
    /**
     * Key added to the fetched detail JSON that carries businessId, before that JSON becomes the
     * form's base value.
     */
    public static final String VALUEKEY_BUSINESSID = "{VALUEKEY_BUSINESSID}";

    private String formCode;
    private FormInfo formInfo;
    private FormContainer formContainer;
    private NestedScrollView scrollView;

    private FormModuleView formView;
    /**
     * Saved values of the record, filled by initDetail; null until that request succeeds or when
     * the response does not parse to an object.
     */
    private JSONObject detailValue;

    /**
     * Requests the saved record by tenant, form, current user, department and businessId. The
     * progress dialog opened earlier stays up; readyToForm dismisses it.
     */
    private void initDetail() {
        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setKeepProgress(true);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                // When parsing yields null the id is not added, but the null is still passed to
                // setBaseValue and later to readFrom.
                detailValue = JSON.parseObject(data);
                if (detailValue != null) {
                    detailValue.put(VALUEKEY_BUSINESSID, businessId);
                }
                formView.setBaseValue(detailValue);
                // Runs only after the base value is set, so the merged base-data step and the
                // final readFrom both work from the fetched record.
                initFormViewBaseValue();
            }
        });
        // data-service/comm-form/fetch?tenant_id=?&form_guid=?&user_guid=?&dept_guid=?&guid=?
        String deptId = DbEditor.INSTANCE.getString("deptGuid", "");
        String url = "data-service/comm-form/fetch?tenant_id=" + BaseApplication.getTenantId() + "&form_guid=" + formCode
                + "&user_guid=" + BaseApplication.getCurrentUserId() + "&dept_guid=" + deptId + "&guid=" + businessId;
        NetWorkMgr.INSTANCE.execCloudInterface(url, true, netResultParser);
    }

    /**
     * Fetches the layout when none was supplied. The response's items array becomes the rows and
     * its rules object is stored with them.
     */
    private void initFormByNet() {
        activity.showProgress("加载界面中...");
        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setKeepProgress(true);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                // An empty response leaves formInfo null, and initFormView then shows an error
                // toast and closes the activity.
                if (!TextUtils.isEmpty(data)) {
                    JSONObject jsonObject = JSON.parseObject(data);
                    List<JSONObject> rows = JsonUtils.parseObjectList(jsonObject.getString("items"));
                    formInfo = new FormInfo();
                    formInfo.setRows(rows);
                    formInfo.setRules(jsonObject.getJSONObject("rules"));
                }
                initFormView();
            }
        });
        // data-service/comm-form/get-config?form_guid=?
        String url = "data-service/comm-form/get-config?form_guid=" + formCode;
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, netResultParser);
    }

    private void initFormView() {
        if (formInfo != null) {
            // The layout is built before the detail request starts, so the record's values always
            // arrive at a form that is already loaded.
            formView.loadWithReadOnly(formInfo, false, null, true);
            if (scrollView != null) {
                formView.setScrollView(scrollView);
            }
            initDetail();
        } else {
            // Without a layout the screen cannot continue, so it reports the error and finishes
            // the hosting activity.
            activity.showErrorToast("界面加载异常");
            activity.finishWithAnimation();
        }
    }

    /**
     * initBaseData fills the empty list with the sources to wait for; readyToForm merges only
     * those.
     */
    private void initFormViewBaseValue() {
        ArrayList<ObservableSource<Object>> list = new ArrayList<>();
        formView.initBaseData(list);
        readyToForm(list);
    }

    private void readyToForm(List<ObservableSource<Object>> sourceList) {
        // Nothing to wait for: the fields are filled and the dialog is dismissed immediately, on
        // the calling thread.
        if (sourceList.isEmpty()) {
            formView.readFrom(detailValue);
            activity.dismissProgressDialog();
        } else {
            // mergeDelayError subscribes to every source and holds back any error until all have
            // ended, so exactly one of onError or onComplete marks the end. Both still fill the
            // form, switching to the UI thread with runOnUiThread because the callbacks may arrive
            // on another thread.
            Observable.mergeDelayError(sourceList).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object str) {
                    if (str != null) {
                        DebugLog.logInfo(TAG, str.toString() + " onNext, thread id = " + Thread.currentThread().getId());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    DebugLog.logError(TAG, "更新数据时发生异常:" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            formView.readFrom(detailValue);
                            activity.dismissProgressDialog();
                        }
                    });
                }

                @Override
                public void onComplete() {
                    DebugLog.logInfo(TAG, "更新基础数据完毕");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            formView.readFrom(detailValue);
                            activity.dismissProgressDialog();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected int fetchContentViewResID() {
        return R.layout.fragment_common_formview2;
    }

    /**
     * Called from onActivityCreated after initUI, so formView already exists. A preset layout
     * skips the config request, so the dialog is shown here; initFormByNet shows its own.
     */
    @Override
    protected void initData() {
        if (formInfo != null) {
            activity.showProgress("加载界面中...");
            initFormView();
        } else {
            initFormByNet();
        }
    }

    @Override
    protected void initUI() {
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        formView = getView().findViewById(R.id.formView);
        formView.setFormContainer(formContainer);
    }

    @Override
    public String getProcessKey() {
        return null;
    }

    @Override
    public String getWFType() {
        return null;
    }

    @Override
    public String getBizKey() {
        return null;
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public JSONObject getValues() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Forwards activity results to the form view, which routes them to whichever field started
        // the request.
        formView.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public List<File> getPhotoFiles() {
        return null;
    }

    /**
     * Parses a layout stored as a JSON asset. When readAsset returns null, formInfo keeps its
     * previous value.
     */
    public void setAssetPath(String assetPath) {
        String content = FileUtil.readAsset(activity, assetPath);
        if (content != null) {
            formInfo = JSON.parseObject(content, FormInfo.class);
        }
    }

    public void setFormCode(String code) {
        this.formCode = code;
    }

    public void setFormContainer(FormContainer container) {
        this.formContainer = container;
    }

    /**
     * Builds the layout immediately through createForm. A null creator leaves any earlier layout
     * in place.
     */
    public void setFormCreator(ICreateForm creator) {
        if (creator != null) {
            this.formInfo = creator.createForm();
        }
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }
}

/*
 * Loads a configurable form, builds its view, fills it with stored or passed-in values and submits
 * what the user enters. Start-up runs as a fixed chain: onActivityCreated binds the view, and
 * initData either uses a supplied formInfo or fetches the config. initFormView then lays out the
 * rows, and when dataGuid is set a record fetch replaces the base values with the server model.
 * readyToForm merges the rows' base-data loaders, and showFormData finally fills the values and
 * closes the progress dialog that initData opened. Submission validates the form, collects data
 * and files from the view and posts them with tenant, user, dept and access fields, while EventBus
 * events are forwarded to the form view.
 */
package com.lorsavio.form.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.callback.FormCallback;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.IFormCustomLogic;
import com.lorsavio.form.view.FormLabelIconView;
import com.lorsavio.form.view.ScrollFormView;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通用表单界面
 */
public class CommonFormFragment extends Fragment {
    /**
     * Host activity, cast in onActivityCreated; used for progress dialogs, toasts and posting work
     * to the UI thread.
     */
    private AbstractBasicActivity activity;
    private ScrollFormView formView;
    /**
     * Department id, read once from NetPostMgr at creation and reused for the record fetch and the
     * submit body.
     */
    private String deptId;

    /**
     * Form layout and rules; when null at start-up it is built from the get-config response.
     */
    private FormInfo formInfo;
    private String formGuid;
    /**
     * Values passed in with the form; used as base values, as fill values when no fetched model
     * exists, and as the source of the biz guid on submit.
     */
    private JSONObject formValues;
    private FormContainer formContainer;

    /**
     * Id of an existing record; null means a blank form with no record fetch.
     */
    private String dataGuid;
    /**
     * Picks the biz fetch endpoint instead of the comm-form one when loading a record.
     */
    private boolean detailMode;
    /**
     * Record data fetched from the server; it takes precedence over formValues when the view is
     * filled.
     */
    private JSONObject model;
    private boolean readOnly;
    /**
     * Its title is sent as the access parameter on every request, and its onSuccess runs after a
     * successful submit.
     */
    private FormCallback accessCallback;
    private IFormCustomLogic customLogic;

    /**
     * Fetches a record through the biz endpoint. Unlike fetchFormData, the model sits under a
     * "model" key of the response; after it becomes the base value, loading continues through
     * initFormViewBaseValue.
     */
    private void fetchBizData() {
        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setKeepProgress(true);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                JSONObject formObject = JSON.parseObject(data);
                model = formObject.getJSONObject("model");
                formView.setBaseValue(model);
                initFormViewBaseValue();
            }
        });
        String url = "data-service/h5-form/biz/fetch";
        url = url + "?form_guid=" + formGuid + "&data_guid=" + dataGuid;
        if(accessCallback != null) {
            String access = accessCallback.getTitle();
            // The access value is URL-encoded into the query, and an empty title adds no
            // parameter.
            if(!TextUtils.isEmpty(access)) {
                url += "&access=" + Uri.encode(access);
            }
        }
        NetPostMgr.INSTANCE.execCloudInterface(url, false, false, netResultParser);
    }

    /**
     * Fetches a record through the comm-form endpoint, whose whole response is the model; the
     * query carries tenant, user and dept ids along with the form and record guids.
     */
    private void fetchFormData() {
        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setKeepProgress(true);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                model = JSON.parseObject(data);
                formView.setBaseValue(model);
                initFormViewBaseValue();
            }
        });
        String url = "data-service/comm-form/fetch";
        url = url + "?tenant_id=" + NetPostMgr.INSTANCE.getTenantId() + "&form_guid=" + formGuid+ "&user_guid=" + NetPostMgr.INSTANCE.getUserId() + "&dept_guid=" + deptId + "&guid=" + dataGuid;
        if(accessCallback != null) {
            String access = accessCallback.getTitle();
            if(!TextUtils.isEmpty(access)) {
                url += "&access=" + Uri.encode(access);
            }
        }
        NetPostMgr.INSTANCE.execCloudInterface(url, true, false, netResultParser);
    }

    /**
     * Last step of loading: fills the view from model, or else from formValues, and dismisses the
     * progress dialog. No other code here closes the loading dialog, so every load path must end
     * here.
     */
    private void showFormData() {
        if(model != null)
            formView.fillValues(model);
        else if(formValues != null) {
            formView.fillValues(formValues);
        }
        activity.dismissProgressDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so an event can arrive before initUI has
        // found formView; onEventMainThread checks for that.
        EventBus.getDefault().register(this);
        activity = (AbstractBasicActivity) getActivity();
        deptId = NetPostMgr.INSTANCE.getDeptId();
        // initUI must run before initData because every later step uses formView.
        initUI();
        initData();
    }

    /**
     * Opens the loading dialog that showFormData closes; a supplied formInfo skips the config
     * request.
     */
    private void initData() {
        activity.showProgress("加载界面中...");
        if(formInfo != null) {
            initFormView();
        }
        else {
            initFormByNet();
        }
    }

    private void initDetail() {
        if(detailMode)
            fetchBizData();
        else fetchFormData();
    }

    /**
     * Fetches the form configuration: "items" becomes the row list and "rules" the rules object.
     * An empty response leaves formInfo null, and initFormView then shows an error and closes the
     * activity.
     */
    private void initFormByNet() {
        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setKeepProgress(true);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                if(!TextUtils.isEmpty(data)) {
                    JSONObject formObject = JSON.parseObject(data);
                    List<JSONObject> itemData = JsonUtils.parseObjectList(formObject.getString("items"));
                    formInfo = new FormInfo();
                    formInfo.setRows(itemData);
                    formInfo.setRules(formObject.getJSONObject("rules"));
                }
                initFormView();
            }
        });
        String url = "data-service/comm-form/get-config?form_guid=" + formGuid;
        if(accessCallback != null) {
            String access = accessCallback.getTitle();
            if(!TextUtils.isEmpty(access)) {
                url += "&access=" + Uri.encode(access);
            }
        }
        NetPostMgr.INSTANCE.execCloudInterface(url, false, false, netResultParser);
    }

    /**
     * Lets each row add its base-data loaders (observables) to a list, then waits for all of them
     * in readyToForm.
     */
    private void initFormViewBaseValue() {
        List<ObservableSource<Object>> baseDataLoaderList = new ArrayList<>();
        formView.collectUpdateSources(baseDataLoaderList);
        readyToForm(baseDataLoaderList);
    }

    /**
     * Binds the form view and submit button; if the fragment has no view yet, it returns without
     * binding.
     */
    private void initUI() {
        View rootView = getView();
        if(rootView == null)
            return;
        formView = rootView.findViewById(R.id.formView);
        FormLabelIconView submitButton = rootView.findViewById(R.id.submitBtn);
        // The container and custom logic are handed to the view before initFormView calls setData.
        formView.setFormContainer(formContainer);
        formView.setCustomLogic(customLogic);
        // Debounced so that a quick double tap does not submit the form twice.
        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submitForm();
            }
        });
    }

    /**
     * With no loaders the form is shown at once. Otherwise mergeDelayError subscribes to every
     * loader and holds back any error until all have finished, so one failing loader does not stop
     * the others. The terminal event shows the form on the UI thread, because loaders may finish
     * on another thread. A failure is only logged, so the form still opens with whatever data
     * arrived.
     */
    private void readyToForm(List<ObservableSource<Object>> baseDataLoaders) {
        if(baseDataLoaders.isEmpty()) {
            showFormData();
        }
        else {
            Observable observable = Observable.mergeDelayError(baseDataLoaders);
            observable.subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {
                    if(o != null) {
                        DebugLog.logInfo("CommonFormFragment", o.toString() + " onNext, thread id = " + Thread.currentThread().getId());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    DebugLog.logError("CommonFormFragment", "更新数据时发生异常:" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFormData();
                        }
                    });
                }

                @Override
                public void onComplete() {
                    DebugLog.logInfo("CommonFormFragment", "更新基础数据完毕");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFormData();
                        }
                    });
                }
            });
        }
    }

    /**
     * Validates, then posts the form data and files to the insert endpoint. If checkData throws,
     * the error is printed and submission goes on as if validation had passed. On success the form
     * is cleared and refreshed, and the access callback is notified.
     */
    public void submitForm() {
        try {
            if(!formView.checkData())
                return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        activity.showProgress("提交数据中...");

        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                CommonTools.showWarningToast(activity, "上报成功");
                formView.clearForm();
                formView.refreshForm();
                if(accessCallback != null) {
                    accessCallback.onSuccess();
                }
            }
        });

        JSONObject dataJson = new JSONObject();
        // The biz guid from the passed-in values is copied into the data only when it is present
        // and non-empty.
        if(formValues != null) {
            String bizGuid = formValues.getString(CommonFormActivity.BIZ_GUID_KEY);
            if(!TextUtils.isEmpty(bizGuid)) {
                dataJson.put("biz_guid", bizGuid);
            }
        }
        List<File> fileList = new ArrayList<>();
        // Each row writes its values into dataJson and adds any files to fileList; the files are
        // sent together with the body.
        formView.collectSubmitData(dataJson, fileList);
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("tenant_id", NetPostMgr.INSTANCE.getTenantId());
        bodyJson.put("user_guid", NetPostMgr.INSTANCE.getUserId());
        bodyJson.put("dept_guid", deptId);
        bodyJson.put("form_guid", formGuid);
        bodyJson.put("data_json", dataJson);
        if(accessCallback != null) {
            String access = accessCallback.getTitle();
            if(!TextUtils.isEmpty(access)) {
                // Unlike the query strings in the fetch methods, the access value goes into the
                // JSON body unencoded.
                bodyJson.put("access", access);
            }
        }
        NetPostMgr.INSTANCE.submitByFormBody(null, "data-service/comm-form/insert", bodyJson, fileList, netResultParser);
    }

    /**
     * Lays out the rows from formInfo with formValues as base values and applies read-only mode.
     * It then either loads base data straight away (no record id) or fetches the record first. A
     * null formInfo means the config could not be built, so an error toast is shown and the
     * activity closes.
     */
    public void initFormView() {
        if(formInfo != null) {
            formView.setBaseValue(formValues);
            formView.setData(formInfo, null);
            if(readOnly) {
                formView.setReadOnly(true);
            }
            if(dataGuid == null) {
                initFormViewBaseValue();
            }
            else {
                initDetail();
            }
        }
        else {
            CommonTools.showErrorToast(activity, "界面加载异常");
            activity.finishWithAnimation();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_fragment_common, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread; events that arrive before the view is bound are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FormAssociatedEvent event) {
        if(formView != null) {
            formView.onEvent(event);
        }
    }
}

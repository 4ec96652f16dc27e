/*
 * Shows an editable form for starting a workflow, and supplies its values and photos when the
 * workflow is submitted. The layout comes from setFormInfo or setFormCreator, or otherwise is
 * fetched from get-config by formCode. initFormView sets the caller's base value, loads the form,
 * waits for any base-data sources the form registers, and then writes the base value into the
 * fields. From initUI until onDestroy the fragment is registered on the default EventBus and
 * forwards each FormAssociatedEvent to the form on the main thread. Submission reads isEmpty for
 * validation, getValues for the data and getPhotoFiles for the photos gathered by the latest
 * getValues.
 */
package com.lorsavio.workflow.fragment;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.ICreateForm;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.workflow.R;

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

public class WFFormFragment extends WorkflowFragment {

    private static final String TAG = "WFFormFragment";
    /**
     * Key in baseValue whose string value getBizCaption returns.
     */
    public static final String VALUEKEY_BIZCAPTION = "{VALUEKEY_BIZCAPTION}";

    private String formCode;
    /**
     * Starting values supplied by the caller. They are set as the form's base value before load
     * and written into the fields once base data is ready; when null, no values are read in.
     */
    private JSONObject baseValue;
    private FormInfo formInfo;
    private FormContainer formContainer;
    private NestedScrollView scrollView;

    private FormModuleView formView;
    private List<File> photos;

    private void initFormByNet() {
        activity.showProgress("加载界面中...");
        NetResultParser netResultParser = new NetResultParser(activity);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                // An empty response leaves formInfo null, so initFormView ends the screen with an
                // error toast.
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
            // Base value is set before load here, because it is already known when the view
            // starts. The detail fragment only gets its values after loading.
            formView.setBaseValue(baseValue);
            formView.load(formInfo, false, null);
            if (scrollView != null) {
                formView.setScrollView(scrollView);
            }

            // initBaseData fills the empty list with the sources the form needs finished before
            // values are read in.
            ArrayList<ObservableSource<Object>> list = new ArrayList<>();
            formView.initBaseData(list);
            readyToForm(list);
        } else {
            activity.showErrorToast("界面加载异常");
            activity.finishWithAnimation();
        }
    }

    private void readyToForm(List<ObservableSource<Object>> sourceList) {
        // Nothing to wait for: values are read in at once, but only when a base value was given.
        if (sourceList.isEmpty()) {
            if (baseValue != null) {
                formView.readFrom(baseValue);
            }
        } else {
            // The dialog covers the wait for base data; onError and onComplete both dismiss it on
            // the UI thread.
            activity.showProgress("加载界面中...");
            // mergeDelayError defers any error until every source ends, so the form is filled
            // exactly once, by either onError or onComplete.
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
                            if (baseValue != null) {
                                formView.readFrom(baseValue);
                            }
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
                            if (baseValue != null) {
                                formView.readFrom(baseValue);
                            }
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

    @Override
    protected void initData() {
        // Called from onActivityCreated after initUI. A layout set beforehand skips the network
        // request.
        if (formInfo != null) {
            initFormView();
        } else {
            initFormByNet();
        }
    }

    @Override
    protected void initUI() {
        // Pairs with the unregister call in onDestroy, so events reach the form only while this
        // fragment is alive.
        EventBus.getDefault().register(this);
        formView = getView().findViewById(R.id.formView);
        formView.setFormContainer(formContainer);
    }

    @Override
    public String getProcessKey() {
        return null;
    }

    @Override
    public String getWFType() {
        // Returns the WF_TYPE_SELECT value that the base class defines.
        return WF_TYPE_SELECT;
    }

    @Override
    public String getBizKey() {
        // Picks one of two fixed business keys, depending on ProjectUtil.isPassing().
        return ProjectUtil.isPassing() ? "03C1947B93444F6D9895C2A01D89A906": "9CEEAE0DB00B6A1CE050840A06392105";
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String getBizCaption() {
        // Null when no base value was set or when it has no caption entry.
        return baseValue == null ? null : baseValue.getString(VALUEKEY_BIZCAPTION);
    }

    @Override
    public JSONObject getValues() {
        // Each call replaces photos with a new list filled by initSubmitData. getPhotoFiles
        // therefore returns the photos from the latest call, or null before the first one.
        JSONObject result = new JSONObject();
        ArrayList<File> photoList = new ArrayList<>();
        photos = photoList;
        formView.initSubmitData(result, photoList);
        return result;
    }

    @Override
    public boolean isEmpty() {
        // Returns true when validate fails, so "empty" here means "not valid to submit".
        return !formView.validate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        formView.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public List<File> getPhotoFiles() {
        return photos;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registration happens before findViewById in initUI, so formView can still be null when an
     * event arrives; the guard drops such events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FormAssociatedEvent event) {
        if (this.formView != null) {
            this.formView.onEvent(event);
        }
    }

    /**
     * initFormView and the later readFrom calls read this field, so set it before the view is
     * created.
     */
    public void setBaseValue(JSONObject value) {
        this.baseValue = value;
    }

    public void setFormCode(String code) {
        this.formCode = code;
    }

    public void setFormContainer(FormContainer container) {
        this.formContainer = container;
    }

    /**
     * Builds the layout immediately through createForm. A null creator keeps the current layout.
     */
    public void setFormCreator(ICreateForm creator) {
        if (creator != null) {
            this.formInfo = creator.createForm();
        }
    }

    /**
     * Replaces any layout set earlier. Passing null makes initData fetch the layout by formCode.
     */
    public void setFormInfo(FormInfo info) {
        this.formInfo = info;
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }
}

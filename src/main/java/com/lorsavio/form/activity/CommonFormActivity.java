/*
 * Hosts a configurable form screen. Static launchers pack the title, form id, base values, data
 * id, read-only flag, insert/update flag and custom logic into an Intent, and onCreate unpacks
 * them. The form definition comes from a serialized builder, an asset JSON file or the server.
 * Once the definition is set on the form view, an existing record is fetched if a data id was
 * given; then the view's update sources are merged, and finally the values are filled and the
 * progress dialog closed. Submitting validates the view, collects its values and files, and posts
 * them. EventBus linkage events reach the view between onCreate and onDestroy.
 */
package com.lorsavio.form.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.util.ICreateForm;
import com.lorsavio.form.util.IFormCustomLogic;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.view.ScrollFormView;
import com.lorsavio.form.view.topbar.FormTopBar;
import com.lorsavio.form.view.topbar.FormTopBarClickListener;
import com.lorsavio.form.view.topbar.RemoteSelectViewFactory;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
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
 * 描述： 通用表单Activity
 */
public class CommonFormActivity extends AbstractBasicActivity implements FormContainer {

    // 只读参数
    public static String READONLY_EXTRA_KEY = "EXTRA_READONLY";

    // 界面传入值里所包含的业务uid
    public static String BIZ_GUID_KEY = "{VALUEKEY_BIZGUID}";

    // 界面传入值里所包含的数据uid(更新情况下使用)
    public static String MODIFY_GUID_KEY = "{VALUEKEY_MODIFYGUID}";

    /**
     * Boolean extra: true selects the insert endpoint in submitForm and false the update endpoint;
     * an absent extra means insert.
     */
    public static String SUBMIT_TYPE_EXTRA = "EXTRA_SUBMITTYPE";

    // 是否H5表单
    public static String H5_FORM_EXTRA = "EXTRA_H5FORM";

    /**
     * Base values as a JSON string; onCreate parses it into baseValue and skips it when empty.
     */
    public static String VALUE_EXTRA = "EXTRA_VALUE";

    /**
     * Id of an existing data record; when set, renderForm fetches that record before running the
     * update sources.
     */
    public static String BUSINESS_ID_EXTRA = "EXTRA_BUSINESSID";

    protected ScrollFormView formView;

    protected String title;

    /**
     * Form id taken from the "param" extra; used in every server request and in the submitted
     * body.
     */
    private String formGuid;

    // 部门ID
    private String deptId;

    /**
     * Null for new data; non-null makes renderForm call loadRemoteData.
     */
    private String dataGuid;

    private JSONObject baseValue;

    /**
     * Set by a successful record fetch; when non-null it takes precedence over baseValue in
     * applyLoadedData.
     */
    private JSONObject remoteBaseValue;

    private FormInfo formInfo;

    /**
     * Subscription to the merged update sources, disposed in finishWithAnimation and onDestroy so
     * its callbacks stop once the screen closes.
     */
    private Disposable disposable;

    private boolean readOnly;

    // 是否H5表单
    private boolean h5Form;

    /**
     * While non-null, finishing removes this fragment instead of closing the activity, and
     * activity results go to it rather than to the form view.
     */
    private Fragment fragment;

    private IFormCustomLogic customLogic;
    // 存储当前数据
    private Bundle savedInstanceState;

    /**
     * The chain startForm → startFormWithData → startFormWithDataForResult → launchFormEditable
     * ends in launchForm with no data id, editable, in insert mode and without custom logic.
     */
    public static void startForm(Activity context, String title, String url, String name) {
        startFormWithData(context, title, url, name, null);
    }

    public static void startFormWithData(Activity context, String title, String url, String name, JSONObject base) {
        startFormWithDataForResult(context, title, url, name, base, null);
    }

    public static void startFormWithDataForResult(Activity context, String title, String url, String name,
                                                  JSONObject base, Integer requestCode) {
        launchFormEditable(context, title, url, name, base, true, requestCode);
    }

    /**
     * Type 2 launch: "url" becomes the form id and "name" the asset path from which onCreate reads
     * the form definition. A null requestCode starts the activity without expecting a result.
     */
    public static void launchForm(Activity context, String title, String url, String name, JSONObject base,
                                  String dataGuid, boolean readOnly, boolean isInsert, Integer requestCode,
                                  IFormCustomLogic logic, boolean isH5Form) {
        Intent intent = new Intent(context, CommonFormActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("param", url);
        intent.putExtra("EXTRA_TYPE", 2);
        intent.putExtra("EXTRA_DATA", name);
        if (base != null) {
            intent.putExtra(VALUE_EXTRA, base.toJSONString());
        }
        intent.putExtra(BUSINESS_ID_EXTRA, dataGuid);
        intent.putExtra(READONLY_EXTRA_KEY, readOnly);
        intent.putExtra(SUBMIT_TYPE_EXTRA, isInsert);
        if (logic != null) {
            // Read back with getSerializableExtra in initViews and handed to the form view.
            intent.putExtra("EXTRA_CUSTOMLOGIC", logic);
        }
        intent.putExtra(H5_FORM_EXTRA, isH5Form);
        if (requestCode == null) {
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, requestCode);
        }
    }

    public static void launchFormEditable(Activity context, String title, String url, String name, JSONObject base,
                                          boolean isInsert, Integer requestCode) {
        launchForm(context, title, url, name, base, null, false, isInsert, requestCode, null, false);
    }

    /**
     * startViewForm, startFormWithObject and startFormWithObjectForResult all end in
     * launchFormWithLogic in insert mode; none of them sets read-only.
     */
    public static void startViewForm(Activity context, String title, String guid) {
        startFormWithObjectForResult(context, title, guid, null, null);
    }

    public static void startFormWithObject(Activity context, String title, String guid, JSONObject base) {
        startFormWithObjectForResult(context, title, guid, base, null);
    }

    public static void startFormWithObjectForResult(Activity context, String title, String guid, JSONObject base,
                                                    Integer requestCode) {
        launchFormWithLogic(context, title, guid, base, requestCode, null, false, true, null, false);
    }

    /**
     * Type 3 launch: no form definition is bundled, so formInfo stays null in onCreate and
     * loadForm fetches the configuration for "guid" from the server.
     */
    public static void launchFormWithLogic(Activity context, String title, String guid, JSONObject base,
                                           Integer requestCode, String dataGuid, boolean readOnly, boolean isInsert,
                                           IFormCustomLogic logic, boolean isH5Form) {
        Intent intent = new Intent(context, CommonFormActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("param", guid);
        intent.putExtra("EXTRA_TYPE", 3);
        if (base != null) {
            intent.putExtra(VALUE_EXTRA, base.toJSONString());
        }
        intent.putExtra(BUSINESS_ID_EXTRA, dataGuid);
        intent.putExtra(READONLY_EXTRA_KEY, readOnly);
        intent.putExtra(SUBMIT_TYPE_EXTRA, isInsert);
        if (logic != null) {
            intent.putExtra("EXTRA_CUSTOMLOGIC", logic);
        }
        intent.putExtra(H5_FORM_EXTRA, isH5Form);
        if (requestCode == null) {
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, requestCode);
        }
    }

    public static void launchFormWithOptions(Activity context, String title, String guid, JSONObject base,
                                             boolean isInsert, Integer requestCode) {
        launchFormWithLogic(context, title, guid, base, requestCode, null, false, isInsert, null, false);
    }

    /**
     * Lets the form view add the observables that refresh its base data, then waits for them. The
     * list starts empty, so a view with nothing to update goes straight to applyLoadedData.
     */
    private void updateBaseData() {
        ArrayList<ObservableSource<Object>> updateRemoteList = new ArrayList<>();
        formView.collectUpdateSources(updateRemoteList);
        subscribeUpdates(updateRemoteList);
    }

    /**
     * 表单就绪
     */
    private void applyLoadedData() {
        if (remoteBaseValue != null) { // 如果远程基础数据不为空，覆盖传人的基础值
            formView.fillValues(remoteBaseValue);
        } else if (baseValue != null) {
            formView.fillValues(baseValue);
        }
        // The progress dialog opened in loadForm is closed here, at the end of the load chain.
        dismissProgressDialog();
    }

    /**
     * mergeDelayError subscribes to all sources together and reports an error only after the
     * others finish, so one failing source does not cut the rest short. Both completion and error
     * lead to applyLoadedData, so the form is filled either way. runOnUiThread moves that step
     * onto the main thread, since the sources may signal on another thread.
     */
    private void subscribeUpdates(List<ObservableSource<Object>> updateList) {
        if (updateList.isEmpty()) {
            applyLoadedData();
        } else {
            // 更新远程/本地基础数据
            Observable.mergeDelayError(updateList).subscribe(new Observer<Object>() {

                @Override
                public void onComplete() {
                    DebugLog.logDebug("CommonFormActivity", "更新基础数据完毕");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 表单就绪
                            applyLoadedData();
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    DebugLog.logError("CommonFormActivity", "更新数据时发生异常:" + e.getMessage());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            applyLoadedData();
                        }
                    });
                }

                @Override
                public void onNext(Object ret) {
                    if (ret != null) {
                        DebugLog.logDebug("CommonFormActivity",
                                ret.toString() + " onNext, thread id = " + Thread.currentThread().getId());
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }

            });
        }
    }

    @Override
    public void finishWithAnimation() {
        // Closing while a fragment is held only removes the fragment and leaves the form open.
        // Otherwise the subscription is cancelled and the view is told to finish before the
        // activity closes.
        if (fragment != null) {
            removeFragment(fragment);
        } else {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            if (formView != null) {
                formView.onFinish();
            }
            super.finishWithAnimation();
        }
    }

    /**
     * Protected so a subclass can supply another layout; initViews looks up containerLayout,
     * formView and submitBtn in it.
     */
    protected void setContentLayout() {
        setContentView(R.layout.form_activity_common);
    }

    protected void loadRemoteData() {
        // Picks the endpoint by the H5 flag. Both success handlers set remoteBaseValue, pass it to
        // the view and then run updateBaseData.
        if (h5Form) {
            fetchBizForm();
        } else {
            fetchCommForm();
        }
    }

    /**
     * h5页面下载基础数据
     */
    protected void fetchBizForm() {
        NetResultParser handler = new NetResultParser(this);
        handler.setKeepProgress(true);
        handler.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String inf) {
                JSONObject ret = JSON.parseObject(inf);
                // The H5 endpoint wraps the record under "model", while fetchCommForm uses the
                // whole response as the record.
                remoteBaseValue = ret.getJSONObject("model");
                formView.setBaseValue(remoteBaseValue);
                updateBaseData();
            }

        });
        // Example: form id F and data id D give
        // data-service/h5-form/biz/fetch?form_guid=F&data_guid=D, with &access=token appended only
        // when getAccessToken returns a non-empty value.
        String url = "data-service/h5-form/biz/fetch?form_guid=" + formGuid + "&data_guid=" + dataGuid;
        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            url += "&access=" + token;
        }
        NetPostMgr.INSTANCE.execCloudInterface(url, false, false, handler);
    }

    /**
     * Returns null here, so requests carry no access parameter unless a subclass overrides this.
     */
    protected String getAccessToken() {
        return null;
    }

    /**
     * 普通表单下载基础数据
     */
    protected void fetchCommForm() {
        NetResultParser handler = new NetResultParser(this);
        handler.setKeepProgress(true);
        handler.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String inf) {
                remoteBaseValue = JSON.parseObject(inf);
                formView.setBaseValue(remoteBaseValue);
                updateBaseData();
            }

        });
        // Besides the form and data ids, the request carries tenant and user ids from NetPostMgr
        // and the department id captured in onCreate.
        String url = "data-service/comm-form/fetch?tenant_id=" + NetPostMgr.INSTANCE.getTenantId() + "&form_guid="
                + formGuid + "&user_guid=" + NetPostMgr.INSTANCE.getUserId() + "&dept_guid=" + deptId + "&guid="
                + dataGuid;
        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            url += "&access=" + token;
        }
        NetPostMgr.INSTANCE.execCloudInterface(url, true, false, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the held fragment when there is one, otherwise to the form view.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else if (formView != null) {
            formView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        try {
            // This registration pairs with unregister in onDestroy. Any exception while reading
            // extras, parsing JSON or building the views shows an error toast and closes the
            // screen.
            EventBus.getDefault().register(this);
            // 保存传递的数据
            this.savedInstanceState = savedInstanceState;
            title = getIntent().getStringExtra("EXTRA_TITLE");
            formGuid = getIntent().getStringExtra("param");
            dataGuid = getIntent().getStringExtra(BUSINESS_ID_EXTRA);
            readOnly = getIntent().getBooleanExtra(READONLY_EXTRA_KEY, false);
            h5Form = getIntent().getBooleanExtra(H5_FORM_EXTRA, false);

            deptId = NetPostMgr.INSTANCE.getDeptId();

            String baseStr = getIntent().getStringExtra(VALUE_EXTRA);
            if (!TextUtils.isEmpty(baseStr)) {
                baseValue = JSON.parseObject(baseStr);
            }

            // Type 1, the default when the extra is absent, reads a serialized ICreateForm. Type 2
            // reads form JSON from an asset. Type 3, like any other value, leaves formInfo null so
            // that loadForm fetches it.
            int inputType = getIntent().getIntExtra("EXTRA_TYPE", 1);

            // 输入数据为 ICreateForm
            if (inputType == 1) {
                ICreateForm createForm = (ICreateForm) getIntent().getSerializableExtra("EXTRA_DATA");
                if (createForm != null) {
                    formInfo = createForm.createForm();
                }
            } else if (inputType == 2) {
                String url = getIntent().getStringExtra("EXTRA_DATA");
                String json = FileUtil.readAsset(this, url);
                if (json != null) {
                    formInfo = JSON.parseObject(json, FormInfo.class);
                }
            }

            initViews();

            loadForm();
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast("界面加载异常");
            finishWithAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the cleanup from finishWithAnimation, because the activity can be destroyed
        // without passing through that method.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (formView != null) {
            formView.onDestroy();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * 表单联动消息监听
     * <p>
     * 表示表单视图View需要处理表单联动事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FormAssociatedEvent event) {
        if (formView != null) {
            formView.onEvent(event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        formView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        formView.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 存储当前数据
        formView.saveState(outState);
    }

    private void loadForm() {
        showProgress("加载界面中...");
        // formInfo is already set for types 1 and 2 when their source produced a definition;
        // otherwise it is fetched by formGuid.
        if (formInfo != null) {// 本地表单数据
            renderForm();
        } else {
            fetchFormConfig();
        }
    }

    /**
     * 表单配置数据就绪
     */
    private void renderForm() {
        if (formInfo != null) {
            // The base values are set before setData, and restoreState follows setData with the
            // same saved bundle.
            formView.setBaseValue(baseValue);
            formView.setData(formInfo, savedInstanceState);
            formView.restoreState(savedInstanceState);

            if (readOnly) {
                formView.setReadOnly(true);
            }

            // New data has no record to fetch, so it goes straight to the update sources; existing
            // data is fetched first.
            if (dataGuid == null) {
                updateBaseData();
            } else {
                loadRemoteData();
            }
        } else {
            // Reached when neither the intent nor the configuration response produced a
            // definition.
            showErrorToast("界面加载异常");
            finishWithAnimation();
        }
    }

    protected void fetchFormConfig() {
        NetResultParser handler = new NetResultParser(this);
        handler.setKeepProgress(true);
        handler.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String msg) {
                // An empty response leaves formInfo null, which renderForm reports as a load
                // error. "items" becomes the rows and "rules" the rules.
                if (!TextUtils.isEmpty(msg)) {
                    JSONObject jo = JSON.parseObject(msg);
                    List<JSONObject> rs = JsonUtils.parseObjectList(jo.getString("items"));
                    formInfo = new FormInfo();
                    formInfo.setRows(rs);
                    formInfo.setRules(jo.getJSONObject("rules"));
                }
                renderForm();
            }
        });
        String url = "data-service/comm-form/get-config?form_guid=" + formGuid;
        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            url += "&access=" + token;
        }
        NetPostMgr.INSTANCE.execCloudInterface(url, false, false, handler);
    }

    protected void setupTopBar(FormTopBar topBar) {
        topBar.setTitle(title);

        // The right button does nothing here; the left one closes the screen.
        topBar.setFormTopBarClickListener(new FormTopBarClickListener() {

            @Override
            public void rightBtnClick() {

            }

            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
        });
    }

    protected void initViews() {
        ViewGroup container = findViewById(R.id.containerLayout);
        formView = findViewById(R.id.formView);
        View submitBtn = findViewById(R.id.submitBtn);

        // The top bar is added only when the factory returns a FormTopBar, inserted as the
        // container's first child above the form.
        View titleBarView = RemoteSelectViewFactory.createTopBar(this);
        if (titleBarView instanceof FormTopBar) {
            setupTopBar((FormTopBar) titleBarView);
            container.addView(titleBarView, 0);
        }

        customLogic = (IFormCustomLogic) getIntent().getSerializableExtra("EXTRA_CUSTOMLOGIC");
        formView.setCustomLogic(customLogic);
        formView.setFormContainer(this);

        // Read-only hides the submit button. Otherwise a DebouncedClickListener calls submitForm
        // through onNoDoubleClick.
        if (readOnly) {
            submitBtn.setVisibility(View.GONE);
        } else {
            submitBtn.setOnClickListener(new DebouncedClickListener() {

                @Override
                public void onNoDoubleClick(View v) {
                    submitForm();
                }
            });
        }
    }

    public void removeFragment(Fragment target) {
        // The field is cleared first so that finishWithAnimation and onActivityResult stop routing
        // to the fragment. commitAllowingStateLoss lets the removal go through even after state
        // has been saved.
        fragment = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(target);
        ft.commitAllowingStateLoss();
    }

    /*
     * 提交数据
     */
    protected void submitForm() {
        try {
            // Returns without submitting when the view reports invalid data.
            if (!formView.checkData()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgress("提交数据中...");
        NetResultParser handler = new NetResultParser(this);
        handler.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String msg) {
                showWarningToast("上报成功");
                setResult(Activity.RESULT_OK);
                finishWithAnimation();
            }
        });

        // The record body starts with biz_guid, read from the base values under the
        // {VALUEKEY_BIZGUID} key; the view then adds its own values and fills the list of files to
        // upload.
        JSONObject dataJson = new JSONObject();
        if (baseValue != null) {
            String bizGuid = baseValue.getString(BIZ_GUID_KEY);
            if (!TextUtils.isEmpty(bizGuid)) {
                dataJson.put("biz_guid", bizGuid);
            }
        }

        ArrayList<File> files = new ArrayList<File>();
        formView.collectSubmitData(dataJson, files);
        JSONObject formJson = new JSONObject();
        formJson.put("tenant_id", NetPostMgr.INSTANCE.getTenantId());
        formJson.put("user_guid", NetPostMgr.INSTANCE.getUserId());
        formJson.put("dept_guid", deptId);
        formJson.put("form_guid", formGuid);
        formJson.put("data_json", dataJson);

        // guid is added after dataJson was put into formJson, and it still reaches the request
        // because formJson holds the same JSONObject.
        if (baseValue != null) {
            String modifyGuid = baseValue.getString(MODIFY_GUID_KEY);
            if (!TextUtils.isEmpty(modifyGuid)) {
                dataJson.put("guid", modifyGuid);
            }
        }

        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            formJson.put("access", token);
        }

        // A missing extra means insert; the flag picks data-service/comm-form/insert or
        // data-service/comm-form/update. On success the result is set to RESULT_OK and the screen
        // closes.
        boolean isInsert = getIntent().getBooleanExtra(SUBMIT_TYPE_EXTRA, true);
        String interfaceName = "data-service/comm-form/" + (isInsert ? "insert" : "update");
        NetPostMgr.INSTANCE.submitByFormBody(null, interfaceName, formJson, files, handler);
    }

}

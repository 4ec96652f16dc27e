/*
 * Runs a general-purpose form screen. It builds a Form from a serializable ICreateForm in the
 * intent, from a JSON section schema, or from a creator class name, then binds the Form to a
 * FormView. onCreate runs initForm and then initViews, loads either a draft or the "DATA" extra,
 * and then either starts a query that fills the view or loads the record directly and calls
 * onFormReady. The top bar's right button chooses a submit path from the click listener, stepGuid
 * and the form's view type, while the draft bar saves a draft or calls onSubmit. Identity fields
 * are saved to instance state under the same keys initForm reads, and lifecycle calls are
 * forwarded to the FormView's location views.
 */
package com.lorsavio.lib.form.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.html.view.CommonWebView;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.parser.SectionParser;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.net.drafts.DraftsMgr;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DraftsInfo;
import com.lorsavio.lib.tool.bean.VisitBeginInfo;
import com.lorsavio.lib.tool.controller.ItemListener;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通用表单（表单集合）
 */
public class FormActivity extends BaseActivity implements ItemListener {
    protected TopBar topBar;//顶部导航栏
    protected CommonWebView webView;//顶部Web
    protected View divider;//顶部Web下的分割线
    /**
     * Assigned only in initViews, which is why the lifecycle and result callbacks below null-check
     * it.
     */
    protected FormView formView;

    /**
     * Built by initForm; it supplies the title, button text, read-only flag, query key, draft flag
     * and view type used everywhere else.
     */
    protected Form form;
    protected String title;//标题
    /**
     * Comes from the intent or saved state, or from the draft's "guid" when neither has one; it is
     * given to FormView.setGuid and used as the query parameter value.
     */
    protected String dataId;//表单数据Id
    protected String stepGuid;//步骤Id
    protected String stepItemGuid;//步骤项目Id
    /**
     * Starts as the "DATA" extra unless a draft was loaded, is then merged with or replaced by
     * query results, and is handed to the click and custom UI hooks.
     */
    protected Map<String, String> formData;//表单数据
    /**
     * Read in onCreate after initViews has registered the top bar listener, so the listener sees
     * the value at click time rather than at registration.
     */
    protected HashMap<String, String> params;//自定义参数
    protected ICreateForm formCreator;//表单创建器
    /**
     * Taken from the Form in initForm; when non-null it replaces every built-in submit path of the
     * right button.
     */
    protected TopRightClickListener clickListener;//标题右边按钮点击监听器
    protected ICustomUI customUIListener;

    /**
     * Non-null when the screen opens on an existing draft; the rows are filled from it, and saving
     * then updates its comments and passes an empty name.
     */
    protected DraftsInfo draftsInfo = null;//草稿箱数据

    /**
     * 启动表单
     *
     * @param activity    发起组件
     * @param formCreator 创建器
     */
    public static void launchForm(Activity activity, ICreateForm formCreator) {
        // Same as launchFormWithParams with no custom parameters and a null request code.
        FormLauncher.openFormWithParams(activity, formCreator, null,null);
    }



    /**
     * 启动表单
     *
     * @param activity    发起组件
     * @param formCreator 创建器
     * @param params      自定义参数
     */
    public static void launchFormWithParams(Activity activity, ICreateForm formCreator, HashMap<String, String> params, Integer requestCode) {
        FormLauncher.openFormWithParams(activity, formCreator, params, requestCode);
    }


    /**
     * Supplied by the Form to take over the right button; it receives the live view together with
     * the current params and formData so it can submit them itself.
     */
    public interface TopRightClickListener extends Serializable {
        void onClick(final FormActivity act, final FormView formView, final HashMap<String, String> params, final Map<String, String> formData);
    }

    /**
     * Hook run once data is in place, either after a query result is applied or right after a
     * direct loadRecord when there is no query.
     */
    public interface ICustomUI extends Serializable {
        void customUI(final FormActivity act, final FormView formView, final HashMap<String, String> params, final Map<String, String> formData);
    }

    /**
     * Subclasses may return another layout, but it must still contain every id that initViews and
     * setupDraftsButtons look up.
     */
    protected int getLayoutResId() {
        return R.layout.activity_form;
    }

    /**
     * 查询数据后处理表单
     *
     * @param query_info
     */
    private void loadQueryData(QueryInfo query_info, final boolean callCustomUI) {
        showProgress("加载界面中...");
        NetQueryResultParser queryHandle = new NetQueryResultParser(this);
        queryHandle.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo qInfo) {
                //如果是数据为单条,如表单界面,充满数据
                if (form.isQueryUnique()) {
                    if (formData == null)
                        formData = qInfo.fetchMapResult();
                    else {
                        Map<String, String> localParams = qInfo.fetchMapResult();
                        if (localParams != null)
                            formData.putAll(localParams);
                    }
                    formView.loadRecord(formData);
                }
                //如果是多条数据,比如查询形式
                else {
                    // List mode discards earlier formData: it becomes the first row, or null when
                    // there are no rows, while all rows go to loadRecords.
                    List<Map<String, String>> formDatas = qInfo.fetchListMapResult();
                    if (formDatas == null || formDatas.isEmpty())
                        formData = null;
                    else
                        formData = formDatas.get(0);
                    formView.loadRecords(formDatas);
                }
                // The flag lets a caller skip the hook; onCreate passes true.
                if (callCustomUI && customUIListener != null)
                    customUIListener.customUI(FormActivity.this, formView, params, formData);
            }
        });
        // The choice between queryOne and queryList must match the branch taken in the success
        // handler, since both depend on isQueryUnique.
        if (form.isQueryUnique())
            NetQueryMgr.queryOne(query_info, queryHandle);
        else
            NetQueryMgr.queryList(query_info, queryHandle);
    }

    /**
     * Shows the draft bar and hides the top bar's right button, so on draft-capable forms
     * submission goes only through the draft bar.
     */
    private void setupDraftsButtons() {
        LinearLayout drafts_layout = (LinearLayout) findViewById(R.id.drafts_layout);
        final View saveBtn = findViewById(R.id.drafts_saveBtn);
        View submitBtn = findViewById(R.id.drafts_submitBtn);
        drafts_layout.setVisibility(View.VISIBLE);
        topBar.setRightVisible(false);
        saveBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(final View v) {

                NetResultParser handle = new NetResultParser(v.getContext());

                handle.setFailCallback(new FailCallback() {
                    @Override
                    public void doWhenFail(String err_code, String err_desc) {
                        CommonTools.showWarningToast(FormActivity.this, "暂存失败");
                    }
                });
                handle.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String result) {
                        CommonTools.showWarningToast(FormActivity.this, "暂存成功");
                        finishWithAnimation();
                    }
                });

                // 遍历判断
                Map<String, FormRow> rowKeyMap = formView.getRowKeyMap();
                boolean empty = true;
                String name = "";
                // Rows of type LocateView are skipped, so they alone never make the form count as
                // filled; the row keyed "name" supplies the draft label.
                for (String key : rowKeyMap.keySet()) {
                    FormRow formRow = rowKeyMap.get(key);
                    if (formRow.getRowType() == RowType.LocateView) {
                        continue;
                    }
                    if (!formRow.isEmpty()) {
                        empty = false;
                    }
                    if ("name".equals(key)) {
                        // Assumes that the value of the "name" row is a String.
                        name = (String) formRow.getValue();
                    }
                }

                // Three outcomes: nothing filled shows an error and saves nothing, an existing
                // draft gets new comments, and a new draft gets a name.
                if (empty) {
                    CommonTools.showErrorToast(FormActivity.this, "保存草稿箱不能什么都不填哦！");
                } else if (draftsInfo != null) {
                    // Comments fall back to the form title when the name row is blank; the name
                    // argument is passed as an empty string on this path.
                    if (!TextUtils.isEmpty(name)) {
                        draftsInfo.setComments(name);
                    } else {
                        draftsInfo.setComments(form.getTitle());
                    }
                    // The creator's fully qualified class name is passed along, which is the same
                    // kind of value initForm can instantiate from EXTRA_CREATORPATH.
                    formView.confirmSaveDraft(handle, draftsInfo, "", formCreator.getClass().getName());
                } else {
                    // On a new draft a blank name row falls back to the title; a form titled
                    // "Visit" with an empty name row saves a draft named "Visit".
                    if (TextUtils.isEmpty(name)) {
                        name = form.getTitle();
                    }
                    formView.confirmSaveDraft(handle, draftsInfo, name, formCreator.getClass().getName());
                }
            }
        });
        submitBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Goes through onSubmit so that subclasses can replace the upload.
                onSubmit();
            }
        });
    }

    private void initForm(Bundle savedInstanceState) {
        // A fresh launch reads the intent extras, while recreation reads the same keys from the
        // bundle written by onSaveInstanceState. The draft arrives as a JSON string in the intent
        // but as a Serializable in the bundle.
        if (savedInstanceState == null) {
            formCreator = (ICreateForm) getIntent().getSerializableExtra("EXTRA_DATA");
            dataId = getIntent().getStringExtra("EXTRA_DATAID");
            stepGuid = getIntent().getStringExtra("EXTRA_STEP_GUID");
            stepItemGuid = getIntent().getStringExtra("EXTRA_STEP_ITEM_GUID");
            title = getIntent().getStringExtra("EXTRA_TITLE");
            draftsInfo = JSON.parseObject(getIntent().getStringExtra("drafts_data"), DraftsInfo.class);
        } else {
            formCreator = (ICreateForm) savedInstanceState.getSerializable("EXTRA_DATA");
            dataId = savedInstanceState.getString("EXTRA_DATAID");
            stepGuid = savedInstanceState.getString("EXTRA_STEP_GUID");
            stepItemGuid = savedInstanceState.getString("EXTRA_STEP_ITEM_GUID");
            title = savedInstanceState.getString("EXTRA_TITLE");
            draftsInfo = (DraftsInfo) savedInstanceState.getSerializable("drafts_data");
        }
        // Form sources are tried in order: the serializable creator, then the JSON schema under
        // "content", then the creator class name under EXTRA_CREATORPATH.
        if (formCreator != null) {//初始化表单实例
            form = formCreator.createForm(null);
        } else {
            String jsonSchema = getIntent().getStringExtra("content");
            if (TextUtils.isEmpty(jsonSchema)) {
                String formCreatorPath = getIntent().getStringExtra("EXTRA_CREATORPATH");
                if (TextUtils.isEmpty(formCreatorPath)) {
                    CommonTools.showErrorToast(this, "解析模块文件异常！");
                    finishWithAnimation();
                    return;
                }
                try {
                    // Needs a public no-argument constructor; any failure in lookup, construction
                    // or the cast is caught and leaves formCreator null, which closes the screen.
                    formCreator = (ICreateForm) Class.forName(formCreatorPath).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    formCreator = null;
                }
                if (formCreator == null) {
                    CommonTools.showErrorToast(this, "解析模块文件异常！");
                    finishWithAnimation();
                    return;
                }
                form = formCreator.createForm(null);
            } else {
                // A schema-built form takes its title from the intent extra and always gets a
                // fixed submit label.
                form = new Form();
                form.setTitle(title);
                form.setRightBtnText("提交");
                ArrayList<SectionInfo> sectionList = new ArrayList<SectionInfo>();
                JSONArray sectionArray = JSON.parseArray(jsonSchema);
                if (sectionArray != null) {
                    for (int i = 0; i < sectionArray.size(); i++) {
                        JSONObject jArray = sectionArray.getJSONObject(i);
                        SectionInfo section = SectionParser.parseSection(jArray);
                        sectionList.add(section);
                        String viewType = section.getViewtype();
                        // Any section whose viewtype is "CloneView" switches the whole form to
                        // that type and stores its "items" array; if several sections match, the
                        // last one wins.
                        if (!TextUtils.isEmpty(viewType) && viewType.equals("CloneView")) {
                            form.setViewType(viewType);
                            JSONArray jsonArray = jArray.getJSONArray("items");
                            form.setCloneSection(jsonArray);
                        }
                    }
                }
                form.setSectionInfoList(sectionList);
            }
        }
        if (form == null) {
            showErrorToast("界面加载异常");
            finishWithAnimation();
            return;
        }
        // The listeners are cached here so that the button handler and onCreate do not go back to
        // the Form for them.
        clickListener = form.getClickListener();
        customUIListener = form.getCustomUIListener();
    }

    /**
     * 连续拜访多人界面数据回写
     */
    private void submitCloneData() {
        // Validation runs before the progress dialog appears, so an invalid form gives no request
        // and no dialog.
        if (!formView.isValid()) return;
        showProgress("");
        String form_id = getIntent().getStringExtra("EXTRA_FORM_ID");
        // Visit data is looked up for today's date; when there is none, both visit ids are sent as
        // null.
        VisitBeginInfo visitBeginInfo = VisitBeginInfo.getVisitInfo(DateUtil.today());
        NetResultParser handle = new NetResultParser(FormActivity.this);

        handle.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                dismissProgressDialog();
                CommonTools.showWarningToast(FormActivity.this, "提交成功");
                Intent data = new Intent();
                data.putExtra("isSteps", true);
                setResult(RESULT_OK, data);
                finishWithAnimation();
            }
        });
        // An offline result ends the screen exactly like a success, with the same toast and the
        // isSteps result.
        handle.setOfflineRunnable(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                CommonTools.showWarningToast(FormActivity.this, "提交成功");
                Intent data = new Intent();
                data.putExtra("isSteps", true);
                setResult(RESULT_OK, data);
                finishWithAnimation();
            }
        });
        String visitguid = visitBeginInfo == null ? null : visitBeginInfo.getGuid();
        String sguid = visitBeginInfo == null ? null : visitBeginInfo.getSguid();
        formView.submitVisitForm(stepGuid, form_id, visitguid, sguid, stepItemGuid, handle);
    }

    /**
     * 带步骤信息的提交
     */
    private void submitWithVisitInfo() {
        // Same flow as submitCloneData but it calls submitVisitForms, and its offline path closes
        // without a toast.
        if (!formView.isValid()) return;
        showProgress("");
        NetResultParser handle = new NetResultParser(FormActivity.this);
        handle.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                dismissProgressDialog();
                CommonTools.showWarningToast(FormActivity.this, "提交成功");
                Intent data = new Intent();
                data.putExtra("isSteps", true);
                setResult(RESULT_OK, data);
                finishWithAnimation();
            }
        });
        handle.setOfflineRunnable(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                Intent data = new Intent();
                data.putExtra("isSteps", true);
                setResult(RESULT_OK, data);
                finishWithAnimation();
            }
        });
        String form_id = getIntent().getStringExtra("EXTRA_FORM_ID");
        VisitBeginInfo visitBeginInfo = VisitBeginInfo.getVisitInfo(DateUtil.today());
        String visitguid = visitBeginInfo == null ? null : visitBeginInfo.getGuid();
        String sguid = visitBeginInfo == null ? null : visitBeginInfo.getSguid();
        formView.submitVisitForms(stepGuid, form_id, visitguid, sguid, stepItemGuid, handle);
    }

    /**
     * Must run after initForm, because every step here reads form.
     */
    protected void initViews() {
        topBar = (TopBar) findViewById(R.id.form_topbar);
        webView = (CommonWebView) findViewById(R.id.form_webview);
        divider = findViewById(R.id.form_divider);
        formView = (FormView) findViewById(R.id.form_view);
        topBar.setTitle(form.getTitle());
        // Read-only forms get no right-button text.
        if (!form.isReadOnly())
            topBar.setRightText(form.getRightBtnText());
        // The web header appears only when the form asks for it and also supplies a script, which
        // is loaded as an HTML string with no base URL.
        if (form.isShowWebView()) {
            final String stext = form.getWebViewScript();
            if (stext != null) {
                webView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                webView.loadDataWithBaseURL(null, stext, "text/html", "UTF-8", null);
            }
        }
        // The guid is set before setForm, so the view already holds the record id when it builds
        // its rows.
        formView.setGuid(dataId);
        formView.setForm(form);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                // With a stepGuid, an empty view type calls submitWithVisitInfo and "CloneView"
                // calls submitCloneData. Any other type sends nothing, and a name that is not a
                // RowType constant makes valueOf throw. Without a stepGuid, submitFormData runs.
                if (clickListener != null) {
                    clickListener.onClick(FormActivity.this, formView, params, formData);
                } else {
                    if (!TextUtils.isEmpty(stepGuid)) {
                        String viewType = form.getViewType();
                        if (!TextUtils.isEmpty(viewType)) {
                            RowType rowType = RowType.valueOf(viewType);
                            if (RowType.CloneView.equals(rowType)) {
                                submitCloneData();
                            }
                        } else {
                            submitWithVisitInfo();
                        }
                    } else {
                        submitFormData();
                    }
                }
            }
        });
    }

    /**
     * Fills rows from the draft's JSON, whose "data" object is copied value by value as strings.
     */
    public void loadDrafts(DraftsInfo draftsInfo) {
        Map<String, String> localParmap = new HashMap<>();
        JSONObject jsonObject = JSON.parseObject(draftsInfo.getJsondata());
        // The draft's guid is taken only when no id came from the intent or saved state, and it is
        // pushed to the view so that a later submit targets that record.
        if (dataId == null) {
            if (jsonObject.containsKey("guid")) {
                dataId = jsonObject.getString("guid");
                formView.setGuid(dataId);
            }
        }
        if (jsonObject.containsKey("data")) {
            JSONObject jObj = jsonObject.getJSONObject("data");
            Set<String> keys = jObj.keySet();
            for (String k : keys) {
                localParmap.put(k, jObj.getString(k));
            }
            // An extra marker entry is added to the map before the rows are filled.
            localParmap.put("{IMAGETYPE_KEK}", "IMAGETYPE_DRAFT");
            formView.loadRecordIntoRows(localParmap);
        }
    }

    /**
     * Default submit for the draft bar; subclasses can override it.
     */
    protected void onSubmit() {
        uploadData();
    }

    /**
     * 正常提交
     */
    public void submitFormData() {
        // Error messages are turned off, and no failure callback is set here. On success the
        // result carries the view's guid, plus isSteps when the form submits by step.
        NetResultParser handle = new NetResultParser(FormActivity.this);
        handle.setShowErrorMessage(false);
        handle.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                dismissProgressDialog();
                CommonTools.showWarningToast(FormActivity.this, "提交成功");
                Intent data = new Intent();
                data.putExtra("guid", formView.getGuid());
                if (form.isSubmitByStep())
                    data.putExtra("isSteps", true);
                setResult(RESULT_OK, data);
                finishWithAnimation();
            }
        });
        formView.submit(handle);
    }

    /**
     * The result listener only acts on success or offline; timeout, failure and break leave the
     * screen open with no message.
     */
    public void uploadData() {
        NetResultListener resultListener = new NetResultListener() {

            @Override
            public void onTimeout() {

            }

            @Override
            public void onSucc(String result) {
                CommonTools.showWarningToast(FormActivity.this, "数据上报成功");
                //如果是草稿箱提交的,则直接删除草稿数据
                String data_id = getIntent().getStringExtra("data_id");
                if (!TextUtils.isEmpty(data_id)) {
                    //删除本地草稿数据
                    DraftsMgr.deleteDraft(data_id);
                    setResult(RESULT_OK);
                }
                finishWithAnimation();
            }

            @Override
            public void onOffline(boolean isSaveLocal) {
                //如果是草稿箱提交的,则直接删除草稿数据
                String data_id = getIntent().getStringExtra("data_id");
                // An offline result also deletes the draft and closes the screen, the same as a
                // success.
                if (!TextUtils.isEmpty(data_id)) {
                    //删除本地草稿数据
                    DraftsMgr.deleteDraft(data_id);
                    setResult(RESULT_OK);
                }
                finishWithAnimation();
            }

            @Override
            public void onFail(String err_code, String err_desc) {
            }

            @Override
            public void onBreak(String err_code, String err_desc) {
            }
        };
        formView.submit(resultListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the form's rows receive results from the screens they opened.
        if(formView!=null){
            formView.handleActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Order matters: initForm must set form before initViews, location views get the saved
        // state, and the draft and "DATA" sources exclude each other.
        try {
            initForm(savedInstanceState);
            initViews();
            formView.createLocateViews(savedInstanceState);
            if (form.isDraftsAble())//草稿箱界面
                setupDraftsButtons();
            if (draftsInfo != null) {
                loadDrafts(draftsInfo);
            } else {
                // Unchecked cast; the extra must be a Map of strings.
                formData = (Map<String, String>) getIntent().getSerializableExtra("DATA");
            }
            params = (HashMap<String, String>) getIntent().getSerializableExtra("param");
            String query_key = form.getQueryKey();
            // A query runs only when there is both a query key and a record id; otherwise the
            // intent or draft data is shown as it is.
            if (!TextUtils.isEmpty(query_key) && !TextUtils.isEmpty(dataId)) {//存在查询key,则开始加载数据
                String key = form.getGuidKey();
                // When the form names no guid key, the id is sent under "guid".
                if (key == null) key = "guid";
                QueryInfo.Builder builder = new QueryInfo.Builder(query_key);
                builder.addParameter(key, dataId);
                QueryInfo info = null;
                List<Parameter> queryVars = form.getQueryVars();
                // Both branches build the same query; query variables are attached only when the
                // form has at least one.
                if (queryVars == null || queryVars.isEmpty()) {
                    info = builder.build();
                } else {
                    info = builder.build();
                    info.setVars(queryVars);
                }
                loadQueryData(info, true);
            } else {
                // loadRecord receives formData even when it is null, as happens when neither a
                // draft nor "DATA" was given.
                formView.loadRecord(formData);
                if (customUIListener != null)
                    customUIListener.customUI(FormActivity.this, formView, params, formData);
                onFormReady();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast("界面加载异常");
            finishWithAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        if(formView!=null)
            formView.destroyLocateViews();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // The back key goes to the form view first, and true from it consumes the press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(formView.onKeyDown(keyCode,event)){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Location views are paused before the framework's own pause and resumed before its
        // resume.
        if(formView!=null)
            formView.pauseLocateViews();
        super.onPause();
    }
    @Override
    protected  void onResume(){
        if(formView!=null)
            formView.resumeLocateViews();
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState){
        if(formView!=null)
            formView.saveLocateViews(outState);
        super.onSaveInstanceState(outState, outPersistentState);

    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(formView!=null)
            formView.saveLocateViews(savedInstanceState);
        // These keys must match the ones initForm reads. formData and params are not saved,
        // because onCreate reads them from the intent again.
        savedInstanceState.putSerializable("EXTRA_DATA", formCreator);
        savedInstanceState.putString("EXTRA_DATAID", dataId);
        savedInstanceState.putString("EXTRA_STEP_GUID", stepGuid);
        savedInstanceState.putString("EXTRA_STEP_ITEM_GUID", stepItemGuid);
        savedInstanceState.putString("EXTRA_TITLE", title);
        savedInstanceState.putSerializable("drafts_data", draftsInfo);
    }

    /**
     * Called only on the no-query path of onCreate; nothing in this class calls it after a query
     * finishes.
     */
    protected void onFormReady() {

    }

}

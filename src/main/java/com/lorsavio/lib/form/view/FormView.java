/*
 * Builds a vertical form from a Form definition. Each row description becomes a FormRow whose view
 * is stacked inside Section layouts, and each row is indexed by id, by field key and in creation
 * order. setForm must run first because it fills those indexes, and every later call walks them:
 * loading records, restoring cached values, validation, drafts, submission, activity results and
 * saved state. In clone mode the user can add and remove copies of a template section at runtime;
 * their rows are registered under offset ids and suffixed keys. Submission gathers row values into
 * fastjson objects and photo files, posts them through NetWorkMgr, and on success mirrors required
 * fields into a local table, while map rows are kept apart for lifecycle forwarding.
 */
package com.lorsavio.lib.form.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.FormRowFactory;
import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.Section;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.link.LinkData;
import com.lorsavio.lib.form.row.PhotoRow;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.util.SectionCopier;
import com.lorsavio.lib.net.afteraction.ActionDispatcher;
import com.lorsavio.lib.net.drafts.DraftsMgr;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.bean.DraftsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 表单绘制类
 * 在Activity中添加方法请参考如下模板。
 * init_form.setForm(Form)
 * init_form.createLocateViews(null);
 * init_form.loadRecords(List<Map<String, String>>)
 * init_form.attachLinkListener(LinkData)
 * init_form.restoreCachedValues();
 * init_form.confirmSaveDraft(NetResultListener, DraftsInfo, String, String)
 * init_form.submitVisitForms(String, String, String, String, String, NetResultListener)
 * init_form.submitVisitForm(String, String, String, String, String, NetResultListener)
 * init_form.submit(NetResultListener)
 * init_form.pauseLocateViews();
 * init_form.resumeLocateViews();
 * init_form.saveLocateViews(Bundle);
 * init_form.destroyLocateViews();
 */
public class FormView extends LinearLayout {

    /**
     * Context given to the constructor; it builds every view and dialog, and submit casts it to
     * BaseActivity, so that path needs the view hosted in one.
     */
    private Context context;
    /**
     * 表单类
     */
    private Form form;
    /**
     * 模型编号
     */
    private String modelCode;

    /**
     * 云端提交编号
     */
    private String cloudCode;

    /**
     * 唯一编号
     */
    private String guid;

    /**
     * 数据库表明
     */
    private String tablename;

    /**
     * 可重复添加的Section的容器
     */
    private LinearLayout cloneContainer;

    /**
     * 以id为索引的控件列表
     */
    private SparseArray<FormRow> rowIdMap = new SparseArray<FormRow>();

    /**
     * 以字段名为索引的控件列表
     */
    private Map<String, FormRow> rowKeyMap = new HashMap<String, FormRow>();

    /**
     * Filled only by addSectionView, so it holds base-section rows in build order, keeping both
     * rows when a key repeats. Cloned rows never enter it. isValid's default branch reads it.
     */
    private List<FormRow> rowList = new ArrayList<FormRow>();
    /**
     * Section列表
     */
    private List<SectionInfo> sectionList = new ArrayList<SectionInfo>();
    /**
     * 保留定位控件的列表
     */
    private List<LocateFrameView> locateViews = new ArrayList<LocateFrameView>();
    /**
     * 异步线程池
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * 复制出的Section及其控件所用的最大id
     */
    private int cloneSectionId = 0;

    public FormView(Context context) {
        // Both constructors keep the context and apply the same initView setup; no rows exist
        // until setForm is called.
        super(context);
        this.context = context;
        initView(context);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * 加载表单
     *
     * @param list 查询的数据
     */
    public void loadRecords(List<Map<String, String>> list) {
        if (list != null && !list.isEmpty()) {
            Map<String, String> m = list.get(0);
        }
        // A non-empty list tags every record with the same marker entry and takes guid from the
        // first record whose guid field is non-null. It then hands the whole list to every keyed
        // row through setOptions. A null or empty list falls back to restoreCachedValues instead.
        if (list != null && !list.isEmpty()) {
            for (Map<String, String> info : list) {
                // The marker is put into the caller's own maps, so the caller sees the extra entry
                // too.
                info.put("{IMAGETYPE_KEK}", "IMAGETYPE_NET");
                // guid is filled only while still null, so a guid from setGuid or restored state
                // wins over the records.
                if (guid == null) {
                    guid = info.get(form.getGuidKey());
                }
            }
            loadRecordsIntoRows(list);
        } else {
            restoreCachedValues();
        }
    }

    /**
     * 根据数据库的结果，讲值加在row中
     *
     * @param map
     */
    public void loadRecord(Map<String, String> map) {
        // Single-record variant of loadRecords: a null map means nothing was found, so cached
        // input values are restored instead.
        if (map == null) {
            restoreCachedValues();
        } else {
            map.put("{IMAGETYPE_KEK}", "IMAGETYPE_NET");
            if (guid == null) {
                guid = map.get(form.getGuidKey());
            }
            loadRecordIntoRows(map);
        }
    }

    /**
     * 根据数据库的结果，讲值加在row中
     * 这里段是单条结果
     *
     * @param map
     */
    public void loadRecordIntoRows(Map<String, String> map) {
        // Every row registered by key, base and cloned alike, receives the whole record through
        // setParams; a null map is ignored.
        if (map == null) {
            return;
        }
        java.util.Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            row.setParams(map);
        }
    }

    /**
     * 根据数据库的结果，讲值加在row中
     * 这里段是多条结果
     *
     * @param list
     */
    public void loadRecordsIntoRows(List<Map<String, String>> list) {
        // There is no null check here, so a null list reaches every row's setOptions; loadRecords
        // calls this only with a non-empty list.
        java.util.Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            row.setOptions(list);
        }
    }

    /**
     * 保存草稿
     *
     * @param listener
     * @param tempInfo
     * @param comments
     * @param configCode
     */
    public void confirmSaveDraft(NetResultListener listener, final DraftsInfo tempInfo, final String comments, final String configCode) {
        // Without a model code nothing is asked or saved and the listener is never called, so
        // forms that only have a cloud code cannot be drafted here.
        if (TextUtils.isEmpty(modelCode)) {
            return;
        }
        CommonTools.showPromptDialogWithConfirm(context, "是否添加到草稿箱?", null, new Runnable() {
            @Override
            public void run() {
                // The save runs only from the confirm action of the prompt dialog.
                saveDraft(tempInfo, configCode, comments, listener);
            }
        });
    }

    /**
     * 保存草稿
     *
     * @param tempInfo
     * @param configCode
     * @param comments
     * @param listener
     */
    @SuppressWarnings("unchecked")
    private void saveDraft(DraftsInfo tempInfo, String configCode, String comments, NetResultListener listener) {
        // Draft JSON has the shape {code: modelCode, guid: guid when non-empty, data: {...}}. Row
        // values go into the nested data object through collectInsertData, which also returns the
        // photo files stored with the draft.
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        List<File> files = collectInsertData(data);
        obj.put("code", modelCode);
        if (!TextUtils.isEmpty(guid)) {
            obj.put("guid", guid);
        }
        obj.put("data", data);
        String jsonStr = JSON.toJSONString(obj);
        DraftsInfo info = new DraftsInfo();
        info.setConfigcode(configCode);
        // A new draft gets a fresh id, the form title and the comments argument. An existing draft
        // keeps its non-empty id and name and its own comments, so the comments argument is not
        // used on that path. The timestamp is refreshed either way.
        if (tempInfo == null) {
            info.setId(StringUtils.generateGuid());
            info.setDatatime(System.currentTimeMillis());
            info.setShowname(form.getTitle());
            info.setComments(comments);
        } else {
            info.setId(TextUtils.isEmpty(tempInfo.getId()) ? StringUtils.generateGuid() : tempInfo.getId());
            info.setDatatime(System.currentTimeMillis());
            info.setShowname(TextUtils.isEmpty(tempInfo.getShowname()) ? form.getTitle() : tempInfo.getShowname());
            info.setComments(tempInfo.getComments());
        }
        info.setModelcode(modelCode);
        info.setJsondata(jsonStr);
        DraftsMgr.saveDraft(context, info, files, listener);
    }

    /**
     * Section删除
     */
    private void confirmRemoveSection() {
        // Base sections are added straight to this view by addSectionView, so cloneContainer holds
        // only clones. When no clones exist the user is told the last one cannot be deleted and
        // nothing is removed.
        int count = cloneContainer.getChildCount();
        if (count <= 0) {
            AbstractBasicActivity.showMessageDialog(context, "提示", "最后一条不可删除！", false);
        } else {
            // Removal runs only from the confirm action, and removeLastSection drops the newest
            // clone regardless of which one is on screen.
            AbstractBasicActivity.showConfirmDialog(context, "提示", "确定是否删除？",new Runnable() {
                public void run() {
                    removeLastSection();
                }
            });
        }
    }

    /**
     * 添加Section
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void addSection() {
        // Id scheme, for example with template id 2 and rows 1 to 3. The first clone gets section
        // id 1002 (template + 1000, plus the container's child count, 0 at that point) and rows
        // 1003 to 1005. cloneSectionId then holds 1005, so the next clone becomes section 1006
        // with rows 1007 to 1009.
        SectionInfo copysection = SectionCopier.copySection(form.getCloneSection());
        int secId = copysection.getId();
        // The 1000 offset is what isValid and submitVisitForms test (secId >= 1000) to tell clones
        // from base sections, which assumes template ids stay below 1000.
        if (cloneSectionId == 0) {
            secId = secId + 1000;
            cloneSectionId = secId + cloneContainer.getChildCount();
        } else {
            // removeLastSection never lowers cloneSectionId, so ids keep climbing after removals.
            cloneSectionId = cloneSectionId + 1;
        }
        copysection.setId(cloneSectionId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // cloneLayout wraps the Section and its divider so the pair is added and removed as one
        // child of cloneContainer.
        LinearLayout cloneLayout = new LinearLayout(context);
        cloneLayout.setOrientation(VERTICAL);
        LinearLayout.LayoutParams original_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cloneLayout.setLayoutParams(original_params);
        LinearLayout originalLayout = new Section(context);
        List<AbstractRowInfo> rlist = copysection.getRowInfoList();
        Iterator riter = rlist.iterator();
        while (riter.hasNext()) {
            AbstractRowInfo rinfo = (AbstractRowInfo) riter.next();
            FormRow row = FormRowFactory.createFormRow(this, rinfo);
            if (row != null) {
                // The row info is tagged with the clone's section id after the row is created but
                // before its view is built.
                rinfo.setSectionid(copysection.getId());
                int rowid = copysection.getId() + row.getId();
                rowIdMap.put(rowid, row);
                // Raising cloneSectionId to the highest row id used here keeps the next section id
                // above every id in this clone.
                if (cloneSectionId < rowid) {
                    cloneSectionId = rowid;
                }
                // The key suffix is the section id, so a field name in section 1006 is stored as
                // name1006. getRow and setRowValue with a bare key therefore reach only the base
                // row, and removeLastSection rebuilds the same key to unregister it.
                rowKeyMap.put(row.getKey() + copysection.getId(), row);
                // Each cloned row view is followed by a fixed 1-pixel line regardless of
                // isShowSegment, and no margins or default hiding are applied here.
                View rowView = row.createView(context);
                if (rowView != null) {
                    originalLayout.addView(rowView, params);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View line = inflater.inflate(R.layout.line, null);
                    originalLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
                }
            }
        }
        // Appending keeps sectionList in on-screen order, which removeLastSection relies on to
        // pair its last entry with the last child of cloneContainer.
        sectionList.add(copysection);
        cloneLayout.addView(originalLayout, params);
        LayoutInflater inflater = LayoutInflater.from(context);
        View cloneSplitLayout = inflater.inflate(R.layout.divider_draw, null);
        cloneLayout.addView(cloneSplitLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 11));
        cloneContainer.addView(cloneLayout);
    }

    /**
     * 删除Section
     */
    private void removeLastSection() {
        // Reached only through confirmRemoveSection, which ensures at least one clone exists.
        // Clones are appended after the base sections, so the last entry of sectionList is the
        // newest clone.
        int sectionCount = sectionList.size();
        SectionInfo removed = sectionList.remove(sectionCount - 1);
        int secId = removed.getId();
        for (AbstractRowInfo rinfo : removed.getRowInfoList()) {
            // Rows are found by section id plus row-info id and removed from both maps; cloned
            // rows never enter rowList, so no other index holds them.
            FormRow row = rowIdMap.get(secId + rinfo.getId());
            if (row != null) {
                rowIdMap.remove(secId + rinfo.getId());
                rowKeyMap.remove(row.getKey() + secId);
            }
        }
        cloneContainer.removeViewAt(cloneContainer.getChildCount() - 1);
    }

    /**
     * 关联联动操作
     *
     * @param linkData
     */
    public void attachLinkListener(LinkData linkData) {
        // Every keyed row existing now, clones included, gets the link data; clones added later
        // are not reached, since addSection does not call this.
        java.util.Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            row.setLinkListener(linkData);
        }
    }

    /**
     * 设置每一行的值
     *
     * @param key
     * @param value
     */
    public void setRowValue(String key, String value) {
        // Lookup is by exact map key, so cloned rows need their section-id suffix; an unknown key
        // is ignored.
        FormRow row = rowKeyMap.get(key);
        if (row != null) {
            row.setValue(value);
        }
    }

    /**
     * 表单提交
     *
     * @param listener
     */
    public void submit(final NetResultListener listener) {
        // An invalid form returns without a progress dialog or any listener call.
        if (!isValid()) {
            return;
        }
        // The host context must be a BaseActivity or this cast throws ClassCastException.
        BaseActivity act = (BaseActivity) context;
        act.showProgress("提交数据中...");
        // submitType picks both the payload builder and the endpoint below: 0 insert, 1 update, 2
        // multi insert (cloud only), 4 workflow (cloud only); other values end in an error toast.
        int submitType = form.getType();
        NetResultParser parser = new NetResultParser(context);
        parser.setFailCallback(new FailCallback() {
            @Override
            public void doWhenFail(String statusCode, String message) {
                AbstractBasicActivity.showMessageDialog(context, "提示", message, false);
                if (listener != null) {
                    listener.onFail(statusCode, message);
                }
            }
        });
        parser.setOfflineRunnable(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOffline(true);
                }
            }
        });
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                try {
                    // Without a local table the mirror step and the after action are skipped, yet
                    // the finally block still reports success to the listener.
                    if (TextUtils.isEmpty(tablename))
                        return;
                    if (submitType == 0) {
                        // Builds replace into t (f1,f2,...,guid) values (?,?,...,?). guid is
                        // appended with no separator before it, so the statement is well formed
                        // only if appendFieldsAndValues leaves a separator after each field and
                        // each placeholder.
                        StringBuilder sql = new StringBuilder("replace into ");
                        sql.append(tablename).append(" (");
                        StringBuilder value = new StringBuilder();
                        List<String> args = new ArrayList<>();
                        collectInsertValues(sql, value, args);
                        sql.append("guid");
                        value.append("?");
                        // guid is the value set before the request, a fresh one for model-code
                        // inserts, so the local row shares the id sent to the server.
                        args.add(guid);
                        sql.append(") values (").append(value).append(")");
                        DbOperations.execSql(sql.toString(), args.toArray(new String[args.size()]));
                    } else if (submitType == 1) {
                        StringBuilder sql = new StringBuilder("update ").append(tablename).append(" set ");
                        List<String> args = new ArrayList<>();
                        // Only rows whose isRequired() is true become SET clauses. deleteCharAt
                        // removes the last character, which must be the separator appendKeys
                        // leaves after the final clause.
                        collectUpdateValues(sql, args);
                        if (sql.length() > 0) {
                            sql.deleteCharAt(sql.length() - 1);
                        }
                        sql.append(" where guid = ?");
                        args.add(guid);
                        DbOperations.execSql(sql.toString(), args.toArray(new String[args.size()]));
                    }
                    // The after action runs only after the local write succeeds. If execSql
                    // throws, the after action is skipped, the listener is still called from
                    // finally and the exception then propagates.
                    String afterAction = form.getAfterActionCode();
                    if (!TextUtils.isEmpty(afterAction)) {
                        ActionDispatcher.dispatch((BaseActivity) context, afterAction, result, null, null);
                    }
                } finally {
                    if (listener != null) {
                        listener.onSucc(result);//成功了。调用监听器
                    }
                }
            }
        });
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject update = new JSONObject();
        JSONArray multi = new JSONArray();
        List<File> files = null;
        // Types 0 and 1 collect one flat object. Type 4 splits values into json, data and update
        // by each row's submit type. Every other type builds the multi array plus shared json
        // through collectCloudData.
        if (submitType == 0 || submitType == 1) {
            files = collectInsertData(json);
        } else if (submitType == 4) {
            files = collectWorkflowData(json, data, update);
        } else {
            files = collectCloudData(multi, json);
        }
        // A model code takes precedence over a cloud code when both are set.
        if (modelCode != null) {
            if (submitType == 0) {
                // Each insert generates a new guid, so submitting the same form twice sends two
                // different ids; the success handler reuses this value for the local row.
                guid = StringUtils.generateGuid();
                json.put("guid", guid);
            }
            NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
            param.setShowName(form.getTitle());
            if (submitType == 0) {
                // Insert passes a null guid while update passes the current guid; the caching flag
                // fills both caching parameters.
                NetWorkMgr.INSTANCE.form_insert("mobi2", modelCode, form.getVersionCode(), null, json,
                        form.getBefore(), form.getAfter(),
                        files, form.isCaching(), form.isCaching(), param, parser);
            } else if (submitType == 1) {
                NetWorkMgr.INSTANCE.form_insert("mobi2", modelCode, form.getVersionCode(), guid, json,
                        form.getBefore(), form.getAfter(),
                        files, form.isCaching(), form.isCaching(), param, parser);
            } else {
                CommonTools.showErrorToast(context, "暂不支持多条提交");
            }
        } else if (cloudCode != null) {
            if (submitType == 0) {
                // Cloud inserts generate a guid only when the form asks for it; otherwise guid is
                // reset to an empty string before the call.
                if (form.isAutoGuid()) {
                    guid = StringUtils.generateGuid();
                } else {
                    guid = "";
                }
                NetWorkMgr.INSTANCE.execCloudInsert(cloudCode, guid, json, files,
                        NetPostMgr.NetWorkParam.FILETYPE_NORMAL, parser);
            } else if (submitType == 1) {
                NetWorkMgr.INSTANCE.execCloudUpdate(cloudCode, guid, json, files,
                        NetPostMgr.NetWorkParam.FILETYPE_NORMAL, parser);
            } else if (submitType == 2) {
                NetWorkMgr.INSTANCE.execCloudMultiInsert(multi, files, NetPostMgr.NetWorkParam.FILETYPE_NORMAL, parser);
            } else if (submitType == 4) {
                // Workflow insert sends json (submit type 0 rows) and data (type 3 rows) with a
                // null guid.
                NetWorkMgr.INSTANCE.execCloudInsertForWorkflow(cloudCode, null, json, data, files, parser);
            } else {
                CommonTools.showErrorToast(context, "暂不支持多条更新");
            }
        } else {
            CommonTools.showErrorToast(context, "提交接口不可为空");
        }
    }

    /**
     * 走访提交，一个步骤中一张表单包含多个部分时调用
     */
    public void submitVisitForms(String step_guid, String guid, String visitguid, String store_guid, String step_item_guid, NetResultListener listener) {
        // Posts one request per entry of sectionList. That list is filled only in clone mode, so a
        // form built otherwise posts nothing and the listener is never called.
        JSONObject json = new JSONObject();
        List<File> files;
        int index = 1;
        int count = sectionList.size();
        for (SectionInfo section : sectionList) {
            int secId = section.getId();
            List<AbstractRowInfo> rlist = section.getRowInfoList();
            files = new ArrayList<File>();
            JSONObject data = new JSONObject();
            // step_guid and the visit fields are put before the rows fill data, so a row writing
            // the same field name overrides them; submitVisitForm puts them after the rows
            // instead.
            data.put("step_guid", step_guid);
            // json is reused across sections: guid is written again each time and data is
            // replaced, and toJSONString below snapshots it before the next section overwrites it.
            json.put("guid", guid);
            if (visitguid != null) {
                data.put("visit_guid", visitguid);
                data.put("store_guid", store_guid);
                data.put("step_item_guid", step_item_guid);
            }
            for (AbstractRowInfo rinfo : rlist) {
                int rowId = rinfo.getId();
                FormRow row = null;
                // Section ids of 1000 or more are clones from addSection, whose rows are
                // registered under section id plus row id, while base rows use their plain id.
                // Every found row of the section is filled here, without the isCanSubmit check
                // that collectInsertData applies.
                if (secId >= 1000) {
                    row = rowIdMap.get(secId + rowId);
                } else {
                    row = rowIdMap.get(rowId);
                }
                if (row != null) {
                    row.fillFromJson(data);
                    if (row instanceof PhotoRow) {
                        // Files are gathered per section, so each post carries only its own
                        // section's photos.
                        files.addAll(((PhotoRow) row).getAllFiles());
                    }
                }
            }
            json.put("data", data);
            NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
            param.setCode("submit_visit_form");
            param.setCaching(true);
            param.setVisible(true);
            param.setShowName("拜访任务");
            param.setComments(form.getTitle());
            param.setFiles(files);
            param.setFeatureCode("mobi2");
            param.setJson(json.toJSONString());
            // Only the last post carries the listener, so it reports the outcome of the final
            // section alone; earlier posts get null.
            if (index == count)
                NetWorkMgr.INSTANCE.post(param, listener, true);
            else
                NetWorkMgr.INSTANCE.post(param, null, true);
            index++;
        }
    }

    /**
     * 走访提交，一个步骤中只有一张表单时调用
     */
    public void submitVisitForm(String step_guid, String guid, String visitguid, String store_guid, String step_item_guid, NetResultListener listener) {
        // All submittable rows are collected by collectInsertData first, then step and visit
        // fields are put, overwriting any row value with the same name. store_guid and
        // step_item_guid are sent only together with a non-null visitguid.
        JSONObject json = new JSONObject();
        json.put("guid", guid);
        JSONObject data = new JSONObject();
        List<File> files = collectInsertData(data);
        data.put("step_guid", step_guid);
        if (visitguid != null) {
            data.put("visit_guid", visitguid);
            data.put("store_guid", store_guid);
            data.put("step_item_guid", step_item_guid);
        }
        json.put("data", data);
        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        param.setCode("submit_visit_form");
        param.setFiles(files);
        param.setCaching(true);
        param.setVisible(true);
        param.setShowName("拜访任务");
        param.setComments(form.getTitle());
        param.setFeatureCode("mobi2");
        param.setJson(json.toJSONString());
        NetWorkMgr.INSTANCE.post(param, listener, true);
    }

    /**
     * 关闭view
     */
    public void destroyLocateViews() {
        // Forwards destroy to each registered map view, then shuts down the shared pool. Tasks
        // submitted through getExecutorService afterwards are rejected, so this belongs at the end
        // of the host's lifecycle.
        Iterator<LocateFrameView> iter = locateViews.iterator();
        while (iter.hasNext()) {
            LocateFrameView locateFrameView = iter.next();
            locateFrameView.mapDestroy();
        }
        executorService.shutdown();
    }

    public String getGuid() {
        return guid;
    }

    public ExecutorService getExecutorService() {
        // The cached pool is created with the view and shut down only in destroyLocateViews.
        return executorService;
    }

    public Map<String, FormRow> getRowKeyMap() {
        // Returns the live map itself, so a caller that changes it also changes what every row
        // loop in this class sees.
        return rowKeyMap;
    }

    public Form getForm() {
        return form;
    }

    public FormRow getRow(String key) {
        // Same exact-key lookup as setRowValue, so clones need the suffixed key.
        return rowKeyMap.get(key);
    }

    public String getTablename() {
        return tablename;
    }

    /**
     * 判断是否合法
     *
     * @return
     */
    public boolean isValid() {
        // The outcome depends on the view type. CloneView checks the submittable rows of every
        // section in sectionList, an empty view type checks rowList, and any other non-empty type
        // passes with no checks.
        boolean result = true;
        String viewType = form.getViewType();
        if (!TextUtils.isEmpty(viewType)) {
            // valueOf throws IllegalArgumentException when the view type names no RowType
            // constant. buildSections compares the raw string, so both depend on the same spelling
            // of CloneView.
            RowType rowType = RowType.valueOf(viewType);
            if (RowType.CloneView.equals(rowType)) {
                for (SectionInfo section : sectionList) {
                    int secId = section.getId();
                    List<AbstractRowInfo> rlist = section.getRowInfoList();
                    for (AbstractRowInfo rinfo : rlist) {
                        if (!rinfo.isCanSubmit()) {
                            continue;
                        }
                        int rowId = rinfo.getId();
                        FormRow row = null;
                        if (secId >= 1000) {
                            row = rowIdMap.get(secId + rowId);
                        } else {
                            row = rowIdMap.get(rowId);
                        }
                        if (row != null) {
                            // The first resolved row whose isHidden() returns false fails the
                            // whole form; rows missing from rowIdMap are skipped.
                            if (!row.isHidden()) {
                                return false;
                            }
                        }
                    }
                }
            }
        } else {
            // Only rows whose isReadOnly() returns true are checked, and the first of them with
            // isHidden() false fails the form; an empty rowList passes.
            for (FormRow row : rowList) {
                if (!row.isReadOnly()) {
                    continue;
                }
                if (!row.isHidden()) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * 暂停view
     */
    public void pauseLocateViews() {
        // Pause goes to each map view registered by addSectionView; map rows inside cloned
        // sections are never registered in locateViews.
        Iterator<LocateFrameView> iter = locateViews.iterator();
        while (iter.hasNext()) {
            LocateFrameView locateFrameView = iter.next();
            locateFrameView.mapPause();
        }
    }

    /**
     * 重新打开View
     */
    public void resumeLocateViews() {
        // Resume mirrors pauseLocateViews over the same registered views.
        Iterator<LocateFrameView> iter = locateViews.iterator();
        while (iter.hasNext()) {
            LocateFrameView locateFrameView = iter.next();
            locateFrameView.mapResume();
        }
    }

    /**
     * 打开view
     *
     * @param savedInstanceState
     */
    public void createLocateViews(Bundle savedInstanceState) {
        // Pass the host's saved bundle, or null when there is none, to each registered map view.
        Iterator<LocateFrameView> iter = locateViews.iterator();
        while (iter.hasNext()) {
            LocateFrameView locateFrameView = iter.next();
            locateFrameView.mapCreate(savedInstanceState);
        }
    }

    /**
     * 保存view
     *
     * @param savedInstanceState
     */
    public void saveLocateViews(Bundle savedInstanceState) {
        // Each map view writes its state into the host's outgoing bundle.
        Iterator<LocateFrameView> iter = locateViews.iterator();
        while (iter.hasNext()) {
            LocateFrameView locateFrameView = iter.next();
            locateFrameView.mapSaveState(savedInstanceState);
        }
    }

    /**
     * 设置表单
     *
     * @param form
     */
    public void setForm(Form form) {
        // Call before any other public method. The codes and table name cached here drive submit
        // and drafts, and buildSections fills the row indexes that every loop relies on.
        this.form = form;
        modelCode = form.getModelCode();
        cloudCode = form.getCloudCode();
        tablename = form.getTablename();
        buildSections();//构建Section
    }

    /**
     * 设置唯一标识
     *
     * @param guid
     */
    public void setGuid(String guid) {
        // A guid set here is kept by loadRecords and loadRecord, which fill guid only while it is
        // null, and it becomes the update key for submit type 1.
        this.guid = guid;
    }

    /**
     * 构建Section
     */
    private void buildSections() {
        // In clone mode, base sections are added directly to this view by addSectionView, then
        // cloneContainer and the add/delete buttons go below them. Runtime clones therefore appear
        // between the base sections and the buttons.
        String viewTypeStr = form.getViewType();
        if (viewTypeStr != null && viewTypeStr.equals("CloneView")) {
            cloneContainer = new LinearLayout(context);
            cloneContainer.setOrientation(VERTICAL);
            LinearLayout.LayoutParams orignal_param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cloneContainer.setLayoutParams(orignal_param);
            LayoutInflater inflater = LayoutInflater.from(context);
            View buttonsLayoout = inflater.inflate(R.layout.form_add_layout, null);
            View addSection = buttonsLayoout.findViewById(R.id.add);
            View delSection = buttonsLayoout.findViewById(R.id.del);
            addSection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSection();
                }
            });
            delSection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveSection();
                }
            });
            android.widget.LinearLayout.LayoutParams sec_param = new android.widget.LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            List<SectionInfo> slist = form.getSectionInfoList();
            Iterator<SectionInfo> siter = slist.iterator();
            while (siter.hasNext()) {
                SectionInfo section = siter.next();
                addSectionView(section, sec_param);
                // Only clone mode fills sectionList. In the other mode it stays empty, which
                // isValid ignores but which makes submitVisitForms post nothing.
                sectionList.add(section);
            }
            addView(cloneContainer);
            addView(buttonsLayoout);
        } else {
            android.widget.LinearLayout.LayoutParams sec_param = new android.widget.LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Default mode just stacks every section, with no add or delete controls.
            List<SectionInfo> slist = form.getSectionInfoList();
            Iterator<SectionInfo> siter = slist.iterator();
            while (siter.hasNext()) {
                SectionInfo section = siter.next();
                addSectionView(section, sec_param);
            }
        }
    }

    /**
     * 添加section的视图
     *
     * @param section
     * @param sec_param
     */
    @SuppressWarnings("rawtypes")
    private void addSectionView(SectionInfo section, android.widget.LinearLayout.LayoutParams sec_param) {
        // Divider height comes from a dimension resource, unlike the fixed 1-pixel line used for
        // cloned rows.
        int lineHeight = getResources().getDimensionPixelSize(R.dimen.divider_height_large);
        LinearLayout sectionlayout = new Section(context);
        List<AbstractRowInfo> rlist = section.getRowInfoList();
        Iterator riter = rlist.iterator();
        while (riter.hasNext()) {
            AbstractRowInfo rinfo = (AbstractRowInfo) riter.next();
            // A read-only form forces each row info to read-only before the row is created from
            // it.
            if (form.isReadOnly()) {
                rinfo.setReadOnly(true);
            }
            FormRow row = FormRowFactory.createFormRow(this, rinfo);
            if (row != null) {
                // Base rows are indexed under their plain id and key. A key repeated across
                // sections leaves only the later row in rowKeyMap, while rowList keeps both.
                rowIdMap.put(row.getId(), row);
                rowKeyMap.put(row.getKey(), row);
                rowList.add(row);
                View rowview = row.createView(context);
                if (rowview != null) {
                    // Default-hidden rows are still created, indexed and laid out, only with GONE
                    // visibility.
                    if (rinfo.isDefaultHidden()) {
                        rowview.setVisibility(View.GONE);
                    }
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int marginTop = rinfo.getMarginTop();
                    int marginBottom = rinfo.getMarginBottom();
                    int marginLeft = rinfo.getMarginLeft();
                    int marginRight = rinfo.getMarginRight();
                    // Margins are in dp and applied only when positive; zero or negative values
                    // keep the layout default of 0.
                    if (marginTop > 0)
                        itemLayoutParams.topMargin = DensityUtils.dpToPx(context, marginTop);
                    if (marginBottom > 0)
                        itemLayoutParams.bottomMargin = DensityUtils.dpToPx(context, marginBottom);
                    if (marginLeft > 0)
                        itemLayoutParams.leftMargin = DensityUtils.dpToPx(context, marginLeft);
                    if (marginRight > 0)
                        itemLayoutParams.rightMargin = DensityUtils.dpToPx(context, marginRight);
                    sectionlayout.addView(rowview, itemLayoutParams);
                    boolean isShowLine = rinfo.isShowSegment(); //标识是否展示分割线
                    if (isShowLine) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View line = inflater.inflate(R.layout.line, null);
                        sectionlayout.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));
                    }
                }
                // A row view that is a LocateFrameView is kept for lifecycle forwarding and given
                // this view as its map container; instanceof also skips rows whose view is null.
                if (rowview instanceof LocateFrameView) {
                    locateViews.add((LocateFrameView) rowview);
                    ((LocateFrameView) rowview).setMapContainerView(this);
                }
            }
        }
        // Sections are added to this view itself, never to cloneContainer.
        addView(sectionlayout, sec_param);
    }

    /**
     * 恢复缓存的控件的值
     */
    public void restoreCachedValues() {
        // Only rows whose isEditable() returns true are restored, reading DbEditor under config
        // code plus row key, so config A and key name read Aname. An empty stored value leaves the
        // row untouched. Cloned rows use their bare row key and read the same entry as the base
        // row.
        java.util.Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            boolean cache = row.isEditable();
            if (cache) {
                String key = form.getConfigCode() + row.getKey();
                String val = DbEditor.INSTANCE.getString(key, "");
                if (!TextUtils.isEmpty(val)) {
                    row.setValue(val);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed as soon as any keyed row reports isValueValid() true; the default
        // handling runs only when none does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            java.util.Collection<FormRow> vlist = rowKeyMap.values();
            Iterator<FormRow> iter = vlist.iterator();
            while (iter.hasNext()) {
                FormRow row = iter.next();
                if (row.isValueValid()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 恢复实例
     * 用于配合横竖屏模式使用
     *
     * @param state
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // state must be the CommonSavedState built by onSaveInstanceState, or the cast throws.
        // Rows restore only if setForm has already rebuilt them; with empty maps only guid and
        // model code come back.
        DebugLog.logInfo("FormView", "onRestoreInstanceState");
        CommonSavedState ss = (CommonSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            row.restoreState(ss);
        }
        guid = ss.getString("guid");
        // The restored model code replaces the one from setForm, while cloud code and table name
        // still come from the form.
        modelCode = ss.getString("modelcode");
    }

    /**
     * 保存实例状态（用于横竖屏切换时）
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Android saves view state only for a view with an id, so the host layout must give this
        // view one for rows, guid and model code to survive a configuration change.
        DebugLog.logInfo("FormView", "onSaveInstanceState");
        Parcelable superState = super.onSaveInstanceState();
        CommonSavedState ss = new CommonSavedState(superState);
        Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            row.saveState(ss);
        }
        ss.putValue("modelcode", modelCode);
        ss.putValue("guid", guid);
        return ss;
    }

    /**
     * 初始化视图
     *
     * @param context
     */
    private void initView(Context context) {
        // Being focusable in touch mode lets the view take focus and receive the back key in
        // onKeyDown.
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * 处理Activity返回的数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is treated as a row id, so only codes equal to a registered id reach a
        // row, and a cloned row sits under section id plus row id. A listener on the row info
        // takes over completely; otherwise the row handles the result itself. Unmatched codes are
        // ignored.
        FormRow row = rowIdMap.get(requestCode);
        if (row != null) {
            Row.OnFormActivityResultListner listner = row.getRowInfo().getActivityResultListner();
            if (listner == null) {
                row.onActivityResult(requestCode, resultCode, data);
            } else {
                listner.onActivityResult(context, requestCode, resultCode, data, row,this);
            }
        }
    }


    /**
     * 收集表单数据到json里
     *
     * @param json
     */
    public List<File> collectInsertData(JSONObject json) {
        // Walks every keyed row, base and cloned, whose row info exists and allows submission.
        // HashMap order is unspecified, so if two rows write the same field the winner is not
        // fixed. Photo rows also contribute all their files.
        List<File> files = new ArrayList<>();
        Set<String> keys = rowKeyMap.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            FormRow row = rowKeyMap.get(s);
            AbstractRowInfo rinfo = row.getRowInfo();
            if (rinfo == null || !rinfo.isCanSubmit()) {
                continue;
            }
            row.fillFromJson(json);
            if (row instanceof PhotoRow) {
                files.addAll(((PhotoRow) row).getAllFiles());
            }
        }
        return files;
    }

    /**
     * 收集表单数据到云json里，
     * 以submitType作区分，用于多条的需 有values数组
     *
     * @param json
     */
    @SuppressWarnings("unchecked")
    public List<File> collectCloudData(JSONArray multi, JSONObject json) {
        List<File> files = new ArrayList<>();
        JSONObject commonData = new JSONObject();
        Set<String> keys = rowKeyMap.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            FormRow row = rowKeyMap.get(s);
            AbstractRowInfo rinfo = row.getRowInfo();
            if (rinfo == null || !rinfo.isCanSubmit()) {
                continue;
            }
            // The per-row submit type decides the target. Type 0 writes top-level fields into
            // json. Type 1 turns each object from getJsonValues into a multi entry tagged with the
            // cloud code and tenant. Any other type collects into commonData.
            int type = rinfo.getSubmitType();
            if (type == 0) {//单条
                row.fillFromJson(json);
            } else if (type == 1) {
                List<JSONObject> list = row.getJsonValues();
                if (list != null) {
                    for (JSONObject obj : list) {
                        JSONObject values = new JSONObject();
                        values.put("tableName", cloudCode);
                        values.put("tenantId", BaseApplication.getTenantId());
                        values.put("values", obj);
                        multi.add(values);
                    }
                }
            } else {
                row.fillFromJson(commonData);
            }
            // Photo files are added whatever the row's submit type.
            if (row instanceof PhotoRow) {
                files.addAll(((PhotoRow) row).getAllFiles());
            }
        }
        // Common fields are merged after the loop because row order is unspecified. For example, a
        // type-1 row returning two objects plus a type-2 row with field store yields two entries,
        // each with store in its values. putAll overwrites equal keys inside the object the row
        // returned.
        if (!commonData.isEmpty()) {
            for (int i = 0; i < multi.size(); i++) {
                multi.getJSONObject(i).getJSONObject("values").putAll(commonData);
            }
        }
        return files;
    }

    /**
     * 按submitType收集工作流提交的数据
     *
     * @param json
     * @param data
     * @param update
     */
    public List<File> collectWorkflowData(JSONObject json, JSONObject data, JSONObject update) {
        List<File> files = new ArrayList<>();
        Set<String> keys = rowKeyMap.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            FormRow row = rowKeyMap.get(s);
            AbstractRowInfo rinfo = row.getRowInfo();
            if (rinfo == null || !rinfo.isCanSubmit()) {
                continue;
            }
            // Type 0 goes to json, 3 to data and 4 to update. Rows with any other type contribute
            // no fields, but their photo files are still collected.
            int type = rinfo.getSubmitType();
            if (type == 0) {
                row.fillFromJson(json);
            } else if (type == 3) {
                row.fillFromJson(data);
            } else if (type == 4) {
                row.fillFromJson(update);
            }
            if (row instanceof PhotoRow) {
                files.addAll(((PhotoRow) row).getAllFiles());
            }
        }
        return files;
    }

    /**
     * 收集更新语句的字段和参数
     *
     * @param sql
     * @param args
     */
    private void collectUpdateValues(StringBuilder sql, List<String> args) {
        Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            // Only rows whose isRequired() returns true append a clause and its argument; submit
            // trims the last character afterwards.
            if (row.isRequired()) {
                row.appendKeys(sql, args);
            }
        }
    }

    /**
     * 收集插入语句的字段、占位符和参数
     *
     * @param sql
     * @param value
     * @param args
     */
    private void collectInsertValues(StringBuilder sql, StringBuilder value, List<String> args) {
        Collection<FormRow> vlist = rowKeyMap.values();
        Iterator<FormRow> iter = vlist.iterator();
        while (iter.hasNext()) {
            FormRow row = iter.next();
            // Only isRequired() rows contribute, and each must append its field, placeholder and
            // argument together so columns and values line up; submit appends guid after them.
            if (row.isRequired()) {
                row.appendFieldsAndValues(sql, value, args);
            }
        }
    }
}

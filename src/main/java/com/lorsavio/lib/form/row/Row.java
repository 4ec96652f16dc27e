/*
 * Base class for form rows. bind ties a row to its FormView and its row config, and the shared
 * methods use key, value and config to feed SQL insert and update builders, the submitted JSON and
 * saved state. Incoming values move from setParams to setValue. setValue stores the value, saves
 * it as the last value when the config asks, and for linked rows passes it through the FormView so
 * other rows' ILink handlers react in setLinkListener. isHidden checks emptiness against the
 * required flag and then runs the configured validators, showing any failure as a dialog.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.lib.component.render.IRenderFunction;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.link.ILink;
import com.lorsavio.lib.form.link.LinkData;
import com.lorsavio.lib.form.link.LinkFactory;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.validator.ValidateInfo;
import com.lorsavio.lib.form.validator.ValidateMgr;
import com.lorsavio.lib.form.validator.Validator;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 自定义表单行控件抽象类
 * 1.自定义表单控件类继承此类
 */
public abstract class Row implements FormRow {

    /**
     * Shared counter that gives each new row a distinct id until bind replaces it with the
     * configured id; it is not synchronized.
     */
    private static int nextId = 0;
    protected int id;
    protected String key;
    protected Object value;
    protected AbstractRowInfo rowInfo;
    protected ILink link;
    protected FormView formView;

    public Row() {
        this.id = nextId++;
    }

    /**
     * 数据校验
     */
    private boolean runValidators() {
        // Stops at the first failing validator and shows its message, so at most one dialog
        // appears per check. A type that ValidateMgr cannot create counts as passed, and a null or
        // empty list passes.
        boolean retVal = true;
        //获取行数据校验集合
        List<ValidateInfo> validateInfoList = rowInfo.getValidateInfoList();
        if (validateInfoList != null && !validateInfoList.isEmpty()) {
            for (ValidateInfo validateInfo : validateInfoList) {
                //根据校验类型创建校验对象
                Validator validator = ValidateMgr.createValidator(validateInfo.getType());
                if (validator != null && !validator.validate(validateInfo, this, formView)) {
                    retVal = false;
                    showMessage(validator.getErrorMessage());
                    break;
                }
            }
        }
        return retVal;
    }

    private void showMessage(final String msg) {
        // Posts the dialog to the main looper so it can be called from any thread; with no view
        // there is no context, and the message is dropped.
        if (getView() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AbstractBasicActivity.showMessageDialog(getView().getContext(), "提示", msg, false);
                }
            });
        }
    }


    @Override
    public boolean isValueValid() {
        return false;
    }

    @Override
    public void appendFieldsAndValues(StringBuilder sb, StringBuilder sb2, List<String> values) {
        // With key "name" and value "Tom" this appends "name," and "?," and adds "Tom"; string
        // concatenation turns a null value into the text "null".
        sb.append(key);
        sb.append(",");
        sb2.append("?,");
        values.add("" + getValue());
    }

    @Override
    public void fillFromJson(JSONObject retObj) {
        //有submitKey时使用submitKey作为键
        String submitKey = rowInfo.getSubmitKey();
        // The value is put as getValue returns it, not turned into text as the SQL builders do.
        retObj.put(TextUtils.isEmpty(submitKey) ? key : submitKey, getValue());
    }

    @Override
    public void restoreState(CommonSavedState savedState) {
        // Saved values come back as strings through setValue, so restoring also saves the last
        // value and fires link events.
        String text = savedState.getString(key);
        this.setValue(text);
    }

    /**
     * 存在多个Row 返回多个 值类型 嵌套组件建议
     */
    @Override
    public List<JSONObject> getJsonValues() {
        return null;
    }

    /**
     * 返回 key和指 拼接字符串
     */
    @Override
    public void appendKeys(StringBuilder sb, List<String> values) {
        sb.append(key);
        sb.append("=?,");
        values.add("" + getValue());
    }

    @Override
    public abstract boolean isEmpty();

    @Override
    public boolean isRequired() {
        return rowInfo.isSyncToDb();
    }

    @Override
    public boolean isReadOnly() {
        return rowInfo.isCanSubmit();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public AbstractRowInfo getRowInfo() {
        return rowInfo;
    }

    //验证
    @Override
    public boolean isHidden() {
        // A required row that is empty shows the config's empty message, or a default text, and
        // fails. An optional empty row passes without running validators, and a filled row passes
        // only if runValidators does. For example, optional and blank gives true, and required and
        // blank gives false.
        boolean isEmpty = isEmpty();
        //如果必填 并且为空 就提示并返回 false
        if (rowInfo.isRequired() && isEmpty) {
            // 这里可以针对具体不通过的情况进行处理。
            String msg = rowInfo.getEmptyMsg();
            if (TextUtils.isEmpty(msg)) {
                msg = "组件值不能为空！";
            }
            showMessage(msg);
            return false;
        } else {
            // 为空且可以为空则通过，不为空则进行下一步的校验
            if (isEmpty || this.runValidators()) {
                //为空，或者校验通过
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public RowType getRowType() {
        return this.rowInfo.getRowType();
    }

    @Override
    public boolean isEditable() {
        return rowInfo.isShowLastData();
    }

    @Override
    public void saveState(CommonSavedState state) {
        state.putValue(key, getValue());
    }

    /**
     * 使用第一条数据设置参数
     */
    @Override
    public void setOptions(List<Map<String, String>> options) {
        // Only the first option map is used; a null or empty list changes nothing.
        if (options != null && !options.isEmpty()) {
            Map<String, String> option = options.get(0);
            this.setParams(option);
        }
    }

    //根据对齐类型设置标签和内容的样式
    protected void applyStyle(TextView labelView, TextView contentView) {
        // Alignment type 0 puts the content at the end and shrinks the label to its text width
        // with no weight. Type 1 keeps the content at the start and greys the label, type 3 keeps
        // the start, and any other value centres the content horizontally. The content is always
        // centred vertically.
        int type = rowInfo.getContentAlignType();
        int gravity = Gravity.START;
        if (type == 0) {
            gravity = Gravity.END;
            LinearLayout.LayoutParams labelLp = (LinearLayout.LayoutParams) labelView.getLayoutParams();
            labelLp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            labelLp.weight = 0;
            labelView.setLayoutParams(labelLp);
        } else if (type == 1) {
            labelView.setTextColor(0xff919191);
        } else if (type != 3) {
            gravity = Gravity.CENTER_HORIZONTAL;
        }
        contentView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        int maxLength = rowInfo.getMaxLength();
        // A positive max length replaces any filters already on the content view with one length
        // filter; zero or less leaves them alone.
        if (maxLength > 0) {
            InputFilter[] filtsers = {new InputFilter.LengthFilter(maxLength)};
            contentView.setFilters(filtsers);
        }
        int contentTextColor = rowInfo.getContentTextColor();
        // A color of 0 means none is configured, so the view keeps its own text color.
        if (contentTextColor != 0) {
            contentView.setTextColor(contentTextColor);
        }
    }

    public void saveLastValue(final Object obj) {
        // Runs only when last-data display is on and the value is non-null. The write runs on the
        // form's executor under the form's config code followed by the row key, so "F1" and "name"
        // give "F1name".
        if (rowInfo.isShowLastData() && obj != null) {
            this.formView.getExecutorService().execute(new Runnable() {

                @Override
                public void run() {
                    String s_key = formView.getForm().getConfigCode() + getKey();
                    DbEditor.INSTANCE.putPromptly(s_key, obj);
                }
            });
        }
    }

    /**
     * activity返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 回调监听
     */
    public interface OnFormItemClickListner extends Serializable {
        void onClick(Context context, FormRow formRow, FormView formView);
    }

    public interface OnFormActivityResultListner extends Serializable {
        void onActivityResult(Context context, int requestCode, int resultCode, Intent data, FormRow formRow, FormView formView);
    }

    public void bind(FormView formView, AbstractRowInfo rowInfo) {
        // Must run before any other use of the row, because most methods read rowInfo and
        // formView; it also overwrites the id set by the constructor.
        this.formView = formView;
        this.rowInfo = rowInfo;
        this.id = rowInfo.getId();
        this.key = rowInfo.getKey();
        this.link = rowInfo.getLinkImp();
        // A link object from the config wins; otherwise one is made from the config's link type.
        if (this.link == null) {
            this.link = LinkFactory.create(rowInfo.getLinkType());
        }
    }

    @Override
    public void setParams(Map<String, String> params) {
        // Looks up the value under the config's receive key, and a missing or null value leaves
        // the row unchanged. A configured render function converts the text, with the current
        // view, before setValue.
        String key = rowInfo.fetchReceiveKey();
        String val = params.get(key);
        if (val != null) {
            IRenderFunction renderObj = rowInfo.getRender();
            this.setValue(renderObj != null ? renderObj.render(this.getView(), null, val) : val);
        }
    }

    @Override
    public void setContent(String content) {
        //不为空就设置值
        View view = this.getView();
        // A null view, or one that is neither a TextView nor a ContentSetter, ignores the content.
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setText(content);
            } else if (view instanceof ContentSetter) {
                ((ContentSetter) view).setContent(content);
            }
        }
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
        saveLastValue(value);
        // Linked rows announce each new value with this row's id, the config key and the value,
        // and the FormView delivers it to other rows through setLinkListener.
        if (rowInfo.isLink()) {
            LinkData lData = new LinkData();
            lData.setCode(this.id);
            lData.setTag(rowInfo.getKey());
            lData.setValue(value);
            formView.attachLinkListener(lData);
        }
    }

    @Override
    public void setLinkListener(LinkData lData) {
        // Hands link data from another row to this row's link handler; with no handler it is
        // ignored.
        if (this.link != null) {
            this.link.handleLinkMessage(this, lData);
        }
    }
}

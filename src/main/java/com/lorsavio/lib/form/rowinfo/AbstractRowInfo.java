package com.lorsavio.lib.form.rowinfo;

import android.text.TextUtils;

import com.lorsavio.lib.component.render.IRenderFunction;
import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.link.ILink;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.validator.ValidateInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by every row of the client-coded form: key and label, required and read-only
 * flags, how the value is submitted, looks (alignment, colours, margins, dividers), validators,
 * links to other rows and the row's listeners. Each subclass names its RowType, which chooses the
 * row that FormRowFactory builds. Plain values have bean setters, so SectionParser can also fill
 * a row info from a JSON schema.
 */
public abstract class AbstractRowInfo implements Serializable {
    private static final long serialVersionUID = -5306541986214767049L;

    //行id，Form.setSectionInfoList按顺序分配，也作为启动其它界面的请求码
    private int id;
    //字段名
    private String key;
    private String label;
    private String hint;
    private boolean required;
    private boolean readOnly;
    //必填为空时的提示
    private String emptyMsg;
    //是否提交
    private boolean canSubmit = true;
    //提交方式：0 单条数据，1 多条数据（表格），其它按表单类型区分
    private int submitType;
    //提交时使用的key，为空时使用key
    private String submitKey;
    //接收数据时使用的key，为空时使用key
    private String receiveKey;
    //所在Section的id（复制出的Section才设置）
    private int sectionid;
    //行下面是否显示分段
    private boolean showSegment;
    private boolean showDivider = true;
    private boolean showTopDivider;
    //是否记住上次的值
    private boolean showLastData;
    //提交成功后是否写入本地表
    private boolean syncToDb = true;
    //默认隐藏
    private boolean defaultHidden;
    private String defaultValue;
    private String defaultContent;
    private IRenderFunction render;
    private Row.OnFormItemClickListner itemClickListner;
    private Row.OnFormActivityResultListner activityResultListner;
    //值变化时是否通知其它行
    private boolean link;
    //处理联动消息的ILink实现类名
    private String linkType;
    private ILink linkImp;
    //内容对齐方式：0 靠右，1 标签灰色内容靠左，3 靠左，其它居中
    private int contentAlignType;
    //0表示不设置
    private int contentTextColor;
    //0表示不设置
    private float contentTextSize;
    private int labelColor;
    //0表示不限制
    private int maxLength;
    //负数表示不改变
    private int paddingTop = -1;
    private int paddingBottom = -1;
    //单位dp
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;
    private List<ValidateInfo> validateInfoList;

    protected boolean contentBold;
    protected int labelWidth;
    protected int contentWidth;

    public abstract RowType getRowType();

    /**
     * The key the row reads from received data: the receive key when set, else the row key.
     */
    public String fetchReceiveKey() {
        return TextUtils.isEmpty(receiveKey) ? key : receiveKey;
    }

    /**
     * The list is created on first add; checks run in the order added.
     */
    public void addValidateInfo(ValidateInfo info) {
        if (validateInfoList == null) {
            validateInfoList = new ArrayList<>();
        }
        validateInfoList.add(info);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getEmptyMsg() {
        return emptyMsg;
    }

    public void setEmptyMsg(String emptyMsg) {
        this.emptyMsg = emptyMsg;
    }

    public boolean isCanSubmit() {
        return canSubmit;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }

    public int getSubmitType() {
        return submitType;
    }

    public void setSubmitType(int submitType) {
        this.submitType = submitType;
    }

    public String getSubmitKey() {
        return submitKey;
    }

    public void setSubmitKey(String submitKey) {
        this.submitKey = submitKey;
    }

    public void setReceiveKey(String receiveKey) {
        this.receiveKey = receiveKey;
    }

    public int getSectionid() {
        return sectionid;
    }

    public void setSectionid(int sectionid) {
        this.sectionid = sectionid;
    }

    public boolean isShowSegment() {
        return showSegment;
    }

    public void setShowSegment(boolean showSegment) {
        this.showSegment = showSegment;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public boolean isShowTopDivider() {
        return showTopDivider;
    }

    public void setShowTopDivider(boolean showTopDivider) {
        this.showTopDivider = showTopDivider;
    }

    public boolean isShowLastData() {
        return showLastData;
    }

    public void setShowLastData(boolean showLastData) {
        this.showLastData = showLastData;
    }

    public boolean isSyncToDb() {
        return syncToDb;
    }

    public void setSyncToDb(boolean syncToDb) {
        this.syncToDb = syncToDb;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public void setDefaultHidden(boolean defaultHidden) {
        this.defaultHidden = defaultHidden;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultContent() {
        return defaultContent;
    }

    public void setDefaultContent(String defaultContent) {
        this.defaultContent = defaultContent;
    }

    /**
     * Turns received text into the value a row shows; null when the row takes the text as is.
     */
    public IRenderFunction getRender() {
        return render;
    }

    public Row.OnFormItemClickListner getItemClickListner() {
        return itemClickListner;
    }

    /**
     * A click listener replaces the row's own chooser.
     */
    public void setItemClickListner(Row.OnFormItemClickListner itemClickListner) {
        this.itemClickListner = itemClickListner;
    }

    public Row.OnFormActivityResultListner getActivityResultListner() {
        return activityResultListner;
    }

    /**
     * A result listener replaces the row's own result handling.
     */
    public void setActivityResultListner(Row.OnFormActivityResultListner activityResultListner) {
        this.activityResultListner = activityResultListner;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    /**
     * A link handler given in code; when null the row builds one from the link type.
     */
    public ILink getLinkImp() {
        return linkImp;
    }

    public int getContentAlignType() {
        return contentAlignType;
    }

    public void setContentAlignType(int contentAlignType) {
        this.contentAlignType = contentAlignType;
    }

    public int getContentTextColor() {
        return contentTextColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public float getContentTextSize() {
        return contentTextSize;
    }

    public void setContentTextSize(float contentTextSize) {
        this.contentTextSize = contentTextSize;
    }

    public boolean isContentBold() {
        return contentBold;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    /**
     * Null until a check is added or a list is set.
     */
    public List<ValidateInfo> getValidateInfoList() {
        return validateInfoList;
    }

    public void setValidateInfoList(List<ValidateInfo> validateInfoList) {
        this.validateInfoList = validateInfoList;
    }
}

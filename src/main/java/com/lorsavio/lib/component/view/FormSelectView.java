/*
 * A form row that shows a label and a chosen value, and lets the user pick that value from a list
 * activity opened for a result or from an options wheel shown in place. Each click binder installs
 * a debounced listener that does nothing while readOnly is set. Each binder also records the
 * request code, either when it binds or when the click starts the activity. The host then hands
 * its activity result to handleSelectResult or handleActivityResult. These accept only a result
 * with that code, store the returned id as the value, show the returned name and call the
 * OnSelectedListener.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.util.ValueView;
import com.lorsavio.form.view.topbar.GotoActionListener;
import com.lorsavio.form.view.topbar.SelectView;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.activity.SelectInfoActivity;
import com.lorsavio.lib.component.common.FormComponent;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.utils.DensityUtils;

import java.util.List;

public class FormSelectView extends LinearLayout implements FormComponent, ValueView, SelectView, ContentSetter {
    private String value;
    private String label;
    /**
     * Request code of the selection most recently bound or started here. A result is accepted only
     * when its code equals this field, so a later binding replaces an earlier one.
     */
    private int requestCode;
    private boolean canInputNew;
    /**
     * Package-private so the click listener classes in this package can read it. Every click
     * handler returns early while it is true.
     */
    boolean readOnly;
    /**
     * When true, getValue reports the shown text instead of the stored id.
     */
    private boolean submitNameValue = false;
    private String submitKey;
    private TextView labelView;
    private LinearLayout selectContainer;
    private TextView contentView;
    private TextView dividerView;
    private ImageView iconView;
    private TextView requiredView;
    private TextView rightButton;
    private OnSelectedListener listener;
    private OptionsPickerView<String> pickerView;
    /**
     * List behind the current picker wheel. The picker callback indexes into this field, not into
     * the list it was first built with.
     */
    private List<String> pickerData;
    private GotoActionListener gotoActionListener;
    /**
     * Kept so setOptions can pass it to the selection screen.
     */
    private String hint;

    public FormSelectView(Context context) {
        this(context, null);
    }

    public FormSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Inflates with attachToRoot true, so the layout's children become children of this row.
        // Every id looked up below must exist in that layout.
        LayoutInflater.from(context).inflate(R.layout.text_row_select, this, true);
        selectContainer = this.findViewById(R.id.select);
        requiredView = this.findViewById(R.id.isRequired);
        labelView = this.findViewById(R.id.text_label);
        contentView = this.findViewById(R.id.text_value);
        dividerView = this.findViewById(R.id.item_divider);
        iconView = this.findViewById(R.id.item_icon);
        rightButton = this.findViewById(R.id.rightBtn);
    }

    @Override
    public void setOptions(List<String> list, String label) {
        // A null or empty label binds nothing and leaves any earlier click binding in place.
        // Otherwise the label argument becomes the query key, and the row's own label and hint
        // fields become the title and hint. The id key is guid, the name key is name and the
        // request code is 999, so call setLabel and setHint first.
        if (!TextUtils.isEmpty(label)) {
            QueryInfo queryInfo = new QueryInfo.Builder(label).build();
            bindQueryClick(getContext(), queryInfo, "guid", "name", 999, this.label, hint, true);
        }
    }

    @Override
    public boolean handleSelectResult(int requestCode, int resultCode, Intent data, String formKey) {
        // All three must hold. A cancelled selection or a result for another request returns false
        // and changes nothing.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            String infoId = data.getStringExtra("infoid");
            String infoName = data.getStringExtra("infoname");
            String detailData = data.getStringExtra("RESULT_DATA");
            // Unlike handleActivityResult, this also posts the RESULT_DATA extra, tagged with
            // formKey, as a FormAssociatedEvent before the row is updated.
            EventBusUtil.postEvent(new FormAssociatedEvent(formKey, detailData));
            // setValue first shows the id as text, and setContent then replaces it with the name.
            // For id "17" and name "A", value is "17" and the row shows "A".
            setValue(infoId);
            setContent(infoName);
            if (listener != null) {
                listener.onSelected(infoId, infoName);
            }
            return true;
        }
        return false;
    }

    @Override
    public void setContentFromJson(JSONObject obj, String keyField) {
        if (obj != null) {
            // Only the shown text changes. The stored value is left as it was.
            String content = obj.getString(keyField);
            contentView.setText(content);
        }
    }

    public String getContent() {
        // Trimmed, so a content of " " reads as an empty string.
        return contentView.getText().toString().trim();
    }

    public TextView getContentView() {
        return contentView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    @Override
    public String getSubmitKey() {
        return submitKey;
    }

    public void startSelectForResult(Activity context, SelectViewRowInfo viewInfo, int requestCode) {
        // A null viewInfo returns before the request code is stored, so no result is matched
        // later.
        if (viewInfo == null) {
            return;
        }
        // Stored before launching so the returned result can be matched.
        this.requestCode = requestCode;
        Intent intent = new Intent(context, SelectInfoActivity.class);
        intent.putExtra("searchHint", viewInfo.getSearchHint());
        intent.putExtra("EXTRA_TITLE", viewInfo.getTitle());
        intent.putExtra("tableName", viewInfo.getTableName());
        intent.putExtra("nameKey", viewInfo.getNameKey());
        intent.putExtra("idKey", viewInfo.getIdKey());
        intent.putExtra("CODE", viewInfo.getModel());
        intent.putExtra("condition", viewInfo.getCondition());

        // The query info extra is attached only when a cloud model is configured.
        if (viewInfo.getCloudModel() != null) {
            QueryInfo queryInfo = new QueryInfo();
            queryInfo.setKey(viewInfo.getCloudModel());
            queryInfo.setConditions(viewInfo.getConditions());
            queryInfo.setParameters(viewInfo.getParameters());
            intent.putExtra("EXTRAKEY_QUERYINFO", queryInfo);
        }
        intent.putExtra("EXTRAKEY_ISGETDETAIL", viewInfo.isGetDetail());
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as startSelectActivity with isGetDetail false.
     */
    public void startSelect(Activity context, String tableName, String idKey, String nameKey, String condition, int requestCode, String title) {
        startSelectActivity(context, tableName, idKey, nameKey, condition, requestCode, title, false);
    }

    public void startSelectActivity(Activity context, String tableName, String idKey, String nameKey, String condition, int requestCode, String title, boolean isGetDetail) {
        this.requestCode = requestCode;
        SelectInfoActivity.startWithTable(context, tableName, idKey, nameKey, condition, requestCode, title, isGetDetail);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            String infoId = data.getStringExtra("infoid");
            String infoName = data.getStringExtra("infoname");
            setValue(infoId);
            setContent(infoName);
            if (listener != null) {
                listener.onSelected(infoId, infoName);
            }

            return true;
        }
        return false;
    }

    /**
     * Unlike bindQueryClick, the request code is stored only when a click actually starts the
     * activity.
     */
    public void bindSelectClick(Activity context, String tableName, String idKey, String nameKey, String condition, Integer requestCode, String title, boolean isGetDetail) {
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (readOnly) {
                    return;
                }
                startSelectActivity(context, tableName, idKey, nameKey, condition, requestCode, title, isGetDetail);
            }
        });
    }

    public void bindQueryClick(Context context, QueryInfo queryInfo, String idKey, String nameKey, Integer requestCode, String title, String hint, boolean isGetDetail) {
        // Stored at bind time, so results for this code are accepted even before any click.
        this.requestCode = requestCode;
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (readOnly) {
                    return;
                }
                // With a gotoActionListener, the intent also carries the hint, canInputNew and the
                // current shown text, and the listener launches it. Otherwise
                // SelectInfoActivity.start launches directly without those values.
                if (gotoActionListener != null) {
                    Intent intent = SelectInfoActivity.createIntent(context, queryInfo, idKey, nameKey, title, hint, isGetDetail, canInputNew, getContent());
                    gotoActionListener.gotoAction(intent, requestCode);
                } else {
                    SelectInfoActivity.start(context, queryInfo, idKey, nameKey, requestCode, title);
                }
            }
        });
    }

    public void showOptionsPicker(Activity context, String title, List<String> dataList) {
        // A null or empty list shows an error toast and leaves the value untouched.
        if (dataList != null && !dataList.isEmpty()) {
            OptionsPickerBuilder pickerBuilder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    // options1 is the index in the first column. Value and content both become the
                    // chosen string, and the listener receives it as both id and name.
                    String content = pickerData.get(options1);
                    setValue(content);
                    setContent(content);
                    if (null != listener) {
                        listener.onSelected(content, content);
                    }
                }
            });
            pickerBuilder.setTitleText(title);
            pickerBuilder.setCyclic(false, false, false);

            // The picker is built only on the first call. Later builders, with their title and
            // callback, are not used; setPicker swaps in the new list.
            if (pickerView == null) {
                pickerView = pickerBuilder.build();
            }
            pickerData = dataList;
            pickerView.setPicker(dataList);
            // The isShowing check avoids showing the picker twice. The soft keyboard is hidden
            // before the wheel appears.
            if (!pickerView.isShowing()) {
                CommonTools.hideSoftInput(context);
                pickerView.show();
            }
        } else {
            CommonTools.showErrorToast(context, "无数据");
        }
    }

    public void setContainerLeftMargin() {
        LayoutParams params = (LayoutParams) selectContainer.getLayoutParams();
        // 6dp is converted to pixels for the current screen density.
        params.leftMargin = DensityUtils.dpToPx(getContext(), 6.0F);
        selectContainer.setLayoutParams(params);
    }

    /**
     * The label width follows its text instead of a weight, and the content is left-aligned. The
     * icon and the required mark are set to GONE, so they take no space.
     */
    public void setCompactLayout() {
        labelView.setMaxWidth(Integer.MAX_VALUE);
        LayoutParams labelParams = (LayoutParams) labelView.getLayoutParams();
        labelParams.weight = 0;
        labelParams.width = LayoutParams.WRAP_CONTENT;
        labelView.setLayoutParams(labelParams);
        contentView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        iconView.setVisibility(GONE);
        requiredView.setVisibility(GONE);
    }

    public void setArrowLayout() {
        labelView.setMaxWidth(Integer.MAX_VALUE);
        LayoutParams labelParams = (LayoutParams) labelView.getLayoutParams();
        labelParams.weight = 0;
        labelParams.width = LayoutParams.WRAP_CONTENT;
        labelView.setLayoutParams(labelParams);
        contentView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        contentView.setTextColor(getContext().getResources().getColor(R.color.text_gray));
        // A single space hides the hint, because a TextView shows its hint only when its text is
        // empty.
        contentView.setText(" ");
        iconView.setImageResource(R.drawable.arrow_right_black);
        requiredView.setVisibility(GONE);
        setDividerMargin(0);
    }

    @Override
    public void setCanInputNew(boolean canInputNew) {
        this.canInputNew = canInputNew;
    }

    @Override
    public void setContent(String content) {
        // A null content is shown as empty text.
        if (TextUtils.isEmpty(content)) {
            contentView.setText("");
        } else {
            contentView.setText(content);
        }
    }

    /**
     * The same margin in pixels is applied to both sides.
     */
    public void setDividerMargin(int marginLeft) {
        LayoutParams params = (LayoutParams) dividerView.getLayoutParams();
        params.leftMargin = marginLeft;
        params.rightMargin = marginLeft;
        dividerView.setLayoutParams(params);
    }

    public void setDividerViewVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    @Override
    public void setGotoActionListener(GotoActionListener listener) {
        this.gotoActionListener = listener;
    }

    @Override
    public void setHint(String hint) {
        // setOptions reads this field, so set it before calling setOptions for it to reach the
        // selection screen.
        this.hint = hint;
        contentView.setHint(hint);
    }

    public void setIconView(int iconResId) {
        iconView.setImageResource(iconResId);
        iconView.setVisibility(VISIBLE);
    }

    public void setIconViewVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        iconView.setVisibility(visibility);
    }

    @Override
    public void setLabel(String label) {
        // setOptions uses this field as the selection screen title.
        this.label = label;
        labelView.setText(label);
    }

    public void setListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only the content view's state changes here. The row's click handlers are blocked by the
        // field instead.
        this.readOnly = readOnly;
        if (readOnly) {
            contentView.setEnabled(false);
            contentView.setFocusableInTouchMode(false);
            contentView.setFocusable(false);
            contentView.setClickable(false);
        } else {
            contentView.setEnabled(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setFocusable(true);
            contentView.setClickable(true);
        }
    }

    @Override
    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space in the layout, whereas setCompactLayout uses GONE.
            requiredView.setVisibility(INVISIBLE);
        }
    }

    public void setSubmitKey(String key) {
        this.submitKey = key;
    }

    public void setSubmitNameValue(boolean flag) {
        this.submitNameValue = flag;
    }

    @Override
    public void setValue(Object value) {
        // Anything that is not a String, null included, stores an empty value while the content
        // still shows its String.valueOf text. For an Integer 5, the value is "" and the row shows
        // "5".
        if (value instanceof String) {
            this.value = (String) value;
        } else {
            this.value = "";
        }
        setContent(String.valueOf(value));
    }

    @Override
    public String getValue() {
        // With submitNameValue set, the trimmed shown text is submitted instead of the stored id.
        if (submitNameValue) {
            return getContent();
        }

        return value;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Receives the selected id and name. The picker path passes the same string for both.
     */
    public interface OnSelectedListener {
        void onSelected(String id, String name);
    }

}

/*
 * Single-choice field built in code: an optional label (a red asterisk when required, then the
 * text) and a container holding rows of RadioButtons, one per IdName option. The buttons are not
 * in a RadioGroup. Every click and every programmatic choice goes through check(), which records
 * selectId, sets each button's checked state and calls the listener when the id changed.
 * buildRadios rebuilds the buttons whenever the data, column count or button size changes, and
 * selectId carries the choice across rebuilds. uiMode 1 puts the label to the left of the options;
 * any other value stacks them.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsavio.base.bean.IdName;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选控件:一个标签加一组单选按钮(按列数分行排列),同一时间只有一项选中。
 * 子控件在代码中创建,不用布局文件。
 * uiMode 为 1 时标签在左、选项在右(表单行样式);其他值时标签在上、选项在下。
 */
public class SingleRadioView extends LinearLayout {

    /**
     * 选中项变化的回调,参数为选中项的 id
     */
    public interface OnCheckedListener {
        void onChecked(String id);
    }

    private final LinearLayout labelLayout;
    private final TextView requiredView;
    private final TextView labelView;
    private final LinearLayout radioContainer;

    private final List<IdName> dataList = new ArrayList<>();
    private final List<RadioButton> radioButtons = new ArrayList<>();
    /**
     * Id of the chosen option. It is kept when the data is replaced, so a new list with the same
     * id shows that option checked again.
     */
    private String selectId;
    private OnCheckedListener checkedListener;
    private boolean readOnly;
    private int uiMode;
    /** 每行的选项数,小于等于 0 时全部放在一行 */
    private int columnCount;
    /** 选项宽高(dp),小于等于 0 时按内容 */
    private int radioWidth = -1;
    private int radioHeight = -1;
    /** 选项文字大小(sp),小于等于 0 时用默认大小 */
    private float textSize;

    public SingleRadioView(Context context) {
        this(context, null);
    }

    public SingleRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = dp(10);
        setPadding(padding, padding / 2, padding, padding / 2);

        labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(HORIZONTAL);
        labelLayout.setGravity(Gravity.CENTER_VERTICAL);
        requiredView = new TextView(context);
        requiredView.setText("*");
        requiredView.setTextColor(Color.RED);
        requiredView.setVisibility(GONE);
        labelView = new TextView(context);
        labelView.setTextColor(0xff333333);
        labelLayout.addView(requiredView);
        labelLayout.addView(labelView);
        // Hidden until setLabel gets non-empty text.
        labelLayout.setVisibility(GONE);

        radioContainer = new LinearLayout(context);
        radioContainer.setOrientation(VERTICAL);

        addView(labelLayout);
        addView(radioContainer);
        // Runs after both children are added, because it replaces their layout params.
        applyUiMode();
    }

    /**
     * 选项数据,显示 name,选中时回调 id
     */
    public void setData(List<IdName> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        buildRadios();
    }

    /**
     * 以逗号分隔的选项,每项的 id 与显示名相同,如 "正式,测试"
     */
    public void setData(String names) {
        List<IdName> data = new ArrayList<>();
        if (!TextUtils.isEmpty(names)) {
            // Each comma-separated piece becomes one option; e.g. "A,,B" gives three options, the
            // middle one with an empty id and name.
            for (String name : names.split(",")) {
                IdName idName = new IdName();
                idName.setId(name);
                idName.setName(name);
                data.add(idName);
            }
        }
        setData(data);
    }

    /**
     * 选中 id 对应的项;选中项有变化时回调 OnCheckedListener
     */
    public void setCheckedById(String id) {
        for (int i = 0; i < dataList.size(); i++) {
            // The first option with an equal id is chosen; when none matches, the current choice
            // stays as it is.
            if (TextUtils.equals(dataList.get(i).getId(), id)) {
                check(i);
                return;
            }
        }
    }

    /**
     * 选中显示名为 value 的项;选中项有变化时回调 OnCheckedListener
     */
    public void setSelectedValue(String value) {
        for (int i = 0; i < dataList.size(); i++) {
            // Matches on the shown name; the first match is chosen, and no match leaves the choice
            // unchanged.
            if (TextUtils.equals(dataList.get(i).getName(), value)) {
                check(i);
                return;
            }
        }
    }

    /**
     * 选中项的 id,没有选中时为 null
     */
    public String getSelectId() {
        return selectId;
    }

    public void setCheckedListener(OnCheckedListener listener) {
        this.checkedListener = listener;
    }

    public void setLabel(String label) {
        labelView.setText(label);
        labelLayout.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    public void setRequired(boolean required) {
        requiredView.setVisibility(required ? VISIBLE : GONE);
    }

    /**
     * 只读时点击选项不改变选中项
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        for (RadioButton button : radioButtons) {
            // An unclickable button ignores taps, so neither its own toggle nor check() runs;
            // setCheckedById and setSelectedValue still change the choice.
            button.setClickable(!readOnly);
        }
    }

    public void setUiMode(int uiMode) {
        this.uiMode = uiMode;
        // Only orientation and layout params change; the buttons are kept.
        applyUiMode();
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        buildRadios();
    }

    public void setRadioWidth(int widthDp) {
        this.radioWidth = widthDp;
        buildRadios();
    }

    public void setRadioHeight(int heightDp) {
        this.radioHeight = heightDp;
        buildRadios();
    }

    public void setTextSize(float sp) {
        this.textSize = sp;
        // The size applies to the label and asterisk as well as the buttons, and buildRadios
        // reuses it for new buttons when it is above 0.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        requiredView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        for (RadioButton button : radioButtons) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    private void applyUiMode() {
        LayoutParams labelParams;
        LayoutParams radioParams;
        if (uiMode == 1) {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.rightMargin = dp(10);
            // Zero width with weight 1 lets the options take the width left beside the label.
            radioParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        } else {
            setOrientation(VERTICAL);
            setGravity(Gravity.NO_GRAVITY);
            labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labelParams.bottomMargin = dp(5);
            radioParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        labelLayout.setLayoutParams(labelParams);
        radioContainer.setLayoutParams(radioParams);
    }

    /**
     * 按当前数据、列数和尺寸重建选项,保留原选中项
     */
    private void buildRadios() {
        radioContainer.removeAllViews();
        radioButtons.clear();
        // Without a positive column count, every option goes in one row.
        int perRow = columnCount > 0 ? columnCount : Math.max(dataList.size(), 1);
        LinearLayout row = null;
        for (int i = 0; i < dataList.size(); i++) {
            // A new row starts at each multiple of perRow; e.g. 5 options with 2 columns give rows
            // of 2, 2 and 1.
            if (i % perRow == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                radioContainer.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            IdName item = dataList.get(i);
            RadioButton button = new RadioButton(getContext());
            button.setText(item.getName());
            button.setGravity(Gravity.CENTER_VERTICAL);
            if (textSize > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            // The checked state comes from selectId, so a rebuild keeps the current choice.
            button.setChecked(selectId != null && TextUtils.equals(selectId, item.getId()));
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through check(), so the other buttons, which share no RadioGroup, get
                    // unchecked.
                    check(index);
                }
            });
            button.setClickable(!readOnly);
            // Sizes are in dp and converted here; 0 or less means wrap content.
            int width = radioWidth > 0 ? dp(radioWidth) : LayoutParams.WRAP_CONTENT;
            int height = radioHeight > 0 ? dp(radioHeight) : LayoutParams.WRAP_CONTENT;
            LayoutParams params = new LayoutParams(width, height);
            params.rightMargin = dp(5);
            row.addView(button, params);
            radioButtons.add(button);
        }
    }

    private void check(int index) {
        String id = dataList.get(index).getId();
        // Choosing the id that is already chosen still re-applies the button states but does not
        // call the listener.
        boolean changed = !TextUtils.equals(selectId, id);
        selectId = id;
        for (int i = 0; i < radioButtons.size(); i++) {
            // Only the button at index stays checked.
            radioButtons.get(i).setChecked(i == index);
        }
        if (changed && checkedListener != null) {
            checkedListener.onChecked(id);
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, e.g. 5 dp at density 2.75 is 13.75 + 0.5, so 14 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

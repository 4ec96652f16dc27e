/*
 * Pairs two FormDateView fields into a date range. initView stacks the start field, a divider and
 * the end field vertically, and gives each field a before-select check that compares the pick with
 * the other field's current date. Each public setter passes one setting to both fields, so type,
 * submit format, limits and required state stay the same on both sides. getValue joins the two
 * submitted values with a comma, and setValue and setContent split that text back into one value
 * per side.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;

import java.util.Date;

/**
 * A start date and an end date, one FormDateView each, with a divider between. A pick that would
 * put the end before the start is refused. Both fields share type, submit type, range and
 * read-only state.
 */
public class FormDateQuantumView extends LinearLayout implements ValueView {
    private FormDateView startView;
    private FormDateView endView;

    public FormDateQuantumView(Context context) {
        this(context, null);
    }

    public FormDateQuantumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context) {
        setOrientation(VERTICAL);
        LayoutParams itemParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startView = new FormDateView(context);
        endView = new FormDateView(context);
        startView.setLabel("开始时间");
        endView.setLabel("结束时间");
        addView(startView, itemParams);
        // The divider's height comes from a dimension resource and is set through the params it is
        // added with.
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.form_divider_height_small);
        addView(LayoutInflater.from(context).inflate(R.layout.form_divider_small_layout, this, false),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
        addView(endView, itemParams);

        // Returning false refuses the pick. The check runs only when an end is set, and after() is
        // strict, so a start on the same instant as the end passes.
        startView.setListener2(new FormDateView.BeforeDateSelectListener() {
            @Override
            public boolean beforeDateSelect(Date date, String dateStr) {
                Date end = endView.getDate();
                if (end != null && date.after(end)) {
                    CommonTools.showErrorToast(context, "开始时间不能晚于结束时间！");
                    return false;
                }
                return true;
            }
        });
        // This is the start check turned round: an end on the same instant as the start passes,
        // and an earlier end is refused with a toast.
        endView.setListener2(new FormDateView.BeforeDateSelectListener() {
            @Override
            public boolean beforeDateSelect(Date date, String dateStr) {
                Date start = startView.getDate();
                if (start != null && date.before(start)) {
                    CommonTools.showErrorToast(context, "结束时间不能早于开始时间！");
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * An empty label keeps the default (开始时间 / 结束时间).
     */
    public void setLabels(String startLabel, String endLabel) {
        if (!TextUtils.isEmpty(startLabel)) {
            startView.setLabel(startLabel);
        }
        if (!TextUtils.isEmpty(endLabel)) {
            endView.setLabel(endLabel);
        }
    }

    public void setRequired(boolean required) {
        startView.setRequired(required);
        endView.setRequired(required);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        startView.setReadOnly(readOnly);
        endView.setReadOnly(readOnly);
    }

    /**
     * 显示和选择的时间类型
     */
    public void setType(FormDateView.Type type) {
        startView.setType(type);
        endView.setType(type);
    }

    /**
     * 服务器提交类型
     */
    public void setSubmitType(FormDateView.Type submitType) {
        startView.setSubmitType(submitType);
        endView.setSubmitType(submitType);
    }

    /**
     * Both fields get the same limits. Any order between the two dates comes only from the
     * before-select listeners.
     */
    public void setMinTimeMills(long minTimeMills) {
        startView.setMinTimeMills(minTimeMills);
        endView.setMinTimeMills(minTimeMills);
    }

    public void setMaxTimeMills(long maxTimeMills) {
        startView.setMaxTimeMills(maxTimeMills);
        endView.setMaxTimeMills(maxTimeMills);
    }

    /**
     * Sets both dates to the same day, in the display format.
     */
    public void setDateStr(String dateStr) {
        startView.setDateStr(dateStr);
        endView.setDateStr(dateStr);
    }

    /**
     * Values as submitted (the submit format when one is set); null or empty clears that side.
     */
    public void setDates(String start, String end) {
        setSide(startView, start);
        setSide(endView, end);
    }

    private void setSide(FormDateView view, String value) {
        if (TextUtils.isEmpty(value)) {
            view.setDate(null);
        } else {
            view.setValue(value);
        }
    }

    /**
     * The cast relies on FormDateView.getValue giving a String or null.
     */
    public String getFormatStartDate() {
        return (String) startView.getValue();
    }

    public String getFormatEndDate() {
        return (String) endView.getValue();
    }

    /**
     * "start,end" in the submit format, or null unless both are set.
     */
    @Override
    public Object getValue() {
        String start = getFormatStartDate();
        String end = getFormatEndDate();
        // A half-filled range gives null, for example a start that is set with an empty end.
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
            return null;
        }
        return start + "," + end;
    }

    /**
     * Takes "start,end" as getValue gives it.
     */
    @Override
    public void setValue(Object value) {
        // A value that is not a String is ignored and leaves both dates as they are.
        if (value instanceof String) {
            setContent((String) value);
        }
    }

    @Override
    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            setDates(null, null);
            return;
        }
        // The limit of 2 splits only at the first comma, so any further comma stays in the end
        // part. Text without a comma sets the start and clears the end.
        String[] parts = content.split(",", 2);
        setDates(parts[0], parts.length > 1 ? parts[1] : null);
    }
}

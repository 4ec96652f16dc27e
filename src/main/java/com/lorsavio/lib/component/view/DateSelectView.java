/*
 * DateSelectView is a form row with an icon, a label, a required marker, a value text and a
 * divider; tapping the value opens a wheel date picker from the pickerview library. A pick is cut
 * down to the precision of the current type's format, then checked against the past and future
 * flags, the min/max bounds and an optional veto listener. After that it is stored in date and
 * dateStr, shown with an optional suffix, and reported to the select listener. The type should be
 * set before dates are set, because setDate and setDateStr both format with it.
 * DateSelectDialogParam holds the same picker settings outside the view.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.render.ContentSetter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateSelectView extends LinearLayout implements ContentSetter {
    private Context context;
    private ImageView leftIcon;
    private TextView rowLabel;
    private TextView contentView;
    private TextView divider;
    private TextView isRequiredView;
    private View selectView;
    /**
     * Holds the selection cut down to the type's precision, or null when empty; dateStr is its
     * formatted text, and "" when empty.
     */
    private Date date;
    private String dateStr;
    private OnDateSelectListener listener;
    private BeforeDateSelectListener listener2;
    /**
     * Shown after dateStr in the value text; a null suffix is replaced with "" the first time the
     * text is written.
     */
    private String suffixContent;
    /**
     * Used only as the picker's opening position while no date is selected; set through
     * setDefaultDate.
     */
    private Date curDate;
    private DateTimeSelectionView.Type type = DateTimeSelectionView.Type.YEAR_MONTH_DAY;
    private boolean canSelectPastDate=true;
    private boolean canSelectFutureDate=true;
    private boolean canModify = true;
    /**
     * Zero, the default, means no bound on that side.
     */
    private long minTimeMills;
    private long maxTimeMills;

    /**
     * Returns the shown text including any suffix, which can differ from getDateStr.
     */
    public String getContent() {
        return contentView.getText().toString();
    }

    public DateSelectView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DateSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.text_row_select, this);
        selectView = findViewById(R.id.select);
        isRequiredView = (TextView) findViewById(R.id.isRequired);
        rowLabel = (TextView) findViewById(R.id.text_label);
        contentView = (TextView) findViewById(R.id.text_value);
        divider = (TextView) findViewById(R.id.item_divider);
        leftIcon = (ImageView) findViewById(R.id.item_icon);

        // INVISIBLE keeps the marker's space in the layout, unlike hideRequired, which uses GONE.
        isRequiredView.setVisibility(View.INVISIBLE);

        // A new row starts filled with the current time, so it is not empty until setDate(null) or
        // setDateStr with empty text is called.
        setDate(Calendar.getInstance().getTime());

        //设置弹出选择窗口
        contentView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // A read-only row ignores taps, so no picker opens.
                if (!canModify) {
                    return;
                }
                showDatePickerView();
            }

        });
    }

    private void showDatePickerView() {
        // The soft keyboard is hidden before the picker shows so it does not cover the wheels.
        CommonTools.hideSoftInput(context);
        TimePickerBuilder pickerView = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                //按当前类型的格式截断所选时间
                String selectTime = DateTimeSelectionView.createFormat(type).format(date);
                try {
                    date = DateTimeSelectionView.createFormat(type).parse(selectTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // This local curDate hides the field of the same name; the default date plays no
                // part in these checks.
                if (!canSelectPastDate||!canSelectFutureDate) {
                    Date curDate = Calendar.getInstance().getTime();
                    try {
                        String curDateStr = DateTimeSelectionView.createFormat(type).format(curDate);
                        curDate = DateTimeSelectionView.createFormat(type).parse(curDateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (!canSelectPastDate) {
                        if (date.before(curDate)) {
                            CommonTools.showErrorToast(context, "不能选择过去的时间！");
                            return;
                        }
                    }

                    if (!canSelectFutureDate) {
                        if (date.after(curDate)) {
                            CommonTools.showErrorToast(context, "不能选择未来的时间！");
                            return;
                        }
                    }
                }

                long millis=date.getTime();
                if(minTimeMills>0&&millis<minTimeMills){
                    CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                    return;
                }

                if(maxTimeMills>0&&millis>maxTimeMills){
                    CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                    return;
                }

                // A false return leaves the stored date, its text and the shown text as they were.
                if(listener2!=null&&!listener2.beforeDateSelect(date,selectTime)){
                    return;
                }

                // The qualified name is needed because the callback's date parameter hides the
                // field.
                DateSelectView.this.date = date;
                dateStr = DateTimeSelectionView.createFormat(type).format(date);
                // A null suffix would otherwise show up as the text "null" after the date.
                if (TextUtils.isEmpty(suffixContent)) {
                    suffixContent = "";
                }

                contentView.setText(dateStr + suffixContent);
                if (listener != null) {
                    listener.onDateSelect(date, dateStr);
                }
            }
        });
        pickerView.isCyclic(false);

        // Only the year is changed, so the month, day and time come from the current moment and
        // both ends of the range fall on today's date in those years.
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, 1949);

        Calendar endDate = Calendar.getInstance();
        endDate.set(Calendar.YEAR, 2100);

        pickerView.setRangDate(startDate, endDate);
        // Picks which wheels the picker shows, so the user can only set the fields that the type
        // keeps.
        pickerView.setType(DateTimeSelectionView.getDateFieldFlags(type));
        // The opening position is chosen in order: the selected date, then the default date, then
        // now.
        if (this.date != null) {
            Calendar calDate = Calendar.getInstance();
            calDate.setTime(this.date);
            pickerView.setDate(calDate);
        } else {
            if (this.curDate != null) {
                Calendar calCurDate = Calendar.getInstance();
                calCurDate.setTime(curDate);
                pickerView.setDate(calCurDate);
            } else {
                pickerView.setDate(Calendar.getInstance());
            }
        }
        // A new picker is built on every tap, so setting changes made between taps take effect the
        // next time it opens.
        pickerView.build().show();
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns 0 when no date is selected.
     */
    public long getDateMills() {
        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    public String getDateStr() {
        return dateStr;
    }

    public boolean isDateEmpty() {
        if (date == null) {
            return true;
        }
        return false;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
        // The hint shows only when the value text is empty.
        if (canModify) {
            contentView.setHint("点击选择");
        } else {
            contentView.setHint("");
        }
    }

    public void setCanSelectFutureDate(boolean canSelectFutureDate) {
        this.canSelectFutureDate = canSelectFutureDate;
    }

    public void setCanSelectPastDate(boolean canSelectPastDate) {
        this.canSelectPastDate = canSelectPastDate;
    }

    @Override
    public void setContent(String content) {
        if (TextUtils.isEmpty(suffixContent)) {
            suffixContent = "";
        }

        contentView.setText(content + suffixContent);
    }

    /**
     * Stores the date cut down by format and parse, like a pick from the picker, but skips every
     * check and does not call either listener; a null date clears the row.
     */
    public void setDate(Date date) {
        try {
            SimpleDateFormat sdf = DateTimeSelectionView.createFormat(type);
            if (date == null) {
                dateStr = "";
                this.date = null;
            } else {
                dateStr = sdf.format(date);
                this.date = sdf.parse(dateStr);
            }

            if (TextUtils.isEmpty(suffixContent)) {
                suffixContent = "";
            }

            contentView.setText(dateStr + suffixContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text clears the row; text that the current type's format cannot parse is logged and
     * leaves the previous selection unchanged.
     */
    public void setDateStr(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            contentView.setText("");
            date=null;
            this.dateStr = "";
            return;
        }

        SimpleDateFormat sdf = DateTimeSelectionView.createFormat(type);
        try {
            setDate(sdf.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setDefaultDate(Date defaultDate) {
        curDate = defaultDate;
    }

    public void setDividerMargin(int margin) {
        // LayoutParams resolves to LinearLayout.LayoutParams here, so the cast works only while
        // the divider's parent is a LinearLayout.
        LayoutParams params = (LayoutParams) divider.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        divider.setLayoutParams(params);
    }

    public void setDividerViewVisible(boolean visible) {
        if (visible) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(GONE);
        }
    }

    public void setLabel(String label) {
        rowLabel.setText(label);
    }

    public void setListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public void setListener2(BeforeDateSelectListener listener2) {
        this.listener2 = listener2;
    }

    public void setMaxTimeMills(long maxTimeMills) {
        this.maxTimeMills = maxTimeMills;
    }

    public void setMinTimeMills(long minTimeMills) {
        this.minTimeMills = minTimeMills;
    }

    public void setReadOnly(boolean readOnly) {
        // Just the reverse of setCanModify, including its hint change.
        setCanModify(!readOnly);
    }

    public void setRequired(boolean required) {
        if (required) {
            isRequiredView.setVisibility(VISIBLE);
        } else {
            isRequiredView.setVisibility(INVISIBLE);
        }
    }

    public void hideRequired(){
        isRequiredView.setVisibility(GONE);
    }

    public void setSuffixContent(String suffixContent) {
        this.suffixContent = suffixContent;
    }

    /**
     * Cuts down and reshows the stored date with the new format; switching to a finer type does
     * not bring back fields already dropped.
     */
    public void setType(DateTimeSelectionView.Type type) {
        this.type = type;
        setDate(date);
    }

    /**
     * Leaves the stored date and the shown text in the old format until the next setDate or pick.
     */
    public void setTypeOnly(DateTimeSelectionView.Type type) {
        this.type = type;
    }

    /**
     * Defaults match the view's own: day precision, past and future allowed, and zero bounds,
     * which means no limit.
     */
    public static class DateSelectDialogParam {
        private DateTimeSelectionView.Type type=DateTimeSelectionView.Type.YEAR_MONTH_DAY;
        private boolean canSelectPastDate=true;
        private boolean canSelectFutureDate=true;
        private OnDateSelectListener listener;
        private BeforeDateSelectListener listener2;
        private long minTimeMills=0;
        private long maxTimeMills=0;

        public OnDateSelectListener getListener() {
            return listener;
        }

        public BeforeDateSelectListener getListener2() {
            return listener2;
        }

        public long getMaxTimeMills() {
            return maxTimeMills;
        }

        public long getMinTimeMills() {
            return minTimeMills;
        }

        public DateTimeSelectionView.Type getType() {
            return type;
        }

        public boolean isCanSelectFutureDate() {
            return canSelectFutureDate;
        }

        public boolean isCanSelectPastDate() {
            return canSelectPastDate;
        }

        public void setCanSelectFutureDate(boolean canSelectFutureDate) {
            this.canSelectFutureDate = canSelectFutureDate;
        }

        public void setCanSelectPastDate(boolean canSelectPastDate) {
            this.canSelectPastDate = canSelectPastDate;
        }

        public void setListener(OnDateSelectListener listener) {
            this.listener = listener;
        }

        public void setListener2(BeforeDateSelectListener listener2) {
            this.listener2 = listener2;
        }

        public void setMaxTimeMills(long maxTimeMills) {
            this.maxTimeMills = maxTimeMills;
        }

        public void setMinTimeMills(long minTimeMills) {
            this.minTimeMills = minTimeMills;
        }

        public void setType(DateTimeSelectionView.Type type) {
            this.type = type;
        }
    }

    public interface BeforeDateSelectListener {
        /**
         * 用户选择日期后
         * @param date 用户选择的时间
         * @return true继续执行正常流程，false中断正常流程
         */
        boolean beforeDateSelect(Date date,String dateStr);
    }

    /**
     * dateStr is the formatted date without the suffix; this is not called for setDate or
     * setDateStr.
     */
    public interface OnDateSelectListener {
        /**
         * 用户选择日期后执行的callback
         * @param date
         * @param dateStr
         */
        void onDateSelect(Date date,String dateStr);
    }
}

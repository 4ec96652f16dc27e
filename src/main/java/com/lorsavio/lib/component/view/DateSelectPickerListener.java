/*
 * DateSelectPickerListener is a picker callback that checks a chosen time and passes it on without
 * touching any view. It cuts the picked Date down to the precision of the format for type, then
 * rejects it with an error toast if a past or future restriction or the min/max bounds fail. An
 * optional veto listener is asked next, and only then is the result listener given the cut-down
 * date and its text. All settings are final fields fixed when the object is built.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.util.CommonTools;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

final class DateSelectPickerListener implements OnTimeSelectListener {
    final DateTimeSelectionView.Type type;
    final boolean canSelectPastDate;
    final boolean canSelectFutureDate;
    final Context context;
    /**
     * Both bounds are epoch milliseconds compared against the cut-down selection; a value of zero
     * or below turns that bound off.
     */
    final long minTimeMills;
    final long maxTimeMills;
    final DateSelectView.BeforeDateSelectListener beforeListener;
    final DateSelectView.OnDateSelectListener listener;

    DateSelectPickerListener(DateTimeSelectionView.Type type, boolean canSelectPastDate, boolean canSelectFutureDate, Context context, long minTimeMills, long maxTimeMills, DateSelectView.BeforeDateSelectListener beforeListener,DateSelectView.OnDateSelectListener listener) {
        this.type = type;
        this.canSelectPastDate = canSelectPastDate;
        this.canSelectFutureDate = canSelectFutureDate;
        this.context = context;
        this.minTimeMills = minTimeMills;
        this.maxTimeMills = maxTimeMills;
        this.beforeListener = beforeListener;
        this.listener = listener;
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        // Formatting and parsing back drops every field finer than the format for type, so later
        // comparisons ignore them; if parsing fails, the stack trace is printed and the uncut date
        // is kept.
        String selectTime = DateTimeSelectionView.createFormat(type).format(date);
        try {
            date = DateTimeSelectionView.createFormat(type).parse(selectTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The current time is read and cut down the same way only when one of the two restrictions
        // is active.
        if (!canSelectPastDate||!canSelectFutureDate) {
            Date curDate = Calendar.getInstance().getTime();
            try {
                String curDateStr = DateTimeSelectionView.createFormat(type).format(curDate);
                curDate = DateTimeSelectionView.createFormat(type).parse(curDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Because both sides are cut down, a moment earlier on the current unit still counts
            // as equal; for example, if the format keeps only the day, picking today at 08:00 at
            // 15:00 passes the past check.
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

        // A false return stops the flow with no toast, so the veto listener must give any feedback
        // itself.
        if(beforeListener!=null&&!beforeListener.beforeDateSelect(date,selectTime)){
            return;
        }

        // After a successful parse this is the same text as selectTime, since both come from the
        // same format.
        String dateStr = DateTimeSelectionView.createFormat(type).format(date);
        if (listener != null) {
            listener.onDateSelect(date, dateStr);
        }
    }
}

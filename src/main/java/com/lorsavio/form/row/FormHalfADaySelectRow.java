package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import com.lorsavio.form.bean.FormHalfADaySelectRowInfo;
import com.lorsavio.form.view.FormHalfADaySelectView;

import java.util.Date;

/**
 * "HalfADaySelectView" row: a day plus 上午/下午, submitted as "yyyy-MM-dd 上午" (only the day when
 * half-days are ignored).
 */
public class FormHalfADaySelectRow extends Row {
    private FormHalfADaySelectView view;

    @Override
    public View createView(Context context) {
        view = new FormHalfADaySelectView(context);
        if (rowInfo != null) {
            view.setLabel(rowInfo.getLabel());
            view.setRequired(rowInfo.isRequired());
            view.setReadOnly(rowInfo.isReadonly());
            if (rowInfo instanceof FormHalfADaySelectRowInfo) {
                FormHalfADaySelectRowInfo info = (FormHalfADaySelectRowInfo) rowInfo;
                view.setHint(info.getPlaceholder());
                view.setHalfADayItemsStr(info.getHalfADayItems());
                view.setIgnoreHalfValue(info.isIgnoreHalfValue());
            }
        }
        view.setListener(new FormHalfADaySelectView.OnDateSelectListener() {
            @Override
            public void onDateSelect(Date date, String dateStr, String selectTime) {
                formView.notifyValueChanged(key);
            }
        });
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * The view can hold a date without a half-day, so emptiness is asked of the view.
     */
    @Override
    public boolean isEmpty() {
        return view.isValueEmpty();
    }

    @Override
    public Object getValue() {
        if (view.isValueEmpty()) {
            return null;
        }
        return view.getValue();
    }

    /**
     * Without a date the view counts as empty, whatever half-day it still holds.
     */
    @Override
    public void clear() {
        view.setDate(null);
    }
}

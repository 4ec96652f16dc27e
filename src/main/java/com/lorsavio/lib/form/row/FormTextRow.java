/*
 * Shows a labelled text value in a form as a FormTextView and keeps that view's content as the
 * row's value. bind stores the rowInfo and picks the starting text: the default value, or else the
 * default content. createView then builds the view, styles it from rowInfo and fills it with that
 * text. getValue, isEmpty, saveState, restoreState, fillFromJson and setValue all go through the
 * view's content under key, so createView must have run before any of them or textView is null.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;

public class FormTextRow extends Row
{
    private FormTextView textView;

    //默认文本
    private String defaultText;

    @Override
    public void fillFromJson(JSONObject jo)
    {
        // Writes the current content into jo under key, replacing any earlier entry for that key.
        jo.put(key,getValue());
    }

    @Override
    public View getView()
    {
        return textView;
    }

    @Override
    public boolean isEmpty()
    {
        return TextUtils.isEmpty(getValue());
    }

    @Override
    public void restoreState(CommonSavedState savedState)
    {
        // setValue ignores anything that is not a String, so a null saved string leaves the text
        // as it was.
        setValue(savedState.getString(key));
    }

    @Override
    public void saveState(CommonSavedState savedState)
    {
        savedState.putValue(key,getValue());
    }

    @Override
    public View createView(Context context)
    {
        textView = new FormTextView(context);

        TextView contentView = textView.getContentView();

        //bold style
        if(rowInfo.isContentBold())
        {
            // Keeps the current typeface family and only adds bold.
            Typeface tf = contentView.getTypeface();
            contentView.setTypeface(tf, Typeface.BOLD);
        }

        applyStyle(textView.getLabelView(),contentView);

        //is required
        textView.setRequired(rowInfo.isRequired());

        //label
        String label = rowInfo.getLabel();
        if(TextUtils.isEmpty(label))
        {
            textView.setLabelViewVisible(false);
        }
        else
        {
            textView.setLabel(label);
        }

        textView.setContent(defaultText);

        // The divider stays only when segments are off and dividers are on; either other case
        // hides it.
        if(rowInfo.isShowSegment() || !rowInfo.isShowDivider())
        {
            textView.setDividerViewVisible(false);
        }

        //set content text size
        float ctSize = rowInfo.getContentTextSize();
        if(ctSize > 0)
        {
            textView.setContentTextSize(ctSize);
        }

        int padTop = rowInfo.getPaddingTop();
        int palBottom = rowInfo.getPaddingBottom();
        // Skipped only when both paddings are negative; if just one is, both still go through,
        // e.g. top 8 and bottom -1 call setSelectPadding(8, -1).
        if(padTop>=0 || palBottom >= 0)
        {
            textView.setSelectPadding(padTop,palBottom);
        }

        return textView;
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo)
    {
        super.bind(formView, rowInfo);
        defaultText = rowInfo.getDefaultValue();
        // A null or empty default value falls back to the default content, which may itself be
        // empty.
        if(TextUtils.isEmpty(defaultText))
        {
            defaultText = rowInfo.getDefaultContent();
        }
    }

    @Override
    public void setValue(Object o)
    {
        // The parent always receives o, but only a String updates the view; other types leave the
        // shown text, and so getValue, unchanged.
        super.setValue(o);
        if(o instanceof String)
        {
            textView.setContent((String) o);
        }
    }

    @Override
    public String getValue()
    {
        return textView.getContent();
    }
}

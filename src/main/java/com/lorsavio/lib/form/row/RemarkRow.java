/*
 * Provides a remark field as a RemarkView whose content is the row's value. createView sets
 * read-only mode, length limit, label, required mark, hint, divider, starting content and
 * description from rowInfo. rowInfo must be a RemarkViewRowInfo because of the casts. Value
 * access, state saving and JSON output then read or write that content under key.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.RemarkView;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.tool.bean.CommonSavedState;

public class RemarkRow extends Row
{
    private RemarkView remarkView;

    @Override
    public void fillFromJson(JSONObject jo)
    {
        jo.put(key,getValue());
    }

    @Override
    public View getView()
    {
        return remarkView;
    }

    @Override
    public boolean isEmpty()
    {
        return TextUtils.isEmpty(getValue());
    }

    @Override
    public void restoreState(CommonSavedState savedState)
    {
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
        remarkView = new RemarkView(context);

        remarkView.setReadOnly(rowInfo.isReadOnly());


        int max = rowInfo.getMaxLength();
        // A non-positive max falls back to 50 characters; e.g. 0 gives 50, while 200 stays 200.
        max = max<=0?50:max;
        remarkView.setMaxCount(max);

        remarkView.setAlert(rowInfo.getLabel());
        remarkView.setInvisibleRequired(rowInfo.isRequired());


        String hint = rowInfo.getHint();
        // A null or empty hint gets a built-in prompt.
        if(TextUtils.isEmpty(hint))
        {
            hint = "请填写备注信息";
        }
        remarkView.setHint(hint);


        //不显示分段且显示分割线时才显示底部分割线
        if(rowInfo.isShowSegment() || !rowInfo.isShowDivider())
        {
            remarkView.setBottomDividerViewVisible(false);
        }

        String content = rowInfo.getDefaultContent();
        remarkView.setContent(content);
        // The default-hint setting is applied only when there is no starting content.
        if(TextUtils.isEmpty(content))
        {
            remarkView.setHintVisibile(((RemarkViewRowInfo)rowInfo).isShowDefaultHint());
        }

        remarkView.setDescribe(((RemarkViewRowInfo)rowInfo).getDescribe());

        return remarkView;
    }

    @Override
    public void setValue(Object o)
    {
        super.setValue(o);
        if(o instanceof String)
        {
            // Only String values reach the view; null or other types leave the content unchanged.
            remarkView.setContent(""+o);
        }
    }

    @Override
    public String getValue()
    {
        return remarkView.getContent();
    }
}

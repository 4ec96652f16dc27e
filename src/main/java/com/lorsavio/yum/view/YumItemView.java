/*
 * Declares what one row in a select-input list provides: bind supplies the parent, row info,
 * sibling list and option lists, setPosition renumbers the row, readFrom and initSubmitData move
 * its values in and out as f1/f2, and isEmpty validates it.
 */
package com.lorsavio.yum.view;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.yum.bean.YumCustomSelectInputRowInfo;

import java.util.List;

/**
 * 检测项目item的接口
 */

public interface YumItemView {

    void setPosition(int position);

    void bind(YumCustomSelectInputView parentView, YumCustomSelectInputRowInfo data,
                     final int position, final List<YumItemView> itemViews, boolean readOnly,
                     final List<String> options, List<String> options2);

    String getF1Text();

    void initSubmitData(JSONObject result);

    boolean isEmpty();

    void readFrom(JSONObject input);

    void setReadOnly(boolean readOnly);

    View getView();
}

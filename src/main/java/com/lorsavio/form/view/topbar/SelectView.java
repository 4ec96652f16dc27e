package com.lorsavio.form.view.topbar;

import android.content.Intent;
import android.view.View;

import java.util.List;

/**
 * A view a select row can drive: a local option list (FormExpandSelectView) or a remote query
 * picker (FormSelectView).
 */
public interface SelectView {
    void setLabel(String label);

    void setRequired(boolean required);

    void setHint(String hint);

    void setCanInputNew(boolean canInputNew);

    /**
     * options are the local choices; dataSource names where the choices come from (for the remote
     * picker, its query key).
     */
    void setOptions(List<String> options, String dataSource);

    void setGotoActionListener(GotoActionListener listener);

    void setContent(String content);

    /**
     * Takes a pick result. code is the key of the row that asked. Returns true when the result
     * belonged to this view.
     */
    boolean handleSelectResult(int requestCode, int resultCode, Intent data, String code);

    View getView();
}

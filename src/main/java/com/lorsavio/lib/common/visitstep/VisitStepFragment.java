/*
 * Base fragment for a visit step that can be refreshed and holds a submit callback set from
 * outside.
 */
package com.lorsavio.lib.common.visitstep;

import androidx.fragment.app.Fragment;

public abstract class VisitStepFragment extends Fragment {

    protected IVisitItemSubmitable submitable;

    abstract public void refresh();

    public void setSubmitable(IVisitItemSubmitable submitable) {
        this.submitable = submitable;
    }

}

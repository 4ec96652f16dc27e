/*
 * Visit-step screen whose only customization is to supply YumVisitItemKCPDFragment as the content
 * fragment to the shared submit base class.
 */
package com.lorsavio.yum.activity;

import com.lorsavio.lib.common.visitstep.VisitStepFragment;
import com.lorsavio.yum.fragment.YumVisitItemKCPDFragment;

public class YumVisitItemKCPDActivity extends YumBaseVisitItemSubmitActivity {
    @Override
    protected VisitStepFragment createContentFragment() {
        return new YumVisitItemKCPDFragment();
    }
}

/*
 * Hosts a VisitPlanUnfixedDaysFragment, created with count mode switched on, inside the shared
 * fragment-hosting activity, and uses the inherited title value unchanged as the top bar title.
 */
package com.lorsavio.lib.core.visitplan.activity;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.component.activity.CommonFragmentActivity;
import com.lorsavio.lib.core.visitplan.fragment.VisitPlanUnfixedDaysFragment;

public class VisitPlanSimpleAddActivity extends CommonFragmentActivity{


    @Override
    protected Fragment createFragment() {
        VisitPlanUnfixedDaysFragment fragment=new VisitPlanUnfixedDaysFragment();
        fragment.setCountMode(true);
        return fragment;
    }

    @Override
    protected String getTopBarTitle() {
        return title;
    }

}

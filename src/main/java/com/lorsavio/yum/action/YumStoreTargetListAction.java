/*
 * Opens a generic query list built from YumStoreTargetListQueryCreator and adjusts its top bar
 * through an ICustomUI callback. The right button is relabelled and opens
 * YumStoreTargetSubmitActivity. The left button finishes the list with its animation.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.querymodule.activity.CommonQueryModuleDataListActivity;
import com.lorsavio.querymodule.fragment.CommonQueryModuleDataListFragment;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.yum.activity.YumStoreTargetSubmitActivity;
import com.lorsavio.yum.querycreator.YumStoreTargetListQueryCreator;

import java.io.Serializable;

public class YumStoreTargetListAction extends MenuAction implements Serializable {

    private static final long serialVersionUID = 3470413110581465452L;

    @Override
    public Intent menuAction(final BaseActivity arg0, MenuItem arg1) {

        QueryModuleNavigator.openQueryList(arg0, null, new YumStoreTargetListQueryCreator(), new CommonQueryModuleDataListActivity.ICustomUI() {
            // As an anonymous class created in an instance method, the callback keeps a reference
            // to this Serializable action, so serializing it also serializes the action.
            private static final long serialVersionUID = -962828299193716313L;

            @Override
            public void customUI(final CommonQueryModuleDataListActivity activity, final TopBar topBar, final CommonQueryModuleDataListFragment fragment) {
                //设置新增按钮
                topBar.setRightText("任务分配");

                // Setting this listener puts both buttons under this code, so leftBtnClick has to
                // finish the activity itself.
                topBar.setTopBarClickListener(new TopBarClickListener() {
                    @Override
                    public void leftBtnClick()
                    {
                        //返回
                        activity.finishWithAnimation();
                    }
                    @Override
                    public void rightBtnClick()
                    {
                        //点击新增
                        Intent intent = new Intent(activity, YumStoreTargetSubmitActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }
        });
        return null;
    }
}

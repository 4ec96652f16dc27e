/*
 * Main screen that supplies the contacts and work fragments to the base main activity, sets the
 * push alias from the stored user code and adjusts the status bar per tab.
 */
package com.lorsavio.yum.activity;

import androidx.fragment.app.Fragment;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.im.push.jpush.TagAliasOperatorHelper;
import com.lorsavio.lib.im.ui.fragment.AddressBookFragment;
import com.lorsavio.lib.main.activity.AbstractMainActivity;
import com.lorsavio.lib.main.fragment.AbstractWorkFragment;
import com.lorsavio.utils.StatusBarUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.fragment.YumWorkFragment;

public class YumMainActivity extends AbstractMainActivity {

    @Override
    protected Fragment createContactsFragment() {
        return new AddressBookFragment();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Uses the mobile value stored at login as the push alias; it is an empty string when
        // nothing was stored.
        String userCode = DbEditor.INSTANCE.getString("mobile", "");
        TagAliasOperatorHelper.getInstance().setAlias(this, userCode);
    }

    @Override
    protected AbstractWorkFragment createWorkFragment() {
        return new YumWorkFragment();
    }

    @Override
    protected void onMessageTabSelected() {
        StatusBarUtil.setColor(this, R.color.panelbg_statusbar);
    }

    @Override
    protected void onMeTabSelected() {
        StatusBarUtil.resetStatusBar(this);
    }
}

/*
 * Fills AbstractMainActivity's hooks: ContactsFragment for contacts, Director_WorkFragment for
 * work, and status-bar styling per selected tab.
 */
package com.lorsavio.lib.main.activity;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.fragment.AbstractWorkFragment;
import com.lorsavio.lib.main.fragment.ContactsFragment;
import com.lorsavio.lib.main.fragment.Director_WorkFragment;
import com.lorsavio.utils.StatusBarUtil;

public class MainActivity extends AbstractMainActivity {
    @Override
    protected Fragment createContactsFragment(){
        return new ContactsFragment();
    }
    @Override
    protected AbstractWorkFragment createWorkFragment(){
        return new Director_WorkFragment();
    }

    @Override
    protected void onMeTabSelected() {
        // The Me tab switches to light status-bar mode, while the message tab sets a solid panel
        // colour.
        StatusBarUtil.setLightMode(this, null);
    }

    @Override
    protected void onMessageTabSelected() {
        StatusBarUtil.setColor(this,R.color.panelbg_statusbar);
    }


}

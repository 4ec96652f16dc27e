/*
 * Hosts an AddressBookFragment for picking contacts, with the top bar hidden. onCreate reads the
 * pick type from EXTRA_TYPE (default 1) and builds the fragment using inherited group,
 * conversation and option fields. Back presses and group-dismissed events are checked against that
 * fragment.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.ui.activity.BaseIMActivity;
import com.lorsavio.lib.im.ui.fragment.AddressBookFragment;
import com.lorsavio.yum.R;

public class YumContactsPickMainActivity extends BaseIMActivity {

    private AddressBookFragment addressBookFragment;
    private int type;

    private void initFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        addressBookFragment = new AddressBookFragment();
        addressBookFragment.setType(type);
        // Uses inherited fields, so their values must be set by the base class before onCreate
        // reaches initFragment.
        addressBookFragment.setGroupData(groupId, conversationId, userId);
        addressBookFragment.setOptions(filterGroup, containSelf);
        transaction.replace(R.id.panel_frame, addressBookFragment);
        transaction.commit();
    }

    private void hideTopBar() {
        TopBar topbar = findViewById(R.id.panel_top);
        topbar.setVisibility(View.GONE);
    }

    @Override
    public void onGroupDismissed(IMUserGroup group) {
        logDebug("onReceiveAddGroupMembersMessage");
        // Dismissal events are ignored when there is no conversation id.
        if(conversationId == null) return;
        if (addressBookFragment != null) {
            addressBookFragment.onGroupDismissed(group);
        }
    }

    @Override
    public void onBackPressed() {
        // When the fragment reports multiple selection, the back press is swallowed here.
        // super.onBackPressed is never called, so this activity closes only through
        // finishWithAnimation.
        if(addressBookFragment != null) {
            if(!addressBookFragment.canSelectMultiple())
                finishWithAnimation();
        } else {
            finishWithAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_simpleframe_withtop);
        Intent intent = getIntent();
        type = intent.getIntExtra("EXTRA_TYPE", 1);
        hideTopBar();
        initFragment();
    }
}

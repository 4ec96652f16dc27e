/*
 * Two-tab picker that switches between a contacts fragment and a department fragment in
 * panel_frame; each is created on first selection and then only hidden or shown. The right top-bar
 * button submits the checked tab's selection through imClient. The left button cancels this
 * screen's tagged OkHttp requests before finishing. Department data set up in onCreate is cleared
 * in finishWithAnimation.
 */
package com.lorsavio.lib.im.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.ui.fragment.IMContactsSelectFragment;
import com.lorsavio.lib.im.ui.fragment.IMDepartmentSelectFragment;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.net.util.OkHttpMgr;

public class ContactsPickMainActivity extends BaseIMActivity {

	private FlowRadioGroup radioGroup;
	private IMContactsSelectFragment contactsFragment;
	private IMDepartmentSelectFragment departmentFragment;
	
	private void initViews(){
		TopBar topbar=(TopBar) findViewById(R.id.panel_top);
		radioGroup=(FlowRadioGroup) findViewById(R.id.radiogroup);
		
		topbar.setTopBarClickListener(new TopBarClickListener() {
			
			@Override
			public void rightBtnClick() {
				// The checked tab decides which fragment submits.
				if(radioGroup.getCheckedRadioButtonId()==R.id.radiobtn_content){
					contactsFragment.submitSelection(imClient);
				}else{
					departmentFragment.submitSelection(imClient);
				}
			}
			
			@Override
			public void leftBtnClick() {
				// Requests tagged for this activity are cancelled before it closes.
				OkHttpMgr.getInstance().cancelTag(getTags());
				finishWithAnimation();
			}
		});
		radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
				if(checkedId==R.id.radiobtn_content){
					switchFragment(R.id.radiobtn_content);
				}else if(checkedId==R.id.radiobtn_content2){
					switchFragment(R.id.radiobtn_content2);
				}
			}
		});
		radioGroup.checkById(R.id.radiobtn_content);
	}
	
	private void switchFragment(int position){
		FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        // A new fragment gets the inherited groupId, conversationId and userId before it is added;
        // later switches only hide and show, so each tab keeps its selection state.
        if(position == R.id.radiobtn_content){
        	if(departmentFragment!=null){
        		fragmentTransaction.hide(departmentFragment);
        	}
        	if(contactsFragment==null){
        		contactsFragment=new IMContactsSelectFragment();
        		contactsFragment.setGroupData(groupId, conversationId, userId);
        		fragmentTransaction.add(R.id.panel_frame , contactsFragment);
        	}
        	fragmentTransaction.show(contactsFragment);
        }else if(position == R.id.radiobtn_content2){
        	if(contactsFragment!=null){
        		fragmentTransaction.hide(contactsFragment);
        	}
        	if(departmentFragment==null){
        		departmentFragment= new IMDepartmentSelectFragment();
        		departmentFragment.initSelection(groupId, conversationId, userId);
        		fragmentTransaction.add(R.id.panel_frame , departmentFragment);
        	}
        	fragmentTransaction.show(departmentFragment);
        }
        fragmentTransaction.commit();
    }
	
	@Override
	public void finishWithAnimation() {
		// Clears the static department data from initDeptMapInfo on this exit path, including the
		// back button.
		DepartmentInfo.clear();
		super.finishWithAnimation();
	}
	
	@Override
	public void onGroupDismissed(IMUserGroup group) {
		logDebug("onReceiveAddGroupMembersMessage");
		// Nothing to update when there is no conversation.
		if(conversationId==null){
			return;
		}
		if(radioGroup.getCheckedRadioButtonId()==R.id.radiobtn_content){
			contactsFragment.onGroupDismissed(group);
		}else{
			departmentFragment.onGroupMembersAdded(group);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tab fragments are not restored: initViews adds them again.
		super.onCreate(null);
		setContentView(R.layout.form_companycontacts_show);
		// Department data is loaded before initViews builds the tabs.
		DepartmentInfo.initDeptMapInfo();
		initViews();
	}

}

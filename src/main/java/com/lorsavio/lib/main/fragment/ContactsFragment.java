/*
 * Contacts tab that switches between a contacts list and a department tree with a radio group.
 * Child fragments are created lazily, kept in fragmentMap by tag, and hidden or shown rather than
 * replaced. After recreation the children are found again by tag and their listeners are rewired.
 * Picking a user either returns it as a JSON result when selectAction is set, or opens
 * UserInfoActivity. ready counts the children reporting ready and clears department data after two
 * reports.
 */
package com.lorsavio.lib.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.fragment.BaseUserSelectFragment;
import com.lorsavio.lib.common.fragment.IMContactsFragments;
import com.lorsavio.lib.common.fragment.IMDepartmentFragment;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.HashMap;
import java.util.Map;

public class ContactsFragment extends Fragment implements BaseUserSelectFragment.OnDataReadyListener, BaseUserSelectFragment.OnDataSelectedListener {

    private String mobile;

    private String selectAction;

    private FragmentManager fm;
    private Fragment curFragment;

    /**
     * Tag to child fragment, filled on creation and restore so switchTab reuses existing children.
     */
    private Map<String, Fragment> fragmentMap = new HashMap<>();

    /**
     * True while the contacts child is the shown tab; switchTab uses it to ignore taps on the tab
     * already shown.
     */
    private boolean contentTabSelected = false;

    /**
     * Counts ready reports from the children and resets to zero after reaching two.
     */
    private int readyCount = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's layout_* attributes are not applied.
        View root = inflater.inflate(R.layout.fragment_contanets,null);
        return root;
    }

    /**
     * Protected factory, so subclasses can supply a configured department child; the contacts
     * factory below works the same way.
     */
    protected BaseUserSelectFragment createDepartmentFragment(){
        IMDepartmentFragment fragment3 = new IMDepartmentFragment();
        fragment3.setSearchEnabled(true);
        fragment3.setDeptClickable(true);
        fragment3.setShowAll(true);
        return fragment3;
    }

    protected BaseUserSelectFragment createContactsFragment(){
        IMContactsFragments fragment2 = new IMContactsFragments();
        fragment2.setSearchEnabled(true);
        return fragment2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mobile = DbEditor.INSTANCE.getString("mobile","");

        TopBar topBar = getView().findViewById(R.id.topbar);
        topBar.setTitle("联系人");
        topBar.setLeftVisible(false);


        FlowRadioGroup radioGroup = getView().findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switchTab(checkedId);
            }
        });
        // Department data is loaded before any child exists; ready clears it once both children
        // have reported.
        DepartmentInfo.initDeptMapInfo();

        fm = getChildFragmentManager();
        // After recreation the child manager already holds the children. The department tag is
        // also looked up by the condition below, so both children are rewired and the visible one
        // becomes curFragment. The contacts tab counts as selected only if that visible child is
        // the contacts one. No new child is added on this path.
        Fragment restored = restoreChild("IMContactsFragments");
        if(restoreChild("IMDepartmentFragment") != null || restored != null){
            contentTabSelected = curFragment == restored;
            return;
        }
        // Fresh start: only the contacts child is created, and it becomes the current, selected
        // tab.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment2 = createContactsFragment();
        ((BaseUserSelectFragment)fragment2).setReadyListener(ContactsFragment.this);
        ((BaseUserSelectFragment)fragment2).setSelectedListener(ContactsFragment.this);
        fragmentMap.put("IMContactsFragments",fragment2);
        ft.add(R.id.tabcontent, fragment2, "IMContactsFragments");
        curFragment = fragment2;
        contentTabSelected = true;
        ft.commit();
    }

    private Fragment restoreChild(String tag){
        Fragment fragment = fm.findFragmentByTag(tag);
        if(fragment != null){
            ((BaseUserSelectFragment)fragment).setReadyListener(ContactsFragment.this);
            ((BaseUserSelectFragment)fragment).setSelectedListener(ContactsFragment.this);
            fragmentMap.put(tag, fragment);
            if(!fragment.isHidden()){
                curFragment = fragment;
            }
        }
        return fragment;
    }


    /**
     * radiobtn_content shows contacts and radiobtn_content2 shows departments. Re-selecting the
     * current tab returns before commit. Any other id commits an empty transaction.
     */
    private void switchTab(int checkedId){
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if(checkedId == R.id.radiobtn_content){
            if(contentTabSelected){
                return ;
            }else{
                contentTabSelected = true;
            }
            // The current child is hidden, not removed, so its state survives switching back.
            if(curFragment != null){
                fragmentTransaction.hide(curFragment);
            }
            Fragment fragment2 = fragmentMap.get("IMContactsFragments");
            if(fragment2 == null){
                fragment2 = createContactsFragment();
                ((BaseUserSelectFragment)fragment2).setReadyListener(ContactsFragment.this);
                ((BaseUserSelectFragment)fragment2).setSelectedListener(ContactsFragment.this);
                fragmentMap.put("IMContactsFragments",fragment2);
                fragmentTransaction.add(R.id.tabcontent, fragment2, "IMContactsFragments");
                curFragment = fragment2;
            }else {
                curFragment = fragment2;
                fragmentTransaction.show(fragment2);
            }
        }else if(checkedId == R.id.radiobtn_content2){
            if(!contentTabSelected){
                return ;
            }else{
                contentTabSelected = false;
            }
            if(curFragment != null){
                fragmentTransaction.hide(curFragment);
            }
            Fragment fragment3 = fragmentMap.get("IMDepartmentFragment");

            if(fragment3 == null){
                fragment3 = createDepartmentFragment();
                ((BaseUserSelectFragment)fragment3).setReadyListener(ContactsFragment.this);
                ((BaseUserSelectFragment)fragment3).setSelectedListener(ContactsFragment.this);
                fragmentMap.put("IMDepartmentFragment",fragment3);
                fragmentTransaction.add(R.id.tabcontent, fragment3, "IMDepartmentFragment");
                curFragment = fragment3;
            }else {
                curFragment = fragment3;
                fragmentTransaction.show(fragment3);
            }
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onSelected(BaseActivity activity, IMUser imUser) {
        // A null user is ignored.
        if(imUser == null){
            return;
        }
        // With a select action set, the user is returned to the caller as JSON under userinfo and
        // the activity closes.
        if (!TextUtils.isEmpty(selectAction)) {
            String userInfo = JSON.toJSONString(imUser);
            Intent intent = new Intent();
            intent.putExtra("userinfo", userInfo);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finishWithAnimation();
        } else {
            String mobile_cur = imUser.getMobile();
            // The third argument is true only when the picked user's mobile equals the signed-in
            // mobile. Calling equals on the stored value, which defaults to empty, avoids a null
            // receiver.
            if (mobile.equals(mobile_cur)) {
                UserInfoActivity.start(activity, mobile_cur, true, imUser.getName());
            } else {
                UserInfoActivity.start(activity, mobile_cur, false,imUser.getName());
            }
        }
    }

    @Override
    public void ready() {
        // For example, contacts reports (1), then departments reports (2), so department data is
        // cleared and the count returns to 0. If only one child ever reports, the data stays
        // loaded.
        readyCount++;
        if(readyCount == 2){
            DepartmentInfo.clear();
            readyCount = 0;
        }
    }
}

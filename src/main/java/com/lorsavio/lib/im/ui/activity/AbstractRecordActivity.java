/*
 * Base for record screens with four tabs, each an AbstractRecordFragment made by the subclass's
 * createFragment and given type 0 to 3, shown in a ViewPager. onCreate reads the associated id and
 * chat type from the intent; for one-to-one chats, an id that matches a user by mobile number is
 * replaced with that user's guid. The radio group and pager are kept in step both ways, and each
 * page selection refreshes that page's fragment. The date view's query button refreshes all four
 * fragments, and getStartDate and getEndDate expose the chosen range.
 */
package com.lorsavio.lib.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage.ChatType;
import com.lorsavio.lib.im.ui.fragment.AbstractRecordFragment;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.ArrayList;
import java.util.List;

abstract public class AbstractRecordActivity extends BaseActivity {

	/**
	 * Records key from the intent; for Chat it may be swapped from a mobile number to a guid in
	 * onCreate.
	 */
	protected String associatedId;
	/**
	 * Stays null when the intent has no "chatType" extra.
	 */
	protected ChatType chatType;
	
	private DateTimeSelectionView dateView;
	private FlowRadioGroup radioGroup;
	private ViewPager viewPager;
	/**
	 * Index in this list equals both page position and fragment type; filled in initFragments.
	 */
	private List<AbstractRecordFragment> fragments=new ArrayList<AbstractRecordFragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_record);
		
		associatedId=getIntent().getStringExtra("associatedId");
		String chatTypeStr=getIntent().getStringExtra("chatType");
		if(chatTypeStr!=null){
			// valueOf throws IllegalArgumentException when the string matches no ChatType constant
			// name.
			chatType=ChatType.valueOf(chatTypeStr);
			if(chatType==ChatType.Chat){
			    // When no user matches, the original id is kept.
			    IMUser contact=ImUserHelper.getUserByMobile(associatedId);
			    if(contact!=null){
			    	associatedId=contact.getGuid();
			    }
			}
		}
		// initViews must come first because initFragments sets the adapter on the viewPager found
		// there.
		initViews();
		initFragments();
	}

	private void initViews(){
		TopBar topbar=(TopBar) findViewById(R.id.panel_top);
		radioGroup=(FlowRadioGroup) findViewById(R.id.panel_radiogroup);
		dateView=(DateTimeSelectionView) findViewById(R.id.panel_dateview);
		viewPager=(ViewPager) findViewById(R.id.panel_viewpager);
		
		String title=getIntent().getStringExtra("EXTRA_TITLE");
		topbar.setTitle(TextUtils.isEmpty(title)?"聊天记录":title);
		topbar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void rightBtnClick() {
			}
			
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}
		});
		dateView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
			@Override
			public void onQueryBtnClick(String startDate, String endDate) {
				// The dates are not passed on; the range can be read through getStartDate and
				// getEndDate.
				queryFragments();
			}
		});
		radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
				if(checkedId==R.id.radiobtn_content){
					viewPager.setCurrentItem(0 , true);
				}else if(checkedId==R.id.radiobtn_content2){
					viewPager.setCurrentItem(1 , true);
				}else if(checkedId==R.id.radiobtn_content3){
					viewPager.setCurrentItem(2 , true);
				}else if(checkedId==R.id.radiobtn_content4){
					viewPager.setCurrentItem(3 , true);
				}
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				if(index==0){
					radioGroup.checkById(R.id.radiobtn_content);
				}else if(index==1){
					radioGroup.checkById(R.id.radiobtn_content2);
				}else if(index==2){
					radioGroup.checkById(R.id.radiobtn_content3);
				}else if(index==3){
					radioGroup.checkById(R.id.radiobtn_content4);
				}
				// Also runs after a radio tap, since setCurrentItem selects the page.
				refreshFragment(index);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	private void queryFragments(){
		for(AbstractRecordFragment fragment:fragments){
			// All four fragments are refreshed, not only the visible one.
			fragment.refreshMessages(null);
		}
	}
	
	private void refreshFragment(int position){
		// Position is 0 to 3, matching the list index.
		fragments.get(position).notifyAdapterChanged();
	}
	
	public String getEndDate(){
		return dateView.getFormatEndDate();
	}
	
	public String getStartDate(){
		return dateView.getFormatStartDate();
	}
	
	private void initFragments(){
		AbstractRecordFragment fragment1= createFragment();
		// Each fragment's type equals its page index.
		fragment1.setType(0);
		AbstractRecordFragment fragment2= createFragment();
		fragment2.setType(1);
		AbstractRecordFragment fragment3= createFragment();
		fragment3.setType(2);
		AbstractRecordFragment fragment4= createFragment();
		fragment4.setType(3);
		fragments.add(fragment1);
		fragments.add(fragment2);
		fragments.add(fragment3);
		fragments.add(fragment4);
		MyFragmentAdapter adapter=new MyFragmentAdapter(getSupportFragmentManager() , fragments);
		viewPager.setAdapter(adapter);
	}
	
	/**
	 * Adds each fragment to the FragmentManager once with no container, then moves only its view
	 * in and out of the pager; destroyItem detaches the view but keeps the fragment added.
	 */
	private class MyFragmentAdapter extends PagerAdapter{

		private List<AbstractRecordFragment> fragmentList;
		private FragmentManager manager;
		 
		public MyFragmentAdapter(FragmentManager manager, List<AbstractRecordFragment> fragmentList) {
			super();
			this.manager = manager;
			this.fragmentList = fragmentList;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(fragmentList.get(position).getView());
		}

		@Override
		public int getCount() {
			return fragmentList==null?0:fragmentList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment=fragmentList.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction ft = manager.beginTransaction();
				// Tagged by simple class name; executePendingTransactions runs the add at once so
				// getView can be used on the following lines.
				ft.add(fragment,fragment.getClass().getSimpleName());
				ft.commitAllowingStateLoss();
				manager.executePendingTransactions();
			}
            // Attaches the view only when it has no parent, since adding a view that already has a
            // parent throws.
            if (fragment.getView().getParent() == null) {  
            	container.addView(fragment.getView());
            }  
			return fragment.getView();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page is keyed by the fragment view that instantiateItem returns.
			return view == obj;
	    }  

	}
	
	/**
	 * Called four times by initFragments, once per page, before the type is set.
	 */
	abstract protected AbstractRecordFragment createFragment();
	
}

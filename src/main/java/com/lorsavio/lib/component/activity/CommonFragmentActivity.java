/*
 * Hosts one fragment under a titled top bar. onCreate sets the layout, wires the bar, then places
 * the subclass's fragment in panel_frame. The fragment is created lazily once and kept in a field,
 * and results delivered to the activity are forwarded to it.
 */
package com.lorsavio.lib.component.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;

public abstract class CommonFragmentActivity extends BaseActivity {

	private Fragment fragment;
	protected abstract Fragment createFragment();
	protected abstract String getTopBarTitle();
	protected void onTopBarCreated(TopBar topBar){
		
	}

	protected void addFragment(){
		if(fragment==null){
			fragment = createFragment();
		}
		if(fragment!=null){
			FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
			tran.replace(R.id.panel_frame, fragment);
			// Allows committing after state has been saved, at the cost that this change can be
			// lost when the activity is restored.
			tran.commitAllowingStateLoss();
		}
	}
	
	protected void initTopBar(){
		// Requires the layout to contain panel_top. The left button closes the activity with
		// animation; the right one does nothing.
		TopBar topBar = (TopBar) findViewById(R.id.panel_top);
		topBar.setTitle(getTopBarTitle());
		topBar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void rightBtnClick() {
		
			}
			
			@Override
			public void leftBtnClick() {
				CommonFragmentActivity.this.finishWithAnimation();
			}
		});
		// Called after the listener is set, so subclasses can adjust the bar or replace its
		// listener.
		onTopBarCreated(topBar);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(fragment==null){
			fragment = this.createFragment();
		}
		if(fragment!=null){
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.common_simpleframe_withtop);
		initTopBar();
		addFragment();
	}
}

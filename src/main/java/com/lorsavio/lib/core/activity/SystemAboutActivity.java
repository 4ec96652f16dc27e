/*
 * About screen that shows the app name and version, a service phone number that dials on tap, and
 * an update check. initViews wires everything: the version text comes from
 * CommonTools.getVersionName, and the update check goes to UpgradeMgr, whose callback gives
 * feedback only when no update is needed.
 */
package com.lorsavio.lib.core.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.UpgradeMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.FileOpenUtils;

/**
 * 关于窗口
 */
public class SystemAboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_about);
		
		initViews();
	}

	private void initViews() {
		
		TopBar topBar = (TopBar)findViewById(R.id.topBar);
		TextView versionTV = (TextView)findViewById(R.id.versionView);
		TextView servicePhoneTv = (TextView)findViewById(R.id.servicePhoneNumView);
		FormSelectView versionCheckBox = (FormSelectView) findViewById(R.id.versionCheckView);
		
		String appName = getString(R.string.app_name);
		// The title and the version line are both built from the app_name string resource.
		topBar.setTitle("关于" + appName);
		
		versionCheckBox.setArrowLayout();
		versionCheckBox.setLabel("检测更新");
		versionCheckBox.setDividerViewVisible(false);
		
		String versionNumber = CommonTools.getVersionName(this);
		versionTV.setText(appName + " " + versionNumber);
		
		topBar.setTopBarClickListener(new TopBarClickListener() {
			
			@Override
			public void rightBtnClick() {
				
			}
			
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}
		});
		
		// The debounced listener keeps rapid taps from starting several calls.
		servicePhoneTv.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				FileOpenUtils.callPhone(SystemAboutActivity.this, "4000000000");
			}
		});
		
		versionCheckBox.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Only onNoNeed gives feedback; cancel and failure show nothing here.
				UpgradeMgr.INSTANCE.checkUpgrade(SystemAboutActivity.this, new UpgradeMgr.UpgradeCallback() {
					@Override
					public void onNoNeed() {
						// The toast is posted to the UI thread because the callback is not assumed
						// to arrive on that thread.
						SystemAboutActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CommonTools.showWarningToast(SystemAboutActivity.this, "当前已是最新版本！");
							}
						});
					}
					@Override
					public void onCancel() {
					}
					
					@Override
					public void onFail() {
					}
				}, true );
				
			}
		});
	}

}

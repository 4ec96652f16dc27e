/*
 * Opens the attendance clock-in form on the common form screen and links it to the clock-in record
 * list. start fixes the form id, leaves the form editable with submit on, and passes no prefilled
 * value or request code. startWithParams packs every option into the intent extras. It then picks
 * startActivity or startActivityForResult depending on the request code. The top bar's right
 * button opens PassingAttendanceClockInListActivity.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.form.view.topbar.FormTopBar;
import com.lorsavio.form.view.topbar.FormTopBarClickListener;
import com.lorsavio.lib.component.view.TopBar;

/**
 * 考勤打卡页
 * 
 */
public class PassingAttendanceClockInActivity extends CommonFormActivity {
	
	public static void start(Activity activity, String title)
	{
		// PassingAttendanceClockInListActivity queries this same form id when it shows records in
		// cloud mode.
		startWithParams(activity, title, "996BCB23A18BCA74E050840A063968FF", null, null, null, false, true);
	}
	
	public static void startWithParams(Activity activity, String title, String formGuid, JSONObject value, Integer requestCode,
    		String businessId, boolean readOnly, boolean withSubmit)
	{
        Intent intent = new Intent(activity, PassingAttendanceClockInActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("param", formGuid);
        intent.putExtra("EXTRA_TYPE", 3);
        if(value != null)
        {
            // The value is sent as a JSON string, and the extra is omitted entirely when no value
            // is given.
            intent.putExtra(CommonFormActivity.VALUE_EXTRA, value.toJSONString());
        }
        intent.putExtra(CommonFormActivity.BUSINESS_ID_EXTRA, businessId);
        intent.putExtra(CommonFormActivity.READONLY_EXTRA_KEY, readOnly);
        intent.putExtra(CommonFormActivity.SUBMIT_TYPE_EXTRA, withSubmit);
        // A null request code means the caller expects no result back.
        if(requestCode == null)
        {
        	activity.startActivity(intent);
        }
        else
        {
        	activity.startActivityForResult(intent, requestCode);
        }
	}
	
	@Override
    protected void setupTopBar(FormTopBar topBar)
	{
		// Only a TopBar implementation accepts the "记录" right-button label; other FormTopBar types
		// still get the title and the click handling.
		if(topBar instanceof TopBar)
		{
			((TopBar)topBar).setRightText("记录");
		}
		topBar.setTitle(title);
        topBar.setFormTopBarClickListener(new FormTopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

                // No "param" extra is passed, so the list opens with its boolean flag at the
                // default false and loads the cloud form records.
                Intent intent = new Intent(PassingAttendanceClockInActivity.this,PassingAttendanceClockInListActivity.class);
                startActivity(intent);
            }
        });
	}
}

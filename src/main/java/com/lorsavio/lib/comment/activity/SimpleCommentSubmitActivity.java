/*
 * Shows a small panel where the user types a new comment or a reply, sends it to the forum
 * service, and hands the updated ReplyInfo back to the caller. Callers open it through start or
 * startNew, and the ReplyInfo goes along in the intent. onCreate reads that data, and initViews
 * wires the buttons. submit builds the request parameters and picks the endpoint from the reply
 * type. On success it returns the data through setResult and closes the screen.
 */
package com.lorsavio.lib.comment.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.comment.bean.ReplyInfo;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;

public class SimpleCommentSubmitActivity  extends BaseActivity{
	
	private String title;
	private TextView contentView;
	private ReplyInfo replyInfo;
	/**
	 * Copied from replyInfo in onCreate. It picks the endpoint and the hint text: 3 means a new
	 * top-level comment, 1 a reply to a comment, and anything else a reply to another reply.
	 */
	private int replyType;
	
	/**
	 * Passes the title and the serializable ReplyInfo as extras under the same keys that onCreate
	 * reads back.
	 */
	public static void start(Activity from, String title, ReplyInfo replyInfo, Integer reqCode){
		Intent intent = new Intent(from, SimpleCommentSubmitActivity.class);
		intent.putExtra("EXTRA_TITLE", title);
		intent.putExtra("EXTRA_DATA", replyInfo);

		// A null request code opens the screen without expecting a result, so the caller never
		// gets the updated ReplyInfo back.
		if(reqCode!=null)
			from.startActivityForResult(intent, reqCode.intValue());
		else
			from.startActivity(intent);
	}
	
	
	/**
	 * Builds a type-3 ReplyInfo, which submit treats as a new comment on the given category and
	 * business item.
	 */
	public static void startNew(Activity from, String title,
										String category,String bizGuid, String tenantId,
										String empId, String empName, Integer reqCode){
		ReplyInfo replyInfo = new ReplyInfo();
		replyInfo.setType(3);
		replyInfo.setCategory(category);
		replyInfo.setBizGuid(bizGuid);
		replyInfo.setTenantId(tenantId);
		replyInfo.setEmpGuid(empId);
		replyInfo.setEmpName(empName);

		start(from, title, replyInfo, reqCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_submit_simple);
		
		title = getIntent().getStringExtra("EXTRA_TITLE");
		
		replyInfo = (ReplyInfo) getIntent().getSerializableExtra("EXTRA_DATA");
		// Without this early return, the next line would dereference a null ReplyInfo and
		// initViews would run on a screen that is already finishing.
		if(replyInfo==null){
			CommonTools.showErrorToast(this, "界面加载异常！");
			finishWithAnimation();
			return;
		}
		replyType = replyInfo.getType();
		initViews();
	}
	
	private void initViews(){
		// 顶层布局
		View frameView = findViewById(R.id.panel_layout);
		View layoutView = findViewById(R.id.panel_content_layout);
		TextView cancelButton = (TextView) findViewById(R.id.btn_cancel);
		TextView titleView = (TextView) findViewById(R.id.panel_title);
		TextView submitButton = (TextView) findViewById(R.id.btn_confirm);
		contentView = (TextView) findViewById(R.id.panel_content);
		
		// When the title is empty, the title view keeps whatever visibility the layout gives it.
		if(!TextUtils.isEmpty(title)){
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		// A tap on the outer frame, outside the panel, closes the screen like the cancel button
		// does.
		frameView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finishWithAnimation();
			}
		});
		// An empty listener still makes the panel clickable, so taps inside it are consumed and do
		// not reach the frame listener that would close the screen.
		layoutView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// 拦截事件
			}
		});
		cancelButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finishWithAnimation();
			}
		});
		submitButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				submit();
			}
		});
	} 
	
	private void submit(){
		String content = contentView.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			// Empty or whitespace-only input sends no request. The hint says "comment" for type 3
			// and "reply" for every other type.
			String hintText = "请输入" + (replyType==3 ? "评论" : "回复") + "内容！";
			CommonTools.showErrorToast(SimpleCommentSubmitActivity.this, hintText);
			return;
		}

		showProgress("提交数据中...");
		// The content and phone description are also stored on replyInfo, so the object returned
		// to the caller matches what was sent.
		replyInfo.setContent(content);
		JSONObject json = new JSONObject();
		json.put("tenant_id", replyInfo.getTenantId());
		json.put("category", replyInfo.getCategory());
		json.put("biz_guid", replyInfo.getBizGuid());
		json.put("emp_guid", replyInfo.getEmpGuid());
		json.put("emp_name", replyInfo.getEmpName());
		json.put("content", content);
		json.put("address", "");
		json.put("type_str", "");
		json.put("to_user", "");
		json.put("detail", "");
		String phoneDesc = BaseApplication.getPhoneType() + ",Android " + BaseApplication.getSystemType();
		json.put("phone_desc", phoneDesc);
		replyInfo.setPhoneDesc(phoneDesc);
		
		String url = "";
		// Type 3 posts a new comment. Type 1 adds the comment guid. Any other type also sends the
		// target guid and target name of the reply being answered.
		if(replyType == 3)
			url = "forum-service/v1/forum/add";
		else if(replyType == 1){
			json.put("comment_guid", replyInfo.getCommentGuid());
			url = "forum-service/v1/forum/reply";
		}else{
			json.put("comment_guid", replyInfo.getCommentGuid());
			json.put("target_guid", replyInfo.getTargetGuid());
			json.put("target_name", replyInfo.getTargetName());
			url = "forum-service/v1/forum/reply_reply";
		}
		// All parameters, including the empty placeholder fields, are turned into a query string
		// by StringUtils and appended to the endpoint path.
		url += StringUtils.toQueryString(json);
		NetResultParser parser = new NetResultParser(SimpleCommentSubmitActivity.this);
		parser.setSuccessCallback(new SuccessCallback() {
			@Override
			public void doWhenSucc(String returnStr) {
				// Only a new comment takes the returned string as its guid. Replies keep the guid
				// that was already in replyInfo.
				if(replyType == 3)
					replyInfo.setCommentGuid(returnStr);

				Intent intent = new Intent();
				intent.putExtra("EXTRA_DATA", replyInfo);
				SimpleCommentSubmitActivity.this.setResult(Activity.RESULT_OK, intent);
				finishWithAnimation();
			}
		});

		NetWorkMgr.INSTANCE.execCloudInterface(url, true, parser);
	}
}

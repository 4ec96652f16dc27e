/*
 * Fills a list row for each comment with avatar, name, type label, address, relative time,
 * content, images, a follow toggle and a nested list of replies. getView builds or recycles the
 * row views and binds them from the CommentInfo. bindReplies fills the nested list with coloured
 * "name: text" lines. Tapping the reply button or a reply line opens SimpleCommentSubmitActivity
 * with request code 1503, so the result comes back to the hosting CommentActivity. toggleAttention
 * sends the follow or unfollow request and then updates the comment's attention string, the
 * activity's followed list and the list.
 */
package com.lorsavio.lib.comment.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.comment.activity.CommentActivity;
import com.lorsavio.lib.comment.activity.CommentDetailActivity;
import com.lorsavio.lib.comment.activity.SimpleCommentSubmitActivity;
import com.lorsavio.lib.comment.bean.CommentInfo;
import com.lorsavio.lib.comment.bean.ReplyInfo;
import com.lorsavio.lib.comment.view.ClickableTextSpan;
import com.lorsavio.lib.comment.view.ImageGridView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.LinearLayoutListView;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.StringUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	
	private CommentActivity activity;
	private List<CommentInfo> comments;
	private boolean showAttention;
	/**
	 * Set in getView from the comment being bound, just before bindReplies runs for that row. The
	 * reply items then copy these values in convert.
	 */
	private String category, tenantId;

	public CommentAdapter(CommentActivity activity_, List<CommentInfo> comments_, boolean showAtt_){
		activity = activity_;
		comments = comments_;
		showAttention = showAtt_;
	}
	
	/**
	 * Cached in the row's tag, so the findViewById lookups run only when a row is first inflated.
	 */
	private class CommentViewHolder{
		private CommonImageView iconView;
		private TextView nameView, typeView, contentView, addrView, timeView;
		private View commentBtn;
		private ImageView attentionBtn;
		private ImageGridView gridView;
		private LinearLayoutListView clv;
	}

	@Override
	public int getCount() { 
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the comments list changes.
		return position;
	}
	
	/**
	 * Both spans use the same link blue. span1 marks the replier's name and span2 marks the target
	 * name in reply-to-reply lines.
	 */
	private void bindReplies(LinearLayoutListView clv, List<ReplyInfo> replies, final int commentPosition){
		ForegroundColorSpan span1 = new ForegroundColorSpan(0xFF157EFB), span2 = new ForegroundColorSpan(0xFF157EFB);
		CommonAdapter<ReplyInfo> adapter = new CommonAdapter<ReplyInfo>(activity,R.layout.reply_list_item, replies) {
			@Override
			protected void convert(ViewHolder viewHolder, ReplyInfo item, int pos) {
				TextView contentView = (TextView) viewHolder.getView(R.id.panel_content);
				
				// Each reply records which comment row it belongs to, plus the category and
				// tenant, before it can be passed to ReplyInfo.newInstance when the user replies
				// to it.
				item.setCommentPosition(commentPosition);
				item.setCategory(category);
				item.setTenantId(tenantId);
				String empName = item.getEmpName();
				if(empName==null) empName = "";
				String content = item.getContent();
				if(content==null) content = "";
				Spannable spanText;
				String title;
				if(item.getType()==1){
					// 回复内容，如： 姓名：JKL...
					int start = 0, end = empName.length() + 1;
					spanText = new SpannableString(empName + "：" + content);
					spanText.setSpan(span1, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					
					title = "回复" + empName;
				}else{
					// 回复内容，如： 姓名1 回复 姓名2：JKL...
					String targetName = item.getTargetName();
					if(targetName==null) targetName = "";
					spanText = new SpannableString(empName + "回复" + targetName + "：" + content);
					
					// For example, with "Ann", "Bob" and "hi", the text is "Ann回复Bob：hi". The
					// first span covers 0–3 ("Ann"). The second starts at 3+2=5, after the
					// two-character "回复", and ends at 5+3+1=9, covering "Bob：".
					int start = 0, end = empName.length();
					spanText.setSpan(span1, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					start = empName.length() + 2;
					end = empName.length() + 2 + targetName.length() + 1;
					spanText.setSpan(span2, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					
					title = "回复" + empName;
				}
				contentView.setText(spanText);
				final String fTitle = title;
				contentView.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onNoDoubleClick(View paramView) {
						// A reply line posted by the current user shows a toast instead of opening
						// the reply screen. A null replier guid is treated as someone else.
						String replierGuid = item.getEmpGuid();
						String ownerGuid = BaseApplication.getCurrentUserId();
						if(replierGuid!=null && replierGuid.equals(ownerGuid)){
							CommonTools.showErrorToast(activity, "不能回复自己！");
						}else{
							ReplyInfo replyInfo = ReplyInfo.newInstance(ownerGuid, BaseApplication.getUserName(), item);
							SimpleCommentSubmitActivity.start(activity, fTitle, replyInfo, 1503);
						}
					}
				});
			}
		};
		clv.setAdapter(adapter);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 构造view
		CommentViewHolder holder;
		View rootView = convertView;
		// A new row is built only when there is no view to recycle. Later calls reuse the holder
		// stored in the tag.
		if(convertView==null){
			holder = new CommentViewHolder();
			rootView =  LayoutInflater.from(activity).inflate(R.layout.comment_list_item, null);
			holder.iconView = (CommonImageView) rootView.findViewById(R.id.icon);
			holder.nameView = (TextView) rootView.findViewById(R.id.commentator);
			holder.typeView = (TextView) rootView.findViewById(R.id.num);
			holder.contentView = (TextView) rootView.findViewById(R.id.text);
			holder.addrView = (TextView) rootView.findViewById(R.id.locate);
			holder.timeView = (TextView) rootView.findViewById(R.id.time);
			holder.attentionBtn = (ImageView) rootView.findViewById(R.id.attention);
			holder.commentBtn = rootView.findViewById(R.id.comment);
			holder.gridView = (ImageGridView) rootView.findViewById(R.id.image_gridview);
			holder.clv = (LinearLayoutListView) rootView.findViewById(R.id.clv);

			holder.iconView.setDefaultImageResId(R.drawable.default_avatar);
			holder.iconView.setCircularImage(true);
			
			holder.clv.setDividerColor(null);
			holder.clv.setDividerHeight(5.0F);
			
			// Visibility is set only when the row is inflated, and never reset on reuse. Since the
			// flag is fixed per adapter, recycled rows keep the same state.
			if(showAttention) holder.attentionBtn.setVisibility(View.VISIBLE);
			
			rootView.setTag(holder);
		}else{
			holder = (CommentViewHolder) rootView.getTag();
		}

		final CommentInfo info = comments.get(position);
		info.setPosition(position);
		category = info.getCategory();
		tenantId = info.getTenantId();
		
		final String empName = info.getEmpName();
		String content = info.getContent();
		String imagesStr = info.getImages();
		String addr =  info.getAddress();
		String phoneType = info.getPhone_desc();
		String type = info.getType_str();if(type==null) type = "";
		final String detail = info.getDetail();
		String attentionStr = info.getAttention();

		holder.iconView.loadResolvedImage(info.getEmpGuid());
		holder.nameView.setText(empName);
		holder.typeView.setText(type);
		
		if(TextUtils.isEmpty(addr)){
			holder.addrView.setVisibility(View.GONE);
		}else{
			holder.addrView.setText(addr);
			holder.addrView.setVisibility(View.VISIBLE);
		}
		
		// 关注与否
		if(attentionStr!=null && attentionStr.contains(BaseApplication.getCurrentUserId())){
			info.setAttentioned(true);
			holder.attentionBtn.setImageResource(R.drawable.comment_attentionedicon);
		}else{
			info.setAttentioned(false);
			holder.attentionBtn.setImageResource(R.drawable.comment_attentionicon);
		}

		// 时间
		String timeStr = formatTime(info.getData_time());
		if(!TextUtils.isEmpty(phoneType))
			timeStr += "  来自" + phoneType;
		holder.timeView.setText(timeStr);
		
		// 如果detail为空，不显示查看详情
		String contentWidthDetail = content;
		// The "  查看详情" suffix is appended only when detail is non-empty, and the clickable span is
		// added under the same condition.
		if(!TextUtils.isEmpty(detail))
			contentWidthDetail += "  查看详情";
		
		SpannableString spanText = new SpannableString(contentWidthDetail);
		if(!TextUtils.isEmpty(detail)){
			ClickableTextSpan clickableSpan = new ClickableTextSpan(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View paramView) {
					try {
						// detail is parsed as JSON. Only func "URL" opens the detail page with
						// "value" as the address. Any other func, or a parse failure, shows a "not
						// yet available" toast.
						JSONObject data = JSON.parseObject(detail);
						String func = data.getString("func");
						if("URL".equals(func)){
							String reqUrl = data.getString("value");
							CommentDetailActivity.launch(activity, reqUrl);
						}else{
							CommonTools.showErrorToast(activity, "暂未开放");
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						CommonTools.showErrorToast(activity, "暂未开放");
					}
				}
			});
			// The span starts after the content and its two spaces, so only the "查看详情" label can
			// be clicked.
			spanText.setSpan(clickableSpan, content.length()+2, spanText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		holder.contentView.setText(spanText);
		// LinkMovementMethod is needed for the ClickableTextSpan to receive taps.
		holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// 图片gallery
		if(TextUtils.isEmpty(imagesStr)){
			holder.gridView.setVisibility(View.GONE);
		}else{
			String[] images = imagesStr.split(",");
			// Comments with no type label pass 2 to setImages, and labelled comments pass 1.
			if(TextUtils.isEmpty(type))
				holder.gridView.setImages(2, images);
			else
				holder.gridView.setImages(1, images);
			holder.gridView.setVisibility(View.VISIBLE);
		}
		
		// 关注处理
		holder.attentionBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View paramView) {
				toggleAttention(info);
			}
		});
		
		// 回复当前评论
		holder.commentBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View paramView) {
				// Builds a reply aimed at this comment, with the current user as author. The title
				// names the comment's author.
				ReplyInfo replyInfo = ReplyInfo.newInstance(BaseApplication.getCurrentUserId(), BaseApplication.getUserName(), info);
				SimpleCommentSubmitActivity.start(activity, "回复" + empName, replyInfo, 1503);
			}
		});
		
		// 更新回复列表
		List<ReplyInfo> replies = info.getReplies();
		// The nested list is hidden when a comment has no replies, so a recycled row does not show
		// another comment's replies.
		if(replies!=null && !replies.isEmpty()){
			holder.clv.setVisibility(View.VISIBLE);
			bindReplies(holder.clv, replies, position);
		}else
			holder.clv.setVisibility(View.GONE);
		
		return rootView;
	}
	
	/**
	 * For example, a delta of 60,000 ms or less (including future times) gives "刚刚", and 150,000
	 * ms gives "2分钟前". 7,200,000 ms gives "2小时前". From 24 up to 48 hours, days is 1, which gives
	 * "昨天". Otherwise the result is "N天前".
	 */
	private String formatTime(long timeline){
		String timeStr = "";
		long now = System.currentTimeMillis();
		long delta = now - timeline;
		if(delta<=60*1000){
			timeStr = "刚刚";
		}else if(delta<60*60*1000){
			timeStr = (int)(delta/(60*1000)) + "分钟前";
		}else if(delta<24*60*60*1000){
			timeStr = (int)(delta/(60*60*1000)) + "小时前";
		}else{
			int days = (int)(delta/(24*60*60*1000));
			if(days==1)
				timeStr = "昨天";
			else
				timeStr = days + "天前";
		}
		return timeStr;
		
	}
	
	private void toggleAttention(final CommentInfo info){
		activity.showProgress("状态上报中...");
		
		// The request type is 2 when the comment is already followed and 1 when it is not, based
		// on the flag set in getView.
		int type = info.isAttentioned() ? 2 : 1;
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("tenant_id", BaseApplication.getTenantId());
		json.put("comment_guid",info.getGuid());
		json.put("emp_guid", BaseApplication.getCurrentUserId());
		String url = "forum-service/v1/forum/attention"  + StringUtils.toQueryString(json);
		
		NetResultParser parser = new NetResultParser(activity);
		parser.setSuccessCallback(new SuccessCallback() {
			@Override
			public void doWhenSucc(String returnStr) {
				// The local state flips only after the server reports success. A failed request
				// leaves the flag, the attention string and the list unchanged.
				boolean attentioned = info.isAttentioned();
				info.setAttentioned(!attentioned);
				
				// 本地更新
				String str = info.getAttention();
				if(info.isAttentioned()){
					// Following appends the user id, comma-separated, or makes it the whole string
					// when the attention string is empty.
					if(TextUtils.isEmpty(str))
						str = BaseApplication.getCurrentUserId();
					else
						str += "," + BaseApplication.getCurrentUserId();
					activity.addAttentionComment(info);
				}else{
					// Unfollowing removes the id text from the attention string. Any separating
					// commas are left in place.
					str = str.replace(BaseApplication.getCurrentUserId(), "");
					activity.removeAttentionComment(info);
				}
				info.setAttention(str);
				notifyDataSetChanged();
			}
		});

		// NetPostMgr is used here, while the submit screen uses NetWorkMgr.
		NetPostMgr.INSTANCE.execCloudInterface(url, true, false , parser);
	}
}

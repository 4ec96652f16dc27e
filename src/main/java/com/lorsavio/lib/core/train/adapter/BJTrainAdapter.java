/*
 * Renders rows of training items held as string maps, in one of three styles chosen by the
 * trainType string given at construction: FAQ, video, or otherwise image-and-text. getView reuses
 * rows through a ViewHolder tag and rebinds the row's fields and click listener to the current map
 * on each call. FAQ rows open an HTML page for the item's guid. Video rows look for a local copy
 * under VideoShowActivity.videoDirPath to draw a thumbnail and open VideoShowActivity, and other
 * rows load a remote thumbnail and open NotificationShowActivity. Video and image rows call
 * TrainEventMgr.beginStudy before launching a screen.
 */
package com.lorsavio.lib.core.train.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.common.html.HtmlPageShowActivity;
import com.lorsavio.lib.common.util.TrainEventMgr;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.train.TrainType;
import com.lorsavio.lib.core.train.activity.NotificationShowActivity;
import com.lorsavio.lib.core.train.activity.VideoShowActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BJTrainAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so getCount and getView always read the caller's current list contents.
	 */
	private List<Map<String, String>> list;
	/**
	 * Compared with the names of TrainType.faq and TrainType.video; any other value, including
	 * null, falls through to the image-and-text style.
	 */
	private String trainType;

	public BJTrainAdapter(Context context, List<Map<String, String>> list, String trainType) {
		this.context = context;
		this.list = list;
		this.trainType = trainType;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so they do not stay tied to an item when the data changes.
		return position;
	}

	/**
	 * Holds the child views of one inflated row and is stored as the row's tag, so recycled rows
	 * skip findViewById.
	 */
	class ViewHolder {
		private CommonImageView cImageView;
		private TextView tvType;
		private TextView tvTitle;
		private TextView tvReamark;
		private LinearLayout llLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		final Map<String, String> map = list.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.bj_train_item, null);
			holder.cImageView = (CommonImageView) convertView.findViewById(R.id.civ);
			holder.tvReamark = (TextView) convertView.findViewById(R.id.tvRemark);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.llLayout = (LinearLayout) convertView.findViewById(R.id.llay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(TrainType.faq.name().equals(trainType)){
			holder.cImageView.setVisibility(View.GONE);
			holder.tvTitle.setText(map.get("caption"));
			// A tenant_flag of "1" shows the 总部 remark; any other value or a missing key hides it.
			if("1".equals(map.get("tenant_flag"))){
				holder.tvReamark.setText("总部");
				holder.tvReamark.setVisibility(View.VISIBLE);
			}else{
				holder.tvReamark.setVisibility(View.GONE);
			}
			// A new listener is set on every bind because a recycled row would otherwise open the
			// map of the item it showed before.
			holder.llLayout.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					Intent intent=new Intent(context,HtmlPageShowActivity.class);
					DataInfo data=new DataInfo();
					Map<String,String> param=new HashMap<String,String>();
					// The page path and the item's guid travel inside a DataInfo map extra, with
					// the guid stored under HtmlPageShowActivity.questionIdKey.
					param.put("pathtype", "inner");
					param.put("pathinfo", "html_res/train/train/bj_mobile_question.html");
					param.put(HtmlPageShowActivity.questionIdKey,map.get("guid"));
					data.setMap(param);
					intent.putExtra("title", map.get("caption"));
					intent.putExtra("param", data);
					context.startActivity(intent);
				}
			});
		}else if(TrainType.video.name().equals(trainType)){//视频
			// Uses the same path rule as VideoShowActivity, so a row shows a real frame only after
			// that screen has downloaded the file.
			String videoFilePath = VideoShowActivity.videoDirPath + "/" + StringUtils.getFileName(map.get("video"));
			holder.cImageView.setVisibility(View.VISIBLE);
			if ("1".equals(map.get("bj_flag"))) {
				holder.tvType.setText("总部");
			} else {
				holder.tvType.setText("");
			}
			File file = new File(videoFilePath);
			if (!file.exists()) {
				// The bitmap is cleared before the placeholder background is set, so a recycled
				// row does not keep another video's frame.
				holder.cImageView.setImageBitmap(null);
				holder.cImageView.setBackgroundResource(R.drawable.bj_video_nomal);
			} else {
				//获取本地视频缩略图
				Bitmap bitmap = FileUtil.getVideoFrameThumbnail(videoFilePath, DensityUtils.dpToPx(context, 50), DensityUtils.dpToPx(context, 50), 1);
				// A file that exists but yields no frame falls back to the same placeholder as a
				// missing file.
				if (bitmap == null) {
					holder.cImageView.setImageBitmap(null);
					holder.cImageView.setBackgroundResource(R.drawable.bj_video_nomal);
				} else {
					holder.cImageView.setImageBitmap(bitmap);
				}
			}
			holder.llLayout.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					// This beginStudy call pairs with the endStudy call in
					// VideoShowActivity.finishWithAnimation.
					TrainEventMgr.INSTANCE.beginStudy();
					Intent intent = new Intent(context, VideoShowActivity.class);
					intent.putExtra("title", map.get("title"));
					intent.putExtra("content", map.get("content"));
					// These extra keys match what VideoShowActivity reads: title, content and
					// contentUrl, the last being the URL the video is downloaded from.
					intent.putExtra("contentUrl", map.get("video"));
					context.startActivity(intent);
				}
			});
			holder.tvTitle.setText(map.get("title"));

		} else {

			holder.cImageView.setVisibility(View.VISIBLE);
			if ("1".equals(map.get("bj_flag"))) {
				holder.tvType.setText("总部");
			} else {
				holder.tvType.setText("");
			}

			holder.cImageView.setDefaultImageResId(R.drawable.bj_image_nomal);
			// An empty or missing thumbnail URL skips the remote load and sets the placeholder
			// image directly.
			if (StringUtils.isEmpty(map.get("thumbnail"))) {
				holder.cImageView.setImageResource(R.drawable.bj_image_nomal);
			} else {
				holder.cImageView.loadUrl(map.get("thumbnail"));
			}
			holder.llLayout.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					TrainEventMgr.INSTANCE.beginStudy();
					// The item is repackaged as a NotificationsInfo with empty content and create
					// time, carrying only the title, attachments and contenturl into
					// NotificationShowActivity.
					NotificationsInfo info = new NotificationsInfo();
					info.setContent("");
					info.setCreatetime("");
					info.setTitle(map.get("title"));
					info.setAttachments(map.get("attachments"));
					info.setUrl(map.get("contenturl"));
					DataInfo dataInfo = new DataInfo();
					dataInfo.setObjectInfo(info);
					Intent intent = new Intent(context, NotificationShowActivity.class);
					intent.putExtra("savapath", "attach2/");
					intent.putExtra("dataInfo", dataInfo);
					// The screen heading is a fixed label, while infotitle carries the item's own
					// title.
					intent.putExtra("title", "图文资料");
					intent.putExtra("infotitle", info.getTitle());
					intent.putExtra("param", true);
					context.startActivity(intent);
				}
			});
			holder.tvTitle.setText(map.get("title"));
		}
		return convertView;
	}

}

/*
 * Fills the rows of a list of collected chat messages for the base record fragment. Each convert
 * method fills one row type: text, file, image or video. The layout getter of the same kind names
 * the layout that its convert method fills. Every row first looks up the sender by the message's
 * from-id to show the name, and formats the message time from milliseconds. File and video rows
 * parse the message content into IMMessageFile. On click they open a local copy when one already
 * exists, or else call downloadFile with a Runnable that opens the file. Image rows open a zoom
 * viewer on the image named in the content.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.utils.SmileyUtils;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;

import com.zhy.adapter.abslistview.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionRecordFragment extends AbstractRecordFragment {



    /**
     * Shows sender name, time and message body. The body goes through SmileyUtils first and is set
     * as SPANNABLE, so the spans it adds stay on the TextView.
     */
    @Override
    protected void convertTextItem(ViewHolder helper, IMMessage item, int position) {
        // The returned user is used without a null check, so the lookup must find the sender for
        // the row to fill.
        IMUser recordUser = ImUserHelper.getUserByGuid(item.getFromId());
        helper.setText(R.id.item_name, recordUser.getName());
        helper.setText(R.id.item_time, DateUtil.formatDateTimeMillis(item.getTime()));
        TextView contentView = helper.getView(R.id.item_content);
        // 把文字转成智能表情
        Spannable span = SmileyUtils.toSmileySpannable(activity, item.getContent());
        contentView.setText(span, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void convertFileItem(ViewHolder helper, IMMessage item, int position) {
        IMUser recordUser = ImUserHelper.getUserByGuid(item.getFromId());
        helper.setText(R.id.item_name, recordUser.getName());
        helper.setText(R.id.item_time, DateUtil.formatDateTimeMillis(item.getTime()));

        // The content must be JSON that maps onto IMMessageFile. fileMsg and fileName are final
        // because the click listener below captures them.
        final IMMessageFile fileMsg = JsonUtils.fromJson(item.getContent(), IMMessageFile.class);
        final String fileName = fileMsg.getName();
        helper.setText(R.id.item_file_name, IMMessageFile.getShowName(fileName));
        // The size is shown as the bare number turned into text, with no unit, so a size of 2048
        // displays as "2048".
        helper.setText(R.id.item_file_size, fileMsg.getSize() + "");
        View fileBackground = helper.getView(R.id.item_file_bg);
        fileBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = fileMsg.getUrl();
                // A click on a file with an empty or null URL does nothing.
                if (!TextUtils.isEmpty(url)) {
                    // The path is worked out at click time. The same 0, URL and name go to
                    // downloadFile, and the Runnable opens this same path.
                    final String path = getLocalFilePath(0, url, fileName);
                    File file = new File(path);
                    if (file.exists()) {
                        openFile(path);
                    } else {
                        downloadFile(0, url, fileName, new Runnable() {
                            public void run() {
                                openFile(path);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void convertImageItem(ViewHolder helper, IMMessage item, int position) {
        IMUser recordUser = ImUserHelper.getUserByGuid(item.getFromId());
        helper.setText(R.id.item_name, recordUser.getName());
        helper.setText(R.id.item_time, DateUtil.formatDateTimeMillis(item.getTime()));


        CommonImageView imageView = helper.getView(R.id.item_iv);

        String content = item.getContent();
        // name stays null when the content is empty, and that null is then passed to loadUrl and
        // put into the viewer's list.
        String name = null;
        if(!TextUtils.isEmpty(content)){
            // Only the "name" string of the JSON content is read, and it serves as the image
            // location.
            JSONObject json = JSON.parseObject(content);
             name = json.getString("name");
        }

        imageView.setCircularImage(true);
        imageView.setCircularMode(2);
        imageView.loadUrl(name);
        final String path = name;
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends a one-entry list with this image, wrapped in DataInfo under "imgpaths", to
                // the zoom viewer, with downloading allowed and pathType 1.
                Intent intent = new Intent(getActivity(), ZoomableImgShowActivity.class);
                DataInfo dataBean = new DataInfo();
                List<String> data = new ArrayList<String>();
                data.add(path);
                dataBean.setList(data);
                intent.putExtra("imgpaths", dataBean);
                // 当前是否可以下载
                intent.putExtra("EXTRAKEY_CANDOWNLOAD", true);
                intent.putExtra("pathType", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void convertVideoItem(ViewHolder helper, IMMessage item, int position) {
        IMUser recordUser = ImUserHelper.getUserByGuid(item.getFromId());
        helper.setText(R.id.item_name, recordUser.getName());
        helper.setText(R.id.item_time, DateUtil.formatDateTimeMillis(item.getTime()));

        CommonImageView imageView = helper.getView(R.id.item_video_thumbnail);
        ImageView videoView = helper.getView(R.id.item_video_start);
        final IMMessageFile fileMsg = JsonUtils.fromJson(item.getContent(), IMMessageFile.class);
        String thumbnail = fileMsg.getThumbnail();
        // An empty thumbnail falls back to default_image2. A value starting with "http", which
        // also matches https, loads as a URL. Anything else loads as a local file path.
        if(TextUtils.isEmpty(thumbnail)) {
            imageView.setImageResource(R.drawable.default_image2);
        }else {
            if (thumbnail.startsWith("http")) {
                imageView.loadUrl(thumbnail);
            } else {
                imageView.loadPath(thumbnail);
            }
        }
        // Only the play icon starts playback, not the thumbnail. It passes 1 where file rows pass
        // 0, to both getLocalFilePath and downloadFile, and opens through openVideoFile.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = fileMsg.getUrl();
                if(!TextUtils.isEmpty(url)) {
                    final String path = getLocalFilePath(1, url, fileMsg.getName());
                    File file = new File(path);
                    if (file.exists()) {
                        openVideoFile(path);
                    } else {
                        downloadFile(1, url, fileMsg.getName(), new Runnable() {
                            public void run() {
                                openVideoFile(path);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Each layout must contain the view ids that its matching convert method looks up.
     */
    @Override
    protected int getTextItemLayoutId() {
        return R.layout.list_item_collection_record_msg;
    }

    @Override
    protected int getFileItemLayoutId() {
        return R.layout.list_item_collection_record_file;
    }

    @Override
    protected int getImageItemLayoutId() {
        return R.layout.list_item_collection_record_image;
    }

    @Override
    protected int getVideoItemLayoutId() {
        return R.layout.list_item_collection_record_video;
    }
}

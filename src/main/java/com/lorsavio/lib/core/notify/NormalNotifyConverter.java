/*
 * Binds notification records to list rows and handles taps on them. getView inflates a row.
 * convert fills it with the title, content, time, preview image, unread mark, pinned mark,
 * optional type and attachment list. onItemClick opens the notice's URL and marks the notice read.
 * Both postReceipt methods send the change_notice_reader request and update the local read state
 * and unread counters. Attachment rows download files to a folder for each notice and open a file
 * once it exists.
 */
package com.lorsavio.lib.core.notify;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.bean.FileInfo;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.util.DownloadUI;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

public class NormalNotifyConverter implements NotificationItemAdapter {

    /**
     * When false, the unread mark stays hidden on every row, whatever the item's read state.
     */
    private boolean showRead=true;

    /**
     * When true, a type label is shown for items whose type is non-empty. It is off by default.
     */
    private boolean showType=false;

    /**
     * The default adapter shows unread marks and hides type labels.
     */
    public NormalNotifyConverter(){

    }

    public NormalNotifyConverter(boolean showRead,boolean showType){
        this.showRead=showRead;
        this.showType=showType;
    }

    /**
     * Rebuilds the attachment rows in group from the item's attachments JSON, which is an array of
     * objects with name and url. A row reads view when the file is already on disk and download
     * otherwise. A tap asks for storage permission and then opens or downloads the file.
     */
    private void convertAttachments(final BaseSelectActivity activity, ViewGroup group, NotificationsInfo info) {
        String attachments = info.getAttachments();
        // Rows are reused, so the previous item's attachment views are cleared first. Without this
        // step they would pile up on each rebind.
        group.removeAllViews();
        JSONArray objs = null;
        // A parse failure is logged and leaves objs null, so no attachment rows are added.
        try {
            objs = JSON.parseArray(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All attachments of one notice share the folder attach/<guid>/ under the app storage
        // path, which keeps each notice's files apart.
        final String filePath = CommonTools.getAppStoragePath(AbstractBasicApplication.app) + "attach/" + info.getGuid() + "/";
        if (objs != null && objs.size() > 0) {
            int size = objs.size();
            for (int j = 0; j < size; j++) {
                JSONObject json = objs.getJSONObject(j);
                final String fileName = json.getString("name");

                final FileInfo fileInfo = new FileInfo(fileName, filePath, R.drawable.file_doc);
                // The local file comes from the FileInfo's path and unique name. The same File
                // decides the label here and is checked again at click time, so a file that
                // appears after binding is opened rather than downloaded.
                final File file = new File(fileInfo.getPath() + fileInfo.getUniqueName());


                final String url = json.getString("url");
                View view = LayoutInflater.from(activity).inflate(R.layout.attachment_list, null);
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(fileName);
                TextView downlode = (TextView) view.findViewById(R.id.downlode);
                if (file.exists()) {
                    downlode.setText("查看");
                } else {
                    downlode.setText("下载");
                }
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tap proceeds only through this runnable, which checks the permission
                        // again. If the permission is still not granted, nothing happens.
                        PermissionUtil.requestPermissions(activity,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                "存储权限被禁止影响程序正常使用,是否申请",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (EasyPermissions.hasPermissions(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                            // For an existing file, a null open intent does
                                            // nothing, and a thrown exception shows the
                                            // no-matching-app toast.
                                            if (file.exists()) {
                                                try {
                                                    Intent intent = FileOpenUtils.getOpenFileIntent(activity, file);
                                                    if (intent != null) {
                                                        activity.startActivity(intent);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    activity.showErrorToast("无对应程序");
                                                }
                                            } else {
                                                try {
                                                    // For a missing file, the download goes into the
                                                    // notice's folder. Exceptions thrown while starting
                                                    // it are only logged.
                                                    downloadDialog(activity, url, filePath, fileName);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                    }
                                });

                    }
                });
                group.addView(view);
            }
        }
    }

    /**
     * 启动下载（进度条对话框）
     */
    private void downloadDialog(final BaseSelectActivity activity, String url, String path, String fileName) {
        // Shows a progress dialog titled with the file name while the download runs
        // asynchronously. Only failure and completion are handled.
        final DownloadUI downloadUI = new DownloadUI(activity, "正在下载" + fileName);
        downloadUI.setListener(new DownloadUI.IDownload() {

            @Override
            public void onStart(String arg0) {// 开始下载
            }

            @Override
            public void onProgress(String arg0, int percent) {// 下载进度
            }

            @Override
            public void onFailed(String arg0, String message) {// 下载失败
                CommonTools.showToast(activity, message, 2);
            }

            @Override
            public void onComplete(String arg0) {// 下载完成
                DebugLog.logInfo("NotificationActivity", "onComplete");
                // Completion calls the activity's loadData. Attachment labels depend on whether
                // the file exists when a row is bound, so they change only when rows are bound
                // again.
                activity.loadData();
            }
        });
        downloadUI.downloadAsync(url, path, fileName);

    }

    @Override
    public View getView(BaseSelectActivity activity) {
        // The row is inflated without a parent, and convert later finds its views by id.
        return LayoutInflater.from(activity).inflate(R.layout.item_notifi_list, null) ;
    }

    @Override
    public void convert(BaseSelectActivity activity, View view, NotificationsInfo item, int position) {
        // A revoked notice shows only the revoke panel. The other fields are bound only for
        // notices that are not revoked.
        TextView revoke=(TextView) view.findViewById(R.id.panel_revoke_layout);
        RelativeLayout notify=(RelativeLayout) view.findViewById(R.id.panel_notify_layout);
        if(item.isRevoke()){
            revoke.setVisibility(View.VISIBLE);
            notify.setVisibility(View.GONE);
        }else {
            revoke.setVisibility(View.GONE);
            notify.setVisibility(View.VISIBLE);

            View markUnRead = view.findViewById(R.id.message_is_read);
            TextView title = (TextView) view.findViewById(R.id.notifi_title);
            TextView con = (TextView) view.findViewById(R.id.notifi_con);
            CommonImageView preView = (CommonImageView) view.findViewById(R.id.notifi_preview);

            TextView bigentime = (TextView) view.findViewById(R.id.notifi_bigentime);
            TextView setTop = (TextView) view.findViewById(R.id.notifi_set_top);


            TextView viewType=(TextView) view.findViewById(R.id.typeView);
            LinearLayout attLayout = (LinearLayout) view.findViewById(R.id.notifi_att_list);

            // Sets the fallback image; loadUrl runs only when a preview URL is present.
            preView.setDefaultImageResId(R.drawable.notify_def_bg);
            if (!TextUtils.isEmpty(item.getPreviewUrl())) {
                String pre = item.getPreviewUrl();
                // Only spaces are escaped; for example "a b.png" becomes "a%20b.png", and other
                // characters are left as they are.
                pre = pre.replaceAll(" ", "%20");
                preView.loadUrl(pre);
            }
            title.setText(item.getTitle());
            con.setText(item.getContent());
            // The item time is in milliseconds and is shown to the second as year-month-day
            // hour:minute:second.
            bigentime.setText(DateUtil.formatMillis( item.getTime(),"yyyy-MM-dd HH:mm:ss"));

            convertAttachments(activity, attLayout, item);

            // A hidden dot is INVISIBLE rather than GONE, so it keeps its space and the row layout
            // does not shift.
            if (showRead&&!item.isIsread()) {
                markUnRead.setVisibility(View.VISIBLE);
            } else {
                markUnRead.setVisibility(View.INVISIBLE);
            }
            if (item.isSetTop()) {
                setTop.setVisibility(View.VISIBLE);
            } else {
                setTop.setVisibility(View.GONE);
            }
            // With showType off the label is always hidden. With it on, the label is hidden only
            // for an empty type.
            if(showType){
                String type=item.getNotice_type();
                if(StringUtils.isEmpty(type)){
                    viewType.setVisibility(View.GONE);
                }else{
                    viewType.setText(type);
                    viewType.setVisibility(View.VISIBLE);
                }
            }else{
                viewType.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports a comma-separated list of notice ids as read, and an empty list returns without a
     * request. On success the ids are marked read locally, the unread events fire only when isSend
     * is true, and runnable runs last. This method makes no local change when the request does not
     * succeed.
     */
    public static void postReceipt(final Context context, final boolean isSend, final String noticeIds, final Runnable runnable) {
        if (TextUtils.isEmpty(noticeIds)) {
            return;
        }

        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        param.setFeatureCode("mobi2");
        param.setCode("change_notice_reader");
        JSONObject json = new JSONObject();
        json.put("notice_guid", noticeIds);
        param.setJson(json.toJSONString());

        NetResultParser parser = new NetResultParser(context);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // Turns the ids into a quoted list; for example "a,b" becomes "'a','b'". The
                // character removed afterwards is the trailing comma added after the last id.
                final String[] aStrIds = noticeIds.split(",");
                StringBuilder buff = new StringBuilder();
                for (String sId : aStrIds) {
                    buff.append("'");
                    buff.append(sId);
                    buff.append("'");
                    buff.append(",");
                }
                buff.deleteCharAt(buff.length() - 1);
                NotificationsInfo.setReads(buff.toString());
                if (isSend) {
                    UnreadNumChangeEvent.onUnreadNumChange(new UnreadNumChangeEvent(), true);
                    MenuUnreadEvent.sendNotifyUnreadEvent();
                }
                if (runnable != null) {
                    runnable.run();
                }
            }

        });
        NetWorkMgr.INSTANCE.post(param, parser, true);
    }

    /**
     * Reports one notice as read without waiting. The request is sent with no parser, and the
     * local read mark and unread count change at once, whatever the server answers.
     */
    public static void postReceipt(NotificationsInfo info) {
        if (info == null) {
            return;
        }
        final String noticeId = info.getGuid();
        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        param.setFeatureCode("mobi2");
        param.setCode("change_notice_reader");
        JSONObject json = new JSONObject();
        json.put("notice_guid", noticeId);
        param.setJson(json.toJSONString());

        NetWorkMgr.INSTANCE.post(param, null, true);
        NotificationsInfo.setRead(noticeId);
        UnreadNumChangeEvent.onUnreadNumChange(new UnreadNumChangeEvent(), true);

        String noticeType=info.getTypes();
        // The menu unread event fires only for untyped notices or notices of the Notifi type;
        // other types update only the unread count.
        if(TextUtils.isEmpty(noticeType)|| NotificationsInfo.NotifiType.Notifi.name().equals(noticeType)){
            MenuUnreadEvent.sendNotifyUnreadEvent();
        }

    }

    /**
     * Opens a notice's page through the implicit HtmlInfoActivity action and passes the url,
     * comment flag and guid. A notice without a URL does nothing and stays unread. An unread
     * notice is first flagged read on the item, so its next bind hides the dot, and is then
     * reported through postReceipt. Any exception is only logged.
     */
    @Override
    public void onItemClick(BaseSelectActivity activity, NotificationsInfo item, int positon) {
        try {
            if (TextUtils.isEmpty(item.getUrl())) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.HtmlInfoActivity");
            intent.putExtra("url", item.getUrl());
            intent.putExtra("can_be_comment", item.getCanBeComment());
            intent.putExtra("guid", item.getGuid());
            if (!item.isIsread()) {
                item.setIsread(true);
                postReceipt(item);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

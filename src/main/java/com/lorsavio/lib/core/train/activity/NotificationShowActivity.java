/*
 * Displays one notification passed in the launching intent, either as plain text or, when it has a
 * URL, as a web page, together with its attachments. initViews reads the notification from the
 * "dataInfo" extra and builds an attachment list whose rows are checked against local files on
 * each bind. Tapping a row opens a file already on disk or downloads it, and a finished download
 * redraws the list so the row's label changes. When launched in study mode, leaving through the
 * top bar ends the study session.
 */
package com.lorsavio.lib.core.train.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.util.TrainEventMgr;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.FileInfo;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.util.DownloadUI;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.ListViewUtil;
import com.lorsavio.utils.StringUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotificationShowActivity extends BaseActivity {

    /**
     * Outer reference for anonymous listeners and the adapter; assigned in onCreate before
     * initViews, which uses it.
     */
    private NotificationShowActivity self;
    private TextView titleView;
    private Button formButton;
    private TextView timeView;
    private TextView contentView;
    private ListView attachList;
    private ScrollView textPanel;
    private List<FileInfo> fileInfos = new ArrayList<FileInfo>();
    private CommonAdapter<FileInfo> attachAdapter;

    /**
     * Read from the boolean extra "param"; when true, finishWithAnimation ends the training study
     * session.
     */
    private boolean studyMode;
    private String savePath;

    private WebView webView;
    private NotificationsInfo notificationInfo;

    /**
     * Downloads asynchronously with a progress UI; onComplete redraws the attachment list so
     * convert finds the new file and shows the view label.
     */
    private void downloadFile(String fileUrl, String savePath, String fileName) {
        DownloadUI downLoadTask = new DownloadUI(this, "正在下载" + fileName);
        downLoadTask.setListener(new DownloadUI.IDownload() {
            @Override
            public void onComplete(String fileName) {
                logDebug("onComplete");
                if (attachAdapter != null)
                    attachAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(String fileName, int code) {

            }

            @Override
            public void onFailed(String fileName, String msg) {
                // A failure shows the download helper's message as a toast and leaves the list as
                // it was.
                CommonTools.showToast(self, msg, 2);
            }

            @Override
            public void onStart(String fileName) {
            }
        });
        downLoadTask.downloadAsync(fileUrl, savePath, fileName);
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.workreport_top);
        titleView = (TextView) findViewById(R.id.info_dialog_title);
        formButton = (Button) findViewById(R.id.form_show);
        timeView = (TextView) findViewById(R.id.info_dialog_time);
        contentView = (TextView) findViewById(R.id.info_dialog_content);
        webView = (WebView) findViewById(R.id.webview);
        textPanel = (ScrollView) findViewById(R.id.text_panel);
        attachList = (ListView) findViewById(R.id.attach_list);

        topBar.setTitle(getIntent().getStringExtra("title"));
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        WebSettings settings = webView.getSettings();
        //webView的 JavaScript,支持js交互
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        Intent intent = getIntent();
        titleView.setText(intent.getStringExtra("infotitle"));
        // The "dataInfo" extra must be present and wrap a NotificationsInfo, otherwise this throws
        // before the views are filled.
        DataInfo dataInfo = intent.getParcelableExtra("dataInfo");
        notificationInfo = (NotificationsInfo) dataInfo.getObjectInfo();
        intent.getStringExtra("visitItemId");
        timeView.setText(notificationInfo.getCreatetime());
        contentView.setText(notificationInfo.getContent());
        savePath = intent.getStringExtra("savapath");
        if (StringUtils.isEmpty(savePath)) {
            savePath = "attach/";
        }
        // A null or empty URL shows the text panel; otherwise only the web view is made visible
        // and loads the URL.
        if (notificationInfo.getUrl() == null || notificationInfo.getUrl().equals("")) {
            textPanel.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(notificationInfo.getUrl());
            logDebug("url:" + notificationInfo.getUrl());
            // Returning true after loading in the same view keeps followed links inside this
            // WebView instead of handing them to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        if (!StringUtils.isEmpty(notificationInfo.getAttachments())) {
            attachList.setVisibility(View.VISIBLE);
            // Attachments are stored per notification under app storage + "attach/" + guid + "/",
            // e.g. guid g1 gives .../attach/g1/.
            final String filePath = CommonTools.getAppStoragePath(AbstractBasicApplication.app) + "attach/"
                    + notificationInfo.getGuid() + "/";
            // Attachments arrive as one comma-separated string of URLs.
            String[] files = notificationInfo.getAttachments().split(",");
            fileInfos = new ArrayList<FileInfo>();
            try {
                for (String fileUrl : files) {
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1,
                            fileUrl.length());
                    FileInfo fileinfo = new FileInfo(fileName, filePath, R.drawable.file_doc, fileUrl);
                    fileInfos.add(fileinfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            attachAdapter = new CommonAdapter<FileInfo>(self,
                    R.layout.adapter_file_explorer_listview_item, fileInfos) {
                @Override
                public void convert(ViewHolder helper, FileInfo info,
                                    int position) {
                    // Existence is checked on every bind, so the label reflects downloads finished
                    // since the last redraw.
                    File file = new File(filePath
                            + info.getUniqueName());
                    helper.setText(R.id.name, info.getUniqueName());
                    helper.getView(R.id.right_btn).setVisibility(View.VISIBLE);
                    // Made non-clickable so taps reach the row's item click handler; the label
                    // reads "view" when the file exists and "download" otherwise.
                    helper.getView(R.id.right_btn).setClickable(false);
                    if (file.exists()) {
                        helper.setText(R.id.right_btn, "查看");
                    } else {
                        helper.setText(R.id.right_btn, "下载");
                    }
                }
            };

            attachList.setAdapter(attachAdapter);
            // Height is sized for at most five rows, e.g. 8 attachments size it for 5.
            int attachCount = fileInfos.size() <= 5 ? fileInfos.size() : 5;
            ListViewUtil.setListViewHeight(attachList, attachCount);
            attachList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Positions match the adapter's because both use the list built above.
                    FileInfo fInfo = fileInfos.get(position);
                    File file = new File(filePath
                            + fInfo.getUniqueName());
                    if (file.exists()) {
                        try {
                            // A null intent does nothing; an exception, such as no app for the
                            // file type, shows a "no matching file tool" toast.
                            Intent MyIntent = FileOpenUtils.getOpenFileIntent(self, file);
                            if (MyIntent != null)
                                startActivity(MyIntent);
                        } catch (Exception ex) {
                            CommonTools.showErrorToast(self, "手机不存在相应的文件工具");
                        }
                    } else {
                        // Downloads into the same folder that convert and this handler check, so
                        // the next tap opens the file.
                        downloadFile(fInfo.getUrl(), filePath,
                                fInfo.getUniqueName());
                    }
                }
            });
        }

        // The form button is always hidden on this screen.
        formButton.setVisibility(View.GONE);
    }

    @Override
    public void finishWithAnimation() {
        // Only a study-mode launch ends the study session on exit.
        if (studyMode)
            TrainEventMgr.INSTANCE.endStudy();
        super.finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.form_workreport_info);
        self = this;
        studyMode = getIntent().getBooleanExtra("param", false);
        PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
    }

}

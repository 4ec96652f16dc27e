/*
 * Lists shared files fetched from the cloud file service, filters them locally by title or tag,
 * and downloads or opens each file in a folder on external storage. allFiles holds the last server
 * response and shownFiles the filtered subset the adapter renders, so a search never fetches
 * again. Each row chooses between view and download by checking whether the file exists at the
 * path saved under its per-guid key, or else at a path derived from its file name. onCreate builds
 * the views first, and loading starts only once storagePath is known, because resolveSharePath
 * depends on it.
 */
package com.lorsavio.lib.core.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.bean.FileShareInfo;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.DownloadUI;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileShareActivity extends BaseActivity {
    private CommonAdapter<FileShareInfo> adapter;
    /**
     * Full result of the last load; searches filter from this list.
     */
    private List<FileShareInfo> allFiles=new ArrayList<>();
    /**
     * The list object the adapter is bound to. It is only changed in place with clear and addAll,
     * never reassigned, so the adapter keeps seeing it.
     */
    private List<FileShareInfo> shownFiles=new ArrayList<>();

    private String tenantId;
    private String userName;
    /**
     * Root of external storage, set in onCreate before any path is derived from it.
     */
    private String storagePath;

    private void loadFileList(){
        String tag = getIntent().getStringExtra("EXTRA_DATA");

        // tenantId and userName are kept in fields because downloadFile passes them to the cloud
        // download.
        tenantId=DbEditor.INSTANCE.getString("tenantId","");
        userName=DbEditor.INSTANCE.getString("userName","");

        showProgress("加载数据中...");
        final NetResultParser parser=new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String value) {
                // Both lists are replaced together, so any filter from an earlier search is
                // dropped when new data arrives.
                allFiles.clear();
                shownFiles.clear();
                List<FileShareInfo> list=JSON.parseArray(value,FileShareInfo.class);
                allFiles.addAll(list);
                shownFiles.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });

        // The query has a fixed category plus the tenant, the current user and the department read
        // from DbEditor. The response goes to the parser's success callback.
        String url="file-service/v2/list?category=文件共享&tenant_id="+tenantId+"&emp_guid="+BaseApplication.getCurrentUserId()+"&dept_guid="+DbEditor.INSTANCE.getString("deptGuid","");
        // A missing tag or the default label fetches files without a tag filter.
        if(tag!=null&&!tag.equals("默认标签")){
            url+="&tag="+tag;
        }
        NetWorkMgr.INSTANCE.execCloudInterface(url,false,parser);
    }

    private void initViews(){
        TopBar topBar=findViewById(R.id.topbar);
        SearchLayoutView search_layout = findViewById(R.id.search_layout);
        ImageView emptyView= (ImageView) findViewById(R.id.panel_emptyview);
        ListView listView= (ListView) findViewById(R.id.panel_listview);

        topBar.setTitle("文件共享");
        search_layout.setHint("请输入标题或标签信息");
        // The list view shows this image by itself whenever shownFiles is empty.
        listView.setEmptyView(emptyView);


        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            // The right top bar button has no action on this screen.
            @Override
            public void rightBtnClick() {

            }
        });

        //搜索
        search_layout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String seachWord) {
                shownFiles.clear();
                // An empty search restores every file. Otherwise each file is added at most once:
                // a title match adds it and the continue skips the tag check. For example,
                // searching "报" adds a file titled "周报" with tag "报表" once, through its title.
                if(TextUtils.isEmpty(seachWord)){
                    shownFiles.addAll(allFiles);
                }else{
                    for(FileShareInfo info:allFiles){
                        String title=info.getTitle();
                        if(title!=null&&title.contains(seachWord)){
                            shownFiles.add(info);
                            continue;
                        }
                        String tag=info.getTag();
                        if(tag!=null&&tag.contains(seachWord)){
                            shownFiles.add(info);
                        }
                    }
                }

                // Guards a search that runs before the adapter below has been created.
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter=new CommonAdapter<FileShareInfo>(this,R.layout.item_file_share,shownFiles) {
            @Override
            public void convert(ViewHolder holder, final FileShareInfo data, final int position) {
                TextView  panel_title= (TextView) holder.getView(R.id.panel_title);
                TextView  panel_content21= (TextView) holder.getView(R.id.panel_content21);
                TextView  panel_content22= (TextView) holder.getView(R.id.panel_content22);
                TextView  panel_content32= (TextView) holder.getView(R.id.panel_content32);
                TextView  panel_content31= (TextView) holder.getView(R.id.panel_content31);

                TextView  panel_btn= (TextView) holder.getView(R.id.panel_btn);

                final String guid=data.getGuid();
                String title=data.getTitle();

                String remark=DateUtil.formatMillis(data.getDatatime(),"yyyy-MM-dd HH:mm");
                long fileSize=data.getFileSize();
                String tag=data.getTag();
                String upName=data.getUser();
                final String fileName=data.getFileName();

                if(StringUtils.isEmpty(title)){
                    title="";
                }
                if(StringUtils.isEmpty(remark)){
                    remark="";
                }
                // Turns the byte count into a readable size in units such as kB or MB for the
                // current locale.
                final String fileSizeStr=Formatter.formatFileSize(FileShareActivity.this,fileSize);
                if(StringUtils.isEmpty(tag)){
                    tag="";
                }
                if(StringUtils.isEmpty(upName)){
                    upName="";
                }

                panel_title.setText(title);
                panel_content32.setText(remark);
                panel_content31.setText(fileSizeStr);
                panel_content21.setText("标签:"+tag);
                panel_content22.setText("上传者:"+upName);
                // The bare prefix holds the path of the most recent download, and prefix plus guid
                // holds that file's own path. onComplete writes both keys.
                final String key="file_share_";

                // dirPath only decides whether the derived path goes through FileUtil.prepareFile.
                // That happens once any download has been recorded; otherwise a plain File is
                // used.
                String dirPath = DbEditor.INSTANCE.getString(key,"");
                String realFilePath = DbEditor.INSTANCE.getString(key+guid,"");
                final File realFile;
                if(TextUtils.isEmpty(realFilePath)){
                    String filePath = resolveSharePath(fileName);
                    if(TextUtils.isEmpty(dirPath)) {
                        realFile = new File(filePath);
                    }else{
                        realFile = FileUtil.prepareFile(new File(filePath));
                    }

                }else{
                    realFile=new File(realFilePath);
                }

                // The button text depends on whether the file exists on disk, not on the
                // downloaded flag.
                if(realFile.exists()){
                    panel_btn.setText("查看");
                }else{
                    panel_btn.setText("下载");
                }

                panel_btn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                         PermissionUtil.requestPermissions(FileShareActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "存储权限被禁止影响程序正常使用,是否申请", new Runnable() {
                            @Override
                            public void run() {
                                // The runnable checks the permission again, so nothing happens
                                // unless write access is actually granted.
                                if(EasyPermissions.hasPermissions(FileShareActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                    if(realFile.exists()){//判断文件管理其中的文件是否存在
                                        // If no app can be found for the file, the intent is null
                                        // and the tap does nothing.
                                        Intent intent= FileOpenUtils.getOpenFileIntent(FileShareActivity.this,realFile);
                                        if(intent!=null){
                                            startActivity(intent);
                                        }
                                    }else{
                                        // The row position and guid are passed on so that
                                        // onComplete can mark the item and record its path.
                                        File file= FileUtil.prepareFile(realFile);
                                        downloadFile(position,data.getFileId(),file,guid);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        };
        listView.setAdapter(adapter);
    }


    /**
     * Builds the target path under storagePath/Download/itek_sfa_fileshare/ and keeps it only if
     * its canonical form stays inside that folder. A name such as "../x.pdf" resolves to
     * .../Download/x.pdf, so the fallback keeps only the last name part behind an underscore,
     * giving .../itek_sfa_fileshare/_x.pdf. An IOException while resolving also takes the
     * fallback.
     */
    private String resolveSharePath(String fileName){
        String dirPath = storagePath + "/Download/itek_sfa_fileshare/";
        String filePath = dirPath + fileName;
        try {
            // The trailing separator stops a sibling folder such as itek_sfa_fileshare2 from
            // passing the prefix test.
            String base = new File(dirPath).getCanonicalPath() + File.separator;
            if (new File(filePath).getCanonicalPath().startsWith(base)) {
                return filePath;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dirPath + "_" + new File(String.valueOf(fileName)).getName();
    }

    private void downloadFile(final int position, String fileId, final File file, final String guid){
        String path="文件共享";
        NetWorkMgr.downloadFileByCloud(this, path, fileId, tenantId, userName, file, new DownloadUI.IDownload() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onProgress(String url, int percentage) {

            }

            @Override
            public void onComplete(String url) {
                logDebug("onComplete");
                String path = file.getPath();
                String dirKey = "file_share_";
                DbEditor.INSTANCE.put(dirKey, path);
                // The per-guid key lets the next bind find this file, and commit persists both
                // keys.
                DbEditor.INSTANCE.put(dirKey+guid, path);
                DbEditor.INSTANCE.commit();

                // The position is checked against the current size of shownFiles, which a search
                // or reload may have changed since the download started.
                if(position>=0&&position<shownFiles.size()) {
                    shownFiles.get(position).setDownloaded(true);
                }

                if(adapter!=null){
                    // Rebinding the rows finds the new file on disk and switches its button to the
                    // view text.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(String url, String msg) {
                CommonTools.showErrorToast(FileShareActivity.this,msg);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout);
        initViews();

        File sdFile = Environment.getExternalStorageDirectory();
        // Without an external storage directory there is no root to put files under, so the screen
        // shows an error and closes without loading.
        if(sdFile!=null) {
            storagePath = sdFile.getPath();
            loadFileList();
        }else{
            CommonTools.showErrorToast(this,"请检查SD卡！");
            finishWithAnimation();
        }

    }

}

/*
 * Shows a paged, searchable history of one kind of chat record (text, file, image or video)
 * fetched from a message service, while subclasses supply each row's layout and binding.
 * onActivityCreated stores the hosting AbstractRecordActivity, builds the list, refresh layout and
 * search box in initUI, then runs a first refresh. A refresh resets paging and clears the shared
 * messages list before loading; load-more requests the current pageIndex; each successful page is
 * appended to that list, which the adapter reads directly. setType and setQueryType only shape
 * that first refresh if called before onActivityCreated, since it reads recordType and the URL
 * reads queryType. downloadFile and getLocalFilePath share one naming scheme, so a finished
 * download can be found and opened later.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.activity.AbstractRecordActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.adapter.abslistview.MultiItemTypeAdapter;
import com.zhy.adapter.abslistview.ViewHolder;
import com.zhy.adapter.abslistview.base.ItemViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRecordFragment extends Fragment {
    /**
     * Downloads of any type other than 0 go here: a subdirectory of ImFilePaths.imMsgVideoDir
     * whose name is that same path passed through StringUtils.toFileName.
     */
    private static final String videoDir = ImFilePaths.imMsgVideoDir + File.separator + StringUtils.toFileName(ImFilePaths.imMsgVideoDir);
    /**
     * Type 0 downloads go here: a subdirectory of ImFilePaths.imFileRecvDir named in the same way
     * as videoDir.
     */
    private static final String textDir = ImFilePaths.imFileRecvDir + File.separator + StringUtils.toFileName(ImFilePaths.imFileRecvDir);

    /**
     * targetGuid and chatType only reach the URL when queryType is "query-message", where they
     * narrow the query to one conversation.
     */
    protected String targetGuid;
    protected IMMessage.ChatType chatType;

    /**
     * Registers four delegates, each claiming the messages whose getItemViewType code (0 to 3)
     * matches it and forwarding to the matching abstract layout and convert methods. Because
     * getItemViewType returns exactly one of those codes, exactly one delegate claims each
     * message.
     */
    class MyAdapter extends MultiItemTypeAdapter<IMMessage> {
        private MyAdapter(Context context, List<IMMessage> data) {
            super(context, data);

            addItemViewDelegate(new ItemViewDelegate<IMMessage>() {
                @Override
                public int getItemViewLayoutId() {
                    return getTextItemLayoutId();
                }

                @Override
                public void convert(ViewHolder holder, IMMessage message, int position) {
                    convertTextItem(holder, message, position);
                }

                @Override
                public boolean isForViewType(IMMessage message, int position) {
                    // Besides TEXT, this delegate also takes any type that is not VIDEO, IMAGE or
                    // FILE, because getItemViewType falls back to 0.
                    return AbstractRecordFragment.this.getItemViewType(message) == 0;
                }
            });

            addItemViewDelegate(new ItemViewDelegate<IMMessage>() {
                @Override
                public int getItemViewLayoutId() {
                    return getFileItemLayoutId();
                }

                @Override
                public void convert(ViewHolder holder, IMMessage message, int position) {
                    convertFileItem(holder, message, position);
                }

                @Override
                public boolean isForViewType(IMMessage message, int position) {
                    return 1 == AbstractRecordFragment.this.getItemViewType(message);
                }
            });

            addItemViewDelegate(new ItemViewDelegate<IMMessage>() {
                @Override
                public int getItemViewLayoutId() {
                    return getImageItemLayoutId();
                }

                @Override
                public void convert(ViewHolder holder, IMMessage message, int position) {
                    convertImageItem(holder, message, position);
                }

                @Override
                public boolean isForViewType(IMMessage message, int position) {
                    return 2 == AbstractRecordFragment.this.getItemViewType(message);
                }
            });

            addItemViewDelegate(new ItemViewDelegate<IMMessage>() {
                @Override
                public int getItemViewLayoutId() {
                    return getVideoItemLayoutId();
                }

                @Override
                public void convert(ViewHolder holder, IMMessage message, int position) {
                    convertVideoItem(holder, message, position);
                }

                @Override
                public boolean isForViewType(IMMessage message, int position) {
                    return 3 == AbstractRecordFragment.this.getItemViewType(message);
                }
            });
        }
    }

    /**
     * The adapter is built on this same list object, so the view changes only through in-place
     * addAll or clear followed by notifyDataSetChanged; assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<IMMessage> messages = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Set false once a page comes back shorter than pageSize; refreshMessages sets it true again.
     */
    private boolean hasMore = true;
    /**
     * 1-based index of the next page to request; it advances only after a full page.
     */
    private int pageIndex = 1;
    /**
     * Not sent in the query; it is only compared with the size of each returned page to decide
     * whether more pages exist.
     */
    private int pageSize = 20;

    private SearchLayoutView searchView;
    protected AbstractRecordActivity activity;
    protected int recordType; // 0:消息 1:文件 2:图片 3:视频
    private String queryType;

    /**
     * Leaves targetGuid and chatType null; buildQueryUrl calls chatType.getRemarkNum() when
     * queryType is "query-message", so that query type needs the two-argument constructor.
     */
    AbstractRecordFragment() {
    }

    AbstractRecordFragment(String targetGuid, IMMessage.ChatType chatType) {
        this.targetGuid = targetGuid;
        this.chatType = chatType;
    }

    /**
     * Maps a message type to the same codes recordType uses: VIDEO gives 3, IMAGE 2, FILE 1, and
     * TEXT or anything else 0.
     */
    private int getItemViewType(IMMessage message) {
        IMMessage.Type type = message.getType();

        if (IMMessage.Type.VIDEO == type) {
            return 3;
        } else if (IMMessage.Type.IMAGE == type) {
            return 2;
        } else if (IMMessage.Type.FILE == type) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads the search box and the activity's date range, so it needs initUI to have run and
     * activity to be set. For example, queryType "query-message" on page 2 gives
     * "message-service/message/query-message?t-guid=…&page=2&search-key=…&target-guid=…&chat-type=…";
     * any other queryType stops after search-key.
     */
    private String buildQueryUrl(String msgType) {
        String url = "message-service/message/" + queryType + "?t-guid=" + BaseApplication.getTenantId()
                + "&user-guid=" + BaseApplication.getCurrentUserId() + "&msg-type=" + msgType + "&s-time="
                + activity.getStartDate() + "&e-time=" + activity.getEndDate() + "&page=" + pageIndex + "&search-key="
                + searchView.getContent();
        if ("query-message".equals(queryType)) {
            url += "&target-guid=" + targetGuid + "&chat-type=" + chatType.getRemarkNum();
        }

        return url;
    }

    /**
     * Shows progress and requests the current page of FILE records. On success the page is parsed,
     * appended to messages and the list redrawn; complete goes to the parser as its complete
     * runnable, and callers pass one that ends the refresh layout's animation.
     */
    private void loadFileMessages(final Runnable complete) {
        activity.showProgress("更新数据中...");
        NetResultParser parser = new NetResultParser(activity);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String bdy) {
                List<IMMessage> list = parseMessages(bdy, IMMessage.Type.FILE);
                if (list == null) {
                    hasMore = false;
                    return;
                }
                // With pageSize 20, a page of 20 moves pageIndex from 1 to 2 and keeps hasMore; a
                // page of 7 sets hasMore false and leaves pageIndex where it is.
                if (list.size() < pageSize) {
                    hasMore = false;
                } else {
                    pageIndex += 1;
                }
                messages.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
        parser.setCompleteRunnable(complete);

        String url = buildQueryUrl("FILE");
        NetPostMgr.INSTANCE.execCloudInterface(url, true, false, parser);
    }

    private void loadImageMessages(final Runnable complete) {
        // With no activity attached the method returns at once, sending no request and not calling
        // complete.
        if (activity == null) {
            return;
        }
        activity.showProgress("更新数据中...");
        NetResultParser parser = new NetResultParser(activity);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String bdy) {
                List<IMMessage> list = parseMessages(bdy, IMMessage.Type.IMAGE);
                if (list == null) {
                    hasMore = false;
                    return;
                }
                if (list.size() < pageSize) {
                    hasMore = false;
                } else {
                    pageIndex += 1;
                }
                messages.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
        parser.setCompleteRunnable(complete);

        String url = buildQueryUrl("IMAGE");
        NetPostMgr.INSTANCE.execCloudInterface(url, true, false, parser);
    }

    /**
     * Same flow as loadFileMessages, requesting TEXT records and tagging them TEXT.
     */
    private void loadTextMessages(final Runnable complete) {
        activity.showProgress("更新数据中...");
        NetResultParser parser = new NetResultParser(activity);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String bdy) {
                List<IMMessage> list = parseMessages(bdy, IMMessage.Type.TEXT);
                if (list == null) {
                    hasMore = false;
                    return;
                }
                if (list.size() < pageSize) {
                    hasMore = false;
                } else {
                    pageIndex += 1;
                }
                messages.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
        parser.setCompleteRunnable(complete);

        String url = buildQueryUrl("TEXT");
        NetPostMgr.INSTANCE.execCloudInterface(url, true, false, parser);
    }

    /**
     * Same flow as loadImageMessages, requesting VIDEO records and tagging them VIDEO.
     */
    private void loadVideoMessages(final Runnable complete) {
        if (activity == null) {
            return;
        }
        activity.showProgress("更新数据中...");
        NetResultParser parser = new NetResultParser(activity);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String bdy) {
                List<IMMessage> list = parseMessages(bdy, IMMessage.Type.VIDEO);
                if (list == null) {
                    hasMore = false;
                    return;
                }
                if (list.size() < pageSize) {
                    hasMore = false;
                } else {
                    pageIndex += 1;
                }
                messages.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
        parser.setCompleteRunnable(complete);

        String url = buildQueryUrl("VIDEO");
        NetPostMgr.INSTANCE.execCloudInterface(url, true, false, parser);
    }

    /**
     * Builds one IMMessage per JSON object, copying id, fromUser as the sender id, time and
     * content. fastjson's getLongValue yields 0 when "time" is absent. Every message gets the type
     * passed in by the loader, not a type read from the response.
     */
    private List<IMMessage> parseMessages(String bdy, IMMessage.Type type) {
        List<IMMessage> list = new ArrayList<>();
        List<JSONObject> array = JsonUtils.parseObjectList(bdy);
        for (JSONObject msg : array) {
            IMMessage message = new IMMessage();
            message.setId(msg.getString("id"));
            message.setFromId(msg.getString("fromUser"));
            message.setTime(msg.getLongValue("time"));
            message.setType(type);
            message.setContent(msg.getString("content"));
            list.add(message);
        }

        return list;
    }

    private void handleSearch(String text) {

    }

    /**
     * Subclasses bind a row for each record kind; these are called from MyAdapter's delegates.
     */
    protected abstract void convertTextItem(ViewHolder holder, IMMessage message, int position);

    protected abstract void convertFileItem(ViewHolder holder, IMMessage message, int position);

    protected abstract void convertImageItem(ViewHolder holder, IMMessage message, int position);

    protected abstract void convertVideoItem(ViewHolder holder, IMMessage message, int position);

    /**
     * Layout resource ids the adapter inflates for each record kind's row.
     */
    protected abstract int getTextItemLayoutId();

    protected abstract int getFileItemLayoutId();

    protected abstract int getImageItemLayoutId();

    protected abstract int getVideoItemLayoutId();

    /**
     * Used by load-more: it loads the current pageIndex without resetting paging. A recordType
     * outside 0 to 3 loads nothing and never calls complete.
     */
    private void loadMessagesByType(Runnable complete) {
        if (recordType == 0) {
            loadTextMessages(complete);
        } else if (recordType == 1) {
            loadFileMessages(complete);
        } else if (recordType == 2) {
            loadImageMessages(complete);
        } else if (recordType == 3) {
            loadVideoMessages(complete);
        }
    }

    /**
     * type 0 saves into textDir and any other value saves into videoDir. The file name comes from
     * the URL, and the suffix comes from orgFileName (from its last dot onward). Without
     * orgFileName, or when it has no dot, the suffix is ".txt" or ".mp4". For example, orgFileName "report.pdf" gives
     * fileName + ".pdf". This must stay in step with getLocalFilePath, or a downloaded file won't
     * be found.
     */
    protected void downloadFile(final int type, final String url, final String orgFileName, final Runnable complete) {
        // Progress is shown on the calling thread before the work starts and dismissed on the UI
        // thread once the download call returns.
        activity.showProgress("下载中...");
        // AsyncTask.execute runs the job on AsyncTask's shared serial executor, so the blocking
        // download stays off the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String fileName = StringUtils.toFileName(url);
                String suffix = "";
                String dir = type == 0 ? textDir : videoDir;
                if (!TextUtils.isEmpty(orgFileName) && orgFileName.contains(".")) {
                    suffix = orgFileName.substring(orgFileName.lastIndexOf("."));
                } else {
                    suffix = type == 0 ? ".txt" : ".mp4";
                }

                DownloadUtil.downloadUriToDir(Uri.parse(url), dir, fileName + suffix);

                // The dialog and complete touch the UI, so they are posted back to the main
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                        if (complete != null) {
                            complete.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Example: type 3 with orgFileName "clip" has no dot, so the suffix is ".mp4" and the path is
     * videoDir/<toFileName(url)>.mp4; image types 2 and 3 share videoDir with everything but type
     * 0.
     */
    protected String getLocalFilePath(int type, String url, String orgFileName) {
        String fileName = StringUtils.toFileName(url);
        String suffix = "";
        if (!TextUtils.isEmpty(orgFileName) && orgFileName.contains(".")) {
            suffix = orgFileName.substring(orgFileName.lastIndexOf("."));
        } else {
            suffix = type == 0 ? ".txt" : ".mp4";
        }
        if (type == 0) {
            return textDir + File.separator + fileName + suffix;
        } else {
            return videoDir + File.separator + fileName + suffix;
        }
    }

    /**
     * Resets the page to 1, clears the list and redraws it empty before setting hasMore and
     * loading page 1, so stale rows vanish at once. Before initUI the adapter is null and
     * notifyAdapterChanged skips the redraw.
     */
    public void refreshMessages(final Runnable complete) {
        pageIndex = 1;
        messages.clear();
        notifyAdapterChanged();
        hasMore = true;
        if (recordType == 0) {
            loadTextMessages(complete);
        } else if (recordType == 1) {
            loadFileMessages(complete);
        } else if (recordType == 2) {
            loadImageMessages(complete);
        } else if (recordType == 3) {
            loadVideoMessages(complete);
        }
    }

    /**
     * An empty path or a missing file shows an error toast instead of opening anything; if
     * FileOpenUtils returns no intent, nothing happens.
     */
    protected void openFile(String localFilePath) {
        if (TextUtils.isEmpty(localFilePath)) {
            activity.showErrorToast("不能识别的文件！");
            return;
        }
        File file = new File(localFilePath);
        if (!file.exists()) {
            activity.showErrorToast("不能识别的文件！");
            return;
        }
        Intent intent = FileOpenUtils.getOpenFileIntent(activity, file);
        if (intent != null) {
            startActivity(intent);
        }
    }

    protected void openVideoFile(String localFilePath) {
        if (TextUtils.isEmpty(localFilePath)) {
            activity.showErrorToast("不能识别的视频！");
            return;
        }
        File file = new File(localFilePath);
        if (!file.exists()) {
            activity.showErrorToast("不能识别的视频！");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileIntentUtils.setIntentDataAndType(activity, intent, "video/*", file);
        startActivity(intent);
    }

    /**
     * Does nothing until initUI has created the adapter.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs getView() to be non-null and activity to be set, which onActivityCreated does before
     * calling this.
     */
    protected void initUI() {
        searchView = (SearchLayoutView) getView().findViewById(R.id.panel_search);
        ListView listView = (ListView) getView().findViewById(R.id.panel_listview);
        ImageView emptyView = (ImageView) getView().findViewById(R.id.panel_emptyview);
        listView.setEmptyView(emptyView);
        adapter = new MyAdapter(activity, messages);
        listView.setAdapter(adapter);
        searchView.setHint("请输入关键信息查询");
        // Image and video records (types 2 and 3) hide the search box.
        if (recordType == 2 || recordType == 3) {
            searchView.setVisibility(View.GONE);
        }

        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) getView().findViewById(R.id.refresh);
        // Load-more does not trigger when the list does not fill the screen.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshController) {
                refreshMessages(new Runnable() {
                    @Override
                    public void run() {
                        refreshController.finishRefresh();
                    }
                });
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshController) {
                // With hasMore false the footer is closed at once and an info toast is shown
                // instead of requesting another page.
                if (hasMore) {
                    loadMessagesByType(new Runnable() {
                        @Override
                        public void run() {
                            refreshController.finishLoadMore();
                        }
                    });
                } else {
                    refreshController.finishLoadMore();
                    CommonTools.showInfoToast(activity, "无更多数据！");
                }
            }
        });

        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String content) {
                handleSearch(content);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must be an AbstractRecordActivity, or this cast throws
        // ClassCastException.
        activity = (AbstractRecordActivity) getActivity();
        initUI();
        // The first load passes no complete callback, because no refresh animation is running yet.
        refreshMessages(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Every record type shares fragment_common_record, which must contain the ids initUI looks
        // up: panel_search, panel_listview, panel_emptyview and refresh.
        View view = inflater.inflate(R.layout.fragment_common_record, null);
        return view;
    }

    /**
     * "query-message" is the value that adds the target and chat-type parameters in buildQueryUrl.
     */
    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    /**
     * Takes a code 0 to 3, matching getItemViewType's codes; it selects the loader and whether the
     * search box is shown.
     */
    public void setType(int recordType) {
        this.recordType = recordType;
    }
}

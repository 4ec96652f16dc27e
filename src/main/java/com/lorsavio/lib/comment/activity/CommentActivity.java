/*
 * Shows the comments of one category and business id in up to three tabs: all comments, those
 * whose attention field contains the current user id, and those whose to_user field does.
 * loadComments pages through the forum list endpoint and fills three shared lists that the tab
 * fragments read through the getters, while loadedGuids keeps any guid from being added twice. New
 * posts come back from the submit screens through onActivityResult and are put at the head of the
 * main list. onCreate must read the extras before initViews, and the first tab is only selected
 * once the first load completes.
 */
package com.lorsavio.lib.comment.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.comment.bean.CommentInfo;
import com.lorsavio.lib.comment.bean.ReplyInfo;
import com.lorsavio.lib.comment.fragment.CommentListFragment;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CommentActivity extends BaseActivity {

    /**
     * 请求码：提交评论
     */
    private static final int REQUEST_SUBMIT = 1502;

    /**
     * 请求码：评论结果
     */
    private static final int REQUEST_COMMENTRESULT = 1503;

    /**
     * 请求码：发布动态
     */
    private static final int REQUEST_SUBMITNEW = 1504;

    /**
     * 参数：标题
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * 参数：发表评论副标题
     */
    public static final String EXTRA_SUBTITLE = "EXTRA_SUBTITLE";

    /**
     * 参数：发表评论输入提示
     */
    public static final String EXTRA_SUBHINT = "EXTRA_SUBHINT";

    /**
     * 参数：是否简易模式
     */
    public static final String EXTRA_ISSIMPLE = "EXTRA_ISSIMPLE";

    /**
     * 参数：评论目录
     */
    public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";

    /**
     * 参数：评论数据id
     */
    public static final String EXTRA_BIZGUID = "EXTRA_BIZGUID";

    /**
     * 参数：是否显示我的关注选项
     */
    public static final String EXTRA_SHOW_ATTENTION = "EXTRA_SHOW_ATTENTION";

    /**
     * 参数：是否显示@我选项
     */
    public static final String EXTRA_SHOW_CALLME = "EXTRA_SHOW_CALLME";


    /**
     * 启动评论界面
     */
    public static void launch(Context context, String title, String subtitle, String subHint, boolean isSimple, String category,
                              String bizGuid, boolean showAttention, boolean showCallMe) {
        // Every launch option goes into the intent extras, which onCreate reads back; subtitle and
        // hint fall back to defaults there when empty.
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUBTITLE, subtitle);
        intent.putExtra(EXTRA_SUBHINT, subHint);
        intent.putExtra(EXTRA_ISSIMPLE, isSimple);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_BIZGUID, bizGuid);
        intent.putExtra(EXTRA_SHOW_ATTENTION, showAttention);
        intent.putExtra(EXTRA_SHOW_CALLME, showCallMe);
        context.startActivity(intent);
    }

    /**
     * 启动评论界面
     */
    public static void launchSimple(Context context, boolean isSimple, String category,
                                    String bizGuid) {
        // Title, subtitle, hint and both tab flags are left out, so the top bar keeps its own
        // title, the default subtitle and hint are used, and both extra tabs stay hidden.
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra(EXTRA_ISSIMPLE, isSimple);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_BIZGUID, bizGuid);
        context.startActivity(intent);
    }

    /**
     * Main list, shared by reference with the fragments through getComments; reply results refer
     * to positions in this list.
     */
    private List<CommentInfo> comments = new ArrayList<CommentInfo>();
    /**
     * Subsets of comments, filled during loading by matching userGuid against each comment's
     * attention and to_user fields.
     */
    private List<CommentInfo> attentionComments = new ArrayList<CommentInfo>();
    private List<CommentInfo> replyComments = new ArrayList<CommentInfo>();
    private String userGuid;
    /**
     * Next page to request; starts at 1 and only advances when a full page of 20 arrives.
     */
    private int pageNum = 1;
    /**
     * Stays true until a page comes back with fewer than 20 items.
     */
    private boolean hasMore = true;
    /**
     * Guids already placed in comments, used to skip duplicates across pages and to keep a locally
     * added post from appearing twice when the server also returns it.
     */
    private HashSet<String> loadedGuids = new HashSet<String>();

    private String subtitle;
    private String subHint;
    private boolean isSimple;
    private String category;
    private String bizGuid;
    private boolean showAttention;
    private boolean showCallMe;


    /**
     * Tab fragments, created lazily on first selection and afterwards hidden or shown rather than
     * recreated.
     */
    private CommentListFragment firstFragment;
    private CommentListFragment secondFragment;
    private CommentListFragment thirdFragment;
    /**
     * Selected tab, 1 to 3; it starts at 0 so the first switchTab call always proceeds.
     */
    private int currentTab;
    private FlowRadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_main);
        // Current user id, read once; matched as a substring against attention and to_user during
        // loading.
        userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        isSimple = getIntent().getBooleanExtra(EXTRA_ISSIMPLE, false);
        subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
        // Defaults for the submit screen's title and hint when the extras are missing or empty.
        if (TextUtils.isEmpty(subtitle))
            subtitle = "发表评论";
        subHint = getIntent().getStringExtra(EXTRA_SUBHINT);
        if (TextUtils.isEmpty(subHint))
            subHint = "输入评论内容";

        category = getIntent().getStringExtra(EXTRA_CATEGORY);
        bizGuid = getIntent().getStringExtra(EXTRA_BIZGUID);

        showAttention = getIntent().getBooleanExtra(EXTRA_SHOW_ATTENTION, false);
        showCallMe = getIntent().getBooleanExtra(EXTRA_SHOW_CALLME, false);

        // initViews needs showAttention and showCallMe already set, since it hides tab buttons
        // based on them.
        initViews();
        showProgress("加载数据中...");
        // Loads page 1; when the parser runs the completion runnable it hides the progress dialog
        // and checks the first tab, whose listener calls switchTab(1) and creates the first
        // fragment.
        refresh(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
                radioGroup.checkById(R.id.radiobtn_content);
            }
        });

    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        RadioButton radioButton1 = (RadioButton) findViewById(R.id.radiobtn_content2);
        RadioButton radioButton2 = (RadioButton) findViewById(R.id.radiobtn_content3);
        radioGroup = (FlowRadioGroup) findViewById(R.id.radiogroup);
        // The tab bar is made visible only when at least one extra tab is enabled; each disabled
        // tab button is hidden on its own.
        if (showAttention || showCallMe) {
            radioGroup.setVisibility(View.VISIBLE);
        }
        if (!showAttention)
            radioButton1.setVisibility(View.GONE);
        if (!showCallMe)
            radioButton2.setVisibility(View.GONE);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without a title extra the top bar keeps the title it already has.
        if (!TextUtils.isEmpty(title))
            topBar.setTitle(title);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

                // Simple mode uses SimpleCommentSubmitActivity with REQUEST_SUBMITNEW, full mode
                // uses CommentSubmitActivity with REQUEST_SUBMIT; onActivityResult tells the two
                // result types apart by these codes.
                if (isSimple) {
                    SimpleCommentSubmitActivity.startNew(CommentActivity.this, subtitle,
                            category, bizGuid, BaseApplication.getTenantId(), BaseApplication.getCurrentUserId(),
                            BaseApplication.getUserName(), REQUEST_SUBMITNEW);
                } else {
                    CommentSubmitActivity.launch(CommentActivity.this, subtitle, subHint,
                            category, bizGuid, BaseApplication.getTenantId(), BaseApplication.getCurrentUserId(),
                            BaseApplication.getUserName(), REQUEST_SUBMIT);

                }

            }
        });
        radioGroup
                .setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                        // Maps each radio button id to tab index 1, 2 or 3; other ids are ignored.
                        if (checkedId == R.id.radiobtn_content) {
                            switchTab(1);
                        } else if (checkedId == R.id.radiobtn_content2) {
                            switchTab(2);
                        } else if (checkedId == R.id.radiobtn_content3) {
                            switchTab(3);
                        }
                    }
                });


    }

    /**
     * Tab切换
     *
     * @param tabIndex
     */
    private void switchTab(int tabIndex) {
        // Reselecting the current tab does nothing, so a tab's fragment is never added twice.
        if (currentTab == tabIndex)
            return;
        currentTab = tabIndex;
        FragmentTransaction fragementTransaction = getSupportFragmentManager()
                .beginTransaction();
        // Each branch hides the other two fragments if they exist, then either adds its own new
        // fragment to panel_frame with its tab index as list type or shows the one already added.
        // Any index other than 1 or 2 takes the third branch.
        if (currentTab == 1) {

            if (secondFragment != null) {
                fragementTransaction.hide(secondFragment);
            }
            if (thirdFragment != null) {
                fragementTransaction.hide(thirdFragment);
            }


            if (firstFragment == null) {
                firstFragment = new CommentListFragment();
                firstFragment.setListParams(category, bizGuid, 1, showAttention);
                fragementTransaction.add(R.id.panel_frame, firstFragment);
            } else {
                fragementTransaction.show(firstFragment);
            }
        } else if (currentTab == 2) {

            if (firstFragment != null) {
                fragementTransaction.hide(firstFragment);
            }
            if (thirdFragment != null) {
                fragementTransaction.hide(thirdFragment);
            }
            if (secondFragment == null) {
                secondFragment = new CommentListFragment();
                secondFragment.setListParams(category, bizGuid, 2, showAttention);
                fragementTransaction.add(R.id.panel_frame, secondFragment);
            } else {
                fragementTransaction.show(secondFragment);
            }

        } else {
            if (firstFragment != null) {
                fragementTransaction.hide(firstFragment);
            }
            if (secondFragment != null) {
                fragementTransaction.hide(secondFragment);
            }
            if (thirdFragment == null) {
                thirdFragment = new CommentListFragment();
                thirdFragment.setListParams(category, bizGuid, 3, showAttention);
                fragementTransaction.add(R.id.panel_frame, thirdFragment);
            } else {
                fragementTransaction.show(thirdFragment);
            }
        }
        // commitAllowingStateLoss lets the switch commit even after the activity state has been
        // saved, at the cost of the change being lost if that state is restored.
        fragementTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that carry no intent, as a cancelled screen usually does, are ignored.
        if (data == null) {
            return;
        }
        try {
            // A full-mode post comes back as a CommentInfo; it is put first in comments and its
            // guid recorded so a later page load skips it. Only the first tab is refreshed, since
            // the post is not added to the attention or reply lists.
            if (requestCode == REQUEST_SUBMIT) {
                CommentInfo commentInfo = (CommentInfo) data.getSerializableExtra("EXTRA_DATA");
                if (commentInfo != null) {
                    loadedGuids.add(commentInfo.getGuid());
                    comments.add(0, commentInfo);
                    if (currentTab == 1 && firstFragment != null) {
                        firstFragment.refreshList();
                    }
                }
            } else if (requestCode == REQUEST_COMMENTRESULT) {
                ReplyInfo replyInfo = (ReplyInfo) data.getSerializableExtra("EXTRA_DATA");
                if (replyInfo != null) {
                    // The reply carries the index of its comment in comments; an index outside 0
                    // to size-1 is dropped. Example: with 5 comments, position 4 is applied and
                    // position 5 is ignored.
                    int pos = replyInfo.getCommentPosition();
                    if (pos >= 0 && pos < comments.size()) {
                        CommentInfo comment = comments.get(pos);
                        comment.addReply(replyInfo);

                        //刷新列表
                        CommentListFragment fragment = currentFragment();
                        if (fragment != null)
                            fragment.refreshList();
                    }
                }
            } else if (requestCode == REQUEST_SUBMITNEW) {
                ReplyInfo replyInfo = (ReplyInfo) data.getSerializableExtra("EXTRA_DATA");
                if (replyInfo != null) {

                    // A simple-mode post comes back as a ReplyInfo and is converted to a
                    // CommentInfo before taking the same path as a full-mode post.
                    CommentInfo commentInfo = CommentInfo.newInstance(replyInfo);


                    loadedGuids.add(commentInfo.getGuid());
                    comments.add(0, commentInfo);
                    if (currentTab == 1 && firstFragment != null) {
                        firstFragment.refreshList();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an extra of an unexpected type failing its cast, is only
            // logged.
            e.printStackTrace();
        }


    }

    /**
     * Returns the fragment of the selected tab, or null when that tab has not been opened yet;
     * currentTab 0, before the first switch, falls to the else branch.
     */
    private CommentListFragment currentFragment() {
        CommentListFragment fragment = null;
        if (currentTab == 1)
            fragment = firstFragment;
        else if (currentTab == 2)
            fragment = secondFragment;
        else
            fragment = thirdFragment;
        return fragment;
    }

    /**
     * 加入关注的评论
     *
     * @param comment
     */
    public void addAttentionComment(CommentInfo comment) {
        // Puts the comment at the head of attentionComments; no fragment is refreshed here, and
        // the next page-1 load clears and rebuilds the list.
        attentionComments.add(0, comment);
    }

    /**
     * 去除关注的评论
     *
     * @param comment
     */
    public void removeAttentionComment(CommentInfo comment) {
        // Removes the first element equal to the comment, as List.remove(Object) does; nothing
        // happens if it is absent.
        attentionComments.remove(comment);
    }

    /**
     * 加载评论数据
     *
     * @param completeRunnable
     */
    public void loadComments(final Runnable completeRunnable) {

        // Query for the current pageNum; every parameter is sent in the URL query string built
        // from this object.
        JSONObject jsonParas = new JSONObject();
        jsonParas.put("qtype", 1);
        jsonParas.put("tenant_id", BaseApplication.getTenantId());
        jsonParas.put("emp_guid", BaseApplication.getCurrentUserId());
        jsonParas.put("category", category);
        jsonParas.put("biz_guid", bizGuid);
        jsonParas.put("page_num", pageNum);


        String url = "forum-service/v1/forum/list"
                + StringUtils.toQueryString(jsonParas);

        NetResultParser service = new NetResultParser(this);
        service.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String result) {
                // The response body is read as a JSON array of comments; a null parse shows an
                // error toast and leaves all lists as they were.
                List<CommentInfo> treeInfo = JSON.parseArray(result, CommentInfo.class);
                if (treeInfo == null) {
                    CommonTools.showErrorToast(CommentActivity.this,
                            "数据解析异常");
                } else {
                    // Lists are cleared only when page 1 arrives, so after refresh the old items
                    // stay on screen until the new data is in.
                    if (pageNum == 1) {
                        comments.clear();
                        attentionComments.clear();
                        replyComments.clear();
                    }
                    // A page shorter than 20 ends paging. Example: page 1 with 20 items sets
                    // pageNum to 2 and hasMore true; a following page with 7 items sets hasMore
                    // false and leaves pageNum at 2.
                    if (treeInfo.size() < 20) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                        pageNum++;
                    }
                    for (CommentInfo comment : treeInfo) {
                        String guid = comment.getGuid();
                        // Skips guids already seen, such as a post just added through
                        // onActivityResult that the server now also returns.
                        if (loadedGuids.contains(guid))
                            continue;
                        loadedGuids.add(guid);
                        comments.add(comment);
                        String focus = comment.getAttention();
                        // A comment can land in both the attention and reply lists; both hold the
                        // same object that comments holds.
                        if (focus != null && focus.contains(userGuid))
                            attentionComments.add(comment);
                        String callMe = comment.getTo_user();
                        if (callMe != null && callMe.contains(userGuid))
                            replyComments.add(comment);
                    }
                    // Only the visible tab's fragment is told to refresh.
                    CommentListFragment fragment = currentFragment();
                    if (fragment != null)
                        fragment.refreshList();
                }
            }
        });
        // The caller's runnable is handed to the parser as its completion callback.
        service.setCompleteRunnable(completeRunnable);
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, service);
    }


    /***
     * @return the comments
     */
    public List<CommentInfo> getComments() {
        // Returns the live list, not a copy, so fragments see every later change.
        return comments;
    }

    /**
     * @return the attentionComments
     */
    public List<CommentInfo> getAttentionComments() {
        return attentionComments;
    }

    /**
     * @return the replyComments
     */
    public List<CommentInfo> getReplyComments() {
        return replyComments;
    }


    /**
     * Starts over from page 1 and forgets the seen guids, so every comment of the first page is
     * added again once the lists are cleared on arrival.
     */
    public void refresh(Runnable complete) {
        pageNum = 1;
        loadedGuids.clear();
        loadComments(complete);
    }

    /**
     * Whether the last loaded page was full; true before any load.
     */
    public boolean hasMore() {
        return hasMore;
    }


}

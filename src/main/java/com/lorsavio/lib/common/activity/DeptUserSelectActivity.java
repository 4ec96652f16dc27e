/*
 * Lists a department's users, narrowed by the current employee's permissions and searchable by
 * name. Tapping a user either returns that user to the caller or opens a timeline web page for
 * that user with today's date. launch passes the department, a free-form param and the return flag
 * as extras. onCreate reads them, initViews builds the list and its click handling, and loadUsers
 * queries and filters the users. The two lists share the same users, and search only narrows
 * displayUsers.
 */
package com.lorsavio.lib.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.view.NvWebViewActivity;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.html.CommonHtmlZipResLoadable;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.utils.DateUtil;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DeptUserSelectActivity extends BaseActivity {
    private List<IMUser> displayUsers = new ArrayList<>();
    private List<IMUser> allUsers = new ArrayList<>();
    private CommonAdapter<IMUser> userAdapter;
    private DepartmentInfo department;
    /**
     * Read from the "param" extra and handed unchanged to filterUsersByPermission; null when the
     * caller passed none.
     */
    private String extraParam;
    /**
     * Chooses what a row click does: true returns the tapped user as the result, false opens the
     * web page. Defaults to false when the extra is absent.
     */
    private boolean returnResult;

    /**
     * Case-sensitive substring match on the name; null names never match a non-empty search, and
     * empty text restores all users. It notifies the adapter, so initViews must have run.
     */
    private void filterUsers(String searchText) {
        displayUsers.clear();
        if (TextUtils.isEmpty(searchText)) {
            displayUsers.addAll(allUsers);
        } else {
            for (IMUser user : allUsers) {
                if (user.getName() != null && user.getName().contains(searchText)) {
                    displayUsers.add(user);
                }
            }
        }
        userAdapter.notifyDataSetChanged();
    }

    /**
     * fromActivity supplies the Intent context even when a fragment starts the screen, so it must
     * be non-null; returnDetail travels under EXTRA_CONTENT and param under "param".
     */
    public static void launch(Activity fromActivity, Fragment fromFragment, DepartmentInfo info, String param, boolean returnDetail, int requestCode) {
        Intent intent = new Intent(fromActivity, DeptUserSelectActivity.class);
        intent.putExtra("EXTRA_DATA", info);
        intent.putExtra("param", param);
        intent.putExtra("EXTRA_CONTENT", returnDetail);
        if (fromFragment != null) fromFragment.startActivityForResult(intent, requestCode);
        else fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * An empty stored emp_dept_guid means no restriction: showAll is true and the role and
     * per-department collections stay empty. Otherwise initPermissionSet receives the guid
     * together with both empty collections before they are handed to the filter.
     */
    private void loadUsers() {
        String empDeptGuid = DbEditor.INSTANCE.getString("emp_dept_guid", "");
        boolean showAll = TextUtils.isEmpty(empDeptGuid);
        HashSet<String> roleGuids = new HashSet<>();
        HashMap<String, HashSet<String>> deptUserGuids = new HashMap<>();
        if (!showAll) {
            DepartmentInfo.initPermissionSet(empDeptGuid, roleGuids, deptUserGuids);
        }

        // The department's users are fetched with the stored distributor guid, empty if none is
        // stored, and the user type filter built by ImUserHelper, then narrowed by permission.
        String defaultUserType = ImUserHelper.buildPropPermissionFilter();
        String distributorGuid = DbEditor.INSTANCE.getString("distributorGuid", "");
        List<IMUser> allDeptUsers = ImUserHelper.getUsersByDept(department.getGuid(), distributorGuid, defaultUserType);

        List<IMUser> filtered = ImUserHelper.filterUsersByPermission(extraParam, allDeptUsers, showAll, roleGuids, deptUserGuids);

        // If nothing is left after filtering, the screen closes with a toast instead of showing an
        // empty list.
        if (filtered.isEmpty()) {
            showErrorToast("此部门下无员工");
            finishWithAnimation();
            return;
        }

        // Both lists get the same users: allUsers is the base for filterUsers, and displayUsers
        // backs the adapter.
        displayUsers.clear();
        allUsers.clear();
        displayUsers.addAll(filtered);
        allUsers.addAll(filtered);

        userAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.panel_top);
        ListView listView = findViewById(R.id.panel_listview);
        ImageView emptyView = findViewById(R.id.panel_emptyview);
        SearchLayoutView searchLayout = findViewById(R.id.panel_search);

        topBar.setTitle(department.getName());
        searchLayout.setHint("请输入员工名称");
        searchLayout.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
            @Override
            public void rightBtnClick() {
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String value) {
                filterUsers(value);
            }
        });

        // Rows are recycled, so convert rewrites every view and rebinds the click listener each
        // time, tying it to the row's current user.
        listView.setAdapter(userAdapter = new CommonAdapter<IMUser>(this, R.layout.user_select_fragment_item, displayUsers) {
            @Override
            protected void convert(ViewHolder holder, IMUser item, int position) {
                TextView userNameText = (TextView) holder.getView(R.id.name);
                CommonImageView imageView = (CommonImageView) holder.getView(R.id.image);
                TextView phoneText = (TextView) holder.getView(R.id.phone);

                String userName = item.getName();
                String mobile = item.getMobile();
                String icon = item.getIcon();
                userNameText.setText(userName);
                phoneText.setText(mobile);
                imageView.setPhone(mobile);
                imageView.setCircularImage(true);

                // The avatar shows the last character of the name, so "李四" gives "四"; a
                // one-character name is shown whole, and an empty or null name gives "#".
                if (TextUtils.isEmpty(userName)) {
                    imageView.setText("#");
                } else {
                    int length = userName.length();
                    if (length > 1) {
                        imageView.setText(userName.substring(length - 1, length));
                    } else {
                        imageView.setText(userName);
                    }
                }

                imageView.loadUrl(icon);

                holder.getConvertView().setOnClickListener(new DebouncedClickListener(){
                    @Override
                    public void onNoDoubleClick(final View v) {
                        // With returnResult set, the tapped user goes back under RESULT_DATA with
                        // RESULT_OK and the screen closes.
                        if (returnResult) {
                            Intent data = new Intent();
                            data.putExtra("RESULT_DATA", item);
                            setResult(Activity.RESULT_OK, data);
                            finishWithAnimation();
                        } else {
                            // Otherwise the query string is built from the user's guid, today's
                            // date from DateUtil and fromNative=true, giving
                            // "?guid=<guid>&date=<today>&fromNative=true". A null URL from
                            // resolveH5Url stops here with a toast.
                            String jsonDate = DateUtil.today();
                            String htmlParams = "?guid=" + item.getGuid() + "&date=" + jsonDate + "&fromNative=true";
                            String path = "/D5437101EBD149F4ADF071084D085BFD/time_line.html";
                            String url = HtmlResZipUtil.resolveH5Url(DeptUserSelectActivity.this, path, htmlParams);
                            if (url == null) {
                                DeptUserSelectActivity.this.showErrorToast("资源加载失败，请重新登录");
                                return;
                            }
                            // An asset URL is opened directly. Any other URL is opened with a
                            // CommonHtmlZipResLoadable whose key is the same string as the path's
                            // directory segment and whose path is the same page path.
                            if (url.startsWith("file:///android_asset")) {
                                NvWebViewActivity.start(DeptUserSelectActivity.this, url, false);
                            } else {
                                CommonHtmlZipResLoadable resLoadable = new CommonHtmlZipResLoadable();
                                resLoadable.setKey("D5437101EBD149F4ADF071084D085BFD");
                                resLoadable.setPath(path);
                                NvWebViewActivity.startWithLoader(DeptUserSelectActivity.this, url, false, false, resLoadable);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // All three extras are read before the department check. Only a missing department ends
        // the screen; the other two fall back to null and false.
        Intent intent = getIntent();
        department = (DepartmentInfo) intent.getSerializableExtra("EXTRA_DATA");
        extraParam = getIntent().getStringExtra("param");
        returnResult = intent.getBooleanExtra("EXTRA_CONTENT", false);
        if (department == null) {
            finishWithAnimation();
            return;
        }
        // initViews must come before loadUsers because loadUsers notifies the adapter that
        // initViews creates.
        initViews();
        loadUsers();
    }
}

/*
 * Base screen for picking one user from a list shown in a UserSelectFragment. On creation it reads
 * the EXTRA_TYPE extra, sets up the top bar, installs the fragment and then loads users with the
 * query that the subclass supplies from createQueryInfo. Users come from a network list query, or
 * from the local user helper when that query is null. Either way the shared users list is handed
 * to the fragment. A tap on a user is passed on to the subclass through onUserSelected.
 */
package com.lorsavio.workflow.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.fragment.UserSelectFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUserSelectActivity extends BaseActivity {

    /**
     * Created in initUserFragment and used by both branches of loadUsers, so it must exist before
     * any load runs.
     */
    private UserSelectFragment userFragment;
    private List<IMUser> users = new ArrayList<>();
    /**
     * Raw EXTRA_TYPE extra, left for subclasses to use; it is null when the starter did not set
     * it.
     */
    protected String type;

    private void initUserFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        userFragment = new UserSelectFragment();
        userFragment.setItemClickListener(new UserSelectFragment.OnItemClickListener() {
            @Override
            public void click(final IMUser item) {
                onUserSelected(item);
            }
        });
        fragmentTransaction.replace(R.id.fragment, userFragment);
        fragmentTransaction.commit();
    }

    private void initTopBar() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
    }

    /**
     * Returning null sends loadUsers to the local user store instead of a network query.
     */
    protected abstract QueryInfo createQueryInfo();

    protected abstract void onUserSelected(IMUser user);

    /**
     * Loads users through the query, or from the local user store when no query is given.
     */
    protected void loadUsers(QueryInfo queryInfo)
    {
        // Cleared first so that a repeated load replaces the list instead of adding to it; the
        // fragment keeps getting this same list object.
        users.clear();
        if(queryInfo!=null)
        {
            showProgress("加载数据中...");
            NetQueryResultParser parser = new NetQueryResultParser(this);
            parser.setQuerySuccListener(new QuerySuccListener() {
                @Override
                public void doWhenSucc(QueryResultInfo result) {
                    List<IMUser> list = result.fetchArrayResult(IMUser.class);
                    users.addAll(list);
                    userFragment.setUsers(users);
                }
            });
            NetQueryMgr.queryList(queryInfo, parser);
        }else{
            List<IMUser> list = ImUserHelper.getUsersByPermission(null,null);
            users.addAll(list);
            userFragment.setUsers(users);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_select);
        type = getIntent().getStringExtra("EXTRA_TYPE");
        initTopBar();
        // The fragment must be created before loadUsers, because both of its branches call
        // userFragment.setUsers.
        initUserFragment();
        QueryInfo queryInfo = createQueryInfo();
        loadUsers(queryInfo);
    }
}

/*
 * Builds a list screen for a query module from intent extras. The module description comes from
 * the ICreateQuery extra, or else is parsed as JSON from an asset named by the "param" extra. The
 * screen then sets up the top bar and the list fragment. If no description can be obtained, the
 * screen shows an error toast and closes. Activity results and later resumes are passed to the
 * fragment.
 */
package com.lorsavio.querymodule.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.querymodule.R;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.querymodule.fragment.CommonQueryModuleDataListFragment;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.utils.FileUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 查询模块之表单列表形式
 *
 */

public class CommonQueryModuleDataListActivity extends BaseActivity {

    private TopBar topBar;
    private QueryModuleInfo moduleInfo;

    private CommonQueryModuleDataListFragment fragment;

    private ICreateQuery createQuery;
    private HashMap<String, String> searchParams;
    private ICustomUI customUi;
    /**
     * Skips the reload on the first onResume, which follows onCreate, so only returning to this
     * screen triggers reloadIfNeeded.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.querymodule_activity_datalist);
        try {
            String param = getIntent().getStringExtra("param");
            createQuery = (ICreateQuery) getIntent().getSerializableExtra("EXTRA_DATA");
            if (createQuery != null){
                moduleInfo = createQuery.create();
            }
            // The asset is read only when there is no creator or create() returned null; for
            // example, param "orders.json" reads "querymodule/orders.json".
            if (moduleInfo == null && param != null) {
                String text = FileUtil.readAsset(this, "querymodule/" + param);
                if (text != null) {
                    moduleInfo = JSON.parseObject(text, QueryModuleInfo.class);
                }
            }
            customUi = (ICustomUI) getIntent().getSerializableExtra("EXTRA_CUSTOMUI");
            searchParams = (HashMap<String, String>) getIntent().getSerializableExtra("EXTRA_SEARCHPARAM");
        }
        catch (Exception e){
            e.printStackTrace();
            moduleInfo = null;
        }

        if (moduleInfo == null){
            showErrorToast("界面加载异常！");
            finishWithAnimation();
            return;
        }

        // The top bar must be set up before the fragment, because customUI receives topBar.
        setupTopBar();

        setupFragment();
    }

    @Override
    public void finishWithAnimation() {
        // Both the error path and the back button finish through here, so the navigator's render
        // cache is cleared either way.
        QueryModuleNavigator.clearRenderCache();
        super.finishWithAnimation();
    }

    private void setupFragment(){
        fragment = new CommonQueryModuleDataListFragment();
        fragment.setup(this, moduleInfo, createQuery, searchParams);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.panel_frame, fragment);
        t.commit();
        // commit() only schedules the transaction, so the fragment's views may not exist yet when
        // customUI runs.
        if (customUi != null){
            customUi.customUI(this, topBar, fragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is null when onCreate closed the screen early.
        if (fragment != null){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume){
            firstResume = false;
        }
        else if (fragment != null){
            fragment.reloadIfNeeded();
        }
    }

    /**
     * 设置顶部
     */
    protected void setupTopBar(){
        topBar = (TopBar) findViewById(R.id.topbar);
        topBar.setTitle(moduleInfo.getTitle());
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
            @Override
            public void rightBtnClick() { }
        });
    }

    public interface ICustomUI extends Serializable {
        void customUI(CommonQueryModuleDataListActivity activity, TopBar topBar, CommonQueryModuleDataListFragment fragment);
    }
}

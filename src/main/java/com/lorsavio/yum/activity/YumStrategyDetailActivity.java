/*
 * Shows one record chosen by the guid passed in the "EXTRA_DATA" intent extra. onCreate looks up
 * the views and then runs a single-record query; its success handler writes the title, submission
 * date and department, and renders the record's HTML content in the web view.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.view.CommonWebView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.R;

public class YumStrategyDetailActivity extends BaseActivity {
    private String guid;

    private TextView titleView;
    private TextView timeView;
    private TextView deptView;
    private CommonWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_strategy_detail);
        // A missing extra leaves guid null, and null is passed to the query unchanged.
        guid=getIntent().getStringExtra("EXTRA_DATA");

        initViews();
        loadDetail();
    }

    private void loadDetail(){
        showProgress("加载界面中...");
        NetQueryResultParser queryResultParser=new NetQueryResultParser(this);
        queryResultParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                JSONObject jb=queryResultInfo.fetchJsonResult();
                titleView.setText(jb.getString("title"));
                String deptName=jb.getString("dept_name");
                // Null department and date become empty strings, so the labels show nothing after
                // the colon instead of "null".
                if(deptName==null){
                    deptName="";
                }
                String dataTime=jb.getString("data_time");
                if(dataTime==null){
                    dataTime="";
                }
                timeView.setText("提交日期:"+dataTime);
                deptView.setText("提交部门:"+deptName);
                String content=jb.getString("content");
                // The web view is made visible only when content exists; otherwise it keeps the
                // visibility set in the layout.
                if(content!=null){
                    webView.setVisibility(View.VISIBLE);
                    // The content is loaded as an HTML string with a null base URL, so relative
                    // links in it have no base to resolve against.
                    webView.loadDataWithBaseURL(null,content,"text/html","UTF-8",null);
                }
            }
        });
        NetQueryMgr.queryOne(new QueryInfo.Builder("86E074B756FE33D9E050840A06393ACD").addParameter("guid",guid).build(),queryResultParser);
    }

    private void initViews(){
        TopBar topBar=(TopBar) findViewById(R.id.topBar);
        titleView=(TextView) findViewById(com.lorsavio.yum.R.id.titleView);
        timeView=(TextView) findViewById(com.lorsavio.lib.im.R.id.timeView);
        deptView=(TextView) findViewById(com.lorsavio.yum.R.id.deptView);
        webView=(CommonWebView) findViewById(com.lorsavio.yum.R.id.webView);

        // title is the inherited field; it is not assigned in this class.
        topBar.setTitle(title);
        initWebView();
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

    private void initWebView(){
        // Wide-viewport mode is turned off, so the page is laid out at the web view's own width.
        webView.getSettings().setUseWideViewPort(false);
    }
}

/*
 * Shows a reference page for the current tenant: a caption, an HTML description and example images
 * fetched from the server. onCreate inflates the layout and wires the views and adapter in
 * initViews, then starts the request in loadStandardExample, so the adapter exists before any
 * response arrives. The success callback fills the shared items list in place and notifies
 * MultiAdapter, which picks a title or image layout for each entry by its isTitle flag. Tapping an
 * image row opens it in a zoomable viewer. When the request ends with nothing to show, the content
 * panel is swapped for an empty-state image.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.GridSpacingItemDecoration;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumTerminalImageActivity extends BaseActivity {
    private TextView titleView;
    private WebView describeWebView;
    private LinearLayout contentLayout;
    private ImageView emptyView;
    private MultiAdapter adapter;
    /**
     * HTML from the response's desc.describe. It stays null until a response with a desc object
     * arrives, and the completion check treats null and empty alike.
     */
    private String describeText = null;
    /**
     * Backing list shared by reference with MultiAdapter. It is mutated in place and never
     * replaced, so notifyDataSetChanged sees the new rows.
     */
    private List<JSONObject> items = new ArrayList<>();

    private void loadStandardExample(){
        String baseUrl = NetConfig.getBaseUrl();
        // Relative path joined with the configured base URL and scoped by the tenant id.
        String url = "pssing-biz/v1/get_standard_example?tenant_id=" + BaseApplication.getTenantId();
        NetResultParser parser = new NetResultParser(this);

        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String obj) {
                // Any parsing or view error is caught and printed. Rows already appended stay in
                // items, but the adapter is not notified for that response.
                try {
                    JSONObject jsonObject = JSON.parseObject(obj);
                    if(jsonObject != null){
                        JSONObject descObj = jsonObject.getJSONObject("desc");
                        if(descObj != null){
                            String caption = descObj.getString("caption");
                            // An empty or missing caption hides the title view entirely rather
                            // than showing a blank line.
                            if(TextUtils.isEmpty(caption)){
                                titleView.setVisibility(View.GONE);
                            }else{
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText(caption);
                            }
                            describeText = descObj.getString("describe");
                            // With a null base URL the description is loaded as plain HTML data in
                            // UTF-8.
                            describeWebView.loadDataWithBaseURL(null, describeText, "text/html", "UTF-8", null);
                        }

                        JSONArray jsonArray = jsonObject.getJSONArray("example");
                        if(jsonArray != null){
                            // Each example becomes one title row followed by one row per image.
                            // For example, sample_image "a.jpg,b.jpg" yields a title row plus two
                            // image rows, three entries in total.
                            for(int i=0;i<jsonArray.size();i++){
                                JSONObject exampleObj = jsonArray.getJSONObject(i);
                                String title = exampleObj.getString("images_description");
                                String images = exampleObj.getString("sample_image");

                                // A title row is added even when images_description is missing;
                                // the title delegate then renders an empty string.
                                JSONObject titleObj = new JSONObject();
                                titleObj.put("isTitle", true);
                                titleObj.put("title", title);
                                items.add(titleObj);

                                if(!TextUtils.isEmpty(images)){
                                    // Comma-separated names are split without trimming, and each
                                    // is turned into a full URL by ImageHelper before it is
                                    // stored.
                                    String[] imageList = images.split(",");
                                    for(final String image:imageList){
                                        JSONObject imgObj = new JSONObject();
                                        String imgurl = ImageHelper.getImageUrl(image);
                                        imgObj.put("isTitle", false);
                                        imgObj.put("image", imgurl);
                                        items.add(imgObj);
                                    }
                                }
                            }
                        }
                        // A single refresh after all rows are appended, reached only when the
                        // response parsed to a JSON object.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        parser.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                // The empty state is shown only when there is neither description text nor any
                // row. A caption alone does not count as content.
                if (TextUtils.isEmpty(describeText) && items.size() <= 0) {
                    contentLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Results come back through the parser callbacks above, which read and write the fields
        // set up in initViews.
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, false, parser);
    }

    private void initViews(){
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
        contentLayout = (LinearLayout) findViewById(R.id.panel_content);
        titleView = (TextView) findViewById(R.id.panel_title);
        describeWebView = (WebView) findViewById(R.id.panel_webview);
        emptyView = (ImageView) findViewById(R.id.panel_emptyview);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.panel_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(10, Color.parseColor("#ffffff")));
        // The adapter wraps the same items list that loadStandardExample appends to.
        adapter = new MultiAdapter(this, items);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Type 1 is the key the image delegate is registered under in MultiAdapter, so
                // taps on title rows do nothing.
                int type = adapter.getItemViewType(position);
                if(type == 1){
                    List<String> imageList = new ArrayList<>();
                    JSONObject obj = items.get(position);
                    String image = obj.getString("image");
                    // The viewer gets a one-element list with start index 0, so only the tapped
                    // image can be browsed; the request code is 1.
                    imageList.add(image);
                    ZoomableImgShowActivity.startViewerForResult(YumTerminalImageActivity.this, imageList, 0, false, null, 1);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_terminal_image);
        // Views and the adapter must exist before the request starts, because both callbacks
        // dereference them.
        initViews();
        loadStandardExample();
    }

    /**
     * Chooses between two delegates by each entry's isTitle flag. Every entry built in
     * loadStandardExample sets that flag, which both isForViewType checks unbox to a boolean.
     */
    private class MultiAdapter extends MultiItemTypeAdapter<JSONObject>{
        private MultiAdapter(Context ctx, List<JSONObject> list) {
            super(ctx, list);
            addItemViewDelegate(0, new ItemViewDelegate<JSONObject>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_recycle_item_image_title;
                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    return item.getBoolean("isTitle");
                }

                @Override
                public void convert(ViewHolder holder, final JSONObject obj, final int position) {
                    String title = obj.getString("title");
                    holder.setText(R.id.item_name, TextUtils.isEmpty(title)?"":title);
                }
            });

            addItemViewDelegate(1, new ItemViewDelegate<JSONObject>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_recycle_item_image;
                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    return !item.getBoolean("isTitle");
                }

                @Override
                public void convert(ViewHolder holder, final JSONObject obj, final int position) {
                    CommonImageView imgIcon = (CommonImageView) holder.getView(R.id.item_image);
                    // Non-circular image with a default image resource set before the URL is
                    // loaded.
                    imgIcon.setCircularImage(false);
                    imgIcon.setDefaultImageResId(R.drawable.empty_photo2);
                    String imurl = obj.getString("image");
                    imgIcon.loadUrl(imurl);
                }
            });
        }
    }
}

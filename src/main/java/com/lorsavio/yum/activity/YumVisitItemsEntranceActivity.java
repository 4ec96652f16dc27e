/*
 * Lists the fixed twelve visit tasks for one store visit and routes each tap either to a new
 * submission or to a view of the already-reported form. onCreate reads the visit and store ids,
 * builds visitItems, then binds them in initViews. onResume rebinds the rows so each one re-reads
 * its report time from YumVisitUtils after the user returns from a submission. Each row's list
 * position doubles as the step index handed to YumVisitUtils, so the order of entries in
 * initVisitItems decides which step each row opens.
 */
package com.lorsavio.yum.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumVisitItemsEntranceActivity extends BaseActivity {
    /**
     * Visit id from the EXTRA_DATA extra. It is used to look up report times and is passed to
     * every form launched from here.
     */
    private String visitGuid;
    private String storeGuid;
    /**
     * Rows as string maps with name, code and icon keys; icon holds a drawable resource id written
     * as text.
     */
    private List<Map<String, String>> visitItems = new ArrayList<Map<String, String>>();
    private CommonAdapter<Map<String, String>> adapter;

    private void initVisitItems(){
        // Stored item records for this store and visit are deleted before the list is built, each
        // time the screen is created.
        YumVisitUtils.deleteVisitItems(storeGuid, visitGuid);
        Resources res = this.getResources();
        String pkgname = this.getPackageName();

        Map<String, String> item;

        item = new HashMap<String, String>();
        item.put("name", "信息采集");
        // The code equals the display name here. It is the key for report-time lookups and is
        // passed as the item code to the submit flow.
        item.put("code", "信息采集");
        // The drawable is looked up by name at runtime; getIdentifier returns 0 when no such
        // drawable exists. The id is stored as its decimal string.
        item.put("icon", res.getIdentifier("visititem_icon_xxcj", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "柜台卫生");
        item.put("code", "柜台卫生");
        item.put("icon", res.getIdentifier("visititem_icon_gtjc", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "整理陈列");
        item.put("code", "整理陈列");
        item.put("icon", res.getIdentifier("visititem_icon_zlcl", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "核对账款");
        item.put("code", "核对账款");
        item.put("icon", res.getIdentifier("visititem_icon_hdzd", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "海报维护");
        item.put("code", "海报维护");
        item.put("icon", res.getIdentifier("visititem_icon_hbwh", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "卖点教学");
        item.put("code", "卖点教学");
        item.put("icon", res.getIdentifier("visititem_icon_mdjx", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "库存盘点");
        item.put("code", "库存盘点");
        item.put("icon", res.getIdentifier("visititem_icon_kcpd", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "串码上报");
        item.put("code", "串码上报");
        item.put("icon", res.getIdentifier("visititem_icon_cmsb", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "广告测量");
        item.put("code", "广告测量");
        item.put("icon", res.getIdentifier("visititem_icon_ggcl", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "收集问题");
        item.put("code", "收集问题");
        item.put("icon", res.getIdentifier("visititem_icon_sjwt", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "售后问题处理");
        item.put("code", "售后问题处理");
        item.put("icon", res.getIdentifier("visititem_icon_shwt", "drawable", pkgname)+"");
        visitItems.add(item);

        item = new HashMap<String, String>();
        item.put("name", "下次拜访");
        item.put("code", "下次拜访");
        item.put("icon", res.getIdentifier("visititem_icon_xcbf", "drawable", pkgname)+"");
        visitItems.add(item);
    }

    private void initViews(){
        View frameview = findViewById(R.id.panel_frame);
        TopBar mTopBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView mSearchLayoutView = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView mListView = (ListView) findViewById(R.id.panel_listview);
        View mEmptyView = findViewById(R.id.panel_emptyview);

        // One gray color serves as both the frame background and the divider, so the 10dp dividers
        // and margins show as gaps between rows.
        int color = this.getResources().getColor(R.color.panelbg_gray);
        int dpvalue = DensityUtils.dpToPx(this, 10f);
        frameview.setBackgroundColor(color);

        mTopBar.setTitle("十二项固化行为");
        mSearchLayoutView.setVisibility(View.GONE);
        mListView.setEmptyView(mEmptyView);
        mListView.setDivider(new ColorDrawable(color));
        mListView.setDividerHeight(dpvalue);
        // The cast assumes the list's parent in this layout is a FrameLayout. The 10dp value,
        // converted to pixels by DensityUtils, is applied as the margin on all four sides.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mListView.getLayoutParams();
        lp.leftMargin = dpvalue;
        lp.rightMargin = dpvalue;
        lp.topMargin = dpvalue;
        lp.bottomMargin = dpvalue;
        mListView.setLayoutParams(lp);

        mTopBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        // Binds each row by its position in visitItems. The row's click listener is set again on
        // every bind because views are recycled.
        adapter = new CommonAdapter<Map<String, String>>(this, R.layout.yum_list_item_visititems_entrance, visitItems) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, Map<String, String> obj, final int position) {
                View itemview = holder.getView(R.id.item_frame);
                ImageView imgIcon = (ImageView) holder.getView(R.id.item_icon);
                holder.setText(R.id.item_name, obj.get("name"));
                // The icon string is parsed back into the resource id stored in initVisitItems.
                imgIcon.setImageResource(NumberUtil.parseInt(obj.get("icon")));

                final String code = obj.get("code");
                // Null means this item has no recorded end time for the visit, which the row shows
                // as not yet reported.
                final String time = YumVisitUtils.getVisitItemEndTime(code, visitGuid);
                if(time == null){
                    holder.setText(R.id.item_time, "未上报");
                }else{
                    holder.setText(R.id.item_time,"上报时间:"+time);
                    itemview.setOnClickListener(null);
                }
                // The listener captures this bind's time and position, so its branch reflects the
                // state when the row was last bound; onResume rebinds to refresh it.
                itemview.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        if(time == null){
                            // Unreported item: starts the submit flow for this step, with the
                            // position as the step index.
                            YumVisitUtils.startVisitItemSubmit(YumVisitItemsEntranceActivity.this, position, storeGuid, visitGuid, code);
                        }else{
                            // Reported item: builds this step's form with the flag set to true
                            // (the submit screen passes false) and opens it for this visit.
                            ICreateForm f = YumVisitUtils.createVisitItemForm(YumVisitItemsEntranceActivity.this, position, true);
                            FormLauncher.openForm(YumVisitItemsEntranceActivity.this, f, visitGuid, null, null, null);
                        }
                    }
                });
            }
        };
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // The store id key is YumVisitItemsSubmitActivity's constant, so both screens read the
        // same extra.
        visitGuid = getIntent().getStringExtra("EXTRA_DATA");
        storeGuid = getIntent().getStringExtra(YumVisitItemsSubmitActivity.storeIdExtra);

        // The list must be filled before initViews hands it to the adapter.
        initVisitItems();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is non-null here because onCreate always builds it before the first
        // onResume. The refresh picks up report times recorded by the submit screen.
        adapter.notifyDataSetChanged();
    }
}

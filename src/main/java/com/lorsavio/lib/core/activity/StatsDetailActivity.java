/*
 * Lists per-representative statistics fetched once from the server and shows one chosen metric in
 * each row. onCreate reads type and title from the intent and builds an adapter whose row
 * rendering switches on type. It then calls loadStats, which requests get_index_statistics_detail
 * and appends the parsed objects to statsItems, the adapter's backing list.
 */
package com.lorsavio.lib.core.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 两个参数：类型 type，标题 title
 * type 为 0 显示 valid_counts
 * type 为 1 显示 sale_prices
 * type 为 2 显示 visit_rate 百分比
 * type 为 3 显示 comp_visit_plan_rate 百分比
 */
public class StatsDetailActivity  extends BaseActivity implements TopBarClickListener{

	/**
	 * Shared with statsAdapter; loadStats only appends and never clears this list.
	 */
	private ArrayList<JSONObject> statsItems = new ArrayList<JSONObject>();
	private CommonAdapter< JSONObject > statsAdapter;
	
	private void loadStats(){
		
		// The success callback dismisses the progress dialog.
		showProgress("");
		NetResultParser parser = new NetResultParser(this);
		parser.setSuccessCallback(new SuccessCallback() {
			
			@Override
			public void doWhenSucc(String result) {
				dismissProgressDialog();
				// A null parse result leaves the list untouched.
				List< JSONObject > lstTemp = JSON.parseArray(result, JSONObject.class);
				if ( lstTemp != null ){
					statsItems.addAll( lstTemp );
					statsAdapter.notifyDataSetChanged();
				}
			}
		});
		NetWorkMgr.INSTANCE.queryData("mobi2", "get_index_statistics_detail", null, null, null, parser, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statsdetail);
		
		// type defaults to 0 (valid_counts) when the extra is missing; it is final so that the
		// adapter's convert can read it.
		final int type = getIntent().getIntExtra("type",0);
		final String title = getIntent().getStringExtra("title");
		TopBar topBar = (TopBar )findViewById(R.id.stats_detail_tops);
		topBar.setTitle(title);
		
		ListView statsListView = (ListView) findViewById(R.id.stats_detail_listView);
		statsAdapter = new CommonAdapter<JSONObject>(this,R.layout.items_stats_detail,statsItems) {
			@Override
			public void convert(ViewHolder holder, JSONObject item,	int position) {
				String dsrName = item.getString("name");
				String dsrCode = item.getString("code");
				String counts = item.getString("valid_counts");
				String price = item.getString("sale_prices");
				// Rates are read as Double and are null when the key is missing.
				Double rate = item.getDouble("visit_rate");
				Double compRate = item.getDouble("comp_visit_plan_rate");
				holder.setText(R.id.dsr_name,"代表  "+dsrName);
				holder.setText(R.id.dsr_code,"代表工号  "+dsrCode);
				
				// Types outside 0 to 3 match no case, so only the name and code are written.
				switch ( type ){
					case 0 :
						holder.setText(R.id.info,counts);
						break;
					case 1 :
						holder.setText(R.id.info,price);
						break;
					case 2 : {
						if ( rate == null ){
							rate = 0.0;
						}
						// Rates are fractions: 0.1234 is scaled to 12.34, formatted with precision
						// 2 and given a % sign; a missing rate is treated as 0.
						String rateStr = StringUtils.formatDecimal(rate * 100,2);
						rateStr += "%";
						holder.setText(R.id.info,rateStr);
                        break;
					}
					case 3 : {
						if ( compRate == null ){
							compRate = 0.0;
						}
						String rateStr = StringUtils.formatDecimal(compRate * 100,2);
						rateStr += "%";
						holder.setText(R.id.info, rateStr);
						break;
					}
				}
			}
		};
		statsListView.setAdapter(statsAdapter);
		topBar.setTopBarClickListener(this);
		
		loadStats();
	}

	@Override
	public void rightBtnClick() {
		
	}

	@Override
	public void leftBtnClick() {
		finishWithAnimation();
	}
}

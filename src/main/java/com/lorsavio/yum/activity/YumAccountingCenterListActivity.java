/*
 * Shows the accounting centers of the stored region in a searchable list and returns the tapped
 * one to the calling screen as an activity result. onCreate builds the views and adapter first,
 * then starts the network load. The load callback fills two lists: allCenters keeps the full
 * download, and filteredCenters holds what the list displays. Searching rebuilds filteredCenters
 * from allCenters, and a row tap ends the screen with that center's id and name.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumAccountingCenterListActivity extends BaseActivity {

	/**
	 * Holds the full server result. Only the load callback writes it, and each search starts again
	 * from this whole set.
	 */
	private List<JSONObject> allCenters = new ArrayList<>();
	/**
	 * The adapter was built over this list instance, so it is cleared and refilled in place rather
	 * than reassigned.
	 */
	private List<JSONObject> filteredCenters = new ArrayList<>();
	private CommonAdapter<JSONObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_querylist_layout2);
		// Must run before loading, because the success callback calls
		// adapter.notifyDataSetChanged.
		initViews();
		loadAcctgCenters();
	}

	private void initViews() {
		TopBar topBar = (TopBar) findViewById(R.id.panel_top);
		SearchLayoutView searchView = (SearchLayoutView) findViewById(R.id.panel_search);
		ListView listView = (ListView) findViewById(R.id.panel_listview);
		View emptyView = findViewById(R.id.panel_emptyview);
		topBar.setTitle("核算中心");
		// When no centers match, the empty view is shown in place of the list.
		listView.setEmptyView(emptyView);

		topBar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void rightBtnClick() {
			}

			@Override
			public void leftBtnClick() {
				YumAccountingCenterListActivity.this.finishWithAnimation();
			}
		});

		searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
			@Override
			public void onSearch(String searchKey) {
				// An empty key restores every loaded center; see filterCenters.
				filterCenters(searchKey);
			}
		});

		adapter = new CommonAdapter<JSONObject>(this, R.layout.item_simple_content, filteredCenters) {
			@Override
			protected void convert(ViewHolder holder, final JSONObject item, int position) {
				TextView contentView = holder.getView(R.id.panel_content);
				contentView.setText(item.getString("acctgCenterName"));
				contentView.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						returnSelectedCenter(item);
					}
				});
			}
		};
		listView.setAdapter(adapter);
	}

	private void returnSelectedCenter(JSONObject center) {
		Intent intent = new Intent();
		// A caller that started this screen for a result reads the id under "infoid" and the name
		// under "infoname".
		intent.putExtra("infoid", center.getString("acctgCenterId"));
		intent.putExtra("infoname", center.getString("acctgCenterName"));
		setResult(RESULT_OK, intent);
		finishWithAnimation();
	}

	private void loadAcctgCenters() {
		showProgress("界面加载中...");
		// The region id is read from local storage. When it is absent, the query ends with an
		// empty region_id value.
		String url = "pssing-biz/v2/addr-book/acctg-center?region_id=" + DbEditor.INSTANCE.getString("yum_region_id", "");
		NetResultParser resultParser = new NetResultParser(this);
		resultParser.setSuccessCallback(new SuccessCallback() {
			@Override
			public void doWhenSucc(String result) {
				// Both lists are cleared before adding, so a repeated load replaces the rows
				// instead of appending to them.
				allCenters.clear();
				filteredCenters.clear();
				List<JSONObject> centers = JsonUtils.parseObjectList(result);
				allCenters.addAll(centers);
				filteredCenters.addAll(centers);
				adapter.notifyDataSetChanged();
			}
		});
		String cloudUrl = NetConfig.getCloudBaseUrl();
		NetWorkMgr.INSTANCE.execCloudInterface(cloudUrl, url, false, resultParser);
	}

	/**
	 * Matches by case-sensitive substring on the center name. With 5 centers loaded and a key
	 * found in 2 names, the list shows those 2; an empty or null key shows all 5.
	 */
	private void filterCenters(String searchKey) {
		if (TextUtils.isEmpty(searchKey)) {
			filteredCenters.clear();
			filteredCenters.addAll(allCenters);
		} else {
			filteredCenters.clear();
			for (JSONObject center : allCenters) {
				if (center.getString("acctgCenterName").contains(searchKey)) {
					filteredCenters.add(center);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}

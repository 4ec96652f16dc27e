package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.notify.NormalNotifyConverter;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class NoticeHistoryActivity extends BaseSelectActivity implements AdapterView.OnItemClickListener,
		TopBarClickListener {

	private int pageIndex = 1; // 页索引
	private int pageSize = 10; // 一页数量
	private boolean hasMore = true; // 是否还有更多数据可以进行上拉加载

	private int currentTab = 0; // 当前显示的list,0为按日期查询的,1为未读的

	private int unreadCount = 0;

	private SearchLayoutView searchLayout;
	private DateTimeSelectionView dateSelectionView;
	private SmartRefreshLayout refreshLayout;

	private RadioButton unreadRadio;
	private int clickedPosition = 0;

	private List<NotificationsInfo> loadedNotices = new ArrayList<NotificationsInfo>(); // 按日期查询的通知列表
	private List<NotificationsInfo> unreadList = new ArrayList<NotificationsInfo>(); // 未读通知列表

	private List<NotificationsInfo> displayList = new ArrayList<NotificationsInfo>(); // 最终显示在页面上的通知列表

	// 记录已加载的GUID,防止重复
	private HashSet<String> loadedGuids = new HashSet<String>();
	private HashSet<String> unreadGuids = new HashSet<String>();

	private NotifiAdapter notifiAdapter;


	protected List<NetWorkMgr.Condition> buildConditions() {
		List<NetWorkMgr.Condition> list = new ArrayList<NetWorkMgr.Condition>();
		return list;
	}

	/**
	 * 子类可重载，实现不同QUERY_TYPE
	 */
	protected String getQueryType() {
		return "get_emp_notice";
	}

	/**
	 * 加载数据
	 */
	protected void loadNotices(final Runnable runnable) {
		this.showProgress("界面加载中...");
		NetResultParser handler = new NetResultParser(this);
		handler.setSuccessCallback(new SuccessCallback() {

			@Override
			public void doWhenSucc(String param) {
				//解析数据
				handleNoticeResponse(param);
			}
		});
		handler.setFailCallback(new FailCallback() {

			@Override
			public void doWhenFail(String code, String errDesc) {
				AbstractBasicActivity.showMessageDialog(NoticeHistoryActivity.this, null, "系统异常，请重新登录后再尝试操作！", false);
			}
		});
		handler.setCompleteRunnable(runnable);

		List<NetWorkMgr.Condition> pCondition = buildConditions();

		NetWorkMgr.Condition startDate = new NetWorkMgr.Condition();
		startDate.setCode("datatime");
		startDate.setOp(">=");
		startDate.setValue(dateSelectionView.getFormatStartDate()+" 00:00:00");
		pCondition.add(startDate);

		NetWorkMgr.Condition endDate = new NetWorkMgr.Condition();
		endDate.setCode("datatime");
		endDate.setOp("<=");
		endDate.setValue(dateSelectionView.getFormatEndDate()+" 23:59:59");
		pCondition.add(endDate);

		// 请求按日期查询的通知
		NetWorkMgr.INSTANCE.queryData("mobi2", getQueryType(), pageIndex + "", pageSize + "", pCondition, handler, null);
	}

	protected void handleNoticeResponse(String data) {
		JSONArray jsonArray = JSON.parseArray(data);
		if (jsonArray != null) {
			List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				NotificationsInfo notice = new NotificationsInfo(item);
				list.add(notice);
			}
			if (pageIndex == 1) {
				displayList.clear();
				loadedNotices.clear();
			}
			if (list.size() < pageSize) {
				hasMore = false;
			} else {
				hasMore = true;
				pageIndex++;
			}
			for (NotificationsInfo notice : list) {
				String guid = notice.getGuid();
				if (!loadedGuids.contains(guid)) {
					loadedGuids.add(guid);
					displayList.add(notice);
					loadedNotices.add(notice);
				}
			}
			//重新排序
			NotificationsInfo.topRanking(displayList);
			if (searchLayout.isContentEmpty()) {
				loadData();
			} else {
				searchLayout.setContent("");
			}
		}
	}

	/**
	 * 加载数据
	 */
	private void loadUnreadNotices () {
		unreadList.clear();
		this.showProgress("界面加载中...");
		NetResultParser handler = new NetResultParser(this);
		handler.setSuccessCallback(new SuccessCallback() {
			@Override
			public void doWhenSucc(String param) {
				//解析数据
				handleUnreadResponse(param);
			}
		});
		handler.setFailCallback(new FailCallback() {

			@Override
			public void doWhenFail(String code, String errDesc) {
				AbstractBasicActivity.showMessageDialog(NoticeHistoryActivity.this, null, "系统异常，请重新登录后再尝试操作！", false);
			}
		});

		List<NetWorkMgr.Condition> pCondition = buildConditions();

		NetWorkMgr.Condition readStatus = new NetWorkMgr.Condition();
		readStatus.setCode("read_status");
		readStatus.setOp("=");
		readStatus.setValue("0");
		pCondition.add(readStatus);
		// 请求未读通知
		NetWorkMgr.INSTANCE.queryData("mobi2", getQueryType(), null, null, pCondition, handler, null);

	}

	protected void handleUnreadResponse(String data) {
		JSONArray jsonArray = JSON.parseArray(data);
		if (jsonArray != null) {
			List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				NotificationsInfo notice = new NotificationsInfo(item);
				list.add(notice);
			}

			for (NotificationsInfo notice : list) {
				String guid = notice.getGuid();
				if (!unreadGuids.contains(guid)) {
					unreadGuids.add(guid);
					unreadList.add(notice);
				}
			}
			//重新排序
			NotificationsInfo.topRanking(displayList);
			if (searchLayout.isContentEmpty()) {
				loadData();
			} else {
				searchLayout.setContent("");
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_notice_history);
		unreadCount = getIntent().getIntExtra("EXTRA_UNREADED", 0);
		initViews();
		reloadData(null);
		loadUnreadNotices();
	}

	private void initViews() {
		TopBar topBar = findViewById(R.id.notifi_top_bar);
		FlowRadioGroup radioGroup = findViewById(R.id.panel_group);
		unreadRadio = findViewById(R.id.radiobtn_content2);
		dateSelectionView = findViewById(R.id.panel_dateview);
		searchLayout = findViewById(R.id.panel_search);
		ImageView emptyView = findViewById(R.id.iv_empty_view);
		ListView listView = findViewById(R.id.listview_notice_history);
		refreshLayout =  findViewById(R.id.refresh_notice_history);

		topBar.setTitle("通知公告");
		topBar.setRightText("全部置为已读");
		topBar.setTopBarClickListener(this);
		listView.setEmptyView(emptyView);

		dateSelectionView.setStartdate(new Date());
		searchLayout.setHint("请输入公告信息");

		searchLayout.setVisibility(View.VISIBLE);
		updateUnreadText(unreadCount);
		setRefreshEnabled(true);
		refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
		refreshLayout.setRefreshHeader(new ClassicsHeader(this));
		radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(com.lorsavio.lib.component.view.FlowRadioGroup group, int checkedId) {
				if(checkedId==R.id.radiobtn_content){
					//按日期查询的消息页面
					switchTab(0);
					//显示时间选择
					dateSelectionView.setVisibility(View.VISIBLE);
					//设置下拉刷新，上拉加载生效
					setRefreshEnabled(true);
				}else if(checkedId==R.id.radiobtn_content2){
					//未读消息
					switchTab(1);
					//隐藏时间选择
					dateSelectionView.setVisibility(View.GONE);
					//设置下拉刷新，上拉加载失效
					setRefreshEnabled(false);
				}
			}
		});

		searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
			@Override
			public void onSearch(String searchStr) {
				filterNotices(searchStr);
			}
		});
		dateSelectionView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
			@Override
			public void onQueryBtnClick(String fromDate, String toDate) {
				reloadData(null);
			}
		});
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(final RefreshLayout refreshLayout) {
				reloadData(new Runnable() {
					@Override
					public void run() {
						refreshLayout.finishRefresh();
					}
				});
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(final RefreshLayout refreshLayout) {
				if(hasMore) {
					loadNotices(new Runnable() {
						@Override
						public void run() {
							refreshLayout.finishLoadMore();
						}
					});
				} else {
					CommonTools.showErrorToast(NoticeHistoryActivity.this, "无更多数据！");
					refreshLayout.finishLoadMore();
				}
			}
		});
		notifiAdapter = new NotifiAdapter();
		listView.setAdapter(notifiAdapter);
		listView.setOnItemClickListener(this);
	}

	//搜索自动筛选
	private void filterNotices(String input){
		displayList.clear();
		List<NotificationsInfo> tmpList = new ArrayList<NotificationsInfo>();
		if (currentTab == 0) {
			tmpList.addAll(loadedNotices);
		} else {
			tmpList.addAll(unreadList);
		}
		for(NotificationsInfo info: tmpList){
			String title =info.getTitle();
			if(title!=null&&title.contains(input)){
				displayList.add(info);
				continue;
			}
			String noticeType=info.getNotice_type();
			if(noticeType!=null&&noticeType.contains(input)){
				displayList.add(info);
			}
		}
		loadData();
	}

	//重新加载按日期查询的消息
	private void reloadData(Runnable runnable){
		pageIndex = 1;
		loadedGuids.clear();
		displayList.clear();
		loadedNotices.clear();
		loadNotices(runnable);
	}

	//开启或关闭下拉刷新，上拉加载
	private void setRefreshEnabled(boolean flag){
		refreshLayout.setEnableLoadMore(flag);
		refreshLayout.setEnableRefresh(flag);
	}

	//修改未读消息数量
	private void updateUnreadText(int count){
		if(count>0){
			unreadRadio.setText("未读消息 " + count + "条");
		} else {
			unreadRadio.setText("未读消息");
		}
	}

	private void markAllRead(){
		showProgress("请稍候...");
		StringBuilder builder = new StringBuilder();
		for (NotificationsInfo info : unreadList) {
			builder.append(info.getGuid());
			builder.append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
			NormalNotifyConverter.postReceipt(this, true, builder.toString(), new Runnable() {
				@Override
				public void run() {
					reloadData(null);
					loadUnreadNotices();
				}
			});
		} else {
			dismissProgressDialog();
		}
	}

	private void switchTab(int index){
		currentTab = index;
		displayList.clear();
		if (index == 0) {
			displayList.addAll(loadedNotices);
		} else {
			displayList.addAll(unreadList);
		}
		loadData();
	}

	@Override
	public void loadData() {
		updateUnreadText(unreadList.size());
		if (null != notifiAdapter) {
			notifiAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 99) {
			try {
				NotificationsInfo clickNotifyInfo = displayList.get(clickedPosition);
				markAsRead(clickNotifyInfo.getGuid());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void markAsRead(String guid) {
		for (NotificationsInfo info : loadedNotices) {
			if (info.getGuid().equals(guid)) {
				info.setIsread(true);
				break;
			}
		}
		NotificationsInfo clickNotifyInfo = null;
		for (NotificationsInfo info : unreadList) {
			if (info.getGuid().equals(guid)) {
				clickNotifyInfo = info;
				break;
			}
		}
		if (clickNotifyInfo != null) {
			unreadList.remove(clickNotifyInfo);
		}
		if (currentTab == 1) {
			displayList.remove(clickNotifyInfo);
		}
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NotificationsInfo clickNotifyInfo = displayList.get(position);
		if (clickNotifyInfo == null) {
			return;
		}
		String url = clickNotifyInfo.getUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		clickedPosition = position;
		NormalNotifyConverter.postReceipt(clickNotifyInfo);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.HtmlInfoActivity");
		intent.putExtra("url", url);
		intent.putExtra("can_be_comment",clickNotifyInfo.getCanBeComment());
		intent.putExtra("guid", clickNotifyInfo.getGuid());
		startActivityForResult(intent, 99);
	}

	@Override
	public void leftBtnClick() {
		finishWithAnimation();
	}

	@Override
	public void rightBtnClick() {
		CommonTools.showConfirmCancelDialog(this, "提示", "是否全部置为已读？", "是", "否", false,
				new Runnable() {
					@Override
					public void run() {
						markAllRead();
					}
				}, null);
	}

	public class NotifiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return displayList.size();
		}

		@Override
		public Object getItem(int position) {
			return displayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			NotificationsInfo notice = displayList.get(position);
			NotificationItemAdapter itemView = new NormalNotifyConverter(true, true);
			if (convertView == null) {
				convertView = itemView.getView(NoticeHistoryActivity.this);
			}
			itemView.convert(NoticeHistoryActivity.this, convertView, notice, position);
			return convertView;
		}

		public class ViewHolder{
			private View itemView;
			private SparseArray<View> views;
			private NotificationsInfo object;
			public ViewHolder(View itemView) {
				this.itemView = itemView;
				views=new SparseArray<View>();
			}
			public NotificationsInfo getObject() {
				return object;
			}
			public void setObject(NotificationsInfo object) {
				this.object =object;
			}
			/**
			 * 通过id获取控件
			 *
			 * @param viewId
			 * @return 返回View类型
			 */
			public View getView(int viewId) {
				//从缓存中尝试获取View
				View view=views.get(viewId);
				if(view==null){
					view=itemView.findViewById(viewId);
					//保存到缓存中
					views.put(viewId, view);
				}
				return view;
			}

			/**
			 * 设置文本
			 *
			 * @param viewId
			 * @param text
			 */
			public ViewHolder setText(int viewId, String text){
				TextView tv=(TextView) getView(viewId);
				if(tv!=null){
					tv.setText(text);
				}
				return this;
			}
		}
	}
}

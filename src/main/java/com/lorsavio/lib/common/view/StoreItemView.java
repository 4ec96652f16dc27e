/*
 * Shows one store as a list item. It inflates item_storeinfo_layout into itself, binds a
 * BaseStoreInfo's name, code, type, address, contact, master, capital, sale time, level and
 * distance to the child views, and shows a badge for the visit state. Callers use
 * bindStoreInfoWithState, which stores the distance cap and visit state before bindStoreInfo reads
 * them. Tapping the phone opens the dialer, tapping the distance starts navigation, and tapping
 * the item forwards to an OnItemClickListener. bindStoreInfo sets the phone view's visibility
 * itself, so the visibility setters must be called after binding.
 */
package com.lorsavio.lib.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.html.JSPluginManager;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.component.view.LabelIconView;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.NavigationUtil;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.StringUtils;

import java.util.Map;

public class StoreItemView extends LinearLayout{
	private Context context;
	private TextView stateView;
	private TextView storeNameView;
	private TextView statusLabelView;
	private TextView visitTimeSegView;
	private TextView saleTimeSegView;
	private TextView levelView;
	private TextView addressView;
	
	private TextView selectedView;
	
	private TextView codeView;
	private TextView typeView;
	private LinearLayout capitalPanel;
	private TextView capitalView;
	private TextView masterView;
	private LabelIconView phoneView;
	private LabelIconView distanceView;
	private TextView editBtnView;
	
	private NativeWebView webView;
	
	/**
	 * Set by bindStoreInfoWithState before binding; it stays 0 when only bindStoreInfo is used,
	 * which shows the not-visited badge.
	 */
	private int visitState;
	/**
	 * Cap in metres for the distance label; 0 or less makes the label use 2000.
	 */
	private int maxDistance;
	/**
	 * Read at click time, so setListener may be called before or after binding.
	 */
	OnItemClickListener clickListener;
	
	public StoreItemView(Context context) {
		this(context,null);
	}
	
	public StoreItemView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initViews(context, attrs);
	}
	
	/**
	 * Returns the name column of the store_property row with this guid. It returns an empty string
	 * when the guid is empty, no map comes back, or the name is empty, so the label never shows
	 * null.
	 */
	private String queryPropertyName(String guid){
		String ret = "";
		if(!TextUtils.isEmpty(guid)){
			Map<String,String>map=DbOperations.getUniqueMap("select * from store_property where guid=?", new String[]{guid});
			if(null!=map){
				String name=map.get("name");
				if(!TextUtils.isEmpty(name)){
					ret=name;
				}
			}
		}
		return ret;
	}
	
	private void initViews(final Context context, AttributeSet attrs){
		this.context = context;
		JSPluginManager.enablePlugins(true);
		LayoutInflater.from(context).inflate(R.layout.item_storeinfo_layout, this);
		// Only this root view takes the optional itembg background; the other lookups cache child
		// views so binding does not search the tree again.
		ViewGroup rootView = findViewById(R.id.outplan_layout);
		stateView = (TextView)findViewById(R.id.visit_state);
		storeNameView = (TextView)findViewById(R.id.out_store_name);
		statusLabelView = (TextView)findViewById(R.id.statusLabelView);
		visitTimeSegView = (TextView)findViewById(R.id.visit_time_segment);
		saleTimeSegView = (TextView)findViewById(R.id.sale_time_segment);
		levelView = (TextView)findViewById(R.id.levelView);
		addressView = (TextView)findViewById(R.id.out_store_address);
		selectedView = (TextView)findViewById(R.id.out_store_selected);
		
		codeView = (TextView)findViewById(R.id.out_store_code);
		typeView = (TextView)findViewById(R.id.out_store_type);
		capitalPanel = (LinearLayout)findViewById(R.id.panel_captital);
		capitalView = (TextView)findViewById(R.id.out_store_captital);
		masterView = (TextView)findViewById(R.id.out_store_master_content);
		phoneView = (LabelIconView)findViewById(R.id.out_store_phone);
		distanceView = (LabelIconView)findViewById(R.id.out_store_distance);
		editBtnView = (TextView)findViewById(R.id.out_store_editbtn);
		webView = (NativeWebView)findViewById(R.id.panel_webview);
		// attrs is null only on the single-argument constructor path, and then the layout's own
		// background stays. A resource id of 0 means itembg was not set.
		if(null != attrs){
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.StoreItemView);
			int itembgResId = arr.getResourceId(R.styleable.StoreItemView_itembg,0);
			if(0 != itembgResId){
				rootView.setBackgroundResource(itembgResId);
			}
			// The TypedArray must be recycled once read, because the framework reuses these
			// arrays.
			arr.recycle();
		}
	}

	public void bindStoreInfo(final Activity activity, final BaseStoreInfo storeInfo){
		// Missing text fields become empty strings, so the prefixed labels show just their prefix
		// rather than null.
		String code = storeInfo.getCode();
		if(TextUtils.isEmpty(code)){
			code = "";
		}
		String address = storeInfo.getAddress();
		if(TextUtils.isEmpty(address)){
			address = "";
		}
		String phone = storeInfo.getContact();
		// The phone view is hidden exactly when there is no contact, which overrides any earlier
		// setPhoneAndDistanceVisible call.
		if(TextUtils.isEmpty(phone)){
			phone = "";
			phoneView.setVisibility(View.GONE);
		}else{
			phoneView.setVisibility(View.VISIBLE);
		}
		String master = storeInfo.getMaster();
		if(TextUtils.isEmpty(master)){
			master = "";
		}
		String captital = storeInfo.getCapital();
		if(TextUtils.isEmpty(captital)){
			// Capital falls back to "0.00" and is then formatted to 2 decimal places.
			captital = "0.00";
		}
		// The property guid is resolved to a display name by a database query on every bind.
		String type=storeInfo.getProperty_guid();
		
		storeNameView.setText(storeInfo.getName());
		
		String salesTimeSeg = storeInfo.getSale_time();
		if(!TextUtils.isEmpty(salesTimeSeg)){
			// Commas in the sale time become spaces, e.g. "08:00-10:00,17:00-19:00" becomes
			// "08:00-10:00 17:00-19:00".
			salesTimeSeg = salesTimeSeg.replace(",", " ");
			saleTimeSegView.setText("主要销售时段："+salesTimeSeg);
		}
		
		String level = storeInfo.getStore_level();
		if(TextUtils.isEmpty(level)){
			level = "";
		}
		levelView.setText("等级："+level);
		addressView.setText("地址："+address);
		
		codeView.setText("门店编码："+code);
		
		typeView.setText("门店类型:"+queryPropertyName(type));
		
		capitalView.setText(StringUtils.formatDecimal(captital, 2));
		masterView.setText(master);
		
		phoneView.setContent(phone);
		phoneView.setListener(new LabelIconView.OnLabelClickListener(){
			@Override
			public void onClick() {
				// The contact is read again at click time and passed as a tel: URI; ACTION_DIAL
				// opens the dialer without placing the call.
				String contact = storeInfo.getContact();
				if(!TextUtils.isEmpty(contact)){
					Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+contact));
					activity.startActivity(intent);
				}
			}
		});
		// Renders whatever visitState holds, so bindStoreInfoWithState must assign the field
		// before calling bindStoreInfo.
		updateVisitState();
		
		int distance = storeInfo.getStore_distance();
		// With the default cap of 2000, a distance of 1500 shows "1500m", while 2000 or more shows
		// ">2000m".
		int maxDistanceTemp = maxDistance;
		if(maxDistanceTemp <= 0){
			maxDistanceTemp = 2000;
		}
		if(distance < maxDistanceTemp){
			distanceView.setContent(distance+"m");
		}else{
			distanceView.setContent(">"+maxDistanceTemp+"m");
		}
		distanceView.setListener(new LabelIconView.OnLabelClickListener(){
			@Override
			public void onClick() {
				// Passes longitude, then latitude, then address, all read from the store at click
				// time.
				NavigationUtil.startNavigation(activity, storeInfo.getLon(), storeInfo.getLat(), storeInfo.getAddress());
			}
		});
		
		// Each bind replaces the item's click listener with one that forwards to clickListener
		// when it is set.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 if(null != clickListener)clickListener.onClick();
			}
		});
	}

	public void bindStoreInfoWithState(Activity activity,BaseStoreInfo storeInfo, int maxDistance, Integer visitState){
		// maxDistance is stored even when storeInfo is null; in that case nothing else changes and
		// the views keep their previous binding.
		this.maxDistance = maxDistance;
		if(null == storeInfo){
			return;
		}
		if(null == visitState){
			// A null state is looked up by the store's guid; the Integer is then unboxed into the
			// int field.
			visitState = BaseStoreInfo.getVisitState(storeInfo.getGuid());
		}
		this.visitState = visitState;
		bindStoreInfo(activity,storeInfo);
	}

	// 0：未拜访，1：拜访中，其他：已拜访
	private void updateVisitState() {
		if(visitState == 0){
			stateView.setText("未拜访");
			stateView.setBackgroundResource(R.drawable.labelicon_bubble_red);
		}else if(visitState == 1){
			stateView.setText("拜访中");
			stateView.setBackgroundResource(R.drawable.labelicon_bubble_blue);
		}else{
			stateView.setText("已拜访");
			stateView.setBackgroundResource(R.drawable.labelicon_bubble_green);
		}
	}
	
	public void setListener(OnItemClickListener listener){
		this.clickListener = listener;
	}
	
	public interface OnItemClickListener{
		void onClick();
	}
	
	public void setStateViewText(String text){
		stateView.setText(text);
	}
	
	public void setStateViewBackground(int resId){
		stateView.setBackgroundResource(resId);
	}
	
	public void setStateViewVisbile(boolean visible){
		if(visible){
			stateView.setVisibility(View.VISIBLE);
		}else{
			stateView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also makes the visit time view visible; no method here hides it.
	 */
	public void setVisitTimeSeg(String text){
		visitTimeSegView.setText(text);
		visitTimeSegView.setVisibility(View.VISIBLE);
	}
	
	public void setStatusLabelViewVisbile(boolean visible){
		if(visible){
			statusLabelView.setVisibility(View.VISIBLE);
		}else{
			statusLabelView.setVisibility(View.GONE);
		}
	}
	
	public void setStatusLabelViewContent(String content){
		statusLabelView.setText(content);
	}
	
	public void setMasterViewVisbile(boolean visible){
		if(visible){
			masterView.setVisibility(View.VISIBLE);
		}else{
			masterView.setVisibility(View.GONE);
		}
	}
	
	public void setDistanceViewVisbile(boolean visible){
		if(visible){
			distanceView.setVisibility(View.VISIBLE);
		}else{
			distanceView.setVisibility(View.GONE);
		}
	}
	
	public void setCodeViewVisible(boolean visible){
		if(visible){
			codeView.setVisibility(View.VISIBLE);
		}else{
			codeView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Passing true shows the capital panel but still hides the type view; call
	 * setTypeViewVisible(true) afterwards to show the type.
	 */
	public void setCaptitalViewVisible(boolean visible){
		if(visible){
			capitalPanel.setVisibility(View.VISIBLE);
		}else{
			capitalPanel.setVisibility(View.GONE);
		}
		// 同时隐藏门店类型
		setTypeViewVisible(false);
	}
	
	public void setTypeViewVisible(boolean visible){
		if(visible){
			typeView.setVisibility(View.VISIBLE);
		}else{
			typeView.setVisibility(View.GONE);
		}
	}
	
	public void setLevelViewVisible(boolean visible){
		if(visible){
			levelView.setVisibility(View.VISIBLE);
		}else{
			levelView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the edit button and sets its click listener in one call; no method here hides it
	 * again.
	 */
	public void setEditBtnVisible(DebouncedClickListener listener){
		editBtnView.setVisibility(View.VISIBLE);
		editBtnView.setOnClickListener(listener);
	}
	
	public void setEditBtnText(String text){
		editBtnView.setText(text);
	}
	
	public void setSelectedViewVisible(boolean visible){
		if(visible){
			selectedView.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the marker's space, so items line up whether or not it is shown.
			selectedView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setSaleTimeSegViewVisible(boolean visible){
		if(visible){
			saleTimeSegView.setVisibility(View.VISIBLE);
		}else{
			saleTimeSegView.setVisibility(View.GONE);
		}
	}
	
	public void setPhoneAndDistanceVisible(boolean visible){
		if(visible){
			phoneView.setVisibility(View.VISIBLE);
			distanceView.setVisibility(View.VISIBLE);
			// The master text's max width is 60 dp when phone and distance are shown and 150 dp
			// when they are hidden.
			int width = DensityUtils.dpToPx(context,60);
			masterView.setMaxWidth(width);
		}else{
			phoneView.setVisibility(View.GONE);
			distanceView.setVisibility(View.GONE);
			int width = DensityUtils.dpToPx(context,150);
			masterView.setMaxWidth(width);
		}
	}
	
	public void setSaleTimeSegViewText(String text){
		saleTimeSegView.setText(text);
	}

}

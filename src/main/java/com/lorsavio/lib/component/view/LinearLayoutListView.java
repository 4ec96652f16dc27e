/*
 * Lays out each item of a BaseAdapter as a child view of a vertical LinearLayout, with no view
 * recycling. Items go either one per row or into a grid of equal-width columns built from
 * horizontal row layouts. setAdapter or refresh calls rebuild, which clears all children, picks
 * the layout from columnCount, adds a divider after each row or item and then notifies the bind
 * listener. The other setters only store values, which take effect on the next rebuild.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.utils.DensityUtils;

public class LinearLayoutListView extends LinearLayout {
	
	public interface OnDataBindedListener {
		public void onBindComplete();
	}

	private Context context;
	private BaseAdapter adapter;
	/**
	 * Null leaves dividers without a background; 0 is swapped for the default color the first time
	 * a divider is drawn.
	 */
	private Integer dividerColor=0; // 0-使用默认颜色 其他-自定义颜色
	private int defaultDividerColor;
	private float dividerHeight=0.5f;
	private int columnCount=1;
	private int itemMargin=10;
	
	/**
	 * Maps each row number to the child index of its horizontal row layout; layoutGrid fills it
	 * before placing any item.
	 */
	private SparseIntArray rowStartIndexes=new SparseIntArray();
	private OnDataBindedListener dataBindedListener;
	private ViewGroup parentScrollView;//最外层的parent ScrollView
	
	public LinearLayoutListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		
		defaultDividerColor=context.getResources().getColor(com.lorsavio.lib.component.R.color.divider_color);
	}
	
	public LinearLayoutListView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public LinearLayoutListView(Context context){
		this(context, null);
	}
	
	/**
	 * 添加一个占位view
	 */
	private void addPlaceholder(ViewGroup parent){
		TextView tempView=new TextView(context);
		tempView.setVisibility(INVISIBLE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		params.weight=1;
		params.leftMargin= DensityUtils.dpToPx(context, itemMargin);
		parent.addView(tempView, params);
	}
	
	/**
	 * 添加一条分隔线
	 */
	private void addDivider(){
		// A height of 0 or less adds no divider; the height is in dp and converted to pixels.
		if(dividerHeight>0){
			TextView tempView=new TextView(context);
			if(dividerColor!=null){
				if(dividerColor==0){
					dividerColor=defaultDividerColor;
				}
				tempView.setBackgroundColor(dividerColor);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, dividerHeight));
			addView(tempView, params);
		}
	}
	
	/**
	 * 布置视图
	 */
	private void rebuild(){
		removeAllViews();
		if(columnCount<2){
			layoutLinear();
		}else{
			layoutGrid();
		}
		//布置完成
		if(dataBindedListener!=null){
			dataBindedListener.onBindComplete();
 		}
	}
	
	/**
	 * 按多格式布置
	 */
	private void layoutGrid(){
		// 1. 计算行数rowCount和最后一行的列数lastRowNum
		int count = adapter.getCount();
		// Example: 7 items in 3 columns give rowCount 2 and lastRowNum 1, so rowCount becomes 3; 0
		// items give one empty row.
		int rowCount=count/columnCount;
		int lastRowNum=count%columnCount;

		if(lastRowNum>0 || rowCount==0){
			rowCount=rowCount+1;
		}
		
		//2.动态添加整行布局
		for(int i=0;i<rowCount;i++){
			LinearLayout rowLayout=new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			//记录row起始索引
			int rowStartIndex=getChildCount()-1;
			addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// With dividers, row i sits at child index 2*i because each row is followed by its
			// divider; without dividers it sits at index i.
			rowStartIndexes.put(i, rowStartIndex+1);
			
			//添加分隔线
			addDivider();
		}

		/**
		 *3. 按索引将子view填充到对应的行
		 *   rowIndex=childIndex/columnCount（向下取整）为行索引
		 *   columnIndex=childIndex%columnCount 为列索引
		 */
		for(int index=0;index<count;index++){
			
			int rowIndex=index/columnCount;
			int columnIndex=index%columnCount;
			
			int rowStartIndex=rowStartIndexes.get(rowIndex);
			if(rowStartIndex<getChildCount()){
				ViewGroup rowLayout=(ViewGroup) getChildAt(rowStartIndex);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				params.weight=1;
				if(columnIndex!=0){
					params.leftMargin=DensityUtils.dpToPx(context, itemMargin);
				}
				// Each item view is requested with no convertView and no parent, so the adapter
				// builds a fresh view on every rebuild.
				View itemView = adapter.getView(index, null,null);
				rowLayout.addView(itemView, params);
			}
		}
		
		//4. 给最后一行填充占位view
		if(lastRowNum!=0){
			// Pads the short last row so its items keep the width of full rows; for 7 items in 3
			// columns, 2 invisible placeholders are added.
			int placeholderCount=columnCount-lastRowNum;
			for(int i=0;i<placeholderCount;i++){
				int rowStartIndex=rowStartIndexes.get(rowCount-1);
				if(rowStartIndex<getChildCount()){
					ViewGroup rowLayout=(ViewGroup) getChildAt(rowStartIndex);
					addPlaceholder(rowLayout);
				}
			}
		}
	}

	/**
	 * 按单格式布置
	 */
	private void layoutLinear(){
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View itemView = adapter.getView(i, null,null);
			addView(itemView);
			
			//添加分隔线
			addDivider();
		}
	}
	
	/**
	 * 刷新
	 */
	public void refresh(){
		if(this.adapter!=null){
			rebuild();
		}
	}

	/**
	 * For any event but ACTION_UP, asks the outer scroll view not to intercept, so the children
	 * keep the gesture; UP lets it intercept again. Returning false lets events still reach the
	 * children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(parentScrollView!=null){
			if(ev.getAction()==MotionEvent.ACTION_UP){
				parentScrollView.requestDisallowInterceptTouchEvent(false);
			}else{
				parentScrollView.requestDisallowInterceptTouchEvent(true);
			}
		}
		return false;
	}
	
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}
	
	/**
	 * Values below 2 select the single-column layout.
	 */
	public void setColunmCount(int columnCount) {
		this.columnCount = columnCount;
	}
	
	public void setDataBindedListener(OnDataBindedListener listener) {
		this.dataBindedListener = listener;
	}
	public void setDividerColor(Integer color) {
		this.dividerColor = color;
	}
	public void setDividerHeight(float height) {
		this.dividerHeight=height;
	}
	public void setItemMargin(int margin) {
		this.itemMargin=margin;
	}
	public void setParentScroolView(ViewGroup parent){
		this.parentScrollView=parent;
	}
}

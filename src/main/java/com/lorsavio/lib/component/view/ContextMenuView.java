/*
 * Shows string items in a full-screen popup aligned to the bottom, and reports the tapped position
 * and text to a listener. addItem collects the items, and each show call builds a fresh adapter
 * from them and sizes the list to its content. Taps on the background or the cancel view dismiss
 * with no selection. The itemClicked flag, reset on each show, lets the dismiss listener run only
 * for those cancels.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.util.ListViewUtil;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuView implements AdapterView.OnItemClickListener {
	private OnMenuItemClickListener itemClickListener;
	private Context context;
	/**
	 * Items are only ever appended, so showing again includes every item added so far.
	 */
	private List<String> menuItems=new ArrayList<>();
	private PopupWindow popupWindow;
	private TextView titleView;
	private View divider;
	private ListView listView;
	/**
	 * Separates dismissal by selection from cancel. It is reset to false on each show.
	 */
	private boolean itemClicked;

	public ContextMenuView(Context context) {
		this.context=context;
		initView();
	}

	private void initView() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.context_menu_view, null);

		titleView = (TextView) contentView
				.findViewById(R.id.menu_title);
		divider=contentView.findViewById(R.id.menu_divider);
		
		listView = (ListView) contentView.findViewById(R.id.menu_item_listview);
		LinearLayout bgView=(LinearLayout) contentView.findViewById(R.id.menu_bg);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});
		TextView cancleView=(TextView)contentView.findViewById(R.id.cancle);
		cancleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});

		popupWindow=new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable, together with outside-touchable and focusable, lets outside taps
		// and the back key close the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}
	
	public void addItem(String item){
		menuItems.add(item);
	}

	/**
	 * A null listener is ignored, leaving any earlier wrapper in place. The wrapper skips
	 * dismissals caused by a selection.
	 */
	public void setDismissListener(final PopupWindow.OnDismissListener cancelListener){
		if(cancelListener==null)return;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if(!itemClicked){
					cancelListener.onDismiss();
				}
			}
		});
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener itemClickListener){
		this.itemClickListener=itemClickListener;
	}
	
	public void setTitle(String title){
		if(StringUtils.isEmpty(title)){
			titleView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}else{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the adapter on every call, so items added after the last show appear. itemClicked
	 * is reset before showing.
	 */
	public void show(Activity activity) {
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(context, R.layout.adapter_menu_item, menuItems);
		listView.setAdapter(adapter);
		// Sets the list height from its items through ListViewUtil.
		ListViewUtil.setListViewHeight(listView);
		itemClicked=false;
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	public void showAtView(View parentView){
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(context, R.layout.adapter_menu_item, menuItems);
		listView.setAdapter(adapter);
		ListViewUtil.setListViewHeight(listView);
		itemClicked=false;
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener runs before dismissal. itemClicked is set before dismiss so the dismiss
		// wrapper sees a selection and stays silent.
		if(this.itemClickListener!=null){
			this.itemClickListener.action(position,menuItems.get(position));
		}
		this.itemClicked=true;
		popupWindow.dismiss();
	}
	
	/**
	 * Receives the tapped position and the menu text at that position.
	 */
	public interface OnMenuItemClickListener{
		public void action(int pos, String item);
	}
}

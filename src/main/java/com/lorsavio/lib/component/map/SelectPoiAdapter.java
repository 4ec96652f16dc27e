/*
 * Supplies the rows of a list of points of interest, each row reusing a shared item layout. The
 * row's title shows the point's name and a single-line remark shows its address. The address row
 * is hidden for entries marked as main data, and a 25 dp confirm icon appears only on selected
 * entries. One-time setup of an inflated row lives in the holder, and each bind then sets the
 * per-item parts.
 */
package com.lorsavio.lib.component.map;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DensityUtils;

import java.util.List;

public class SelectPoiAdapter extends BaseAdapter {
	private BaseActivity context;
	/**
	 * Read on every call rather than copied, so it must not be null and must hold at least
	 * position + 1 entries for each position the list asks for.
	 */
	private List<PoiInfo> poiList;
	public SelectPoiAdapter(BaseActivity context, List<PoiInfo> poiList){
        this.context = context;
        this.poiList = poiList;
    }
	@Override
	public int getCount() {
		return poiList.size();
	}
	@Override
	public Object getItem(int position) {
		return poiList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when entries are inserted or removed.
		return position;
	}
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Setup in this branch runs only when a row is first inflated, and it stays on recycled
		// rows, so nothing that varies by item may be set here.
		if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_common_item, null);
            holder = new ViewHolder();
            holder.contentlayout = (LinearLayout) convertView
                    .findViewById(R.id.item_contentlayout);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.content_title);
            holder.titleRemarkView = (TextView) convertView
                    .findViewById(R.id.content_title_remark);
            holder.remarklayout1 = (LinearLayout) convertView
                    .findViewById(R.id.content_remarklayout1);
            holder.remarkview11 = (TextView) convertView
                    .findViewById(R.id.remark1_view1);
            holder.remarkview12 = (TextView) convertView
                    .findViewById(R.id.remark1_view2);
            holder.remarklayout2 = (LinearLayout) convertView
                    .findViewById(R.id.content_remarklayout2);
            holder.remarkview21 = (TextView) convertView
                    .findViewById(R.id.remark2_view1);
            holder.remarkview22 = (TextView) convertView
                    .findViewById(R.id.remark2_view2);
            holder.itemIcon = (ImageView) convertView
                    .findViewById(R.id.item_arrow);
            holder.operateBtn = (ImageView) convertView
                    .findViewById(R.id.item_operatebtn);
            // The title remark and the second remark view are hidden once for good, which leaves
            // only the title and a single-line address visible.
            holder.titleRemarkView.setVisibility(View.GONE);
            holder.remarklayout1.setVisibility(View.VISIBLE);
            holder.remarkview11.setSingleLine(true);
            holder.remarkview12.setVisibility(View.GONE);
            holder.itemIcon.setBackgroundResource(R.drawable.poi_select_confirm);
            // The same pixel size is written to both dimensions, so the confirm icon is always
            // square.
            ViewGroup.LayoutParams para = holder.itemIcon.getLayoutParams();
            int size = DensityUtils.dpToPx(context, 25.0F);
            para.width = size;
            para.height = size;
            // The layout params are set back on the view so that the changed size takes effect.
            holder.itemIcon.setLayoutParams(para);
            // The holder is stored as the tag so recycled rows skip all the lookups above.
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
       	}
		PoiInfo poi = poiList.get(position);
		// Both branches set visibility explicitly. Without the else, a recycled row would keep the
		// previous item's hidden or shown state.
		if(poi.isMainData()){
			holder.remarklayout1.setVisibility(View.GONE);
		} else {
			holder.remarklayout1.setVisibility(View.VISIBLE);
		}
		// The confirm icon acts as the selection mark: it is visible only for the selected
		// entries.
		if(poi.isSelected()){
			holder.itemIcon.setVisibility(View.VISIBLE);
		} else {
			holder.itemIcon.setVisibility(View.GONE);
		}
		String name = poi.getName(); 
		String addr = poi.getAddr();
		// A null or empty name or address shows as blank text.
		if (!TextUtils.isEmpty(name)) {
            holder.titleView.setText(name);
        } else {
            // Clearing the text instead of skipping the call stops a recycled row from showing an
            // earlier item's name.
            holder.titleView.setText("");
        }
        if (!TextUtils.isEmpty(addr)) {
            holder.remarkview11.setText(addr);
        } else {
            // Same reason as for the title: the address view may still hold an earlier item's
            // text.
            holder.remarkview11.setText("");
        }
		return convertView;
    }
	
	/**
	 * Caches the child views found once per inflated row and rides along as that row's tag.
	 */
	private class ViewHolder {
        public LinearLayout contentlayout;
        public TextView titleView;
        public TextView titleRemarkView;
        public LinearLayout remarklayout1;
        public TextView remarkview11;
        public TextView remarkview12;
        public LinearLayout remarklayout2;
        public TextView remarkview21;
        public TextView remarkview22;
        public ImageView itemIcon;
        public ImageView operateBtn;
    }
}

/*
 * Backs a store list in which the user toggles stores in and out of a selection. Each row is bound
 * from the stores list. Tapping a row adds or removes that store in a map keyed by guid and flips
 * the row's select marker: disabled means selected, enabled means not selected. Callers can seed
 * the selection with addSelectedStores and read it back, in selection order, with
 * getSelectedStores.
 */
package com.lorsavio.yum.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class YumPlanSelectAdapter extends BaseAdapter {

    private Activity activity;
    private List<YumStoreInfo> stores;
    /**
     * The selection is keyed by store guid. The linked map keeps first-insertion order, and a
     * later store with the same guid replaces the value without moving its place.
     */
    private LinkedHashMap<String,YumStoreInfo> selectedStores=new LinkedHashMap<>();
    private int listLimit;


    public YumPlanSelectAdapter(Activity activity, List<YumStoreInfo> stores) {
        this.activity = activity;
        this.stores = stores;
        // The row limit is read once at construction under the key bf_list_limit, with 2000 passed
        // as the fallback. It is then handed to every row bind.
        listLimit= DbEditor.INSTANCE.getInt("bf_list_limit", 2000);
    }

    @Override
    public int getCount() {
        return stores==null?0:stores.size();
    }

    @Override
    public YumStoreInfo getItem(int position) {
        return stores.get(position);
    }

    /*获取selectedStores*/
    public List<YumStoreInfo> getSelectedStores(){
        // Builds a new list on each call, so callers can change it without touching the selection.
        // With nothing selected it is empty, never null.
        List<YumStoreInfo> list=new ArrayList<YumStoreInfo>();
        if(selectedStores!=null&&selectedStores.size()>0){
            for (String guid: selectedStores.keySet()) {
                list.add(selectedStores.get(guid));
            }
        }
        return list;
    }
    /**
     * Null or empty input leaves the selection unchanged. Rows already on screen keep their
     * markers until getView binds them again.
     */
    public void addSelectedStores(List<YumStoreInfo> list){
        if(list!=null&&list.size()>0){
            for (YumStoreInfo storeInfo: list) {
                selectedStores.put(storeInfo.getGuid(),storeInfo);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        View view=null;
        if (convertView == null) {
            holder=new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.item_outplan_store, null);
            holder.storeItemView= (StoreItemView) view.findViewById(R.id.panel_storeitem);
            holder.selectView= (TextView) holder.storeItemView.findViewById(R.id.out_store_selected);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view=convertView;
        }
        final YumStoreInfo item=stores.get(position);
        holder.storeItemView.setStateViewVisbile(false);
        holder.storeItemView.setDistanceViewVisbile(false);
        holder.storeItemView.bindStoreInfoWithState(activity,item,listLimit,item.getState_check());
        holder.storeItemView.setSelectedViewVisible(true);
        // Recycled rows must be reset here in both branches. Otherwise a view reused from a
        // selected store would keep its disabled marker.
        if (selectedStores.containsKey(item.getGuid())){
            holder.selectView.setEnabled(false);
        }else{
            holder.selectView.setEnabled(true);
        }
        final ViewHolder finalHolder = holder;
        // The listener is replaced on every bind, so a tap toggles the store now shown and not the
        // one the recycled view held before.
        holder.storeItemView.setListener(new StoreItemView.OnItemClickListener() {
            @Override
            public void onClick() {
               if (selectedStores.containsKey(item.getGuid())){
                   selectedStores.remove(item.getGuid());
                   finalHolder.selectView.setEnabled(true);
               }else{
                   selectedStores.put(item.getGuid(),item);
                   finalHolder.selectView.setEnabled(false);
               }
            }
        });

        return view;
    }

    class ViewHolder{
        StoreItemView storeItemView;
        TextView  selectView;
    }
}

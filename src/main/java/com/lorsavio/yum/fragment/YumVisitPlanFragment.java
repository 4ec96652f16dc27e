/*
 * Shows a searchable list of visit-plan stores and keeps its empty view and count alert in step
 * with what is on screen. The host supplies the type, the store list, the editable flag and the
 * click listener through setters, and onActivityCreated then builds the adapter from them. The
 * adapter is bound to filteredList, so search, refreshList, addStore and refreshCheckedStore all
 * change that one list in place and then notify the adapter. The count alert shows storeLabel
 * followed by the number of displayed rows.
 */
package com.lorsavio.yum.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumVisitPlanActivity;
import com.lorsavio.yum.adapter.YumStoreItemAdapter;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.util.ArrayList;
import java.util.List;

public class YumVisitPlanFragment extends Fragment {
    private int type;
    private YumVisitPlanActivity activity;
    /**
     * Full source set that search filters from; setStoreList replaces it, and addStore also puts
     * new stores at its front.
     */
    private List<YumStoreInfo> storeList=new ArrayList<>();
    private YumStoreItemAdapter.OnItemClickListener itemClickListener;
    private boolean showDistance=true;
    private boolean editable=true;
    private ListView listView;
    private ImageView emptyView;
    private SearchLayoutView searchLayout;
    /**
     * Backing list handed to the adapter, so it is cleared and refilled rather than reassigned;
     * reassigning it would leave the adapter showing the old list.
     */
    private List<YumStoreInfo> filteredList=new ArrayList<>();
    private YumStoreItemAdapter adapter;
    private String storeLabel="门店";
    private int position;

    public void setOnItemClickListener(YumStoreItemAdapter.OnItemClickListener onItemClickListener){
        this.itemClickListener=onItemClickListener;
    }

    public void setEditable(boolean edit){
        this.editable=edit;
    }

    /**
     * Only acts when type is 3 and must run after onActivityCreated, since it uses the adapter and
     * views. The store goes first in both lists, so it stays visible even while a search filter is
     * active.
     */
    public void addStore(YumStoreInfo store){
        if(type!=3)
            return;


        storeList.add(0,store);
        filteredList.add(0,store);
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        searchLayout.setAlert(storeLabel+"数:"+filteredList.size());

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        activity=(YumVisitPlanActivity)getActivity();


        // Stored row limit under key bf_list_limit, 2000 when unset, passed straight to the
        // adapter.
        int limit=DbEditor.INSTANCE.getInt("bf_list_limit",2000);

        emptyView=(ImageView) getView().findViewById(R.id.no_data);
        searchLayout=(SearchLayoutView)getView().findViewById(R.id.panel_search);
        listView=(ListView)getView().findViewById(R.id.out_plan_list);

        searchLayout.setHint("请输入"+storeLabel+"名称或编码");
        searchLayout.setAlert(storeLabel+"数:0");
        searchLayout.setAlertVisible(true);
        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String filter) {
                // An empty query copies every store back into filteredList.
                if(TextUtils.isEmpty(filter)){
                    //显示所有
                    refreshList(storeList);
                }else{
                    // A case-sensitive substring match on name, or else on code; a store whose
                    // name and code are both empty never matches. For example, query "12" keeps a
                    // store with code "A123".
                    filteredList.clear();
                    for(YumStoreInfo store:storeList){
                        String name=store.getName();
                        String code= store.getCode();

                        if(!TextUtils.isEmpty(name)&&name.contains(filter)){
                            filteredList.add(store);
                        }else if(!TextUtils.isEmpty(code)&&code.contains(filter)){
                            filteredList.add(store);
                        }
                    }

                    //refresh
                    YumVisitPlanFragment.this.refreshList(null);

                }

            }
        });


        // The adapter captures limit, showDistance, editable and type at this point, so setType
        // and setEditable must be called before this runs; later calls do not reach it.
        adapter=new YumStoreItemAdapter(activity,filteredList,limit,showDistance,editable,type);
        adapter.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        refreshList(storeList);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view=inflater.inflate(R.layout.fragment_outplan,null);


        return view;
    }


    /**
     * A null list redisplays filteredList as it is; otherwise its contents are replaced by a copy
     * of the given list. Before onActivityCreated it returns without doing anything.
     */
    public void refreshList(List<YumStoreInfo> list){
        if(adapter==null||filteredList==null)
            return;
        if(list!=null){
            filteredList.clear();
            filteredList.addAll(list);
        }

        if(filteredList==null||filteredList.isEmpty()){
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            searchLayout.setAlert(storeLabel+"数:0");
        }else{
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            searchLayout.setAlert(storeLabel+"数:"+filteredList.size());
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Reloads the store at the index set by setPosition and updates its row. It does nothing for
     * type 3, and failures such as a stale index are caught and printed.
     */
    public void refreshCheckedStore(Activity activity) {
        if(type==3) {
            return;
        }

        try {
            YumStoreInfo store2 = filteredList.get(position);
            int oldcheck = store2.getState_check();


            String guid = store2.getGuid();
            YumStoreInfo _store = YumStoreInfo.getStoreWithCheckStateByGuid(guid);
            if (_store != null) {
                int distnace = store2.getStore_distance();
                // copy overwrites every field with the reloaded values, so the distance computed
                // here is saved first and put back afterwards.
                store2.copy(_store);
                store2.setStore_distance(distnace);

                //刷新
                filteredList.remove(position);
                filteredList.add(position, store2);
                adapter.notifyDataSetChanged();
                // The activity is told only when the check state changes into 2, not when a store
                // that was already 2 is reloaded again.
                if (_store.getState_check() == 2&&oldcheck!=2) {
                    if(activity instanceof YumVisitPlanActivity){

                        ((YumVisitPlanActivity) activity).updateVisitedStore(store2);
                    }

                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setPosition(int pos) {
        position=pos;
    }

    public void setType(int type){
        this.type=type;
    }

    /**
     * Keeps the caller's list by reference; nothing is shown until refreshList or
     * onActivityCreated copies it into filteredList.
     */
    public void setStoreList(List<YumStoreInfo>list){
        this.storeList=list;
    }
}

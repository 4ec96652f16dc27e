/*
 * Popup listing stores, where each row toggles a store's membership in one of two ordered maps
 * keyed by the store's "guid". selectMode picks the map, selectedStores when true and
 * pendingStores otherwise, and the row's selectView enabled state mirrors membership in that map.
 * YumSalerStoreAdapter binds rows through bindItem, and OnSelectedListener is shaped to receive
 * both maps.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.LinkedHashMap;

import razerdp.basepopup.BasePopupWindow;

/**
 * 添加业务员门店
 */
public class YumAddSalerStorePopup extends BasePopupWindow {
    LinkedHashMap<String, JSONObject> selectedStores;
    LinkedHashMap<String, JSONObject> pendingStores;
    OnSelectedListener listener;
    boolean selectMode;


    final void bindItem(ViewHolder holder, final JSONObject item, int position) {
        holder.setText(R.id.textView1, item.getString("name"));
        holder.setText(R.id.textView2, item.getString("content"));
        final TextView selectView = (TextView) holder.getView(R.id.selectView);
        LinearLayout layout = (LinearLayout) holder.getView(R.id.item_frame);

        // Each bind recomputes the enabled state from the map, so a reused row view shows the
        // state of the item now bound.
        if (selectMode) {
            if (this.selectedStores.containsKey(item.getString("guid"))) {
                selectView.setEnabled(true);
            } else {
                selectView.setEnabled(false);
            }
        } else {
            if (this.pendingStores.containsKey(item.getString("guid"))) {
                selectView.setEnabled(true);
            } else {
                selectView.setEnabled(false);
            }
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled state is the current membership: enabled means the tap removes,
                // disabled means it adds. Example: with selectMode true and guid "A" absent, a tap
                // puts A into selectedStores and the final toggle enables selectView; a second tap
                // removes A and disables it again.
                if (selectView.isEnabled()) {
                    if (YumAddSalerStorePopup.this.selectMode) {
                        YumAddSalerStorePopup.this.selectedStores.remove(item.getString("guid"));
                    } else {
                        YumAddSalerStorePopup.this.pendingStores.remove(item.getString("guid"));
                    }
                } else if (YumAddSalerStorePopup.this.selectMode) {
                    YumAddSalerStorePopup.this.selectedStores.put(item.getString("guid"), item);
                } else {
                    YumAddSalerStorePopup.this.pendingStores.put(item.getString("guid"), item);
                }

                selectView.setEnabled(!selectView.isEnabled());
            }
        });
    }

    CommonAdapter<JSONObject> adapter;

    protected YumAddSalerStorePopup() {
        super((Context) null);
    }

    public interface OnSelectedListener {
        /**
         * LinkedHashMap keeps the stores in the order they were added.
         */
        void onSelected(LinkedHashMap<String, JSONObject> selectedStores, LinkedHashMap<String, JSONObject> pendingStores);
    }

    protected Animation s() {
        throw new AbstractMethodError();
    }
}

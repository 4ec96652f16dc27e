/*
 * Adapter for the store list that keeps no selection state of its own: convert hands every row to
 * the popup's bindItem, so the popup's maps and selectMode decide how each row looks.
 */
package com.lorsavio.yum.view;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * 业务员门店列表适配器
 */
class YumSalerStoreAdapter extends CommonAdapter<JSONObject> {
    final YumAddSalerStorePopup popup;

    YumSalerStoreAdapter(YumAddSalerStorePopup popup, Context context, int layoutId, List datas) {
        super(context, layoutId, datas);
        this.popup = popup;
    }

    @Override
    protected void convert(ViewHolder holder, JSONObject item, int position) {
        this.popup.bindItem(holder, item, position);
    }
}

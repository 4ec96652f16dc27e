/*
 * Shows the training-progress list, searchable by store name and limited to the current user. Each
 * row shows the last training content, the time and a check flag. Tapping a row builds a visit
 * item form through YumVisitUtils and opens it with FormLauncher against that row's visit_guid, so
 * the list leads into the visit's form.
 */
package com.lorsavio.yum.querycreator;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.yum.utils.YumVisitUtils;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.HashMap;
import java.util.List;

public class YumStoreDataPXJDBListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -3896543746285183101L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("培训进度表");
        info.setDataLayoutRes("yum_list_item_storedata_pxjdb");

        info.setEnableSearch(true);
        info.setSearchHint("请输入门店名称");
        info.addSearchKey("store_name");
        info.setSqlKey("748E79CFBC44A07BE050840A06395410");
        info.setShowDivider(true);

        JSONObject train_data = new JSONObject();
        train_data.put("label","上次培训内容: ");
        info.putRender("train_data","cusTextTrans",train_data);

        JSONObject data_time = new JSONObject();
        data_time.put("label","时间: ");
        info.putRender("data_time","cusTextTrans",data_time);

        JSONObject is_check = new JSONObject();
        // "是" maps to checkbox_yes and "否" maps to checkbox_no.
        is_check.put("是","checkbox_yes");
        is_check.put("否","checkbox_no");
        info.putRender("is_check","imageResource",is_check);

        com.lorsavio.lib.net.querymodule.bean.Parameter p = new com.lorsavio.lib.net.querymodule.bean.Parameter();
        p.setKey("emp_guid");
        p.setSharedKey("userGuid");
        info.addParameter(p);

        return info;
    }

    @Override
    public void covertDataView(final AbstractBasicActivity context, CommonAdapter<JSONObject> baseAdapter, View view,final JSONObject data, int position, HashMap<String, String> dynamicColumnValueMap, List<JSONObject> dataList) {
        // data and context are final so the listener can capture them. Binding replaces the view's
        // earlier listener, so a recycled view opens the row it now shows.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String visit_guid = data.getString("visit_guid");
                // A new form is built on each tap, with the arguments 5 and true as given. It is
                // opened against the row's visit_guid, and null is passed for the launcher's
                // remaining arguments.
                ICreateForm form = YumVisitUtils.createVisitItemForm(context, 5, true);
                FormLauncher.openForm(context, form, visit_guid, null, null, null);
            }
        });
    }
}

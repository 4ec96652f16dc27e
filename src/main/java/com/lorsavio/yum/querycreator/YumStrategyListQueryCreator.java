/*
 * Configures a searchable list of strategy records and binds each list row. create() builds the
 * query description: the title and the category_id parameter depend on type, the search runs on
 * title, and an extra channel_type = 2 condition is added when the stored yum_channel_type setting
 * is 2. covertDataView fills each row from the record's fields and opens the detail screen with
 * the record's guid when the row is clicked. Call setType before create() and before rows are
 * clicked, because both read the field when they run.
 */
package com.lorsavio.yum.querycreator;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumStrategyDetailActivity;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.HashMap;
import java.util.List;

public class YumStrategyListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -7934025702549973394L;
    /**
     * Selects the variant: 0 gives the product titles and category 1, and any other value gives
     * the operator titles and category 2. The field defaults to 0.
     */
    private int type;

    @Override
    public void covertDataView(final AbstractBasicActivity context, CommonAdapter<JSONObject> commonAdapter,
                               View convertview, final JSONObject data, int itemIndex, HashMap<String, String> tmpMaps,
                               List<JSONObject> mDatabuffer) {
        TextView titleView = (TextView) convertview.findViewById(R.id.titleView);
        // This id comes from another library's R class, so it must still exist in the inflated
        // yum_recycle_item_strategy_product layout, or the later setText fails.
        TextView timeView = (TextView) convertview.findViewById(com.lorsavio.lib.im.R.id.timeView);
        TextView channelView = (TextView) convertview.findViewById(R.id.channelView);
        TextView deptView = (TextView) convertview.findViewById(R.id.deptView);

        titleView.setText(data.getString("title"));
        timeView.setText("提交时间:"+data.getString("data_time"));
        deptView.setText("提交部门:"+data.getString("dept_name"));
        // getIntValue yields 0 when channel_type is absent, so such rows take the else branch and
        // hide the label. A value of 1 shows "KA" and 2 shows the channel text.
        int channel_type = data.getIntValue("channel_type");
        if (channel_type == 1) {
            channelView.setVisibility(View.VISIBLE);
            channelView.setText("KA");
        } else if(channel_type == 2) {
            channelView.setVisibility(View.VISIBLE);
            channelView.setText("渠道");
        } else {
            // The visibility is set in every branch because convert views are reused. Without
            // this, a recycled row that showed a label for an earlier record would keep it.
            channelView.setVisibility(View.GONE);
        }

        // The new listener replaces the one left by the previous record bound to this view. It
        // captures this row's data, and the title is chosen from type at click time.
        convertview.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(context, YumStrategyDetailActivity.class);
                    intent.putExtra("EXTRA_TITLE", type==0?"产品策略详情":"运营商策略详情");
                    intent.putExtra("EXTRA_DATA", data.getString("guid"));
                    context.startActivity(intent);

            }
        });


    }

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo queryModuleInfo = new QueryModuleInfo();
        if (type==0)
            queryModuleInfo.setTitle("产品策略");
        else
            queryModuleInfo.setTitle("运营商策略");
        queryModuleInfo.setDataLayoutRes("yum_recycle_item_strategy_product");
        queryModuleInfo.setDataUniqueKey("guid");
        queryModuleInfo.setEnableSearch(true);
        queryModuleInfo.addSearchKey("title");
        queryModuleInfo.setSearchHint("请输入名称");


        String sqlKey = "86E02EC10D14ABF3E050840A063917C7";
        queryModuleInfo.setSqlKey(sqlKey);
        queryModuleInfo.setShowDivider(true);

        // The setting is read each time the module info is built, and its default of 0 means no
        // filter. Only the value 2 restricts the rows to channel_type 2.
        int channelType = DbEditor.INSTANCE.getInt("yum_channel_type", 0);
        if (channelType==2) {
            QueryCnd cnd = new QueryCnd();
            cnd.setCode("channel_type");
            cnd.setOp("=");
            cnd.setValue(2);
            cnd.setType("text");
            queryModuleInfo.addCondition(cnd);
        }
        Parameter parameter = new Parameter();
        parameter.setKey("category_id");
        // Mirrors the title choice: type 0 sends category_id 1, and any other type sends 2.
        if (type==0)
            parameter.setValue(1);
        else
            parameter.setValue(2);
        queryModuleInfo.addParameter(parameter);
        return queryModuleInfo;
    }

    public void setType(int type) {
        this.type = type;
    }
}

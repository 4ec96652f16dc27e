/*
 * Shows a searchable multi-choice list built from a parcelled list of id/name beans sent by the
 * caller, and returns the chosen ids and names as comma-separated strings. allIds and allNames
 * keep the full set, while filteredIds and filteredNames hold the entries matching the search box.
 * filteredNames is what the adapter draws. Each edit rebuilds the filtered pair and clears the
 * checks, and submitting looks up the checked ids in the filtered pair.
 */
package com.lorsavio.lib.component.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.form.bean.PandBean;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectWithSetActivity extends BaseActivity {
    private Context context = this;
    /**
     * The all lists are filled once in onCreate and never change afterwards; the filtered pair
     * starts as a full copy of them.
     */
    private List<String> allIds = new ArrayList();
    private List<String> allNames = new ArrayList();
    private List<String> filteredIds = new ArrayList();
    private List<String> filteredNames = new ArrayList();
    /**
     * Built during submitSelection and overwritten at the first checked entry, so text from an
     * earlier submit is not carried over.
     */
    private String selectedIds;
    private String selectedNames;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.upload_goods_change);
        StatusBarUtil.setStatusBarColor(this, -12866335);
        // The extra is read as a DataInfo, and each entry of its list is cast to PandBean.
        List list = ((DataInfo) this.getIntent().getParcelableExtra("key_list_object")).getList();

        for (int i = 0; i < list.size(); ++i) {
            PandBean pandBean = (PandBean) list.get(i);
            String id = pandBean.getId();
            String text = pandBean.getName();
            this.allIds.add(id);
            this.allNames.add(text);
            this.filteredIds.add(id);
            this.filteredNames.add(text);
        }

        this.initViews();
    }

    private void submitSelection() {
        long[] ids = this.listView.getCheckItemIds();
        int count = ids.length;
        if (count == 0) {
            CommonTools.showToast(this.context, "请选择数据", 2);
        } else {

            for (int result = 0; result < count; ++result) {
                // Ids serve as positions in the filtered lists, which hold exactly what the list
                // currently shows.
                String name = this.filteredNames.get((int) ids[result]);
                String id = this.filteredIds.get((int) ids[result]);
                if (result == 0) {
                    this.selectedIds = id;
                    this.selectedNames = name;
                } else {
                    // Later entries are joined with commas, so ids 3 and 7 give "3,7".
                    this.selectedIds += "," + id;
                    this.selectedNames += "," + name;
                }
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("infoid", this.selectedIds);
            resultIntent.putExtra("infoname", this.selectedNames);
            // Result code 130 marks a submitted selection for the caller.
            this.setResult(130, resultIntent);
            this.finishWithAnimation();
        }
    }

    private void cancel() {
        // Finishes with no result set and without the animated exit.
        this.finish();
    }

    private void initViews() {
        this.listView = (ListView) this.findViewById(R.id.upload_goodschange_listview);
        Button submit = (Button) this.findViewById(R.id.upload_submit);
        Button back = (Button) this.findViewById(R.id.upload_backbtn);
        LinearLayout panel_form = (LinearLayout) this.findViewById(R.id.panel_form);
        LinearLayout panel_content = (LinearLayout) this.findViewById(R.id.panel_content);
        EditText keyword = (EditText) this.findViewById(R.id.goods_seach);
        submit.setVisibility(View.VISIBLE);
        // panel_form is emptied and panel_content is added back at full size, so the form holds
        // only the content panel.
        panel_form.removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        panel_content.setLayoutParams(lp);
        panel_form.addView(panel_content);
        keyword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Runs after every edit with the whole field text.
                MultiSelectWithSetActivity.this.filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiSelectWithSetActivity.this.submitSelection();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiSelectWithSetActivity.this.cancel();
            }
        });
        this.adapter = new ArrayAdapter(this, R.layout.multi_selectview_item, this.filteredNames);
        this.listView.setAdapter(this.adapter);
        // Mode 2 is multiple choice.
        this.listView.setChoiceMode(2);
    }

    private void filter(String keyword) {
        this.filteredIds.clear();
        this.filteredNames.clear();

        for (int i = 0; i < this.allNames.size(); ++i) {
            String name = this.allNames.get(i);
            // Case-sensitive substring match; an empty keyword matches every name and restores the
            // full list.
            if (name.contains(keyword)) {
                this.filteredIds.add(this.allIds.get(i));
                this.filteredNames.add(name);
            }
        }

        // Checks are cleared because positions now refer to a different subset.
        this.listView.clearChoices();
        this.adapter.notifyDataSetChanged();
    }

}

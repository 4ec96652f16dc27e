/*
 * Turns a select row into a tree picker. A click opens NewTreeDataSelectActivity for the
 * configured table, and the returned name and id become the shown text and the value. bind copies
 * the autoFirstParentId flag, which the click passes along.
 */
package com.lorsavio.lib.form.row;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.activity.NewTreeDataSelectActivity;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.TreeSelectViewRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class TreeSelectRow extends SelectRow
{
    private boolean autoFirstParentId;

    @Override
    public void onClick(View v)
    {
        // Without a table name no picker is started; only an error toast is shown.
        if(TextUtils.isEmpty(tableName))
        {
            CommonTools.showErrorToast(activity,"表名不能为空！");
        }
        else
        {
            Intent intent = new Intent(activity, NewTreeDataSelectActivity.class);
            intent.putExtra("TABLE_NAME",tableName);
            intent.putExtra("EXTRA_TITLE",title);

            intent.putExtra("param",autoFirstParentId);
            int tempid = rowInfo.getSectionid();
            // Request code example: section id 2000 and row id 5 give 2005, while section id 3
            // gives just 5.
            if (tempid >= 1000){
                tempid = tempid + id;
            }else{
                tempid = id;
            }
            activity.startActivityForResult(intent, tempid);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a null intent is skipped; the request and result codes are not checked here.
        if(data!=null)
        {
            final String name = data.getStringExtra("name");
            final String id = data.getStringExtra("id");

            selectView.setContent(name);
            setValue(id);
        }
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo)
    {
        super.bind(formView, rowInfo);
        TreeSelectViewRowInfo ri = (TreeSelectViewRowInfo) rowInfo;
        ri.getTreeModel();
        autoFirstParentId = ri.isAutoFirstParentId();
    }
}

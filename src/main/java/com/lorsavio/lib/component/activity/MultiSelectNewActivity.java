/*
 * Lets the user check several rows of a database table named by the launching intent and returns
 * their ids and names as comma-separated strings. onCreate reads the table and column names, loads
 * every row into items and copies the id and name columns into idList and nameList. nameList feeds
 * a multi-choice list. Typing in the search box queries the table again with a LIKE filter and
 * refills the same three lists. Submitting maps the checked ids back into items to build the
 * result.
 */
package com.lorsavio.lib.component.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiSelectNewActivity extends BaseActivity {
    private ListView listView;
    /**
     * Parallel to nameList and items: index i in each describes the same row.
     */
    final List<String> idList = new ArrayList();
    final List<String> nameList = new ArrayList();
    private ArrayAdapter<String> adapter;
    private String tableName;
    private String idColumn;
    private String nameColumn;
    private MultiSelectNewActivity self = this;
    /**
     * Rows of the latest query, each a map from column name to value; submitSelection indexes it
     * by list item id.
     */
    private List<Map<String, String>> items;

    public MultiSelectNewActivity() {
    }


    /**
     * Replaces the inherited exit with no entry animation and a scale-out exit animation.
     */
    @Override
    public void finishWithAnimation() {
        this.finish();
        this.overridePendingTransition(0, R.animator.scale_out_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.upload_goods_change);
        StatusBarUtil.setStatusBarColor(this, -12866335);
        Intent intent = this.getIntent();
        this.tableName = intent.getStringExtra("tabname");
        this.idColumn = intent.getStringExtra("id");
        this.nameColumn = intent.getStringExtra("name");
        // Missing column names fall back to id and name, while a missing table name ends the
        // screen with a toast.
        if (TextUtils.isEmpty(this.idColumn)) {
            this.idColumn = "id";
        }

        if (TextUtils.isEmpty(this.nameColumn)) {
            this.nameColumn = "name";
        }

        if (TextUtils.isEmpty(this.tableName)) {
            CommonTools.showToast(this, "系统异常，请联系管理员！", 2);
            this.finishWithAnimation();
        } else {

            this.initViews();
            // The table name is quoted as an identifier because it is spliced into the SQL text,
            // not bound as an argument.
            this.items = DbOperations.queryMaps("select * from " + quoteIdentifier(this.tableName), (String[]) null);
            // An empty table closes the screen instead of showing an empty list.
            if (this.items.isEmpty()) {
                CommonTools.showToast(this, "未发现数据信息！", 2);
                this.finishWithAnimation();
            } else {
                this.populateList();
            }
        }
    }

    private void submitSelection() {
        // Each id is used below as an index into items, so it must match the rows the list
        // currently shows.
        long[] ids = this.listView.getCheckItemIds();
        int count = ids.length;
        if (count == 0) {
            CommonTools.showToast(this.self, "请选择数据", 2);
        } else {
            StringBuffer idsb = new StringBuffer();
            StringBuffer namesb = new StringBuffer();

            for (int result = 0; result < count; ++result) {
                Map item = this.items.get((int) ids[result]);
                idsb.append((String) item.get(this.idColumn));
                namesb.append((String) item.get(this.nameColumn));
                // The separator goes only between entries, so three picks give "a,b,c" with no
                // trailing comma.
                if (result != count - 1) {
                    idsb.append(",");
                    namesb.append(",");
                }
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("infoid", idsb.toString());
            resultIntent.putExtra("infoname", namesb.toString());
            // Callers receive 1130 as the result code for a submitted selection.
            this.setResult(1130, resultIntent);
            this.finishWithAnimation();
        }
    }

    private void populateList() {
        if (this.items.isEmpty()) {
            CommonTools.showToast(this, "未发现数据信息！", 2);
        } else {
            for (int i = 0; i < this.items.size(); ++i) {
                Map item = this.items.get(i);
                this.idList.add((String) item.get(this.idColumn));
                this.nameList.add((String) item.get(this.nameColumn));
            }

            // The adapter holds nameList itself, so clearing and refilling it, then calling
            // notifyDataSetChanged, updates the rows.
            this.adapter = new ArrayAdapter(this, R.layout.multi_selectview_item, this.nameList);
            this.listView.setAdapter(this.adapter);
            // Mode 2 is multiple choice, letting several rows stay checked at once.
            this.listView.setChoiceMode(2);
        }
    }

    private void initViews() {
        Button submit = (Button) this.findViewById(R.id.upload_submit);
        final Button back = (Button) this.findViewById(R.id.upload_backbtn);
        final EditText keyword = (EditText) this.findViewById(R.id.goods_seach);
        final LinearLayout panel_form = (LinearLayout) this.findViewById(R.id.panel_form);
        LinearLayout panel_content = (LinearLayout) this.findViewById(R.id.panel_content);
        this.listView = (ListView) this.findViewById(R.id.upload_goodschange_listview);
        submit.setVisibility(View.VISIBLE);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiSelectNewActivity.this.submitSelection();
            }
        });
        panel_form.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiSelectNewActivity.this.finishWithAnimation();
            }
        });
        // The empty listener makes panel_content clickable, so taps inside it are handled here and
        // do not reach panel_form, which closes the screen.
        panel_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiSelectNewActivity.this.finishWithAnimation();
            }
        });
        keyword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is the text this change inserted, trimmed; for a pure deletion count is 0
                // and it is empty.
                String content = s.toString().substring(start, start + count).trim();
                // The query runs again on deletions or when non-blank text is added. Inserting "a"
                // gives content "a" and runs; inserting a single space gives "" and is skipped.
                if (count == 0 || !TextUtils.isEmpty(content)) {
                    // Checks are cleared because positions will point at different rows once the
                    // lists are refilled.
                    MultiSelectNewActivity.this.listView.clearChoices();
                    MultiSelectNewActivity.this.idList.clear();
                    MultiSelectNewActivity.this.nameList.clear();
                    MultiSelectNewActivity activity = MultiSelectNewActivity.this;
                    StringBuilder sql = (new StringBuilder("select * from ")).append(quoteIdentifier(MultiSelectNewActivity.this.tableName)).append(" where ");
                    sql = sql.append(quoteIdentifier(MultiSelectNewActivity.this.nameColumn)).append(" like ?");
                    // The whole field text, trimmed, is bound between % wildcards. Typing tea
                    // matches any name containing tea.
                    String[] args = new String[]{"%" + s.toString().trim() + "%"};
                    // items is replaced as well, so submitSelection indexes the filtered rows.
                    activity.items = DbOperations.queryMaps(sql.toString(), args);

                    for (int i = 0; i < MultiSelectNewActivity.this.items.size(); ++i) {
                        Map item = (Map) MultiSelectNewActivity.this.items.get(i);
                        MultiSelectNewActivity.this.idList.add((String) item.get(MultiSelectNewActivity.this.idColumn));
                        MultiSelectNewActivity.this.nameList.add((String) item.get(MultiSelectNewActivity.this.nameColumn));
                    }

                    MultiSelectNewActivity.this.adapter.notifyDataSetChanged();
                }

            }
        });
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles each quote inside it, so my"tab becomes
        // "my""tab".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false, leaving them unhandled; back closes via finishWithAnimation
        // without setting a result.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        finishWithAnimation();
        return true;
    }
}

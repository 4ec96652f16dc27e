/*
 * Builds a commitments form made of one editable table plus two hidden rows. Each table item holds
 * a free-text remark and an expected completion date that cannot be in the past. The readOnly flag
 * from the constructor is consulted in three places: item binding (remark editing off), the date
 * click handler (no picker) and createForm (adds a query by key with step "00" and guid key
 * visit_guid). In editable mode, remark edits flow into each item's JSONObject through one lazily
 * created ListableTextWatcher.
 */
package com.lorsavio.yum.formcreator;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.common.ListableTextWatcher;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.FormTableView;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.row.TableRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.yum.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class YumVisitItemCNSYAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = 6003109287352289404L;
    /**
     * A single watcher shared by every item view. It is created on first use in refreshWatcher, so
     * it stays null while readOnly is true.
     */
    private ListableTextWatcher watcher;
    private boolean readOnly;
    public YumVisitItemCNSYAddFormCreator(boolean readOnly){
        this.readOnly=readOnly;
    }

    private List<SectionInfo> initSections(){
        List<SectionInfo> rst=new ArrayList<>();
        SectionInfo sectionInfo=new SectionInfo();
        rst.add(sectionInfo);

        // Items are submitted through the remark and expect_complete_date keys, and both are
        // required in every item. Header and item layouts are looked up by resource name, and at
        // most 8 items are shown.
        TableRowInfo tableRowInfo = new TableRowInfo();
        tableRowInfo.setKey("cust_level3");
        tableRowInfo.setCanSubmit(true);
        tableRowInfo.setRequired(true);
        tableRowInfo.setEmptyMsg("请添加具体承诺");
        tableRowInfo.setEnableDelete(true);
        tableRowInfo.setSubmitType(1);
        tableRowInfo.setHeaderResName("yum_recycle_header_shwtcl");
        tableRowInfo.setShowFooterView(true);
        tableRowInfo.setFooterContent("添加承诺");
        tableRowInfo.setItemResName("yum_recycle_item_cnsy");
        tableRowInfo.setMaxShowCount(8);
        tableRowInfo.putMultiSubmitKey("remark","remark");
        tableRowInfo.putMultiSubmitKey("expect_complete_date","expect_complete_date");
        tableRowInfo.addRequiredKey("remark");
        tableRowInfo.addRequiredKey("expect_complete_date");
        tableRowInfo.setCustomTable(new TableRow.ICustomTableUI() {
            private static final long serialVersionUID = -9192750567922645440L;
            @Override
            public void customHeader(final Context context, FormRow formRow, FormView formView, FormTableView formTableView, View convertView) {
                // The header layout's item_title and item_action views are relabelled as the two
                // column headings.
                TextView tvProAct = (TextView)convertView.findViewById(R.id.item_title);
                TextView tvComp = (TextView)convertView.findViewById(R.id.item_action);
                tvProAct.setText("承诺事宜描述");
                tvComp.setText("预计完成日期");

            }

            @Override
            public void customItemView(final Context context, FormRow formRow, FormView formView, FormTableView formTableView, View convertView, final JSONObject object, final int index) {
                // Item views are found by tags equal to the JSON keys they edit.
                EditText etProAct = (EditText) convertView.findViewWithTag("remark");
                final TextView tvComp = (TextView) convertView.findViewWithTag("expect_complete_date");
                // Read-only mode disables clicks and focus so the remark cannot be edited.
                // Otherwise refreshWatcher must run before initEditText, so that the watcher
                // exists and already maps this index to this item's object.
                if(readOnly){
                    etProAct.setClickable(false);
                    etProAct.setFocusable(false);
                    etProAct.setFocusableInTouchMode(false);
                }else{
                    //设置编辑框数据追踪
                    refreshWatcher(index,object);
                    ListableTextWatcher.initEditText(etProAct,watcher,index);
                }
                //点击选择日期
                tvComp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(readOnly){
                            return;
                        }
                        TimePickerBuilder pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
                            @Override
                            public void onTimeSelect(Date date, View v) {
                                CommonTools.hideSoftInput(context);
                                // Compares against today at 00:00:00.000, so today's date is
                                // accepted and any earlier day is rejected. For example, picking
                                // yesterday is before today's midnight and shows the error toast.
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                if(date.before(cal.getTime())){
                                    CommonTools.showErrorToast(context,"不能选择过去的日期！");
                                }else{
                                    // The accepted date is formatted as year-month-day, written
                                    // into the item's JSON and shown in the cell.
                                    String value= DateTimeSelectionView.createFormat(DateTimeSelectionView.Type.YEAR_MONTH_DAY).format(date);
                                    object.put("expect_complete_date",value);
                                    tvComp.setText(value);
                                }
                            }
                        });
                        // Only the year is changed, so the range runs from today's month and day
                        // in 2010 to the same day in 2100, and the picker opens on the current
                        // date.
                        pvTime.isCyclic(false);
                        Calendar startDate = Calendar.getInstance();
                        startDate.set(Calendar.YEAR, 2010);

                        Calendar endDate = Calendar.getInstance();
                        endDate.set(Calendar.YEAR, 2100);

                        pvTime.setRangDate(startDate, endDate);
                        pvTime.setType(DateTimeSelectionView.getDateFieldFlags(DateTimeSelectionView.Type.YEAR_MONTH_DAY));
                        pvTime.setDate(Calendar.getInstance());
                        pvTime.build().show();
                    }
                });
            }

            @Override
            public void customFooter(Context context, FormRow formRow, FormView formView, FormTableView formTableView, View convertView) {

            }
        });
        sectionInfo.addRowInfo(tableRowInfo);

        // Both hidden rows use submit type 2. visit_step is fixed at "00", while visit_guid is
        // given no value here.
        HiddenFormRowInfo hiddenFormRowInfo=new HiddenFormRowInfo();
        hiddenFormRowInfo.setKey("visit_step");
        hiddenFormRowInfo.setValue("00");
        hiddenFormRowInfo.setSubmitType(2);
        sectionInfo.addRowInfo(hiddenFormRowInfo);
        AbstractRowInfo hiddenFormRowInfo1=new HiddenFormRowInfo();
        hiddenFormRowInfo1.setKey("visit_guid");
        hiddenFormRowInfo1.setSubmitType(2);
        sectionInfo.addRowInfo(hiddenFormRowInfo1);

        return rst;
    }

    /**
     * Lazily creates the watcher bound to the "remark" key, then registers the JSON object for
     * this list position.
     */
    private void refreshWatcher(int position,JSONObject json){
        if(watcher==null){
            watcher=new ListableTextWatcher();
            watcher.setKey("remark");
        }
        watcher.putJson(position,json);
    }

    /**
     * Only read-only forms get a query key, a step variable of "00" and visit_guid as the guid
     * key.
     */
    @Override
    public Form createForm(String arg0) {
        Form form = new Form();

        form.setTitle("承诺事宜");
        form.setCloudCode("bs_visit_group1");
        form.setSectionInfoList(this.initSections());
        form.setType(2);
        form.setReadOnly(readOnly);
        if(readOnly){
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step","00");
            form.setGuidKey("visit_guid");
        }
        return form;
    }

    /**
     * Always reports version 1.
     */
    @Override
    public int getVerson() {
        return 1;
    }
}

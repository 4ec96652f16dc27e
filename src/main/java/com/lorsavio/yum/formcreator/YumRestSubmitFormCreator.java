/*
 * Builds the store leave request form, with hidden store and employee values, a required start and
 * end date pair and a required reason. It also adds hidden status and workflow values chosen by
 * the saved role name. Each date row carries a check that looks up the other date row in the live
 * FormView by key and rejects a choice that would put the start after the end, showing a toast.
 * setStoreGuid must be called before createForm, because the GUID is copied into a hidden row and
 * into the workflow parameters when the form is built.
 */
package com.lorsavio.yum.formcreator;

import android.content.Context;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.row.DatePickerRow;
import com.lorsavio.lib.form.row.DatePickerRow.OnTimeCheckListner;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.DatePickerRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.view.FormView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 门店请假的表单
 *
 */
public class YumRestSubmitFormCreator implements ICreateForm,Serializable
{
	private static final long serialVersionUID = -7104379573442548206L;
	
	public void setStoreGuid(String storeGuid)
    {
        store_guid = storeGuid;
    }

    
    @Override
    public Form createForm(String arg0) {
    	Form form = new Form();
    	form.setTitle("门店请假");
    	form.setRightBtnText("提交");
    	form.setCloudCode("bs_emp_rest");
        form.setSectionInfoList(initSections(form));
        form.setType(4);
        // Carries store_guid as a workflow parameter in addition to the hidden row; if it was
        // never set, both are given null.
        form.addWfParameters("store_guid",this.store_guid);
        return form;
    }
    
    private List<SectionInfo> initSections(Form form)
    {
        List<SectionInfo> sections = new ArrayList<SectionInfo>();

        SectionInfo section = new SectionInfo();
        sections.add(section);

        {
        	HiddenFormRowInfo row = new HiddenFormRowInfo();
        	row.setKey("store_guid");
        	row.setValue(store_guid);
        	section.addRowInfo(row);
        }
        
        {
     		DatePickerRowInfo row = new DatePickerRowInfo();
     		row.setKey("start_date");
     		row.setRequired(true);
     		row.setSelectPast(false);
     		row.setEmptyMsg("请选择开始时间！");
     		row.setHint("请选择开始时间");
     		row.setLabel("开始时间");
     		row.setMaxLength(0);
         	row.setType("ALL");
         	
            section.addRowInfo(row);
            
            // The check finds end_date through the FormView, so this key and the end row's key
            // must stay identical; the cast assumes that row is a DatePickerRow.
            row.setTimeCheckListner(new OnTimeCheckListner() {
				
				private static final long serialVersionUID = -3315462665691403462L;

				@Override
				public boolean onCheck(Context mcontext, Date newDate, FormRow row, FormView formView) {
					DatePickerRow endRow = (DatePickerRow)formView.getRow("end_date");
					Date endDate = endRow.getDate();
					// With no end date picked yet, any start is accepted.
					if(endDate == null) {
						return true;
					}else {
						// The end date is first truncated by its own picker type. Date.after is
						// strict, so a start equal to the truncated end passes and only a later
						// start is refused with a toast.
						if(newDate.after(DatePickerRow.truncateDate(endDate,endRow.getPickerType()))) {
							CommonTools.showErrorToast(mcontext, "开始日期不能大于结束日期");
							return false;
						}else {
							return true;
						}
					}
				}
			});
        }
        {
     		DatePickerRowInfo row = new DatePickerRowInfo();
            row.setKey("end_date");
            row.setRequired(true);
            row.setSelectPast(false);
            row.setEmptyMsg("请选择结束时间！");
            row.setHint("请选择结束时间");
            row.setLabel("结束时间");
            row.setMaxLength(0);
         	row.setType("ALL");
            section.addRowInfo(row);
            
            row.setTimeCheckListner(new OnTimeCheckListner() {
				
				private static final long serialVersionUID = -2158841904261722060L;

				@Override
				public boolean onCheck(Context mcontext, Date newDate, FormRow row, FormView formView) {
					// Mirrors the start check: it finds start_date through the FormView, so the
					// two keys must match.
					DatePickerRow startRow = (DatePickerRow)formView.getRow("start_date");
					Date startDate = startRow.getDate();
					// With no start date picked yet, any end is accepted.
					if(startDate == null) {
						return true;
					}else {
						// Example: with a start already set, an end that falls before the
						// truncated start returns false and shows the toast, while an equal one
						// passes because Date.before is strict.
						if(newDate.before(DatePickerRow.truncateDate(startDate,startRow.getPickerType()))) {
							CommonTools.showErrorToast(mcontext, "结束日期不能小于开始日期");
							return false;
						}else {
							return true;
						}
					}
				}
			});
        }
        {
     		AbstractRowInfo row = new RemarkViewRowInfo();
     		// Unlike the remark in the address form, the reason is required, and its empty message
     		// is shown when it is left blank.
     		row.setRequired(true);
     		row.setKey("reason");
            row.setLabel("事由");
            row.setHint("请填写请假事由");
            row.setEmptyMsg("请填写请假事由");
            section.addRowInfo(row);
        }

        {
         	HiddenFormRowInfo row = new HiddenFormRowInfo();
         	row.setKey("emp_guid");
         	// Given an empty string if no user GUID is saved.
         	row.setValue(DbEditor.INSTANCE.getString("userGuid", ""));
         	section.addRowInfo(row);
        }
        {
        	HiddenFormRowInfo row = new HiddenFormRowInfo();
        	row.setKey("category");
        	row.setValue("1");
        	section.addRowInfo(row);
        }
        {
        	HiddenFormRowInfo row = new HiddenFormRowInfo();
        	row.setKey("audit_status");
        	String rolesName = DbEditor.INSTANCE.getString("rolesName","");
        	// Role "督导" gives audit_status 2; any other role, including the empty default, gives
        	// 1.
        	String status = "督导".equals(rolesName)?"2":"1";
        	row.setValue(status);
        	section.addRowInfo(row);
        }
        {
           HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("type");
            row.setValue("custom");
            row.setSubmitType(3);
            section.addRowInfo(row);
        }
        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("processKey");
            String rolesName = DbEditor.INSTANCE.getString("rolesName","");
            // This is the same role test as audit_status: "督导" gives bs_workflow_1b and any other
            // role gives bs_workflow_3b.
            String key = "督导".equals(rolesName)?"bs_workflow_1b":"bs_workflow_3b";
            row.setValue(key);
            row.setSubmitType(3);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("bizKey");
            // A fixed value sent for every user, different from the one the address-change form
            // sends.
            String user_guid = "7ADA6C3EA8A23D5AE050840A063960A0";
            row.setValue(user_guid);
            row.setSubmitType(3);
            section.addRowInfo(row);
        }
        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("empName");
            String empName= DbEditor.INSTANCE.getString("userName","");
            row.setValue(empName);
            row.setSubmitType(3);
            section.addRowInfo(row);
        }
        return sections;
    }
    
    @Override
	public int getVerson() {
		// Returns the fixed value 1 on every call.
		return 1;
	}

	/**
	 * Null until setStoreGuid is called; createForm copies whatever it holds at that moment.
	 */
	private String store_guid;
}

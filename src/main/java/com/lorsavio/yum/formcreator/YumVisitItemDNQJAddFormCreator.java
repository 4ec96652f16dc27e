/*
 * Builds a leave-request form. Whether the request is out of store sets its title, its category
 * value and whether a store picker appears. initSections lays out one section: hidden rows carry
 * the store, the current user and role-dependent audit and workflow values, and visible rows take
 * the two dates and the reason. createForm then wraps that section in a Form. The store guid field
 * is shared state: setStoreGuid must run before createForm for its value to reach the hidden row
 * and the workflow parameters, and in out-of-store mode a later store pick overwrites it and
 * pushes the new value into both again.
 */
package com.lorsavio.yum.formcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.row.DatePickerRow;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.DatePickerRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.activity.YumStoreSelectActivity;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 请假新增表单
 */
public class YumVisitItemDNQJAddFormCreator implements ICreateForm,Serializable{
	private static final long serialVersionUID = -5450043861148047047L;
	/**
	 * Store guid sent with the form; it stays null until setStoreGuid is called or a store is
	 * picked.
	 */
	private String store_guid;
	private boolean readOnly ;
	private String startTime;
	private String endTime;
	private boolean isOutOfStore;
	public YumVisitItemDNQJAddFormCreator(boolean readOnly,boolean isOutOfStore){
		this.readOnly = readOnly;
		this.isOutOfStore = isOutOfStore;
	}
	
	/**
	 * The form is passed in so the store-result listener can later rewrite its workflow
	 * parameters.
	 */
	private List<SectionInfo> initSections(final Form form){
		List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
		SectionInfo section = new SectionInfo();
		sectionInfos.add(section);
		
		// Holds the store guid as it stands when the form is built; it is final so the result
		// listener can still update it after a pick.
		final HiddenFormRowInfo storeHidden = new HiddenFormRowInfo();
		storeHidden.setKey("store_guid");
		storeHidden.setValue(store_guid);
		section.addRowInfo(storeHidden);
		// Only out-of-store requests add a visible picker, and it shares the "store_guid" key with
		// the hidden row above.
		if(isOutOfStore){
			SelectViewRowInfo store_guid = new SelectViewRowInfo();
			store_guid.setRequired(true);
			store_guid.setEmptyMsg("请选择门店！");
			store_guid.setKey("store_guid");
			store_guid.setHint("请选择门店");
			store_guid.setLabel("门店名称");
			store_guid.setIdKey("guid");
			store_guid.setSearchHint("请输入门店名称");
			store_guid.setTitle("选择门店");
			
			store_guid.setNameKey("name");
			store_guid.setTableName("yum_store_info");
			store_guid.setOrderBy("isVisitStore desc");
			store_guid.setShowFirstData(false); //是否显示第一个数据
			store_guid.setMaxLength(0);
			section.addRowInfo(store_guid);
			store_guid.setItemClickListner(new Row.OnFormItemClickListner() {
				private static final long serialVersionUID = -476502576456401556L;
				
				@Override
				public void onClick(Context context, FormRow formRowView,FormView formView) {
					// The row's id is used as the request code so the result comes back to this
					// row; a context that is not an Activity opens nothing.
					Intent intent = new Intent(context,YumStoreSelectActivity.class);
					if(context instanceof Activity)
					((Activity)context).startActivityForResult(intent, formRowView.getId());
				}
			});
			store_guid.setActivityResultListner(new Row.OnFormActivityResultListner() {
				private static final long serialVersionUID = -1312130474209603194L;

				@Override
				public void onActivityResult(Context context, int requestCode, int resultCode,
						Intent data, FormRow formRow,FormView formView) {
					// A pick that returns no data leaves the field, the row and the workflow
					// parameters unchanged.
					if(data!=null){
						YumStoreInfo serializable = (YumStoreInfo)data.getSerializableExtra("RESULT_DATA");
						YumVisitItemDNQJAddFormCreator.this.store_guid = serializable.getGuid();
						String name = serializable.getName();
						formRow.setValue(YumVisitItemDNQJAddFormCreator.this.store_guid);
						formRow.setContent(name);
						
						// Clearing first leaves store_guid as the only workflow parameter,
						// replacing the one added in createForm.
						form.getWfParameters().clear();	
						form.addWfParameters("store_guid", YumVisitItemDNQJAddFormCreator.this.store_guid);
						storeHidden.setValue(YumVisitItemDNQJAddFormCreator.this.store_guid);
					}
				}
			});
		}
		
		final DatePickerRowInfo start_date = new DatePickerRowInfo();
		start_date.setKey("start_date");
		start_date.setRequired(true);
		start_date.setSelectPast(false);
		start_date.setEmptyMsg("请选择开始时间！");
		start_date.setHint("请选择开始时间");
		start_date.setLabel("开始时间");
		start_date.setMaxLength(0);
		start_date.setType("ALL");
		section.addRowInfo(start_date);
		start_date.setTimeCheckListner(new DatePickerRow.OnTimeCheckListner() {

			private static final long serialVersionUID = -3315462665691403462L;

			@Override
			public boolean onCheck(Context context, Date date, FormRow formRow,FormView formView) {
				// Records the picked time, then compares it with the end row's date after
				// truncating that date to the end row's picker type. With no end date yet, any
				// start passes; a start later than the truncated end shows a toast and returns
				// false.
				startTime = DateUtil.formatMillis(date.getTime(),"yyyy-MM-dd HH:mm");
				DatePickerRow endRow = (DatePickerRow)formView.getRow("end_date");
				Date endDate = endRow.getDate();
				if(endDate==null){
					return true;
				}
				Date endDateTruncate = DatePickerRow.truncateDate(endDate, endRow.getPickerType());
				if(date.after(endDateTruncate)){
					CommonTools.showErrorToast(context, "开始日期不能大于结束日期");
					return false;
				}
				return true;
			}
		});
		
		final DatePickerRowInfo end_date = new DatePickerRowInfo();
		end_date.setKey("end_date");
		end_date.setRequired(true);
		end_date.setSelectPast(false);
		end_date.setEmptyMsg("请选择结束时间！");
		end_date.setHint("请选择结束时间");
		end_date.setLabel("结束时间");
		end_date.setMaxLength(0);
		end_date.setType("ALL");
		section.addRowInfo(end_date);
		end_date.setTimeCheckListner(new DatePickerRow.OnTimeCheckListner() {

			private static final long serialVersionUID = -2158841904261722060L;

			@Override
			public boolean onCheck(Context context, Date date, FormRow formRow,FormView formView) {
				// Mirror of the start check: the end is compared with the truncated start date and
				// fails only when it falls before it, and an unset start lets any end pass.
				endTime = DateUtil.formatMillis(date.getTime(),"yyyy-MM-dd HH:mm");
				DatePickerRow startRow = (DatePickerRow)formView.getRow("start_date");
				Date startDate = startRow.getDate();
				if(startDate==null){
					return true;
				}
				Date startDateTruncate = DatePickerRow.truncateDate(startDate, startRow.getPickerType());
				if(date.before(startDateTruncate)){
					CommonTools.showErrorToast(context, "结束日期不能小于开始日期");
					return false;
				}
				return true;
			}
		});
		AbstractRowInfo reason = new RemarkViewRowInfo();
		reason.setRequired(true);
		reason.setKey("reason");
		reason.setLabel("事由");
		reason.setHint("请填写请假事由");
		reason.setEmptyMsg("请填写请假事由");
		section.addRowInfo(reason);
		
		final HiddenFormRowInfo emp_guid = new HiddenFormRowInfo();
		emp_guid.setKey("emp_guid");
		// The user guid is read from local storage when the form is built; a missing key gives an
		// empty string.
		emp_guid.setValue(DbEditor.INSTANCE.getString("userGuid", ""));
		section.addRowInfo(emp_guid);
		
		final HiddenFormRowInfo category = new HiddenFormRowInfo();
		category.setKey("category");
		// Category is "1" for out-of-store requests and "2" for in-store ones.
		category.setValue(isOutOfStore ? "1" : "2");
		section.addRowInfo(category);
		
		final HiddenFormRowInfo audit_status = new HiddenFormRowInfo();
		audit_status.setKey("audit_status");
		// Both audit_status and processKey below switch on the stored role name: a match with the
		// literal gives "2" and bs_workflow_1, while any other role, including an empty one, gives
		// "1" and bs_workflow_3.
		audit_status.setValue("督导".equals(DbEditor.INSTANCE.getString("rolesName","")) ? "2" : "1");
		section.addRowInfo(audit_status);
		
		final HiddenFormRowInfo type1 = new HiddenFormRowInfo();
		type1.setKey("type");
		type1.setValue("custom");
		type1.setSubmitType(3);
		section.addRowInfo(type1);
		
		final HiddenFormRowInfo processKey = new HiddenFormRowInfo();
		processKey.setKey("processKey");
		processKey.setValue("督导".equals(DbEditor.INSTANCE.getString("rolesName","")) ? "bs_workflow_1" : "bs_workflow_3");
		processKey.setSubmitType(3);
		section.addRowInfo(processKey);
		
		final HiddenFormRowInfo bizKey = new HiddenFormRowInfo();
		bizKey.setKey("bizKey");
		bizKey.setValue("7ADA6C3EA8A23D5AE050840A063960A0");
		bizKey.setSubmitType(3);
		section.addRowInfo(bizKey);
		
		final HiddenFormRowInfo empName = new HiddenFormRowInfo();
		empName.setKey("empName");
		empName.setValue(DbEditor.INSTANCE.getString("userName",""));
		empName.setSubmitType(3);
		section.addRowInfo(empName);
		return sectionInfos;
	}

	@Override
	public Form createForm(String action) {
		Form form = new Form();
		// The title follows isOutOfStore, as the category row does.
		form.setTitle(isOutOfStore ? "店外请假" : "店内请假");
		form.setRightBtnText("提交");
		form.setCloudCode("bs_emp_rest");
		form.setSectionInfoList(initSections(form));
		form.setType(4);
		// Uses store_guid as it is now, which may be null; a later store pick replaces this entry.
		form.addWfParameters("store_guid", store_guid);
		form.setReadOnly(readOnly);
		
		// Read-only forms load an existing record through the query key with step "03", keyed by
		// visit_guid.
		if(readOnly){
			form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
			form.addQueryVar("step", "03");
			form.setGuidKey("visit_guid");
		}
		form.setSubmitByStep(true);
		return form;
	}

	
	@Override
	public int getVerson() {
		return 1;
	}

	public void setStoreGuid(String store_guid){
		this.store_guid = store_guid;
	}
}

/*
 * Builds an ad-measurement visit form. It has a header label, a checkbox that switches whether
 * photos are required, a photo row, a table of ad entries, a remark and hidden visit fields.
 * Entries enter the table through a footer button that opens a picker of resource types, and each
 * choice adds a row that holds only that type. customItemView then fills each entry's views. In
 * editable mode it registers the entry's JSON, by index, with one shared watcher per numeric
 * column and binds the matching field to it. In read-only mode every field is locked, and
 * createForm adds a step "09" query that loads existing records.
 */
package com.lorsavio.yum.formcreator;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.common.ListableTextWatcher;
import com.lorsavio.lib.component.view.FormTableView;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.row.CheckViewRow;
import com.lorsavio.lib.form.row.TableRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckViewRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.form.rowinfo.TextViewRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.yum.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告测量_添加
 */
public class YumVisitItemGGCLAddFormCreator implements ICreateForm,Serializable{
	private static final long serialVersionUID = 894756344172894988L;

	/**
	 * Also read by the table callbacks each time they render, not only when the form is built.
	 */
	private boolean readOnly ;	
	public YumVisitItemGGCLAddFormCreator(boolean readOnly){
		this.readOnly = readOnly;
	} 
	
	private List<SectionInfo> initSections(){
		List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
		SectionInfo section = new SectionInfo();
		sectionInfos.add(section);
		AbstractRowInfo txt_title = new TextViewRowInfo();
		txt_title.setKey("label1");
		txt_title.setContentAlignType(1);
		txt_title.setDefaultValue("事项");
		((TextViewRowInfo)txt_title).setContentBold(true);
		txt_title.setShowDivider(false);
		txt_title.setShowSegment(true);
		txt_title.setCanSubmit(false);
		section.addRowInfo(txt_title);
		
		// Toggling this box sets whether the photo row is required; the photo row is looked up by
		// key on every change, and if it is absent the change is ignored.
		CheckViewRowInfo is_ad = new CheckViewRowInfo();
		is_ad.setKey("is_check");
		is_ad.setLabel("店内是否需要投入广告资源");
		is_ad.setSubmitType(2);
		section.addRowInfo(is_ad);
		
		is_ad.setCheckedChangeListener(new CheckViewRow.OnFormCheckedChangeListner() {
			private static final long serialVersionUID = 4288344008442190477L;

			@Override
			public void onFormCheckedChange(Context context, FormRow formRowView, FormView formView,
					boolean checkedFlag) {
				FormRow imgRow = formView.getRow("imgid");
				if(imgRow!=null){
					imgRow.getRowInfo().setRequired(checkedFlag);
				}
			}
		});
		
		PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
		imgid.setKey("imgid");
		imgid.setMaxPicCount(5);
		imgid.setSubmitType(2);
		section.addRowInfo(imgid);
		
		// Table of ad entries with up to five shown. Each entry needs all four keys filled, and
		// the table as a whole is required.
		TableRowInfo cust_level3 = new TableRowInfo();
		cust_level3.setKey("cust_level3");
		cust_level3.setCanSubmit(true);
		cust_level3.setRequired(true);
		cust_level3.setEmptyMsg("请填写具体广告信息");
		cust_level3.setSubmitType(1);
		cust_level3.setHeaderResName("yum_recycle_header_ggcl");
		cust_level3.setItemResName("yum_recycle_item_ggcl");
		cust_level3.setShowSegment(true);
		// The add button is hidden when read-only, and customFooter also returns early in that
		// mode.
		cust_level3.setShowFooterView(!readOnly);
		cust_level3.setFooterContent("添加广告");
		cust_level3.setMaxShowCount(5);
		cust_level3.setEnableDelete(true);
		// Each entry key is submitted under the same name.
		cust_level3.putMultiSubmitKey("ad_res", "ad_res");
		cust_level3.putMultiSubmitKey("ad_num", "ad_num");
		cust_level3.putMultiSubmitKey("ad_size_c", "ad_size_c");
		cust_level3.putMultiSubmitKey("ad_size_k", "ad_size_k");
		
		cust_level3.addRequiredKey("ad_res");
		cust_level3.addRequiredKey("ad_num");
		cust_level3.addRequiredKey("ad_size_c");
		cust_level3.addRequiredKey("ad_size_k");
		cust_level3.setCustomTable(new TableRow.ICustomTableUI(){
			private static final long serialVersionUID = -7424025240663101226L;

			@Override
			public void customHeader(final Context context, FormRow row, final FormView formView, final FormTableView tableView,View headerView) {
				
			}

			@Override
			public void customFooter(final Context context, FormRow row, final FormView formView, final FormTableView tableView,View footerView) {
				if(readOnly)
					return;
				View btn = footerView.findViewById(R.id.item_footer_addbtn);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        showSelectDialog(context,tableView) ;
					}
				});
			}

			@Override
			public void customItemView(final Context context, FormRow row, final FormView formView, final FormTableView tableView, View itemView,JSONObject rowJson, final int index) {
				// Views are found by tag, so the tags in the item layout must match these keys.
				TextView tv_res = (TextView)itemView.findViewWithTag("ad_res");
				EditText et_num = (EditText)itemView.findViewWithTag("ad_num");
				EditText et_size_c = (EditText)itemView.findViewWithTag("ad_size_c");
				EditText et_size_k = (EditText)itemView.findViewWithTag("ad_size_k");
				
				String ad_res = rowJson.getString("ad_res") ;
				// The resource text is set here only in read-only mode.
				if(readOnly){
					tv_res.setText(ad_res);
				}
				
				// Empty values show as "0" or a single space when read-only and as blank fields
				// when editable. A new entry from the picker holds only ad_res, so editing it
				// starts with three blank fields.
				String ad_num = rowJson.getString("ad_num") ;
				if(TextUtils.isEmpty(ad_num)){
					ad_num = readOnly ? "0" : "";
				}
				
				String ad_size_c = rowJson.getString("ad_size_c") ;
				if(TextUtils.isEmpty(ad_size_c)){
					ad_size_c = readOnly ? " " : "";
				}
				
				String ad_size_k = rowJson.getString("ad_size_k") ;
				if(TextUtils.isEmpty(ad_size_k)){
					ad_size_k = readOnly ? " " : "";
				}
				
				et_num.setText(ad_num);
				et_size_c.setText(ad_size_c);
				et_size_k.setText(ad_size_k);
				// Read-only fields are locked by turning off click and focus. Otherwise the
				// entry's JSON is registered under its index before the field is bound to the same
				// watcher with that index.
				if(readOnly){
					et_num.setClickable(false);
					et_num.setFocusable(false);
					et_num.setFocusableInTouchMode(false);
				}else{
					refreshNumWatcher(index,rowJson);
					ListableTextWatcher.initEditText(et_num, numWatcher, index);
				}
				
				if(readOnly){
					et_size_c.setClickable(false);
					et_size_c.setFocusable(false);
					et_size_c.setFocusableInTouchMode(false);
				}else{
					refreshLengthWatcher(index,rowJson);
					ListableTextWatcher.initEditText(et_size_c, lengthWatcher, index);
				}
				
				if(readOnly){
					et_size_k.setClickable(false);
					et_size_k.setFocusable(false);
					et_size_k.setFocusableInTouchMode(false);
				}else{
					refreshWidthWatcher(index,rowJson);
					ListableTextWatcher.initEditText(et_size_k, widthWatcher, index);
				}}
		});
		section.addRowInfo(cust_level3);

		final RemarkViewRowInfo ad_remark = new RemarkViewRowInfo();
		ad_remark.setKey("ad_remark");
		ad_remark.setHint("请填写备注信息");
		ad_remark.setSubmitType(2);
		ad_remark.setShowSegment(true);
		section.addRowInfo(ad_remark);
		
		HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
		visit_step.setKey("visit_step");
		visit_step.setValue("09");
		visit_step.setSubmitType(2);
		section.addRowInfo(visit_step);
		
		HiddenFormRowInfo visit_guid = new HiddenFormRowInfo();
		visit_guid.setKey("visit_guid");
		visit_guid.setSubmitType(2);
		section.addRowInfo(visit_guid);
		return sectionInfos;
	}
	
	/**
	 * One watcher per column is shared by every table item. It is created on first use and
	 * re-registered with an item's JSON each time that item renders, keyed by index.
	 */
	private ListableTextWatcher numWatcher;
		
	private void refreshNumWatcher(int index, JSONObject json){
		if(numWatcher==null){
			numWatcher = new ListableTextWatcher();
			numWatcher.setKey("ad_num");
		}
		numWatcher.putJson(index, json);
	}
	
	private ListableTextWatcher lengthWatcher;
	
	/**
	 * Same lazy pattern as the count watcher, for the ad_size_c column.
	 */
	private void refreshLengthWatcher(int index, JSONObject json){
		if(lengthWatcher==null){
			lengthWatcher = new ListableTextWatcher();
			lengthWatcher.setKey("ad_size_c");
		}
		lengthWatcher.putJson(index, json);
	}
	
	private ListableTextWatcher widthWatcher;
	
	/**
	 * Same lazy pattern again, for the ad_size_k column.
	 */
	private void refreshWidthWatcher(int index, JSONObject json){
		if(widthWatcher==null){
			widthWatcher = new ListableTextWatcher();
			widthWatcher.setKey("ad_size_k");
		}
		widthWatcher.putJson(index, json);
	}
	/**
	 * Hides the soft keyboard, then shows a single-column, non-cyclic picker of twelve fixed
	 * resource types.
	 */
	private void showSelectDialog(final Context context, final FormTableView tableView){
		CommonTools.hideSoftInput(context);
		final List<String>dataList = new ArrayList<String>();
		dataList.add("门头");
		dataList.add("包柱");
		dataList.add("吊楣");
		dataList.add("门角贴");
		dataList.add("腰贴");
		dataList.add("推拉");
		dataList.add("单透");
		dataList.add("室内吊旗");
		dataList.add("背景墙");
		dataList.add("专柜");
		dataList.add("KT版");
		dataList.add("其它");
		
		OnOptionsSelectListener listener = new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3, View v) {
				// options1 indexes dataList, so picking the first option adds an entry whose JSON
				// holds only {"ad_res":"门头"}.
				String ad_res = dataList.get(options1);
				JSONObject rowJson = new JSONObject();
				rowJson.put("ad_res", ad_res);
				tableView.addRow(rowJson);
			}
		};
		
		OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(context, listener);
		optionsPickerBuilder.setTitleText("广告资源");
		optionsPickerBuilder.setCyclic(false, false, false);
		OptionsPickerView optView = optionsPickerBuilder.build();
		// The options are set on the built view before it is shown.
		optView.setPicker(dataList);
		optView.show();
	}

	@Override
	public Form createForm(String action) {
		Form form = new Form();
		form.setTitle("广告测量");
		form.setCloudCode("bs_visit_group1");
		form.setType(2);
		form.setSectionInfoList(initSections());
		form.setReadOnly(readOnly);
		// Read-only forms load records for step "09", keyed by visit_guid, with the query marked
		// non-unique.
		if(readOnly){
			form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
			form.addQueryVar("step", "09");
			form.setGuidKey("visit_guid");
			form.setQueryUnique(false);
		}
		return form;
	}

	/**
	 * Returns the constant 1.
	 */
	@Override
	public int getVerson() {
		return 1;
	}
}

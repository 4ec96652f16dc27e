/*
 * Builds a one-section form for changing a store's address. The form holds an auto-located
 * position with a map, one required store photo, an optional remark, and hidden rows carrying
 * employee, store, center and workflow values. The caller sets the store and center values through
 * the setters first. createForm then calls getLocSection, which copies those fields and the saved
 * user values into hidden rows, and createForm also passes store_guid as a workflow parameter.
 */
package com.lorsavio.yum.formcreator;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.LocateViewRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;

import java.util.ArrayList;
import java.util.List;

public class YumEditStoreAddrFormCreator implements ICreateForm
{
	private static final long serialVersionUID = -6609936932687757279L;
	

	@Override
    public Form createForm(String code) {
		
		Form form = new Form();
		form.setTitle("门店地址变更");
		form.setRightBtnText("提交");
		form.setCloudCode("bs_store_address");
        form.setSectionInfoList(getLocSection());
        form.setType(4);
        // store_guid is sent both here and as a hidden row; if setStoreGuid was not called, both
        // are given null.
        form.addWfParameters("store_guid",this.store_guid);
        return form;
    }
	
	/**
	 * Rows appear in the order they are added to the single section. Values are read once here, so
	 * setter calls made after createForm do not change a form already built.
	 */
	private List<SectionInfo> getLocSection()
    {
		List<SectionInfo> list=new ArrayList<SectionInfo>();
		SectionInfo section=new SectionInfo();
		list.add(section);
		
		{
			LocateViewRowInfo row = new LocateViewRowInfo();
	        // The row itself gets an empty key, while latitude, longitude, address and geohash
	        // each get their own key; because it is required, a missing location shows the empty
	        // message.
	        row.setKey("");
	        row.setLatKey("lat");
	        row.setLngKey("lon");
	        row.setAddrKey("address");
	        row.setGeohashKey("geo_hash");
	        row.setRequired(true);
	        row.setEmptyMsg("定位失败，请检查网络状态或定位权限");

	        row.setAutoLocate(true);
	        row.setShowMap(true);
	        section.addRowInfo(row);
		}
		
		{
			PhotoTakeRowInfo row = new PhotoTakeRowInfo();
	        row.setRequired(true);
	        row.setKey("image");
	        row.setLabel("拍摄门店照片");
	        // The photo row accepts one picture and is required, so exactly one photo must be
	        // taken.
	        row.setMaxPicCount(1);
	        row.setShowSegment(true);
	        section.addRowInfo(row);
		}

        {
            AbstractRowInfo row = new RemarkViewRowInfo();
            row.setRequired(false);
            row.setKey("remark");
            row.setLabel("备注");
            // Remark is the only row here set to submit type 0; the workflow rows at the end use
            // 3, and the store and center rows keep whatever the row class defaults to.
            row.setSubmitType(0);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("emp_guid");
            // The user GUID and name are read from DbEditor with an empty-string default, so a
            // user with no saved values submits empty strings.
            row.setValue(DbEditor.INSTANCE.getString("userGuid", ""));
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("store_guid");
            // These hidden store and center rows take the field values as they stand when the form
            // is built; any field whose setter was never called is given null.
            row.setValue(this.store_guid);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("store_name");
            row.setValue(this.store_name);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("perf_center_id");
            row.setValue(this.perf_center_id);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("acctg_center_id");
            row.setValue(this.acctg_center_id);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("accounting");
            row.setValue(this.accounting);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("performance");
            row.setValue(this.performance);
            section.addRowInfo(row);
        }

        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("user_name");
            row.setValue(this.user_name);
            section.addRowInfo(row);
        }
        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("type");
            row.setValue("custom");
            // This row and the three after it (processKey, bizKey, empName) share submit type 3,
            // unlike the store and center rows above.
            row.setSubmitType(3);
            section.addRowInfo(row);
        }
        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("processKey");
            String rolesName = DbEditor.INSTANCE.getString("rolesName","");
            // Example: role name "督导" yields bs_workflow_1b, while any other role, including the
            // empty default, yields bs_workflow_4b. The role is read when the form is built, not
            // when it is submitted.
            String key = "督导".equals(rolesName)?"bs_workflow_1b":"bs_workflow_4b";
            row.setValue(key);
            row.setSubmitType(3);
            section.addRowInfo(row);
        }
        {
            HiddenFormRowInfo row = new HiddenFormRowInfo();
            row.setKey("bizKey");
            // A fixed value, sent unchanged whichever user is logged in.
            String user_guid = "7ADA6C3EA8A13D5AE050840A063960A0";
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
		
		return list;
    }
	
	/**
	 * The setters only store the value; each must be called before createForm for its value to
	 * reach the hidden rows.
	 */
	public void setAccounting(String accounting)
    {
        this.accounting = accounting;
    }
	public void setAcctg_center_id(String acctg_center_id)
    {
        this.acctg_center_id = acctg_center_id;
    }
	public void setPerf_center_id(String perf_center_id)
    {
        this.perf_center_id = perf_center_id;
    }
	public void setPerformance(String performance)
    {
        this.performance = performance;
    }
	public void setStoreGuid(String storeGuid)
    {
        this.store_guid = storeGuid;
    }
	public void setStore_name(String store_name)
    {
        this.store_name = store_name;
    }
	public void setUser_name(String user_name)
    {
        this.user_name = user_name;
    }
	@Override
    public int getVerson()
    {
        return 6;
    }
	
	
    /**
     * All seven fields stay null until their setters are called.
     */
    private String accounting;
    private String acctg_center_id;
    private String perf_center_id;
    private String performance;
    private String store_guid;
    private String store_name;
    private String user_name;
}

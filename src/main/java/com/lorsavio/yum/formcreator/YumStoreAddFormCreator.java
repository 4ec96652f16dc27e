/*
 * Builds the declarative description of a single-section store data-collection form. initSections
 * fills one SectionInfo with row descriptors (location, text, number, date, option and picker
 * rows) in sequence, and createForm wraps that list in a Form with a title, submit-button text,
 * cloud code and type 0. Every staff-picker row goes through initSelectUser. That method wires a
 * click listener that opens ContactsSelectActivity, using the row's id as the request code. It
 * also wires a result listener that accepts only results carrying that same id and copies the
 * chosen user into the row.
 */
package com.lorsavio.yum.formcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.activity.ContactsSelectActivity;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.DatePickerRowInfo;
import com.lorsavio.lib.form.rowinfo.ExpandSelectViewRowInfo;
import com.lorsavio.lib.form.rowinfo.LocateViewRowInfo;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TextEditRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.IMUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class YumStoreAddFormCreator implements ICreateForm, Serializable {

    /**
     * Fixed serialization id: if it changes, instances serialized under the old id fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4438444223561588085L;

    /**
     * Returns a list with exactly one section, and every row below is added to that same section
     * one after another.
     */
    private List<SectionInfo> initSections(){
        List<SectionInfo> rst=new ArrayList<>();

        SectionInfo sectionInfo=new SectionInfo();
        rst.add(sectionInfo);

        // The location row splits its result across three keys: latitude under "lat", longitude
        // under "lon" (not "lng") and address under "address". Because it is required and
        // auto-locates, its empty message reports a failed location rather than a missing entry.
        LocateViewRowInfo locateViewRowInfo = new LocateViewRowInfo();
        locateViewRowInfo.setKey("locate");
        locateViewRowInfo.setLatKey("lat");
        locateViewRowInfo.setLngKey("lon");
        locateViewRowInfo.setAddrKey("address");
        locateViewRowInfo.setRequired(true);
        locateViewRowInfo.setEmptyMsg("定位失败，请检查网络状态或定位权限");
        locateViewRowInfo.setAutoLocate(true);
        locateViewRowInfo.setShowMap(true);
        sectionInfo.addRowInfo(locateViewRowInfo);

        // rowInfo is typed as AbstractRowInfo and reused for rows that need only generic setters;
        // rows that need setInputType use the TextEditRowInfo-typed variable further down.
        AbstractRowInfo rowInfo=new TextEditRowInfo();
        rowInfo.setEmptyMsg("请填写售点名称");
        rowInfo.setRequired(true);
        rowInfo.setKey("name");
        rowInfo.setLabel("售点名称");
        sectionInfo.addRowInfo(rowInfo);

        rowInfo=new TextEditRowInfo();
        rowInfo.setEmptyMsg("请填写售点编码");
        rowInfo.setRequired(true);
        rowInfo.setKey("code");
        rowInfo.setLabel("售点编码");
        sectionInfo.addRowInfo(rowInfo);

        // Customer picker: the chosen record's "guid" becomes the value under agency_guid and its
        // "name" is what is shown. It is paged, filtered over the network and backed by the given
        // cloud model id.
        SelectViewRowInfo selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setEmptyMsg("请选择客户名称");
        selectViewRowInfo.setRequired(true);
        selectViewRowInfo.setKey("agency_guid");
        selectViewRowInfo.setLabel("客户名称");
        selectViewRowInfo.setIdKey("guid");
        selectViewRowInfo.setNameKey("name");
        selectViewRowInfo.setUsePage(true);
        selectViewRowInfo.setFilterByNet(true);
        selectViewRowInfo.setCloudModel("7555EB49653A501CE050840A06390357");
        sectionInfo.addRowInfo(selectViewRowInfo);

        // The date rows do not call setRequired and set no empty message.
        rowInfo=new DatePickerRowInfo();
        rowInfo.setKey("create_time");
        rowInfo.setLabel("建立日期");
        sectionInfo.addRowInfo(rowInfo);

        rowInfo=new DatePickerRowInfo();
        rowInfo.setKey("open_time");
        rowInfo.setLabel("开始经营日期");
        sectionInfo.addRowInfo(rowInfo);

        // operating_state offers two fixed options and has an empty message, but setRequired is
        // not called for it.
        ExpandSelectViewRowInfo expandSelectViewRowInfo=new ExpandSelectViewRowInfo();
        expandSelectViewRowInfo.setEmptyMsg("请选择经营状态");
        expandSelectViewRowInfo.setKey("operating_state");
        expandSelectViewRowInfo.addData("正常营业");
        expandSelectViewRowInfo.addData("闭店");
        expandSelectViewRowInfo.setLabel("经营状态");
        sectionInfo.addRowInfo(expandSelectViewRowInfo);

        // Closing date and cause are independent rows; nothing here links them to the
        // operating_state choice.
        rowInfo=new DatePickerRowInfo();
        rowInfo.setKey("closing_date");
        rowInfo.setLabel("闭店日期");
        sectionInfo.addRowInfo(rowInfo);

        rowInfo=new TextEditRowInfo();
        rowInfo.setKey("closing_cause");
        rowInfo.setLabel("闭店原因");
        sectionInfo.addRowInfo(rowInfo);

        rowInfo=new TextEditRowInfo();
        rowInfo.setKey("full_addr");
        rowInfo.setLabel("售点地址");
        sectionInfo.addRowInfo(rowInfo);

        rowInfo=new TextEditRowInfo();
        rowInfo.setKey("trading_area");
        rowInfo.setLabel("所属商圈");
        sectionInfo.addRowInfo(rowInfo);

        rowInfo=new TextEditRowInfo();
        rowInfo.setKey("master");
        rowInfo.setLabel("店长姓名");
        sectionInfo.addRowInfo(rowInfo);

        // contact uses TYPE_CLASS_NUMBER alone, so whole digits only. store_area adds
        // TYPE_NUMBER_FLAG_DECIMAL so that a value such as 12.5 can be typed.
        TextEditRowInfo textEditRowInfo=new TextEditRowInfo();
        textEditRowInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
        textEditRowInfo.setKey("contact");
        textEditRowInfo.setLabel("联系方式");
        sectionInfo.addRowInfo(textEditRowInfo);

        textEditRowInfo=new TextEditRowInfo();
        textEditRowInfo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textEditRowInfo.setKey("store_area");
        textEditRowInfo.setLabel("售点面积");
        sectionInfo.addRowInfo(textEditRowInfo);

        // Registers "1" and "0" as the submit translations of the two displayed options, so the
        // submitted value differs from the label shown.
        expandSelectViewRowInfo=new ExpandSelectViewRowInfo();
        expandSelectViewRowInfo.setKey("hav_store_img");
        expandSelectViewRowInfo.addData("是");
        expandSelectViewRowInfo.addData("否");
        expandSelectViewRowInfo.putSubmitTransValue("是","1");
        expandSelectViewRowInfo.putSubmitTransValue("否","0");
        expandSelectViewRowInfo.setLabel("是否有门头");
        sectionInfo.addRowInfo(expandSelectViewRowInfo);

        textEditRowInfo=new TextEditRowInfo();
        textEditRowInfo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textEditRowInfo.setKey("deposit_amount");
        textEditRowInfo.setLabel("形象押金金额");
        sectionInfo.addRowInfo(textEditRowInfo);

        // Counts use the integer keypad without the decimal flag, unlike the amount and area rows.
        textEditRowInfo=new TextEditRowInfo();
        textEditRowInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
        textEditRowInfo.setKey("counter_quantity");
        textEditRowInfo.setLabel("柜台数量");
        sectionInfo.addRowInfo(textEditRowInfo);

        // Plain text with no input type, because this field holds both a size and a quantity.
        rowInfo=new TextEditRowInfo();
        rowInfo.setKey("backboard_size");
        rowInfo.setLabel("背板尺寸&数量");
        sectionInfo.addRowInfo(rowInfo);

        textEditRowInfo=new TextEditRowInfo();
        textEditRowInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
        textEditRowInfo.setKey("prototype_quantity");
        textEditRowInfo.setLabel("样机数量");
        sectionInfo.addRowInfo(textEditRowInfo);

        textEditRowInfo=new TextEditRowInfo();
        textEditRowInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
        textEditRowInfo.setKey("model_quantity");
        textEditRowInfo.setLabel("机模数量");
        sectionInfo.addRowInfo(textEditRowInfo);

        // Each staff row stores a user guid under its own key. initSelectUser runs after
        // addRowInfo but mutates the same object, so the listeners are still attached. The title
        // argument becomes the contacts screen title.
        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("dsm_guid");
        selectViewRowInfo.setLabel("业务经理");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"业务经理");

        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("ts_guid");
        selectViewRowInfo.setLabel("督导");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"督导");

        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("dsr_guid");
        selectViewRowInfo.setLabel("业务代表");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"业务代表");

        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("vminister_guid");
        selectViewRowInfo.setLabel("体专部长");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"体专部长");

        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("vts_guid");
        selectViewRowInfo.setLabel("V督导");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"V督导");

        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("vsm_guid");
        selectViewRowInfo.setLabel("V店长");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"V店长");

        selectViewRowInfo=new SelectViewRowInfo();
        selectViewRowInfo.setKey("vconsultant_guid");
        selectViewRowInfo.setLabel("V顾问");
        sectionInfo.addRowInfo(selectViewRowInfo);
        initSelectUser(selectViewRowInfo,"V顾问");

        return rst;
    }

    /**
     * Because the request code is row.getId(), several user rows on one form each pick up only the
     * result they launched.
     */
    private void initSelectUser(SelectViewRowInfo selectViewRowInfo,final String title){
        selectViewRowInfo.setItemClickListner(new Row.OnFormItemClickListner() {
            private static final long serialVersionUID = -7988984610212488979L;

            @Override
            public void onClick(Context context, FormRow row, FormView parent) {
                // The context is cast to Activity, so the form must be hosted in an Activity or a
                // ClassCastException follows.
                ContactsSelectActivity.start((Activity) context, title, null, Boolean.FALSE, null, row.getId());
            }
        });
        selectViewRowInfo.setActivityResultListner(new Row.OnFormActivityResultListner() {
            private static final long serialVersionUID = -1160509534033992824L;
            @Override
            public void onActivityResult(Context context, int requestCode, int resultCode, Intent data, FormRow row, FormView parent) {
                // Acts only when this row launched the request, the result is RESULT_OK and an
                // intent came back; a cancelled pick leaves the row unchanged.
                if(requestCode==row.getId()&&resultCode==Activity.RESULT_OK&&data!=null){
                    // The user arrives as a JSON string under "userinfo" and is parsed with
                    // fastjson. The guid becomes the submitted value and the name becomes the
                    // displayed text.
                    String userInfoJson=data.getStringExtra("userinfo");
                    IMUser imUser= JSON.parseObject(userInfoJson,IMUser.class);
                    row.setValue(imUser.getGuid());
                    row.setContent(imUser.getName());
                }
            }
        });
    }


    /**
     * The argument is ignored, and each call builds a new section list, so forms never share row
     * objects.
     */
    @Override
    public Form createForm(String arg0) {
        Form form = new Form();

        form.setTitle("门店采集");
        form.setRightBtnText("提交");
        form.setCloudCode("sfa_store_info_001");
        form.setSectionInfoList(this.initSections());
        form.setType(0);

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

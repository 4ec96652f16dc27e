/*
 * Turns row configuration into row objects in two steps. parseRowInfo picks the bean class for a
 * JSON row by its type field, and createRow chooses how to build the row for that bean's type.
 * Most types map to a RowCreator registered in the static block. A few are resolved through a
 * string resource that names the implementation class, which is loaded by reflection and bound
 * with setData. Unknown types, and types whose creation fails, give null from createRow.
 */
package com.lorsavio.form.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.bean.FormCustomViewRowInfo;
import com.lorsavio.form.bean.FormDateQuantumRowInfo;
import com.lorsavio.form.bean.FormDateRowInfo;
import com.lorsavio.form.bean.FormGroupInfo;
import com.lorsavio.form.bean.FormHalfADaySelectRowInfo;
import com.lorsavio.form.bean.FormHiddenRowInfo;
import com.lorsavio.form.bean.FormInputRowInfo;
import com.lorsavio.form.bean.FormLinkRowInfo;
import com.lorsavio.form.bean.FormLocateViewRowInfo;
import com.lorsavio.form.bean.FormPhotoTakerRowInfo;
import com.lorsavio.form.bean.FormSelectInputRowInfo;
import com.lorsavio.form.bean.FormSelectRadioRowInfo;
import com.lorsavio.form.bean.FormSelectRowInfo;
import com.lorsavio.form.rowfactory.CitySelectRowFactory;
import com.lorsavio.form.rowfactory.CustomViewRowFactory;
import com.lorsavio.form.rowfactory.DateQuantumRowFactory;
import com.lorsavio.form.rowfactory.DateRowFactory;
import com.lorsavio.form.rowfactory.GroupCloneRowFactory;
import com.lorsavio.form.rowfactory.GroupRowFactory;
import com.lorsavio.form.rowfactory.HalfADaySelectRowFactory;
import com.lorsavio.form.rowfactory.HiddenRowFactory;
import com.lorsavio.form.rowfactory.InputRowFactory;
import com.lorsavio.form.rowfactory.LabelRowFactory;
import com.lorsavio.form.rowfactory.LinkRowFactory;
import com.lorsavio.form.rowfactory.SelectInputRowFactory;
import com.lorsavio.form.rowfactory.SelectRadioRowFactory;
import com.lorsavio.form.rowfactory.SelectRowFactory;
import com.lorsavio.form.view.FormModuleView;

import java.util.HashMap;
import java.util.Map;

public class FormRowFactory {
    /**
     * Maps a type name to the creator for row classes that are built in.
     */
    private static final Map<String, RowCreator> rowCreators = new HashMap<>();
    /**
     * Maps a type name to the name of a string resource that holds the row's class name, for rows
     * resolved at run time.
     */
    private static final Map<String,String> rowClassNames=new HashMap<>();
    static {
        rowCreators.put("Input", new InputRowFactory());
        rowCreators.put("Date", new DateRowFactory());
        rowCreators.put("StartEndDateView", new DateQuantumRowFactory());
        rowCreators.put("Select", new SelectRowFactory());
        rowCreators.put("SelectRadio", new SelectRadioRowFactory());
        rowCreators.put("Hidden", new HiddenRowFactory());
        rowCreators.put("Label", new LabelRowFactory());
        rowCreators.put("AddressView", new CitySelectRowFactory());
        rowCreators.put("HalfADaySelectView", new HalfADaySelectRowFactory());
        rowCreators.put("SelectInputView",new SelectInputRowFactory());
        rowCreators.put("Group",new GroupRowFactory());
        rowCreators.put("GroupClone",new GroupCloneRowFactory());
        rowCreators.put("View",new CustomViewRowFactory());
        rowCreators.put("Form",new LinkRowFactory());

        // These two types are not in rowCreators, so createRow always reaches the resource lookup
        // for them.
        rowClassNames.put("PhotoTaker","form_rowpath_phototaker");
        rowClassNames.put("LocateView","form_rowpath_locateview");
    }

    public static FormRow createRow(FormModuleView fmv,FormBaseRowInfo row){
        if(row==null){
            return null;
        }

        String type=row.getType();
        RowCreator creator=rowCreators.get(type);
        // A registered creator takes precedence; the resource route is tried only when the type
        // has no creator.
        if(creator!=null){
            return creator.create(fmv,row);
        }else{
            String className=rowClassNames.get(type);
            if(className!=null){
                try{
                    Context context=fmv.getContext();
                    // getIdentifier returns 0 when no such resource exists, and getString(0) then
                    // throws. The catch below turns that into a null result.
                    int resId=context.getResources().getIdentifier(className, "string", context.getPackageName());
                    className=context.getString(resId);
                    // A resource value of the text null switches the row type off, giving null
                    // without loading any class.
                    if(!"null".equals(className)){
                        Class<?> cls=Class.forName(className);
                        // The class needs a public no-argument constructor and must implement
                        // FormRow. Otherwise the exception is printed and null is returned.
                        FormRow formRow=(FormRow)(cls.newInstance());
                        formRow.setData(fmv,row);
                        return formRow;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    public static FormBaseRowInfo parseRowInfo(JSONObject jo){
        // The type field must be present, because switching on a null string throws
        // NullPointerException.
        String type=jo.getString("type");
        String content=jo.toJSONString();
        switch (type){
            case"Input":
                return JSON.parseObject(content, FormInputRowInfo.class);
            case"StartEndDateView":
                return JSON.parseObject(content,FormDateQuantumRowInfo.class);
            case"Date":
                return JSON.parseObject(content,FormDateRowInfo.class);
            case "Select":
                return JSON.parseObject(content,FormSelectRowInfo.class);
            case "SelectRadio":
                return JSON.parseObject(content, FormSelectRadioRowInfo.class);
            // Group and GroupClone share one bean class; they are told apart later by the creator
            // registered for each type.
            case "Group":
                return JSON.parseObject(content,FormGroupInfo.class);
            case "GroupClone":
                return JSON.parseObject(content,FormGroupInfo.class);
            case "PhotoTaker":
                return JSON.parseObject(content,FormPhotoTakerRowInfo.class);
            case "LocateView":
                return JSON.parseObject(content,FormLocateViewRowInfo.class);
            case "View":
                return JSON.parseObject(content,FormCustomViewRowInfo.class);
            case "Hidden":
                return JSON.parseObject(content, FormHiddenRowInfo.class);
            // Label has no bean class of its own and is parsed as the base class, the same as the
            // default case.
            case "Label":
                return JSON.parseObject(content, FormBaseRowInfo.class);
            case "Form":
                return JSON.parseObject(content, FormLinkRowInfo.class);
            case "HalfADaySelectView":
                return JSON.parseObject(content, FormHalfADaySelectRowInfo.class);
            case "SelectInputView":
                return JSON.parseObject(content,FormSelectInputRowInfo.class);
            // Types without a case here, AddressView among them, parse as FormBaseRowInfo even
            // when createRow has a creator for them.
            default:
                return JSON.parseObject(content, FormBaseRowInfo.class);
        }
    }
}

/*
 * Creates a custom row by name. The raw JSON resource cfg_customformrow maps names to class names,
 * and the class is instantiated through its no-argument constructor. A null name, a missing config
 * or entry, or any reflection failure gives null; setData is not called here.
 */
package com.lorsavio.form.util;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.form.R;
import com.lorsavio.utils.RawJsonLoader;

public class CustomRowLoader {
    public static FormRow load(String name){
        if(name==null){
            return null;
        }
        JSONObject jo= RawJsonLoader.loadJson(AbstractBasicApplication.app, R.raw.cfg_customformrow);
        if(jo==null){
            return null;
        }

        String className=jo.getString(name);
        if(className!=null){
            try{
                Class<?> cls=Class.forName(className);
                FormRow formRow=(FormRow)(cls.newInstance());
                return formRow;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }
}

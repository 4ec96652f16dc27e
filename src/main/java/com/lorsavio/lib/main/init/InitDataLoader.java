/*
 * Creates data initializers by reflection from codes read through RawJsonLoader. Two static maps
 * turn a code into a fully qualified class name. loadBaseData makes at most one DataInitializer,
 * and loadDataList makes one CustomDataInitializer per listed code. Each class is created through
 * its no-argument constructor.
 */
package com.lorsavio.lib.main.init;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.lib.common.init.CustomDataInitializer;
import com.lorsavio.lib.common.init.DataInitializer;
import com.lorsavio.utils.RawJsonLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitDataLoader
{
    private static Map<String, String> baseDataClassNames=new HashMap<>();
    private static Map<String, String> dataClassNames=new HashMap<>();
    static {
        baseDataClassNames.put("", "");  //不填
        baseDataClassNames.put("darlie", "com.lorsavio.darlie.data.DarlieInitBaseData");
        baseDataClassNames.put("yum", "com.lorsavio.yum.data.YumInitBaseData");

        dataClassNames.put("sale", "com.lorsavio.legwork.factory.SaleInitData");
        dataClassNames.put("pepsi","com.lorsavio.pepsi.factory.PepsiInitData");
        dataClassNames.put("braun","com.lorsavio.braun.factory.BraunInitData");
        dataClassNames.put("", ""); //不填
        dataClassNames.put("vehiclesales","com.lorsavio.vehiclesales.data.VSaleInitData");
        dataClassNames.put("yum","com.lorsavio.yum.data.YumInitData");
        //注意：可添加多个开发数据初始化数据类
    }

    public static DataInitializer loadBaseData(Context activity)
    {
        String code=RawJsonLoader.getString(activity,"initbasedata_code_mappingpath","");
        // An empty or unset code, an unknown code, or a class that fails to load or construct all
        // give null.
        if(!TextUtils.isEmpty(code)){
            String className=baseDataClassNames.get(code);
            if(className!=null) {
                try {
                    Class classInstance = Class.forName(className);
                    return (DataInitializer) classInstance.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    public static List<CustomDataInitializer> loadDataList(Context activity)
    {
        String s=RawJsonLoader.getString(activity,"initdata_codes_mappingpath","");
        // Returns null, not an empty list, when no codes are configured.
        if(TextUtils.isEmpty(s)){
            return null;
        }
        List result=new ArrayList<>();
        // Codes are split on commas without trimming: "sale,yum" yields two initializers in that
        // order, while "sale, yum" looks up " yum", finds nothing and yields one.
        String[] codes=s.split(",");
        for(String code:codes){
            // An empty entry, as in "sale,,yum", maps to an empty class name. Class.forName throws
            // for it, and the catch skips it just as it skips any class that fails to load.
            String className=dataClassNames.get(code);
            if(className!=null) {
                try {
                    Class classInstance = Class.forName(className);
                    result.add(classInstance.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}

/*
 * Holds the named validators that rows can be checked against, plus two helpers. resolveValue
 * turns a rule parameter into a value, following references to other rows of the same form.
 * compare orders two string values as numbers, dates or date-times. Looking up an unknown rule
 * name gives null.
 */
package com.lorsavio.form.util;

import com.lorsavio.form.validator.BetweenValidator;
import com.lorsavio.form.validator.GreaterOrEqualValidator;
import com.lorsavio.form.validator.GreaterThanValidator;
import com.lorsavio.form.validator.LengthRangeValidator;
import com.lorsavio.form.validator.LessOrEqualValidator;
import com.lorsavio.form.validator.LessThanValidator;
import com.lorsavio.form.validator.MaxLengthValidator;
import com.lorsavio.form.validator.MinLengthValidator;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;

import java.util.HashMap;

public class ValidationRules {
    /**
     * Maps a rule name to its validator. The map is public and mutable, so other code can add or
     * replace rules.
     */
    public static HashMap<String,RowRule> rules=new HashMap<>();
    static{
        rules.put("less_than",new LessThanValidator());
        rules.put("less_than_or_equal_to",new LessOrEqualValidator());
        rules.put("greater_than",new GreaterThanValidator());
        rules.put("greater_than_or_equal_to",new GreaterOrEqualValidator());
        rules.put("between",new BetweenValidator());
        rules.put("length_max",new MaxLengthValidator());
        rules.put("length_min",new MinLengthValidator());
        rules.put("length_range",new LengthRangeValidator());
    }

    public static RowRule getRule(String name){
        return rules.get(name);
    }

    public static Object resolveValue(String para,FormModuleView formModuleView){
        if(para==null){
            return null;
        }
        Object ret=para;
        // "__getItemValue:<code>" resolves to the current value of another row
        if(para.startsWith("__")){
            // Text after a second colon is dropped. A reference with no colon, or with another __
            // prefix, falls through and is returned as the plain string.
            String[] arr=para.split(":");
            if(arr.length>1){
                String type=arr[0];
                String code=arr[1];
                if("__getItemValue".equals(type)){
                    FormRow row=formModuleView.findRow(code);
                    // A code with no matching row gives null rather than the reference text.
                    if(row==null){
                        return null;
                    }
                    Object v=row.getValue();
                    return v;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the sign of o1 against o2. It returns null when either value is null or the data
     * type is not Integer, Double, Date or DateTime. Both values are cast, so they must be
     * Strings. Numeric types are compared as doubles, so "10" against "9" gives 1, where a text
     * comparison would put "10" first.
     */
    public static Integer compare(Object o1,Object o2,String dataType){
        if(o1==null||o2==null){
            return null;
        }
        Integer ret=null;
        if("Integer".equals(dataType)||"Double".equals(dataType)){
            double d1=NumberUtil.parseDouble((String)o1);
            double d2=NumberUtil.parseDouble((String)o2);
            ret=Double.compare(d1,d2);
        }else if("Date".equals(dataType)){
            long d1= DateUtil.parseDateMillis((String)o1);
            long d2=DateUtil.parseDateMillis((String)o2);
            // The three-way branch yields exactly -1, 0 or 1, the same as the DateTime branch
            // below.
            if(d1==d2){
                ret=0;
            }else if(d1<d2){
                ret=-1;
            }else{
                ret=1;
            }
        }else if("DateTime".equals(dataType)){
            long d1=DateUtil.parseDateTimeMillis((String)o1);
            long d2=DateUtil.parseDateTimeMillis((String)o2);
            if(d1==d2){
                ret=0;
            }else if(d1<d2){
                ret=-1;
            }else{
                ret=1;
            }
        }
        return ret;
    }
}

/*
 * Helpers shared by the rule validators. createValidator maps a ValidateType to a fresh rule
 * object. compare applies the rule's operator string to two doubles that each validator has
 * already produced from lengths, parsed numbers or date milliseconds.
 */
package com.lorsavio.lib.form.validator;

import com.lorsavio.lib.form.validator.rule.DateValidator;
import com.lorsavio.lib.form.validator.rule.LengthValidator;
import com.lorsavio.lib.form.validator.rule.NumberValidator;
import com.lorsavio.lib.form.validator.rule.RegexValidator;

public class ValidateMgr {
    /**
     * 判断表达式
     */
    public static boolean compare(String result, double param1, double param2) {
        // Operators are matched exactly, and a null or unknown operator falls through to false:
        // compare(">=", 5, 3) is true, but compare("!=", 1, 2) is false. "=" uses exact double
        // equality.
        if(">=".equals(result) && param1 >= param2) {
            return true;
        }else if("<=".equals(result) && param1 <= param2) {
            return true;
        }else if("=".equals(result) && param1 == param2) {
            return true;
        }else if(">".equals(result) && param1 > param2) {
            return true;
        }else if("<".equals(result) && param1 < param2) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 根据规则类型，获取相应的处理器
     */
    public static Validator createValidator(ValidateType type){
        // Each call builds a new validator; any type outside the four cases returns null, so
        // callers must check before use.
        Validator validator = null;
        switch (type){
            case EditLength:
                validator = new LengthValidator();
                break;
            case Numberical:
                validator = new NumberValidator();
                break;
            case Datetime:
                validator = new DateValidator();
                break;
            case Regex:
                validator = new RegexValidator();
                break;
            default:
                break;
        }
        return validator;
    }
}

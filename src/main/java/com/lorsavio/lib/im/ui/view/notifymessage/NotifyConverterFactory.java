/*
 * Maps notification types to converter class names and builds converters by reflection, so each
 * converter class is loaded only by name at run time. The static block fills the table once, and
 * createConverter reads it, giving null whenever no converter can be made.
 */
package com.lorsavio.lib.im.ui.view.notifymessage;

import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.tool.bean.NotificationsInfo.NotifiType;

import java.util.HashMap;

/**
 * 根据通知类型通过反射创建对应的消息内容转换器
 */
public class NotifyConverterFactory {
    /**
     * Seven entries, one per supported type; a type missing from this map always yields null from
     * createConverter.
     */
    private static HashMap<NotifiType,String> converterClassNames =new HashMap<>();
    static{
        converterClassNames.put(NotifiType.Notifi, "com.lorsavio.lib.core.notify.NormalNotifyConverter");
        converterClassNames.put(NotifiType.WorkFlow, "com.lorsavio.lib.im.ui.view.notifymessage.WorkFlowNotifyConverter");
        converterClassNames.put(NotifiType.BraunTransshipmentApproval, "com.lorsavio.lib.im.ui.view.notifymessage.BraunTransshipmentApprovalNotifyConverter");
        converterClassNames.put(NotifiType.YbynAddActivityApproval, "com.lorsavio.legwork.project.ybyn.notifymsg.YbynAddActivityApprovalNotifyConverter");
        converterClassNames.put(NotifiType.WF, "com.lorsavio.lib.im.ui.view.notifymessage.WFApprovalMsgConverter");
        converterClassNames.put(NotifiType.Common, "com.lorsavio.lib.im.ui.view.notifymessage.CommonMsgNotifyConverter");
        converterClassNames.put(NotifiType.HtmlPage, "com.lorsavio.lib.im.ui.view.notifymessage.HtmlPageMsgNotifyConverter");
    }

    /**
     * Each call loads the named class and calls its no-argument constructor, so callers get a
     * fresh instance every time.
     */
    public static NotificationItemAdapter createConverter(NotifiType type){
        String className = converterClassNames.get(type);
        if(className!=null){
            try {
                Class<?> aClass = Class.forName(className);
                // A class that is absent, cannot be constructed, or does not implement
                // NotificationItemAdapter throws here, and the catch turns each case into a null
                // result.
                NotificationItemAdapter converter = (NotificationItemAdapter)aClass.newInstance();
                return converter;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

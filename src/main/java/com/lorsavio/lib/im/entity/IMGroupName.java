/*
 * Holds a group's set name, a temporary name and a member count kept as a string. It derives three
 * display strings, each choosing a fallback when the set name is null or empty.
 */
package com.lorsavio.lib.im.entity;

import com.lorsavio.utils.StringUtils;

import java.io.Serializable;

/**
 * 群名bean
 *
 */
public class IMGroupName implements Serializable {

    /**
     * 群临时名，一般为两个成员名拼接
     */
    private String tempName;

    /**
     * 群名
     */
    private String name;

    /**
     * 成员数
     */
    private String count;

    public String getCount() {
        return count;
    }

    /**
     * 获取群会话名字
     * 逻辑：群聊管理设置的新群名---->没有则使用群临时名
     * @return
     */
    public String getGroupConversationName() {
        // If the name is empty, the temporary name is returned, which can itself be null.
        if (StringUtils.isEmpty(name)) {
            return tempName;
        }else{
            return name;
        }
    }

    /**
     * 获取显示名
     * @return
     */
    public String getGroupShowName() {
        if (StringUtils.isEmpty(name)) {
            return "未命名";
        }else{
            return name;
        }
    }

    /**
     * 获取群聊标题显示名
     * @return
     */
    public String getGroupTitleName() {
        // For example, an empty name with count "3" gives "群聊(3)", while name "Team" with count
        // "5" gives "Team(5)". A null count is concatenated as the text "null".
        if (StringUtils.isEmpty(name)) {
            return "群聊(" + count + ")";
        }else{
            return name + "(" + count + ")";
        }
    }

    public String getName() {
        return name;
    }

    public String getTempName() {
        return tempName;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    private static final long serialVersionUID = -6957439982408879455L;
}

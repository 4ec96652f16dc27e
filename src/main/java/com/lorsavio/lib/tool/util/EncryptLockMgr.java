/*
 * Reads and writes the sensitive-operation lock settings, which are a type code, a secret string
 * and an alerted flag, as DbEditor key-value entries grouped under the type
 * "{DBEDITORTYPE_ENCRYPT}". Single values come from DbEditor getters with defaults of type 0,
 * empty content and not alerted. loadLockInfo fetches all three at once by querying the
 * dbeditor_datainfo table directly. The setters write the type and the content together, except
 * the fingerprint setter, which keeps whatever content is stored.
 */
package com.lorsavio.lib.tool.util;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.StringUtils;

import java.util.List;

public class EncryptLockMgr {

    /**
     * Returns "" when nothing is stored, including after clearLock has removed the entry.
     */
    public static String getLockContent() {
        return DbEditor.INSTANCE.getString("{LOCKKEY_CONTENT}", "");
    }

    /**
     * 0 means no lock; the codes 1 to 3 are the ones named in getLockTypeName.
     */
    public static int getLockType() {
        return DbEditor.INSTANCE.getInt("{LOCKKEY_TYPE}", 0);
    }

    /**
     * 获取敏感操作确认方式中文描述
     * 类型：1 手势，2 数字，3 指纹
     */
    public static String getLockTypeName() {
        // Any code other than 1, 2 or 3, including the default 0, maps to the no-protection label.
        int lockType = getLockType();
        String lockTypeName = "无需保护";
        if (lockType == 2) {
            lockTypeName = "数字密码";
        }
        else if (lockType == 1) {
            lockTypeName = "手势密码";
        }
        else if (lockType == 3) {
            lockTypeName = "指纹密码";
        }

        return lockTypeName;
    }

    /**
     * 敏感操作确认加密信息
     */
    public static class EncryptLockInfo {

        /**
         * The accessors are private, so only EncryptLockMgr's own methods can read or fill these
         * fields; outside code can only pass an instance from loadLockInfo to saveLockInfo.
         */
        private int lockType; // 敏感操作类型

        private String lockContent; // 敏感操作密码

        private boolean alerted; // 是否已提示过

        private String getLockContent() {
            return lockContent;
        }

        private int getLockType() {
            return lockType;
        }

        private boolean isAlerted() {
            return alerted;
        }

        private void setAlerted(boolean alerted) {
            this.alerted = alerted;
        }

        private void setLockContent(String lockContent) {
            this.lockContent = lockContent;
        }

        private void setLockType(int lockType) {
            this.lockType = lockType;
        }
    }

    /**
     * 获取敏感操作确认加密设定信息
     */
    @NonNull
    public static EncryptLockInfo loadLockInfo() {
        // The id column holds the key and the name column the value. Rows with other ids are
        // ignored, and missing keys leave 0, null and false, so the content here is null where
        // getLockContent would give "".
        final String sql = "select * from dbeditor_datainfo where type = ?";
        List<JSONObject> list = DbOperations.queryJsonObjects(sql, new String[] { "{DBEDITORTYPE_ENCRYPT}" });
        EncryptLockInfo editLockInfo = new EncryptLockInfo();
        for (JSONObject item : list) {
            String key = item.getString("id");
            if ("{LOCKKEY_TYPE}".equals(key)) {
                editLockInfo.setLockType(item.getIntValue("name"));
            }
            else if ("{LOCKKEY_CONTENT}".equals(key)) {
                editLockInfo.setLockContent(item.getString("name"));
            }
            else if ("{LOCKKEY_ALERTED}".equals(key)) {
                editLockInfo.setAlerted(StringUtils.parseBoolean(item.getString("name")));
            }
        }

        return editLockInfo;
    }

    /**
     * 保存敏感操作确认加密设定信息
     */
    public static void saveLockInfo(EncryptLockInfo info) {
        // A null info writes nothing; otherwise all three keys are overwritten from the instance.
        if (info != null) {
            DbEditor.INSTANCE.putPromptly("{LOCKKEY_TYPE}", "{DBEDITORTYPE_ENCRYPT}", info.getLockType());
            DbEditor.INSTANCE.putPromptly("{LOCKKEY_CONTENT}", "{DBEDITORTYPE_ENCRYPT}", info.getLockContent());
            DbEditor.INSTANCE.putPromptly("{LOCKKEY_ALERTED}", "{DBEDITORTYPE_ENCRYPT}", info.isAlerted());
        }
    }

    /**
     * 设置指纹密码
     */
    public static void enableFingerprintLock() {
        // Only the type changes; the earlier gesture or digit content stays stored.
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_TYPE}", "{DBEDITORTYPE_ENCRYPT}", 3);
    }

    public static void setGestureLock(String gestureContent) {
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_TYPE}", "{DBEDITORTYPE_ENCRYPT}", 1);
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_CONTENT}", "{DBEDITORTYPE_ENCRYPT}", gestureContent);
    }

    public static void clearLock() {
        // The alerted flag is left unchanged.
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_TYPE}", "{DBEDITORTYPE_ENCRYPT}", 0);
        DbEditor.INSTANCE.removePromptly("{LOCKKEY_CONTENT}");
    }

    public static void setDigitLock(String number) {
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_TYPE}", "{DBEDITORTYPE_ENCRYPT}", 2);
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_CONTENT}", "{DBEDITORTYPE_ENCRYPT}", number);
    }

    public static boolean isAlerted() {
        return DbEditor.INSTANCE.getBoolean("{LOCKKEY_ALERTED}", false);
    }

    /**
     * Of these methods, only saveLockInfo with an info whose alerted is false can store false
     * again.
     */
    public static void setAlerted() {
        DbEditor.INSTANCE.putPromptly("{LOCKKEY_ALERTED}",
                "{DBEDITORTYPE_ENCRYPT}", Boolean.TRUE);
    }

}

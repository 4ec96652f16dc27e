package com.lorsavio.yum.formcreator;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.visitstep.IVisitItemSubmitable;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;

/**
 * The hidden rows every visit-step form (标准陈列, 产品培训, 价格执行, 市场反馈, 形象展示) submits with its
 * own fields: the visit, store and step it belongs to and who submitted it, under the same names
 * the stock-count step sends. Values are read when the form is built.
 */
final class YumVisitStepFormRows {

    private YumVisitStepFormRows() {
    }

    static void addVisitRows(SectionInfo section, IVisitItemSubmitable item) {
        // Stored values that were never saved go out as empty strings.
        addHidden(section, "step_guid", DbEditor.INSTANCE.getString("step_guid", ""));
        addHidden(section, "visit_guid", item.getVisitGuid());
        addHidden(section, "store_guid", item.getStoreGuid());
        addHidden(section, "step_item_guid", item.getStepItemGuid());
        addHidden(section, "store_name", item.getStoreName());
        addHidden(section, "perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid", ""));
        addHidden(section, "performance", DbEditor.INSTANCE.getString("yum_performance_center", ""));
        addHidden(section, "acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid", ""));
        addHidden(section, "accounting", DbEditor.INSTANCE.getString("yum_accounting_center", ""));
        addHidden(section, "user_id", DbEditor.INSTANCE.getString("userGuid", ""));
        addHidden(section, "user_name", DbEditor.INSTANCE.getString("userName", ""));
    }

    private static void addHidden(SectionInfo section, String key, String value) {
        HiddenFormRowInfo row = new HiddenFormRowInfo();
        row.setKey(key);
        row.setValue(value);
        section.addRowInfo(row);
    }
}

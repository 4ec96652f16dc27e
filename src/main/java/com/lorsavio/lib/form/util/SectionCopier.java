package com.lorsavio.lib.form.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.parser.SectionParser;

import java.util.Collections;

/**
 * Makes a fresh copy of a repeatable section from its row definitions (the "items" of a CloneView
 * section), so each copy has row infos of its own that FormView can give their own section id.
 */
public class SectionCopier {

    /**
     * The copy has id 0 and its rows, unless the definitions give ids, are numbered from 1.
     */
    public static SectionInfo copySection(JSONArray items) {
        JSONObject json = new JSONObject();
        json.put("items", items);
        SectionInfo section = SectionParser.parseSection(json);
        SectionInfo.assignRowIds(Collections.singletonList(section));
        return section;
    }
}

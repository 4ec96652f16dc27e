/*
 * Declares one hook that receives the activity and a list of RxJava observable sources for custom
 * data initialization.
 */
package com.lorsavio.lib.common.init;

import com.lorsavio.lib.tool.BaseActivity;

import io.reactivex.ObservableSource;

import java.util.List;

public interface CustomDataInitializer {
    void initCustomData(BaseActivity baseActivity, List<ObservableSource<Object>> list);
}

/*
 * Contract for the standard startup data steps: department, menu, data version, locatable type, H5
 * resource zip, location time, tenant config and user. Each method receives the activity and a
 * list of RxJava ObservableSource items and returns a boxed Boolean, which can therefore be null.
 */
package com.lorsavio.lib.common.init;

import com.lorsavio.lib.tool.BaseActivity;

import io.reactivex.ObservableSource;

import java.util.List;

public interface DataInitializer {
    Boolean initDept(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initMenuData(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initDataVersion(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initLocatableType(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initH5ResZipData(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initLocTime(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initTenantConfig(BaseActivity baseActivity, List<ObservableSource<Object>> list);
    Boolean initUser(BaseActivity baseActivity, List<ObservableSource<Object>> list);
}

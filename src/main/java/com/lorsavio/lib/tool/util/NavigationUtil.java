package com.lorsavio.lib.tool.util;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.im.ui.activity.AMapPoiNaviActivity;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.utils.NumberUtil;

/**
 * Navigation to a point (a store): opens the map screen that marks the point and plans a driving
 * route to it from the current location.
 */
public class NavigationUtil {

    /**
     * Opens the navigation screen for the point at lon/lat (text, as stored), showing name. Without
     * valid coordinates only a warning is shown.
     */
    public static void startNavigation(Context context, String lon, String lat, String name) {
        if (!GeoDistanceUtil.areCoordsValid(lat, lon)) {
            CommonTools.showWarningToast(context, "没有有效的位置信息，无法导航");
            return;
        }
        PoiInfo poiInfo = new PoiInfo();
        poiInfo.setName(name);
        poiInfo.setLat(NumberUtil.parseDouble(lat));
        poiInfo.setLng(NumberUtil.parseDouble(lon));
        Intent intent = new Intent(context, AMapPoiNaviActivity.class);
        intent.putExtra("EXTRA_NAVIDATA", poiInfo);
        context.startActivity(intent);
    }
}

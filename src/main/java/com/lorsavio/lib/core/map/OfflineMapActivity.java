package com.lorsavio.lib.core.map;

import android.os.Bundle;
import android.widget.TextView;

import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.tool.BaseActivity;

/**
 * 离线地图 (opened from the settings screen). The map engine here is a stand-in that keeps no
 * offline city packages, so the screen only states that none are downloaded.
 */
public class OfflineMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_map_activity);

        TopBar topBar = (TopBar) findViewById(R.id.offlinemap_topbar);
        topBar.setTitle("离线地图");
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        TextView contentView = (TextView) findViewById(R.id.offlinemap_content);
        contentView.setText("暂无已下载的离线地图");
    }
}
